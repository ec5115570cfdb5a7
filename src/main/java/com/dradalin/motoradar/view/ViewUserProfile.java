/*
 * Displays a user's profile from a serialized APIUser. It fills the image, name, hometown and
 * biography views, then sends a showUserProfile log call without waiting for it. The object is
 * written back in onSaveInstanceState, so a recreated activity reads it from saved state instead
 * of the intent.
 */
package com.dradalin.motoradar.view;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.api.APIUser;
import com.dradalin.motoradar.util.Util;

public class ViewUserProfile extends MidomiActivity {
	APIUser apiUser;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_user_profile);
		setQuickSearchButton();
		
		Bundle extras = getIntent().getExtras();
		// Saved state takes precedence over intent extras. If neither holds "apiUser", the field
		// stays null and the first getString call below throws.
		apiUser = savedInstanceState != null ? (APIUser) savedInstanceState.getSerializable("apiUser") : null;
		if (apiUser == null)
			apiUser = extras != null ? (APIUser) extras.getSerializable("apiUser") : null;
		
		ImageView userImage = (ImageView) findViewById(R.id.userImage);
		// Requests the primary image resized by a size argument of 80 before loading it into the
		// view.
		loadImageAsync(Util.getResizedAPIImageUrl(apiUser.getString("user_primary_image"), 80), userImage);
		
		TextView username = (TextView) findViewById(R.id.username);
		username.setText(apiUser.getString("username"));
		
		TextView hometown = (TextView) findViewById(R.id.hometown);
		// An empty hometown hides the view with GONE, so it takes no layout space; otherwise the
		// view is shown explicitly.
		if (!apiUser.getString("hometown").equals("")) {
			hometown.setText(apiUser.getString("hometown"));
			hometown.setVisibility(View.VISIBLE);
		}
		else {
			hometown.setVisibility(View.GONE);
		}
		
		String bioText = apiUser.getString("biography");
		// Biographies over 4400 characters are split across two views. For example, with 5000
		// characters the first 4400 go to biography and the remaining 600 to biography2. For 4400
		// or fewer, biography2 is left untouched.
		if (bioText.length() <= 4400) {
			TextView biography = (TextView) findViewById(R.id.biography);
			biography.setText(bioText);
		}
		else {
			TextView biography = (TextView) findViewById(R.id.biography);
			biography.setText(bioText.substring(0, 4400));
			TextView biography2 = (TextView) findViewById(R.id.biography2);
			biography2.setText(bioText.substring(4400));
		}
		
		APILog o = new APILog();
		o.setMethod("showUserProfile");
		o.setParam("username", apiUser.getId());
		o.setParam("from", from);
		o.sendAsync();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same "apiUser" key that onCreate reads from saved state.
		outState.putSerializable("apiUser", apiUser);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		OptionsMenu optionsMenu = new OptionsMenu(this, menu);
    	optionsMenu.setInnerPageMenu();
		
        return true;
    }
	
}
