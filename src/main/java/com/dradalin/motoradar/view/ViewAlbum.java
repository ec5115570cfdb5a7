/*
 * Shows one album: names, release date, cover, a numbered track list with preview play buttons,
 * and actions to buy, bookmark, share or open the artist, review, track and cover-art screens. The
 * album comes from saved state, else from the "apiAlbum" intent extra. If it already has a name it
 * is drawn at once, and an APIAlbumInformation fetch for its album_id then redraws the screen when
 * the result has a name. setupView must run before loadData, since loadData writes into the
 * widgets setupView looks up, and click handlers read the apiAlbum and tracks fields, so they act
 * on the latest loaded album.
 */
package com.dradalin.motoradar.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIAlbum;
import com.dradalin.motoradar.api.APIAlbumBuyLinks;
import com.dradalin.motoradar.api.APIAlbumInformation;
import com.dradalin.motoradar.api.APIArtist;
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APIShareMessage;
import com.dradalin.motoradar.audio.AudioPlayer;
import com.dradalin.motoradar.db.BookmarksDbAdapter;
import com.dradalin.motoradar.util.Util;

import java.util.HashMap;

public class ViewAlbum extends MidomiActivity {

	/**
	 * Album being shown; replaced by the fetch result and written to saved state, so a recreated
	 * activity starts from it instead of the intent extra.
	 */
	APIAlbum apiAlbum;
	/**
	 * Track sub-objects from the last track list build; viewTrack indexes it with the 0-based
	 * position stored in each row.
	 */
	APIObject[] tracks;
	APIObject[] apiVideos;
	Bitmap albumImageBitmap;
	Handler handler = new Handler();
	/**
	 * Created in loadData, which also attaches the bookmark listener, so toggleBookmark only runs
	 * after a named album has loaded.
	 */
	BookmarksDbAdapter bookmarksDb = null;
	TextView artistName;
	TextView albumName;
	TextView releaseDate;
	TextView trackListCount;
	LinearLayout trackListContainer;
	LinearLayout trackListTextContainer;
	LinearLayout buyContainer;
	LinearLayout bookmarkContainer;
	LinearLayout shareContainer;
	LinearLayout viewArtistInfoContainer;
	LinearLayout viewAlbumReviewContainer;
	ImageView albumImage;
	ImageView bookmarkImage;
	ImageView viewArtistInfoThumbnail;
	ImageView viewAlbumReviewThumbnail;

	private boolean viewSetup = false;
	/**
	 * Widths handed to Util.getResizedAPIImageUrl: the larger for the main cover, the smaller for
	 * the thumbnails beside the artist and review links.
	 */
	public static final int ALBUM_IMAGE_WIDTH = 150;
	public static final int USER_IMAGE_WIDTH = 30;
	ShareDialogBuilder sdb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

		// Saved state wins over the intent so the album last loaded, possibly the fetched one,
		// survives recreation.
		if (savedInstanceState != null) {
			apiAlbum = (APIAlbum) savedInstanceState.getSerializable("apiAlbum");
		} else {
			apiAlbum = null;
		}
		if (apiAlbum == null) {
			apiAlbum = extras != null ? (APIAlbum) extras.getSerializable("apiAlbum") : null;
		}

		// With an empty album_name nothing is drawn yet and the screen waits for the fetch below.
		if (! apiAlbum.getString("album_name").equals("")) {
			setupView();
			loadData(apiAlbum);
		}

		// The detail fetch runs either way, keyed by the album_id field of whatever object was
		// passed in.
		String album_id = apiAlbum.getString("album_id");
		APIAlbumInformation o = new APIAlbumInformation();
		o.setId(album_id);
		o.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
			public void onFetchComplete(APIObject o) {
                // A result without a name is ignored, leaving the screen and apiAlbum unchanged;
                // if the view already exists setupView returns without doing anything.
                if (! o.getString("album_name").equals("")) {
    				setupView();
    				apiAlbum = (APIAlbum) o;
    				loadData(apiAlbum);
    			}
			}
		});
		o.setLogParam("from", from);
		o.fetchAsync(getDatabase(), handler);
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("apiAlbum", apiAlbum);
	}

    /**
     * Inflates view_album and caches the widget references once; the viewSetup flag, checked under
     * synchronization, makes later calls from the fetch callback do nothing.
     */
    private synchronized void setupView() {
		if (! viewSetup) {
    		setContentView(R.layout.view_album);
            setQuickSearchButton();
            artistName = (TextView) findViewById(R.id.artistName);
            albumName = (TextView) findViewById(R.id.albumName);
            releaseDate = (TextView) findViewById(R.id.releaseDate);
			albumImage = (ImageView) findViewById(R.id.albumImage);
			buyContainer = (LinearLayout) findViewById(R.id.buyContainer);
            bookmarkContainer = (LinearLayout) findViewById(R.id.bookmarkContainer);
            bookmarkContainer.requestFocus();
            shareContainer = (LinearLayout) findViewById(R.id.shareContainer);
            bookmarkImage = (ImageView) findViewById(R.id.bookmarkImage);
            viewArtistInfoContainer = (LinearLayout) findViewById(R.id.viewArtistInfoContainer);
            viewArtistInfoThumbnail = (ImageView) findViewById(R.id.viewArtistInfoThumbnail);
            viewAlbumReviewContainer = (LinearLayout) findViewById(R.id.viewAlbumReviewContainer);
            viewAlbumReviewThumbnail = (ImageView) findViewById(R.id.viewAlbumReviewThumbnail);
            trackListCount = (TextView) findViewById(R.id.trackListCount);
            trackListTextContainer = (LinearLayout) findViewById(R.id.trackListTextContainer);
            trackListContainer = (LinearLayout) findViewById(R.id.trackListContainer);
            viewSetup = true;
        }
    }

    /**
     * Fills the widgets from o and attaches the click handlers; it can run twice (passed album,
     * then fetched one), and each setOnClickListener call replaces the previous handler rather
     * than adding one.
     */
    private void loadData(APIAlbum o) {
        artistName.setText(o.getString("artist_name"));
        albumName.setText(o.getString("album_name"));
        // An empty date hides the line with INVISIBLE, which keeps its space in the layout, unlike
        // GONE.
        if (! o.getString("date").equals("")) {
        	releaseDate.setText(String.format(getResources().getString(R.string.album_date_released, Util.formatAPIDate(apiAlbum.getString("date")))));
			releaseDate.setVisibility(View.VISIBLE);
        } else {
        	releaseDate.setVisibility(View.INVISIBLE);
        }

		buyContainer.setOnClickListener(new View.OnClickListener() {
   			public void onClick(View v) {
    			buy();
    		}
    	});

		// The cover is loaded only for a non-empty URL without "no_album_art"; the same image at
		// the smaller width becomes the review thumbnail, and only then does tapping the cover
		// open the art screen. The artist thumbnail below follows the same rule with
		// "no_artist_image".
		if (! o.getString("album_primary_image").equals("") && o.getString("album_primary_image").indexOf("no_album_art") == -1) {
			albumImage.setVisibility(View.VISIBLE);
			loadImageAsync(Util.getResizedAPIImageUrl(o.getString("album_primary_image"), ALBUM_IMAGE_WIDTH), albumImage, null);
			loadImageAsync(Util.getResizedAPIImageUrl(o.getString("album_primary_image"), USER_IMAGE_WIDTH), viewAlbumReviewThumbnail);

			albumImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					viewArt();
				}
			});
		}

		if (! o.getString("artist_primary_image").equals("") && o.getString("artist_primary_image").indexOf("no_artist_image") == -1) {
			loadImageAsync(Util.getResizedAPIImageUrl(o.getString("artist_primary_image"), USER_IMAGE_WIDTH), viewArtistInfoThumbnail);
		}

		// TYPE_ALBUM is the bookmark type this class uses for albums. toggleBookmark checks,
		// deletes and creates rows with the same value.
		bookmarksDb = new BookmarksDbAdapter(getDatabase());
		// Only the on icon is set here; when no bookmark exists the icon keeps its current
		// drawable.
		if (bookmarksDb.bookmarkExists(BookmarksDbAdapter.TYPE_ALBUM, o.getId())) {
			bookmarkImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_button_bookmark_on));
		}
		bookmarkContainer.setOnClickListener(new View.OnClickListener() {
   			public void onClick(View v) {
    			toggleBookmark(v);
    		}
    	});

		shareContainer.setOnClickListener(new View.OnClickListener() {
   			public void onClick(View v) {
    			share();
    		}
    	});

		// Without an artist_id the artist link is made unfocusable and unclickable and its label
		// greyed; with one the label turns white and a tap opens ViewArtist. The review link below
		// follows the same pattern, keyed on a non-empty review.
		if (! o.getString("artist_id").equals("")) {
			viewArtistInfoContainer.setFocusable(true);
			viewArtistInfoContainer.setClickable(true);
			TextView labelText = (TextView) viewArtistInfoContainer.findViewById(R.id.labelText);
			labelText.setTextColor(Color.WHITE);
			viewArtistInfoContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					viewArtist();
				}
			});
		} else {
			viewArtistInfoContainer.setFocusable(false);
			viewArtistInfoContainer.setClickable(false);
			TextView labelText = (TextView) viewArtistInfoContainer.findViewById(R.id.labelText);
			labelText.setTextColor(Color.GRAY);
		}

		if (! o.getString("review").equals("")) {
			viewAlbumReviewContainer.setFocusable(true);
			viewAlbumReviewContainer.setClickable(true);
			TextView labelText = (TextView) viewAlbumReviewContainer.findViewById(R.id.labelText);
			labelText.setTextColor(Color.WHITE);
			viewAlbumReviewContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					viewAlbumReview();
				}
			});
		} else {
			viewAlbumReviewContainer.setFocusable(false);
			viewAlbumReviewContainer.setClickable(false);
			TextView labelText = (TextView) viewAlbumReviewContainer.findViewById(R.id.labelText);
			labelText.setTextColor(Color.GRAY);
		}

		setTrackListBlock();
    }

    /**
     * Builds one row per APITrack sub-object of apiAlbum; with no tracks the section's visibility
     * is left as it was. Old rows are removed first, so a second load does not duplicate them.
     */
    private void setTrackListBlock() {
    	tracks = apiAlbum.getSubObjects("APITrack");
		if (tracks.length > 0) {
			trackListTextContainer.setVisibility(View.VISIBLE);
			trackListContainer.setVisibility(View.VISIBLE);
			trackListCount.setText("(" + tracks.length + ")");
			trackListContainer.removeAllViews();

			LayoutInflater inflater = getLayoutInflater();
			int len = tracks.length;
			for(int i = 0; i < len; i++) {
				LinearLayout row = (LinearLayout)inflater.inflate(R.layout.tracks_sublist_row, null);

				// The first row hides its divider so no separator sits above the list.
				if (i == 0) {
					ImageView divider = (ImageView) row.findViewById(R.id.divider);
					divider.setVisibility(View.GONE);
				}

				// setup play button
				ImageView play_button = (ImageView) row.findViewById(R.id.play_button);
				// Players are keyed by preview URL: an existing one is reused and rebound to this
				// row's button instead of registering another for the same URL; tracks without a
				// preview get the disabled icon and no player.
				if (! tracks[i].getString("audio_preview_url").equals("")) {
					AudioPlayer ap = getAudioPlayer(tracks[i].getString("audio_preview_url"));
		  			if (ap == null) {
		  				ap = registerAudioPlayer(tracks[i].getString("audio_preview_url"), Uri.parse(tracks[i].getString("audio_preview_url")));
		  				ap.setPlayIcon(getResources().getDrawable(R.drawable.icon_sound_play));
		  			}

					ap.setButton(play_button);
					ap.apiLog.setParam("from", "album");
					ap.apiLog.setParam("track_id", tracks[i].getId());
					// The logged position is 1-based, so the third row logs "3".
					ap.apiLog.setParam("position", String.valueOf(i+1));
				} else {
					play_button.setImageDrawable(getResources().getDrawable(R.drawable.icon_sound_disabled));
				}

				// track position
				TextView position = (TextView) row.findViewById(R.id.position);
				// The row stores its 0-based index as text for the click handler: the third row
				// holds "2" while track_number below reads "3.", and a tap opens tracks[2].
				position.setText(String.valueOf(i));

				// track number
				TextView track_number = (TextView) row.findViewById(R.id.track_number);
				track_number.setText((String.valueOf(i+1)) + ".");

				// track name
				TextView track_name = (TextView) row.findViewById(R.id.track_name);
				track_name.setText(tracks[i].getString("track_name"));

				// button listener
				LinearLayout button_row = (LinearLayout) row.findViewById(R.id.button_row);
				button_row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The lookup starts from the clicked view, so the position view must sit
						// inside button_row in the row layout.
						TextView position = (TextView) v.findViewById(R.id.position);
		    			viewTrack(Integer.parseInt(position.getText().toString()));
					}
			    });

				trackListContainer.addView(row, i);
			}
    	}
    }

    /**
     * Each tap fetches the album's buy links and opens the first link's url with ACTION_VIEW; with
     * no links nothing happens.
     */
    private void buy() {
    	APIAlbumBuyLinks apiAlbumBuyLinks = new APIAlbumBuyLinks();
    	apiAlbumBuyLinks.setId(apiAlbum.getId());
    	apiAlbumBuyLinks.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
			public void onFetchComplete(APIObject o) {
				APIObject[] arr = o.getSubObjects("APIBuyLink");
				if (arr.length != 0) {
					String url = arr[0].getString("url");
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				}
			}
		});
    	apiAlbumBuyLinks.fetchAsync(getDatabase(), handler);
    }

	private void toggleBookmark(View v) {
		// The database is queried on every tap, so the action follows the stored row rather than
		// the icon; removing turns the icon off and logs a "delete" event with the album id.
		if (bookmarksDb.bookmarkExists(BookmarksDbAdapter.TYPE_ALBUM, apiAlbum.getId())) {
			bookmarksDb.deleteRow(BookmarksDbAdapter.TYPE_ALBUM, apiAlbum.getId());
			bookmarkImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_button_bookmark_off));

			// log bookmark
			APILog o = new APILog();
			o.setMethod("delete");
			o.setParam("album_id", apiAlbum.getId());
			o.setParam("from", "album");
			o.sendAsync();
		} else {
			// The new row stores the TYPE_ALBUM type as a string with the ids, names and both
			// image URLs, then the icon turns on and an "addBookmark" event is logged.
			HashMap<String,String> h = new HashMap<String,String>();
			h.put("type", String.valueOf(BookmarksDbAdapter.TYPE_ALBUM));
			h.put("album_id", apiAlbum.getId());
			h.put("artist_id", apiAlbum.getString("artist_id"));
			h.put("album_name", apiAlbum.getString("album_name"));
			h.put("artist_name", apiAlbum.getString("artist_name"));
			h.put("album_image_url", apiAlbum.getString("album_primary_image"));
			h.put("artist_image_url", apiAlbum.getString("artist_primary_image"));
			bookmarksDb.createRow(h);
			bookmarkImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_button_bookmark_on));

			// log bookmark
			APILog o = new APILog();
			o.setMethod("addBookmark");
			o.setParam("album_id", apiAlbum.getId());
			o.setParam("from", "album");
			o.sendAsync();
		}
	}

	/**
	 * The dialog opens at once with a locally formatted message holding the artist, album name and
	 * a link with the album id; the APIShareMessage fetch then overwrites message and subject
	 * through the sdb field when it returns.
	 */
	private void share() {
		sdb = new ShareDialogBuilder(this);
		sdb.setDefaultMessage(String.format(getResources().getString(R.string.default_share_message_album), apiAlbum.getString("artist_name"), apiAlbum.getString("album_name"), "http://www.music-share.example/?a=" + apiAlbum.getId()));
		sdb.setDefaultSubject(apiAlbum.getString("album_name"));
        sdb.apiLog.setParam("from", "album");
        sdb.apiLog.setParam("album_id", apiAlbum.getId());
		sdb.show();

		APIShareMessage apiShareMessage = new APIShareMessage();
		apiShareMessage.setParam("album_id", apiAlbum.getId());
		apiShareMessage.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
			public void onFetchComplete(APIObject o) {
				sdb.setDefaultMessage(o.getString("body"));
				sdb.setDefaultSubject(o.getString("subject"));
			}
		});
		apiShareMessage.fetchAsync(getDatabase(), handler);
	}

    /**
     * Sends a new APIArtist with only its id set, taken from artist_id.
     */
    private void viewArtist() {
		Intent i = new Intent(this, ViewArtist.class);
		APIArtist a = new APIArtist();
		a.setId(apiAlbum.getString("artist_id"));
		i.putExtra("apiArtist", a);
		i.putExtra("from", "album");
		startActivity(i);
    }

    /**
     * Passes the whole album, whose review, names, date and cover ViewAlbumReview reads without
     * fetching.
     */
    private void viewAlbumReview() {
    	Intent i = new Intent(this, ViewAlbumReview.class);
    	i.putExtra("apiAlbum", apiAlbum);
    	startActivity(i);
    }

    /**
     * position is the 0-based index read from the row, so it must match the tracks array from the
     * last build.
     */
    private void viewTrack(int position) {
        Intent i = new Intent(this, ViewTrack.class);
        i.putExtra("apiTrack", tracks[position]);
        i.putExtra("from", "album");
        startActivity(i);
    }

    /**
     * Logs a "showPhotos" event with position "1", then opens ViewAlbumArt with the raw cover URL,
     * which that screen resizes itself.
     */
    private void viewArt() {
		// log events
		APILog o = new APILog();
		o.setMethod("showPhotos");
		o.setParam("album_id", apiAlbum.getId());
		o.setParam("position", "1");
		o.sendAsync();

		Intent i = new Intent(this, ViewAlbumArt.class);
		i.putExtra("image_url", apiAlbum.getString("album_primary_image"));
        startActivity(i);
    }

	/**
	 * Adds the shared inner-page menu; returning true lets Android show it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    OptionsMenu optionsMenu = new OptionsMenu(this, menu);
	    optionsMenu.setInnerPageMenu();
		return true;
	}
}
