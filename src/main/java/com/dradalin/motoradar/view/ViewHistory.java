/*
 * Shows a two-tab list of saved searches and bookmarks. Database cursors are copied into flat
 * lists of ContentValues rows whose item_type is header, data or load_more_link. updateData
 * rebuilds the list for the current tab whenever its loaded flag is false. It clips each group
 * after clipPoint rows behind a load-more row until that group's key is set in unclipped.
 * onResume, deletes, load-more clicks and a retried search's response clear those flags to force a
 * rebuild. Clicks open detail screens or retry a pending audio search, long clicks and the menu
 * delete entries, each action sends an APILog event, and two inner adapters render the shared
 * lists with per-row audio players.
 */
package com.dradalin.motoradar.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIAlbum;
import com.dradalin.motoradar.api.APIArtist;
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.api.APITrack;
import com.dradalin.motoradar.api.APIUser;
import com.dradalin.motoradar.audio.AudioPlayer;
import com.dradalin.motoradar.db.BookmarksDbAdapter;
import com.dradalin.motoradar.db.SearchHistoryDbAdapter;
import com.dradalin.motoradar.search.MusicSearch;
import com.dradalin.motoradar.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Only one tab's list is bound at a time. currentView picks the adapter and the branch taken in
 * updateData, onListItemClick, the delete dialogs and setDeleteAllOptionsMenu. The two data lists
 * and their adapters live for the whole activity and are refilled in place.
 */
public class ViewHistory extends MidomiListActivity {
	/**
	 * Tab identifiers stored in currentView and persisted under history_current_view. Any other
	 * stored value matches no switch case, so no adapter would be bound in onCreate.
	 */
	private static final int VIEW_SEARCHES = 1;
	private static final int VIEW_BOOKMARKS = 3;
	private static final int THUMBNAIL_WIDTH = 40;
	
	private BookmarksDbAdapter bookmarksDbAdapter;
	private SearchHistoryDbAdapter searchesDbAdapter;
	
	/**
	 * Cursors are held only while updateData copies them into the ContentValues lists and are
	 * closed right after. Rows keep working from the copies.
	 */
	private Cursor bookmarksArtistsCursor;
	private Cursor bookmarksAlbumsCursor;
	private Cursor bookmarksTracksCursor;
	private Cursor bookmarksUsersCursor;
	private Cursor searchesPendingCursor;
	private Cursor searchesCursor;
	
	MusicSearch musicSearch;
	ProgressDialog pendingSearchProcessingDialog;
	
	AlertDialog.Builder deleteOneDialogBuilder;
	AlertDialog deleteOneDialog;
	AlertDialog.Builder retryFailDialogBuilder;
	AlertDialog retryFailDialog;
	AlertDialog deleteAllDialog;
	
	/**
	 * _id of the pending search being retried, remembered so onMusicSearchResponse can hand it to
	 * the results screen once the asynchronous response arrives.
	 */
	private int retrySearchesRowId;

	private int currentView = VIEW_SEARCHES;
	TextView emptyText;
	
	LinearLayout searchesButton;
	LinearLayout searchesButtonSelected;
	LinearLayout bookmarksButton;
	LinearLayout bookmarksButtonSelected;
	
	ListView listView;

	/**
	 * clipPoint rows per group are shown before a load-more row is inserted. unclipped maps a
	 * group's clip key to true once the user has asked to see all of it. The map is never cleared
	 * here, so expansions persist across rebuilds for the life of the activity.
	 */
	boolean enableClipping = true;
	int clipPoint = 3;
	HashMap<String, Boolean> unclipped = new HashMap<String, Boolean>();
	
	/**
	 * searchesData is the backing list of searchesArrayAdapter. List positions from the ListView
	 * index straight into it, so it must not be replaced, only cleared and refilled.
	 */
	ArrayList<ContentValues> searchesData;
	private SearchesArrayAdapter searchesArrayAdapter = null;
	/**
	 * False means the next updateData for this tab rereads the database. True means updateData
	 * only notifies the adapter.
	 */
	private boolean searchesLoaded = false;
	
	ArrayList<ContentValues> bookmarksData;
	private BookmarksArrayAdapter bookmarksArrayAdapter = null;
	private boolean bookmarksLoaded = false;
	
	final Handler handler = new Handler();
	
	/**
	 * Reference to this activity typed as the parent class, used from anonymous listeners and the
	 * inner adapters to reach image loading, audio player registration and file deletion.
	 */
	private MidomiListActivity myObj;
	
	MenuItem deleteAllMenuItem;

	/**
	 * Builds the views, restores the last tab from preferences, and sets up the retry search and
	 * its callbacks. It then binds the adapter for the restored tab. The lists stay empty until
	 * onResume calls updateData.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myObj = this;
		
        setContentView(R.layout.view_history);
        
        listView = (ListView)findViewById(android.R.id.list);
        
        // Long press on a list row opens the single-item delete dialog for that position.
        // Returning true consumes the press so no click follows.
        listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A load-more row has nothing to delete.
				if (((ContentValues)parent.getItemAtPosition(position)).getAsString("item_type").equals("load_more_link"))
					return false;
				showDeleteOneDialog(position);
				return true;
			}
        });
        
        // Turning off the animation drawing cache keeps the list from caching bitmaps of rows that
        // are rebuilt often while audio players refresh them.
        listView.setAnimationCacheEnabled(false);
        
        emptyText = (TextView)findViewById(android.R.id.empty);
        
        searchesButton = (LinearLayout)findViewById(R.id.searchesButton);
        searchesButtonSelected = (LinearLayout)findViewById(R.id.searchesButtonSelected);
        bookmarksButton = (LinearLayout)findViewById(R.id.bookmarksButton);
        bookmarksButtonSelected = (LinearLayout)findViewById(R.id.bookmarksButtonSelected);
        
        // Only the unselected buttons get this listener; the selected variant of each tab is a
        // separate layout that setNavButtons shows in its place.
        View.OnClickListener onNavButtonClick = new View.OnClickListener() {
			public void onClick(View v) {
				handleNavButtonClick(v);
			}
		};
		
		searchesButton.setOnClickListener(onNavButtonClick);
		bookmarksButton.setOnClickListener(onNavButtonClick);
		
		// Pointing left focus at itself stops D-pad focus from leaving the row to the left of the
		// searches button.
		searchesButton.setNextFocusLeftId(R.id.searchesButton);
		searchesButtonSelected.setNextFocusLeftId(R.id.searchesButtonSelected);
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// The saved tab is read only if present, so a first launch keeps the VIEW_SEARCHES
		// default.
		if (prefs.contains("history_current_view"))
			currentView = prefs.getInt("history_current_view", VIEW_SEARCHES);

		setNavButtons();
		
		musicSearch = new MusicSearch(this);

		// Responses and errors of the retry search are routed back into this activity. The
		// response opens the music results screen and the error shows retryFailDialog.
		musicSearch.setOnResponseListener(new MusicSearch.OnResponseListener() {
			//callback
			public void onResponse(String xml) {
				onMusicSearchResponse(xml);
			}
		});

		musicSearch.setOnErrorListener(new MusicSearch.OnErrorListener() {
			//callback
			public void onError() {
				onMusicSearchError();
			}
		});

		// Built once and shown again on each failed retry. Its only button just closes the dialog.
		retryFailDialogBuilder = new AlertDialog.Builder(this).
			setTitle(R.string.couldnt_connect_to_the_internet).
			setIcon(R.drawable.icon_sound_play).
			setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

		searchesData = new ArrayList<ContentValues>();
		bookmarksData = new ArrayList<ContentValues>();

		// Both adapters wrap the long-lived lists directly, so refilling searchesData or
		// bookmarksData and calling notifyDataSetChanged is enough to update the screen.
		searchesArrayAdapter = new SearchesArrayAdapter(this, R.layout.search_history_row, searchesData);
		bookmarksArrayAdapter = new BookmarksArrayAdapter(this, R.layout.artists_list_row, bookmarksData);
		
		switch (currentView) {
			case VIEW_SEARCHES:
				setListAdapter(searchesArrayAdapter);
				break;
			case VIEW_BOOKMARKS:
				setListAdapter(bookmarksArrayAdapter);
				break;
		}
	}
	
	/**
	 * Clearing both flags forces a fresh read of the database each time the activity returns to
	 * the front. This picks up searches or bookmarks added or removed by other screens, and
	 * updateData(true) also logs the tab view.
	 */
	public void onResume() {
		super.onResume();
		searchesLoaded = false;
		bookmarksLoaded = false;
		updateData(true);
	}
	
	/**
	 * Tapping the tab already shown returns early, so nothing is reloaded or logged. A real switch
	 * rebinds the adapter, swaps the button states, stops any playing preview and then loads and
	 * logs the new tab.
	 */
	private void handleNavButtonClick(View v) {
		switch (v.getId()) {
		case R.id.searchesButton:
            if (currentView != VIEW_SEARCHES) {
            	currentView = VIEW_SEARCHES;
            	setListAdapter(searchesArrayAdapter);
            } else {
            	return;
            }
            break;
		case R.id.bookmarksButton:
            if (currentView != VIEW_BOOKMARKS) {
            	currentView = VIEW_BOOKMARKS;
            	setListAdapter(bookmarksArrayAdapter);
            } else {
            	return;
            }
            break;
		}
    	setNavButtons();
    	stopAllAudioPlayers();
    	updateData(true);
	}
	
	/**
	 * Shows the selected variant of the current tab's button and the plain variant of the other.
	 * It moves focus to the selected one, sets the empty-list text, and makes up-navigation from
	 * the list land on that button.
	 */
	public void setNavButtons() {
		switch (currentView) { 
		case VIEW_SEARCHES:
			searchesButton.setVisibility(View.GONE);
			searchesButtonSelected.setVisibility(View.VISIBLE);
			bookmarksButton.setVisibility(View.VISIBLE);
			bookmarksButtonSelected.setVisibility(View.GONE);
            searchesButtonSelected.requestFocus();
			emptyText.setText(getResources().getString(R.string.search_history_no_results));
			listView.setNextFocusUpId(R.id.searchesButtonSelected);
			break;
		case VIEW_BOOKMARKS:
			searchesButton.setVisibility(View.VISIBLE);
			searchesButtonSelected.setVisibility(View.GONE);
			bookmarksButton.setVisibility(View.GONE);
			bookmarksButtonSelected.setVisibility(View.VISIBLE);
			bookmarksButtonSelected.requestFocus();
			emptyText.setText(getResources().getString(R.string.bookmarks_no_results));
			listView.setNextFocusUpId(R.id.bookmarksButtonSelected);
			break;
		}
	}
	
	/**
	 * Synchronized so two rebuilds cannot interleave clear and add on the same list. some_or_all
	 * starts at all and becomes some if any group in the rebuilt tab was cut off; that value is
	 * sent as recordsPerPage in the showHistoryTab log when sendLog is true.
	 */
	private synchronized void updateData(boolean sendLog) {
		ContentValues thisRow = new ContentValues();
		String some_or_all = "all";
		String clip_key;
		
		switch (currentView) { 
		case VIEW_SEARCHES:
			if (!searchesLoaded) {
				searchesLoaded = true;
				searchesData.clear();
				// Pending searches come first under one header, all sharing the clip key
				// pending_searches.
				searchesDbAdapter = new SearchHistoryDbAdapter(getDatabase());
				searchesPendingCursor = searchesDbAdapter.fetchPending();
				
				int s = 0;
				if (searchesPendingCursor.getCount() > 0) {
					thisRow = new ContentValues();
					thisRow.put("item_type", "header");
					thisRow.put("header_text", getResources().getString(R.string.pending_searches));
					searchesData.add(thisRow);
				}
				int i = 0;
				while(searchesPendingCursor.moveToNext()) {
					thisRow = new ContentValues();
					thisRow.put("item_type", "data");
					s = 0;
					// Every column named in SearchHistoryDbAdapter.KEYS is copied as a string.
					// Later getAsInteger and getAsLong calls on these rows rely on ContentValues
					// converting those strings back.
					for (s = 0; s < SearchHistoryDbAdapter.KEYS.length; s++)
						thisRow.put(SearchHistoryDbAdapter.KEYS[s], searchesPendingCursor.getString(searchesPendingCursor.getColumnIndex(SearchHistoryDbAdapter.KEYS[s])));
					i++;
					clip_key = "pending_searches";
					// Clipping rule, shared by every group. With clipPoint 3 and five rows, rows 1
					// to 3 are added. At row 4 (i == 4) one load_more_link row carrying the clip
					// key is added, and rows 4 and 5 are dropped. Once unclipped holds true for
					// the key, all five rows are added.
					if (i > clipPoint && (!unclipped.containsKey(clip_key) || unclipped.get(clip_key) == false )) {
						if (i == (clipPoint + 1)) {
							ContentValues cc = new ContentValues();
							cc.put("item_type", "load_more_link");
							cc.put("clip_key", clip_key);
							searchesData.add(cc);
							some_or_all = "some";
						}
					} else {
						searchesData.add(thisRow);
					}
				}
				searchesPendingCursor.close();
				// Seed date for the day comparison below. A new header is added, and the per-group
				// counter i restarts, each time a completed search's calendar day differs from the
				// previous row's.
				Date prevDate = new Date(1900, 1, 1);
	            // Completed searches are grouped by day in the order fetchComplete returns them. A
	            // day that reappears after a different day starts a new header and a new count.
	            searchesCursor = searchesDbAdapter.fetchComplete();
	            i = 0;
	            while(searchesCursor.moveToNext()) {
	        		thisRow = new ContentValues();
	        		thisRow.put("item_type", "data");
	            	s = 0;
	            	for (s = 0; s < SearchHistoryDbAdapter.KEYS.length; s++)
	            		thisRow.put(SearchHistoryDbAdapter.KEYS[s], searchesCursor.getString(searchesCursor.getColumnIndex(SearchHistoryDbAdapter.KEYS[s])));
	            	
					Date d = new Date();
					// timestamp holds epoch milliseconds, and it is parsed here from the string
					// copied out of the cursor.
					d.setTime(thisRow.getAsLong("timestamp"));
					if (prevDate.getYear() != d.getYear() || prevDate.getMonth() != d.getMonth() || prevDate.getDate() != d.getDate()) {
						i = 0;
						ContentValues cc = new ContentValues();
						cc.put("item_type", "header");
						cc.put("header_text", formatDateHeader(d));
						searchesData.add(cc);
					}
					prevDate = d;
					i++;
					// Each day has its own clip key built from Date fields: years since 1900,
					// zero-based month and day of month. A search on March 5, 2010 gives
					// searches_110_2_5, so expanding one day leaves the others clipped.
					clip_key = "searches_" + d.getYear() + "_" + d.getMonth() + "_" + d.getDate();
					if (i > clipPoint && (!unclipped.containsKey(clip_key)|| unclipped.get(clip_key) == false )) {
						if (i == (clipPoint + 1)) {
							ContentValues cc = new ContentValues();
							cc.put("item_type", "load_more_link");
							cc.put("clip_key", clip_key);
							searchesData.add(cc);
							some_or_all = "some";
						}
					} else
						searchesData.add(thisRow);
	            }
	            searchesCursor.close();
			}
			searchesArrayAdapter.notifyDataSetChanged();
			break;
		case VIEW_BOOKMARKS:
			if (!bookmarksLoaded) {
				bookmarksLoaded = true;
				bookmarksData.clear();
				// Bookmarks are read as four groups, artists, albums, tracks and users, in that
				// order. Each group gets its own header when non-empty and its own fixed clip key.
				bookmarksDbAdapter = new BookmarksDbAdapter(getDatabase());
				bookmarksArtistsCursor = bookmarksDbAdapter.fetchAllByType(BookmarksDbAdapter.TYPE_ARTIST);
				startManagingCursor(bookmarksArtistsCursor);
				
				int s = 0;
				if (bookmarksArtistsCursor.getCount() > 0) {
					thisRow = new ContentValues();
					thisRow.put("item_type", "header");
					thisRow.put("header_text", getResources().getString(R.string.artists));
					bookmarksData.add(thisRow);
				}
				int i = 0;
				while(bookmarksArtistsCursor.moveToNext()) {
					thisRow = new ContentValues();
					thisRow.put("item_type", "data");
					s = 0;
					for (s = 0; s < BookmarksDbAdapter.KEYS.length; s++)
						thisRow.put(BookmarksDbAdapter.KEYS[s], bookmarksArtistsCursor.getString(bookmarksArtistsCursor.getColumnIndex(BookmarksDbAdapter.KEYS[s])));
					i++;
					clip_key = "bookmarks_artists";
					if (i > clipPoint && (!unclipped.containsKey(clip_key) || unclipped.get(clip_key) == false )) {
						if (i == (clipPoint + 1)) {
							ContentValues cc = new ContentValues();
							cc.put("item_type", "load_more_link");
							cc.put("clip_key", clip_key);
							bookmarksData.add(cc);
							some_or_all = "some";
						}
					} else {
						bookmarksData.add(thisRow);
					}
				}
				bookmarksArtistsCursor.close();
				bookmarksAlbumsCursor = bookmarksDbAdapter.fetchAllByType(BookmarksDbAdapter.TYPE_ALBUM);
				startManagingCursor(bookmarksAlbumsCursor);
				
				if (bookmarksAlbumsCursor.getCount() > 0) {
					thisRow = new ContentValues();
					thisRow.put("item_type", "header");
					thisRow.put("header_text", getResources().getString(R.string.albums));
					bookmarksData.add(thisRow);
				}
				i = 0;
				while(bookmarksAlbumsCursor.moveToNext()) {
					thisRow = new ContentValues();
					thisRow.put("item_type", "data");
					s = 0;
					for (s = 0; s < BookmarksDbAdapter.KEYS.length; s++)
						thisRow.put(BookmarksDbAdapter.KEYS[s], bookmarksAlbumsCursor.getString(bookmarksAlbumsCursor.getColumnIndex(BookmarksDbAdapter.KEYS[s])));
					i++;
					clip_key = "bookmarks_albums";
					if (i > clipPoint  && (!unclipped.containsKey(clip_key) || unclipped.get(clip_key) == false )) {
						if (i == (clipPoint + 1)) {
							ContentValues cc = new ContentValues();
							cc.put("item_type", "load_more_link");
							cc.put("clip_key", clip_key);
							bookmarksData.add(cc);
							some_or_all = "some";
						}
					} else
						bookmarksData.add(thisRow);
				}
				bookmarksAlbumsCursor.close();
				bookmarksTracksCursor = bookmarksDbAdapter.fetchAllByType(BookmarksDbAdapter.TYPE_TRACK);
				startManagingCursor(bookmarksTracksCursor);
				
				if (bookmarksTracksCursor.getCount() > 0) {
					thisRow = new ContentValues();
					thisRow.put("item_type", "header");
					thisRow.put("header_text", getResources().getString(R.string.tracks));
					bookmarksData.add(thisRow);
				}
				i = 0;
				while(bookmarksTracksCursor.moveToNext()) {
					thisRow = new ContentValues();
					thisRow.put("item_type", "data");
					s = 0;
					for (s = 0; s < BookmarksDbAdapter.KEYS.length; s++)
						thisRow.put(BookmarksDbAdapter.KEYS[s], bookmarksTracksCursor.getString(bookmarksTracksCursor.getColumnIndex(BookmarksDbAdapter.KEYS[s])));
					i++;
					clip_key = "bookmarks_tracks";
					if (i > clipPoint && (!unclipped.containsKey(clip_key) || unclipped.get(clip_key) == false )) {
						if (i == (clipPoint + 1)) {
							ContentValues cc = new ContentValues();
							cc.put("item_type", "load_more_link");
							cc.put("clip_key", clip_key);
							bookmarksData.add(cc);
							some_or_all = "some";
						}
					} else
						bookmarksData.add(thisRow);
				}
				bookmarksTracksCursor.close();
				bookmarksUsersCursor = bookmarksDbAdapter.fetchAllByType(BookmarksDbAdapter.TYPE_USER);
				startManagingCursor(bookmarksUsersCursor);
				
				if (bookmarksUsersCursor.getCount() > 0) {
					thisRow = new ContentValues();
					thisRow.put("item_type", "header");
					thisRow.put("header_text", getResources().getString(R.string.midomi_dot_com_users));
					bookmarksData.add(thisRow);
				}
				i = 0;
				while(bookmarksUsersCursor.moveToNext()) {
					thisRow = new ContentValues();
					thisRow.put("item_type", "data");
					s = 0;
					for (s = 0; s < BookmarksDbAdapter.KEYS.length; s++)
						thisRow.put(BookmarksDbAdapter.KEYS[s], bookmarksUsersCursor.getString(bookmarksUsersCursor.getColumnIndex(BookmarksDbAdapter.KEYS[s])));
					i++;
					clip_key = "bookmarks_users";
					if (i > clipPoint && (!unclipped.containsKey(clip_key) || unclipped.get(clip_key) == false )) {
						if (i == (clipPoint + 1)) {
							ContentValues cc = new ContentValues();
							cc.put("item_type", "load_more_link");
							cc.put("clip_key", clip_key);
							bookmarksData.add(cc);
							some_or_all = "some";
						}
					} else
						bookmarksData.add(thisRow);
				}
				bookmarksUsersCursor.close();
			}
			bookmarksArrayAdapter.notifyDataSetChanged();
			break;
		}
		
		// Runs after every rebuild so the delete-all menu item reflects the new list size and the
		// current tab's wording.
		setDeleteAllOptionsMenu();

		if (sendLog) {
			APILog apiLog = new APILog();
			apiLog.setMethod("showHistoryTab");
			String type = currentView == VIEW_SEARCHES ? "searches" : "bookmarks";
			apiLog.setParam("type", type);
			apiLog.setParam("recordsPerPage",some_or_all);
			apiLog.sendAsync();
		}
	}

	/**
	 * position indexes searchesData or bookmarksData directly because each adapter renders exactly
	 * that list. Header rows report isEnabled false, so clicks on them are not delivered here.
	 */
	@Override
	protected void onListItemClick(ListView parent, View v, int position, long id) {
		super.onListItemClick(parent, v, position, id);
		switch (currentView) {
		case VIEW_SEARCHES:
			// Load-more marks this group's key as expanded and forces a reread. The rebuilt list
			// now holds every row of that group, and the load-more row is gone.
			if (searchesData.get(position).getAsString("item_type").equals("load_more_link")) {
				searchesLoaded = false;
				unclipped.put(searchesData.get(position).getAsString("clip_key"), true);
				updateData(true);
				break;
			} else if (searchesData.get(position).getAsInteger("search_status") == SearchHistoryDbAdapter.SEARCH_STATUS_PENDING) {
				// A pending search is retried from its saved audio file instead of opening
				// results. The row id is stored first so the later response can refer back to this
				// history entry.
				retrySearchesRowId = searchesData.get(position).getAsInteger("_id");
				musicSearch.retry(searchesData.get(position).getAsString("audio_filepath"));
				pendingSearchProcessingDialog = ProgressDialog.show(ViewHistory.this, null,
					getResources().getString(R.string.searching_midomi));
				// The progress dialog takes key events while shown, so Back is handled here as
				// well as in onKeyDown. It aborts the running search and closes the dialog.
				pendingSearchProcessingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean handled = false;
						if (keyCode == KeyEvent.KEYCODE_BACK && pendingSearchProcessingDialog != null && pendingSearchProcessingDialog.isShowing()) {
							musicSearch.abort();
							pendingSearchProcessingDialog.dismiss();
							handled = true;
						}
						return handled;
					}
				});
			} else {
				// Completed searches open the results screen that matches search_type, passing
				// only the row id. A type matching none of the three opens nothing but still sends
				// the log.
				if (searchesData.get(position).getAsInteger("search_type") == SearchHistoryDbAdapter.SEARCH_TYPE_MUSIC) {
					Intent i = new Intent();
					i.putExtra("rowid", searchesData.get(position).getAsInteger("_id"));
					i.setClass(ViewHistory.this, ViewMusicSearchResults.class);
					startActivity(i);
				} else if (searchesData.get(position).getAsInteger("search_type") == SearchHistoryDbAdapter.SEARCH_TYPE_SAY) {
					Intent i = new Intent();
					i.putExtra("rowid", searchesData.get(position).getAsInteger("_id"));
					i.setClass(ViewHistory.this, ViewSaySearchResults.class);
					startActivity(i);
				} else if (searchesData.get(position).getAsInteger("search_type") == SearchHistoryDbAdapter.SEARCH_TYPE_TEXT) {
					Intent i = new Intent();
					i.putExtra("rowid", searchesData.get(position).getAsInteger("_id"));
					i.setClass(ViewHistory.this, ViewTextSearchResults.class);
					startActivity(i);
				} 
				APILog apiLog = new APILog();
				apiLog.setMethod("showQueryResults");
				apiLog.setParam("from","searches");
				// Logged position is one-based and counts header and load-more rows above the
				// item. The third row of the list logs 3.
				apiLog.setParam("position", String.valueOf(position + 1));
				apiLog.setParam("search_id", searchesData.get(position).getAsString("search_id"));
				apiLog.sendAsync();
			}
			stopAllAudioPlayers();
			break;
		case VIEW_BOOKMARKS:
			if (bookmarksData.get(position).getAsString("item_type").equals("load_more_link")) {
				bookmarksLoaded = false;
				unclipped.put(bookmarksData.get(position).getAsString("clip_key"), true);
				updateData(true);
				break;
			} else if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_ARTIST))) {
				APIArtist artist = new APIArtist();
				artist.setId(bookmarksData.get(position).getAsString("artist_id"));
				Intent intent = new Intent(this, ViewArtist.class);
				intent.putExtra("apiArtist", artist);
				intent.putExtra("from", "bookmarks");
				startActivity(intent);
			} else if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_ALBUM))) {
				APIAlbum album = new APIAlbum();
				album.setId(bookmarksData.get(position).getAsString("album_id"));
				Intent intent = new Intent(this, ViewAlbum.class);
				intent.putExtra("apiAlbum", album);
				intent.putExtra("from", "bookmarks");
				startActivity(intent);				
			} else if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_TRACK))) {
				APITrack t = new APITrack();
				t.setId(bookmarksData.get(position).getAsString("track_id"));
				Intent intent = new Intent(this, ViewTrack.class);
				intent.putExtra("apiTrack", t);
				intent.putExtra("from", "bookmarks");
				startActivity(intent);
				
			} else if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_USER))) {
				APIUser user = new APIUser();
				user.setId(bookmarksData.get(position).getAsString("username"));
				Intent intent = new Intent(this, ViewUser.class);
				intent.putExtra("apiUser", user);
				intent.putExtra("from", "bookmarks");
				startActivity(intent);
			} 
			stopAllAudioPlayers();
			break;
		}
	}
	
	/**
	 * Reached when the retry returns XML. The local audio file named by musicSearch is deleted,
	 * and the searches list is flagged for reload so the finished entry shows when the user comes
	 * back. The results screen gets the raw XML and the retried row id. The progress dialog is
	 * closed by onPause once that screen covers this one.
	 */
	private void onMusicSearchResponse(String xml) {
		deleteFile(musicSearch.getFilename());
		searchesLoaded = false;
		Intent i = new Intent();
		i.putExtra("xml", xml);
		i.putExtra("rowid", retrySearchesRowId);
		i.setClass(ViewHistory.this, ViewMusicSearchResults.class);
		startActivity(i);	
	}

	/**
	 * The progress dialog is dismissed only if still showing, because Back may already have closed
	 * it. The failure dialog is then shown.
	 */
	private void onMusicSearchError() {
		if (pendingSearchProcessingDialog != null && pendingSearchProcessingDialog.isShowing())
			pendingSearchProcessingDialog.dismiss();
		
		retryFailDialog = retryFailDialogBuilder.show();
	}
	
	/**
	 * The dialog title names the entry. For a search it is the pending label, or the track name,
	 * else the artist name, each clipped to 28 characters by Util.clipText, followed by time and
	 * day, for example "Song (3:05 PM - Today)". For a bookmark it is the name field that matches
	 * its type.
	 */
	private void showDeleteOneDialog(final int position) {
		StringBuffer title = new StringBuffer();
		
		switch (currentView) {
		case VIEW_SEARCHES:
			Date d = new Date();
			d.setTime(searchesData.get(position).getAsLong("timestamp"));
			SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa");
			if (searchesData.get(position).getAsInteger("search_status") == SearchHistoryDbAdapter.SEARCH_STATUS_PENDING)
				title.append(getResources().getString(R.string.pending_search));
			else if (searchesData.get(position).getAsString("track_name") != null)
				title.append(Util.clipText(searchesData.get(position).getAsString("track_name"), 28));
			else if (searchesData.get(position).getAsString("artist_name") != null)
				title.append(Util.clipText(searchesData.get(position).getAsString("artist_name"), 28));
			title.append(" (");
			title.append(sdf.format(d) + " - " + formatDateHeader(d));
			title.append(")");
			break;
		case VIEW_BOOKMARKS:
			if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_ARTIST))) {
				title.append(bookmarksData.get(position).get("artist_name"));
			} else if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_ALBUM))) {
				title.append(bookmarksData.get(position).get("album_name"));
			} else if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_TRACK))) {
				title.append(bookmarksData.get(position).get("track_name"));
			} else if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_USER))) {
				title.append(bookmarksData.get(position).get("username"));
			} 
			stopAllAudioPlayers();
			break;
		}
		
		// position is captured when the dialog is built and used after the user picks Delete. The
		// list is rebuilt only after the row has been read and removed, so the index still points
		// at the chosen entry.
		deleteOneDialogBuilder = new AlertDialog.Builder(this).
			setTitle(title.toString()).
			setItems(new String[] { getResources().getString(R.string.delete)}, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						APILog apiLog = new APILog();
						apiLog.setMethod("delete");
						switch (currentView) {
						case VIEW_SEARCHES:
							// A pending music search also owns a saved audio file, which is
							// deleted with it. The log marks it as missed, with the timestamp
							// converted from milliseconds to seconds (1500000 becomes 1500).
							if (searchesData.get(position).getAsInteger("search_type") == SearchHistoryDbAdapter.SEARCH_TYPE_MUSIC && searchesData.get(position).getAsInteger("search_status") == SearchHistoryDbAdapter.SEARCH_STATUS_PENDING) {
								ViewHistory.this.getApplicationContext().deleteFile(searchesData.get(position).getAsString("audio_filepath"));
								apiLog.setParam("missed", "1");
								apiLog.setParam("timestamp", String.valueOf(searchesData.get(position).getAsLong("timestamp")/1000));
							}
							SearchHistoryDbAdapter db1 = new SearchHistoryDbAdapter(getDatabase());
							// A stored search may also have a serialized results file, removed
							// when present so it does not outlive its row.
							String serialized_filename = searchesData.get(position).getAsString("serialized_filename");
							if (serialized_filename != null)
								myObj.deleteFile(serialized_filename);
							db1.deleteRow(searchesData.get(position).getAsInteger("_id"));
							searchesLoaded = false;	
							if (searchesData.get(position).getAsInteger("search_type") == SearchHistoryDbAdapter.SEARCH_TYPE_MUSIC || searchesData.get(position).getAsInteger("search_type") == SearchHistoryDbAdapter.SEARCH_TYPE_SAY) {
								apiLog.setParam("search_id", searchesData.get(position).getAsString("search_id"));
							}
							apiLog.setParam("from", "searches");
							
							break;
						case VIEW_BOOKMARKS:
							BookmarksDbAdapter db3 = new BookmarksDbAdapter(getDatabase());
							db3.deleteRow(bookmarksData.get(position).getAsInteger("_id").intValue());
							bookmarksLoaded = false;
							if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_ARTIST))) {
								apiLog.setParam("artist_id", bookmarksData.get(position).getAsString("artist_id"));
							} else if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_ALBUM))) {
								apiLog.setParam("album_id", bookmarksData.get(position).getAsString("album_id"));
							} else if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_TRACK))) {
								apiLog.setParam("track_id", bookmarksData.get(position).getAsString("track_id"));
							} else if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_USER))) {
								apiLog.setParam("username", bookmarksData.get(position).getAsString("username"));
							} 
							apiLog.setParam("from", "bookmarks");
							
							break;
						}
						// updateData(false) rebuilds the list without sending a showHistoryTab
						// log. The delete log follows it, with parameters gathered from the row
						// before the rebuild.
						updateData(false);
						apiLog.sendAsync();
					}
				}
			);

		deleteOneDialog = deleteOneDialogBuilder.show();

	}
	
	/**
	 * Confirms clearing the whole current tab. On OK it removes database rows and related local
	 * files, rebuilds the list, and logs delete with recordsPerPage all. Cancel does nothing.
	 */
	private void showDeleteAllDialog() {
		String title = "";
		switch (currentView) {
		case VIEW_SEARCHES: title = getResources().getString(R.string.clear_all_your_searches); break;
		case VIEW_BOOKMARKS: title = getResources().getString(R.string.clear_all_your_bookmarks); break;
		}
		deleteAllDialog = new AlertDialog.Builder(this).
		  setTitle(title).
		  setIcon(R.drawable.icon_delete).
		  setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) {
		    	  APILog apiLog = new APILog();
		    	  apiLog.setMethod("delete");
		    	  apiLog.setParam("recordsPerPage","all");
		    	  switch (currentView) {
				  case VIEW_SEARCHES:
					  SearchHistoryDbAdapter db1 = new SearchHistoryDbAdapter(getDatabase());
					  // Audio files of pending searches are deleted before deleteAll, because
					  // their paths are only available from the rows.
					  Cursor c = db1.fetchPending();
					  String audio_filename;
					  while (c.moveToNext()) {
						  audio_filename = c.getString(c.getColumnIndex("audio_filepath"));
						  if (audio_filename != null)
							  ViewHistory.this.getApplicationContext().deleteFile(audio_filename);
					  }
					  c.close();
					  
					  db1.deleteAll();

					  // Serialized result files are removed by name prefix across the app's
					  // private file list. This also catches files whose rows no longer exist.
					  String[] localFiles = myObj.fileList();
					  for (int i = 0; i < localFiles.length; i++)
						  if (localFiles[i].indexOf("music_search_serialized_") == 0 || 
								  localFiles[i].indexOf("say_search_serialized_") == 0 ||
								  localFiles[i].indexOf("text_search_serialized_") == 0)
							  myObj.deleteFile(localFiles[i]);
					  
					  searchesLoaded = false;
					  apiLog.setParam("from", "searches");
					  break;
				  case VIEW_BOOKMARKS:
					  BookmarksDbAdapter db3 = new BookmarksDbAdapter(getDatabase());
					  db3.deleteAll();
					  bookmarksLoaded = false;
					  apiLog.setParam("from", "bookmarks");
					  break;
		    	  }
		    	  updateData(false);
		    	  apiLog.sendAsync();
		      }
		  }).
		  setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) {
		      }
		  })
		  .show();
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has created the item. It disables Clear All when the
	 * current list has no rows, headers included, and sets the title for the current tab.
	 */
	private void setDeleteAllOptionsMenu() {
		if (deleteAllMenuItem != null) {
			switch (currentView) {
			case VIEW_SEARCHES:
				deleteAllMenuItem.setTitle(getResources().getString(R.string.clear_all_searches));
				if (searchesData == null || searchesData.size() <= 0)
					deleteAllMenuItem.setEnabled(false);
				else
					deleteAllMenuItem.setEnabled(true);
				break;
			case VIEW_BOOKMARKS:
				deleteAllMenuItem.setTitle(getResources().getString(R.string.clear_all_bookmarks));
				if (bookmarksData == null || bookmarksData.size() <= 0)
					deleteAllMenuItem.setEnabled(false);
				else
					deleteAllMenuItem.setEnabled(true);
				break;
			}
		}
	}
	
	/**
	 * Same year: returns today's label, or yesterday's label when the date matches now minus
	 * 86400000 ms. Within 6 days (518400000 ms) it returns the weekday name, else "MMM d". Another
	 * year always gets "MMM d, yyyy". With now Wednesday March 10, March 8 gives Monday and March
	 * 1 gives Mar 1. On January 1, a December 31 date fails the year test and shows its full year.
	 */
	private String formatDateHeader(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
		Date now = new Date();
		if (d.getYear() == now.getYear()) {
			sdf = new SimpleDateFormat("MMM d");
			if (d.getMonth() == now.getMonth() && d.getDate() == now.getDate())
				return getResources().getString(R.string.today);
			else {
				Date yesterday = new Date();
				yesterday.setTime(now.getTime() - 86400000);
				if (d.getMonth() == yesterday.getMonth() && d.getDate() == yesterday.getDate())
					return getResources().getString(R.string.yesterday);
				else {
					Date lastWeek = new Date();
					lastWeek.setTime(now.getTime() - 86400000 * 6);
					if (d.getTime() > lastWeek.getTime())
						sdf = new SimpleDateFormat("EEEE");
				}
			}
		}
		return sdf.format(d);
	}
	
	/**
	 * Saves the current tab for the next onCreate and closes the retry and delete-all dialogs.
	 */
	public void onPause() {
		super.onPause();
		
		// commit writes the preference synchronously, so the tab is saved before the activity can
		// be stopped or killed.
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		editor.putInt("history_current_view", this.currentView);
		editor.commit();
		
		// These dialogs belong to this window and are closed when it leaves the foreground. This
		// includes the progress dialog when a results screen opens on top.
		if (pendingSearchProcessingDialog != null && pendingSearchProcessingDialog.isShowing())
			pendingSearchProcessingDialog.dismiss();
		if (retryFailDialog != null && retryFailDialog.isShowing())
			retryFailDialog.dismiss();
		if (deleteAllDialog != null && deleteAllDialog.isShowing())
			deleteAllDialog.dismiss();
	}
	
	/**
	 * The delete-one dialog stays open across a pause and closes with the activity.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (deleteOneDialog != null && deleteOneDialog.isShowing())
			deleteOneDialog.dismiss();
	}
	
	/**
	 * Back aborts a running retry and dismisses its dialog; otherwise it reports what super did
	 * with the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super runs first, and its result is kept unless a retry is in progress. In that case
		// Back aborts it and the key counts as handled.
		boolean handled = super.onKeyDown(keyCode, event);
		
		if (keyCode == KeyEvent.KEYCODE_BACK && pendingSearchProcessingDialog != null && pendingSearchProcessingDialog.isShowing()) {
			musicSearch.abort();
			pendingSearchProcessingDialog.dismiss();
			handled = true;
		}
		return handled;
	}
	
    /**
     * Adds three items in order: Clear All (id 0, title set by setDeleteAllOptionsMenu), Search
     * (id 1) and Settings (id 2). The delete item is stored so later rebuilds can enable or
     * disable it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		deleteAllMenuItem = menu.add(0, 0, 0, "").setIcon(this.getResources().getDrawable(R.drawable.icon_delete));
		deleteAllMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	        public boolean onMenuItemClick(MenuItem m) {
	        	showDeleteAllDialog();
	        	return true;
	        }
	    });
		setDeleteAllOptionsMenu();
		
	    MenuItem searchMenuItem = menu.add(0, 1, 1, getResources().getString(R.string.search)).setIcon(this.getResources().getDrawable(R.drawable.button_icon_switcher_search_on));
	    searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	        public boolean onMenuItemClick(MenuItem m) {
	    	    Intent i = new Intent(getApplicationContext(), midomi.class);
	    	    // NEW_TASK with CLEAR_TOP brings an existing instance of the target activity
	    	    // forward and finishes activities above it, instead of stacking a new copy.
	    	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	    startActivity(i);
	        	return true;
	        }
	    });
	    
	    MenuItem optionsItem = menu.add(0, 2, 2, getResources().getString(R.string.settings)).setIcon(this.getResources().getDrawable(R.drawable.icon_settings));
	    optionsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	        public boolean onMenuItemClick(MenuItem m) {
	    	    Intent i = new Intent(getApplicationContext(), ViewOptions.class);
	    	    startActivity(i);
	        	return true;
	        }
	    });

	    return true;
	}
	
	/**
	 * Renders bookmarksData. It inflates a subheader, a load-more row, or a type-specific row per
	 * position, and loads thumbnails 40 pixels wide through the activity's async image loader.
	 */
	private class BookmarksArrayAdapter extends ArrayAdapter<ContentValues>
	{
		Activity myContext;

		public BookmarksArrayAdapter(Activity context, int textViewResourceId, ArrayList<ContentValues> data) {
			super(context, textViewResourceId, data);
			myContext = context;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call, so each row is built from bookmarksData alone
			// with no state left from a recycled view.
			View row = null;
			LayoutInflater inflater=myContext.getLayoutInflater();

			if (bookmarksData.get(position).getAsString("item_type").equals("header")) {
				row = inflater.inflate(R.layout.list_subheader_row, null);
				TextView subheaderText = (TextView)row.findViewById(R.id.subheader);
				subheaderText.setText(bookmarksData.get(position).getAsString("header_text"));
			} else if (bookmarksData.get(position).getAsString("item_type").equals("load_more_link")) {
				row = inflater.inflate(R.layout.list_load_more_row, null);	
			} else {
				if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_ARTIST))) {
					row = inflater.inflate(R.layout.artists_list_row, null);

					TextView artist_name = (TextView)row.findViewById(R.id.artist_name);
					artist_name.setText(bookmarksData.get(position).getAsString("artist_name"));

					ImageView artist_image = (ImageView)row.findViewById(R.id.artist_image);

					myObj.loadImageAsync(Util.getResizedAPIImageUrl(bookmarksData.get(position).getAsString("artist_image_url"),THUMBNAIL_WIDTH), artist_image);
				
				} else if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_ALBUM))) {
					row = inflater.inflate(R.layout.albums_list_row, null);

					TextView album_name = (TextView)row.findViewById(R.id.album_name);
					album_name.setText(bookmarksData.get(position).getAsString("album_name"));
					
					TextView artist_name = (TextView)row.findViewById(R.id.artist_name);
					artist_name.setText(bookmarksData.get(position).getAsString("artist_name"));

					ImageView album_image = (ImageView)row.findViewById(R.id.album_image);

					myObj.loadImageAsync(Util.getResizedAPIImageUrl(bookmarksData.get(position).getAsString("album_image_url"),THUMBNAIL_WIDTH), album_image);

				} else if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_TRACK))) {
					row = inflater.inflate(R.layout.tracks_list_row, null);
					
					TextView track_name = (TextView)row.findViewById(R.id.track_name);
					track_name.setText(bookmarksData.get(position).getAsString("track_name"));
					
					TextView artist_name = (TextView)row.findViewById(R.id.artist_name);
					artist_name.setText(bookmarksData.get(position).getAsString("artist_name"));
						
					ImageView play_button = (ImageView)row.findViewById(R.id.play_button);
	        		String audio_preview_url = bookmarksData.get(position).getAsString("audio_url");
	        		
	        		// Tracks without a preview URL get a disabled sound icon and no player.
	        		if (audio_preview_url == null || audio_preview_url.length() == 0) {
	        			play_button.setImageDrawable(myContext.getResources().getDrawable(R.drawable.icon_sound_disabled));
	        		} else {
	        			// Players are kept in the activity's registry under bookmarks_ plus the
	        			// row _id. A rebuilt row reuses the same player, and so its play state,
	        			// instead of creating a new one.
	        			String audioPlayerKey = "bookmarks_" + bookmarksData.get(position).getAsInteger("_id");
        				AudioPlayer audioPlayer = myObj.getAudioPlayer(audioPlayerKey);

	        			if (audioPlayer == null) {
	        				audioPlayer = myObj.registerAudioPlayer(audioPlayerKey, Uri.parse(audio_preview_url));
	        			}
						// Log parameters are refreshed on each render because the row's position
						// can change after deletes or load-more.
						audioPlayer.apiLog.setParam("from", "bookmarks");
        				audioPlayer.apiLog.setParam("position", String.valueOf(position + 1));
        				audioPlayer.apiLog.setParam("track_id", bookmarksData.get(position).getAsString("track_id"));
        				
	        			audioPlayer.setButton(play_button);
						
	        			// Each player event redraws the list so the play button icons follow the
	        			// player's state. Starting playback also asks the activity to stop the
	        			// other registered players.
	        			audioPlayer.setOnPlayInitListener(new AudioPlayer.OnPlayInitListener() {
							public void onPlayInit(AudioPlayer a) {
								_notifyDataSetChanged();
								stopAllOtherAudioPlayers(a);
							}
						});

	        			audioPlayer.setOnPlayStartListener(new AudioPlayer.OnPlayStartListener() {
							public void onPlayStart(AudioPlayer a) {
								_notifyDataSetChanged();
							}
						});

	        			audioPlayer.setOnStopListener(new AudioPlayer.OnStopListener() {
							public void onStop(AudioPlayer a) {
								_notifyDataSetChanged();
							}
						});

	        			audioPlayer.setOnPlayCompleteListener(new AudioPlayer.OnPlayCompleteListener() {
							public void onPlayComplete(AudioPlayer a) {
								_notifyDataSetChanged();
							}
						});
	        		}

				} else if (bookmarksData.get(position).get("type").equals(String.valueOf(BookmarksDbAdapter.TYPE_USER))) {
					row = inflater.inflate(R.layout.users_list_row, null);

					TextView username = (TextView)row.findViewById(R.id.username);
					username.setText(bookmarksData.get(position).getAsString("username"));

					ImageView user_image = (ImageView)row.findViewById(R.id.user_image);

					myObj.loadImageAsync(Util.getResizedAPIImageUrl(bookmarksData.get(position).getAsString("user_image_url"),THUMBNAIL_WIDTH), user_image);				
				} 
			}
			return row;
		}
		public boolean isEnabled(int position) {
			// Only header rows carry header_text, so they are the only rows that cannot be clicked
			// or selected.
			return !bookmarksData.get(position).containsKey("header_text");
		}
		
		/**
		 * Public wrapper so the anonymous AudioPlayer listeners can trigger a redraw through the
		 * adapter.
		 */
		public void _notifyDataSetChanged() {
			notifyDataSetChanged();
		}
	}

	/**
	 * Renders searchesData. Pending searches use their own layout with the time plus day label and
	 * a player for the recorded audio. Completed searches show only the time under their day
	 * header, with the track or artist name.
	 */
	private class SearchesArrayAdapter extends ArrayAdapter<ContentValues>
	{
		Activity myContext;

		public SearchesArrayAdapter(Activity context, int textViewResourceId, ArrayList<ContentValues> data) {
			super(context, textViewResourceId, data);
			myContext = context;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row;
			LayoutInflater inflater=myContext.getLayoutInflater();

			if (searchesData.get(position).getAsString("item_type").equals("header")) {
				row =inflater.inflate(R.layout.list_subheader_row, null);
				TextView subheaderText = (TextView)row.findViewById(R.id.subheader);
				subheaderText.setText(searchesData.get(position).getAsString("header_text"));
			} else if (searchesData.get(position).getAsString("item_type").equals("load_more_link")) {
				row = inflater.inflate(R.layout.list_load_more_row, null);	
			} else {
				boolean isPending = false;
				if (searchesData.get(position).getAsInteger("search_status") == SearchHistoryDbAdapter.SEARCH_STATUS_PENDING)
					isPending = true;
				
				int layout = R.layout.search_history_row;
				if (isPending)
					layout = R.layout.search_history_row_pending;
				
				row =inflater.inflate(layout, null);

				Date d = new Date();
				d.setTime(searchesData.get(position).getAsLong("timestamp"));
				SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa");
				TextView date_time = (TextView)row.findViewById(R.id.date_time);
				// The date_time and track_or_artist_name views are null-checked for music searches
				// because the two row layouts may not both contain them.
				if (date_time != null) {
					if (isPending) {
						date_time.setText(sdf.format(d) + " - " + formatDateHeader(d));
					} else {
						date_time.setText(sdf.format(d));
					}
				}

				TextView track_or_artist_name = (TextView)row.findViewById(R.id.track_or_artist_name);
				// Music searches show the track name, or the pending label while pending. Say and
				// text searches prefer the track name, then the artist name.
				if (searchesData.get(position).getAsInteger("search_type") == SearchHistoryDbAdapter.SEARCH_TYPE_MUSIC) {
					if (isPending && track_or_artist_name != null)
						track_or_artist_name.setText(getResources().getString(R.string.pending_search));
					else if (track_or_artist_name != null)
						track_or_artist_name.setText(searchesData.get(position).getAsString("track_name"));
					
				} else if (searchesData.get(position).getAsInteger("search_type") == SearchHistoryDbAdapter.SEARCH_TYPE_SAY ||
						searchesData.get(position).getAsInteger("search_type") == SearchHistoryDbAdapter.SEARCH_TYPE_TEXT) {
					if (searchesData.get(position).get("track_name") != null)
						track_or_artist_name.setText(searchesData.get(position).getAsString("track_name"));
					else if (searchesData.get(position).get("artist_name") != null)
						track_or_artist_name.setText(searchesData.get(position).getAsString("artist_name"));
				} 
				
				if (isPending) {
					ImageView play_button = (ImageView)row.findViewById(R.id.play_button);
						
					// Pending recordings use player keys searches_ plus the row _id, kept apart
					// from the bookmarks_ keys of bookmark previews.
					String audioPlayerKey = "searches_" + searchesData.get(position).get("_id");

					AudioPlayer audioPlayer = myObj.getAudioPlayer(audioPlayerKey);
	
					if (audioPlayer == null) {
						// audio_type 1 is played back as TYPE_SPEEX, everything else as TYPE_OTHER
						if (searchesData.get(position).getAsInteger("audio_type") == 1) {
							audioPlayer = myObj.registerAudioPlayer(audioPlayerKey, searchesData.get(position).getAsString("audio_filepath"), AudioPlayer.TYPE_SPEEX);
						} else {
							audioPlayer = myObj.registerAudioPlayer(audioPlayerKey, searchesData.get(position).getAsString("audio_filepath"), AudioPlayer.TYPE_OTHER);
						}
						// Frequency and type are set only when the player is first registered. A
						// reused player keeps the settings it was created with.
						audioPlayer.setSpeexFrequency(searchesData.get(position).getAsInteger("audio_frequency"));
	        		}
	        		audioPlayer.setPlayIcon(getResources().getDrawable(R.drawable.icon_sound_play_pending));
	        		audioPlayer.setButton(play_button);
					
					audioPlayer.setOnPlayInitListener(new AudioPlayer.OnPlayInitListener() {
						public void onPlayInit(AudioPlayer a) {
							_notifyDataSetChanged();
							stopAllOtherAudioPlayers(a);
						}
					});
	
					audioPlayer.setOnPlayStartListener(new AudioPlayer.OnPlayStartListener() {
						public void onPlayStart(AudioPlayer a) {
							_notifyDataSetChanged();
						}
					});
	
					audioPlayer.setOnStopListener(new AudioPlayer.OnStopListener() {
						public void onStop(AudioPlayer a) {
							_notifyDataSetChanged();
						}
					});
	
					audioPlayer.setOnPlayCompleteListener(new AudioPlayer.OnPlayCompleteListener() {
						public void onPlayComplete(AudioPlayer a) {
							_notifyDataSetChanged();
						}
					});
					// Playing a pending recording logs replayQuery with the search timestamp in
					// seconds.
					audioPlayer.apiLog.setMethod("replayQuery");
					audioPlayer.apiLog.setParam("timestamp",  String.valueOf(searchesData.get(position).getAsLong("timestamp")/1000));
				}
			}
			return row;
		}
		
		/**
		 * Same header rule as the bookmarks adapter: rows with header_text are not clickable, and
		 * this keeps onListItemClick from seeing them.
		 */
		public boolean isEnabled(int position) {
			return !searchesData.get(position).containsKey("header_text");
		}
		
		public void _notifyDataSetChanged() {
			notifyDataSetChanged();
		}
	}
}
