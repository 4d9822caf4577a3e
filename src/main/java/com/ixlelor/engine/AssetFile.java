package com.ixlelor.engine;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Big-endian reader over a raw resource or asset. name is the resource entry name or the asset
 * file name without its extension; extractAll numbers its files after it.
 */
public class AssetFile {
	public static final int SECTION = 0x53454354; // 'SECT'

	private DataInputStream in;
	private String name;

	AssetFile(InputStream stream, String name) {
		in = new DataInputStream(stream);
		this.name = name;
	}

	public static AssetFile openResource(Resources res, int id) throws IOException {
		return new AssetFile(res.openRawResource(id), res.getResourceEntryName(id));
	}

	public static AssetFile openAsset(AssetManager assets, String fileName) throws IOException {
		int dot = fileName.lastIndexOf('.');
		return new AssetFile(assets.open(fileName), dot < 0 ? fileName : fileName.substring(0, dot));
	}

	public static List<String> list(AssetManager assets) throws IOException {
		return Arrays.asList(assets.list(""));
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	public short readShort() throws IOException {
		return in.readShort();
	}

	public String readString() throws IOException {
		return in.readUTF();
	}

	public void readFully(byte[] buffer) throws IOException {
		in.readFully(buffer);
	}

	// int length, then that many bytes
	public byte[] readBytes() throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	public void nextSection() throws IOException {
		if (in.readInt() != SECTION) {
			throw new IOException("section expected");
		}
	}

	/**
	 * Writes the next embedded file to the cache dir. If it cannot be read or written the file is
	 * deleted, so a later open fails instead of using stale data.
	 */
	public File extract(Context context, String fileName) {
		File file = new File(context.getCacheDir(), fileName);
		try {
			write(file, readBytes());
		} catch (IOException e) {
			file.delete();
		}
		return file;
	}

	/**
	 * Extracts count embedded files as name0, name1, ... An existing file is kept unless
	 * overwrite, but its bytes are still read past. A truncated archive stops the extraction.
	 */
	public void extractAll(Context context, int count, boolean overwrite) {
		try {
			for (int i = 0; i < count; i++) {
				File file = new File(context.getCacheDir(), name + i);
				byte[] data = readBytes();
				if (overwrite || !file.exists()) {
					write(file, data);
				}
			}
		} catch (IOException e) {
			// the remaining files stay missing
		}
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}

	static void write(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
