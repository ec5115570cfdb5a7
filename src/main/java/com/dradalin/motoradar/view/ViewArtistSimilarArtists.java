/*
 * Loads an artist's similar artists behind a loading screen, then forwards them to ViewItemsList
 * and finishes. onCreate takes artist_id from the intent extras, requests 25 records per page and
 * calls fetchAsync with this activity's Handler. The completion listener runs onFetched, which
 * puts the fetched object under "artists" with paging enabled and the similar-artists header,
 * starts the list screen and calls finish so the loading screen is not returned to.
 */
package com.dradalin.motoradar.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIArtistSimilarArtists;
import com.dradalin.motoradar.api.APIObject;

public class ViewArtistSimilarArtists extends MidomiActivity {
	
	private APIArtistSimilarArtists similarArtists;
	private final Handler handler = new Handler();
	private String 	artist_id;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		
		artist_id = getIntent().getExtras().getString("artist_id");		
		
		similarArtists = new APIArtistSimilarArtists();		
		similarArtists.setId(artist_id);
		similarArtists.setParam("recordsPerPage", "25");
		similarArtists.setLogParam("from", from);		
		similarArtists.setOnFetchCompleteListener( new APIObject.OnFetchCompleteListener(){
			@Override
			public void onFetchComplete(APIObject o){
				onFetched();
			}		
		});		
		similarArtists.fetchAsync(getDatabase(), handler);
	}
	
	private void onFetched(){
		Intent i = new Intent();
		i.setClass(this, ViewItemsList.class);
		i.putExtra("artists", similarArtists);
		i.putExtra("enable_paging", true);
		i.putExtra("from", "similar_artists");
		i.putExtra("header_text", this.getResources().getString(R.string.similar_artists));
		startActivity(i);	
		finish();
	}
}
