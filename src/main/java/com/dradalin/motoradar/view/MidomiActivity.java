package com.dradalin.motoradar.view;

import android.app.Activity;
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
 * Base for the app's plain screens. It shares one database handle through Registry, keeps its
 * audio players across a configuration change, and loads images on a background thread.
 */
public abstract class MidomiActivity extends Activity {
	
	////////////////////////////////////////////////////////////////////
	/////                  MEMBERS & CLASSES
	///////////////////////////////////////////////////////////////////
	
	 
	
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
	 * Static, so every instance of every subclass shares this map and it outlives any single
	 * activity. onDestroy detaches the drawables' callbacks for that reason.
	 */
	protected static HashMap<String, Drawable> staticDrawables = new HashMap<String, Drawable>();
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
	//the activity type is in "from"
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
		// The key is built from the class name, so a new instance of the same subclass sets the
		// same flag. After rotation this lets the new instance set it back to true within the stop
		// thread's 500 ms delay, and playback continues.
		Registry.put(activityKey, true);	
		
		// set stop audio players thread
		stopAudioPlayersOnExitThread = new StopAudioPlayersOnExitThread(this, activityKey);
				
		// audio player registry handling
		Long audioPlayersRegistryKey = (Long) this.getLastNonConfigurationInstance();
		// On a configuration change the previous instance stored its player map in Registry under
		// the Long returned by onRetainNonConfigurationInstance. It is removed here so the entry
		// is taken over only once. With no key, or a stale one, the map starts empty.
		if (audioPlayersRegistryKey != null && Registry.containsKey(audioPlayersRegistryKey)) {
			audioPlayersRegistry = (HashMap<String, AudioPlayer>) Registry.remove(audioPlayersRegistryKey);
		}
		else {
			audioPlayersRegistry = new HashMap<String, AudioPlayer>(); 
		}	
			
		//database handling
		//find if a database already exists and re-use it, else create a new one
		if (!Registry.containsKey("myDatabase") || !Registry.containsKey("mySQLiteDatabase")) {
			// The database is opened once and shared by all activities through Registry. If either
			// entry is missing, both are replaced with a newly opened pair.
			myDatabase = new Database(this.getApplicationContext());
			mySQLiteDatabase = myDatabase.open(); 
			Registry.put("myDatabase", myDatabase);
			Registry.put("mySQLiteDatabase", mySQLiteDatabase);
		}
		else {	
			myDatabase =(Database) Registry.get("myDatabase");
			mySQLiteDatabase = (SQLiteDatabase) Registry.get("mySQLiteDatabase");				
		}

		// Enabled only after the database is set, because loadImageAsync reads the image cache
		// through getDatabase().
		allowImageLoading = true;	
		
		//check the type of the intent
		Bundle b = this.getIntent().getExtras();
		// When the extra is absent, "from" keeps its default of "".
		if (b != null && b.containsKey("from")) {
			from = b.getString("from");			
		}
		
		//register the application context (which never changes) to cope with context errors
		Registry.put("context", this.getApplicationContext());
		
		//Hack to guess the current orientation (portrait or landscape)
		Display d = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The screen is stored as portrait when it is at least as high as it is wide, and as
		// landscape otherwise, whatever its rotation.
		if (d.getWidth() <= d.getHeight()) { // if portrait
			Registry.put("landscape", false);
		}
		else {//else landscape
			Registry.put("landscape", true);			
		}
	}
	
	/**
	 * Sets the visibility flag back to true so that a stop thread still sleeping from onStop
	 * leaves the players playing. A new thread is needed because the one started in onStop cannot
	 * be started again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Registry.put(activityKey, true);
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
		// Stores the player map in Registry and hands only its key to the next instance, which
		// removes the map in onCreate.
		return new Long(Registry.put(audioPlayersRegistry)); 
	}
	
	/**
	 * The flag is turned off first so that no new loads are queued. The queue is then emptied and
	 * the worker is interrupted, which makes it return from poll() or after its current image, and
	 * let go, so the first load after onResume starts a new one.
	 */
	@Override
	public void onPause() {
		super.onPause();
		//stop potentially running threads
		allowImageLoading = false;		
		try {imagesLoadQueue.clear();} catch (Exception e) {}
		if (loadImageThread != null && loadImageThread.isAlive()) loadImageThread.interrupt();				
		loadImageThread = null;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		//stop audio players if the activity is stopped 
		Registry.put(activityKey, false);
		// start() on a thread that has already run throws. The catch ignores that, for example
		// when onStop runs twice without an onResume in between.
		if (stopAudioPlayersOnExitThread != null && !stopAudioPlayersOnExitThread.isAlive()) {
			try {stopAudioPlayersOnExitThread.start();} catch (Exception e) {}
		}
	}
	
	/**
	 * Called when the activity is destroyed
	 * 
	 * Avoid leaks caused by staticDrawables
	 */
	@Override
	public void onDestroy ()
	{
		super.onDestroy();
		Iterator<String> ite = staticDrawables.keySet().iterator();
		while(ite.hasNext()) {		
			// Drawables in the static map outlive this activity. Setting the callback to null
			// stops them from pointing at this activity's views.
			staticDrawables.get(ite.next()).setCallback(null);	 	
		}
	}

	
	/**
	* Detect pressing "Back" ("Return") key : if a music is currently playing, stop it and consume the key
	*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops only the first playing player found and consumes the key. When nothing is
		// playing, the default Back handling runs.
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
		// The player is built on the application context. Its play-init listener stops every other
		// registered player, so at most one plays at a time. A player already stored under the
		// same key is replaced in the map without being stopped.
		AudioPlayer audioPlayer = new AudioPlayer(this.getApplicationContext(), uri);
		audioPlayer.setOnPlayInitListener(new AudioPlayer.OnPlayInitListener() {
			@Override
			public void onPlayInit(AudioPlayer player) {			 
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
		AudioPlayer ap = new AudioPlayer(this.getApplicationContext(), filename, filetype);
		ap.setOnPlayInitListener(new AudioPlayer.OnPlayInitListener() {
			@Override
			public void onPlayInit(AudioPlayer player) {			 
				stopAllOtherAudioPlayers(player);
			}
		});
		this.audioPlayersRegistry.put(key, ap);
		return ap;
	}
	
	/**
	 * Get an audio player
	 * @param key the key of the audio player to retrieve
	 * @return the audio player associated with the asked key
	 */
	protected AudioPlayer getAudioPlayer(String key) {
		// Returns null for a key that was never registered.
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
			
			// Players are compared with equals(), so only the one that just started is spared.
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
		 * A weak reference lets the activity be collected while this thread sleeps. wref.get()
		 * then returns null, and the resulting NullPointerException is caught.
		 */
		private WeakReference<MidomiActivity> wref;
		private String key;
		
		public StopAudioPlayersOnExitThread(MidomiActivity activity, String k) {
			this.wref = new WeakReference<MidomiActivity>(activity);
			this.key = k;
		}
		
		@Override
		public void run() {
			try {
				//wait 500 ms and call a runnable that stops audio players
				//stop players only if the activity has not been resumed meanwhile
				Thread.sleep(500);
				// If Registry has no value for the key, unboxing throws a NullPointerException. It
				// is caught and no player is stopped.
				if (!(Boolean) Registry.get(key)) {					
					MidomiActivity activity = wref.get();
					// Posted through the handler so the players are stopped on the UI thread. The
					// handler was created when the activity was constructed.
					activity.handler.post(activity.stopAllAudioPlayersRunnable);
				}
			}
			catch(InterruptedException e) {
			}  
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
	////                 DATABASE HANDLING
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
			
			// On a cache hit the bitmap is set at once, and any loading animation still on the
			// view is cleared.
			if (ImageCache.getInstance(getDatabase()).containsKey(url)) {
				v.clearAnimation();
				v.setImageBitmap(ImageCache.getInstance(getDatabase()).get(url));
			}
			else {			
				Object[] arr = new Object[2];  //format : url, view
				arr[0] = url;
				arr[1] = v;
				// offer() on this unbounded queue always succeeds. A worker is started only when
				// none is alive. An idle worker exits after 300 ms and lets go of loadImageThread
				// under this method's lock, so a later call starts a new one.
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
				// On a cache hit, no loading drawable or animation is shown.
				this.loadImageAsync(url,v);
			}
			else {
				//set loading when not already in cache				
				v.setImageDrawable(loadingDrawable != null ? loadingDrawable : this.getResources().getDrawable(R.drawable.loading_image));
				//rotating animation
				RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			        // One full turn every 2000 ms, repeated forever, at a constant 180 degrees per
			        // second. The worker's setImage clears it.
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
		private WeakReference<MidomiActivity> wref;
		
		public LoadImageThread(MidomiActivity activity) {
			this.wref = new WeakReference<MidomiActivity>(activity);
		}
		
		@Override
		public void run() {
			// The activity is read once. If it is already gone, poll() throws a
			// NullPointerException and the thread returns.
			MidomiActivity activity = wref.get();
			Object[] arr;
			while (!isInterrupted()) {
				//wait on a blocking queue : if timeout is reached, return from run()
				try { 
					// Waits up to 300 ms for a request. After that idle time the thread ends.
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
				// The cache lookup, and any loading it does, runs on this worker thread rather
				// than the UI thread.
				b = ImageCache.getInstance(activity.getDatabase()).get(imageUrl);
				setImage(b, imageView);						
			}
		}
		
		/**
		 * Views may only be changed on the UI thread, so the bitmap is set through runOnUiThread.
		 */
		private void setImage(final Bitmap bitmap, final ImageView view) {
			//returns potentially a null reference
			MidomiActivity activity = wref.get();
			//run the UI-bound stuff
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.clearAnimation();
					view.setImageBitmap(bitmap);					
				}
			});
		}
	}
	
	//////////////////////////////////////////////////////
	////            DRAWABLE HANDLING
	////////////////////////////////////////////////////////////////////
	
	/**
	 * Loads a drawable from a resource into a static hashmap to reuse it
	 * @param name hashmap name of the drawable
	 * @param resId resource id of the drawable
	 */
	protected void loadStaticDrawable(String name, int resId) {
		// The first drawable stored under a name is kept. A later call with the same name and a
		// different resId returns the earlier drawable.
		if (!staticDrawables.containsKey(name)) {			   
			staticDrawables.put(name, this.getResources().getDrawable(resId));							
		}
	}
	
	/**
	 * Get a drawable from its name
	 * @param name hashmap name of the drawable
	 * @param resId resource id of the drawable
	 * @return the static drawable
	 */
	protected Drawable getLocalDrawable(String name, int resId) {
		this.loadStaticDrawable(name, resId);
		return staticDrawables.get(name);		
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
					MidomiActivity.this.startActivity(i);					
				}
			});
		}
	}
}
