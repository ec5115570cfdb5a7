/*
 * Runs identify searches from the main screen through a ServerRelay, with a short minimum length
 * and a 1000 ms search timeout, and checks what is kept when no answer comes. record hums frames
 * through IdentifyJobTest.hum and taps start. pendingDialog waits for the main screen's pending
 * dialog. assertOnePending reads the history table for a single pending row with its saved audio.
 * The cases are an unreachable server, a timeout followed by a retry, back pressed while matching
 * and while recording, and a timeout after the maximum length ends recording.
 */
package com.dradalin.motoradar.view;

import static com.dradalin.motoradar.view.IdentifyJobTest.hum;
import static com.dradalin.motoradar.view.IdentifyJobTest.settings;
import static com.dradalin.motoradar.view.IdentifyJobTest.tapStart;
import static com.dradalin.motoradar.view.IdentifyJobTest.tapStop;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.db.SearchHistoryDbAdapter;
import com.dradalin.motoradar.search.MusicSearch;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Pending searches: a search the server can't take, or doesn't answer in time, is kept with its
 * audio for a later retry.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingSearchJobTest {
	ServerRelay relay;
	/**
	 * Set by record; the tests read its dialog, its search state and its database.
	 */
	midomi m;

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
		relay = new ServerRelay();
		// The 1000 ms timeout keeps an unanswered search from holding a test up for long.
		settings().edit().putLong("search_minimum_length", IdentifyJobTest.MIN_LENGTH).putLong("search_timeout", 1000).commit();
	}

	@After
	public void tearDown() {
		relay.stop();
	}

	@Test
	public void unreachableServerShowsTheDialogAndOkKeepsThePendingSearch() throws Exception {
		// Binding port 0 picks a free port, and closing it leaves an address where nothing
		// listens.
		ServerSocket freed = new ServerSocket(0);
		freed.close();
		settings().edit().putString("search_url", "http://127.0.0.1:" + freed.getLocalPort() + "/v2/").commit();
		// The threads alive before the search, used to tell apart the upload thread it starts.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		record(50);
		tapStop(m);
		AlertDialog dialog = pendingDialog();
		// OK keeps the search pending and returns the main screen to its start button.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.until(() -> !dialog.isShowing());
		assertEquals(View.VISIBLE, m.findViewById(R.id.startButton).getVisibility());
		assertOnePending();
		// the upload stops waiting for the connection that failed
		Ui.until(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> !before.contains(t) && t.getClass().getName().endsWith("$HttpTransmitThread")));
	}

	@Test
	public void noAnswerInTimeShowsTheDialogAndRetrySendsTheSavedAudio() throws Exception {
		// With relay.hold at 1 the pending dialog shows. Its negative button retries with the
		// saved audio, which makes two identify requests, and the reply counts 50 frames as 1.0 s.
		relay.hold = 1;
		record(50);
		tapStop(m);
		pendingDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Ui.until(() -> shadowOf(m).peekNextStartedActivity() != null);
		assertEquals(2, relay.requests.stream().filter(r -> r.contains("type=identify")).count());
		assertTrue(shadowOf(m).getNextStartedActivity().getStringExtra("xml").contains("Heard 1.0 s (50 frames)"));
	}

	@Test
	public void backWhileMatchingKeepsThePendingSearchAndBackWhileRecordingOnlyAborts() throws Exception {
		relay.hold = 1;
		record(50);
		tapStop(m);
		// Back while matching aborts the search but keeps it pending.
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MusicSearch.STATE_ABORTED, m.musicSearch.getState());
		assertOnePending();

		// A second recording stopped by back aborts, logs cancel_recording, and adds no second
		// pending row.
		AtomicInteger fed = hum(50);
		tapStart(m);
		Ui.until(() -> fed.get() >= 50 * 320);
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MusicSearch.STATE_ABORTED, m.musicSearch.getState());
		assertEquals(View.VISIBLE, m.findViewById(R.id.startButton).getVisibility());
		Ui.until(() -> relay.saw("cancel", "format=cancel_recording"));
		assertOnePending();
	}

	@Test
	public void noAnswerInTimeAfterTheMaximumLengthAbortsTheSearchOnce() throws Exception {
		// A 1000 ms maximum with 100 frames recorded. Idling the looper for 1000 ms ends the
		// recording by length, and the timeout then brings up the dialog.
		settings().edit().putLong("search_maximum_length", 1000).commit();
		relay.hold = 1;
		record(100);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		pendingDialog();
		// the timeouts have fired and the logs they sent have arrived
		Ui.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof midomi.MusicSearchTimeoutThread));
		Ui.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(APIObject.class.getName())));
		// Exactly one cancel_recording log is sent for the search.
		assertEquals(1, relay.requests.stream().filter(r -> r.contains("format=cancel_recording")).count());
	}

	/** Opens the main screen, taps start and hums so many frames into the microphone. */
	private void record(int frames) throws InterruptedException {
		// The microphone source is set before the screen is built and started.
		AtomicInteger fed = hum(frames);
		m = Robolectric.buildActivity(midomi.class).setup().get();
		tapStart(m);
		// Waits until the source has handed out enough data for the given number of frames.
		Ui.until(() -> fed.get() >= frames * 320);
	}

	private AlertDialog pendingDialog() throws InterruptedException {
		Ui.until(() -> m.pendingSearchDialog != null && m.pendingSearchDialog.isShowing());
		assertEquals("Couldn't connect to the server", shadowOf(m.pendingSearchDialog).getTitle().toString());
		return m.pendingSearchDialog;
	}

	/** There is one pending row, with the saved audio of its search. */
	private void assertOnePending() throws InterruptedException {
		Cursor row = new SearchHistoryDbAdapter(m.getDatabase()).fetchPending();
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals(SearchHistoryDbAdapter.SEARCH_STATUS_PENDING, row.getInt(row.getColumnIndex("search_status")));
		File audio = m.getFileStreamPath(row.getString(row.getColumnIndex("audio_filepath")));
		// The file may still be growing, so the test waits for it to exceed 80 bytes instead of
		// checking once.
		Ui.until(() -> audio.length() > 80);
		row.close();
	}
}
