/*
 * Keeps one row per image URL that maps a write time to the name of a locally stored image file.
 * It follows the same pattern as the API cache adapter: replaceOrInsertRow upserts on the unique
 * url, and fetchRow looks up by id or URL. fetchStale returns the oldest rows so a caller can
 * evict them, with no age-based lookup here.
 */
package com.dradalin.motoradar.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class ImageCacheDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_URL = "url";
	public static final String KEY_IMAGE_FILENAME = "image_filename";
	
	public static final String[] KEYS = new String[] { 
		KEY_ROWID, KEY_TIMESTAMP, KEY_URL, KEY_IMAGE_FILENAME
	};
	
	public static final String DATABASE_TABLE = "image_cache";
	/**
	 * The index name must differ from the timestamp indexes of other tables, because SQLite index
	 * names share one namespace per database.
	 */
	public static final String DATABASE_CREATE =
		"create table " 			+ DATABASE_TABLE 	+ " ("
		+ KEY_ROWID 				+ " integer primary key autoincrement, " 
		+ KEY_TIMESTAMP 		 	+ " integer NOT NULL, "
		+ KEY_URL		 			+ " text NOT NULL UNIQUE, "
		+ KEY_IMAGE_FILENAME		+ " text NOT NULL);"
		
		+ "CREATE INDEX timestampIndex ON " + DATABASE_TABLE + " (" + KEY_TIMESTAMP + ");";
	
	// Database
	private SQLiteDatabase mDb;
	
	public ImageCacheDbAdapter(SQLiteDatabase sdb) {
		
		mDb = sdb;
	}
	
	public void close() {
		mDb.close();
	}
	
	/**
	 * Keeps a caller-supplied timestamp, or stamps the current time in milliseconds. On a url
	 * clash REPLACE removes the old row and inserts a new one with a fresh _id, whose id is
	 * returned, or -1 on failure.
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
	 * SELECT * returns every column in table order rather than the KEYS projection, and the oldest
	 * rows come first, so limit 5 gives the five oldest entries.
	 */
	public Cursor fetchStale(int limit) {
		
		return mDb.rawQuery("SELECT * FROM " + DATABASE_TABLE + " ORDER BY " + KEY_TIMESTAMP + " asc LIMIT " + limit, null);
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
	 * Binding the URL as an argument keeps its characters out of the SQL text; the cursor sits on
	 * the match if there is one, and otherwise has a count of zero.
	 */
	public Cursor fetchRow(String url) throws SQLException {

		String [] selectionArgs = {url};
		
		Cursor mCursor =
			mDb.query(true, DATABASE_TABLE, KEYS, KEY_URL + "=?", selectionArgs, null, null, null, null);
		
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
}
