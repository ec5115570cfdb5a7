/*
 * Downloads each image once and serves later requests from a file on disk. get asks getFilename,
 * which finds the URL's row and checks that its file still exists. On a miss, get reads the whole
 * download into memory outside any lock, then passes the bytes to store. store writes a new file,
 * deletes the file of any earlier row for the URL, replaces the row and trims the table to
 * MAX_ENTRIES. getFilename and store lock the same instance, so table and files change together;
 * both need a Context registered in Registry under "context".
 */
package com.dradalin.motoradar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dradalin.motoradar.db.ImageCacheDbAdapter;
import com.dradalin.motoradar.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/****************************************************************
 * ImageCache
 * 
 * Images fetched by URL, kept in the app's files with one row per URL in ImageCacheDbAdapter's
 * table. Past MAX_ENTRIES the oldest are evicted. Loader threads call get at the same time, so
 * the table and files are only touched under the lock; downloads run outside it.
 *****************************************************************/

public class ImageCache {

	/**
	 * The limit is checked only after an insert. With 301 rows present, store removes exactly one.
	 */
	private static final int MAX_ENTRIES = 300;

	private static ImageCache instance = null;

	private SQLiteDatabase sdb;
	private ImageCacheDbAdapter db;
	/**
	 * Appended to every file name, so two stores in the same millisecond still get distinct names.
	 */
	private long lastFileKey = 0;

	private ImageCache(SQLiteDatabase sdb) {
		this.sdb = sdb;
		this.db = new ImageCacheDbAdapter(sdb);
	}

	/**
	 * A different SQLiteDatabase replaces the instance, and its lastFileKey starts again at 0.
	 * Callers that kept the old instance go on using the old database.
	 */
	public static synchronized ImageCache getInstance(SQLiteDatabase sdb) {
		if (instance == null || instance.sdb != sdb) {
			instance = new ImageCache(sdb);
		}
		return instance;
	}

	public boolean containsKey(String url) {
		// True only when the row exists and its file is still on disk.
		return getFilename(url) != null;
	}

	/**
	 * Returns the image, fetching and keeping it on a miss. Returns null when the URL is empty or
	 * the image can't be had.
	 */
	public Bitmap get(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		try {
			// A hit skips the network entirely and only decodes the stored file.
			String filename = getFilename(url);
			if (filename == null) {
				InputStream is = Util.urlGetInputStream(url);
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int bytes_read;
				// Buffers the whole body before anything is stored, so a download that fails part
				// way stores nothing and get returns null.
				while ((bytes_read = is.read(b)) > 0) {
					bOut.write(b, 0, bytes_read);
				}
				is.close();
				filename = store(url, bOut.toByteArray());
			}
			// A file BitmapFactory cannot decode yields null, and so does any exception on the
			// way. Callers see every failure the same way.
			return BitmapFactory.decodeFile(getContext().getFileStreamPath(filename).getPath());
		} catch (Exception e) {
			return null;
		}
	}

	// the file holding the URL's image, or null if it is not kept
	private synchronized String getFilename(String url) {
		Cursor c = db.fetchRow(url);
		try {
			if (c.getCount() == 0) {
				return null;
			}
			String filename = c.getString(c.getColumnIndex(ImageCacheDbAdapter.KEY_IMAGE_FILENAME));
			// A row whose file has vanished counts as a miss. get then downloads again, and store
			// replaces that row.
			return getContext().getFileStreamPath(filename).exists() ? filename : null;
		} finally {
			c.close();
		}
	}

	private synchronized String store(String url, byte[] image) throws Exception {
		Context context = getContext();
		// The first store of a new instance gets a name like image_cache_<millis>_1, and the
		// counter then rises by one per store.
		String filename = "image_cache_" + System.currentTimeMillis() + "_" + (++lastFileKey);
		FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
		fos.write(image);
		fos.close();

		// The old file is deleted only after the new one is fully written.
		Cursor c = db.fetchRow(url);
		if (c.getCount() > 0) {
			context.deleteFile(c.getString(c.getColumnIndex(ImageCacheDbAdapter.KEY_IMAGE_FILENAME)));
		}
		c.close();

		ContentValues values = new ContentValues();
		values.put(ImageCacheDbAdapter.KEY_URL, url);
		values.put(ImageCacheDbAdapter.KEY_IMAGE_FILENAME, filename);
		db.replaceOrInsertRow(values);

		c = db.fetchAll();
		// With MAX_ENTRIES 300 and 302 rows, excess is 2, and the two rows fetchStale returns are
		// removed together with their files.
		int excess = c.getCount() - MAX_ENTRIES;
		c.close();
		if (excess > 0) {
			c = db.fetchStale(excess);
			while (c.moveToNext()) {
				context.deleteFile(c.getString(c.getColumnIndex(ImageCacheDbAdapter.KEY_IMAGE_FILENAME)));
				// The file goes before its row, so each evicted entry leaves nothing behind on
				// disk.
				db.deleteRow(c.getLong(c.getColumnIndex(ImageCacheDbAdapter.KEY_ROWID)));
			}
			c.close();
		}
		return filename;
	}

	private static Context getContext() {
		// Returns whatever was registered under "context". A null there makes the file calls
		// throw, and get turns that into null.
		return (Context) Registry.get("context");
	}
}
