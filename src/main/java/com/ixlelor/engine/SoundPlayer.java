package com.ixlelor.engine;

import android.app.Activity;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Short effects in a SoundPool, by index. Effects come from the cache files written by
 * AssetFile.extractAll; voices loaded later take the indices from firstIndex on.
 */
public class SoundPlayer {
	private SoundPool pool;
	private File cacheDir;
	private SparseIntArray sounds = new SparseIntArray(); // index -> sound id
	// the pool plays at most 4 streams, so only the last 4 started can still be playing
	private int[] streams = new int[4];
	private int nextStream;
	private int voiceFirst;
	private int voiceCount;

	@SuppressWarnings("deprecation") // SoundPool.Builder needs API 21
	public SoundPlayer(Activity activity, Resources res, int rawId, int count) {
		pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		cacheDir = activity.getCacheDir();
		String name = res.getResourceEntryName(rawId);
		for (int i = 0; i < count; i++) {
			sounds.put(i, pool.load(new File(cacheDir, name + i).getPath(), 1));
		}
	}

	public void play(int index) {
		int id = sounds.get(index);
		if (id != 0) {
			streams[nextStream] = pool.play(id, 1f, 1f, 1, 0, 1f);
			nextStream = (nextStream + 1) % streams.length;
		}
	}

	public void stopAll() {
		for (int i = 0; i < streams.length; i++) {
			if (streams[i] != 0) {
				pool.stop(streams[i]);
				streams[i] = 0;
			}
		}
	}

	// archive: int n, then n clips of (int length, bytes)
	public void loadVoices(File archive, int firstIndex) throws IOException {
		for (int i = 0; i < voiceCount; i++) {
			pool.unload(sounds.get(voiceFirst + i));
			sounds.delete(voiceFirst + i);
		}
		voiceFirst = firstIndex;
		voiceCount = 0;
		AssetFile in = new AssetFile(new FileInputStream(archive), "voice");
		try {
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				File file = new File(cacheDir, "voice" + i);
				AssetFile.write(file, in.readBytes());
				sounds.put(firstIndex + i, pool.load(file.getPath(), 1));
				voiceCount++;
			}
		} finally {
			in.close();
		}
	}
}
