/*
 * Stores one row per URL that maps a fetch time to the name of a file holding that URL's
 * serialized response. Callers build the adapter on an open SQLiteDatabase, write rows with
 * replaceOrInsertRow and read them back by id, by URL, or by URL only when the row is younger than
 * a given age. fetchStale lists the oldest rows first, so a caller can pick entries to evict and
 * then delete them with deleteRow.
 */
package com.dradalin.motoradar.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class APICacheDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_URL = "url";
	public static final String KEY_SERIALIZED_FILENAME = "serialized_filename";
	
	/**
	 * Projection used by the fetchAll and fetchRow queries, so their cursor columns come back in
	 * this order.
	 */
	public static final String[] KEYS = new String[] { 
		KEY_ROWID, KEY_TIMESTAMP, KEY_URL, KEY_SERIALIZED_FILENAME
	};
	
	public static final String DATABASE_TABLE = "api_cache";
	/**
	 * Two statements joined by ';', which Database splits and runs one at a time; the UNIQUE url
	 * column is what lets replaceOrInsertRow overwrite an existing entry.
	 */
	public static final String DATABASE_CREATE =
		"create table " 			+ DATABASE_TABLE 	+ " ("
		+ KEY_ROWID 				+ " integer primary key autoincrement, " 
		+ KEY_TIMESTAMP 		 	+ " integer NOT NULL, "
		+ KEY_URL		 			+ " text NOT NULL UNIQUE, "
		+ KEY_SERIALIZED_FILENAME	+ " text NOT NULL);"
		
		+ "CREATE INDEX apiCacheTimestampIndex ON " + DATABASE_TABLE + " (" + KEY_TIMESTAMP + ");";
	
	// Database
	private SQLiteDatabase mDb;
	
	public APICacheDbAdapter(SQLiteDatabase sdb) {
		
		mDb = sdb;
	}
	
	public void close() {
		// Closes the handle given to the constructor, so any other adapter built on that same
		// handle can no longer use it.
		mDb.close();
	}
	
	/**
	 * A timestamp the caller supplies is kept; otherwise the row is stamped with the current time
	 * in milliseconds. SQLite REPLACE deletes any row with the same url and inserts a new one, so
	 * that URL gets a new _id; the new row id is returned, or -1 on failure.
	 */
	public long replaceOrInsertRow(ContentValues initialValues) {
		
		if(!initialValues.containsKey(KEY_TIMESTAMP)) {
			initialValues.put(KEY_TIMESTAMP, new Date().getTime());
		}
		
		return mDb.replace(DATABASE_TABLE, null, initialValues);		
	}
		
	public int updateRow(int rowId, ContentValues updateValues) {
		return mDb.update(DATABASE_TABLE, updateValues, KEY_ROWID + "=" + rowId, null);
	}
	
	public boolean deleteRow(long rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean deleteAll() {
		return mDb.delete(DATABASE_TABLE, "1=1", null) > 0;
	}

	public Cursor fetchAll() {
	
		return mDb.query(DATABASE_TABLE, KEYS, null, null, null, null, KEY_TIMESTAMP + " desc");
	}
	
	/**
	 * Oldest timestamps come first, so limit 10 yields the ten least recently written entries.
	 */
	public Cursor fetchStale(int limit) {
		return mDb.rawQuery("SELECT * FROM " + DATABASE_TABLE + " ORDER BY " + KEY_TIMESTAMP + " asc LIMIT " + limit, null);
	}
	
	public Cursor fetchRow(long rowId) throws SQLException {

		Cursor mCursor =
			mDb.query(true, DATABASE_TABLE, KEYS, KEY_ROWID + "=" + rowId, null, null, null, null, null);
		
		if (mCursor != null) {
			// The cursor is returned even when no row matched; moveToFirst then returns false and
			// the count is zero, so callers must check before reading columns.
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	public Cursor fetchRow(String url) throws SQLException {

		String [] selectionArgs = {url};
		
		Cursor mCursor =
			mDb.query(true, DATABASE_TABLE, KEYS, KEY_URL + "=?", selectionArgs, null, null, null, null);
		
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	public Cursor fetchRow(String url, long ttl) throws SQLException {

		// The row counts as fresh only if timestamp > now - ttl, with ttl in milliseconds: for now
		// = 10000 and ttl = 3000 a row stamped 8000 matches and one stamped 6000 does not.
		String [] selectionArgs = {url, String.valueOf((new Date()).getTime() - ttl)};
		Cursor mCursor =
			mDb.query(true, DATABASE_TABLE, KEYS, KEY_URL + "=? AND " + KEY_TIMESTAMP + ">?", selectionArgs, null, null, null, null);
		
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
}
