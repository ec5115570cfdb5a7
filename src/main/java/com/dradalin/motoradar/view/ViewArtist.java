/*
 * Shows an artist's profile screen. It reads a serialized APIArtist from the saved state or the
 * intent extras and renders it at once if it already has a name. It then fetches fuller artist
 * information asynchronously and renders again with the result. setupView inflates the layout and
 * binds the widgets once, and loadData fills them and enables or greys out each navigation row
 * according to its count. Videos are fetched on a worker thread whose UI work is posted through
 * the shared handler, and onPause interrupts that thread. Clicks open other screens through
 * intents, toggle a local bookmark row or open a share dialog, and several of them send APILog
 * events.
 */
package com.dradalin.motoradar.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIArtist;
import com.dradalin.motoradar.api.APIArtistInformation;
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APIObject.OnFetchCompleteListener;
import com.dradalin.motoradar.api.APIShareMessage;
import com.dradalin.motoradar.api.APITrack;
import com.dradalin.motoradar.api.APIVideos;
import com.dradalin.motoradar.db.BookmarksDbAdapter;
import com.dradalin.motoradar.util.Util;

import java.util.HashMap;

public class ViewArtist extends MidomiActivity {
	
	/**
	 * Width passed to Util.getResizedAPIImageUrl when the artist portrait URL is built.
	 */
	public static final int ARTIST_IMAGE_WIDTH = 150;
	
	public static final int USER_IMAGE_WIDTH = 30;
	
	/**
	 * Constructed with the activity, so it is tied to that thread's Looper. It is handed to every
	 * fetchAsync call and is used to post video UI updates back onto that thread.
	 */
	Handler handler = new Handler();
	
	/**
	 * The artist on display. The fetched APIArtistInformation result replaces it, and it is
	 * written into the instance state bundle.
	 */
	APIArtist apiArtist;
	APITrack apiTrack;
	APIObject [] recordings;
	Bitmap albumImageBitmap;
	
	LinearLayout bookmarkContainer;
	ImageView bookmarkImage;
	LinearLayout shareContainer;
	TextView artistName;
	TextView birthPlace;
	TextView lifespan;
	ImageView artistImage;
	LinearLayout recordingsTextContainer;
	LinearLayout recordingsListContainer;

	LinearLayout videoContainer1;
	LinearLayout videoContainer2;
	LinearLayout videoContainer3;
	LinearLayout videoDivider1;
	LinearLayout videoDivider2;
	ImageView videoImage1;
	ImageView videoImage2;
	ImageView videoImage3;
	TextView videoTitle1;
	TextView videoTitle2;
	TextView videoTitle3;
	TextView videoTime1;
	TextView videoTime2;
	
	LinearLayout viewPhotosContainer;
	TextView viewPhotosText;
	TextView photosCount;
	
	LinearLayout topSongsContainer;
	TextView topSongsText;
	TextView topSongsCount;
	
	LinearLayout discographyContainer;
	TextView discographyText;
	TextView discographyCount;
	
	LinearLayout biographyContainer;
	TextView biographyText;
	
	LinearLayout similarArtistsContainer;
	TextView similarArtistsText;
	TextView similarArtistsCount;
	
	LinearLayout midomiFansContainer;
	TextView midomiFansText;
	TextView midomiFansCount;
	
	ShareDialogBuilder sdb;
	/**
	 * Set once setVideosBlock starts its worker, which stops a later loadData call from starting a
	 * second video fetch.
	 */
	Thread videosThread;
	/**
	 * Filled by the video fetch callback. It is read by the slot click listeners and passed whole
	 * to the videos list screen.
	 */
	APIObject [] apiVideos;

	/**
	 * Opened in loadData and reused by toggleBookmark, so a bookmark click needs loadData to have
	 * run first.
	 */
	BookmarksDbAdapter bookmarksDb = null;
	
	/**
	 * Lets setupView inflate the layout only once, although both the initial render and the fetch
	 * callback call it.
	 */
	private boolean viewSetup = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        
        // Saved state takes priority over the intent, so a recreated activity keeps the fuller
        // artist an earlier fetch produced. Either source must supply an APIArtist.
        apiArtist = savedInstanceState != null ? (APIArtist) savedInstanceState.getSerializable("apiArtist") : null;
        
		if (apiArtist == null) {
			apiArtist = extras != null ? (APIArtist) extras.getSerializable("apiArtist") : null;
		}
		
		// The screen renders at once only when the passed artist already has a name. Otherwise it
		// has no content view until the fetch returns a named artist.
		if (!apiArtist.getString("artist_name").equals("")) {
			setupView();
			loadData(apiArtist);
		}
		
		// Only the id is needed to start the full fetch, so a stub artist carrying just an id is
		// enough.
		String artist_id = apiArtist.getString("artist_id");
        
		APIArtistInformation o = new APIArtistInformation();
		o.setId(artist_id);
		// A result replaces the display only if it has a name; an empty name leaves whatever is
		// already shown.
		o.setOnFetchCompleteListener(new OnFetchCompleteListener() {
			@Override
			public void onFetchComplete(APIObject o) {
				if (!o.getString("artist_name").equals("")) {
					// setupView must run before loadData, which writes into the widgets it binds.
					// apiArtist is assigned before loadData because several fields there are read
					// from the field, not from the argument.
					setupView();
					apiArtist = (APIArtist) o;
					loadData(apiArtist);
				}
			}
		});
		// Log parameters travel with the fetch request. search_id is added only when the launching
		// intent carried one, and extras must be non-null at this point.
		o.setLogParam("from", from);
		if (extras.containsKey("search_id")) {
			o.setLogParam("search_id",  extras.getString("search_id"));
		}
		// The fetch is asynchronous, so onCreate returns before the full artist arrives.
		o.fetchAsync(getDatabase(), handler);

    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current artist, including a fetched one, so onCreate restores it ahead of the
		// intent extra.
		outState.putSerializable("apiArtist", apiArtist);
	}
	
	private synchronized void setupView() {
		
		// Both the method lock and the flag keep a second call from inflating the layout again and
		// rebinding the widgets.
		if (!viewSetup) {
			setContentView(R.layout.view_artist);
			setQuickSearchButton();
			
			artistName = (TextView) findViewById(R.id.artistName);
			birthPlace = (TextView) findViewById(R.id.birthPlace);
			lifespan = (TextView) findViewById(R.id.lifespan);
			artistImage = (ImageView) findViewById(R.id.artistImage);
			
			bookmarkContainer = (LinearLayout) findViewById(R.id.bookmarkContainer);
			// Gives the bookmark button the initial focus for key navigation.
			bookmarkContainer.requestFocus();
			
			shareContainer = (LinearLayout) findViewById(R.id.shareContainer);
			bookmarkImage = (ImageView) findViewById(R.id.bookmarkImage);
			recordingsTextContainer = (LinearLayout) findViewById(R.id.recordingsTextContainer);
			recordingsListContainer = (LinearLayout) findViewById(R.id.recordingsListContainer);

			videoContainer1 = (LinearLayout) findViewById(R.id.videoContainer1);
			videoContainer2 = (LinearLayout) findViewById(R.id.videoContainer2);
			videoContainer3 = (LinearLayout) findViewById(R.id.videoContainer3);
			videoDivider1 = (LinearLayout) findViewById(R.id.videoDivider1);
			videoDivider2 = (LinearLayout) findViewById(R.id.videoDivider2);
			videoImage1 = (ImageView) findViewById(R.id.videoImage1);
			videoImage2 = (ImageView) findViewById(R.id.videoImage2);
			videoImage3 = (ImageView) findViewById(R.id.videoImage3);
			videoTitle1 = (TextView) findViewById(R.id.videoTitle1);
			videoTitle2 = (TextView) findViewById(R.id.videoTitle2);
			videoTitle3 = (TextView) findViewById(R.id.videoTitle3);
			videoTime1 = (TextView) findViewById(R.id.videoTime1);
			videoTime2 = (TextView) findViewById(R.id.videoTime2);
			
			viewPhotosContainer = (LinearLayout) findViewById(R.id.viewPhotosContainer);
			viewPhotosText = (TextView) findViewById(R.id.viewPhotosText);
			photosCount = (TextView) findViewById(R.id.photosCount);
			
			topSongsContainer = (LinearLayout) findViewById(R.id.topSongsContainer);
			topSongsText = (TextView) findViewById(R.id.topSongsText);
			topSongsCount = (TextView) findViewById(R.id.topSongsCount);
			
			discographyContainer = (LinearLayout) findViewById(R.id.discographyContainer);
			discographyText = (TextView) findViewById(R.id.discographyText);
			discographyCount = (TextView) findViewById(R.id.discographyCount);
			
			similarArtistsContainer = (LinearLayout) findViewById(R.id.similarArtistsContainer);
			similarArtistsText = (TextView) findViewById(R.id.similarArtistsText);
			similarArtistsCount = (TextView) findViewById(R.id.similarArtistsCount);
			
			biographyContainer = (LinearLayout) findViewById(R.id.biographyContainer);
			biographyText = (TextView) findViewById(R.id.biographyText);
			
			midomiFansContainer = (LinearLayout) findViewById(R.id.midomiFansContainer);
			midomiFansText = (TextView) findViewById(R.id.midomiFansText);
			midomiFansCount = (TextView) findViewById(R.id.midomiFansCount);
			
			// Spins the third video image about its own centre, one linear turn every 2000 ms with
			// no end. It serves as a loading indicator until the video callback clears it.
			RotateAnimation rotateAnimation = new RotateAnimation(0,360,RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(2000);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			rotateAnimation.setInterpolator(new LinearInterpolator());
			videoImage3.startAnimation(rotateAnimation);
			
			viewSetup = true;
		}
	}
	
	/**
	 * Fills the bound widgets from o. The name, the four counts and the biography are read from
	 * the apiArtist field, so callers set that field to the same object first.
	 */
	private void loadData(APIArtist o) {

		artistName.setText(apiArtist.getString("artist_name"));
		
		// An empty string marks a missing field here. Each optional line is set to GONE so it
		// takes no space.
		if (!o.getString("birth_place").equals("")) {
			birthPlace.setText(o.getString("birth_place"));
			birthPlace.setVisibility(View.VISIBLE);
		} else {
			birthPlace.setVisibility(View.GONE);
		}
		
		// With both dates the text reads "<birth> <localized to> <death>"; with only a birth date
		// it is just the formatted birth date. A death date alone shows nothing, because the birth
		// date gates the whole line.
		if (!o.getString("birth_date").equals("")) {
			StringBuffer lifespanSb = new StringBuffer();
			lifespanSb.append(Util.formatAPIDate(o.getString("birth_date")));
			
			if (!o.getString("death_date").equals("")) {
				lifespanSb.append(" ").append(getResources().getString(R.string.to)).append(" ").append(Util.formatAPIDate(o.getString("death_date")));
			}
			
			lifespan.setText(lifespanSb.toString());
			lifespan.setVisibility(View.VISIBLE);
		} else {
			lifespan.setVisibility(View.GONE);
		}
		
		// handle the missing artist image problem
		if (!o.getString("artist_primary_image").equals("") && (o.getString("artist_primary_image").indexOf("no_artist_image") == -1)) {
			// Made visible only for a non-empty URL without the no_artist_image marker. A tap on
			// the portrait opens the same gallery as the photos row.
			artistImage.setVisibility(View.VISIBLE);
			// The image is requested resized to ARTIST_IMAGE_WIDTH and loads asynchronously into
			// artistImage.
			loadImageAsync(Util.getResizedAPIImageUrl(o.getString("artist_primary_image"), ARTIST_IMAGE_WIDTH), artistImage, null);
			artistImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPhotos();
				}
			});
		}
		
		
		// bookmark type 1: artist
		bookmarksDb = new BookmarksDbAdapter(getDatabase());
		// Only the bookmarked case changes the icon here; toggleBookmark switches it afterwards.
		if (bookmarksDb.bookmarkExists(BookmarksDbAdapter.TYPE_ARTIST, o.getId())) {
			bookmarkImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_button_bookmark_on));
		}
		bookmarkContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBookmark(v);
			}
		});
		
		shareContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		
		// Videos are fetched only when the artist has a video_url.
		if (!o.getString("video_url").equals("")) {
			setVideosBlock();
		}
		
		APIObject[] apiArtistImages = o.getSubObjects("APIArtistImages"); 
		// The count shown is the number of APIImage entries in the first APIArtistImages group.
		// For example, one group of 12 images shows "12"; later groups are ignored, just as
		// viewPhotos ignores them.
		if (apiArtistImages.length > 0) {
			photosCount.setText(String.valueOf(apiArtistImages[0].getSubObjects("APIImage").length));
			photosCount.setVisibility(View.VISIBLE);
			viewPhotosContainer.setFocusable(true);
	        viewPhotosContainer.setClickable(true);
	        viewPhotosContainer.setEnabled(true);
	        viewPhotosContainer.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					viewPhotos();
				}
			});
	        viewPhotosText.setTextColor(Color.WHITE);
		} else {
			
			photosCount.setVisibility(View.GONE);
			viewPhotosContainer.setFocusable(false);
	        viewPhotosContainer.setClickable(false);
	        viewPhotosContainer.setEnabled(false);
	        viewPhotosContainer.setOnClickListener(null);
	        viewPhotosText.setTextColor(Color.GRAY);
		}
		
		// Each count row follows the same pattern. A non-empty count above zero shows the number,
		// makes the row focusable, clickable and enabled, and turns the label white. Otherwise the
		// count is hidden, the listener removed and the label greyed. "7" enables the row and "0"
		// disables it; non-numeric text throws NumberFormatException from Integer.valueOf.
		if (!apiArtist.getString("top_song_count").equals("") && Integer.valueOf(apiArtist.getString("top_song_count")) > 0) {
			topSongsCount.setText(apiArtist.getString("top_song_count"));
			topSongsCount.setVisibility(View.VISIBLE);
			topSongsContainer.setFocusable(true);
			topSongsContainer.setClickable(true);
			topSongsContainer.setEnabled(true);
			topSongsContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewTopSongs();
				}
			});
			topSongsText.setTextColor(Color.WHITE);
		} else {
			topSongsCount.setVisibility(View.GONE);
			topSongsContainer.setFocusable(false);
			topSongsContainer.setClickable(false);
			topSongsContainer.setEnabled(false);
			topSongsContainer.setOnClickListener(null);
			topSongsText.setTextColor(Color.GRAY);
		}

		// album_count gates the discography row in the same way.
		if (!apiArtist.getString("album_count").equals("") && Integer.valueOf(apiArtist.getString("album_count")) > 0) {
			discographyCount.setText(apiArtist.getString("album_count"));
			discographyCount.setVisibility(View.VISIBLE);
			discographyContainer.setFocusable(true);
			discographyContainer.setClickable(true);
			discographyContainer.setEnabled(true);
			discographyContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewDiscography();
		        }
			});
			discographyText.setTextColor(Color.WHITE);
		} else {
			discographyCount.setVisibility(View.GONE);
			discographyContainer.setFocusable(false);
			discographyContainer.setClickable(false);
			discographyContainer.setEnabled(false);
			discographyContainer.setOnClickListener(null);
			discographyText.setTextColor(Color.GRAY);
		}

		
		// similar_artist_count gates the similar-artists row in the same way.
		if (!apiArtist.getString("similar_artist_count").equals("") && Integer.valueOf(apiArtist.getString("similar_artist_count")) > 0) {
			similarArtistsCount.setText(apiArtist.getString("similar_artist_count"));
			similarArtistsCount.setVisibility(View.VISIBLE);
			similarArtistsContainer.setFocusable(true);
			similarArtistsContainer.setClickable(true);
			similarArtistsContainer.setEnabled(true);
			similarArtistsContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewSimilarArtists();
					
				}
			});
			similarArtistsText.setTextColor(Color.WHITE);
		} else {
			similarArtistsCount.setVisibility(View.GONE);
			similarArtistsContainer.setFocusable(false);
			similarArtistsContainer.setClickable(false);
			similarArtistsContainer.setEnabled(false);
			similarArtistsContainer.setOnClickListener(null);
			similarArtistsText.setTextColor(Color.GRAY);
		}

		// The biography row has no count, so any non-empty text enables it.
		if (!apiArtist.getString("biography").equals("")) {
			biographyContainer.setFocusable(true);
			biographyContainer.setClickable(true);
			biographyContainer.setEnabled(true);
			biographyContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewBiography();
		        }
			});
			biographyText.setTextColor(Color.WHITE);
		} else {
			biographyContainer.setFocusable(false);
			biographyContainer.setClickable(false);
			biographyContainer.setEnabled(false);
			biographyContainer.setOnClickListener(null);
			biographyText.setTextColor(Color.GRAY);
		}
		
		// fans_count gates the fans row in the same way.
		if (!apiArtist.getString("fans_count").equals("") && Integer.valueOf(apiArtist.getString("fans_count")) > 0) {
			midomiFansCount.setText(apiArtist.getString("fans_count"));
			midomiFansCount.setVisibility(View.VISIBLE);
			midomiFansContainer.setFocusable(true);
			midomiFansContainer.setClickable(true);
			midomiFansContainer.setEnabled(true);
			midomiFansContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewMidomiFans();
					
				}
			});
			midomiFansText.setTextColor(Color.WHITE);
		} else {
			midomiFansCount.setVisibility(View.GONE);
			midomiFansContainer.setFocusable(false);
			midomiFansContainer.setClickable(false);
			midomiFansContainer.setEnabled(false);
			midomiFansContainer.setOnClickListener(null);
			midomiFansText.setTextColor(Color.GRAY);
		}
	}
	
	/**
	 * Fetches the artist's video list on a worker thread and fills up to three video slots on the
	 * handler's thread.
	 */
	private void setVideosBlock() {
		// The null check makes this run once per activity, even when loadData runs twice.
		if (videosThread == null) {
			videosThread = new Thread() {
				@Override
				public void run() {
					
					// The worker only builds the request and starts the fetch. All view changes go
					// through handler.post so they run on the handler's thread.
					APIVideos obj = new APIVideos(); 
					obj.setUrl(apiArtist.getString("video_url"));
					obj.setOnFetchCompleteListener(new OnFetchCompleteListener() {
						public void onFetchComplete(APIObject o) {
							// Assigned before the post, so the posted runnable and later clicks
							// read the same array.
							apiVideos = o.getSubObjects("APIVideo");
							handler.post(new Runnable() {
								public void run() {
									// The spinner stops whatever the result.
									videoImage3.clearAnimation();
									// Zero videos show the disabled image in slot three. One video
									// fills slot one and disables slot three. Two or more fill
									// slots one and two and turn slot three into a link to the
									// full list, titled with the more-videos string only when
									// there are three or more.
									if (apiVideos.length > 0) {
										videoContainer1.setVisibility(View.VISIBLE);
										videoDivider1.setVisibility(View.VISIBLE);
										APIObject[] thumbnails = apiVideos[0].getSubObjects("APIThumbnail");
										if (thumbnails.length > 0) {
											// The thumbnail is loaded only if the video has at
											// least one; the first one is used.
											loadImageAsync(thumbnails[0].getString("url"), videoImage1, null);
										}
										// Titles are clipped through Util.clipText with a limit of
										// 20.
										videoTitle1.setText(Util.clipText(apiVideos[0].getString("title"), 20));
										// The duration is parsed as whole seconds for
										// Util.secondsToTime, and non-numeric text throws
										// NumberFormatException.
										videoTime1.setText(Util.secondsToTime(Integer.parseInt(apiVideos[0].getString("duration"))));
										// Sends an exit log for position 1 with the video URL,
										// then opens that URL with ACTION_VIEW, handing playback
										// to whatever app handles it.
										videoContainer1.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												APILog o = new APILog();
												o.setMethod("exit");
												o.setParam("type", "video");
												o.setParam("format", "youtube");
												o.setParam("from", "artist");
												o.setParam("artist_id", apiArtist.getId());
												o.setParam("url", apiVideos[0].getString("video"));
												o.setParam("position", "1");
												o.sendAsync();
												
												Uri uri = Uri.parse(apiVideos[0].getString("video"));
												Intent i = new Intent(Intent.ACTION_VIEW, uri);
												startActivity(i);
											}
										});
										if (apiVideos.length > 1) {
											videoContainer2.setVisibility(View.VISIBLE);
											videoDivider2.setVisibility(View.VISIBLE);
											thumbnails = apiVideos[1].getSubObjects("APIThumbnail");
											if (thumbnails.length > 0) {
												loadImageAsync(thumbnails[0].getString("url"), videoImage2, null);
											}
											videoTitle2.setText(Util.clipText(apiVideos[1].getString("title"), 20));
											videoTime2.setText(Util.secondsToTime(Integer.parseInt(apiVideos[1].getString("duration"))));
											// Same as slot one, with position 2.
											videoContainer2.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													APILog o = new APILog();
													o.setMethod("exit");
													o.setParam("type", "video");
													o.setParam("format", "youtube");
													o.setParam("from", "artist");
													o.setParam("artist_id", apiArtist.getId());
													o.setParam("url", apiVideos[1].getString("video"));
													o.setParam("position", "2");
													o.sendAsync();
													
													Uri uri = Uri.parse(apiVideos[1].getString("video"));
													Intent i = new Intent(Intent.ACTION_VIEW, uri);
													startActivity(i);
												}
											});
											// Slot three becomes the link to the full list only
											// when at least two videos exist.
											videoImage3.setImageDrawable(getResources().getDrawable(R.drawable.youku_more));
											videoContainer3.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													viewVideos();
												}
											});
											if (apiVideos.length > 2) {
												videoTitle3.setText(getResources().getString(R.string.more_videos));
											}
										} else {
											videoImage3.setImageDrawable(getResources().getDrawable(R.drawable.youku_disabled));
											// With exactly one video, slot three shows the
											// disabled image and takes no focus or clicks.
											videoContainer3.setFocusable(false);
											videoContainer3.setClickable(false);
										}
									} else {
										videoImage3.setImageDrawable(getResources().getDrawable(R.drawable.youku_disabled));
									}
								}
							});
						}
					});
					// Passing the handler here mirrors the other fetches in this screen.
					obj.fetchAsync(getDatabase(), handler);
				}	
			};
			videosThread.start();
		}
	}
	
	/**
	 * Uses the first APIArtistImages group, as the photo count does; without one there is nothing
	 * to open. The log object is handed to the gallery unsent.
	 */
	private void viewPhotos() {
		APILog o = new APILog();
		o.setMethod("showPhotos");
		o.setParam("artist_id", apiArtist.getId());
		
		APIObject [] apiArtistImages = apiArtist.getSubObjects("APIArtistImages"); 
		if (apiArtistImages.length == 0) {
			return;
		}
		
		Intent i = new Intent(this, ViewImageGallery.class);
		i.putExtra("apiImages", apiArtistImages[0]);
		i.putExtra("apiLog", o);
		startActivity(i);
	}
	
	/**
	 * Logs the event, then passes the whole apiVideos array. The only caller is slot three's
	 * listener, which is attached only after the videos have loaded.
	 */
	private void viewVideos() {
		APILog o = new APILog();
		o.setMethod("showVideos");
		o.setParam("artist_id", apiArtist.getId());
		o.setParam("format", "youtube");
		o.sendAsync();
		
		Intent i = new Intent(this, ViewVideosList.class);
		i.putExtra("apiVideos", apiVideos);
		startActivity(i);
	}
	
	/**
	 * The database is checked on every click rather than the icon, so the icon follows the stored
	 * row. Removal logs delete with artist_id, and adding logs addBookmark with the key artist.
	 */
	private void toggleBookmark(View v) {
		
		if (bookmarksDb.bookmarkExists(BookmarksDbAdapter.TYPE_ARTIST, apiArtist.getId())) {
			bookmarksDb.deleteRow(BookmarksDbAdapter.TYPE_ARTIST, apiArtist.getId());
			bookmarkImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_button_bookmark_off));
			
			APILog o = new APILog();
			o.setMethod("delete");
			o.setParam("artist_id", apiArtist.getId());
			o.setParam("from", "artist");
			o.sendAsync();
			
		} else {
			
			// The new row holds the type as a decimal string, plus the artist's id, name and
			// primary image URL.
			HashMap<String, String> h = new HashMap<String, String>();
			h.put("type", String.valueOf(BookmarksDbAdapter.TYPE_ARTIST));
			h.put("artist_id", apiArtist.getId());
			h.put("artist_name", apiArtist.getString("artist_name"));
			h.put("artist_image_url", apiArtist.getString("artist_primary_image"));
			
			bookmarksDb.createRow(h);
			bookmarkImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_button_bookmark_on));
			
			APILog o = new APILog();
			o.setMethod("addBookmark");
			o.setParam("artist", apiArtist.getId());
			o.setParam("from", "artist");
			o.sendAsync();
		}
	}
	
	/**
	 * Shows the dialog at once with a locally built message and subject. It then requests a server
	 * share message whose body and subject replace both defaults on the already open builder when
	 * the fetch completes.
	 */
	private void share() {
		sdb = new ShareDialogBuilder(this);
		// The format string gets the artist name and a link built from the artist id.
		sdb.setDefaultMessage(String.format(getResources().getString(R.string.default_share_message_artist), apiArtist.getString("artist_name"), "http://www.artists.example/?ar=" + apiArtist.getId()));
		sdb.setDefaultSubject(apiArtist.getString("artist_name")); // there is no song title, only the artist name
		// Log parameters are set on the builder's own apiLog before show.
		sdb.apiLog.setParam("from", "artist");
		sdb.apiLog.setParam("artist_id", apiArtist.getId());
		sdb.show();
		
		APIShareMessage apiShareMessage = new APIShareMessage();
		apiShareMessage.setParam("artist_id", apiArtist.getId());
		apiShareMessage.setOnFetchCompleteListener(new OnFetchCompleteListener() {
			public void onFetchComplete(APIObject o) {
				sdb.setDefaultMessage(o.getString("body"));
				sdb.setDefaultSubject(o.getString("subject"));
			}
		});
		apiShareMessage.fetchAsync(getDatabase(), handler);
	}
	
	/**
	 * The top songs, discography and similar-artists screens get only the artist id and
	 * from=artist, and load their own data.
	 */
	private void viewTopSongs() {
		Intent i = new Intent(this, ViewArtistTopTracks.class);
        i.putExtra("artist_id", apiArtist.getId());
        i.putExtra("from", "artist");
        startActivity(i);
	}
	
	private void viewDiscography() {
		Intent i = new Intent(this, ViewArtistAlbums.class);
        i.putExtra("artist_id", apiArtist.getId());
        i.putExtra("from", "artist");
        startActivity(i);
	}
	
	private void viewSimilarArtists() {
		Intent i = new Intent(this, ViewArtistSimilarArtists.class);
        i.putExtra("artist_id", apiArtist.getId());
        i.putExtra("from", "artist");
        startActivity(i);
	}
	
	private void viewBiography() {
		Intent i = new Intent(this, ViewArtistBiography.class);
        // The biography screen gets the whole serializable artist, since the text is already
        // loaded here.
        i.putExtra("apiArtist", apiArtist);
        i.putExtra("from", "artist");
        startActivity(i);
	}
	
	private void viewMidomiFans() {
		// The fans screen gets only the id, with no from extra.
		Intent i = new Intent(this, ViewArtistFans.class);
        i.putExtra("artist_id", apiArtist.getId());
        startActivity(i);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
    	// Sets up the shared inner-page menu; returning true lets it be displayed.
    	OptionsMenu optionsMenu = new OptionsMenu(this, menu);
    	optionsMenu.setInnerPageMenu();
        return true;
    }
	
	@Override
    public void onPause() {
        super.onPause();
		// Interrupting only signals the worker, and run has no interrupt check of its own.
		if (videosThread != null && videosThread.isAlive()) {
			videosThread.interrupt();
		}
    }
}
