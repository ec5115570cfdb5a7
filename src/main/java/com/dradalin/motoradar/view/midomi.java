/*
 * Runs the main music search screen. A tap on the start button plays two slide animations and then
 * starts recording through a MusicSearch kept in Registry, while a background thread redraws a
 * shrinking circular meter until the user taps to stop or the maximum length is reached. After
 * recording stops, a server response, an error listener or a timeout thread decides the outcome:
 * either the results screen opens, or a dialog offers to save the audio as a pending search or to
 * retry. Helper threads hold the activity weakly, sleep, and then post work to the shared handler
 * only if the search key and state still match. Lifecycle callbacks abort, reset or resume the
 * search as the screen leaves and returns.
 */
package com.dradalin.motoradar.view;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.Registry;
import com.dradalin.motoradar.api.APICheckForUpdate;
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.db.ApplicationSettings;
import com.dradalin.motoradar.db.SearchHistoryDbAdapter;
import com.dradalin.motoradar.db.UserSettings;
import com.dradalin.motoradar.search.MusicSearch;
import com.dradalin.motoradar.util.StreamingHttpClient;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Date;

/**
 * Search state lives in musicSearch and in the flags and threads of this class. reInit is the one
 * place that returns the screen to its idle layout, and it is reached from savePendingSearch, the
 * back key and onStop.
 */
public class midomi extends MidomiActivity {

	//Thread to stop recorder on exit
	protected StopRecordersOnExitThread stopRecordersOnExitThread;

	//Dimensions screen
	@SuppressWarnings("deprecation")
	private boolean wvga = false;

	//Containers
	FrameLayout mainContainer;
	LinearLayout startButtonGutter;
	LinearLayout startButton;
	LinearLayout musicSearchContainer;
	FrameLayout recordingProgressBlock;
	LinearLayout typeSayContainer;
	LinearLayout bodyContainer;
	LinearLayout bodyMask;
	LinearLayout recordingProgressContainer;
	LinearLayout topTitleBar;
	LinearLayout textSearchButton;

	//Other
	TextView statusText;
	TextView hintText;
	MusicSearch musicSearch;
	RecordingProgressView recordingProgressView;
	CallStateListener callStateListener;
	AlertDialog.Builder pendingSearchDialogBuilder;
	AlertDialog pendingSearchDialog;
	AlertDialog.Builder saySearchFailDialogBuilder;
	AlertDialog saySearchFailDialog;
	AlertDialog.Builder updateDialogBuilder;
	AlertDialog updateDialog;
	LinearLayout aboutMenuLink;
	LinearLayout historyMenuLink;
	midomi myObj;

	// define the say search URL
    URI saySearchUri;

    // define the music search URL
    URI musicSearchUri;

	//Settings
	private int min_recording_time;
	private int max_recording_time;
	private int music_search_timeout;

	/**
	 * Set on the first tap and cleared when the second slide animation ends, so taps during the
	 * 400 ms of animation do not start a second search.
	 */
	Boolean musicSearchInitializing = false;
	/**
	 * Set when an error arrives while still recording, or by a timeout. stopMusicSearch then shows
	 * the pending dialog at once, and onMusicSearchResponse drops a late response. Cleared at each
	 * new start and each retry.
	 */
	Boolean musicSearchErrored = false;
	float percent_volume;
	String min_length_hint;

	String xml_response;

	//------------------------------------------------
	//API STUFF
	//------------------------------------------------
	StreamingHttpClient client;

	//------------------------------------------------
	final Handler handler = new Handler();
	
	float previous_percent_volume = 0f;
	
	int volume_display_refresh_delay = 200;
	/**
	 * Milliseconds between meter updates, which gives about 12.5 updates per second.
	 */
	int recording_animation_refresh_delay = 80;
	/**
	 * Pixel size of both circular views and of their layout slots. With the 20 px inset in
	 * RecordingProgressView.onDraw, the dark pie is 92 px across.
	 */
	int recordingCircleDiameter = 132;
	
	/**
	 * Set by animateProgressMeter. onPause interrupts and clears it, and onResume checks for null
	 * to know whether a new one is needed.
	 */
	Thread progress_meter_animation_thread;
	
	/**
	 * Posted from the meter thread so that invalidate runs on the main thread.
	 */
	final Runnable updateProgressMeter = new Runnable() {
		public void run() {
			recordingProgressView.invalidate();
		}
	};
	
	/**
	 * Posted by the meter thread once elapsed recording time reaches max_recording_time. It logs
	 * the cut-off with the length in seconds (18000 ms sends "18.0") and then stops recording.
	 */
	final Runnable onMaxRecordingLengthReached = new Runnable() {
		public void run() {
			APILog o = new APILog();
			o.setMethod("cancel");
			o.setParam("type", "query");
			o.setParam("format", "timelimit");
			o.setParam("length", String.valueOf(musicSearch.getElapsedRecordingTime() / 1000f));
			o.sendAsync();

			stopMusicSearch();
			
			// Starts a timeout bound to the current key. If the search is still matching after
			// music_search_timeout ms, it is aborted and the pending dialog is shown.
			MusicSearchTimeoutThread t = new MusicSearchTimeoutThread(myObj, music_search_timeout, musicSearch, musicSearch.getKey());
			t.start();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Determine screen size...
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Takes the long side over the short side, so the ratio does not depend on orientation:
		// 854x480 gives about 1.78 and sets wvga, while 800x480 gives about 1.67 and clears it.
		@SuppressWarnings("deprecation")
		float aspect_ratio = (float) Math.max(d.getWidth(), d.getHeight()) / (float) Math.min(d.getWidth(), d.getHeight());
		if (aspect_ratio > 1.75) {
			wvga = true;
		} else {
			wvga = false;
		}

		//Show correct layout depending on orientation and size of the screen
		if (Registry.containsKey("landscape") && ((Boolean) Registry.get("landscape"))) {
			if (wvga) {
				setContentView(R.layout.main_landscape);
			} else {
				setContentView(R.layout.main_landscape);
			}
		} else {
			if (wvga) {
				setContentView(R.layout.main);
			} else {
				setContentView(R.layout.main);
			}
		}

		//Get settings
		ApplicationSettings appSettings = new ApplicationSettings();
		// Lengths in milliseconds, with defaults of 1 s minimum, 18 s maximum and 10 s match
		// timeout; the long values are narrowed to int.
		min_recording_time = (int) appSettings.getLong("search_minimum_length", 1000);
		max_recording_time = (int) appSettings.getLong("search_maximum_length", 18000);
		music_search_timeout = (int) appSettings.getLong("search_timeout", 10000);

		// Kept for use inside the anonymous Runnables, where this refers to the Runnable and not
		// to the activity.
		myObj = this;
		stopRecordersOnExitThread = new StopRecordersOnExitThread(this, activityKey); //Started in onStop
		
		//--------------------------------------------

		//Music search
		if (Registry.containsKey("musicSearch")) {
			// Reuses the MusicSearch stored by an earlier instance, so a recording or match in
			// progress survives the activity being recreated. The listeners below are set again
			// each time so that callbacks reach this instance.
			musicSearch = (MusicSearch) Registry.get("musicSearch");
		} else {
			musicSearch = new MusicSearch(getApplicationContext());
			Registry.put("musicSearch", musicSearch);
		}
		musicSearch.setOnResponseListener(new MusicSearch.OnResponseListener() {
			public void onResponse(String xml) {
				onMusicSearchResponse(xml);
			}
		});
		musicSearch.setOnVolumeListener(new MusicSearch.OnVolumeListener() {
			public void onVolume(int volume) {
				//NOT USED
			}
		});
		musicSearch.setOnErrorListener(new MusicSearch.OnErrorListener() {
			public void onError() {
				onMusicSearchError();
			}
		});
		//A phone call aborts the search
		callStateListener = new CallStateListener();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		//--------------------------------------------

		//MIDOMI BUTTON -- click and toggle
		startButtonGutter = (LinearLayout) findViewById(R.id.startButtonGutter);
		startButton = (LinearLayout) findViewById(R.id.startButton);
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initializeMusicSearch();
			}
		});
		startButton.setBackgroundDrawable(getLocalDrawable("search_button_foreground", R.drawable.search_button_foreground));
		startButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				//Show the focused or normal background for the MIDOMI button
				if (hasFocus) {
					startButton.setBackgroundDrawable(getLocalDrawable("search_button_foreground_focus", R.drawable.search_button_foreground_focus));
				} else {
					startButton.setBackgroundDrawable(getLocalDrawable("search_button_foreground", R.drawable.search_button_foreground));
				}
			}
		});
		startButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				//ACTION_DOWN - button's pressed
				//ACTION_UP - button's unpressed

				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
					// Press and release both set the focused face, so after a touch the button
					// keeps that look until focus moves away.
					startButton.setBackgroundDrawable(getLocalDrawable("search_button_foreground_focus", R.drawable.search_button_foreground_focus));
				}

				//Don't consume the event so the click listener still fires
				return false;
			}
		});
		// Gives the start button initial focus, which also shows its focused face through the
		// focus listener above.
		startButton.requestFocus();

		//--------------------------------------------

		//TOP TITLE BAR elements
		topTitleBar = (LinearLayout) findViewById(R.id.topTitleBar);

		//--------------------------------------------

		//MAIN containers and related elements
		bodyContainer = (LinearLayout) findViewById(R.id.bodyContainer);
		mainContainer = (FrameLayout) findViewById(R.id.mainContainer);
		musicSearchContainer = (LinearLayout) findViewById(R.id.musicSearchContainer);
		bodyMask = (LinearLayout) findViewById(R.id.bodyMask);
		bodyMask.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				return true; //Essentially provides a complete mask for screen during operations
			}
		});
		statusText = (TextView) findViewById(R.id.statusText);
		hintText = (TextView) findViewById(R.id.hintText);

		//--------------------------------------------

		//RECORDING PROGESS elements
		recordingProgressContainer = (LinearLayout) findViewById(R.id.recordingProgressContainer);
		// Pointing every focus direction back to itself keeps D-pad focus on the recording area
		// while it is shown, so the directional keys cannot move to the masked controls.
		recordingProgressContainer.setNextFocusDownId(R.id.recordingProgressContainer);
		recordingProgressContainer.setNextFocusUpId(R.id.recordingProgressContainer);
		recordingProgressContainer.setNextFocusLeftId(R.id.recordingProgressContainer);
		recordingProgressContainer.setNextFocusRightId(R.id.recordingProgressContainer);
		recordingProgressBlock = (FrameLayout) findViewById(R.id.recordingProgressBlock);

		//--------------------------------------------

		//TYPE|SAY elements
		typeSayContainer = (LinearLayout) findViewById(R.id.typeSayContainer);
		textSearchButton = (LinearLayout) findViewById(R.id.textSearchButton);
		textSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewTextSearchForm();
			}
		});

		//--------------------------------------------

		//If there's an ongoing search (state 1: recording, 2: matching), resume
		if(musicSearch.getState() == MusicSearch.STATE_STARTED || musicSearch.getState() == MusicSearch.STATE_SEARCHING) {
			// Rebuilds the search views without the slide animations, for a search that outlived
			// the previous instance.
			continueMusicSearch();
		}

		//--------------------------------------------

		//API STUFF
		if (Registry.containsKey("application_started") && ((Boolean) Registry.get("application_started"))) {

			// Registry already holds application_started, so this is a return to the screen: only
			// a showMainTab log is sent, with the optional type extra and the from value.
			APILog o = new APILog();
			o.setMethod("showMainTab");

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if(extras.containsKey("type")) {
					o.setParam("type", extras.getString("type"));
				}
			}

			o.setParam("from", from);
			o.sendAsync();
		} else {
			//Application started/restarted

			Registry.put("application_started", true);

			// The Registry flag was absent, so an update check is sent, reporting the number of
			// pending searches in the history as missed.
			APICheckForUpdate checkForUpdate = new APICheckForUpdate();
			SearchHistoryDbAdapter db = new SearchHistoryDbAdapter(getDatabase());
			checkForUpdate.setParam("missed", String.valueOf(db.getNumPending()));

			SharedPreferences settings = getSharedPreferences("check_for_update", Context.MODE_PRIVATE);
			// Stored in SharedPreferences, so status new is sent only with the check made before
			// the flag is first written, and not with any later check.
			boolean first_load = settings.getBoolean("first_load", true);
			if (first_load) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("first_load", false);
				editor.commit();

				checkForUpdate.setParam("status", "new");
			}
			checkForUpdate.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
				public void onFetchComplete(APIObject o) {
					// An empty update_url means no update. An update_persistence of exit shows the
					// dialog without its later button.
					if (!o.getString("update_url").equals("")) {
						if (o.getString("update_persistence").equals("exit")) {
							showUpdateDialog(true, o.getString("update_text"), o.getString("update_url"));
						} else {
							showUpdateDialog(false, o.getString("update_text"), o.getString("update_url"));
						}
					}

				}
			});

			checkForUpdate.fetchAsync(getDatabase(), handler);
		}

	}

	private void viewTextSearchForm() {
		Intent i = new Intent(this, ViewTextSearchForm.class);
		i.putExtra("from", "search");
		startActivity(i);
	}

	/**
	 * Runs the start sequence in order: build the spinner and meter views, mask the rest of the
	 * screen, slide the start button away, slide the recording area in, and only after both
	 * animations start recording and the meter thread.
	 */
	private void initializeMusicSearch() {
		//Initialize recording/visual

		if (musicSearchInitializing == false) {
			musicSearchInitializing = true;

			//Disable the text search button
			textSearchButton.setClickable(false);

			//Initialize containers
			//CENTER ImageView container
			FrameLayout.LayoutParams textViewTransLayout = new FrameLayout.LayoutParams(37, 50, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			textViewTransLayout.setMargins(0, 2, 0, 0);
			// The spinner is added hidden; it is shown only once recording stops and matching
			// begins.
			searchInProgressView = new SearchInProgressView(this);
			recordingProgressBlock.addView(searchInProgressView, new FrameLayout.LayoutParams(recordingCircleDiameter, recordingCircleDiameter, Gravity.CENTER));
			searchInProgressView.setVisibility(View.GONE);

			//RecordingProgressView
			recordingProgressView = new RecordingProgressView(this);
			recordingProgressView.setBackgroundDrawable(getLocalDrawable("search_recording_timer_orange", R.drawable.search_recording_timer));
			recordingProgressBlock.addView(recordingProgressView, new FrameLayout.LayoutParams(recordingCircleDiameter, recordingCircleDiameter, Gravity.CENTER));

			// mask the rest of the UI
			maskBody();

			// Raised after maskBody, so the search container sits above the mask that swallows
			// touches on the rest of the screen.
			musicSearchContainer.bringToFront();

			// Moves the start button down by 1.2 times its own height over 200 ms. Fill-after is
			// off, so the button snaps back when the animation ends; the listener hides it
			// instead.
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.2f);
			anim.setDuration(200);
			anim.setFillAfter(false);
			anim.setInterpolator(new AccelerateInterpolator());
			anim.setRepeatCount(0);
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {

					startButton.setVisibility(View.GONE);
					recordingProgressContainer.setBackgroundDrawable(getLocalDrawable("search_recording_foreground", R.drawable.search_recording_foreground));
					recordingProgressContainer.setVisibility(View.VISIBLE);

					// Slides the recording area up into place from one parent height below.
					TranslateAnimation anim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
					anim2.setDuration(200);
					anim2.setInterpolator(new AccelerateInterpolator());
					anim2.setRepeatCount(0);
					anim2.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							// Recording starts only after both animations. The initializing flag
							// is cleared here, so repeated taps are ignored for the whole
							// sequence.
							startMusicSearch();
							animateProgressMeter();
							musicSearchInitializing = false;

							recordingProgressContainer.requestFocus();
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});
					recordingProgressContainer.startAnimation(anim2);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});
			startButton.startAnimation(anim);
		}
	}

	/**
	 * Same view setup as initializeMusicSearch, without animations. The meter thread restarts only
	 * while recording; during matching the spinner is shown and the pie is cleared at once.
	 */
	private void continueMusicSearch() {

		musicSearchInitializing = false;

		//Replace containers
		FrameLayout.LayoutParams textViewTransLayout = new FrameLayout.LayoutParams(37, 50, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		textViewTransLayout.setMargins(0, 2, 0, 0);
		searchInProgressView = new SearchInProgressView(this);
		recordingProgressBlock.addView(searchInProgressView, new FrameLayout.LayoutParams(recordingCircleDiameter, recordingCircleDiameter, Gravity.CENTER));
		searchInProgressView.setVisibility(View.GONE);

		recordingProgressView = new RecordingProgressView(this);
		recordingProgressView.setBackgroundDrawable(getLocalDrawable("search_recording_timer_orange", R.drawable.search_recording_timer));
		recordingProgressBlock.addView(recordingProgressView, new FrameLayout.LayoutParams(recordingCircleDiameter, recordingCircleDiameter, Gravity.CENTER));

		// mask the rest of the UI
		maskBody();

		musicSearchContainer.bringToFront();

		startButton.setVisibility(View.GONE);
		recordingProgressContainer.setBackgroundDrawable(getLocalDrawable("search_recording_foreground", R.drawable.search_recording_foreground));
		recordingProgressContainer.setVisibility(View.VISIBLE);

		recordingProgressContainer.requestFocus();

		if (musicSearch.getState() == MusicSearch.STATE_STARTED) {
			animateProgressMeter();
		} else if (musicSearch.getState() == MusicSearch.STATE_SEARCHING) {
			statusText.setText(R.string.searching);
			hintText.setText(getResources().getString(R.string.matching_music_midomi_heard_dot_dot_dot));
			searchInProgressView.setVisibility(View.VISIBLE);
			recordingProgressView.goToEnd(true);
		}

	}

	/**
	 * The background loop turns elapsed time into angles. At 9000 of 18000 ms the fraction is 0.5,
	 * so startAngle becomes -90 + 0.5 * 360 = 90 and sweepAngle shrinks by the same 180 degrees,
	 * from 360 to 180. Start plus sweep therefore stays at 270.
	 */
	private void animateProgressMeter() {
		progress_meter_animation_thread = new Thread() {
			
			public boolean minRecordingLengthReached = false;
			
			@Override
			public void run() {
				// The loop ends when recording stops, when the thread is interrupted between
				// updates or during its sleep, or when the maximum length is reached.
				while(musicSearch.getState() == MusicSearch.STATE_STARTED) {
					try {
						if(!isInterrupted()) {
							long elapsed_time = musicSearch.getElapsedRecordingTime();
							
							float angleFraction = (float) elapsed_time / max_recording_time;
							float angleResult = recordingProgressView.initStartAngle + (angleFraction * recordingProgressView.degreesToSpan);
							long startAngle = Math.round(angleResult);

							recordingProgressView.sweepAngle = (int) (recordingProgressView.sweepAngle - (startAngle - recordingProgressView.startAngle));
							recordingProgressView.startAngle = (int) startAngle;
							handler.post(updateProgressMeter);


							if(elapsed_time < max_recording_time) {

								// Fires once, at the first update where elapsed time exceeds
								// min_recording_time, which is just after 1000 ms with the
								// defaults; the local flag stops repeats.
								if (!minRecordingLengthReached && elapsed_time > min_recording_time) {
									minRecordingLengthReached = true;
									onMinRecordingLengthReached();
								}

								Thread.sleep(recording_animation_refresh_delay);
							} else {
								recordingProgressView.sweepAngle = 0;
								handler.post(onMaxRecordingLengthReached);
								
								break;
							}
						} else {
							break;
						}
					} catch(InterruptedException e) {
						break;
					}
				}
			}
		};
		progress_meter_animation_thread.start();
	}

	/**
	 * Only from this point can the recording area be tapped to stop. A tap logs user_done with the
	 * length, stops recording, clears the pie and removes its own listener, so a second tap does
	 * nothing.
	 */
	private void onMinRecordingLengthReached() {
		recordingProgressContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btn) {
				APILog o = new APILog();
				o.setMethod("cancel");
				o.setParam("type", "query");
				o.setParam("format", "user_done");
				o.setParam("length", String.valueOf(musicSearch.getElapsedRecordingTime() / 1000f));
				o.sendAsync();

				stopMusicSearch();
				recordingProgressView.goToEnd(true);

				btn.setOnClickListener(null);
			}
		});
	}

	/**
	 * Clears any error from a previous search, starts recording, and starts a thread that shows
	 * the tap-when-done hint after 10 seconds if this same search is still recording.
	 */
	private void startMusicSearch() {

		musicSearchErrored = false;

		//------------------------------------------------
		//API STUFF
		//------------------------------------------------
		musicSearch.start();

		hintText.setText("");
		MusicSearchTapWhenDoneThread t = new MusicSearchTapWhenDoneThread(this, musicSearch, musicSearch.getKey());

		t.start();

	}

	private void stopMusicSearch() {

		// Acts only while recording, so a call made after recording has already stopped leaves the
		// UI and the search alone.
		if(musicSearch.getState() == MusicSearch.STATE_STARTED) {
			statusText.setText(R.string.searching);
			hintText.setText(getResources().getString(R.string.matching_music_midomi_heard_dot_dot_dot));
			recordingProgressView.setVisibility(View.GONE);

			searchInProgressView.setVisibility(View.VISIBLE);

			musicSearch.stop();

			// An error flagged by onMusicSearchError during recording skips the timeout and shows
			// the pending dialog right away. Otherwise a timeout thread is bound to the current
			// key.
			if (musicSearchErrored) {
				showPendingSearchDialog();
			} else {
				MusicSearchTimeoutThread t = new MusicSearchTimeoutThread(this, music_search_timeout, musicSearch, musicSearch.getKey());
				t.start();
			}
		}
	}

	/**
	 * Aborts first, then logs a cancel_recording event with the recorded length in seconds. It is
	 * called by the back key, phone calls, the exit thread, the timeout thread and the pending
	 * dialog.
	 */
	final void abortMusicSearch() {
		musicSearch.abort();

		APILog o = new APILog();
		o.setMethod("cancel");
		o.setParam("type", "query");
		o.setParam("format", "cancel_recording");
		o.setParam("from", "search");
		o.setParam("length", String.valueOf(musicSearch.getElapsedRecordingTime() / 1000f));
		o.sendAsync();
	}

	/**
	 * A response after an error or timeout is dropped, because the pending dialog handles that
	 * search. Otherwise the device vibrates for 300 ms if the setting allows (on by default), and
	 * the results screen opens with the XML and the total time in seconds; 12500 ms gives "12.5".
	 */
	private void onMusicSearchResponse(String xml) {
		if (!musicSearchErrored) {
			statusText.setText(getResources().getString(R.string.receiving));

			UserSettings userSettings = new UserSettings(this);
			if (userSettings.getBoolean("vibrate_results", true)) {
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(300);
			}

			Intent i = new Intent();
			i.putExtra("xml", xml);
			i.putExtra("timespan", String.valueOf(musicSearch.getElapsedTotalTime() / 1000f));
			i.setClass(this, ViewMusicSearchResults.class);
			startActivity(i);
		}
	}

	/**
	 * During a retry, an error shows the pending dialog again at once. During recording it only
	 * sets the flag, and stopMusicSearch shows the dialog when recording ends.
	 */
	private void onMusicSearchError() {
		if (musicSearch.isRetry()) {
			showPendingSearchDialog();
		}

		if (musicSearch.getState() == MusicSearch.STATE_STARTED) {
			musicSearchErrored = true;
		}
	}

	/**
	 * The builder and dialog are created on the first call and then kept. Later calls only show
	 * the same dialog again if it is hidden, so this method never opens a second one.
	 */
	final void showPendingSearchDialog() {
		if (pendingSearchDialogBuilder == null) {
			pendingSearchDialogBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.couldnt_connect_to_midomi)
				.setMessage(R.string.your_search_was_saved_into_your_search_history)
				.setIcon(R.drawable.icon_sound_play_pending)

				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
					// Okay aborts the live search and stores it as a pending search.
					public void onClick(DialogInterface dialog, int whichButton) {
						abortMusicSearch();
						savePendingSearch();
					}
				})

				.setNegativeButton(R.string.retry_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Retry passes the same recording back to musicSearch through
						// retryPendingSearch.
						retryPendingSearch();
					}
				});
		}

		if (pendingSearchDialog == null) {
			pendingSearchDialog = pendingSearchDialogBuilder.show();
			// The key listener is attached once, to the dialog created on the first call. Back
			// acts like Okay and consumes the key.
			pendingSearchDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean retval = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						abortMusicSearch();
						savePendingSearch();
						retval = true;
					}
					return retval;
				}
			});
		} else {
			if (!pendingSearchDialog.isShowing()) {
				pendingSearchDialog.show();
			}
		}
	}

	/**
	 * Writes the audio to search_audio_ plus the current milliseconds if it has no file yet. It
	 * then inserts a pending music row whose id is pending_ plus the same milliseconds, with the
	 * file path and sample frequency, and resets the screen.
	 */
	private void savePendingSearch() {
		Date d = new Date();
		if(musicSearch.getFilename() == null) {
			musicSearch.saveAudioToFile("search_audio_" + d.getTime());
		}

		SearchHistoryDbAdapter db = new SearchHistoryDbAdapter(getDatabase());
		String search_id = "pending_" + String.valueOf(d.getTime());

		ContentValues insertValues = new ContentValues();
		insertValues.put("search_id", search_id);
		insertValues.put("search_type", SearchHistoryDbAdapter.SEARCH_TYPE_MUSIC);
		insertValues.put("audio_type", 1);
		insertValues.put("audio_filepath", musicSearch.getFilename());
		insertValues.put("audio_frequency", musicSearch.getSampleFrequency());
		insertValues.put("search_status", SearchHistoryDbAdapter.SEARCH_STATUS_PENDING);
		db.createRow(insertValues);

		reInit();
	}

	/**
	 * Makes sure the audio is on disk before retrying, clears the error flag so that a response is
	 * accepted again, and starts a fresh timeout that can abort the retry and show the dialog
	 * again.
	 */
	private void retryPendingSearch() {
		if (musicSearch.getFilename() == null) {
			Date d = new Date();
			musicSearch.saveAudioToFile("search_audio_" + d.getTime());
		}

		musicSearch.retry();

		musicSearchErrored = false;

		MusicSearchTimeoutThread t = new MusicSearchTimeoutThread(this, music_search_timeout, musicSearch, musicSearch.getKey());
		t.start();
	}

	/**
	 * Returns the screen to idle: ends the meter thread, hides the recording area and spinner,
	 * refills the pie, unmasks the body and gives focus back to the start button. It does not stop
	 * musicSearch itself.
	 */
	private void reInit() {
		if (progress_meter_animation_thread != null) {
			progress_meter_animation_thread.interrupt();
		}

		// Any exception from checking or closing the client is swallowed, so the UI reset below
		// always runs.
		try {
			if (client.isConnected()) {
				client.finish();
				client.close();
			}
		} catch(Exception e) {
			//Nothing to stop
		}
		unmaskBody();

		recordingProgressContainer.setOnClickListener(null);

		statusText.setText(getResources().getString(R.string.listening));

		recordingProgressContainer.setVisibility(View.GONE);
		startButton.setVisibility(View.VISIBLE);

		if (searchInProgressView != null) {
			searchInProgressView.setVisibility(View.GONE);
		}

		if (recordingProgressView != null) {
			recordingProgressView.goToStart(false);
		}

		// Enable the text search button
		textSearchButton.setClickable(true);

		startButton.requestFocus();
	}

	private void maskBody() {
		bodyMask.setVisibility(View.VISIBLE);
		// ensure the bodyMask is on top
		bodyMask.bringToFront();
	}

	private void unmaskBody() {
		bodyMask.setVisibility(View.GONE);
	}

	/**
	 * With exit true the dialog has no later button. Update logs the choice, opens the URL with
	 * ACTION_VIEW and finishes this activity; later logs a cancel and only dismisses.
	 */
	private void showUpdateDialog(boolean exit, String message, final String url) {

		updateDialogBuilder = new AlertDialog.Builder(this)
			.setTitle(R.string.update_midomi)
			.setMessage(message)
			.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					APIObject o = new APIObject();
					o.setMethod("exit");
					o.setParam("type", "update");
					o.setParam("url", url);
					o.sendAsync();

					Uri uri = Uri.parse(url);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);

					finish();
				}
			});

		if (!exit) {
			updateDialogBuilder.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					APIObject o = new APIObject();
					o.setMethod("cancel");
					o.setParam("type", "update");
					o.sendAsync();

					dialog.dismiss();
				}
			});
		}

		updateDialog = updateDialogBuilder.show();
	}

	@Override
	public void onStop() {
		// The exit thread checks Registry after half a second and aborts only if the flag under
		// this activity's key is false. reInit resets the view right away.
		super.onStop();
		
		//Stop the recorders from a separate thread

		stopRecordersOnExitThread.start();
		
		//Reset view
		reInit();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Interrupting ends the meter loop. onResume starts a new one for a search still
		// recording, as continueMusicSearch does for a new instance.
		if (progress_meter_animation_thread != null) {
			// Clearing the field lets onResume tell that the meter needs a new thread.
			progress_meter_animation_thread.interrupt();
			progress_meter_animation_thread = null;
		}

		if (pendingSearchDialog != null && pendingSearchDialog.isShowing())
		{
			pendingSearchDialog.dismiss();
		}

		if (saySearchFailDialog != null && saySearchFailDialog.isShowing())
		{
			saySearchFailDialog.dismiss();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// A Thread can be started only once, so each resume makes a new exit thread for the next
		// onStop.
		stopRecordersOnExitThread = new StopRecordersOnExitThread(this, activityKey);

		// onPause interrupted the meter thread: a search still recording gets a new one.
		if (musicSearch.getState() == MusicSearch.STATE_STARTED && recordingProgressView != null && progress_meter_animation_thread == null) {
			animateProgressMeter();
		}
	}

	/**
	 * Holds the activity weakly, so a stopped activity can still be collected while the thread
	 * sleeps.
	 */
	protected static class StopRecordersOnExitThread extends Thread {
		private WeakReference<midomi> activityRef;
		private String key;

		public StopRecordersOnExitThread(midomi activity, String k) {
			super();
			activityRef = new WeakReference<midomi>(activity);
			key = k;
		}

		@Override
		public void run() {

			try {
				Thread.sleep(500);
				// A null value under the key, or a collected activity, throws
				// NullPointerException, which the catch below swallows, so nothing is aborted in
				// those cases.
				if (!(Boolean) Registry.get(key)) {
					final midomi activity = activityRef.get();
					activity.handler.post(new Runnable() {
						public void run() {
							// The state is checked again on the main thread just before aborting.
							if(activity.musicSearch.getState() == MusicSearch.STATE_STARTED || activity.musicSearch.getState() == MusicSearch.STATE_SEARCHING) {
								activity.abortMusicSearch();
							}
						}
					});
				}
			} catch (InterruptedException e) {
			} catch (NullPointerException e) {
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false;
		// Back during matching saves the search as pending and then aborts; back during recording
		// only aborts; both then reset the screen. Back when idle sends the task to the background
		// instead of finishing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (musicSearch.getState() == MusicSearch.STATE_STARTED || musicSearch.getState() == MusicSearch.STATE_SEARCHING) {
				if(musicSearch.getState() == MusicSearch.STATE_SEARCHING) {
					savePendingSearch();
					abortMusicSearch();
				} else {
					abortMusicSearch();
				}
				
				reInit();
				
				retval = true;
			} else {
				moveTaskToBack(true);
				retval = true;
			}
		} else {
			// Keys other than back are left to super, which says whether it handled them.
			retval = super.onKeyDown(keyCode, event);
		}

		return retval;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Fills the menu with the home page entries through OptionsMenu; returning true shows it.
		OptionsMenu optionsMenu = new OptionsMenu(this, menu);
		optionsMenu.setHomePageMenu();

		return true;
	}

	@Override
	public void onDestroy() {
		// Stops the call-state callbacks registered in onCreate by passing the same listener with
		// LISTEN_NONE.
		super.onDestroy();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
	}

	private class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				// Ringing or off hook aborts an active recording or match.
				case TelephonyManager.CALL_STATE_RINGING:
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (musicSearch.getState() == MusicSearch.STATE_STARTED || musicSearch.getState() == MusicSearch.STATE_SEARCHING) {
						abortMusicSearch();
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Ten seconds after recording starts, posts the tap-when-done hint if the key still matches
	 * and the search is still recording. An interrupt during the sleep ends the thread without
	 * posting.
	 */
	static class MusicSearchTapWhenDoneThread extends Thread {
		private WeakReference<midomi> activityRef;
		private MusicSearch musicSearch;
		private long key;

		@SuppressWarnings("hiding")
		public MusicSearchTapWhenDoneThread(midomi activity, MusicSearch mMusicSearch, long mKey) {
			super();
			activityRef = new WeakReference<midomi>(activity);
			musicSearch = mMusicSearch;
			key = mKey;
		}

		@Override
		public void run() {
			final midomi activity = activityRef.get();
			try {
				Thread.sleep(10000);
			} catch(InterruptedException e) {
				return;
			}

			if(key == musicSearch.getKey() && musicSearch.getState() == MusicSearch.STATE_STARTED) {
				activity.handler.post(new Runnable() {
					public void run() {
						activity.hintText.setText(activity.getResources().getString(R.string.tap_when_done));
					}
				});
			}
		}
	}

	/**
	 * Sleeps for the timeout, then checks key and state twice, on its own thread and again on the
	 * main thread. The check passes when the search is still matching, or still started during a
	 * retry; the search is then flagged, aborted and offered as pending.
	 */
	static class MusicSearchTimeoutThread extends Thread {
		private WeakReference<midomi> activityRef;
		private int timeout;
		private MusicSearch musicSearch;
		private long key;

		@SuppressWarnings("hiding")
		public MusicSearchTimeoutThread(midomi activity, int mTimeout, MusicSearch mMusicSearch, long mKey) {
			super();
			activityRef = new WeakReference<midomi>(activity);
			timeout = mTimeout;
			musicSearch = mMusicSearch;
			key = mKey;
		}

		@Override
		public void run() {
			final midomi activity = activityRef.get();
			try {
				Thread.sleep(timeout);
			} catch(InterruptedException e) {
				return;
			}

			if(key == musicSearch.getKey() && (musicSearch.getState() == MusicSearch.STATE_SEARCHING || (musicSearch.isRetry() == true && musicSearch.getState() == MusicSearch.STATE_STARTED))) {
				activity.handler.post(new Runnable() {
					public void run() {
						// Checked again on the UI thread: another timeout thread started for the
						// same search may have aborted it already.
						if(key == musicSearch.getKey() && (musicSearch.getState() == MusicSearch.STATE_SEARCHING || (musicSearch.isRetry() == true && musicSearch.getState() == MusicSearch.STATE_STARTED))) {
							activity.musicSearchErrored = true;
							activity.abortMusicSearch();
							activity.showPendingSearchDialog();
						}
					}
				});
			}
		}
	}

	/**
	 * Draws a dark pie over the timer background, from startAngle for sweepAngle degrees. ArcShape
	 * angles start at 3 o'clock and run clockwise, so -90 is 12 o'clock and 270 reaches 12 o'clock
	 * again after a full turn.
	 */
	private class RecordingProgressView extends View {

		public final int initStartAngle = -90;
		public int startAngle = initStartAngle;
		public final int initSweepAngle = 360;
		public int sweepAngle = initSweepAngle;
		public int stopAngle = 270;
		public int width = recordingCircleDiameter;
		public int height = recordingCircleDiameter;
		public ShapeDrawable pie;
		public boolean stopped = false;
		
		public int degreesToSpan;
		
		public int markerAngle;
		public ArcShape arcMarker;
		
		public RecordingProgressView(Context ctx) {
			super(ctx);
			setFocusable(true);
			
			// degreesToSpan is 270 - (-90) = 360. With the defaults, markerAngle is 1000 / 18000 *
			// 360 - 90 = -70.
			degreesToSpan = stopAngle - initStartAngle;
			markerAngle = (int)((min_recording_time / (float) max_recording_time) * degreesToSpan + initStartAngle);

			arcMarker = new ArcShape(markerAngle, 2.0f);
			
			// The pie is cached in the shared staticDrawables map, so every instance draws with
			// the same ShapeDrawable and sets its own shape before each draw.
			if(MidomiActivity.staticDrawables.containsKey("recording_progress_view_pie")) {
				pie = (ShapeDrawable) MidomiActivity.staticDrawables.get("recording_progress_view_pie");
			} else {
				pie = new ShapeDrawable(new ArcShape(startAngle, sweepAngle));
				pie.getPaint().setARGB(254, 20, 18, 22);
				
				MidomiActivity.staticDrawables.put("recording_progress_view_pie", pie);
			}
			
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Inset 20 px on each side: in a 132 px view the pie spans 20 to 112, which is 92 px
			// across.
			pie.setShape(new ArcShape(startAngle, sweepAngle));
			pie.setBounds(20, 20, width - 20, height - 20);
			pie.draw(canvas);
		}

		public void animateToEnd() {

		}

		public void goToEnd(boolean redraw) {
			// goToEnd leaves nothing covered, and goToStart covers the full circle. With redraw
			// false, only the angles change, for the next draw.
			startAngle = stopAngle;
			sweepAngle = 0;

			if (redraw) invalidate();
		}

		public void goToStart(boolean redraw) {
			startAngle = initStartAngle;
			sweepAngle = initSweepAngle;

			if (redraw) invalidate();
		}
	}

	/**
	 * Created hidden at each start or resume of a search, shown while matching, and hidden again
	 * by reInit.
	 */
	SearchInProgressView searchInProgressView;
	private class SearchInProgressView extends ImageView {

		public BitmapDrawable img;
		public float rotateAngle = 0f;
		public int width = recordingCircleDiameter;
		public int height = recordingCircleDiameter;
		public int radius = recordingCircleDiameter / 2;
		
		/**
		 * Each draw posts this 80 ms later, adding 5 degrees each time. The image turns at 62.5
		 * degrees per second, a full turn in about 5.8 seconds, and the cycle goes on only while
		 * onDraw keeps running.
		 */
		final Runnable refresh = new Runnable() {
			public void run() {
				rotateAngle += 5f;
				invalidate();
			}
		};

		public SearchInProgressView(midomi ctx) {
			super(ctx);
			// Loads the first frame into the shared drawable cache and reads it back from there.
			ctx.loadStaticDrawable("ic_searching_animation_0", R.drawable.ic_searching_animation_0);
			img = (BitmapDrawable) MidomiActivity.staticDrawables.get("ic_searching_animation_0");
			
			setImageDrawable(img);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Rotates around the center, which is (66, 66) for a 132 px view.
			canvas.rotate(rotateAngle, radius, radius);
			img.draw(canvas);
			
			handler.postDelayed(refresh, 80);
		}

	}
	
}
