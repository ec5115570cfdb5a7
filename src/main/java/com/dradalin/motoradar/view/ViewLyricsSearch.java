package com.dradalin.motoradar.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dradalin.motoradar.R;

import java.lang.ref.WeakReference;

/**
 * ViewLyricsSearch manages the loading and viewing of
 * the website content during a lyrics search query
 * 
 * This class controls the loading and viewing of the external website
 * appearing during this service.
 * 
 */
public class ViewLyricsSearch extends MidomiActivity {
	
	/** The lyrics_url. */
	String lyrics_url;

	/** The progress bar showing loading. */
	ProgressBar progressBar;

	/** The web view to display results. */
	WebView webView;

	/** The dialog box which appears if its not possible to connect to a search. */
	AlertDialog.Builder failDialogBuilder;

	/** A WebViewClient which allows us to manage the loading of this web page. */
	WebViewClient wvc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // get the lyrics_url
        lyrics_url = getIntent().getExtras().getString("lyrics_url");

        // set the view
		setContentView(R.layout.view_lyrics_search);
		setQuickSearchButton();
		
		// setup the views
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.lyricsWebView);	
        
        // setup the fail search box
		failDialogBuilder = new AlertDialog.Builder(this)
		.setTitle(R.string.couldnt_connect_to_the_internet)
		.setPositiveButton(R.string.okay,
				new DialogInterface.OnClickListener() {
					// Pressing okay on the connection failure dialog closes this activity, not
					// just the dialog.
					public void onClick(DialogInterface dialog, int whichButton) {                        	
						finish();
					}
				});	
		
        // connect it to our custom WebViewClient
        wvc = new MyWebViewClient(this);
		
        // do loading and settings of web view from a new thread, on the UI thread
        Thread t = new Thread() {
    		public void run() {
    			runOnUiThread(new Runnable() {
    				public void run() {
                        // The background stays black while loading. onPageFinished switches it to white
                        // once the page is done.
                        webView.setBackgroundColor(Color.BLACK);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setLoadsImagesAutomatically(true);
                        // A cached copy is used whenever one exists, even if it is stale. The network is
                        // used only when nothing is cached.
                        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        webView.setWebViewClient(wvc);
                        webView.loadUrl(lyrics_url);    			
    				}
    			});
    		} 
       };
       t.start();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// Returning true makes the menu show.
    	OptionsMenu optionsMenu = new OptionsMenu(this, menu);
    	optionsMenu.setInnerPageMenu();
    	return true;
	}	
	
	/**
	 * The WebViewClient used for loading the lyrics results page.
	 */
	private static class MyWebViewClient extends WebViewClient {
		
	    /** Weak reference to the owning activity. */
	    private WeakReference<ViewLyricsSearch> wref;
		/**
		 * Instantiates a new MyWebViewClient.
		 *
		 * @param activity the ViewLyricsSearch activity
		 */
		public MyWebViewClient(ViewLyricsSearch activity) {
            // A weak reference, so the web view client does not keep the activity alive on its
            // own.
            wref = new WeakReference<ViewLyricsSearch>(activity);
		}
		
		 /**
		 * Method called when the webpage has fully finished loading.
		 */
		@Override
		 public void onPageFinished(WebView wv, String url){		 	 
			 ViewLyricsSearch activity = wref.get();

			 activity.progressBar.setVisibility(View.GONE);
			 
			 activity.webView.setBackgroundColor(Color.WHITE);
			 activity.webView.setVisibility(View.VISIBLE);
		 }		
		
		/**
		 * onReceivedError method called when the view receives a loading error.
		 * In this case, we put up the fail search dialog box.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			ViewLyricsSearch activity = wref.get();
			activity.failDialogBuilder.show();
		}
		
		/**
		 * shouldOverrideUrlLoading method defines what happens inside of this webview
		 * when a new url is selected. We intercept the loading of this new url and pass
		 * it off to the native browser.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Every link followed inside the page goes to an external handler. Returning true
	    	// stops the web view from loading it here.
	    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    	// The activity is started in its own task.
	    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				view.getContext().startActivity(i);
			} catch (Exception e) {
				// Any failure to start a handler, such as no activity for the URI, is only
				// printed. The current page stays as it is.
				e.printStackTrace();
			}
		    return true;
		}
	}
}
