/*
 * Shows an artist's biography page from an APIArtist taken from saved state, else from the
 * "apiArtist" extra: image at width 80, name, optional birth place and lifespan, and the biography
 * text. After filling the views it logs a "showBiography" event with the artist id and the
 * activity's from value, and onSaveInstanceState stores the artist so a recreated activity reuses
 * it.
 */
package com.dradalin.motoradar.view;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIArtist;
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.util.Util;

public class ViewArtistBiography extends MidomiActivity {

	APIArtist apiArtist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_artist_biography);
        setQuickSearchButton();

        Bundle extras = getIntent().getExtras();

		if (savedInstanceState != null) {
			apiArtist = (APIArtist) savedInstanceState.getSerializable("apiArtist");
		} else {
			apiArtist = null;
		}

		if (apiArtist == null) {
			apiArtist = extras != null ? (APIArtist) extras.getSerializable("apiArtist") : null;
		}

		ImageView artistImage = (ImageView) findViewById(R.id.artistImage);
		loadImageAsync(Util.getResizedAPIImageUrl(apiArtist.getString("artist_primary_image"), 80), artistImage);

        TextView artistName = (TextView) findViewById(R.id.artistName);
        artistName.setText(apiArtist.getString("artist_name"));

        TextView birthPlace = (TextView) findViewById(R.id.birthPlace);
        TextView lifespan = (TextView) findViewById(R.id.lifespan);
        // An empty birth place is GONE, so it takes no space.
        if (! apiArtist.getString("birth_place").equals("")) {
			birthPlace.setText(apiArtist.getString("birth_place"));
			birthPlace.setVisibility(View.VISIBLE);
        } else {
        	birthPlace.setVisibility(View.GONE);
        }

        // The lifespan needs a birth date; a death date is appended after the "to" string, so both
        // give "<birth> to <death>", each formatted by Util.formatAPIDate. A death date alone
        // shows nothing.
        if (! apiArtist.getString("birth_date").equals("")) {
        	StringBuffer lifespanSb = new StringBuffer();
        	lifespanSb.append(Util.formatAPIDate(apiArtist.getString("birth_date")));
        	if (! apiArtist.getString("death_date").equals("")) {
        		lifespanSb.append(" ").append(getResources().getString(R.string.to)).append(" ").append(Util.formatAPIDate(apiArtist.getString("death_date")));
        	}
			lifespan.setText(lifespanSb.toString());
			lifespan.setVisibility(View.VISIBLE);
        } else {
        	lifespan.setVisibility(View.GONE);
        }

        // long biographies are split across two text views
        String bioText = apiArtist.getString("biography");
        // Cut at 4400 characters: a 4400-character text stays whole in biography, while 5000
        // characters put the first 4400 in biography and the last 600 in biography2, which is
        // otherwise not set.
        if (bioText.length() <= 4400) {
        	TextView biography = (TextView) findViewById(R.id.biography);
        	biography.setText(bioText);
        } else {
        	TextView biography = (TextView) findViewById(R.id.biography);
        	biography.setText(bioText.substring(0, 4400));
        	TextView biography2 = (TextView) findViewById(R.id.biography2);
        	biography2.setText(bioText.substring(4400));
        }

		// log events
		APILog o = new APILog();
		o.setMethod("showBiography");
		o.setParam("artist_id", apiArtist.getId());
		o.setParam("from", from);
		o.sendAsync();
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("apiArtist", apiArtist);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    OptionsMenu optionsMenu = new OptionsMenu(this, menu);
	    optionsMenu.setInnerPageMenu();
		return true;
	}

}
