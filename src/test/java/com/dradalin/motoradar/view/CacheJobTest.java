/*
 * Records the addresses of the HTTP requests the app makes, and checks which screens reuse cached
 * data and which ask the server every time. Before each test a Requests object becomes the
 * JVM-wide default ResponseCache. HttpURLConnection consults that cache before sending, so every
 * request URL is added to Requests.urls while each request still goes to the network. The tests
 * drive screens through Robolectric, wait for background work with Ui.until, and count the
 * recorded URLs by substrings. tearDown clears the default so later tests record nothing.
 */
package com.dradalin.motoradar.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import com.dradalin.motoradar.ImageCache;
import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.api.APITrack;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CacheJobTest {
	/**
	 * Set by setUp. The pause test installs its own Requests as the default, so for that test this
	 * field stops seeing requests and the test reads the default cache instead.
	 */
	private Requests requests;

	/**
	 * The addresses of the HTTP requests the app makes: HttpURLConnection asks the default
	 * ResponseCache before each request; this one notes the address and lets the request go on.
	 */
	static class Requests extends ResponseCache {
		/**
		 * Uses a CopyOnWriteArrayList because the app's background threads add URLs while the test
		 * thread counts them.
		 */
		final List<String> urls = new CopyOnWriteArrayList<String>();

		static Requests install() {
			Requests requests = new Requests();
			// The default is global to the JVM. Every HttpURLConnection opened after this line is
			// recorded until tearDown resets it to null.
			ResponseCache.setDefault(requests);
			return requests;
		}

		@Override
		public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
			urls.add(uri.toString());
			// Returning null is a cache miss, so the connection goes on to the network. This class
			// never serves a response itself.
			return null;
		}

		@Override
		public CacheRequest put(URI uri, URLConnection connection) {
			// Returning null stores nothing, so any reuse the tests see comes from the app's own
			// caches.
			return null;
		}

		/**
		 * How many requests held all the parts
		 */
		long count(String... parts) {
			// A URL counts only if it contains every part. For example, count("search_term=kite",
			// "text_type=tracks") skips the artists search for the same term. With no parts,
			// allMatch is true and every URL counts.
			return urls.stream().filter(url -> Arrays.stream(parts).allMatch(url::contains)).count();
		}
	}

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
		requests = Requests.install();
	}

	@After
	public void tearDown() {
		ResponseCache.setDefault(null);
	}

	@Test
	public void aScreenOpenedTwiceComesFromTheCachesTheSecondTimeWithALogOnlyPing() throws Exception {
		String information = "method=getUserInformation&username=mira_sings";
		String image = StandInServer.baseUrl() + "image/user/mira_sings_1.png?width=120";
		ViewUser first = UserJobTest.openUser("mira_sings");
		// Waits for the image to reach ImageCache, so the second opening can find it there.
		Ui.until(() -> ImageCache.getInstance(first.getDatabase()).containsKey(image));

		ViewUser second = UserJobTest.openUser("mira_sings");
		assertEquals("3", second.fansCount.getText().toString());
		assertEquals(120, ((BitmapDrawable) second.userImage.getDrawable()).getBitmap().getWidth());
		// The second opening sends one extra request marked log_only=1. It is sent asynchronously,
		// hence the wait. The total of two information requests means one full fetch plus that
		// ping, and the image is fetched only once.
		Ui.until(() -> requests.count(information, "log_only=1") == 1);
		assertEquals(2, requests.count(information));
		assertEquals(1, requests.count(image));
	}

	@Test
	public void anImageStillLoadingWhenTheScreenPausesLeavesTheNextOneToLoadAfterItResumes() throws Exception {
		String slow = StandInServer.baseUrl() + "image/user/mira_sings_1.png?width=7";
		AtomicBoolean held = new AtomicBoolean(true);
		// This subclass parks the thread fetching the slow URL in 1 ms steps until held is
		// cleared. That keeps the first image load in flight through the pause and resume.
		ResponseCache.setDefault(new Requests() {
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				super.get(uri, method, headers);
				while (uri.toString().equals(slow) && held.get()) {
					LockSupport.parkNanos(1000000);
				}
				return null;
			}
		});
		ActivityController<ViewOptions> controller = Robolectric.buildActivity(ViewOptions.class).setup();
		ViewOptions screen = controller.get();
		screen.loadImageAsync(slow, new ImageView(screen));
		// Reads the default cache rather than the requests field, because this test replaced the
		// default.
		Ui.until(() -> ((Requests) ResponseCache.getDefault()).count(slow) == 1);
		controller.pause().resume();
		ImageView next = new ImageView(screen);
		screen.loadImageAsync(StandInServer.baseUrl() + "image/user/mira_sings_1.png?width=9", next);
		// Released only after the second load is queued. Browse.image then waits for the 9-pixel
		// image to appear in next.
		held.set(false);
		Browse.image(next, 9);
	}

	@Test
	public void buyLinksAndTextSearchesAskTheServerEveryTime() throws Exception {
		ViewTrack track = BookmarksJobTest.open(ViewTrack.class, "apiTrack", new APITrack(), "T1");
		Ui.until(() -> track.apiTrack.containsKey("track_name"));
		ViewTextSearchForm form = Robolectric.buildActivity(ViewTextSearchForm.class).setup().get();
		((AutoCompleteTextView) form.findViewById(R.id.autoCompleteTextSearch)).setText("kite");
		// Runs twice so that the second round shows each action reaching the server again, not
		// being served from a cache.
		for (int i = 1; i <= 2; i++) {
			track.buyContainer.performClick();
			// peek only waits for the intent. getNextStartedActivity below consumes it, so the
			// next round sees a new one.
			Ui.until(() -> shadowOf(track).peekNextStartedActivity() != null);
			assertEquals(StandInServer.baseUrl() + "page/buy/T1?store=Corner+Records",
					shadowOf(track).getNextStartedActivity().getDataString());

			form.findViewById(R.id.textSearchSubmitButton).performClick();
			Ui.until(() -> shadowOf(form).peekNextStartedActivity() != null);
			assertEquals(ViewTextSearchResults.class.getName(),
					shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(2, requests.count("method=getTrackBuyLinks&track_id=T1"));
		assertEquals(2, requests.count("search_term=kite", "text_type=tracks"));
		assertEquals(2, requests.count("search_term=kite", "text_type=artists"));
		// Neither action sends a log-only ping.
		assertEquals(0, requests.count("log_only=1"));
	}
}
