package com.dalmetia.ricedonate.framework.data.cache;

import android.util.SparseArray;

/**
 * Hands objects from one screen to the next inside the process: put() keeps the object and
 * returns an id that travels in the Intent, get() gives it back by that id.
 */
public class DataCache {

	private static DataCache instance = new DataCache();

	private SparseArray<Object> items = new SparseArray<Object>();
	private int nextId = 0;

	private DataCache() {
	}

	public static DataCache getInstance() {
		return instance;
	}

	public synchronized int put(Object obj) {
		int id = nextId++;
		items.put(id, obj);
		return id;
	}

	public int store(Object obj) {
		return put(obj);
	}

	public int save(Object obj) {
		return put(obj);
	}

	/** Returns null for an unknown or released id. */
	public synchronized Object get(int id) {
		return items.get(id);
	}

	public synchronized void release(int id) {
		items.remove(id);
	}
}
