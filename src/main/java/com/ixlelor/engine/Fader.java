package com.ixlelor.engine;

/**
 * Full-screen fade: direction 1 goes from clear to black, -1 from black to clear. A finished
 * forward fade stays black (isDone) until clear.
 */
public class Fader extends BaseWidget {
	private int maxAlpha;

	public Fader() {
		super(0);
	}

	public void start(int direction, int ms, int alpha) {
		maxAlpha = alpha;
		if (direction > 0) {
			hideImmediately();
			show(ms);
		} else {
			showImmediately();
			hide(ms);
		}
	}

	public void update(int ms) {
		tick(ms);
	}

	public boolean isActive() {
		return isShown() ? progress < 1 : progress > 0;
	}

	// only a forward fade ends fully shown; a backward one starts hiding at once
	public boolean isDone() {
		return isFullyShown();
	}

	public void clear() {
		hideImmediately();
	}

	public int getAlpha() {
		return scaleByProgress(maxAlpha);
	}
}
