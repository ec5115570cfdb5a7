package com.dradalin.motoradar.view;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.dradalin.motoradar.ImageCache;
import com.dradalin.motoradar.R;
import com.dradalin.motoradar.Registry;
import com.dradalin.motoradar.audio.AudioPlayer;
import com.dradalin.motoradar.db.Database;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * List-based copy of MidomiActivity. It shares the database through Registry, keeps its audio
 * players across configuration changes, and loads images on a background thread.
 */
public abstract class MidomiListActivity extends ListActivity {
	
	////////////////////////////////////////////////////////////////////
	/////                  MEMBERS & CLASSES
	////////////////////////////////////////////////////////////////////
	
	//HANDLER
	/** A handler doing every magic on his children's threads */ 
	protected Handler handler = new Handler();
	
	//DATABASE
	private Database myDatabase;
	private SQLiteDatabase mySQLiteDatabase;
	
	 
	//IMAGE LOAD
	protected LoadImageThread loadImageThread;
	/**
	 * Each entry is a two-element array {url, ImageView}. LoadImageThread takes entries from here,
	 * and onPause clears it.
	 */
	protected LinkedBlockingQueue<Object[]> imagesLoadQueue = new LinkedBlockingQueue<Object[]>();
	/**
	 * loadImageAsync only does work while this is true. That is from onCreate or onResume until
	 * onPause.
	 */
	protected boolean allowImageLoading = false;
	
	//AUDIO PLAYERS REGISTRY
	protected HashMap<String, AudioPlayer> audioPlayersRegistry;	
	/**
	 * A Thread can be started only once, so onResume replaces this with a fresh one for the next
	 * onStop.
	 */
	protected StopAudioPlayersOnExitThread stopAudioPlayersOnExitThread;
	protected String activityKey;
	
	protected String from = "";
	 
	
	////////////////////////////////////////////////////////////////////
	////                  OVERRIDED METHODS
	///////////////////////////////////////////////////////////////////
	
	
	/**
	 * On Create :
	 * 
	 * - Initializes the registered audio players map 
	 * - Manage state change (eg. screen rotation... )
	 * - Open the database and register it 
	 * - Get the type of the activity that started this one
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set type of the activity
		activityKey = "activity_"+this.getClass().getName();		
		// The key comes from the class name, so a new instance of the same subclass after rotation
		// sets the same flag back to true within the stop thread's 500 ms delay.
		Registry.put(activityKey, true);	
		
		// set stop audio players thread
		stopAudioPlayersOnExitThread = new StopAudioPlayersOnExitThread(this, activityKey);
		
		
		// audio player registry handling
		Long audioPlayersRegistryKey = (Long) this.getLastNonConfigurationInstance();
		// Takes over the player map that the previous instance stored under the key from
		// onRetainNonConfigurationInstance, and removes it from Registry. Otherwise the map starts
		// empty.
		if (audioPlayersRegistryKey != null && Registry.containsKey(audioPlayersRegistryKey)) {
			audioPlayersRegistry = (HashMap<String, AudioPlayer>) Registry.remove(audioPlayersRegistryKey);
		}
		else {
			audioPlayersRegistry = new HashMap<String, AudioPlayer>(); 
		}

				
		//database handling
		//find if a database already exists and re-use it, else create a new one
		if (!Registry.containsKey("myDatabase") || !Registry.containsKey("mySQLiteDatabase")) {
			// Opened once and shared through Registry. If either entry is missing, both are
			// replaced.
			myDatabase = new Database(this.getApplicationContext());
			mySQLiteDatabase = myDatabase.open(); 
			Registry.put("myDatabase", myDatabase);
			Registry.put("mySQLiteDatabase", mySQLiteDatabase);
		}
		else {	
			myDatabase =(Database) Registry.get("myDatabase");
			mySQLiteDatabase = (SQLiteDatabase) Registry.get("mySQLiteDatabase");				
		}
		
		// Enabled only after the database is set, because image loading reads the cache through
		// getDatabase().
		allowImageLoading = true;
		
		//check the type of the intent
		Bundle b = this.getIntent().getExtras();
		if (b != null && b.containsKey("from")) {
			from = b.getString("from");			
		}
		
		//register the application context (which never changes) to cope with context errors
		Registry.put("context", this.getApplicationContext());
		
		//Hack to guess the current orientation (portrait or landscape)
		Display d = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Stored as portrait when the screen is at least as high as it is wide, and as landscape
		// otherwise, whatever its rotation.
		if (d.getWidth() <= d.getHeight()) { // if portrait
			Registry.put("landscape", false);
		}
		else {//else landscape
			Registry.put("landscape", true);			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Registry.put(activityKey, true);
		// A fresh thread is needed because a started one cannot be restarted. Setting the flag
		// lets a sleeping stop thread skip stopping the players.
		stopAudioPlayersOnExitThread = new StopAudioPlayersOnExitThread(this, activityKey);
		Registry.put("context", this.getApplicationContext());
		allowImageLoading = true;
	}
	
	
	////////////////////////////////////////////////////////////////////
	/////                  STATE CHANGE HANDLING 
	////////////////////////////////////////////////////////////////////
	
	/**
	 * On Retain Non Configuration Instance
	 * handle audio players registry
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {      
		// Only the Registry key is handed over. The next onCreate removes the map from Registry.
		return new Long(Registry.put(audioPlayersRegistry)); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The flag is turned off first so that no new loads are queued, then the queue is emptied
		// and the worker is interrupted and let go, so the first load after onResume starts a new
		// one.
		allowImageLoading = false;
		
		//stop potentially running threads		
		try {imagesLoadQueue.clear();} catch (Exception e) {}
		if (loadImageThread != null && loadImageThread.isAlive()) loadImageThread.interrupt();
		loadImageThread = null;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		//stop audio players if the activity is stopped 
		Registry.put(activityKey, false);
		if (stopAudioPlayersOnExitThread != null && !stopAudioPlayersOnExitThread.isAlive()) {
			// start() on an already-run thread throws, and the catch ignores it.
			try {stopAudioPlayersOnExitThread.start();} catch (Exception e) {}
		}
	}
	 
	
	
	/**
	* Detect pressing "Back" ("Return") key : if a music is currently playing, stop it and consume the key
	*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops only the first playing player and consumes the key. Otherwise the default
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			Collection<AudioPlayer> c = audioPlayersRegistry.values();
			//iterate
			Iterator<AudioPlayer> itr = c.iterator();			 
			AudioPlayer audioPlayer;
			while (itr.hasNext()) { 
				audioPlayer = itr.next();
				
				if (audioPlayer != null && audioPlayer.isPlaying()) {
					audioPlayer.stop();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	 
	////////////////////////////////////////////////////////
	//////            AUDIO PLAYERS HANDLING
	///////////////////////////////////////////////////////
	
	/**
	 * Register an audio player
	 * @param key the key to use for this audio player
	 * @param uri the uri of the file to play with this player 
	 * @return the audio player created
	 */
	protected AudioPlayer registerAudioPlayer(String key, Uri uri) {
		AudioPlayer audioPlayer = new AudioPlayer(this, uri);
		audioPlayer.setOnPlayInitListener(new AudioPlayer.OnPlayInitListener() {
			@Override
			public void onPlayInit(AudioPlayer player) {			 
				// Starting this player stops every other registered player.
				stopAllOtherAudioPlayers(player);
			}
		});
		this.audioPlayersRegistry.put(key, audioPlayer);
		return audioPlayer;
	}
	
	/**
	 * Register an audio player
	 * @param key the key to use for this audio player
	 * @param filename file name of media 
	 * @param filetype type of media file
	 * @return the audio player created
	 */
	protected AudioPlayer registerAudioPlayer(String key, String filename, int filetype) {
		// No play-init listener is set here, so starting this player leaves the others playing.
		AudioPlayer ap = new AudioPlayer(this, filename, filetype);
		this.audioPlayersRegistry.put(key, ap);
		return ap;
	}
	
	/**
	 * Get an audio player
	 * @param key the key of the audio player to retrieve
	 * @return the audio player associated with the asked key
	 */
	protected AudioPlayer getAudioPlayer(String key) {
		// Returns null for an unknown key.
		if (this.audioPlayersRegistry.containsKey(key)) {
			return this.audioPlayersRegistry.get(key);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Stop all audio players
	 */
	protected void stopAllAudioPlayers() {
		Collection<AudioPlayer> c = audioPlayersRegistry.values();
		Iterator<AudioPlayer> itr = c.iterator();
		
		AudioPlayer audioPlayer;
		while (itr.hasNext()) { 
			audioPlayer = itr.next();
			
			if (audioPlayer != null) {
				audioPlayer.stop();
			}
		}
	}
	
	/**
	 * Stop all audio players but the one asked
	 * @param playerToIgnore
	 */
	protected void stopAllOtherAudioPlayers(AudioPlayer playerToIgnore) {
		Collection<AudioPlayer> c = audioPlayersRegistry.values();
		Iterator<AudioPlayer> itr = c.iterator();
		
		AudioPlayer audioPlayer;
		while (itr.hasNext()) { 
			audioPlayer = itr.next();
			
			if (audioPlayer != null && !audioPlayer.equals(playerToIgnore)) {
				audioPlayer.stop();
			}
		}
	}
	
	/**
	 * An inner class running out of the UI Thread to stop audio players when the application exits normally
	 */
	protected static class StopAudioPlayersOnExitThread extends Thread {
		
		/**
		 * A weak reference lets the activity be collected while this sleeps. A null result ends in
		 * a caught NullPointerException.
		 */
		private WeakReference<MidomiListActivity> wref;
		private String key;
		
		public StopAudioPlayersOnExitThread(MidomiListActivity activity, String k) {
			this.wref = new WeakReference<MidomiListActivity>(activity);
			this.key = k;
		}
		
		@Override
		public void run() {
			try {
				//wait 500 ms and call a runnable that stops audio players
				//stop players only if the activity has not been resumed meanwhile
				Thread.sleep(500);
				// A missing Registry value fails on unboxing; the exception is caught and nothing
				// is stopped.
				if (!(Boolean) Registry.get(key)) {					
					MidomiListActivity activity = wref.get();
					// Posted so the players are stopped on the UI thread.
					activity.handler.post(activity.stopAllAudioPlayersRunnable);
				}
			}
			catch(InterruptedException e) {}  
			catch (NullPointerException e) {				
			}
		}
	};
		
	/**
	 * Runnable to stop all audio players at application's exit
	 */
	protected Runnable stopAllAudioPlayersRunnable = new Runnable() {
		@Override
		public void run() {
			stopAllAudioPlayers();
		}
	};
	
	
	/////////////////////////////////////////////////////////////
	////               DATABASE HANDLING
	///////////////////////////////////////////////////////////////		
	
	public SQLiteDatabase getDatabase() {
		return mySQLiteDatabase;
	}
	
	////////////////////////////////////////////////////////////////////////
	/////                  IMAGE HANDLING 
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Loads an image from an URL and asynchronously load it to an ImageView
	 * @param url url of the image
	 * @param v view to display the image
	 */
	protected synchronized void loadImageAsync(String url, ImageView v) {
		if (this.allowImageLoading) {		
			// The view is tagged with the last URL asked for it, so an older load still under
			// way for a reused row view leaves it alone.
			v.setTag(url);
			
			// On a cache hit the bitmap is set at once and any loading animation is cleared.
			if (ImageCache.getInstance(getDatabase()).containsKey(url)) {
				v.clearAnimation();
				v.setImageBitmap(ImageCache.getInstance(getDatabase()).get(url));
			}
			else {			
				Object[] arr = {url, v};
				// The unbounded queue always accepts the entry. A worker is started only when none
				// is alive, and it exits after 300 ms idle, letting go of loadImageThread under
				// this method's lock.
				this.imagesLoadQueue.offer(arr); 
				if (this.loadImageThread == null || !this.loadImageThread.isAlive()) {
					this.loadImageThread = new LoadImageThread(this);
					this.loadImageThread.start();			
				}
			}
		}		
	} 
	
	/**
	 * Show the loading drawable in "v" and start a rotation animation.
	 * Then, launch image load :
	 * - if already in cache, display it with no animation
	 * - if not in cache, load it in the background and display it when ready
	 * @param url url of the image
	 * @param v view to display the image
	 * @param loadingDrawable the drawable to show while loading
	 */
	protected synchronized void loadImageAsync(String url, ImageView v, Drawable loadingDrawable) {
		if (this.allowImageLoading) {		
			
			if (ImageCache.getInstance(getDatabase()).containsKey(url)) {
				this.loadImageAsync(url,v);
			}
			else {	
				//set loading when not already in cache		 		
				v.setImageDrawable(loadingDrawable != null ? loadingDrawable : this.getResources().getDrawable(R.drawable.loading_image));
				RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			        // One turn per 2000 ms, forever, at a linear 180 degrees per second, until
			        // setImage clears it.
			        animation.setDuration(2000);
			        animation.setRepeatCount(Animation.INFINITE);
			        animation.setInterpolator(new LinearInterpolator());
			        v.startAnimation(animation);			
				//and then load async
			    this.loadImageAsync(url, v);
			 } 
		}		
	} 
	
	
	/**
	 * An inner class running out of the UI Thread to load image and process the images load queue
	 */
	protected static class LoadImageThread extends Thread {
		
		String imageUrl;
		ImageView imageView;
		Bitmap b;
		BitmapDrawable bd;
		Iterator<ImageView> it;
		private WeakReference<MidomiListActivity> wref;
		
		
		public LoadImageThread(MidomiListActivity activity) {
			this.wref = new WeakReference<MidomiListActivity>(activity);
		}
		
		@Override
		public void run() {
			// The activity is read once. If it is gone, poll() throws a NullPointerException and
			// the thread returns.
			MidomiListActivity activity = wref.get();
			Object[] arr = null;
			
			while (!isInterrupted()) {
				
				try { 
					//wait on a blocking queue : if timeout is reached, return from run()
					arr = activity.imagesLoadQueue.poll(300, TimeUnit.MILLISECONDS);
					if (arr == null) {
						// Checked again under loadImageAsync's lock: a request queued after the
						// poll gave up is taken on the next turn.
						synchronized (activity) {
							if (activity.imagesLoadQueue.isEmpty()) {
								activity.loadImageThread = null;
								return;
							}
						}
						continue;
					}
				} catch (InterruptedException e) {
					return;
				} catch (NullPointerException e) {
					return;
				}
								
				imageUrl = (String) arr[0];
				imageView = (ImageView) arr[1];
				// The cache lookup runs on this worker thread, not the UI thread.
				b = ImageCache.getInstance(activity.getDatabase()).get(imageUrl);
				setImage(b, imageView);							
			}
		}
		
		/**
		 * The view update is posted to the UI thread, because views cannot be changed from this
		 * thread. It is skipped when the view has since been asked for another URL.
		 */
		private void setImage(final Bitmap bitmap, final ImageView view) {
			final String url = imageUrl;
			//returns potentially a null reference
			MidomiListActivity activity = wref.get();
			//run the UI-bound stuff
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (url.equals(view.getTag())) {
						view.clearAnimation();
						view.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
	
	
	///////////////////////////////////////////////////////////////
	/////            SEARCH BUTTON HANDLING
	////////////////////////////////////////////////////////////////////
	
	/**
	 * Set the on click listener for the header quick search button
	 */
	protected void setQuickSearchButton() {			
		ImageView headerSearchButton = (ImageView) this.findViewById(R.id.headerSearchButton);
		if (headerSearchButton != null) {
			headerSearchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					// Starts a new search: the "type" extra is set to "new_search".
					i.setClass(getApplicationContext(), midomi.class);
					i.putExtra("type", "new_search");
					MidomiListActivity.this.startActivity(i);					
				}
			});
		}
	}
}
