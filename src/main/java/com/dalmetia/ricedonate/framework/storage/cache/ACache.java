/*
 * get makes sure the folder exists and returns a new instance each time; instances over the same
 * folder share the same files. put writes the value with Java serialization to a file named by the
 * key, and getAsObject reads it back. Errors are logged and swallowed. A failed put tells the
 * caller nothing, and a failed read looks the same as a missing key. A key that contains a path
 * separator names a file in a subfolder.
 */
package com.dalmetia.ricedonate.framework.storage.cache;

import com.dalmetia.ricedonate.util.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A small object cache in one folder: each value is kept serialized in a file named by its key,
 * so it outlives the process (the recent search words are kept here).
 */
public class ACache {
	private File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	/** The cache over the given folder, which is made when it is not there yet. */
	public static ACache get(File cacheDir) {
		if (!cacheDir.exists()) {
			// The result of mkdirs is not checked. If it fails, later puts only log, and reads
			// return null.
			cacheDir.mkdirs();
		}
		return new ACache(cacheDir);
	}

	public void put(String key, Serializable value) {
		ObjectOutputStream out = null;
		try {
			// Opening the stream truncates any existing file, so put replaces the earlier value.
			out = new ObjectOutputStream(new FileOutputStream(new File(cacheDir, key)));
			out.writeObject(value);
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/** The value stored under the key, or null when there is none or it cannot be read. */
	public Object getAsObject(String key) {
		File file = new File(cacheDir, key);
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			// The caller must cast the result. A class that no longer matches the stored form
			// throws, and the read returns null.
			return in.readObject();
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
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
}
