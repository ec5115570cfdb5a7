/*
 * Checks the help screen, ViewAbout, opened from the main screen's menu. The screen loads the
 * help_url page from the server into its WebView. If that page fails, or is not reported in time,
 * it falls back to a bundled help file chosen by the default locale. Robolectric's WebView shadow
 * only records the URLs loaded, so load() does the fetching and calls back the screen's
 * WebViewClient with the page or an error. Tests that change the default Locale rely on tearDown
 * to restore it.
 */
package com.dradalin.motoradar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Help from the main screen's menu: the help page from help_url, the local help file of the
 * locale when it fails or is late, links opened outside.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {
	/**
	 * Asset URL of the default help file. The screen appends a locale suffix to it, for example
	 * LOCAL + "_zh_TW".
	 */
	private static final String LOCAL = "file:///android_asset/help_html";
	/**
	 * Captured when each test instance is built, before any test changes the default, so tearDown
	 * can put it back.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	@Test
	public void helpFromTheMenuShowsTheServersPageAndOpensLinksOutside() throws Exception {
		Activity main = Robolectric.buildActivity(midomi.class).setup().get();
		// Item id 1 of the main screen's options menu is the help entry.
		assertTrue(OptionsJobTest.openMenu(main).performIdentifierAction(1, 0));
		ViewAbout help = (ViewAbout) Ui.next(main);
		WebView web = (WebView) help.findViewById(R.id.aboutWebView);
		String page = load(web);
		assertTrue(page, page.contains("MotoRadar help"));
		assertEquals(StandInServer.baseUrl() + "v2/?method=getHelpHTML&format=32", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.progressBar).getVisibility());

		String link = StandInServer.baseUrl() + "page/lyrics/T1";
		// A return of true means the client took the link itself, by starting the ACTION_VIEW
		// intent checked below.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		Intent outside = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(Uri.parse(link), outside.getData());
	}

	@Test
	public void failedPageShowsTheLocalHelpOfTheLocale() throws Exception {
		// A closed local port, so fetch gets a refused connection, load reports onReceivedError,
		// and the screen switches to the local file.
		String dead = nothingListens();
		RuntimeEnvironment.getApplication().getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit()
				.putString("help_url", dead).commit();
		ActivityController<ViewAbout> controller = Robolectric.buildActivity(ViewAbout.class).setup();
		WebView web = (WebView) controller.get().findViewById(R.id.aboutWebView);
		assertTrue(load(web).contains("MotoRadar"));
		assertEquals(LOCAL, shadowOf(web).getLastLoadedUrl());

		// the user changes language, then comes back
		Locale.setDefault(Locale.TRADITIONAL_CHINESE);
		// On resume the screen tries the server again. The wait ensures the dead URL was requested
		// anew before load reports its failure and the new locale's file follows.
		controller.pause().resume();
		Ui.until(() -> dead.equals(shadowOf(web).getLastLoadedUrl()));
		load(web);
		assertEquals(LOCAL + "_zh_TW", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
	}

	@Test
	public void pageNotLoadedInTimeGivesWayToTheLocalHelp() throws Exception {
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		WebView web = (WebView) Robolectric.buildActivity(ViewAbout.class).setup().get().findViewById(R.id.aboutWebView);
		// the web view never reports on the server's page: the code waits 6 s
		Ui.until(() -> (LOCAL + "_zh_CN").equals(shadowOf(web).getLastLoadedUrl()));
	}

	/** An address on this machine where nothing listens: a port just freed. */
	static String nothingListens() throws IOException {
		// Port 0 asks the system for any free port. Closing the socket frees the port, leaving
		// nothing listening there.
		ServerSocket freed = new ServerSocket(0);
		freed.close();
		return "http://127.0.0.1:" + freed.getLocalPort() + "/";
	}

	/**
	 * Does the web view's part, which Robolectric's shadow leaves out: waits for the screen to
	 * load a page, fetches it (a server page or an asset), and reports to the screen's
	 * WebViewClient as a web view would: the page, or the error. Returns the page shown, or null.
	 */
	static String load(WebView web) throws Exception {
		// Waits for both the URL and the client, since reporting needs the client the screen
		// installed.
		Ui.until(() -> shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getWebViewClient() != null);
		String url = shadowOf(web).getLastLoadedUrl();
		WebViewClient client = shadowOf(web).getWebViewClient();
		try {
			String page = fetch(web.getContext(), url);
			client.onPageFinished(web, url);
			return page;
		} catch (IOException e) {
			// After the error the screen may load another URL, such as the local file. If the last
			// loaded URL is still the failing one, nothing new was asked for and null is returned.
			// Otherwise the call recurses and fetches the new URL. Example: dead URL, then error,
			// then LOCAL, whose text is returned.
			client.onReceivedError(web, WebViewClient.ERROR_CONNECT, e.toString(), url);
			if (url.equals(shadowOf(web).getLastLoadedUrl()))
				return null;
			return load(web);
		}
	}

	private static String fetch(Context context, String url) throws IOException {
		String asset = "file:///android_asset/";
		// Asset URLs open the path after the prefix through AssetManager; other URLs open through
		// HttpURLConnection. Try-with-resources closes either stream, and a refused connection
		// surfaces here as an IOException.
		try (InputStream in = url.startsWith(asset) ? context.getAssets().open(url.substring(asset.length()))
				: ((HttpURLConnection) new URL(url).openConnection()).getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
