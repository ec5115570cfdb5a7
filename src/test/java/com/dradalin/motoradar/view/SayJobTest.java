package com.dradalin.motoradar.view;

import static com.dradalin.motoradar.view.IdentifyJobTest.hum;
import static com.dradalin.motoradar.view.IdentifyJobTest.ids;
import static com.dradalin.motoradar.view.IdentifyJobTest.storageFull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.Registry;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.db.SearchHistoryDbAdapter;
import com.dradalin.motoradar.search.SaySearch;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Say search, as a caller runs it: SaySearch records and uploads the speech, and its reply goes
 * to ViewSaySearchResults. The stand-in answers from the whole seconds it hears: 1 s gives one
 * track, 2 s one artist, 3 s tracks first, 4 s artists first, 5 s nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SayJobTest {
	ServerRelay relay;
	/**
	 * Reset by say, set by the response listener, and polled by the tests until it is non-null.
	 */
	final AtomicReference<String> reply = new AtomicReference<String>();

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
		relay = new ServerRelay();
		Registry.put("context", RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		relay.stop();
	}

	@Test
	public void spokenTrackNameOpensTheTrackAndIsKeptInHistory() throws Exception {
		Activity track = said(50);

		assertEquals(ViewTrack.class, track.getClass());
		assertEquals("Harbour Lights", ((TextView) track.findViewById(R.id.trackName)).getText().toString());
		// The relay must have seen the search_latency log call carrying both of these parameters.
		Ui.until(() -> relay.saw("search_latency", "type=say", "format=user_done"));
		Cursor row = new SearchHistoryDbAdapter(((MidomiActivity) track).getDatabase()).fetchComplete();
		assertTrue(row.moveToFirst());
		assertEquals(SearchHistoryDbAdapter.SEARCH_TYPE_SAY, row.getInt(row.getColumnIndex("search_type")));
		assertEquals("T3", row.getString(row.getColumnIndex("track_id")));
	}

	@Test
	public void maximumLengthIsReportedAfterFiveSeconds() throws Exception {
		// Taken before the search starts, so the measured span covers the whole recording.
		final long start = System.currentTimeMillis();
		final SaySearch say = say(150);
		final AtomicLong reached = new AtomicLong();
		// On reaching maximum length, the listener notes the time and stops the search, which
		// produces the reply.
		say.setOnMaxLengthListener(new SaySearch.OnMaxLengthListener() {
			public void onMaxLength() {
				reached.set(System.currentTimeMillis());
				say.stop();
			}
		});
		Ui.until(() -> reply.get() != null);
		assertTrue(reached.get() - start >= 5000);

		assertEquals("T1 T2 A1", ids((ViewItemsList) results(say, "timelimit")));
	}

	@Test
	public void repliesWithAnArtistOrArtistsFirstOrNothing() throws Exception {
		Activity artist = said(100);
		assertEquals(ViewArtist.class, artist.getClass());
		SearchHistoryDbAdapter history = new SearchHistoryDbAdapter(((MidomiActivity) artist).getDatabase());
		Cursor row = history.fetchComplete();
		assertTrue(row.moveToFirst());
		assertEquals("A2", row.getString(row.getColumnIndex("artist_id")));

		// 200 frames make 4 s, which gives artists first, and 25 frames give an empty list.
		assertEquals("A1 A3 T5", ids((ViewItemsList) said(200)));
		assertEquals("", ids((ViewItemsList) said(25)));
		// Two rows, for the artist and the artists-first search; the empty search adds none.
		assertEquals(2, history.fetchComplete().getCount()); // none for the search that found nothing
	}

	@Test
	public void resultThatCannotBeKeptStillOpens() throws Exception {
		SaySearch say = say(50);
		say.stop();
		Ui.until(() -> reply.get() != null);
		// Storage fills after the reply arrives but before the results screen tries to keep it.
		storageFull();

		Activity track = results(say, "user_done");
		assertEquals(ViewTrack.class, track.getClass());
		// The track still opens, and no history row is written.
		assertEquals(0, new SearchHistoryDbAdapter(((MidomiActivity) track).getDatabase()).fetchAll().getCount());
	}

	/** Says so many 20 ms frames, stops, and opens the screen that the reply opens. */
	private Activity said(int frames) throws Exception {
		SaySearch say = say(frames);
		say.stop();
		Ui.until(() -> reply.get() != null);
		return results(say, "user_done");
	}

	/** Creates and starts a say search, and speaks so many 20 ms frames into the microphone. */
	private SaySearch say(int frames) throws InterruptedException {
		// Cleared, so a reply from an earlier search cannot end the wait.
		reply.set(null);
		// hum starts feeding frames and returns the count of what it has fed.
		AtomicInteger fed = hum(frames);
		SaySearch say = new SaySearch(RuntimeEnvironment.getApplication());
		say.setOnResponseListener(new SaySearch.OnResponseListener() {
			public void onResponse(String xml) {
				reply.set(xml);
			}
		});
		say.start();
		// Waits until the counter reaches frames times 320, meaning every requested frame has been
		// fed.
		Ui.until(() -> fed.get() >= frames * 320);
		return say;
	}

	/** Hands the reply to the results screen as a caller does, and opens the screen that it opens. */
	private Activity results(SaySearch say, String format) throws Exception {
		// timespan is elapsed seconds as text; for example, 1500 ms gives "1.5".
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewSaySearchResults.class)
				.putExtra("xml", reply.get())
				.putExtra("timespan", String.valueOf(say.getElapsedTotalTime() / 1000f))
				.putExtra("format", format);
		Activity loading = Robolectric.buildActivity(ViewSaySearchResults.class, i).setup().get();
		// The loading screen finishes once it has started the screen for the reply.
		Ui.until(loading::isFinishing);
		return Ui.next(loading);
	}
}
