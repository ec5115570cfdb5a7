/*
 * Retrieves an artist's top tracks while a loading layout is shown, then opens ViewItemsList with
 * them and finishes. onCreate reads artist_id from the launching intent, sets 25 records per page
 * and starts the fetch asynchronously with this activity's Handler. On completion, onFetched sends
 * the fetched object under "tracks" with paging enabled and the top-songs header, then finishes so
 * only the list remains.
 */
package com.dradalin.motoradar.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIArtistTopTracks;
import com.dradalin.motoradar.api.APIObject;

public class ViewArtistTopTracks extends MidomiActivity{
	
	private APIObject topTracks;
	private final Handler handler = new Handler();
	private String 	artist_id;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		
		artist_id = getIntent().getExtras().getString("artist_id");		
		
		topTracks = new APIArtistTopTracks();		
		topTracks.setId(artist_id);
		topTracks.setParam("recordsPerPage", "25");
		topTracks.setLogParam("from", from);		
		topTracks.setOnFetchCompleteListener( new APIObject.OnFetchCompleteListener(){
			@Override
			public void onFetchComplete(APIObject o){
				onFetched();
			}		
		});		
		topTracks.fetchAsync(getDatabase(), handler);
	}
	
	private void onFetched(){
		Intent i = new Intent();
		i.setClass(this, ViewItemsList.class);
		i.putExtra("tracks", topTracks);
		i.putExtra("from", "top_songs");	
		i.putExtra("enable_paging", true);
		i.putExtra("header_text", this.getResources().getString(R.string.top_songs));
		startActivity(i);	
		finish();
	}
}
