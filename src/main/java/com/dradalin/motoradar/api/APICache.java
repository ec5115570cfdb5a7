/*
 * Keeps API objects in the app's files using Java serialization, keyed by request URL. get reads a
 * row only when fetchRow accepts it as younger than TTL, then deserializes its file. put writes a
 * new file, drops the file of the URL's earlier row, replaces the row and trims the table to
 * MAX_ENTRIES. Both methods lock the single instance, so a get never runs in the middle of a put.
 */
package com.dradalin.motoradar.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dradalin.motoradar.Registry;
import com.dradalin.motoradar.db.APICacheDbAdapter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/****************************************************************
 * APICache
 * 
 * Keeps fetched API objects, serialized to the app's files, with one row per request URL in
 * APICacheDbAdapter's table. Entries expire after TTL; past MAX_ENTRIES the oldest are evicted.
 *****************************************************************/

public class APICache {

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product fits in an int before it is
	 * widened to long.
	 */
	private static final long TTL = 24 * 60 * 60 * 1000; // milliseconds
	/**
	 * Checked only after an insert. At 202 rows, put evicts the two rows fetchStale returns.
	 */
	private static final int MAX_ENTRIES = 200;

	private static APICache instance = null;

	private SQLiteDatabase sdb;
	private APICacheDbAdapter db;
	private long lastFileKey = 0;

	private APICache(SQLiteDatabase sdb) {
		this.sdb = sdb;
		this.db = new APICacheDbAdapter(sdb);
	}

	public static synchronized APICache getInstance(SQLiteDatabase sdb) {
		if (instance == null || instance.sdb != sdb) {
			instance = new APICache(sdb);
		}
		return instance;
	}

	/**
	 * Returns the object stored for the URL, or null when there is none or it has expired.
	 */
	public synchronized APIObject get(String url) throws IOException, ClassNotFoundException {
		Cursor c = db.fetchRow(url, TTL);
		try {
			if (c.getCount() == 0) {
				return null;
			}
			String filename = c.getString(c.getColumnIndex(APICacheDbAdapter.KEY_SERIALIZED_FILENAME));
			// A missing or unreadable file throws IOException to the caller rather than returning
			// null, and the outer finally still closes the cursor.
			ObjectInputStream ois = new ObjectInputStream(getContext().openFileInput(filename));
			try {
				// The stored class must still be on the classpath and be an APIObject, or
				// readObject or the cast throws.
				return (APIObject) ois.readObject();
			} finally {
				ois.close();
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Stores the object for the URL, replacing an earlier entry, then evicts the oldest entries
	 * past MAX_ENTRIES.
	 */
	public synchronized void put(String url, APIObject o) throws IOException {
		Context context = getContext();
		// Each put gets a fresh name such as api_cache_serialized_<millis>_1. The old entry's file
		// is never overwritten in place.
		String filename = "api_cache_serialized_" + System.currentTimeMillis() + "_" + (++lastFileKey);
		// Everything the object references must be serializable, or writeObject throws before the
		// table is touched.
		ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
		try {
			oos.writeObject(o);
		} finally {
			oos.close();
		}

		// The earlier file is deleted only after the new one is written. A failed write leaves the
		// old entry readable.
		Cursor c = db.fetchRow(url);
		if (c.getCount() > 0) {
			context.deleteFile(c.getString(c.getColumnIndex(APICacheDbAdapter.KEY_SERIALIZED_FILENAME)));
		}
		c.close();

		ContentValues values = new ContentValues();
		values.put(APICacheDbAdapter.KEY_URL, url);
		values.put(APICacheDbAdapter.KEY_SERIALIZED_FILENAME, filename);
		db.replaceOrInsertRow(values);

		c = db.fetchAll();
		// Counts every row, expired or not, so expired entries take up room until they are evicted
		// or replaced.
		int excess = c.getCount() - MAX_ENTRIES;
		c.close();
		if (excess > 0) {
			c = db.fetchStale(excess);
			while (c.moveToNext()) {
				context.deleteFile(c.getString(c.getColumnIndex(APICacheDbAdapter.KEY_SERIALIZED_FILENAME)));
				db.deleteRow(c.getLong(c.getColumnIndex(APICacheDbAdapter.KEY_ROWID)));
			}
			c.close();
		}
	}

	private static Context getContext() {
		// Returns whatever was registered under "context". A null there makes openFileInput and
		// openFileOutput throw.
		return (Context) Registry.get("context");
	}
}
