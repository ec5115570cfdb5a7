/*
 * Shows a loading layout while it fetches a user's friends, 25 per page, for the username passed
 * in the launching intent. When the fetch completes, it forwards the fetched object to
 * ViewItemsList as "users" with paging on, a "from" of "friends" and the friends header. It then
 * finishes so that only the list remains on the back stack.
 */
package com.dradalin.motoradar.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APIUserFriends;

public class ViewUserFriends extends MidomiActivity {
    private final Handler handler = new Handler();
    private String username;
    private APIObject userFriends;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        Bundle extras  = this.getIntent().getExtras();
        // The launching intent must provide "username"; ViewUser.viewFriends does so.
        username = extras.getString("username");
        userFriends = new APIUserFriends();
        userFriends.setId(username);
        userFriends.setParam("recordsPerPage", "25");
        userFriends.setLogParam("from", from);
        userFriends.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
            public void onFetchComplete(APIObject api) {
                ViewUserFriends.this.onFetched();
            }
        });
        userFriends.fetchAsync(this.getDatabase(), this.handler);
    }

    private void onFetched() {
        Intent intent = new Intent();
        intent.setClass(this, ViewItemsList.class);
        // The list screen receives the whole fetched object, so its first page is already loaded
        // when the list opens.
        intent.putExtra("users", userFriends);
        intent.putExtra("enable_paging", true);
        intent.putExtra("from", "friends");
        intent.putExtra("header_text", getResources().getString(R.string.friends));
        startActivity(intent);
        // Finishing removes this loading screen, so Back from the list returns past it.
        finish();
    }
}
