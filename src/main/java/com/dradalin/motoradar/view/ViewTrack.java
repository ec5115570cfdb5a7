/*
 * Shows the detail screen for one track: its name, artist and album, a preview play button, buy,
 * share, bookmark and lyrics actions, user recordings and a short video list. The track comes from
 * saved state or the launching intent and is drawn at once if it already has a name; a fresh copy
 * is then fetched by id and the screen is filled again, this time with recordings. setupView
 * inflates the layout and caches widget references once, and loadData must run after it because it
 * writes into those fields and wires the click handlers. Video data is fetched on a separate
 * thread whose result is posted back through the shared handler. The fields apiTrack, apiArtist,
 * apiVideos and recordings are read by every click handler, so clicks always act on the most
 * recently loaded data.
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
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.api.APIAlbum;
import com.dradalin.motoradar.api.APIArtist;
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APIShareMessage;
import com.dradalin.motoradar.api.APITrack;
import com.dradalin.motoradar.api.APITrackBuyLinks;
import com.dradalin.motoradar.api.APIUser;
import com.dradalin.motoradar.api.APIVideos;
import com.dradalin.motoradar.audio.AudioPlayer;
import com.dradalin.motoradar.db.BookmarksDbAdapter;
import com.dradalin.motoradar.util.Util;

import java.util.HashMap;

public class ViewTrack extends MidomiActivity {
    
    // View elements
    TextView artistName;
    TextView trackName;
    TextView albumName;
    LinearLayout albumLine;
    ImageView albumImage;
    Bitmap albumImageBitmap;
    LinearLayout buyContainer;
    LinearLayout shareContainer;
    ImageView bookmarkImage;
    ImageView playButton;
    
    // Menu view elements
    LinearLayout viewArtistInfoContainer;
    ImageView viewArtistInfoThumbnail;
    LinearLayout viewAlbumInfoContainer;
    ImageView viewAlbumInfoThumbnail;
    LinearLayout recordingsTextContainer;
    LinearLayout recordingsListContainer;
    LinearLayout viewLyricsSearchContainer;
    
    /**
     * Three video slots: the first two each show one video, and the third starts as the spinning
     * loading image and later becomes either a button to the full video list or a disabled image.
     */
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
    
    // Other view elements
    LinearLayout bookmarkContainer;
    
    TextView recordingsCount;
    /**
     * Indexed by a recording's position in recordings, not by row order, so slots for skipped
     * duplicate users stay null.
     */
    LinearLayout[] recordingRows;
    
    // Elemments and objects needed for the share dialog
    ShareDialogBuilder sdb;
    
    // apiTrack
    APITrack apiTrack;
    // apiArtist
    APIArtist apiArtist = new APIArtist();
    // apiRecordings
    APIObject[] recordings;
    // apiVideos
    APIObject[] apiVideos;
    
    // Thread to fetch and load video data
    Thread videosThread;
    
    /**
     * Created when the activity is constructed, on the main thread, so Runnables posted to it can
     * touch views; it is also passed to every async fetch below.
     */
    Handler handler = new Handler();
    
    // bookmarks db
    BookmarksDbAdapter bookmarksDb = null;
    
    // Standard image sizes
    public static final int ALBUM_IMAGE_WIDTH = 150;
    /**
     * Widths passed to Util.getResizedAPIImageUrl: 150 for the large album image, 30 for the small
     * artist, album and user thumbnails.
     */
    public static final int USER_IMAGE_WIDTH = 30;
    
    // Only allow the view to be set up once
    private boolean viewSetup = false;
    
    /** Called when the activity is first created. */    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		
		Bundle extras = this.getIntent().getExtras();
		
		// Saved state wins over the intent extras, so a recreated activity keeps the track it last
		// fetched instead of the one it was launched with.
		apiTrack = (savedInstanceState != null) ? (APITrack) savedInstanceState.getSerializable("apiTrack") : null;
		if(apiTrack == null) {
			apiTrack = (extras != null) ? (APITrack) extras.getSerializable("apiTrack") : null;
		}
			
		// A passed track with a name is drawn immediately; one carrying only an id leaves the
		// screen empty until the fetch below completes.
		if(!apiTrack.getString("track_name").equals("")) {
			setupView();
			loadData(apiTrack);
		}
		
		// Hit the API with the requested track id so we have the latest track data, and then call loadData() again
		// to update the view with the new data
		String track_id = apiTrack.getString("track_id");
		// A separate object is fetched so the track already on screen stays valid until the full
		// data arrives.
		APITrack track = new APITrack();
		track.setId(track_id);
		track.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
			public void onFetchComplete(APIObject apiObject) {
				// An empty name means the fetch returned nothing usable, and whatever is on screen
				// is left as it is.
				if(!apiObject.getString("track_name").equals("")) {
					// May be the first draw if the passed track had no name; otherwise viewSetup
					// makes this a no-op.
					setupView();
					apiTrack = (APITrack)apiObject;
					loadData(apiTrack);
					// Recordings are only built from fetched data, never from the track passed in,
					// so this runs once per fetch.
					setRecordingsBlock(apiObject);
				}
			}
		});
		// The activity's from value and, when present, the search id travel with the fetch as log
		// parameters.
		track.setLogParam("from", from);
		if(extras.containsKey("search_id")) {
			track.setLogParam("search_id", extras.getString("search_id"));
		}
		track.fetchAsync(getDatabase(), handler);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	// Stores the latest track, which after the fetch is the fetched one, so onCreate can
    	// restore it without the extras.
    	savedInstanceState.putSerializable("apiTrack", apiTrack);
    }
    
    /**
     * Must run before loadData, which writes into every field assigned here; synchronized with the
     * flag so it inflates only once.
     */
    private synchronized void setupView() {
		if(!viewSetup) {
			setContentView(R.layout.view_track);
	    	
	    	setQuickSearchButton();
	
	    	// Set up the view
	    	artistName = (TextView)findViewById(R.id.artistName);
			playButton = (ImageView)findViewById(R.id.playButton);
			// Initial focus goes to the play button even when loadData later hides it.
			playButton.requestFocus();
			trackName = (TextView)findViewById(R.id.trackName);
			albumName = (TextView)findViewById(R.id.albumName);
			albumLine = (LinearLayout)findViewById(R.id.albumLine);
			albumImage = (ImageView)findViewById(R.id.albumImage);
			buyContainer = (LinearLayout)findViewById(R.id.buyContainer);
			shareContainer = (LinearLayout)findViewById(R.id.shareContainer);
			bookmarkImage = (ImageView)findViewById(R.id.bookmarkImage);
			
			viewArtistInfoContainer = (LinearLayout)findViewById(R.id.viewArtistInfoContainer);
			viewArtistInfoThumbnail = (ImageView)findViewById(R.id.viewArtistInfoThumbnail);
			viewAlbumInfoContainer = (LinearLayout)findViewById(R.id.viewAlbumInfoContainer);
			viewAlbumInfoThumbnail = (ImageView)findViewById(R.id.viewAlbumInfoThumbnail);
			recordingsCount = (TextView)findViewById(R.id.recordingsCount);
			recordingsTextContainer = (LinearLayout)findViewById(R.id.recordingsTextContainer);
			recordingsListContainer = (LinearLayout)findViewById(R.id.recordingsListContainer);
			viewLyricsSearchContainer = (LinearLayout)findViewById(R.id.viewLyricsSearchContainer);
			videoContainer1 = (LinearLayout)findViewById(R.id.videoContainer1);
			videoContainer2 = (LinearLayout)findViewById(R.id.videoContainer2);
			videoContainer3 = (LinearLayout)findViewById(R.id.videoContainer3);
			videoDivider1 = (LinearLayout)findViewById(R.id.videoDivider1);
			videoDivider2 = (LinearLayout)findViewById(R.id.videoDivider2);
			videoImage1 = (ImageView)findViewById(R.id.videoImage1);
			videoImage2 = (ImageView)findViewById(R.id.videoImage2);
			videoImage3 = (ImageView)findViewById(R.id.videoImage3);
			videoTitle1 = (TextView)findViewById(R.id.videoTitle1);
			videoTitle2 = (TextView)findViewById(R.id.videoTitle2);
			videoTitle3 = (TextView)findViewById(R.id.videoTitle3);
			videoTime1 = (TextView)findViewById(R.id.videoTime1);
			videoTime2 = (TextView)findViewById(R.id.videoTime2);
			
			// Set rotate animation on the "loading" image
			RotateAnimation rotation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF,0.5f, RotateAnimation.RELATIVE_TO_SELF,0.5f);
			rotation.setDuration(2000);
			rotation.setRepeatCount(Animation.INFINITE);
			rotation.setInterpolator(new LinearInterpolator());
			
			// The third video image doubles as the loading spinner until the video callback or the
			// no-video branch in loadData clears it.
			videoImage3.startAnimation(rotation);
			
			viewSetup = true;
		}
    }
    
    private void loadData(APITrack track) {
    	// The first artist sub-object replaces apiArtist; with none, the earlier apiArtist stays,
    	// which at first is the freshly constructed one.
    	APIObject[] arr = track.getSubObjects("APIArtist");
    	if(arr.length > 0) { apiArtist = (APIArtist) arr[0]; }
		
		// Populate view
		trackName.setText(track.getString("track_name"));
		artistName.setText(apiArtist.getString("artist_name"));
		// INVISIBLE rather than GONE keeps the album line's space in the layout.
		if(!track.getString("album_name").equals("")) {
			albumLine.setVisibility(LinearLayout.VISIBLE);
			albumName.setText(track.getString("album_name"));
		} else {
			albumLine.setVisibility(LinearLayout.INVISIBLE);
		}
		// Players are looked up by preview URL first, so the second loadData call reuses the
		// player registered by the first instead of registering another.
		if(!track.getString("audio_preview_url").equals("")) {
			AudioPlayer ap = getAudioPlayer(track.getString("audio_preview_url"));
			if(ap == null) {
				ap = registerAudioPlayer(track.getString("audio_preview_url"), Uri.parse(track.getString("audio_preview_url")));
			}
			ap.setButton(playButton);
			ap.apiLog.setParam("from", "track");
			// Uses the apiTrack field rather than the track parameter; both callers pass apiTrack
			// itself, so they are the same object here.
			ap.apiLog.setParam("track_id", apiTrack.getId());
			playButton.setVisibility(View.VISIBLE);
		} else {
			playButton.setVisibility(View.GONE);
		}
		buyContainer.setOnClickListener(new OnClickListener() {
			public void onClick(View viewItem) {
				buy();
			}
		});
		// Set the image for the album and view album info button. Exclude the "no album art" image
		// which has no_album_art in its URL
		if(!track.getString("album_primary_image").equals("") && track.getString("album_primary_image").indexOf("no_album_art") == -1) {
			albumImage.setVisibility(ImageView.VISIBLE);
			// The same source image is requested at 150 wide for the album image and 30 wide for
			// the album-info thumbnail.
			loadImageAsync(Util.getResizedAPIImageUrl(track.getString("album_primary_image"), ALBUM_IMAGE_WIDTH), albumImage, null);
			loadImageAsync(Util.getResizedAPIImageUrl(track.getString("album_primary_image"), USER_IMAGE_WIDTH), viewAlbumInfoThumbnail);
			albumImage.setOnClickListener(new OnClickListener() {
				public void onClick(View viewItem) {
					viewArt();
				}
			});
		}
		// A new adapter over the activity's database on each call; toggleBookmark uses this field,
		// so the bookmark button only works after loadData.
		bookmarksDb = new BookmarksDbAdapter(getDatabase());
		// Only switches the icon on; the off state relies on the layout's default drawable.
		if(bookmarksDb.bookmarkExists(BookmarksDbAdapter.TYPE_TRACK, track.getId())) {
			bookmarkImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_button_bookmark_on));
		}
		// Looked up here rather than in setupView, so it is only bound once data is loaded.
		bookmarkContainer = (LinearLayout)findViewById(R.id.bookmarkContainer);
		bookmarkContainer.setOnClickListener(new OnClickListener() {
			public void onClick(View viewItem) {
				toggleBookmark(viewItem);
			}
		});
		shareContainer.setOnClickListener(new OnClickListener() {
			public void onClick(View viewItem) {
				share();
			}
		});
		
		// Videos load only when the track has a video URL; setVideosBlock starts at most one fetch
		// thread however often this runs.
		if(!track.getString("video_url").equals("")) {
			setVideosBlock();
		} else {
			// No videos to load: the spinner stops on the disabled image.
			videoImage3.clearAnimation();
			videoImage3.setImageDrawable(getResources().getDrawable(R.drawable.youku_disabled));
		}
		
		viewLyricsSearchContainer.setOnClickListener(new OnClickListener() {
			public void onClick(View viewItem) {
				viewLyricsSearch();
			}
		});
		
		// Only allow view artist if the artist has a valid artist_id
		if(!apiArtist.getString("artist_id").equals("")) {
			viewArtistInfoContainer.setFocusable(true);
			viewArtistInfoContainer.setClickable(true);
			viewArtistInfoContainer.setEnabled(true);
			((TextView)viewArtistInfoContainer.findViewById(R.id.labelText)).setTextColor(Color.WHITE);
			viewArtistInfoContainer.setOnClickListener(new OnClickListener() {
				public void onClick(View viewItem) {
					viewArtist();
				}
			});
		} else {
			viewArtistInfoContainer.setFocusable(false);
			viewArtistInfoContainer.setClickable(false);
			viewArtistInfoContainer.setEnabled(false);
			((TextView)viewArtistInfoContainer.findViewById(R.id.labelText)).setTextColor(Color.GRAY);
		}
		
		// Load artist image if present
		if(!apiArtist.getString("artist_primary_image").equals("")) {
			loadImageAsync(Util.getResizedAPIImageUrl(apiArtist.getString("artist_primary_image"), USER_IMAGE_WIDTH), viewArtistInfoThumbnail);
		}
		
		// Only allow view album if the track object has a valid album_id (ie. it's on an album)
		if(!track.getString("album_id").equals("")) {
			viewAlbumInfoContainer.setFocusable(true);
			viewAlbumInfoContainer.setClickable(true);
			viewAlbumInfoContainer.setEnabled(true);
			((TextView)viewAlbumInfoContainer.findViewById(R.id.labelText)).setTextColor(Color.WHITE);
			viewAlbumInfoContainer.setOnClickListener(new OnClickListener() {
				public void onClick(View viewItem) {
					viewAlbum();
				}
			});
		} else {
			viewAlbumInfoContainer.setFocusable(false);
			viewAlbumInfoContainer.setClickable(false);
			viewAlbumInfoContainer.setEnabled(false);
			((TextView)viewAlbumInfoContainer.findViewById(R.id.labelText)).setTextColor(Color.GRAY);
		}
    }
    
    /**
     * Synchronized with the null check so only one video thread is ever created per activity, even
     * though loadData runs twice; the thread reads apiTrack when it runs, so it uses whichever
     * track is current then.
     */
    private synchronized void setVideosBlock() {
		if(videosThread == null) {
			videosThread = new Thread() { public void run() {
				APIVideos videosApi = new APIVideos();
	    		videosApi.setUrl(apiTrack.getString("video_url"));
	    		videosApi.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
	    			public void onFetchComplete(APIObject apiObject) {
	    				// Stored in the field so viewVideos can hand the full list to the next
	    				// screen.
	    				apiVideos = apiObject.getSubObjects("APIVideo");
	    				
	    				// Populate video block
	    			    handler.post(new Runnable() {
	    			    	public void run() {
	    			    	    // The spinner stops whatever the result. With 0 videos slot three
	    			    	    // shows the disabled image; with 1, slot one is shown and slot
	    			    	    // three is disabled and unclickable; with 2, slots one and two are
	    			    	    // shown and slot three becomes the more-videos button; with 3 or
	    			    	    // more its title also changes.
	    			    	    videoImage3.clearAnimation();
	    			    	    if(apiVideos.length > 0) {
	    			    	    	videoContainer1.setVisibility(LinearLayout.VISIBLE);
	    			    	    	videoDivider1.setVisibility(LinearLayout.VISIBLE);
	    				    		APIObject[] thumbnails = apiVideos[0].getSubObjects("APIThumbnail");
	    				    		if(thumbnails.length > 0) {
	    				    			loadImageAsync(thumbnails[0].getString("url"), videoImage1, null);
		    				    	}
	    				    		// Titles are clipped with Util.clipText at 20; duration is a
	    				    		// seconds string parsed as an int and formatted by
	    				    		// Util.secondsToTime.
	    				    		videoTitle1.setText(Util.clipText(apiVideos[0].getString("title"), 20));
	    				    		videoTime1.setText(Util.secondsToTime(Integer.parseInt(apiVideos[0].getString("duration"))));
	    				    		// A click logs an exit event with the video URL and its
	    				    		// 1-based position, then opens that URL with an ACTION_VIEW
	    				    		// intent.
	    				    		videoContainer1.setOnClickListener(new OnClickListener() {
	    					    		public void onClick(View viewItem) {
	    					    			APILog apiLog = new APILog();
	    					        		apiLog.setMethod("exit");
	    					        		apiLog.setParam("type", "video");
	    					    			apiLog.setParam("format", "youtube");
	    					    			apiLog.setParam("from", "track");
	    					        		apiLog.setParam("track_id", apiTrack.getId());
	    					    			apiLog.setParam("url", apiVideos[0].getString("video"));
	    					    			apiLog.setParam("position", "1");
	    					    			apiLog.sendAsync();
	    					    			
	    					    			Uri uri = Uri.parse(apiVideos[0].getString("video"));
	    					    			Intent i = new Intent(Intent.ACTION_VIEW, uri);
	    					    			startActivity(i);
	    					    		}
	    				    		});
	    			    	    	// The second slot and divider follow the same steps as the
	    			    	    	// first, logged as position 2.
	    			    	    	if(apiVideos.length > 1) {
				    		    		videoContainer2.setVisibility(LinearLayout.VISIBLE);
				    		    		videoDivider2.setVisibility(LinearLayout.VISIBLE);
				    		    		thumbnails = apiVideos[1].getSubObjects("APIThumbnail");
				    		    		if(thumbnails.length > 0) {
				    		    			loadImageAsync(thumbnails[0].getString("url"), videoImage2, null);
			    				    	}
				    		    		videoTitle2.setText(Util.clipText(apiVideos[1].getString("title"), 20));
				    		    		videoTime2.setText(Util.secondsToTime(Integer.parseInt(apiVideos[1].getString("duration"))));
	    				    			videoContainer2.setOnClickListener(new OnClickListener() {
									    	public void onClick(View viewItem) {
									    		APILog apiLog = new APILog();
										    	apiLog.setMethod("exit");
										    	apiLog.setParam("type", "video");
									    		apiLog.setParam("format", "youtube");
									    		apiLog.setParam("from", "track");
									    		apiLog.setParam("track_id", apiTrack.getId());
										    	apiLog.setParam("url", apiVideos[1].getString("video"));
										    	apiLog.setParam("position", "2");
                                                apiLog.sendAsync();
                                                
                                                Uri uri = Uri.parse(apiVideos[1].getString("video"));
                                                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(i);
                                            }
                                        });
                                        // Only with at least two videos does slot three stop
                                        // looking disabled and open the full list.
                                        videoImage3.setImageDrawable(getResources().getDrawable(R.drawable.youku_more));
                                        videoContainer3.setOnClickListener(new OnClickListener() {
                                            public void onClick(View viewItem) {
                                                viewVideos();
                                            }
                                        });
                                        // With exactly two videos the third title keeps whatever
                                        // text the layout gives it.
                                        if(apiVideos.length > 2) {
                                        	videoTitle3.setText(getResources().getString(R.string.more_videos));
                                        } 
                                    } else {
                                    	// Exactly one video: slot three stays visible but shows
                                    	// the disabled image and ignores clicks.
                                    	videoImage3.setImageDrawable(getResources().getDrawable(R.drawable.youku_disabled));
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
				// Started from the worker thread, with the same handler as the other fetches.
				videosApi.fetchAsync(getDatabase(), handler);
			} };
    		videosThread.start();
    	}
    }
    
    /**
     * Called only from the fetch callback in onCreate, with the fetched track.
     */
    private void setRecordingsBlock(APIObject apiObject) {
    	recordings = apiObject.getSubObjects("APIRecording");
		if(recordings.length > 0) {
			// Populate recordings block
			recordingsTextContainer.setVisibility(LinearLayout.VISIBLE);
			recordingsListContainer.setVisibility(LinearLayout.VISIBLE);
			
			// Inflate users/row XML file for each user
			LayoutInflater inflater = getLayoutInflater();
			int len = recordings.length;
			// Instantiate array to store recording rows
			recordingRows = new LinearLayout[len];
			// Define array to store usernames to make sure the recordings list doesn't have double entries
			HashMap<String, Boolean> usernames = new HashMap<String, Boolean>();
			for(int i=0; i<len; i++) {
				APIObject[] arr = recordings[i].getSubObjects("APIUser");
				if(arr.length > 0) {
					APIUser user = (APIUser) arr[0];
					// Only add this username if it isn't already in the array
					if(!usernames.containsKey(user.getString("username"))) { 
						// Add this username to the list of usernames
						usernames.put(user.getString("username"), true);
						
						// Instantiate the row itself from the XML file
						LinearLayout row = (LinearLayout)inflater.inflate(R.layout.recordings_sublist_row, null);
						
						// If it is the first recording, remove the divider
						if(i == 0) {
							ImageView divider = (ImageView)row.findViewById(R.id.divider);
							divider.setVisibility(View.GONE);
						}
						
						// Play button
						AudioPlayer ap = getAudioPlayer(recordings[i].getString("matched_url"));
						if(ap == null) {
							ap = registerAudioPlayer(recordings[i].getString("matched_url"), Uri.parse(recordings[i].getString("matched_url")));
							ap.setPlayIcon(getResources().getDrawable(R.drawable.icon_sound_play_user));
						}
						ImageView play_button = (ImageView)row.findViewById(R.id.play_button);
						ap.setButton(play_button);
						
						// Row username
						TextView username = (TextView)row.findViewById(R.id.username);
						username.setText(user.getString("username"));
	
						// Row position
						// Store the position in the row so we can get it later
						TextView position = (TextView)row.findViewById(R.id.position);
						// Holds the index into recordings, not the row number, so a click maps
						// back to the right recording even after skipped duplicates.
						position.setText(String.valueOf(i));
						
						// Row thumbnail image
						ImageView user_image = (ImageView)row.findViewById(R.id.user_image);
						loadImageAsync(Util.getResizedAPIImageUrl(user.getString("user_primary_image"), USER_IMAGE_WIDTH), user_image);
	
						// Row click event needs to show the user recording view
						LinearLayout button_row = (LinearLayout)row.findViewById(R.id.button_row);
						button_row.setOnClickListener(new OnClickListener() {
							public void onClick(View viewItem) {
								// Searches inside the clicked button_row, so the position view
								// must sit within that row for the lookup to succeed.
								TextView position = (TextView)viewItem.findViewById(R.id.position);
								viewRecording(Integer.parseInt(position.getText().toString()));
							}
						});
	
						// Add the row to the recordings list container
						recordingsListContainer.addView(row);
						
						// Store a reference to the row so we can amend things like the image later
						recordingRows[i] = row;
					}
				}
			}	
			// Shows the number of distinct usernames, not the number of recordings.
			recordingsCount.setText("(" + usernames.size() + ")");
		}
    }
    
    /**
     * Buy links are fetched only on click; the first link's URL opens in a viewer, and an empty
     * list does nothing.
     */
    private void buy() {
    	APITrackBuyLinks apiTrackBuyLinks = new APITrackBuyLinks();
    	apiTrackBuyLinks.setId(apiTrack.getId());
    	apiTrackBuyLinks.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
			public void onFetchComplete(APIObject apiObject) {
				APIObject arr[] = apiObject.getSubObjects("APIBuyLink");
				if(arr.length != 0) {
					String url = arr[0].getString("url");
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				}
			}
		});
    	apiTrackBuyLinks.fetchAsync(getDatabase(), handler);
    }
    
    /**
     * Reachable only from slot three, whose listener is set after apiVideos is filled, so the
     * array is present when passed on.
     */
    private void viewVideos() {
    	APILog apiLog = new APILog();
    	apiLog.setMethod("showVideos");
		apiLog.setParam("track_id", apiTrack.getId());
		apiLog.setParam("format", "youtube");
		apiLog.sendAsync();
		Intent i = new Intent(this, ViewVideosList.class);
		i.putExtra("apiVideos", apiVideos);
		startActivity(i);
	}
    
    /**
     * The database, not the icon, decides the current state; adding stores the type, id, name, the
     * track's own artist_name field and preview URL.
     */
    private void toggleBookmark(View viewItem) {
    	if(bookmarksDb.bookmarkExists(BookmarksDbAdapter.TYPE_TRACK, apiTrack.getId())) {
			bookmarksDb.deleteRow(BookmarksDbAdapter.TYPE_TRACK, apiTrack.getId());
			bookmarkImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_button_bookmark_off));
			APILog apiLog = new APILog();
			apiLog.setMethod("delete");
			apiLog.setParam("track_id", apiTrack.getId());
    		apiLog.setParam("from", "track");
			apiLog.sendAsync();
		} else {
			HashMap<String, String> bookmarkValues = new HashMap<String, String>();
			bookmarkValues.put("type", String.valueOf(BookmarksDbAdapter.TYPE_TRACK));
			bookmarkValues.put("track_id", apiTrack.getId());
			bookmarkValues.put("track_name", apiTrack.getString("track_name"));
			bookmarkValues.put("artist_name", apiTrack.getString("artist_name"));
			bookmarkValues.put("audio_url", apiTrack.getString("audio_preview_url"));
			bookmarksDb.createRow(bookmarkValues);
			bookmarkImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_button_bookmark_on));
			APILog apiLog = new APILog();
			apiLog.setMethod("addBookmark");
			apiLog.setParam("track_id", apiTrack.getId());
    		apiLog.setParam("from", "track");
			apiLog.sendAsync();
		}
    }
    
    /**
     * The dialog opens at once with a local message built from a string resource, the track name,
     * the artist name and a link ending in the track id. A server message then replaces message
     * and subject when it arrives. The listener writes to the sdb field, so after a second click
     * it updates the newest dialog.
     */
    private void share() {
    	sdb = new ShareDialogBuilder(this);
    	sdb.setDefaultMessage(String.format(getResources().getString(R.string.default_share_message_track), apiTrack.getString("track_name"), apiArtist.getString("artist_name"), "http://www.tracks.example/?t=" + apiTrack.getId()));
		sdb.setDefaultSubject(apiTrack.getString("track_name"));
		sdb.apiLog.setParam("from", "track");
		sdb.apiLog.setParam("track_id", apiTrack.getId());
		sdb.show();
		APIShareMessage apiShareMessage = new APIShareMessage();
		apiShareMessage.setParam("track_id", apiTrack.getId());
		apiShareMessage.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
			public void onFetchComplete(APIObject apiObject) {
				sdb.setDefaultMessage(apiObject.getString("body"));
				sdb.setDefaultSubject(apiObject.getString("subject"));
			}
		});
		apiShareMessage.fetchAsync(getDatabase(), handler);
	}
    
    private void viewArtist() {
		Intent i = new Intent(this, ViewArtist.class);
    	i.putExtra("apiArtist", apiArtist);
    	i.putExtra("from", "track");
    	startActivity(i);
	}
    
    /**
     * The album is passed with only its id set.
     */
    private void viewAlbum() {
    	APIAlbum album = new APIAlbum();
		album.setId(apiTrack.getString("album_id"));
		Intent i = new Intent(this, ViewAlbum.class);
    	i.putExtra("apiAlbum", album);
    	i.putExtra("from", "track");
    	startActivity(i);
	}
    
    /**
     * position is an index into recordings, as stored in the row's position view.
     */
    private void viewRecording(int position) {
    	Intent i = new Intent(this, ViewRecording.class);
    	i.putExtra("apiTrack", apiTrack);
    	i.putExtra("apiRecording", recordings[position]);
		i.putExtra("from", "track");
    	startActivity(i);
    }
    
    private void viewLyricsSearch() {
		APILog apiLog = new APILog();
		apiLog.setMethod("lyrics");
		apiLog.setParam("track_id", apiTrack.getId());
		apiLog.setParam("from", "track");
		apiLog.sendAsync();
		// The lyrics_url is opened as given with an ACTION_VIEW intent after the event is logged.
		String url = apiTrack.getString("lyrics_url");
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
    }
    
    private void viewArt() {
    	Intent i = new Intent(this, ViewAlbumArt.class);
    	// Passes the original album image URL, not a resized one.
    	i.putExtra("image_url", apiTrack.getString("album_primary_image"));
        startActivity(i);
    }

    /**
     * Interrupts the video thread if it is still running; videosThread stays non-null, so
     * setVideosBlock never starts another one in this activity.
     */
    public void onPause() {
		super.onPause();
		if(videosThread != null && videosThread.isAlive()) {
			videosThread.interrupt();
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		OptionsMenu optionsMenu = new OptionsMenu(this, menu);
		optionsMenu.setInnerPageMenu();
		// Returning true lets the menu built above be shown.
		return true;
	}
}
