package com.ixlelor.input;

// Matches button presses against sequences, the way GridMatcher matches zones.
public class KeyMapper {
	private int[][] sequences;
	private int[] progress;

	public KeyMapper(int[][] sequences) {
		this.sequences = sequences;
		progress = new int[sequences.length];
	}

	// returns the completed sequence index, or -1
	public int map(int buttonId) {
		int match = -1;
		// advance all sequences by one press; a mismatch restarts that sequence from this press
		for (int seq = 0; seq < sequences.length; ++seq) {
			if (sequences[seq][progress[seq]] == buttonId) {
				if (++progress[seq] == sequences[seq].length) {
					progress[seq] = 0;
					match = seq;
				}
			} else {
				progress[seq] = sequences[seq][0] == buttonId ? 1 : 0;
			}
		}
		return match;
	}
}
