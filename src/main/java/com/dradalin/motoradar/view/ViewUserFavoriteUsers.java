/*
 * Shows a loading layout while it fetches the users a given user has marked as favourites, 25 per
 * page, using the username from the launching intent. When the fetch completes, the fetched object
 * goes to ViewItemsList as "users" with paging on, a "from" of "favorite_users" and its own header
 * string. This activity then finishes so that it leaves the back stack.
 */
package com.dradalin.motoradar.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APIUserFavoriteUsers;

public class ViewUserFavoriteUsers extends MidomiActivity {
    private final Handler handler = new Handler();
    private String username;
    private APIObject userFavoriteUsers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        Bundle extras  = this.getIntent().getExtras();
        // Requires a "username" extra, supplied by ViewUser.viewFavoriteUsers.
        username = extras.getString("username");
        userFavoriteUsers = new APIUserFavoriteUsers();
        userFavoriteUsers.setId(username);
        userFavoriteUsers.setParam("recordsPerPage", "25");
        userFavoriteUsers.setLogParam("from", from);
        userFavoriteUsers.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
            public void onFetchComplete(APIObject api) {
                // Ignores the callback argument and hands on the userFavoriteUsers field, the same
                // object the fetch was started on.
                ViewUserFavoriteUsers.this.onFetched();
            }
        });
        userFavoriteUsers.fetchAsync(this.getDatabase(), this.handler);
    }

    private void onFetched() {
        Intent intent = new Intent ();
        intent.setClass(this, ViewItemsList.class);
        intent.putExtra("users", userFavoriteUsers);
        intent.putExtra("enable_paging", true);
        intent.putExtra("from", "favorite_users");
        intent.putExtra("header_text", getResources().getString(R.string.favorite_midomi_dot_com_users));
        startActivity(intent);
        // Finishing after startActivity keeps this loading screen out of the way when the user
        // presses Back on the list.
        finish();
    }
}
