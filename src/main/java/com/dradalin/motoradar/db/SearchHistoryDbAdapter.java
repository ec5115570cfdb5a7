/*
 * Records searches, each identified by a unique search_id and marked pending or complete, along
 * with optional track, artist, audio and search-term fields. createRow inserts a row and stamps it
 * with the current time unless the caller gives a timestamp, and updateRow changes a row by id.
 * fetchComplete and fetchPending filter on status, newest first, backed by the status index.
 * getNumPending counts the pending rows and closes its own cursor.
 */
package com.dradalin.motoradar.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class SearchHistoryDbAdapter {

	public static final int SEARCH_TYPE_MUSIC = 1;
	public static final int SEARCH_TYPE_SAY = 2;
	public static final int SEARCH_TYPE_TEXT = 3;
	
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_SEARCH_ID = "search_id";
	public static final String KEY_ARTIST_ID = "artist_id";
	public static final String KEY_TRACK_ID = "track_id";
	public static final String KEY_TRACK_NAME = "track_name";
	public static final String KEY_ARTIST_NAME = "artist_name";
	public static final String KEY_AUDIO_FILEPATH = "audio_filepath";
	public static final String KEY_AUDIO_TYPE = "audio_type";
	public static final String KEY_AUDIO_FREQUENCY = "audio_frequency";
	public static final String KEY_SERIALIZED_FILENAME = "serialized_filename";
	public static final String KEY_SEARCH_STATUS = "search_status";
	public static final String KEY_SEARCH_TYPE = "search_type";
	public static final String KEY_SEARCH_TERM = "search_term";
	
	public static final String[] KEYS = new String[] { 
		KEY_ROWID, KEY_TIMESTAMP, KEY_SEARCH_ID, KEY_TRACK_ID, KEY_ARTIST_ID, KEY_TRACK_NAME, 
		KEY_ARTIST_NAME, KEY_AUDIO_FILEPATH, KEY_AUDIO_TYPE, KEY_AUDIO_FREQUENCY, KEY_SEARCH_STATUS, KEY_SEARCH_TYPE, KEY_SEARCH_TERM, KEY_SERIALIZED_FILENAME 
	};
	
	/**
	 * Stored in the search_status column; fetchComplete and fetchPending select on exactly these
	 * values, so rows with any other status are returned only by fetchAll.
	 */
	public static final int SEARCH_STATUS_COMPLETE = 1;
	public static final int SEARCH_STATUS_PENDING = 2;
	
	public static final String DATABASE_TABLE = "search_history";
	/**
	 * search_id, search_status and search_type are NOT NULL, and search_id is UNIQUE, so callers
	 * of createRow must supply all three and use a new search_id each time.
	 */
	public static final String DATABASE_CREATE =
		"create table " 				+ DATABASE_TABLE 	+ " ("
		+ KEY_ROWID 					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
		+ KEY_TIMESTAMP 		 		+ " INTEGER NOT NULL, "
		+ KEY_SEARCH_ID 				+ " TEXT NOT NULL UNIQUE, "
		+ KEY_TRACK_ID 					+ " TEXT DEFAULT NULL, "
		+ KEY_ARTIST_ID 				+ " TEXT DEFAULT NULL, "
		+ KEY_TRACK_NAME	 			+ " TEXT DEFAULT NULL, "
		+ KEY_ARTIST_NAME 				+ " TEXT DEFAULT NULL, "
		+ KEY_AUDIO_FILEPATH 			+ " TEXT DEFAULT NULL, "
		+ KEY_AUDIO_TYPE 				+ " INTEGER DEFAULT NULL, "
		+ KEY_AUDIO_FREQUENCY 			+ " INTEGER DEFAULT NULL, "
		+ KEY_SEARCH_STATUS 			+ " INTEGER NOT NULL,"
		+ KEY_SEARCH_TYPE 				+ " INTEGER NOT NULL, "
		+ KEY_SEARCH_TERM 				+ " text DEFAULT NULL, "
		+ KEY_SERIALIZED_FILENAME		+ " TEXT DEFAULT NULL);"	
		+ "CREATE INDEX searchHistoryTimestampIndex ON " + DATABASE_TABLE + " (" + KEY_TIMESTAMP + ");"
		+ "CREATE INDEX searchStatusIndex ON " + DATABASE_TABLE + " (" + KEY_SEARCH_STATUS + ");";
	
	// Database
	private SQLiteDatabase mDb;
	
	public SearchHistoryDbAdapter(SQLiteDatabase sdb) {
		
		mDb = sdb;
	}
	
	public void close() {
		mDb.close();
	}
	
	/**
	 * A caller's timestamp is kept, which lets a caller set a row's place in the newest-first
	 * ordering.
	 */
	public long createRow(ContentValues initialValues) {

		if(!initialValues.containsKey(KEY_TIMESTAMP)) {
			initialValues.put(KEY_TIMESTAMP, (new Date()).getTime());
		}
		
		// A duplicate search_id or a missing required column makes the insert fail and return -1
		// instead of a row id.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	
	public boolean deleteRow(int rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean deleteAll() {
		return mDb.delete(DATABASE_TABLE, "1=1", null) > 0;
	}
	
	/**
	 * Status is a constant int, so concatenating it into the filter yields "search_status=1".
	 */
	public Cursor fetchComplete() {
		return mDb.query(DATABASE_TABLE, KEYS, KEY_SEARCH_STATUS + "=" + SEARCH_STATUS_COMPLETE, null, null, null, KEY_TIMESTAMP + " desc");
	}
	
	public Cursor fetchPending() {
		return mDb.query(DATABASE_TABLE, KEYS, KEY_SEARCH_STATUS + "=" + SEARCH_STATUS_PENDING, null, null, null, KEY_TIMESTAMP + " desc");
	}

	public Cursor fetchAll() {
		return mDb.query(DATABASE_TABLE, KEYS, "1=1", null, null, null, KEY_TIMESTAMP + " desc");
	}

	/**
	 * The cursor is moved to its first row when one exists; for an unknown id the count is zero
	 * and moveToFirst leaves it unpositioned.
	 */
	public Cursor fetchRow(int rowId) {
		Cursor mCursor =
			mDb.query(true, DATABASE_TABLE, KEYS, KEY_ROWID + "=" + rowId, null, null, null, null, null);
		
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}

	/**
	 * Returns how many rows changed, 0 when no row has that id.
	 */
	public int updateRow(int rowId, ContentValues updateValues) {

		return mDb.update(DATABASE_TABLE, updateValues, KEY_ROWID + "=" + rowId, null);
	}
	
	/**
	 * Runs the same query as fetchPending just to count, closing the cursor so the caller holds
	 * nothing open.
	 */
	public int getNumPending() {
		Cursor c = fetchPending();
		int num = c.getCount();
		c.close();
		return num;
	}
}
