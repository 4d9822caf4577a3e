/*
 * Adds the milliseconds given to update while running; start zeroes the total, and a new instance
 * counts nothing until started.
 */
package com.ixlelor.engine;

// Counts update time while running.
public class Stopwatch {
	private int time;
	private boolean running;

	public void start() {
		time = 0;
		running = true;
	}

	public void pause() {
		running = false;
	}

	public void resume() {
		running = true;
	}

	public boolean isPaused() {
		return !running;
	}

	public void update(int ms) {
		if (running) {
			time += ms;
		}
	}

	public int elapsed() {
		return time;
	}
}
