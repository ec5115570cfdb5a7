/*
 * Holds objects the app shares in one static HashMap, keyed either by a caller's string or by a
 * Long generated in put(Object). Every method locks the class, so the increment of lastKey and the
 * map update never interleave between threads.
 */
package com.dradalin.motoradar;

import java.util.HashMap;

/****************************************************************
 * Registry
 * 
 * Process-wide map that the activities, searches and API objects share. Read and written from
 * worker threads too, so every access is synchronized.
 *****************************************************************/

public class Registry {
	private static final HashMap<Object, Object> map = new HashMap<Object, Object>();
	/**
	 * Only grows from 0, so the first generated key is 1 and no key repeats within a process.
	 */
	private static long lastKey = 0;

	public static synchronized void put(String key, Object value) {
		map.put(key, value);
	}

	/**
	 * Stores the value under a new key and returns that key. The value is kept under the boxed
	 * Long, which is how the next activity instance looks it up.
	 */
	public static synchronized long put(Object value) {
		lastKey++;
		map.put(Long.valueOf(lastKey), value);
		return lastKey;
	}

	/**
	 * A generated key must be looked up as a Long. An Integer of the same value never equals the
	 * stored Long.
	 */
	public static synchronized Object get(Object key) {
		return map.get(key);
	}

	public static synchronized boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public static synchronized Object remove(Object key) {
		return map.remove(key);
	}
}
