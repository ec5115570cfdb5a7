package com.dradalin.motoradar.search;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.dradalin.motoradar.audio.MidomiAudioSearchRecorder;
import com.dradalin.motoradar.db.ApplicationSettings;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * This class is a high-level Say (Voice) Search class.
 * It handles the setup of the recorder and readers/senders.
 * By using this class you don't need to worry about all the
 * little details, just start and stop recording whenever you wish.
 */
public class SaySearch {
	/** INIT State */
	public static final int STATE_INIT = 0;
	/** SEARCHING State */
	public static final int STATE_SEARCHING = 1;
	/** STARTED State */
	public static final int STATE_STARTED = 2;
	/** FINISHED State */
	public static final int STATE_FINISHED = 3;
	/** ABORTED State */
	public static final int STATE_ABORTED = 4;
	
	
	private Context context = null;
	private MidomiAudioSearchRecorder recorder = null;
	
	
	/** The callback that will run when the response is received
	 * Returns the xml string */
	public OnResponseListener onResponseListener = null;
	
	/** The callback that will run when the onVolume event is called
	 * Returns the volume */
	public OnVolumeListener onVolumeListener = null;
	
	/** The callback that will run if an error occurs */
	public OnErrorListener onErrorListener = null;
	
	/** The callback that will run if the voice search
	 * reaches its maximum length of 5 seconds while still
	 * recording.  If this callback is used, it is strongly
	 * encouraged that the voice search is stopped at this point.
	 */
	public OnMaxLengthListener onMaxLengthListener = null;
	
	
	private VolumeThread volumeThread = null;
	private int volume;
	
	
	/**
	 * At 100 ms the volume is reported about 10 times a second.
	 */
	private int volumeRefreshDelay = 100;
	
	
	private Handler handler = new Handler();
	
	/**
	 * These constants differ numerically from MusicSearch: here SEARCHING is 1 and STARTED is 2.
	 * Compare states by name, not by value.
	 */
	private int state = STATE_INIT;
	private long key;
	
	/**
	 * Set in start(); read only by MaxLengthThread.
	 */
	SaySearch myObj;
	
	/**
	 * Main constructor.
	 * @param context The context that SaySearch should operate within.
	 */
	public SaySearch(Context context) {
		this.context = context;
		
		// Setup URI:
		URI uri = null;
		try {
			uri = new URI(new ApplicationSettings().getString("say_url", "http://say.songfinder.example:443/v2/") + "?" +
				"method=search&type=saying&catalog=all&rate=16000&from=search");
		} catch (URISyntaxException e) {
			// On failure the object is left with recorder null and no listeners registered.
			return;
		}

		recorder = new MidomiAudioSearchRecorder(this.context, uri);
		
		// Capture HTTP response:
		recorder.setOnHttpResponseListener(new MidomiAudioSearchRecorder.OnHttpResponseListener() {
			public void onHttpResponse(MidomiAudioSearchRecorder recorder,
					String xml) {	
				// Unlike MusicSearch, recording is not stopped here. The state becomes FINISHED
				// even if stop() was never called, which also cancels any pending max-length
				// callback.
				state = STATE_FINISHED;
				onResponse(xml);
			}
		});
		
		// Capture Transmit Error:
		recorder.setOnTransmitErrorListener(new MidomiAudioSearchRecorder.OnTransmitErrorListener() {
			public void onTransmitError(MidomiAudioSearchRecorder r) {
				onError();
			}
		});
	}
	
	/**
	 * Starts the voice search process.
	 * This method will start recording and streaming at the same time.
	 * You can choose to stop recording whenever you like.  The voice
	 * search will continue until a response is received, or an error occurs.
	 * Don't forget to call stop() or abort() to prevent memory leaks.
	 */
    public void start() {
    	// Start recording and streaming:
        recorder.startRecordingAndStreaming();
        
        // Start volume thread:
        volumeThread = new VolumeThread();
        volumeThread.start();
        
        state = STATE_STARTED;
        
        // Create unique key for this search:
        key = SystemClock.uptimeMillis();
        
        // This must be set before the timer starts, because MaxLengthThread reads the state
        // through myObj.
        myObj = this;
        
        // Create a Max Length Thread
        // Max 5 Seconds for Say Search = 5000ms
        MaxLengthThread mlt = new MaxLengthThread(5000, getKey());
        mlt.start();
    }
    
    /**
     * Stops a recording if in progress.
     * The response listener will be called once the response is received
     * and all streaming has completed.  This stop() method sets the state
     * to SEARCHING, it will be set to FINISHED after/when the response is received.
     */
    public void stop() {    	
    	// Stop recording:
    	recorder.stopRecording();
		
		// Stop volume thread:
		if (volumeThread != null) {
		    // Only sets a flag. One more volume callback may still arrive after this returns.
		    volumeThread.finish();
		}
		 
		// Set the state to waiting:
		state = STATE_SEARCHING;
    }
    
    /**
     * Abort the voice search process.
     * This method will immediately abort recording and the network connection (if in use).
     */
    public void abort() {
    	// Abort everything currently happening:
    	recorder.abort();
        
        // Stop volume thread:
        if (volumeThread != null) {
            volumeThread.finish();
        }
        
        // Set the state to aborted:
        state = STATE_ABORTED;
    }
    

    /**
     * @return The current state of the SaySearch object.
     */
    public int getState() {
    	return state;
    }
    
    /**
     * @return The current refresh delay in milliseconds.
     */
    public int getVolumeRefreshDelay() {
    	return volumeRefreshDelay;
    }
    
    /**
     * @return The length of time since the SaySearch has started in milliseconds.
     */
    public long getElapsedTotalTime() {
		return SystemClock.uptimeMillis() - recorder.getRecordingStartTime();
    }
    
    /**
     * @return The unique key to this voice search instance.
     */
    public long getKey() {
    	return this.key;
    }
    
    
    /** This interface is called after a response is received from the server */
    public interface OnResponseListener {
    	/**
    	 * This method will be called after a response was received from the
    	 * voice server.  An XML string will be returned with the results.
    	 * @param xml The XML response from the server
    	 */
    	public void onResponse(String xml);
    }
    /** Set the callback that will run when the response is received
     * @param l The OnResponseListener whose onResponse() method will be called
     *          when a response for this search is received.
     */
    public void setOnResponseListener(OnResponseListener l) {
    	onResponseListener = l;
    }
	private void onResponse(String xml) {		
		if (onResponseListener != null) {
			onResponseListener.onResponse(xml);
		}
	}


	/** This interface is called if an error occurs */
    public interface OnErrorListener {
    	/**
    	 * This method is called if this voice search
    	 * encounters an error.
    	 */
    	public void onError();
    }
    /** Set the callback that will run when an error occurs
     * @param l The OnErrorListener whose onError() method will be called
     *          when there's an error in this voice search.
     */
	public void setOnErrorListener(OnErrorListener l) {
		this.onErrorListener = l;
	}
	private void onError() {
		if (onErrorListener != null) {
			onErrorListener.onError();
		}
	}


	/** This interface is called after a volume event occurs */
    public interface OnVolumeListener {
    	/**
    	 * This method is called after the volume has changed.
    	 * @param volume The current volume.
    	 */
        public void onVolume(int volume);
    }
    /** Set the callback that will run when the onVolume event is called
     * @param l The OnVolumeListener whose onVolume() method will be called
     *          whenever the current volume changes.
     */
    public void setOnVolumeListener(OnVolumeListener l) {
    	onVolumeListener = l;
    }
	private void onVolume() {
		if (onVolumeListener != null) {
			onVolumeListener.onVolume(volume);
		}
	}
	
	/** This interface is called if the voice search reaches the maximum length. */
	public interface OnMaxLengthListener {
		/** This method is called when the max voice search length has been reached. */
		public void onMaxLength();
	}
	/**
	 * Set the callback to be run if this voice search reaches the maximum length.
	 * @param l The OnMaxLengthListener whose onMaxLength() method will be called
	 *          when the maxlength of this voice search is reached.
	 */
	public void setOnMaxLengthListener(OnMaxLengthListener l) {
		onMaxLengthListener = l;
	}
    
    private class VolumeThread extends Thread {
        private volatile boolean finished = false;
        
        /** Polls the volume repeatedly based on the volumeRefreshDelay. */
        public void run() {
            try {
            	// Only the finished flag is checked. An interrupt ends the loop only if it arrives
            	// during the sleep.
            	while (!finished) {	            	
	                // Get the current volume: 
	                volume = recorder.getVolume();
	                
	                // Call the volume event:
	                handler.post(onVolumeRunnable);
	                
	                // Sleep for a few ticks:
	                Thread.sleep(volumeRefreshDelay);
            	}
            } catch (InterruptedException e) {
            }
        }
        
        /** Tell the thread to break out of its loop. */
        public void finish() {
            finished = true;
        }
    }
    
    private final Runnable onVolumeRunnable = new Runnable() {
        public void run() {
            onVolume();
        }
    };
    
    private class MaxLengthThread extends Thread {
    	private int maxLength = 0;
    	private long startingKey;
    	public MaxLengthThread(int maxLength, long startingKey) {
    		this.maxLength = maxLength;
    		this.startingKey = startingKey;
    	}
    	public void run() {
    		try {
    			// An interrupt only shortens the wait. The state and key check below still decides
    			// whether to notify.
    			Thread.sleep(maxLength);
    		} catch (InterruptedException e) {}
    		// Only notify if the same search is still recording:
    		if (myObj.getState() == STATE_STARTED && getKey() == startingKey) {
	    		// Posted to the handler so the listener runs on the thread that built this object,
	    		// not on the timer thread.
	    		handler.post(new Runnable() {
					public void run() {
						if (onMaxLengthListener != null) {
							onMaxLengthListener.onMaxLength();
						}
					}
	    		});
    		}
    	}
    }
}
