package com.dradalin.motoradar.search;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.audio.MidomiAudioSearchRecorder;
import com.dradalin.motoradar.db.ApplicationSettings;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * This class is a high-level Music Search class.
 * It handles the setup of the recorder and readers/senders.
 * By using this class you don't need to worry about all the
 * little details, just start and stop recording whenever you wish.
 */
public class MusicSearch {
	/** INIT State */
	public static final int STATE_INIT = 0;
	/** STARTED State */
	public static final int STATE_STARTED = 1;
	/** SEARCHING State */
	public static final int STATE_SEARCHING = 2;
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
	
	
	private VolumeThread volumeThread;
	private int volume;
	
	
	private int volumeRefreshDelay = 200;
	
	
	/**
	 * Handler() binds to the Looper of the thread that builds this object, so volume callbacks run
	 * on that thread. The constructor must be called on a thread that has a Looper.
	 */
	private Handler handler = new Handler();
	
	private int state = STATE_INIT;
	private String filename = null;
	private boolean isRetry = false;
	private long key;
	
	/**
	 * Main constructor.
	 * @param context The context that MusicSearch should operate within.
	 */
	public MusicSearch(Context context) {
		this.context = context;
		
		// Setup URI:
		URI uri = null;
		try {
			uri = new URI(new ApplicationSettings().getString("search_url", "http://search.songfinder.example:443/v2/") + "?" +
				"method=search&type=identify");
		} catch (URISyntaxException e) {
			// If the URI cannot be built, the constructor returns with recorder still null and no
			// listeners registered.
			return;
		}

		recorder = new MidomiAudioSearchRecorder(this.context, uri);
		
		// Capture HTTP response:
		recorder.setOnHttpResponseListener(new MidomiAudioSearchRecorder.OnHttpResponseListener() {
			public void onHttpResponse(MidomiAudioSearchRecorder recorder,
					String xml) {	
				// A response can arrive while the user is still recording. That case is logged as
				// a "cancel" with the recording length in seconds, then recording and volume
				// polling are stopped.
				if (state == STATE_STARTED) {
					APILog apiLog = new APILog();
					apiLog.setMethod("cancel");
					apiLog.setParam("type", "query");
					apiLog.setParam("format", "results");
					// Milliseconds are divided as a float so the fraction is kept. For example,
					// 3500 ms is logged as "3.5".
					apiLog.setParam("length", String.valueOf((float)getElapsedRecordingTime() / 1000));
					apiLog.sendAsync();
					
					stop();
				}
				// This must come after stop(), because stop() sets SEARCHING and would otherwise
				// overwrite FINISHED.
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
	 * Starts the music search process.
	 * This method will start recording and streaming at the same time.
	 * You can choose to stop recording whenever you like.  The music
	 * search will continue until a response is received, or an error occurs.
	 * Don't forget to call stop(), retry(), or abort() to prevent memory leaks.
	 */
    public void start() {
    	// A new search clears the remembered file. retry() with no argument then does nothing
    	// until saveAudioToFile() or retry(String) sets a file again.
    	isRetry = false;
    	filename = null;
        
    	// Start recording and streaming:
        recorder.startRecordingAndStreaming();
        
        // Start volume thread:
        volumeThread = new VolumeThread();
        // Only the most recent thread is kept in volumeThread, so stop() and abort() finish only
        // that one.
        volumeThread.start();
        
        state = STATE_STARTED;
        
        // Create unique key for this search:
        key = SystemClock.uptimeMillis();
    }
    
    /**
     * Streams a previously recorded audio file.
	 * This method will stream the previously recorded audio within the file.
	 * Use this call to re-submit tagging information to the server without having
	 * to re-record your audio file.
	 * Don't forget to call abort() to prevent memory leaks.
     * @param filename The filename in which to read an audio source from.
     */
    public void retry(String filename) {
    	// Retries stream an existing file and start no volume thread, so no volume callbacks fire
    	// during a retry.
    	isRetry = true;
    	this.filename = filename;
    	
        // Stream previously recorded audio:
        recorder.startStreaming(this.filename);
        
        state = STATE_STARTED;
        
        // Create unique key for this search:
        key = SystemClock.uptimeMillis();
    }
    
    /**
     * Streams previously recorded audio (i.e. resubmit tagging info)
     * Don't forget to call abort() to prevent memory leaks.
     */
    public void retry() {
    	// Without a known file this is a no-op: state, key and isRetry keep their previous values.
    	if (filename == null) {
			return;
		}
    	
    	isRetry = true;
    	
        // Stream previously recorded audio:
        recorder.startStreaming(filename);
        
        state = STATE_STARTED;
        
        // Create unique key for this search:
        key = SystemClock.uptimeMillis();
    }
    
    /**
     * Stops a recording if in progress.
     * The response listener will be called once the response is received
     * and all streaming has completed.  This stop() method sets the state
     * to SEARCHING, it will be set to FINISHED after/when the response is received.
     */
    public void stop() {
    	// Stop recording or a retry:
    	recorder.stopRecording();
		
		// Stop volume thread:
		if (volumeThread != null) {
		    // finish() only sets a flag. The thread exits after its current sleep of up to
		    // volumeRefreshDelay ms, so one more volume callback may still be posted.
		    volumeThread.finish();
		}
		 
		// Set the state to waiting:
		state = STATE_SEARCHING;
    }
    
    /**
     * Abort the music search process.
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
     * Save the current audio file to a location on the disk.
     * This method will cause the recorded audio to be streamed
     * to the user-specified filename.
     * @param filename The file where this method should save the output to.
     */
    public void saveAudioToFile(String filename) {
    	// This is the file that a later retry() with no argument streams from.
    	this.filename = filename;
    	
        // Save audio file:
        recorder.saveAudioToFile(this.filename);
    }
    

    /**
     * @return The current state of the MusicSearch object.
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
     * @return The current filename that's associated with a recording.
     */
    public String getFilename() {
    	return filename;
    }
    
    /**
     * @return The current sampling frequency of the audio recorder.
     */
    public int getSampleFrequency() {
    	return recorder.getSampleFrequency();
    }
    
    /**
     * @return The length of time since the recording has started in milliseconds.
     */
    public long getElapsedRecordingTime() {
    	return recorder.getElapsedRecordingTime();
    }
    
    /**
     * @return The length of time since the MusicSearch has started in milliseconds.
     */
    public long getElapsedTotalTime() {
		return SystemClock.uptimeMillis() - recorder.getRecordingStartTime();
    }    
    
    /**
     * @return True if this search is a retry, false if it is a new search.
     */
    public boolean isRetry() {
    	return isRetry;
    }
    
    /**
     * @return The unique key to this music search instance.
     */
    public long getKey() {
    	return this.key;
    }
    
    
    /** This interface is called after a response is received from the server */
    public interface OnResponseListener {
    	/**
    	 * This method will be called after a response was received from the
    	 * music server.  An XML string will be returned with the results.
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
    	 * This method is called if this music search
    	 * encounters an error.
    	 */
    	public void onError();
    }
    /** Set the callback that will run when an error occurs
     * @param l The OnErrorListener whose onError() method will be called
     *          when there's an error in this music search.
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
    
    /**
     * Polls the recorder every volumeRefreshDelay ms, about 5 times a second at 200 ms, and hands
     * each reading to the handler's thread.
     */
    private class VolumeThread extends Thread {
        private volatile boolean finished = false;
        
        /** Polls the volume repeatedly based on the volumeRefreshDelay. */
        public void run() {
            try {
            	// The loop ends either through finish() or an interrupt. An interrupt during sleep
            	// throws, and the catch ends the thread quietly.
            	while (!finished && !isInterrupted()) {
	            	// Get the current volume: 
	                volume = recorder.getVolume();
	                
	                // Call the volume event:
	                handler.post(onVolumeRunnable);
	                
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
    
    /**
     * One shared runnable is reused for every post, so no object is created per poll.
     */
    private final Runnable onVolumeRunnable = new Runnable() {
        public void run() {
            onVolume();
        }
    };
}
