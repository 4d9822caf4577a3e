/*
 * Stores and fetches whole byte arrays as private app files named by the caller; each call opens,
 * copies and closes its file, and I/O failures come back as false or null.
 */
package com.ixlelor.engine;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// Small byte blobs kept in the app's private files.
public class Prefs {
	public static boolean save(Context context, String name, byte[] data) {
		try {
			FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// null when the file is missing or unreadable
	public static byte[] load(Context context, String name) {
		try {
			FileInputStream in = context.openFileInput(name);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[256];
				int n;
				// Copies 256 bytes at a time until read returns -1 at end of file; an empty file
				// gives an empty array.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
