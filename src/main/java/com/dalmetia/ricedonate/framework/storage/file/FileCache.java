/*
 * read and write both resolve a file as filesDir/dir/name, so the same pair finds what was
 * written. Whole files pass through memory. Errors are swallowed: read gives null and write gives
 * false.
 */
package com.dalmetia.ricedonate.framework.storage.file;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small files the app keeps for itself, one folder per kind, under its private files folder.
 */
public class FileCache {

	/** The file's bytes, or null when it is not there or cannot be read. */
	public static byte[] read(Context context, String dir, String name) {
		// Nothing is created on read; a missing folder just means the file is not there.
		File file = new File(new File(context.getFilesDir(), dir), name);
		if (!file.exists()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/** Replaces the file with the given bytes; returns false when it cannot be written. */
	public static boolean write(Context context, String dir, String name, byte[] data) {
		File folder = new File(context.getFilesDir(), dir);
		if (!folder.exists()) {
			// The result of mkdirs is not checked; a failure shows up as false from the write
			// below.
			folder.mkdirs();
		}
		OutputStream out = null;
		try {
			// An existing file is truncated first. A null data array throws here and gives false.
			out = new FileOutputStream(new File(folder, name));
			out.write(data);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
