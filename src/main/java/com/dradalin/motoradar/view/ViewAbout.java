/*
 * Shows a version label and a help page in a WebView. The page is loaded from a URL stored in
 * ApplicationSettings, with a bundled asset page, chosen by locale, as the fallback. A worker
 * thread reads the URL and hands WebView setup to the UI thread. A second thread waits six seconds
 * and switches to the local file unless onPageFinished has set pageLoaded. The web client also
 * sends every tapped link to an external viewer instead of the WebView.
 */
package com.dradalin.motoradar.view;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.db.ApplicationSettings;
import com.dradalin.motoradar.util.Util;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ViewAbout extends MidomiActivity {
	boolean pageLoaded = false;
	ProgressBar progressBar;
	WebView webView;
	WebViewClient wvc;
	/**
	 * Both are static so the static MyWebViewClient can read localHelpFile; locale records the
	 * default locale the file was chosen for.
	 */
	static String locale, localHelpFile;
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_about);
		
		selectLocalHelpFile();
		
		TextView version = (TextView)this.findViewById(R.id.version);
		version.setText("Version 1.0.12");
		
		progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
		webView = (WebView)this.findViewById(R.id.aboutWebView);
		loadHelpPage();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Reload the help page if the user changed language.
		if(!locale.equals(Locale.getDefault().toString())){
			selectLocalHelpFile();
			loadHelpPage();
		}
	}
	
	private void selectLocalHelpFile () {
		locale = Locale.getDefault().toString();
		
		// Matches Locale.toString() exactly, for example "zh_CN". Any other locale, including
		// plain "zh", gets the default help_html asset.
		if(locale.equals("zh_CN"))
			localHelpFile = "file:///android_asset/help_html_zh_CN";
		else if(locale.equals("zh_TW"))
			localHelpFile = "file:///android_asset/help_html_zh_TW";
		else
			localHelpFile = "file:///android_asset/help_html";
	}
	
	private void loadHelpPage() {
		// set boolean so we know whether this page has loaded
		pageLoaded = false;
		
		// A new client is created for each load; it holds the activity only weakly, so the
		// WebView's reference to it does not keep the activity alive.
		wvc = new MyWebViewClient(ViewAbout.this);
		
		Thread t = new Thread() {
			public void run() {
				ApplicationSettings appSettings = new ApplicationSettings();
				// The second argument is used when no "help_url" setting is stored. The setting is
				// read on this worker thread; only the WebView calls below are posted to the UI
				// thread.
				final String url = appSettings.getString("help_url", "http://api.service.example:443/v2/?method=getHelpHTML&format=32"); 
				// the web view is set up and loaded on the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						webView.setBackgroundColor(Color.BLACK);				
						webView.getSettings().setJavaScriptEnabled(true);
						webView.getSettings().setLoadsImagesAutomatically(true);
						// LOAD_NO_CACHE makes every visit fetch the page from the network instead
						// of the WebView cache.
						webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
						webView.getSettings().setUserAgentString(Util.getUserAgent());
						webView.setWebViewClient(wvc);
						webView.loadUrl(url);
					}
				});
			}
		};
		
		t.start();
		
		// timeout: fall back to the local help file if the page has not loaded
		Thread t2 = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(6000);
					runOnUiThread(new Runnable() {
						public void run() {
							// pageLoaded is written by loadHelpPage and by the WebViewClient
							// callbacks, which run on the UI thread. This check runs there too, so
							// it sees the latest value after the 6000 ms wait.
							if(!pageLoaded) {
								webView.stopLoading();
								
								webView.loadUrl(localHelpFile);
							}
						}
					});
				}
				catch (InterruptedException e) {
				}
			};
		};
		
		t2.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		super.onCreateOptionsMenu (menu);
		OptionsMenu menus = new OptionsMenu(this,menu);
		menus.setHelpPageMenu();
		return true;
	}
	
	@SuppressWarnings("unused")//inner classes warning
	private static class MyWebViewClient extends WebViewClient {
		private WeakReference<ViewAbout> activityRef;
		
		public MyWebViewClient(ViewAbout activity){
			activityRef = new WeakReference<ViewAbout>(activity);
		}
		
		public void onPageFinished (WebView view, String url) {
			ViewAbout activity = activityRef.get();
			// Marks the help cache valid in settings after any page finishes, including the local
			// fallback file.
			activity.pageLoaded = true;
			activity.progressBar.setVisibility(ProgressBar.GONE);
			activity.webView.setVisibility(WebView.VISIBLE);
			ApplicationSettings appSettings = new ApplicationSettings();
			appSettings.putBoolean("help_cache_valid", true);
		}
		
		/**
		 * On a load error, the bundled file replaces the remote page, and pageLoaded stays false
		 * until that file finishes loading.
		 */
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			ViewAbout activity = activityRef.get();
			activity.webView.stopLoading();
			activity.webView.loadUrl(localHelpFile);
			activity.pageLoaded = false;
		}
		
		/**
		 * Returning true stops the WebView from navigating; instead, the URL goes to whatever app
		 * handles ACTION_VIEW. NEW_TASK lets the start work from a non-activity context, and
		 * failures such as no matching app are printed and ignored.
		 */
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			try {
				view.getContext().startActivity(intent);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;
		}
	}
}
