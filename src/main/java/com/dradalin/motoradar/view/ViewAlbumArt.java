/*
 * Shows an album cover full screen without a title bar: the "image_url" extra is turned into a
 * 320-wide image URL by Util and loaded asynchronously into albumArt.
 */
package com.dradalin.motoradar.view;

import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.util.Util;

public class ViewAlbumArt extends MidomiActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.view_album_art);

		Bundle extras = getIntent().getExtras();
		String image_url = Util.getResizedAPIImageUrl(extras.getString("image_url"), 320);
		ImageView albumArt = (ImageView) findViewById(R.id.albumArt);
		loadImageAsync(Util.getResizedAPIImageUrl(image_url, 320), albumArt, null);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    OptionsMenu optionsMenu = new OptionsMenu(this, menu);
	    optionsMenu.setInnerPageMenu();
		return true;
	}
}
