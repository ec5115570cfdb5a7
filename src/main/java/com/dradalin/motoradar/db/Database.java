package com.dradalin.motoradar.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database {

	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;
	private Context context = null;
	
	/**
	 * Opens the writable database at construction, creating or upgrading it if needed. open() only
	 * hands back that handle.
	 */
	public Database(Context ctx) {
		
		this.context = ctx;
		mDbHelper = new DatabaseHelper(context);
		mDb = mDbHelper.getWritableDatabase();
	}
	
	public SQLiteDatabase open() {
		return mDb;
	}
	
	public void close() {
		mDb.close();
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		private static final String DATABASE_NAME = "motoradardb";
		private static final int DATABASE_VERSION = 43;
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			db.execSQL(SearchHistoryDbAdapter.DATABASE_CREATE);
			db.execSQL(BookmarksDbAdapter.DATABASE_CREATE);
			db.execSQL(APICacheDbAdapter.DATABASE_CREATE);
			db.execSQL(ImageCacheDbAdapter.DATABASE_CREATE);
			
		}

		/**
		 * Any version change drops all four tables and rebuilds them, discarding bookmarks and
		 * search history along with the caches.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			db.execSQL("DROP TABLE IF EXISTS " + SearchHistoryDbAdapter.DATABASE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + BookmarksDbAdapter.DATABASE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + APICacheDbAdapter.DATABASE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + ImageCacheDbAdapter.DATABASE_TABLE);
			
			onCreate(db);
		}
	}
}
