/*
 * Shows an album's review with its cover, artist, album name and release date, all read from the
 * APIAlbum in the "apiAlbum" extra without any fetch; the cover loads at width 80 only when its
 * URL is non-empty and lacks "no_album_art".
 */
package com.dradalin.motoradar.view;

import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIAlbum;
import com.dradalin.motoradar.util.Util;

public class ViewAlbumReview extends MidomiActivity {

	private APIAlbum apiAlbum;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_album_review);
        setQuickSearchButton();

        Bundle extras = getIntent().getExtras();
        apiAlbum = (APIAlbum) extras.getSerializable("apiAlbum");

		ImageView albumImage = (ImageView) findViewById(R.id.albumImage);
		if (! apiAlbum.getString("album_primary_image").equals("") && apiAlbum.getString("album_primary_image").indexOf("no_album_art") == -1) {
			loadImageAsync(Util.getResizedAPIImageUrl(apiAlbum.getString("album_primary_image"), 80), albumImage);
		}

        TextView artistName = (TextView) findViewById(R.id.artistName);
        artistName.setText(apiAlbum.getString("artist_name"));

        TextView albumName = (TextView) findViewById(R.id.albumName);
        albumName.setText(apiAlbum.getString("album_name"));

        TextView releaseDate = (TextView) findViewById(R.id.releaseDate);
        // Unlike ViewAlbum, the release line is filled even when the date is empty.
        releaseDate.setText(String.format(getResources().getString(R.string.album_date_released, Util.formatAPIDate(apiAlbum.getString("date")))));

        // long reviews are split across two text views
        String reviewText = apiAlbum.getString("review");
        // The cut is at 4400 characters: exactly 4400 stays in review, while a 6000-character
        // review puts 4400 in review and the remaining 1600 in review2.
        if (reviewText.length() <= 4400) {
            TextView review = (TextView) findViewById(R.id.review);
            review.setText(apiAlbum.getString("review"));
        } else {
            TextView review = (TextView) findViewById(R.id.review);
            review.setText(reviewText.substring(0, 4400));
            TextView review2 = (TextView) findViewById(R.id.review2);
            review2.setText(reviewText.substring(4400));
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Uses the shared inner-page options menu; returning true shows it.
	    super.onCreateOptionsMenu(menu);
	    OptionsMenu optionsMenu = new OptionsMenu(this, menu);
	    optionsMenu.setInnerPageMenu();
		return true;
	}
}
