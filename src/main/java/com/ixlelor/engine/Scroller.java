package com.ixlelor.engine;

/**
 * Moves (x,y) by (dx,dy) over the distance in pixels as milliseconds, clamped to
 * [minTime, maxTime]. Easing 0 is linear, 1 quadratic ease-out.
 */
public class Scroller {
	public int x;
	public int y;
	public boolean manual;
	private int fromX;
	private int fromY;
	private int dx;
	private int dy;
	private int easing;
	private int duration;
	private int time;

	public void start(int fromX, int fromY, int dx, int dy, int easing, int minTime, int maxTime) {
		manual = false;
		this.fromX = fromX;
		this.fromY = fromY;
		this.dx = dx;
		this.dy = dy;
		this.easing = easing;
		x = fromX;
		y = fromY;
		time = 0;
		duration = Math.min(Math.max(Geometry.distance(dx, dy), minTime), maxTime);
	}

	public void update(int elapsed) {
		if (manual) {
			return;
		}
		time = Math.min(time + elapsed, duration);
		float t = duration > 0 ? (float) time / duration : 1;
		if (easing == 1) {
			t = t * (2 - t);
		}
		x = fromX + Math.round(dx * t);
		y = fromY + Math.round(dy * t);
	}
}
