/*
 * Runs the hum-to-identify flow on the main screen. hum() feeds a 440 Hz tone into Robolectric's
 * AudioRecord shadow. tapStart waits until MusicSearch reaches STATE_STARTED, and the main
 * looper's clock is advanced to pass the minimum and maximum lengths. The search ends by a tap, by
 * the maximum length, by a ringing phone, or with storage full. results() follows the loading
 * screen to the screen it opens, and the tests check the history table and the saved result file.
 * setUp writes the minimum length into application_settings and builds a ServerRelay, and tearDown
 * stops that relay.
 */
package com.dradalin.motoradar.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.db.SearchHistoryDbAdapter;
import com.dradalin.motoradar.db.UserSettings;
import com.dradalin.motoradar.search.MusicSearch;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/**
 * Identify a song: tap start, hum, stop, and the stand-in's answer opens the result screens. The
 * stand-in answers from the whole seconds it hears: 1 s gives one track, 2 s three.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentifyJobTest {
	/**
	 * Minimum recording length in milliseconds, written to the settings in setUp. tapStop advances
	 * the clock 100 ms past it.
	 */
	static final int MIN_LENGTH = 500;
	ServerRelay relay;

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
		relay = new ServerRelay();
		settings().edit().putLong("search_minimum_length", MIN_LENGTH).commit();
	}

	@After
	public void tearDown() {
		relay.stop();
	}

	@Test
	public void humStoppedByTapOpensTheTrackAndIsKeptInHistory() throws Exception {
		AtomicInteger fed = hum(50);
		midomi m = Robolectric.buildActivity(midomi.class).setup().get();
		View circle = m.findViewById(R.id.recordingProgressContainer);
		tapStart(m);
		assertEquals(View.GONE, m.findViewById(R.id.startButton).getVisibility());
		assertTrue(circle.isShown());
		// 50 frames of 320 samples is 16000 samples, one second at 16 kHz, which yields one track.
		Ui.until(() -> fed.get() >= 50 * 320);
		circle.performClick(); // before the minimum length a tap does nothing
		assertEquals(MusicSearch.STATE_STARTED, m.musicSearch.getState());

		// Moves the looper clock past the minimum length. The circle only gets its click listener
		// after that, which the next line waits for.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(MIN_LENGTH + 100));
		Ui.until(circle::hasOnClickListeners);
		// An arc sweep below 360 shows the maximum length was not reached before the tap.
		assertTrue((Integer) ReflectionHelpers.getField(m.recordingProgressView, "sweepAngle") < 360);
		circle.performClick();
		assertEquals(MusicSearch.STATE_SEARCHING, m.musicSearch.getState());
		Ui.until(() -> relay.saw("cancel", "format=user_done"));

		Activity track = results(m);
		assertEquals(ViewTrack.class, track.getClass());
		assertEquals("Lanternfish", ((TextView) track.findViewById(R.id.trackName)).getText().toString());
		// A single result vibrates for 300 ms.
		assertEquals(300, shadowOf((Vibrator) m.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		Cursor row = new SearchHistoryDbAdapter(m.getDatabase()).fetchComplete();
		assertTrue(row.moveToFirst());
		assertEquals(SearchHistoryDbAdapter.SEARCH_TYPE_MUSIC, row.getInt(row.getColumnIndex("search_type")));
		assertEquals("T1", row.getString(row.getColumnIndex("track_id")));
		// The row names a serialized result file. Its object carries the same search_id as the
		// row.
		ObjectInputStream in = new ObjectInputStream(m.openFileInput(row.getString(row.getColumnIndex("serialized_filename"))));
		assertEquals(row.getString(row.getColumnIndex("search_id")), ((APIObject) in.readObject()).getString("search_id"));
		in.close();
	}

	@Test
	public void maximumLengthStopsByItselfAndSeveralTracksOpenTheListWithoutVibrating() throws Exception {
		// A one-second maximum, so the recording stops without a tap.
		settings().edit().putLong("search_maximum_length", 1000).commit();
		new UserSettings(RuntimeEnvironment.getApplication()).putBoolean("vibrate_results", false);
		// 100 frames is two seconds of tone, which yields three tracks and so the list screen.
		AtomicInteger fed = hum(100);
		ActivityController<midomi> screen = Robolectric.buildActivity(midomi.class).setup();
		midomi m = screen.get();
		tapStart(m);
		screen.pause().resume(); // the arc goes on after a pause
		Ui.until(() -> fed.get() >= 100 * 320);
		// Advancing the clock by the maximum length lets the search stop on its own.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		Ui.until(() -> m.musicSearch.getState() != MusicSearch.STATE_STARTED);
		Ui.until(() -> relay.saw("cancel", "format=timelimit"));

		ViewItemsList list = (ViewItemsList) results(m);
		assertEquals("T1 T30 T32", ids(list));
		assertFalse(shadowOf((Vibrator) m.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void phoneRingingWhileListeningAbortsTheSearch() throws Exception {
		AtomicInteger fed = hum(50);
		midomi m = Robolectric.buildActivity(midomi.class).setup().get();
		tapStart(m);
		Ui.until(() -> fed.get() >= 50 * 320);
		shadowOf((TelephonyManager) m.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		// Idling the looper delivers the call-state change to the app's listener before the state
		// is checked.
		shadowOf(getMainLooper()).idle();
		assertEquals(MusicSearch.STATE_ABORTED, m.musicSearch.getState());
		Ui.until(() -> relay.saw("cancel", "format=cancel_recording"));
		// An aborted search leaves no history row.
		assertEquals(0, new SearchHistoryDbAdapter(m.getDatabase()).fetchAll().getCount());
	}

	@Test
	public void resultThatCannotBeKeptStillOpens() throws Exception {
		AtomicInteger fed = hum(50);
		midomi m = Robolectric.buildActivity(midomi.class).setup().get();
		tapStart(m);
		Ui.until(() -> fed.get() >= 50 * 320);
		tapStop(m);
		Ui.until(() -> shadowOf(m).peekNextStartedActivity() != null);
		// Storage is filled after the search started its results screen but before that screen
		// runs, so keeping the result fails. The track still opens, and no row is written.
		storageFull();

		assertEquals(ViewTrack.class, results(m).getClass());
		assertEquals(0, new SearchHistoryDbAdapter(m.getDatabase()).fetchAll().getCount());
	}

	/** Storage that takes no new file: a plain file stands where the app's files folder was. */
	static void storageFull() throws IOException {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// Moves the files folder aside and puts a plain file at its path. The assert makes sure
		// both steps happened.
		assertTrue(files.renameTo(new File(files.getPath() + "_full")) && files.createNewFile());
	}

	static android.content.SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("application_settings", Context.MODE_PRIVATE);
	}

	/**
	 * Feeds the microphone a hummed 440 Hz tone of so many 20 ms frames, then nothing; returns the
	 * count of samples read so far.
	 */
	static AtomicInteger hum(final int frames) {
		final AtomicInteger fed = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] s, int offset, int size, boolean blocking) {
				// Caps the tone at frames × 320 samples. Reads after that return 0.
				if (fed.get() >= frames * 320) {
					return 0;
				}
				for (int i = offset; i < offset + size; i++) {
					// getAndIncrement counts every sample, so the sine phase carries on across
					// reads and fed tells the tests how far recording has got.
					s[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * fed.getAndIncrement() / 16000));
				}
				return size;
			}
		});
		return fed;
	}

	/** Taps start and lets the button slide away until the search records. */
	static void tapStart(midomi m) throws InterruptedException {
		m.findViewById(R.id.startButton).performClick();
		// Advances the looper 500 ms for the start button's slide before waiting for the recording
		// state.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		Ui.until(() -> m.musicSearch.getState() == MusicSearch.STATE_STARTED);
	}

	/** Lets the minimum length pass and taps the circle. */
	static void tapStop(midomi m) throws InterruptedException {
		View circle = m.findViewById(R.id.recordingProgressContainer);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(MIN_LENGTH + 100));
		Ui.until(circle::hasOnClickListeners);
		circle.performClick();
	}

	/** Opens the results loading screen that the search started, and the screen that it opens. */
	static Activity results(Activity from) throws Exception {
		Ui.until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Activity loading = Ui.next(from);
		Ui.until(loading::isFinishing);
		return Ui.next(loading);
	}

	/** The ids of the tracks and artists that a list shows, in their order. */
	static String ids(ViewItemsList list) {
		StringBuilder s = new StringBuilder();
		for (ViewItemsList.ListObject o : list.listObjects) {
			if (o.type == ViewItemsList.ListObject.TYPE_APIOBJECT) {
				// Only API object rows are listed, joined by single spaces, for example "T1 T30
				// T32". Other row types are skipped.
				s.append(s.length() > 0 ? " " : "").append(o.apiObject.getId());
			}
		}
		return s.toString();
	}
}
