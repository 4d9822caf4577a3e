package com.ixlelor.engine;

import android.app.Activity;
import android.media.MediaPlayer;

/**
 * One background track at a time, chosen by slot. fadeOut lowers the volume in update and
 * releases the player once it reaches 0.
 */
public class MusicPlayer {
	private Activity activity;
	private int[] rawIds;
	private MediaPlayer player;
	private int slot = -1;
	private boolean paused;
	private int fadeTime;
	private int fadeLeft;

	public MusicPlayer(Activity activity, int[] rawIds) {
		this.activity = activity;
		this.rawIds = rawIds.clone();
	}

	public void setTrack(int rawId, int slot) {
		rawIds[slot] = rawId;
		if (this.slot == slot) {
			release();
		}
	}

	public void play(int slot, boolean loop) {
		if (slot == this.slot && player != null && fadeTime == 0 && player.isPlaying()) {
			return;
		}
		release();
		this.slot = slot;
		// create returns null when the resource cannot be played
		player = MediaPlayer.create(activity, rawIds[slot]);
		if (player != null) {
			player.setLooping(loop);
			player.setVolume(1f, 1f);
			player.start();
		}
	}

	// A fade already running is left to finish.
	public void fadeOut(int ms) {
		if (player == null || fadeTime > 0) {
			return;
		}
		if (ms <= 0) {
			release();
		} else {
			fadeTime = ms;
			fadeLeft = ms;
		}
	}

	public boolean isBusy() {
		return fadeTime > 0;
	}

	public void update(int diff) {
		if (fadeTime == 0) {
			return;
		}
		fadeLeft -= diff;
		if (fadeLeft <= 0) {
			release();
		} else {
			float volume = (float) fadeLeft / fadeTime;
			player.setVolume(volume, volume);
		}
	}

	public void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
			paused = true;
		}
	}

	public void resume() {
		if (player != null && paused) {
			player.start();
			paused = false;
		}
	}

	private void release() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		slot = -1;
		paused = false;
		fadeTime = 0;
	}
}
