package com.dradalin.motoradar.search;

import android.os.Handler;
import android.os.SystemClock;

import com.dradalin.motoradar.api.APIArtistTextSearch;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APITrackTextSearch;
import com.dradalin.motoradar.view.MidomiActivity;

/**
 * This class is a high-level Text Search class.
 * It runs an artist search and a track search for the same text
 * and reports both results together once they have been received.
 */
public class TextSearch {
	/** INIT State */
	public static final int STATE_INIT = 0;
	/** STARTED State */
	public static final int STATE_STARTED = 1;
	/** FINISHED State */
	public static final int STATE_FINISHED = 2;
	/** ABORTED State */
	public static final int STATE_ABORTED = 3;
	/** ERROR State */
	public static final int STATE_ERROR = 4;
	
	private static final int TYPE_ARTIST = 1;
	private static final int TYPE_TRACK = 2;
	
	
	MidomiActivity context;
	
	/** The callback that will run when the APIObjects are received.
	 * This callback will fire once all objects are received. */
	private OnResponseListener onResponseListener = null;
	
	/** The callback that will run if an error occurs */
	private OnErrorListener onErrorListener = null;
	
	
	APIArtistTextSearch apiArtistTextSearch;
	APITrackTextSearch apiTrackTextSearch;
	
	private boolean artistResponseReceived;
	private boolean trackResponseReceived;
	

	private Handler handler = new Handler();
	
	private int state = STATE_INIT;
	private String searchString;
	private String localSearchKey;
	
	/**
	 * Main constructor.
	 * @param context The activity that TextSearch should operate within.
	 */
	public TextSearch(MidomiActivity context) {
		this.context = context;
	}
	
	/**
	 * Starts the text search process.
	 * This method will start an artist search and a track search at the same time.
	 * The search will continue until both responses are received, or an error occurs.
	 * @param searchString The string to search for.
	 * @param from The string indicating where the search was started from.
	 * @param position The position the user clicked on a listview (or -1)
	 */
    public void start(String searchString, String from, int position) {
    	this.searchString = searchString;
        
    	// Generate a local search key:
    	setLocalSearchKey(String.valueOf(SystemClock.uptimeMillis()));
        
        state = STATE_STARTED;
        
        // Both flags are reset so that a restarted search waits for both of its own responses.
        this.artistResponseReceived = false;
        this.trackResponseReceived = false;
        
        
        // Perform a text search for artists:
        APIArtistTextSearch apiArtistTextSearch = new APIArtistTextSearch();
        apiArtistTextSearch.setId(searchString);
        apiArtistTextSearch.setString("localSearchKey", localSearchKey);
        apiArtistTextSearch.setLogParam("from", from);
        // position is zero-based and logged one-based: a click on row 0 is logged as "1", and -1
        // logs nothing.
        if (position >= 0) {
        	apiArtistTextSearch.setLogParam("position", String.valueOf(position + 1));
        }
        apiArtistTextSearch.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
            public void onFetchComplete(APIObject apiObj) {
    			setResponse(TYPE_ARTIST, apiObj);
            }
        });
        apiArtistTextSearch.setOnFetchErrorListener(new APIObject.OnFetchErrorListener() {
			public void onFetchError() {
				// After the first error, abort() sets ABORTED. This guard therefore reports only
				// one error per search, and ignores errors after finishing or aborting.
				if (state == STATE_STARTED) {
					// Aborting first changes the key, so a late success from the other search is
					// ignored.
					abort();
					
					// Text Search has failed:
					if (onErrorListener != null) {
						onErrorListener.onError();
					}
				}
			}
		});
        // Fetch callbacks are delivered through this handler, which is bound to the thread that
        // built this object.
        apiArtistTextSearch.fetchAsync(context.getDatabase(), handler);
        
        
        // Perform a text search for tracks:
        APITrackTextSearch apiTrackTextSearch = new APITrackTextSearch();
        apiTrackTextSearch.setId(searchString);
        apiTrackTextSearch.setString("localSearchKey", localSearchKey);
        apiTrackTextSearch.setLogParam("from", from);
        if (position >= 0) {
        	apiTrackTextSearch.setLogParam("position", String.valueOf(position + 1));
        }
        apiTrackTextSearch.setOnFetchCompleteListener(new APIObject.OnFetchCompleteListener() {
            public void onFetchComplete(APIObject apiObj) {
    			setResponse(TYPE_TRACK, apiObj);
            }
        });
        apiTrackTextSearch.fetchAsync(context.getDatabase(), handler);
        apiTrackTextSearch.setOnFetchErrorListener(new APIObject.OnFetchErrorListener() {
			public void onFetchError() {
				if (state == STATE_STARTED) {
					abort();
					
					// Text Search has failed:
					if (onErrorListener != null) {
						onErrorListener.onError();
					}
				}
			}
        });
    }
    
    /**
     * Synchronized together with setLocalSearchKey, so the key cannot change partway through
     * handling a response.
     */
    private synchronized void setResponse(int type, APIObject apiObj) {
    	// Ignore responses that belong to an earlier or aborted search:
    	if (apiObj.getString("localSearchKey").equals(localSearchKey)) {
    		if (type == TYPE_ARTIST) {
    			artistResponseReceived = true;
    			apiArtistTextSearch = (APIArtistTextSearch)apiObj;
    		} else if (type == TYPE_TRACK) {
    			trackResponseReceived = true;
    			apiTrackTextSearch = (APITrackTextSearch)apiObj;
    		}
    		
    		// The listener fires once both halves have arrived, in either order. It cannot fire
    		// before that.
    		if (artistResponseReceived && trackResponseReceived) {
    			state = STATE_FINISHED;
    			
    			if (onResponseListener != null) {
					onResponseListener.onResponse(apiArtistTextSearch, apiTrackTextSearch);
				}
    		}
    	}
    }
    
    private synchronized void setLocalSearchKey(String key) {
    	this.localSearchKey= key;
    }
    
    /**
     * Abort the text search process.
     * Responses that arrive after this call are ignored.
     */
    public void abort() {
    	// "aborted" can never equal a key made by start(), which is all digits, so every
    	// outstanding response is ignored.
    	setLocalSearchKey("aborted");
        
        // Set the state to aborted:
        state = STATE_ABORTED;
    }

    
    /**
     * @return The current state of the TextSearch object.
     */
    public int getState() {
    	return state;
    }
    
    
    /** This interface is called after the responses are received from the server */
    public interface OnResponseListener {
    	/**
    	 * This method will be called after a response was received from the
    	 * text server.
    	 * @param artistSearch The APIArtistTextSearch object that was generated by the response from the server.
    	 * @param trackSearch The APITrackTextSearch object that was generated by the response from the server.
    	 */
    	public void onResponse(APIArtistTextSearch artistSearch, APITrackTextSearch trackSearch);
    }
    /** Set the callback that will run when the response is received
     * @param l The OnResponseListener whose onResponse() method will be called
     *          when a response for this search is received.
     */
    public void setOnResponseListener(OnResponseListener l) {
    	onResponseListener = l;
    }
    

	/** This interface is called if an error occurs */
    public interface OnErrorListener {
    	/**
    	 * This method is called if this text search
    	 * encounters an error.
    	 */
    	public void onError();
    }
    /** Set the callback that will run when an error occurs
     * @param l The OnErrorListener whose onError() method will be called
     *          when there's an error in this text search.
     */
	public void setOnErrorListener(OnErrorListener l) {
		this.onErrorListener = l;
	}
}
