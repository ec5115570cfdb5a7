/*
 * Shows a loading layout while it fetches a user's favourite artists, 25 per page, for the
 * username in the launching intent. When the fetch completes, it passes the fetched object to
 * ViewItemsList under "artists", not "users", with paging on, a "from" of "favorite_artists" and
 * the favourite-artists header. It then finishes, so Back from the list does not return to this
 * loading screen.
 */
package com.dradalin.motoradar.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APIUserFavoriteArtists;

public class ViewUserFavoriteArtists extends MidomiActivity {
    /**
     * Kept as a field because the completion callback forwards this object, not the callback
     * argument, to the list screen.
     */
    private APIUserFavoriteArtists favoriteArtists;
    private String username;
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        Bundle extras  = this.getIntent().getExtras();
        // Requires a "username" extra, as ViewUser.viewFavoriteArtists provides.
        username = extras.getString("username");
        favoriteArtists = new APIUserFavoriteArtists();
        favoriteArtists.setId(username);
        favoriteArtists.setParam("recordsPerPage", "25");
        favoriteArtists.setLogParam("from", from);
        favoriteArtists.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
            public void onFetchComplete(APIObject api) {
                ViewUserFavoriteArtists.this.onFetched();
            }
        });
        favoriteArtists.fetchAsync(this.getDatabase(), this.handler);
    }

    private void onFetched() {
        Intent intent = new Intent();
        intent.setClass(this, ViewItemsList.class);
        // The "artists" key tells ViewItemsList it is receiving artists, whereas the user-list
        // screens use "users".
        intent.putExtra("artists", this.favoriteArtists);
        intent.putExtra("enable_paging", true);
        intent.putExtra("from", "favorite_artists");
        intent.putExtra("header_text", getResources().getString(R.string.favorite_artists));
        startActivity(intent);
        finish();
    }
}
