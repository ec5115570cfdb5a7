/*
 * Shows a loading screen while it fetches the first page of a user's recordings. It then opens
 * ViewItemsList with the fetched object, paging enabled and a recordings header, and closes
 * itself. Unlike the playlist screen, it passes no "from" extra.
 */
package com.dradalin.motoradar.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APIUserRecordings;

public class ViewUserRecordings extends MidomiActivity {
	private String username;
	private APIObject userRecordings;
	/**
	 * Bound to the thread that constructs the activity; fetchAsync receives it together with the
	 * completion listener.
	 */
	private final Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.loading);
		
		Bundle extras = getIntent().getExtras();
		// Requires extras on the launching intent; a null Bundle makes this line throw.
		username = extras.getString("username");
		
		userRecordings = new APIUserRecordings();
		userRecordings.setId(username);
		// Requests 25 records per page.
		userRecordings.setParam("recordsPerPage", "25");
		userRecordings.setLogParam("from", from);
		userRecordings.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
			public void onFetchComplete(APIObject o) {
				onFetched();
			}
		});
		userRecordings.fetchAsync(getDatabase(), handler);
	}
	
	private void onFetched() {
		Intent i = new Intent();
		i.setClass(ViewUserRecordings.this, ViewItemsList.class);
		i.putExtra("recordings", userRecordings);
		i.putExtra("enable_paging", true);
		i.putExtra("header_text", getResources().getString(R.string.recordings));
		startActivity(i);
		// Closes the loading screen, so Back from the list returns past it.
		finish();
	}
}
