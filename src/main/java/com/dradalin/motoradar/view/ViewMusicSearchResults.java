package com.dradalin.motoradar.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.api.APIMusicSearch;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.db.SearchHistoryDbAdapter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * The ViewMusicSearchResults Activity class. This class controls most the main work of an identify,
 * displaying a thinking/loading view to the user, and then decides which view
 * to display: ViewItemsList in the multiple tracks recognized case or the ViewTrack
 * in a single track case.
 */
public class ViewMusicSearchResults extends MidomiActivity {

	/** myObj is a reference to our instance of this Activity. */
	ViewMusicSearchResults myObj;
	
	/** The Intent being returned with searchResultsTracks set. */
	Intent intent;
	
	/** extras returned from a search. */
	Bundle extras;
	
	/** The rowid of a saved search from the db. */
	int rowid = -1;
	
	/** A Cursor used to connect to SearchHistoryDbAdapter db. */
	Cursor searchesRow = null;
	
	/** The status of a search loaded from the db. */
	int search_status = -1;
	
	/** The XML sent from a search. */
	String xml = null;
	
	/** The filename for a serialized search hit(s). */
	String serialized_filename = null;
	
	/** APIMusicSearch object for a search. */
	APIMusicSearch apiMusicSearch = null;
	
	/** The search_id for a search. */
	String search_id = null;
	
	/** The track_id of the top track result in a search. */
	String track_id = null;
	
	/** The track_name of the top track result in a search. */
	String track_name = null;
	
	/** The artist_name of the top track result in a search. */
	String artist_name = null;
	
	/** The track objects for a search. */
	APIObject[] tracks = null;
	
	/** A SearchHistoryDbAdapter used to access and manage local saved searches in a db. */
	SearchHistoryDbAdapter db;
	
	/** Are we aborting a search? */
	volatile boolean aborted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// display a bit of loader 
		setContentView(R.layout.loading);
		myObj = this;
		
		// load the search in the background, from the xml or from the rowid
		Thread t = new Thread() {
			public void run() {
		    	
				// get the search data from local database
				// if the rowid passed through extras
				// or get the data from the xml passed through extras
		    	extras = getIntent().getExtras();
		    	db = new SearchHistoryDbAdapter(getDatabase());
				    	
				// search_status is read only when a rowid is passed. Otherwise it stays -1, which
				// later counts as "not 1 and not 2".
				if (extras.containsKey("rowid")) {
					rowid = extras.getInt("rowid");
					searchesRow = db.fetchRow(rowid);
					search_status = searchesRow.getInt(searchesRow.getColumnIndex("search_status"));
				}
				// If xml is passed, it wins. The row's serialized file is not read, even when a
				// rowid is also given.
				if (extras.containsKey("xml")) {	
					xml = extras.getString("xml");
					apiMusicSearch = new APIMusicSearch(); 
					apiMusicSearch.load(xml);

					// if we have a timespan value passed through extras
					// lets record the total latency of this search.
					if (extras.containsKey("timespan")) {
						APILog log = new APILog();
						log.setMethod("search_latency");
						log.setParam("search_id", apiMusicSearch.getString("search_id"));
						log.setParam("type", "identify");
						log.setParam("timespan", extras.getString("timespan"));
						log.sendAsync();
					}
				} else if (rowid > 0 && search_status != SearchHistoryDbAdapter.SEARCH_STATUS_PENDING) {
					serialized_filename = searchesRow.getString(searchesRow.getColumnIndex("serialized_filename"));
					searchesRow.close();
			    	try {
						FileInputStream fis = myObj.openFileInput(serialized_filename);
						try {
							ObjectInputStream ois = new ObjectInputStream(fis);
							apiMusicSearch = (APIMusicSearch)ois.readObject();
							ois.close();
						} finally {
							fis.close();
						}
			    	} catch (IOException e) {
			    		// A missing or unreadable file ends the activity without opening any
			    		// result view.
			    		finish();
			    		return;
			    	} catch (ClassNotFoundException e) {
			    		finish();
			    		return;
			    	}
				}
				if (searchesRow != null) {
					searchesRow.close();
				}

				// apiMusicSearch is null when no xml was passed and no file was loaded, for example a status
				// 2 row with no xml.
				if (apiMusicSearch == null) {
					// something went wrong
					finish();
				} else {
					
					// get the tracks
					search_id = apiMusicSearch.getString("search_id");
					tracks = apiMusicSearch.getSubObjects("APITrack");
					
					// prepare the intent
					// if there is only one track, send it to ViewTrack
					// otherwise, send the APIMusicSearch to ViewItemsList	
					intent = new Intent();
					intent.putExtra("from", "search_results");
					intent.putExtra("search_id", search_id);			    			    
					// Exactly one track opens ViewTrack. Zero or several tracks open ViewItemsList
					// with the whole search.
					if (tracks.length == 1) {			  
						intent.setClass(getApplicationContext(), ViewTrack.class);
						intent.putExtra("apiTrack", tracks[0]);
					} else {
						intent.setClass(getApplicationContext(), ViewItemsList.class);
						
						// add the header/footer if needed from our response
						if (apiMusicSearch.containsKey("message_inline_title_top")) {
							intent.putExtra("message_inline_title_top", apiMusicSearch.getString("message_inline_title_top"));
						}
						if (apiMusicSearch.containsKey("message_inline_text_top")) {
							intent.putExtra("message_inline_text_top", apiMusicSearch.getString("message_inline_text_top"));
						}
						if (apiMusicSearch.containsKey("message_inline_title_bottom")) {
							intent.putExtra("message_inline_title_bottom", apiMusicSearch.getString("message_inline_title_bottom"));
						}							
						if (apiMusicSearch.containsKey("message_inline_text_bottom")) {
							intent.putExtra("message_inline_text_bottom", apiMusicSearch.getString("message_inline_text_bottom"));
						}
						intent.putExtra("tracks", apiMusicSearch);							    						  
					}
					
			    	// A search is stored only if it has at least one track and is not already
			    	// status 1. Status 1 rows loaded from a file are never written again.
			    	if (tracks.length > 0 && search_status != SearchHistoryDbAdapter.SEARCH_STATUS_COMPLETE) {
                        // serialize the file
			    		if (serialized_filename == null) {
				    		// An existing filename from the row is reused. A new one joins uptime
				    		// and search_id, e.g. uptime 123456 and search_id "abc" give
				    		// "music_search_serialized_123456_abc".
				    		serialized_filename = "music_search_serialized_" + SystemClock.uptimeMillis() + "_" + search_id;
				    		try {
				    			FileOutputStream fos = myObj.openFileOutput(serialized_filename, Context.MODE_PRIVATE);
				    			try {
				    				ObjectOutputStream oos = new ObjectOutputStream(fos);
				    				oos.writeObject(apiMusicSearch);
				    				oos.close();
				    			} finally {
				    				fos.close();
				    			}
				    		} catch (IOException e) {
				    			//TODO: inform the user serialization of file doesn't work?
				    			// If the write fails, the result view still opens but no history
				    			// row is written.
				    			deleteFile(serialized_filename);
				    			if (!aborted) { startActivity(intent); }
				    			finish();
				    			return;
				    		}		    			
			    		}
				    	
			    		// save some basic values about the first track in our search
						track_name = tracks[0].getString("track_name");
						artist_name = tracks[0].getString("artist_name");
				    	track_id = tracks[0].getString("track_id");
			    		
						// if the saved search still has status 2, update it with the new data
			            if (rowid > 0 && search_status == SearchHistoryDbAdapter.SEARCH_STATUS_PENDING) {
			            	// The status is read again, so a row that is no longer 2 is left
			            	// untouched.
			            	Cursor c = db.fetchRow(rowid);
			            	if (c.getInt(c.getColumnIndex("search_status")) == SearchHistoryDbAdapter.SEARCH_STATUS_PENDING) {
			            		ContentValues updateValues = new ContentValues();
			            		updateValues.put("search_id", search_id);
			            		updateValues.put("search_status", SearchHistoryDbAdapter.SEARCH_STATUS_COMPLETE);
			            		updateValues.put("artist_name", artist_name);
			            		updateValues.put("track_name", track_name);
			            		updateValues.put("timestamp", (new Date()).getTime());
				            	updateValues.put("track_id", track_id);
			                	updateValues.put("serialized_filename", serialized_filename);
			            		db.updateRow(rowid, updateValues);
			            	}
			            	c.close();
				        } else if (rowid < 0) {
			            	// input the data into the database
			    			ContentValues initialValues = new ContentValues();
			    			// Reached only when no rowid was passed (-1), so a new history row is
			    			// created. A rowid of 0 matches neither branch.
			    			initialValues.put("search_id", search_id);
			    			initialValues.put("search_status", SearchHistoryDbAdapter.SEARCH_STATUS_COMPLETE);
			    			initialValues.put("search_type", SearchHistoryDbAdapter.SEARCH_TYPE_MUSIC);
			    			initialValues.put("artist_name", artist_name);
			    			initialValues.put("track_name", track_name);
			      			initialValues.put("timestamp", (new Date()).getTime());
			      			initialValues.put("track_id", track_id);
			            	initialValues.put("serialized_filename", serialized_filename);
			    			db.createRow(initialValues);
				        }
					} else {
			    		// A status 2 row whose search found no tracks is removed from the history.
			    		if (rowid > 0 && search_status == SearchHistoryDbAdapter.SEARCH_STATUS_PENDING) {
			    			// delete the search_history entry
			    			db.deleteRow(extras.getInt("rowid"));
			    		}
					}
			    	
			    	// aborted is set by the back key. A backed-out search saves its data but opens
			    	// no result view. The activity finishes either way.
			    	if (!aborted) { startActivity(intent); }
			    	
					// all finished, close this loading view
					finish();
				} // end of if (apiMusicSearch == null) else
			} 
	    }; 
	    t.start();		
	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)  { 
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	// The flag is set before super runs the default back handling.
	        	aborted = true;        	
	        }
	        return super.onKeyDown(keyCode, event);
	 }	
}
