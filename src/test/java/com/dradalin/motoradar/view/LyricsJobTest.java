/*
 * Starts ViewLyricsSearch with a lyrics_url and checks its WebView. A page served by StandInServer
 * loads inside the screen and the progress bar goes away. An address where nothing listens instead
 * brings up the connection dialog, whose OK finishes the activity. HelpJobTest.load drives the
 * WebView and returns the page text, or null when the load fails.
 */
package com.dradalin.motoradar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The lyrics screen, started directly with a lyrics_url: it loads the page, and on an error its
 * connection dialog closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LyricsJobTest {

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
	}

	@Test
	public void lyricsPageIsLoadedAndShown() throws Exception {
		String url = StandInServer.baseUrl() + "page/lyrics/T1";
		ViewLyricsSearch lyrics = open(url);
		// the page shows here, not also in the browser
		assertNull(shadowOf(lyrics).getNextStartedActivity());
		WebView web = (WebView) lyrics.findViewById(R.id.lyricsWebView);
		String page = HelpJobTest.load(web);
		assertTrue(page, page.contains("Lanternfish"));
		// The loaded URL must be exactly the one passed in the extra.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, lyrics.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void errorShowsTheConnectionDialogWhoseOkClosesTheScreen() throws Exception {
		// HelpJobTest.nothingListens gives a base address with no server behind it, so the load
		// fails.
		ViewLyricsSearch lyrics = open(HelpJobTest.nothingListens() + "page/lyrics/T1");
		assertNull(HelpJobTest.load((WebView) lyrics.findViewById(R.id.lyricsWebView)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(lyrics.getString(R.string.couldnt_connect_to_the_internet), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The OK click's work runs through the main looper, so the looper is idled before checking
		// that the screen is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lyrics.isFinishing());
	}

	/**
	 * Builds the screen from an explicit intent carrying only the URL and runs it through setup.
	 */
	private static ViewLyricsSearch open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewLyricsSearch.class).putExtra("lyrics_url", url);
		return Robolectric.buildActivity(ViewLyricsSearch.class, intent).setup().get();
	}
}
