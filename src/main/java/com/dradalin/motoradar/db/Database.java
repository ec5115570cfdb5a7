/*
 * Opens the app's single SQLite file and hands out its one writable handle, which the table
 * adapters are built on. The nested helper creates the four tables from each adapter's
 * DATABASE_CREATE script. On a version change it drops all of them and builds them again, so
 * bookmarks, history and cache rows are all lost.
 */
package com.dradalin.motoradar.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database {

	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;
	private Context context = null;
	
	public Database(Context ctx) {
		
		this.context = ctx;
		mDbHelper = new DatabaseHelper(context);
		// Opened in the constructor, so any onCreate or onUpgrade runs here, and open() then
		// always returns this same handle.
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
		/**
		 * Raising this number triggers onUpgrade and the full drop-and-recreate on the next start.
		 */
		private static final int DATABASE_VERSION = 43;
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			execScript(db, SearchHistoryDbAdapter.DATABASE_CREATE);
			execScript(db, BookmarksDbAdapter.DATABASE_CREATE);
			execScript(db, APICacheDbAdapter.DATABASE_CREATE);
			execScript(db, ImageCacheDbAdapter.DATABASE_CREATE);
			
		}

		/**
		 * execSQL runs only the first statement of a string, and a script holds a table and its
		 * indexes, so each statement goes on its own.
		 */
		private static void execScript(SQLiteDatabase db, String script) {
			// String.split drops trailing empty strings, so the final ';' in a script adds no
			// empty statement: "a;b;" gives exactly "a" and "b".
			for (String statement : script.split(";")) {
				db.execSQL(statement);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// The old and new version numbers are ignored; every upgrade wipes all four tables
			// before onCreate rebuilds them.
			db.execSQL("DROP TABLE IF EXISTS " + SearchHistoryDbAdapter.DATABASE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + BookmarksDbAdapter.DATABASE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + APICacheDbAdapter.DATABASE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + ImageCacheDbAdapter.DATABASE_TABLE);
			
			onCreate(db);
		}
	}
}
