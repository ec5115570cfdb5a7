/*
 * Shows a loading screen while it fetches the first page of a user's playlist, then opens
 * ViewItemsList with the fetched object and closes itself. The username comes from the launching
 * intent. The fetch is started in onCreate, and its completion listener calls onFetched.
 */
package com.dradalin.motoradar.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APIUserPlaylist;

public class ViewUserPlaylist extends MidomiActivity {
	private String username;
	private APIObject userPlaylist;
	/**
	 * Built with no arguments while the activity is being constructed, so it is bound to that
	 * thread's Looper; it is passed to fetchAsync along with the completion listener.
	 */
	private final Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.loading);
		
		Bundle extras = getIntent().getExtras();
		// Needs the launching intent to carry extras; without them getExtras returns null and this
		// line throws.
		username = extras.getString("username");
		
		userPlaylist = new APIUserPlaylist();
		userPlaylist.setId(username);
		// Asks for pages of 25 records; paging past them is switched on for the list screen below.
		userPlaylist.setParam("recordsPerPage", "25");
		userPlaylist.setLogParam("from", from);
		userPlaylist.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
			public void onFetchComplete(APIObject o) {
				onFetched();
			}
		});
		userPlaylist.fetchAsync(getDatabase(), handler);
	}
	
	private void onFetched() {
		Intent i = new Intent();
		i.setClass(ViewUserPlaylist.this, ViewItemsList.class);
		i.putExtra("recordings", userPlaylist);
		i.putExtra("enable_paging", true);
		i.putExtra("from", "playlist");
		i.putExtra("header_text", getResources().getString(R.string.playlist));
		startActivity(i);
		// Removes the loading screen from the back stack, so Back from the list skips it.
		finish();
	}
}
