/*
 * Shows a loading layout while it fetches the first page of a user's fans, 25 per page, for the
 * username in the launching intent. When the fetch completes, it hands the fetched object to
 * ViewItemsList as "users" with paging on, a "from" of "user_fans" and the fans header text. It
 * then finishes, so this loading screen drops out of the back stack.
 */
package com.dradalin.motoradar.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APIUserFans;

public class ViewUserFans extends MidomiActivity {
    private final Handler handler = new Handler();
    private String username;
    private APIObject userFans;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        Bundle extras  = this.getIntent().getExtras();
        // The launching intent must carry a "username" extra; ViewUser.viewFans supplies it.
        username = extras.getString("username");
        userFans = new APIUserFans();
        userFans.setParam("recordsPerPage", "25");
        userFans.setId(username);
        userFans.setLogParam("from", from);
        userFans.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
            public void onFetchComplete(APIObject api) {
                // Forwards the userFans field rather than the callback argument; the field is the
                // object the fetch was started on.
                ViewUserFans.this.onFetched();
            }
        });
        userFans.fetchAsync(this.getDatabase(), this.handler);
    }

    private void onFetched() {
        Intent intent = new Intent ();
        intent.setClass(this, ViewItemsList.class);
        intent.putExtra("users", userFans);
        intent.putExtra("enable_paging", true);
        intent.putExtra("from", "user_fans");
        intent.putExtra("header_text", getResources().getString(R.string.fans));
        startActivity(intent);
        // Finishing right after starting the list means Back from the list skips this loading
        // screen.
        finish();
    }
}
