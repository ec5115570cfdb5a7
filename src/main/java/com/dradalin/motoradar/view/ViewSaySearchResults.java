/*
 * Turns a finished voice search into the matching result screen while a loading layout is shown. A
 * background thread gets the search either from XML in the intent extras, for a new search, or by
 * deserializing the file named in a search-history row, for a reopened one. It then picks
 * ViewTrack for a lone track, ViewArtist for a lone artist and ViewItemsList otherwise, saves a
 * new search that has results to a private file plus a history row, starts the chosen screen
 * unless back was pressed, and finishes. Apart from myObj, set before the thread starts, the
 * worker writes the fields and the UI thread only sets aborted.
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
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APISaySearch;
import com.dradalin.motoradar.db.SearchHistoryDbAdapter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class ViewSaySearchResults extends MidomiActivity {
    Bundle extras;
    ViewSaySearchResults myObj;
    /**
     * -1 means the intent named no history row; it also marks the search as new, which is the only
     * case in which it is saved at the end.
     */
    int rowid = -1;
    Cursor searchesRow = null;
    int search_status = -1;
    String xml = null;
    String serialized_filename = null;
    APISaySearch apiSaySearch = null;
    String search_id = null;
    String track_id = null;
    String artist_id = null;
    String track_name = null;
    String artist_name = null;
    /**
     * volatile because the UI thread sets it in onKeyDown while the worker thread reads it before
     * starting the next screen.
     */
    volatile boolean aborted = false;

    SearchHistoryDbAdapter db;
    Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading);

        myObj = this;

        // Parsing, deserializing, file writing and the database insert all run on this thread
        // rather than on the UI thread.
        Thread thread = new Thread() {

            @Override
            public void run() {
                extras = getIntent().getExtras();
                SearchHistoryDbAdapter db = new SearchHistoryDbAdapter(getDatabase());
                // extras is dereferenced without a check, so the starting intent must carry
                // extras.
                if (extras.containsKey("rowid")) {
                    rowid = extras.getInt("rowid");
                    searchesRow = db.fetchRow(rowid);
                }
                // XML takes priority: when it is present, a history row that was fetched is not
                // used to load the search.
                if (extras.containsKey("xml")) {
                    xml = extras.getString("xml");
                    apiSaySearch = new APISaySearch();
                    apiSaySearch.load(xml);

                    // The latency log is sent only when both timespan and format were passed, and
                    // carries the search id taken from the parsed XML.
                    if (extras.containsKey("timespan") && extras.containsKey("format")) {
                        APILog apiLog = new APILog();
                        apiLog.setMethod("search_latency");
                        apiLog.setParam("search_id", apiSaySearch.getString("search_id"));
                        apiLog.setParam("type", "say");
                        apiLog.setParam("timespan", extras.getString("timespan"));
                        apiLog.setParam("format", extras.getString("format"));
                        apiLog.sendAsync();
                    }
                }
                else if (rowid > 0) {
                    serialized_filename = searchesRow.getString(searchesRow.getColumnIndex("serialized_filename"));
                    searchesRow.close();
                    try {
                        FileInputStream fis = myObj.openFileInput(serialized_filename);
                        try {
                            ObjectInputStream ois = new ObjectInputStream(fis);
                            apiSaySearch = (APISaySearch) ois.readObject();
                            ois.close();
                        }
                        finally {
                            fis.close();
                        }
                    }
                    catch (IOException e) {
                        finish();
                        return;
                    }
                    catch (ClassNotFoundException e) {
                        finish();
                        return;
                    }
                }
                // Closes the cursor on the XML path, where the row may have been fetched but was
                // not read.
                if (searchesRow != null) {
                    searchesRow.close();
                }
                if (apiSaySearch == null) {
                    finish();
                }
                else {
                    // The counts pick the target: 1 track and 0 artists opens ViewTrack, 0 and 1
                    // opens ViewArtist, and 1 and 1, 3 and 0 or even 0 and 0 open the combined
                    // list.
                    int numTracks = apiSaySearch.getSubObjects("APITrack").length;
                    int numArtists = apiSaySearch.getSubObjects("APIArtist").length;

                    search_id = apiSaySearch.getString("search_id");
                    // The summary fields are cleared here and filled only from a top result, so
                    // they stay null when there is none.
                    track_id = null;
                    artist_id = null;

                    track_name = null;
                    artist_name = null;

                    intent = new Intent();
                    intent.putExtra("from", "say_search_results");
                    intent.putExtra("search_id", search_id);
                    if (numTracks == 1 && numArtists == 0) {
                        APIObject apiTrack = apiSaySearch.getSubObjects("APITrack")[0];
                        intent.setClass(getApplicationContext(), ViewTrack.class);
                        intent.putExtra("apiTrack", apiTrack);

                        track_id = apiTrack.getString("track_id");
                        track_name = apiTrack.getString("track_name");
                        artist_id = apiTrack.getString("artist_id");
                        artist_name = apiTrack.getString("artist_name");
                    }
                    else if (numArtists == 1 && numTracks == 0) {
                        APIObject apiArtist = apiSaySearch.getSubObjects("APIArtist")[0];
                        intent.setClass(getApplicationContext(), ViewArtist.class);
                        intent.putExtra("apiArtist", apiArtist);

                        artist_id = apiArtist.getString("artist_id");
                        artist_name = apiArtist.getString("artist_name");
                    }
                    else {
                        intent.setClass(getApplicationContext(), ViewItemsList.class);
                        // The whole search object goes under both keys with clipping enabled; each
                        // inline message below is added only when present and non-empty.
                        intent.putExtra("tracks", apiSaySearch);
                        intent.putExtra("artists", apiSaySearch);
                        intent.putExtra("enable_clipping", true);
                        if (apiSaySearch.containsKey("message_inline_title_top")
                                && apiSaySearch.getString("message_inline_title_top").length() > 0) {
                            intent.putExtra("message_inline_title_top",
                                    apiSaySearch.getString("message_inline_title_top"));
                        }
                        if (apiSaySearch.containsKey("message_inline_text_top")
                                && apiSaySearch.getString("message_inline_text_top").length() > 0) {
                            intent.putExtra("message_inline_text_top",
                                    apiSaySearch.getString("message_inline_text_top"));
                        }
                        if (apiSaySearch.containsKey("message_inline_title_bottom")
                                && apiSaySearch.getString("message_inline_title_bottom").length() > 0) {
                            intent.putExtra("message_inline_title_bottom",
                                    apiSaySearch.getString("message_inline_title_bottom"));
                        }
                        if (apiSaySearch.containsKey("message_inline_text_bottom")
                                && apiSaySearch.getString("message_inline_text_bottom").length() > 0) {
                            intent.putExtra("message_inline_text_bottom",
                                    apiSaySearch.getString("message_inline_text_bottom"));
                        }
                        // Order in which the result sections are shown
                        if (apiSaySearch.getTrackPos() < apiSaySearch.getArtistPos()) {
                            // Equal positions put artists first. The history summary comes from
                            // the first item of whichever section leads: with tracks first it
                            // names the top track and its artist, and with artists first only the
                            // artist fields are set while the track fields stay null.
                            intent.putExtra("order", new int[] {
                                    ViewItemsList.TYPE_TRACK, ViewItemsList.TYPE_ARTIST
                            });
                            if (numTracks > 0) {
                                APIObject apiTrack = apiSaySearch.getSubObjects("APITrack")[0];
                                track_id = apiTrack.getString("track_id");
                                track_name = apiTrack.getString("track_name");
                                artist_id = apiTrack.getString("artist_id");
                                artist_name = apiTrack.getString("artist_name");
                            }
                        }
                        else {
                            intent.putExtra("order", new int[] {
                                    ViewItemsList.TYPE_ARTIST, ViewItemsList.TYPE_TRACK
                            });
                            if (numArtists > 0) {
                                APIObject apiArtist = apiSaySearch.getSubObjects("APIArtist")[0];
                                artist_id = apiArtist.getString("artist_id");
                                artist_name = apiArtist.getString("artist_name");
                            }
                        }
                    }
                    // Only new searches with at least one result are saved. The file name joins
                    // uptime and search id, and MODE_PRIVATE keeps it private to the app.
                    if (rowid < 0) {
                        // A search with no tracks and no artists is still shown but never saved.
                        if (numTracks > 0 || numArtists > 0) {
                            // The name is set only on the history path, which this branch
                            // excludes, so a new name is made here.
                            if (serialized_filename == null) {
                                // For example, an uptime of 52000 ms and search id s1 give
                                // say_search_serialized_52000_s1; the uptime part separates
                                // repeated saves of one search id.
                                serialized_filename = "say_search_serialized_" + SystemClock.uptimeMillis() + "_"
                                        + search_id;
                                try {
                                    FileOutputStream fos = myObj.openFileOutput(serialized_filename, Context.MODE_PRIVATE);
                                    try {
                                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                                        oos.writeObject(apiSaySearch);
                                        oos.close();
                                    }
                                    finally {
                                        fos.close();
                                    }
                                }
                                catch (IOException e) {
                                    // Not kept in history, but the results still open.
                                    deleteFile(serialized_filename);
                                    if (!aborted) {
                                        startActivity(intent);
                                    }
                                    finish();
                                    return;
                                }
                            }
                            // The row stores status complete, type say, the top-result names and
                            // ids (possibly null), the current time in milliseconds since the
                            // epoch and the file name, which a later launch with this row's id
                            // reads back through the history branch.
                            ContentValues insertValues = new ContentValues();
                            insertValues.put("search_id", search_id);
                            insertValues.put("search_status", SearchHistoryDbAdapter.SEARCH_STATUS_COMPLETE);
                            insertValues.put("search_type", SearchHistoryDbAdapter.SEARCH_TYPE_SAY);
                            insertValues.put("track_name", track_name);
                            insertValues.put("track_id", track_id);
                            insertValues.put("artist_name", artist_name);
                            insertValues.put("artist_id", artist_id);
                            insertValues.put("timestamp", new Date().getTime());
                            insertValues.put("serialized_filename", serialized_filename);
                            // db here is the local adapter created at the start of run, not the
                            // field of the same name.
                            db.createRow(insertValues);
                        }
                    }

                    // aborted is checked only here, after all the work, so pressing back during
                    // loading still writes the history row but skips opening the results; finish
                    // runs either way.
                    if (!aborted) {
                        startActivity(intent);
                    }
                    finish();
                }
            }
        };
        thread.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back marks the search as aborted; super handles the key and says so.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            aborted = true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
