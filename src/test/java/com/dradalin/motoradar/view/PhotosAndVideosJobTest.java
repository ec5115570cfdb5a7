package com.dradalin.motoradar.view;

import static com.dradalin.motoradar.view.Browse.bookmarkedTrack;
import static com.dradalin.motoradar.view.Browse.follow;
import static com.dradalin.motoradar.view.Browse.open;
import static com.dradalin.motoradar.view.Browse.shown;
import static com.dradalin.motoradar.view.Browse.started;
import static com.dradalin.motoradar.view.Browse.url;
import static com.dradalin.motoradar.view.Browse.withId;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;

import com.dradalin.motoradar.ImageCache;
import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.api.APIArtist;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.util.Util;

import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7: the photo gallery, opened from an artist's photos row, and the videos list, opened from a
 * track's more-videos link.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosAndVideosJobTest {

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
		// A swipe selects the next photo through AbsSpinner.setSelection: Android's own, not the
		// shadow's, which reports the selection without its view.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		// Both settings are process-wide. The property would change selection for later
		// Robolectric tests, and a default ResponseCache left in place would keep seeing every
		// URLConnection request.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		ResponseCache.setDefault(null);
	}

	@Test
	public void galleryShowsTheFirstPhotoLargeAndTheNextOneOnASwipe() throws Exception {
		Activity artist = open(ViewArtist.class, "apiArtist", withId(new APIArtist(), "A1"), "from", "album");
		shown(artist, R.id.photosCount);
		ViewImageGallery gallery = (ViewImageGallery) follow(artist, R.id.viewPhotosContainer);
		// The photos are read from the intent the gallery was started with, so expected colours
		// come from the same objects the screen loads.
		APIObject[] photos = ((APIObject) gallery.getIntent().getSerializableExtra("apiImages")).getSubObjects("APIImage");
		// The gallery view is looked up only once it exists.
		Ui.until(() -> gallery.findViewById(R.id.gallery) != null);
		Gallery strip = (Gallery) gallery.findViewById(R.id.gallery);
		ImageSwitcher large = (ImageSwitcher) gallery.findViewById(R.id.switcher);
		assertEquals(3, strip.getCount());
		Browse.image((ImageView) strip.getChildAt(0), 40);
		// The large view shows its photo only after a separate download at width 320, so this
		// waits rather than asserting at once.
		Ui.until(() -> shows(large, pixel(gallery, photos[0])));

		// drag the large photo 50 px to the left
		long t = SystemClock.uptimeMillis();
		// All three events share down time t: a move from x 200 to 150 after 100 ms and a lift at
		// 400 ms make a 50 px leftward drag, which the gallery takes as a swipe to the next photo.
		large.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
		large.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 150, 100, 0));
		large.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 150, 100, 0));
		// With the real spinner selection, the strip's selection has already moved to index 1 when
		// the events return.
		assertEquals(1, strip.getSelectedItemPosition());
		Ui.until(() -> shows(large, pixel(gallery, photos[1])));
	}

	@Test
	public void aSlowPhotoLeftBehindDoesNotReplaceTheNextOne() throws Exception {
		// the second photo's large download waits until the third one shows
		CountDownLatch slow = new CountDownLatch(1);
		// held counts the requests for the second photo's large address that reached the hook.
		AtomicInteger held = new AtomicInteger();
		// Installed as the default ResponseCache, get is consulted for each URLConnection request;
		// delegating to super keeps the Requests behaviour for everything else.
		ResponseCache.setDefault(new CacheJobTest.Requests() {
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				// Only the second photo at width 320 is held, and for at most 60 s, so a broken
				// screen cannot hang the run.
				if (uri.toString().endsWith("/A1_2.png?width=320")) {
					held.incrementAndGet();
					try {
						// An interruption is ignored and the request simply goes on.
						slow.await(60, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
				return super.get(uri, method, headers);
			}
		});
		Activity artist = open(ViewArtist.class, "apiArtist", withId(new APIArtist(), "A1"), "from", "album");
		shown(artist, R.id.photosCount);
		ViewImageGallery gallery = (ViewImageGallery) follow(artist, R.id.viewPhotosContainer);
		APIObject[] photos = ((APIObject) gallery.getIntent().getSerializableExtra("apiImages")).getSubObjects("APIImage");
		Ui.until(() -> gallery.findViewById(R.id.gallery) != null);
		ImageSwitcher large = (ImageSwitcher) gallery.findViewById(R.id.switcher);
		Ui.until(() -> shows(large, pixel(gallery, photos[0])));
		// a swipe to the second photo: the cache warm-up and the photo's own download wait
		gallery.next();
		// Two requests for the same address, the warm-up and the download, must both be blocked
		// before the third photo is picked.
		Ui.until(() -> held.get() == 2);
		// then the strip's third photo is picked
		int third = pixel(gallery, photos[2]);
		((Gallery) gallery.findViewById(R.id.gallery)).setSelection(2);
		// The third photo shows while both loads of the second are still waiting.
		Ui.until(() -> shows(large, third));

		// Releasing the latch lets the stale second-photo loads finish after the third photo is on
		// screen.
		slow.countDown();
		// Waits until no LoadImageThread is alive, so every late result has been produced.
		Ui.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ViewImageGallery.LoadImageThread));
		// Runs whatever those threads posted to the main thread before the final check.
		shadowOf(Looper.getMainLooper()).idle();
		// The large view must still show the third photo, so the stale result was dropped.
		assertTrue(shows(large, third));
	}

	/** Whether the large view shows a photo of that colour at the large width. */
	private static boolean shows(ImageSwitcher large, int colour) {
		Drawable d = ((ImageView) large.getCurrentView()).getDrawable();
		// The width of 320 keeps a thumbnail of the same colour from counting as the large photo.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 320
				&& ((BitmapDrawable) d).getBitmap().getPixel(1, 1) == colour;
	}

	/** The colour of the photo as the image cache holds it at the large width. */
	private static int pixel(ViewImageGallery gallery, APIObject photo) {
		// The address is built with the same resize helper at width 320 that the large view uses,
		// so both refer to one cache entry.
		return ImageCache.getInstance(gallery.getDatabase()).get(Util.getResizedAPIImageUrl(photo.getString("url"), 320))
				.getPixel(1, 1);
	}

	@Test
	public void videosListShowsEachVideoAndOpensItsAddress() throws Exception {
		ViewTrack track = bookmarkedTrack("T1");
		// Waits until the track screen shows its videos.
		shown(track, R.id.videoContainer2);
		// videoContainer3 is the more-videos link, and follow returns the screen it starts.
		Activity videos = follow(track, R.id.videoContainer3);
		ListView list = (ListView) videos.findViewById(android.R.id.list);
		assertEquals("Videos", Browse.text(videos, R.id.headerText));
		// Browse.rows joins each row's text with a newline, so three lines mean three videos.
		assertEquals("Lanternfish (Official Video) Posted Jul 15, 2009 12345 views 4:05\n"
				+ "Lanternfish (Live at the Pier) Posted Jan 2, 2010 678 views 5:02\n"
				+ "Lanternfish (Studio Diary) Posted Mar 4, 2011 90 views 2:00\n", Browse.rows(list));

		// The rows are laid out first so that performItemClick has a child view to click.
		shadowOf(list).populateItems();
		// Position 1 is the second video, so the started address is V2's page.
		shadowOf(list).performItemClick(1);
		assertEquals(url("page/video/V2"), started(videos).getDataString());

		// a row reused for a video whose picture is kept shows it, whatever the row's older load brings
		ViewVideosList screen = (ViewVideosList) videos;
		ImageView thumbnail = (ImageView) Browse.row(list, 0).findViewById(R.id.video_thumbnail);
		// V1 at width 5 is put into the cache first, so it is the kept picture.
		ImageCache.getInstance(screen.getDatabase()).get(url("image/video/V1.png?width=5"));
		// The older load for V2 uses width 6, so a bitmap's width tells which load filled the
		// view.
		screen.loadImageAsync(url("image/video/V2.png?width=6"), thumbnail);
		screen.loadImageAsync(url("image/video/V1.png?width=5"), thumbnail);
		// Waits until the loader thread is absent or finished.
		Ui.until(() -> {
			Thread worker = screen.loadImageThread;
			return worker == null || !worker.isAlive();
		});
		// Runs the view updates the loader posted to the main thread.
		shadowOf(getMainLooper()).idle();
		// A width of 5 means V1, the newer request, won over the older V2 load.
		assertEquals(5, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
	}
}
