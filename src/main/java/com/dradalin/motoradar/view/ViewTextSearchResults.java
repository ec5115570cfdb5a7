/*
 * Decides which screen shows a text search's results, all on a background thread started from
 * onCreate. Results come either from intent extras, for a fresh search, or from a file named in a
 * search-history row, when a "rowid" extra is present. One track and no artists opens ViewTrack,
 * one artist and no tracks opens ViewArtist, and any other mix opens ViewItemsList with a type
 * order. Fresh, non-empty results are serialized to a private file and saved as a history row,
 * which a later launch with that row id reads back. The worker calls finish() at the end of each
 * branch. Back only sets a flag that stops the next screen from starting.
 */
package com.dradalin.motoradar.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIArtistTextSearch;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APITrackTextSearch;
import com.dradalin.motoradar.db.SearchHistoryDbAdapter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;

public class ViewTextSearchResults extends MidomiActivity {

	// Variables
	ViewTextSearchResults myObj;
	Intent intent;
	
	Bundle extras;
	/**
	 * -1 means the results did not come from a history row; only a positive id is read from the
	 * database file.
	 */
	int rowid = -1;
	
	SearchHistoryDbAdapter db;
	Cursor searchesRow = null;
	int search_status = -1;
	String xml = null;
	/**
	 * Names the file holding the serialized results map, whether restored from a history row or
	 * written for a new one.
	 */
	String serialized_filename = null;	
	
	/**
	 * These ids and names describe the search in its history row; the branch chosen below fills
	 * them.
	 */
	String search_id = null;
    String track_id = null;
    String artist_id = null;
    String track_name = null;
    String artist_name = null;
    
	/**
	 * Volatile because onKeyDown writes it on the UI thread while the worker thread reads it.
	 */
	volatile boolean aborted = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		myObj = this;
		
		Thread t = new Thread() {
			public void run() {
				
				extras = getIntent().getExtras();
				rowid = -1;
				searchesRow = null;

				// Retrieve search history row from database
				db = new SearchHistoryDbAdapter(getDatabase());
				if (extras.containsKey("rowid")) {
					
					rowid = extras.getInt("rowid");
					searchesRow = db.fetchRow(rowid);

				}
				
				// Restore object containing xml response
				APIArtistTextSearch artists = null;
				APITrackTextSearch tracks = null;
				HashMap<String, APIObject> text_search_results = null;
				String search_term = "";
				serialized_filename = null;
				// Results in the extras win over a history row even if a rowid is also present.
				if (extras.containsKey("text_search_results")) {
					text_search_results = (HashMap<String, APIObject>) extras.getSerializable("text_search_results");
					if (extras.containsKey("search_term")) {
						search_term = extras.getString("search_term");
					}
				} else if (rowid > 0) {
					serialized_filename = searchesRow.getString(searchesRow.getColumnIndex("serialized_filename"));
					search_term = searchesRow.getString(searchesRow.getColumnIndex("search_term"));
					searchesRow.close();
					try {
						FileInputStream fis = openFileInput(serialized_filename);
						try {
							ObjectInputStream ois = new ObjectInputStream(fis);
							text_search_results = (HashMap<String, APIObject>) ois.readObject();
							ois.close();
						} finally {
							fis.close();
						}
					} catch (IOException e) {
						finish();
						return;
					} catch (ClassNotFoundException e) {
						finish();
						return;
					}
				}
				// Closes the cursor fetched for rowid when the extras branch was taken instead.
				if (searchesRow != null) {
					searchesRow.close();
				}

				
				if (text_search_results == null) {
				
					// We didn't get passed results in the bundle, and we don't have a row id
					// so there's nothing to display
					finish();

				} else {
				
					if (text_search_results.containsKey("artists")) {
						artists = (APIArtistTextSearch) text_search_results.get("artists");
					}
					if (text_search_results.containsKey("tracks")) {
						tracks = (APITrackTextSearch) text_search_results.get("tracks");
					}
					int numTracks = tracks.getSubObjects("APITrack").length;
					int numArtists = artists.getSubObjects("APIArtist").length;
					
					Intent i = new Intent();
					i.putExtra("from", "text_search_results");
					
					// Uptime-based id; for example, uptime 123456 gives "text_search_123456" and,
					// below, the file "text_search_serialized_text_search_123456".
					search_id = "text_search_" + SystemClock.uptimeMillis();
			        track_id = null;
					artist_id = null;
					track_name = null;
					artist_name = null;

					// Zero tracks and zero artists match neither single-item case, so this message
					// rides along to ViewItemsList.
					if (numTracks == 0 && numArtists == 0) {
						i.putExtra("message_inline_title_top", String.format(getResources().getString(R.string.no_results_for), search_term));
					}
					
					// Exactly one track and no artists opens that track directly, and it also
					// names the history row.
					if (numTracks == 1 && numArtists == 0) {

						APIObject apiTrack = tracks.getSubObjects("APITrack")[0];

						i.setClass(getApplicationContext(), ViewTrack.class);
						i.putExtra("apiTrack", apiTrack);
						
						track_id = apiTrack.getString("track_id");
						track_name = apiTrack.getString("track_name");
						artist_id = apiTrack.getString("artist_id");
						artist_name = apiTrack.getString("artist_name");

					} else if (numArtists == 1 && numTracks == 0) {

						APIObject apiArtist = artists.getSubObjects("APIArtist")[0];
						
						i.setClass(getApplicationContext(), ViewArtist.class);
						i.putExtra("apiArtist", apiArtist);

						artist_id = apiArtist.getString("artist_id");
						artist_name = apiArtist.getString("artist_name");

					} else {
						i.setClass(getApplicationContext(), ViewItemsList.class);
						i.putExtra("tracks", tracks);
						i.putExtra("artists", artists);
						
						i.putExtra("enable_clipping", true);
						
						// Priority is exact artist name, exact track name, artist name containing
						// the term, then track name containing the term, all case-insensitive.
						// Tracks come first only on a track match; artists first is the default.
						int[] order = new int[]{ViewItemsList.TYPE_ARTIST, ViewItemsList.TYPE_TRACK};
						if (numArtists > 0 && search_term.toLowerCase().equals(artists.getSubObjects("APIArtist")[0].getString("artist_name").toLowerCase())) {
							order = new int[]{ViewItemsList.TYPE_ARTIST, ViewItemsList.TYPE_TRACK};
						} else if (numTracks > 0 && search_term.toLowerCase().equals(tracks.getSubObjects("APITrack")[0].getString("track_name").toLowerCase())) {
							order = new int[]{ViewItemsList.TYPE_TRACK, ViewItemsList.TYPE_ARTIST};
						} else if (numArtists > 0 && artists.getSubObjects("APIArtist")[0].getString("artist_name").toLowerCase().indexOf(search_term.toLowerCase()) >= 0) {
							order = new int[]{ViewItemsList.TYPE_ARTIST, ViewItemsList.TYPE_TRACK};
						} else if (numTracks > 0 && tracks.getSubObjects("APITrack")[0].getString("track_name").toLowerCase().indexOf(search_term.toLowerCase()) >= 0) {
							order = new int[]{ViewItemsList.TYPE_TRACK, ViewItemsList.TYPE_ARTIST};
						}
						i.putExtra("order", order);

						// The history row names the first track when tracks are listed first,
						// otherwise the first artist if there is one.
						if (numTracks > 0 && order[0] == ViewItemsList.TYPE_TRACK) {
							APIObject apiTrack = tracks.getSubObjects("APITrack")[0];
							track_id = apiTrack.getString("track_id");
							track_name = apiTrack.getString("track_name");
							artist_id = apiTrack.getString("artist_id");
							artist_name = apiTrack.getString("artist_name");
						} else if (numArtists > 0) {
							APIObject apiArtist = artists.getSubObjects("APIArtist")[0];
							artist_id = apiArtist.getString("artist_id");
							artist_name = apiArtist.getString("artist_name");
						}
						
					}
					// Only new searches with at least one result are saved; reopening a history
					// row does not add another row.
					if (rowid < 0 && (numTracks > 0 || numArtists > 0)) {
						// Serialize data to a file and store a history row in local db
						if (serialized_filename == null) {
							serialized_filename = "text_search_serialized_" + search_id;
							try {
								FileOutputStream fos = openFileOutput(serialized_filename, Context.MODE_PRIVATE);
								try {
									ObjectOutputStream oos = new ObjectOutputStream(fos);
									oos.writeObject(text_search_results);
									oos.close();
								} finally {
									fos.close();
								}
							} catch (IOException e) {
								// Not kept in history, but the results still open.
								deleteFile(serialized_filename);
								if (!aborted) {
									startActivity(i);
								}
								finish();
								return;
							}
						}
						
	                    ContentValues insertValues = new ContentValues();
			            insertValues.put("search_id", search_id);
	                    insertValues.put("search_status", SearchHistoryDbAdapter.SEARCH_STATUS_COMPLETE);
	                    insertValues.put("search_type", SearchHistoryDbAdapter.SEARCH_TYPE_TEXT);
	                    insertValues.put("search_term", search_term);
	                    insertValues.put("track_name", track_name);
	                    insertValues.put("track_id", track_id);
	                    insertValues.put("artist_name", artist_name);
	                    insertValues.put("artist_id", artist_id);
	                    // Timestamp in milliseconds since the epoch.
	                    insertValues.put("timestamp", (new Date()).getTime());
	                    insertValues.put("serialized_filename", serialized_filename);
		              
	                    // The row is written only after the file exists, so its
	                    // serialized_filename always names a written file.
	                    db.createRow(insertValues);
					}
					
					// Reports success to any caller before finishing.
					setResult(android.app.Activity.RESULT_OK);
					// A Back pressed after this check no longer stops the next screen from
					// opening.
					if (!aborted) {
						startActivity(i);
					}
					finish();
					
				}
			}
		};
		t.start();
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Back marks the run as aborted; super still handles the key, which normally finishes
	    	// this activity.
	    	aborted = true;
		}
	    return super.onKeyDown(keyCode, event);
	}
	
}
