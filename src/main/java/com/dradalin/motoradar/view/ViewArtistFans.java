/*
 * Fetches an artist's fans behind a loading screen, then hands the result to ViewItemsList and
 * closes itself. onCreate reads artist_id from the launching intent's extras, asks for 25 records
 * per page, and starts an asynchronous fetch with the Handler created alongside this activity.
 * When the fetch completes, onFetched passes the fetched object as "users" with paging on, then
 * calls finish so this screen leaves the back stack.
 */
package com.dradalin.motoradar.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIArtistFans;
import com.dradalin.motoradar.api.APIObject;

public class ViewArtistFans extends MidomiActivity{
	
	private APIObject artistFans;
	private final Handler handler = new Handler();
	private String 	artist_id;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		
		artist_id = getIntent().getExtras().getString("artist_id");		
		
		artistFans = new APIArtistFans();		
		artistFans.setId(artist_id);
		artistFans.setParam("recordsPerPage", "25");
		artistFans.setLogParam("from", from);		
		artistFans.setOnFetchCompleteListener( new APIObject.OnFetchCompleteListener(){
			@Override
			public void onFetchComplete(APIObject o){
				onFetched();
			}		
		});		
		artistFans.fetchAsync(getDatabase(), handler);
	}
	
	private void onFetched(){
		Intent i = new Intent();
		i.setClass(this, ViewItemsList.class);
		i.putExtra("users", artistFans);
		i.putExtra("enable_paging", true);
		i.putExtra("from", "artist_fans");
		i.putExtra("header_text", this.getResources().getString(R.string.fans));
		startActivity(i);	
		finish();
	}
}
