/*
 * Loading screen that fetches up to 25 albums per page for the "artist_id" extra, then hands the
 * fetched APIArtistAlbums to ViewItemsList with paging on and finishes itself, so back navigation
 * does not return here.
 */
package com.dradalin.motoradar.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIArtistAlbums;
import com.dradalin.motoradar.api.APIObject;

public class ViewArtistAlbums extends MidomiActivity {

	private APIArtistAlbums artistAlbums;
	private String artist_id;
	private final Handler handler = new Handler();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);

		Bundle extras = getIntent().getExtras();
		artist_id = extras.getString("artist_id");

  		artistAlbums = new APIArtistAlbums();
        artistAlbums.setId(artist_id);
		artistAlbums.setParam("recordsPerPage", "25");
		artistAlbums.setLogParam("from", from);
		artistAlbums.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
        	public void onFetchComplete(APIObject o) {
                onFetched();
        	}
        });
        artistAlbums.fetchAsync(getDatabase(), handler);
    }

    /**
     * Runs whatever the result holds, so an empty album list still opens ViewItemsList;
     * "discography" is passed as from and the albums string as the header.
     */
    private void onFetched() {
        Intent i = new Intent();
        i.setClass(this, ViewItemsList.class);
        i.putExtra("albums", artistAlbums);
        i.putExtra("enable_paging", true);
        i.putExtra("from", "discography");
        i.putExtra("header_text", getResources().getString(R.string.albums));
        startActivity(i);
        finish();
    }
}
