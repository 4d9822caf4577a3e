package com.ixlelor.engine;

/**
 * Show/hide progress from 0 (hidden) to 1 (shown), moved by tick over the time given to show or
 * hide; 0 ms jumps at once.
 */
public class BaseWidget {
	private int duration;
	private int time;
	private boolean shown;
	protected float progress;

	public BaseWidget(int duration) {
		this.duration = duration;
		time = duration;
	}

	public void show() {
		show(duration);
	}

	public void show(int ms) {
		shown = true;
		time = ms;
		if (ms <= 0) {
			progress = 1;
		}
	}

	public void hide() {
		hide(duration);
	}

	public void hide(int ms) {
		shown = false;
		time = ms;
		if (ms <= 0) {
			progress = 0;
		}
	}

	public void showImmediately() {
		show(0);
	}

	public void hideImmediately() {
		hide(0);
	}

	// shown or showing
	public boolean isShown() {
		return shown;
	}

	public boolean isFullyShown() {
		return shown && progress >= 1;
	}

	public void tick(int ms) {
		// time > 0 whenever progress is short of its target
		if (shown) {
			if (progress < 1) {
				progress = Math.min(1f, progress + (float) ms / time);
			}
		} else if (progress > 0) {
			progress = Math.max(0f, progress - (float) ms / time);
		}
	}

	public int scaleByProgress(int v) {
		return (int) (v * progress);
	}

	public int alpha(int v) {
		return scaleByProgress(v);
	}
}
