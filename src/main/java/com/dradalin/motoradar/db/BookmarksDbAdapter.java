/*
 * Keeps bookmarks for four kinds of object, each row tagged with a type code and the id column
 * that fits that type. createRow builds a row from a string map and stamps it with the current
 * time. deleteRow and bookmarkExists take a type code and an object id and use the same mapping
 * from type to id column (username for users). The fetch methods return cursors ordered newest
 * first.
 */
package com.dradalin.motoradar.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.HashMap;

public class BookmarksDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_TYPE = "type";
	
	public static final String KEY_ARTIST_ID = "artist_id";
	public static final String KEY_TRACK_ID = "track_id";
	public static final String KEY_ALBUM_ID = "album_id";
	public static final String KEY_RECORDING_ID = "recording_id";
	public static final String KEY_USERNAME = "username";
	
	public static final String KEY_ARTIST_NAME = "artist_name";
	public static final String KEY_TRACK_NAME = "track_name";
	public static final String KEY_ALBUM_NAME = "album_name";

	public static final String KEY_ARTIST_IMAGE_URL = "artist_image_url";
	public static final String KEY_ALBUM_IMAGE_URL = "album_image_url";
	public static final String KEY_USER_IMAGE_URL = "user_image_url";
	public static final String KEY_AUDIO_URL = "audio_url";
	
	/**
	 * Type codes are written to a text column, so rows hold them as strings such as "1"; deleteRow
	 * and bookmarkExists bind String.valueOf(type) to compare against that.
	 */
	public static final int TYPE_ARTIST = 1;
	public static final int TYPE_TRACK = 2;
	public static final int TYPE_ALBUM = 3;
	public static final int TYPE_USER = 4;
	
	/**
	 * Besides setting the projection, this list is the whitelist createRow uses to pick entries
	 * from the caller's map.
	 */
	public static final String[] KEYS = new String[] { 
		KEY_ROWID, KEY_TIMESTAMP, KEY_TYPE,
		KEY_ARTIST_ID, KEY_TRACK_ID, KEY_ALBUM_ID, KEY_RECORDING_ID, KEY_USERNAME,
		KEY_ARTIST_NAME, KEY_TRACK_NAME, KEY_ALBUM_NAME, 
		KEY_ARTIST_IMAGE_URL, KEY_ALBUM_IMAGE_URL, KEY_USER_IMAGE_URL, KEY_AUDIO_URL 
	};
	
	public static final String DATABASE_TABLE = "bookmarks";
	public static final String DATABASE_CREATE =
		"create table " 				+ DATABASE_TABLE 	+ " ("
		+ KEY_ROWID 					+ " integer primary key autoincrement, " 
		+ KEY_TIMESTAMP 		 		+ " integer not null, "
		+ KEY_TYPE		 				+ " text not null, "
		+ KEY_ARTIST_ID 				+ " text, "
		+ KEY_TRACK_ID 					+ " text, "
		+ KEY_ALBUM_ID 					+ " text, "
		+ KEY_RECORDING_ID 				+ " text, "
		+ KEY_USERNAME 					+ " text, "
		+ KEY_ARTIST_NAME 				+ " text, "
		+ KEY_TRACK_NAME 				+ " text, "
		+ KEY_ALBUM_NAME	 			+ " text, "
		+ KEY_ARTIST_IMAGE_URL 			+ " text, " 
		+ KEY_ALBUM_IMAGE_URL 			+ " text, "
		+ KEY_USER_IMAGE_URL 			+ " text, "
		+ KEY_AUDIO_URL 				+ " text);";
	
	// Database
	private SQLiteDatabase mDb;
	
	public BookmarksDbAdapter(SQLiteDatabase sdb) {
		
		mDb = sdb;
	}
	
	public void close() {
		mDb.close();
	}
	
	/**
	 * Map entries whose keys are not in KEYS are dropped without error. The caller must supply a
	 * type, since that column is NOT NULL and the insert would otherwise fail, returning -1.
	 */
	public long createRow(HashMap<String, String> h) {

		ContentValues initialValues = new ContentValues(); 
		
		for(int i=0; i<KEYS.length; i++) {
			if(h.containsKey(KEYS[i])) {
				initialValues.put(KEYS[i], h.get(KEYS[i]));
			}
		}

		// Set after the copy loop, so any timestamp in the map is overwritten with the current
		// time.
		initialValues.put(KEY_TIMESTAMP, (new Date()).getTime());
		
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	
	public boolean deleteRow(long rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Chooses the id column from the type: for type 2 and "abc" the filter is "type = ? AND
	 * track_id = ?" with arguments "2" and "abc". Returns true if at least one row was removed.
	 */
	public boolean deleteRow(int type, String objid) {
		
		String selection = null;
		String [] selectionArgs = null;
		
		switch(type) {
		
			case TYPE_ARTIST:
				selection = KEY_TYPE	+ " = ? AND " + KEY_ARTIST_ID 	+ " = ?";
				selectionArgs = new String[]{String.valueOf(type), objid};
				break;
			case TYPE_TRACK:
				selection = KEY_TYPE	+ " = ? AND " + KEY_TRACK_ID	+ " = ?";
				selectionArgs = new String[]{String.valueOf(type), objid};
				break;
			case TYPE_ALBUM:
				selection = KEY_TYPE	+ " = ? AND " + KEY_ALBUM_ID	+ " = ?";
				selectionArgs = new String[]{String.valueOf(type), objid};
				break;
			case TYPE_USER:
				selection = KEY_TYPE	+ " = ? AND " + KEY_USERNAME	+ " = ?";
				selectionArgs = new String[]{String.valueOf(type), objid};
				break;
				
		}

		return mDb.delete(DATABASE_TABLE, selection, selectionArgs) > 0;
	}
	
	public boolean deleteAll() {
		return mDb.delete(DATABASE_TABLE, "1=1", null) > 0;
	}

	public Cursor fetchAll() {
	
		return mDb.query(DATABASE_TABLE, KEYS, null, null, null, null, KEY_TIMESTAMP + " desc");
	}
	
	public Cursor fetchAllByType(int type) {
		
		// The integer literal is compared against a text-affinity column, so SQLite compares it as
		// text and matches the stored "1" to "4" values.
		return mDb.query(DATABASE_TABLE, KEYS, KEY_TYPE + "=" + String.valueOf(type), null, null, null, KEY_TIMESTAMP + " desc");
	}

	public Cursor fetchRow(long rowId) throws SQLException {

		Cursor mCursor =
			mDb.query(true, DATABASE_TABLE, KEYS, KEY_ROWID + "=" + rowId, null, null, null, null, null);
		
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	/**
	 * Uses the same type-to-column mapping as deleteRow and answers whether any row matches.
	 */
	public boolean bookmarkExists(int type, String objid) {
		
		String selection = null;
		String [] selectionArgs = null;
		
		switch(type) {
		
			case TYPE_ARTIST:
				selection = KEY_TYPE	+ " = ? AND " + KEY_ARTIST_ID 	+ " = ?";
				selectionArgs = new String[]{String.valueOf(type), objid};
				break;
			case TYPE_TRACK:
				selection = KEY_TYPE	+ " = ? AND " + KEY_TRACK_ID	+ " = ?";
				selectionArgs = new String[]{String.valueOf(type), objid};
				break;
			case TYPE_ALBUM:
				selection = KEY_TYPE	+ " = ? AND " + KEY_ALBUM_ID	+ " = ?";
				selectionArgs = new String[]{String.valueOf(type), objid};
				break;
			case TYPE_USER:
				selection = KEY_TYPE	+ " = ? AND " + KEY_USERNAME	+ " = ?";
				selectionArgs = new String[]{String.valueOf(type), objid};
				break;
				
		}
		
		boolean retval = false;
		
		// An unknown type leaves selection null, so the method returns false without querying.
		if(selection != null && selectionArgs != null) {
			Cursor mCursor = mDb.query(DATABASE_TABLE, KEYS, selection, selectionArgs, null, null, null, null);
			// Only the row count is needed, and the cursor is closed here because it never leaves
			// the method.
			retval = mCursor.getCount() > 0;
			mCursor.close();
		} 
		
		return retval;
	}
}
