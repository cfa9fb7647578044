package com.tormerix.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File moves and copies of assets to the shared storage. */
public class FileOperate {

	/**
	 * Moves everything in the folder src into the folder dst (made if missing), sub-folders
	 * included, then removes src. Throws IOException when a file can't be moved.
	 */
	public static void MoveFolder(String src, String dst) throws IOException {
		File from = new File(src);
		File to = new File(dst);
		if (!from.isDirectory()) {
			throw new IOException("not a folder: " + src);
		}
		// A target folder that already exists is merged into, not replaced.
		if (!to.isDirectory() && !to.mkdirs()) {
			throw new IOException("cannot make " + dst);
		}
		File[] files = from.listFiles();
		if (files != null) {
			for (File f : files) {
				File target = new File(to, f.getName());
				if (f.isDirectory()) {
					MoveFolder(f.getPath(), target.getPath());
				} else {
					// A file of the same name in dst is deleted first, because renameTo won't
					// overwrite on every platform.
					if (target.exists() && !target.delete()) {
						throw new IOException("cannot replace " + target);
					}
					// renameTo fails across file systems; copying and then deleting keeps the move
					// working there.
					if (!f.renameTo(target)) {
						copy(new java.io.FileInputStream(f), target);
						if (!f.delete()) {
							throw new IOException("cannot remove " + f);
						}
					}
				}
			}
		}
		// Runs after every child has moved out, because File.delete fails on a folder that is not
		// empty.
		if (!from.delete()) {
			throw new IOException("cannot remove " + src);
		}
	}

	/** Copies the asset assetName to dir + name, making dir when missing. */
	public static void copyFileToSD(Context context, String assetName, String dir, String name) throws IOException {
		File folder = new File(dir);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot make " + dir);
		}
		// An existing file of that name is overwritten.
		copy(context.getAssets().open(assetName), new File(folder, name));
	}

	private static void copy(InputStream in, File target) throws IOException {
		// Closes the given input stream too, even when the read or write throws.
		try (InputStream is = in; OutputStream os = new FileOutputStream(target)) {
			byte[] buf = new byte[8192];
			int n;
			// read blocks for at least one byte while buf is non-empty, so this stops only at end
			// of stream.
			while ((n = is.read(buf)) > 0) {
				os.write(buf, 0, n);
			}
		}
	}
}
