/*
 * Drives the search history screen the way a user reaches it, from the main screen's options menu.
 * The searches are put in place the way the app makes them. pending() writes a Speex recording
 * file and a status 2 row. Text searches run through the text search form. Say searches run
 * through SaySearch and ViewSaySearchResults. The helpers read the list back as words (rows), tap
 * rows and follow the screens the taps open (tap), and check the history table and the files on
 * disk (searches, saved). The tests cover retrying pending searches, reopening completed ones,
 * paging each group with its "more" row, playback, deletion and the remembered tab.
 */
package com.dradalin.motoradar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.audio.AudioPlayer;
import com.dradalin.motoradar.audio.SpeexEncoder;
import com.dradalin.motoradar.audio.SpeexRecordPlayTest;
import com.dradalin.motoradar.db.SearchHistoryDbAdapter;
import com.dradalin.motoradar.search.SaySearch;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The history screen, opened from the main screen's options menu, on searches made as the app
 * makes them: pending ones saved as the main screen saves them, text searches run through the
 * form, say searches through SaySearch and their results screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {
	/**
	 * A fresh main screen for each test. Its database and file storage are the ones the history
	 * screen reads.
	 */
	private midomi main;

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
		main = Robolectric.buildActivity(midomi.class).setup().get();
	}

	/**
	 * Saves a pending search of the given number of 20 ms frames of silence as the main screen
	 * does: the recorder's file (the Speex header, then each encoded frame after its length) and
	 * a status 2 row.
	 */
	private String pending(int frames) throws Exception {
		// System.nanoTime keeps file names distinct when one test saves several pending searches.
		String name = "search_audio_" + System.nanoTime();
		DataOutputStream out = new DataOutputStream(main.openFileOutput(name, 0));
		InputStream header = main.getResources().openRawResource(R.raw.header_speex_wb);
		// Copies the first 80 bytes of the raw header resource as the start of the recording file.
		byte[] h = new byte[80];
		header.read(h);
		out.write(h);
		// Sets the encoder to 320 samples a frame, which is 20 ms at the 16000 Hz stored below.
		// The pcm buffer holds 640 bytes, 320 16-bit samples of silence.
		SpeexEncoder.speexEncoderInitialize(320);
		byte[] pcm = new byte[640], speex = new byte[200];
		for (int f = 0; f < frames; f++) {
			int len = SpeexEncoder.speexEncodeFrame(pcm, speex);
			// Each frame is written as a short holding its encoded length, then that many bytes,
			// so a reader can split the frames.
			out.writeShort(len);
			out.write(speex, 0, len);
		}
		out.close();
		ContentValues v = new ContentValues();
		v.put("search_id", "pending_" + name);
		v.put("search_type", 1);
		v.put("audio_type", 1);
		v.put("audio_filepath", name);
		v.put("audio_frequency", 16000);
		// Status 2 is what rows() and the screen treat as pending.
		v.put("search_status", 2);
		new SearchHistoryDbAdapter(main.getDatabase()).createRow(v);
		return name;
	}

	/** The history screen, as the main screen's options menu opens it. */
	private ActivityController<ViewHistory> openHistory() {
		// Opening the menu first lets the shadow hold it, so item 0, the history entry, can be
		// performed. The intent it starts is then used to build the history screen.
		main.openOptionsMenu();
		shadowOf(main).getOptionsMenu().performIdentifierAction(0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ViewHistory.class, intent).setup();
	}

	/** What the list shows, a word a row: header texts, "more", "pending" or the row's name. */
	private static List<String> rows(ViewHistory history) {
		ListView list = (ListView) history.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			ContentValues row = (ContentValues) list.getItemAtPosition(i);
			String type = row.getAsString("item_type");
			// Checked in this order: header text, then "more" for load-more rows, then "pending"
			// for status 2, then the track name or, failing that, the artist name.
			rows.add(type.equals("header") ? row.getAsString("header_text") : type.equals("load_more_link") ? "more"
					: "2".equals(row.getAsString("search_status")) ? "pending"
					: row.getAsString("track_name") != null ? row.getAsString("track_name") : row.getAsString("artist_name"));
		}
		return rows;
	}

	/** Taps a row and returns the screen that its results screen opens. */
	private static Activity tap(ViewHistory history, int position) throws Exception {
		// The tap starts a results screen that finishes on its own after starting the final
		// screen. The helper waits for each step and returns that final screen.
		shadowOf((ListView) history.findViewById(android.R.id.list)).performItemClick(position);
		Ui.until(() -> shadowOf(history).peekNextStartedActivity() != null);
		Activity results = Ui.next(history);
		Ui.until(results::isFinishing);
		return Ui.next(results);
	}

	/** How many searches the history holds. */
	private int searches() {
		Cursor all = new SearchHistoryDbAdapter(main.getDatabase()).fetchAll();
		int n = all.getCount();
		all.close();
		return n;
	}

	private boolean saved(String file) {
		return main.getFileStreamPath(file).exists();
	}

	@Test
	public void pendingSearchTappedIsRetriedOpensItsResultAndTurnsComplete() throws Exception {
		String audio = pending(50);
		TextSearchJobTest.search(TextSearchJobTest.openForm(main), "marrow");
		ActivityController<ViewHistory> controller = openHistory();
		ViewHistory history = controller.get();
		// The pending group comes first, then the day group with the finished text search.
		assertEquals(Arrays.asList("Pending searches", "pending", "Today", "Marrow Street"), rows(history));

		// Position 1 is the pending row, so the tap retries it.
		Activity track = tap(history, 1);

		assertTrue(track instanceof ViewTrack);
		assertEquals("T1", ((APIObject) track.getIntent().getSerializableExtra("apiTrack")).getString("track_id"));
		// A retry that succeeds deletes the recording file.
		assertFalse(saved(audio));
		// Pause and resume rebuild the list, so the retried search now shows under Today as
		// "Lanternfish".
		controller.pause().resume();
		assertEquals(Arrays.asList("Today", "Lanternfish", "Marrow Street"), rows(history));
		// the completed row reopens from its saved result, and stays one row
		assertTrue(tap(history, 1) instanceof ViewTrack);
		// Two rows: the retried search and the text search. Reopening added none.
		assertEquals(2, searches());
		// a delete asked for and left open closes with the screen
		((ListView) history.findViewById(android.R.id.list)).getChildAt(1).performLongClick();
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(delete.isShowing());
		controller.pause().stop().destroy();
		assertFalse(delete.isShowing());
	}

	@Test
	public void completedSayAndTextSearchesReopenFromTheirRows() throws Exception {
		TextSearchJobTest.search(TextSearchJobTest.openForm(main), "marrow");
		// one second of a hummed tone said to the say server gives one track
		final int[] fed = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] s, int offset, int size, boolean blocking) {
				// Stops at 16000 samples, one second at 16 kHz, which is the length the comment
				// above asks for.
				if (fed[0] >= 16000)
					return 0;
				for (int i = offset; i < offset + size; i++, fed[0]++)
					s[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * fed[0] / 16000));
				return size;
			}
		});
		final String[] xml = { null };
		SaySearch say = new SaySearch(main);
		say.setOnResponseListener(reply -> xml[0] = reply);
		say.start();
		Ui.until(() -> fed[0] >= 16000);
		say.stop();
		Ui.until(() -> xml[0] != null);
		// Builds the intent the say results screen expects: the server's XML reply, the timespan
		// and the audio format.
		Intent sayResults = new Intent(main, ViewSaySearchResults.class).putExtra("xml", xml[0])
				.putExtra("timespan", "1000").putExtra("format", "speex");
		Activity sayScreen = Robolectric.buildActivity(ViewSaySearchResults.class, sayResults).setup().get();
		// The results screen finishes once it has handled the reply, which leaves the search in
		// the history.
		Ui.until(sayScreen::isFinishing);
		ViewHistory history = openHistory().get();
		assertEquals(Arrays.asList("Today", "Harbour Lights", "Marrow Street"), rows(history));

		Activity track = tap(history, 1);
		Activity artist = tap(history, 2);

		assertEquals("T3", ((APIObject) track.getIntent().getSerializableExtra("apiTrack")).getString("track_id"));
		assertEquals("A2", ((APIObject) artist.getIntent().getSerializableExtra("apiArtist")).getString("artist_id"));
		assertEquals(2, searches());
	}

	@Test
	public void eachGroupShowsThreeRowsUntilItsMoreRowIsTapped() throws Exception {
		// Four pending rows, one more than a group shows.
		for (int i = 0; i < 4; i++)
			pending(5);
		// completed text searches of two earlier days, four a day
		SearchHistoryDbAdapter db = new SearchHistoryDbAdapter(main.getDatabase());
		for (int day = 2; day <= 3; day++)
			for (int i = 0; i < 4; i++) {
				Calendar noon = Calendar.getInstance();
				noon.add(Calendar.DATE, -day);
				noon.set(Calendar.HOUR_OF_DAY, 12);
				// The minute orders rows within a day. The list shows newest first, so "Song 23"
				// (minute 3) leads day 2.
				noon.set(Calendar.MINUTE, i);
				ContentValues v = new ContentValues();
				// For example, day 2 and i 3 give "text_search_23" and "Song 23".
				v.put("search_id", "text_search_" + day + i);
				v.put("search_status", 1);
				v.put("search_type", 3);
				v.put("track_name", "Song " + day + i);
				v.put("timestamp", noon.getTimeInMillis());
				db.createRow(v);
			}
		ViewHistory history = openHistory().get();
		List<String> shown = rows(history);
		// Positions 0 to 4 are the pending group: the header, three rows and "more". Position 5 is
		// day 2's header, 6 to 9 its rows and "more", 10 day 3's header, and 11 to 14 its rows and
		// "more".
		assertEquals(Arrays.asList("Pending searches", "pending", "pending", "pending", "more"), shown.subList(0, 5));
		assertEquals(Arrays.asList("Song 23", "Song 22", "Song 21", "more"), shown.subList(6, 10));
		assertEquals(Arrays.asList("Song 33", "Song 32", "Song 31", "more"), shown.subList(11, 15));
		ListView list = (ListView) history.findViewById(android.R.id.list);
		// A long press on a "more" row (position 4) returns false, so it opens no delete dialog.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 4, 0));

		// Position 9 is day 2's "more" row. Only that group grows, and "Song 20" takes the place
		// of "more".
		shadowOf(list).performItemClick(9);

		shown = rows(history);
		assertEquals(Arrays.asList("Song 23", "Song 22", "Song 21", "Song 20"), shown.subList(6, 10));
		assertEquals(Arrays.asList("Song 33", "Song 32", "Song 31", "more"), shown.subList(11, 15));
		assertEquals("more", shown.get(4));
	}

	@Test
	@Config(shadows = SpeexRecordPlayTest.PlayedAudioTrack.class)
	public void pendingRowsPlayButtonPlaysItsRecordedAudio() throws Exception {
		pending(50);
		ViewHistory history = openHistory().get();
		// The counter is static, so it is reset before this playback.
		SpeexRecordPlayTest.PlayedAudioTrack.played = 0;

		View play = ((ListView) history.findViewById(android.R.id.list)).getChildAt(1).findViewById(R.id.play_button);
		play.performClick();

		// 50 frames of 320 samples make 16000 samples. Both an exact count and a wait are checked,
		// so playback stops at the end of the file.
		Ui.until(() -> SpeexRecordPlayTest.PlayedAudioTrack.played >= 50 * 320);
		assertEquals(50 * 320, SpeexRecordPlayTest.PlayedAudioTrack.played);
		// A second click on the same button stops the player.
		play.performClick();
	}

	@Test
	@Config(shadows = SpeexRecordPlayTest.PlayedAudioTrack.class)
	public void pendingRowOfFewerThanFiveFramesPlaysToo() throws Exception {
		pending(3);
		ViewHistory history = openHistory().get();
		View play = ((ListView) history.findViewById(android.R.id.list)).getChildAt(1).findViewById(R.id.play_button);
		play.performClick();
		// With fewer than five frames this waits only for some player in the registry to start,
		// not for a sample count.
		Ui.until(() -> history.audioPlayersRegistry.values().stream().anyMatch(AudioPlayer::isPlaying));
		play.performClick();
	}

	@Test
	public void longPressDeletesOneRowAndItsFileTheMenuClearsAllWithTheirFiles() throws Exception {
		pending(5);
		pending(5);
		ViewTextSearchForm form = TextSearchJobTest.openForm(main);
		TextSearchJobTest.search(form, "marrow");
		TextSearchJobTest.search(form, "lanternfish");
		ViewHistory history = openHistory().get();
		ListView list = (ListView) history.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("Pending searches", "pending", "pending", "Today", "Lanternfish", "Marrow Street"), rows(history));
		// Positions 1 and 2 are the pending rows, and 4 and 5 are Lanternfish and Marrow Street.
		// Their file names are read before deleting.
		String audio = value(list, 2, "audio_filepath"), result = value(list, 5, "serialized_filename");
		String otherAudio = value(list, 1, "audio_filepath"), otherResult = value(list, 4, "serialized_filename");

		list.getChildAt(2).performLongClick();
		// Item 0 of the long-press dialog is the delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Six children become five once the second pending row is gone. That moves Marrow Street
		// from position 5 to position 4, which the next long press hits.
		Ui.until(() -> list.getChildCount() == 5);
		list.getChildAt(4).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		assertEquals(Arrays.asList("Pending searches", "pending", "Today", "Lanternfish"), rows(history));
		assertFalse(saved(audio) || saved(result));
		assertTrue(saved(otherAudio) && saved(otherResult));

		history.openOptionsMenu();
		// Item 0 of the history screen's menu clears everything, once the dialog's positive button
		// confirms it.
		shadowOf(history).getOptionsMenu().performIdentifierAction(0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.until(() -> rows(history).isEmpty());

		assertEquals(0, searches());
		assertFalse(saved(otherAudio) || saved(otherResult));
	}

	private static String value(ListView list, int position, String key) {
		return ((ContentValues) list.getItemAtPosition(position)).getAsString(key);
	}

	@Test
	public void chosenTabIsShownWhenHistoryOpensAgain() throws Exception {
		ActivityController<ViewHistory> first = openHistory();
		first.get().findViewById(R.id.bookmarksButton).performClick();
		// Destroying the screen before reopening shows the tab choice outlives the activity.
		first.pause().stop().destroy();

		ViewHistory again = openHistory().get();

		assertEquals(View.VISIBLE, again.findViewById(R.id.bookmarksButtonSelected).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.searchesButtonSelected).getVisibility());
	}

	@Test
	public void retryWithoutAMatchListsNothingAndDropsTheRow() throws Exception {
		// A 5-frame recording finds no match, so the retry lists nothing and drops the row,
		// leaving no searches.
		pending(5);
		ViewHistory history = openHistory().get();

		Activity list = tap(history, 1);

		assertTrue(list instanceof ViewItemsList);
		assertEquals(0, searches());
	}

	@Test
	public void retryThatCannotReachTheServerShowsTheDialogAndStaysPending() throws Exception {
		String audio = pending(50);
		// Points search_url at a closed port so the retry cannot connect.
		ServerSocket freed = new ServerSocket(0);
		freed.close();
		main.getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit()
				.putString("search_url", "http://127.0.0.1:" + freed.getLocalPort() + "/").commit();
		ViewHistory history = openHistory().get();

		shadowOf((ListView) history.findViewById(android.R.id.list)).performItemClick(1);
		// Waits for the field itself, which the screen sets when the retry fails.
		Ui.until(() -> history.retryFailDialog != null);

		assertTrue(history.retryFailDialog.isShowing());
		assertFalse(history.pendingSearchProcessingDialog.isShowing());
		assertEquals(Arrays.asList("Pending searches", "pending"), rows(history));
		assertTrue(saved(audio));
	}
}
