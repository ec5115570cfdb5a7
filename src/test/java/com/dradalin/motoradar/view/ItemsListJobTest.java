/*
 * Drives the item-list screens under Robolectric against StandInServer, which setUp restarts
 * before each test. Each test opens a screen and lets its fetch finish. It then reads the rows
 * through Browse.rows and Browse.row and taps them through tap, checking either what a tap loads
 * in place or which intent it starts. The helpers list and tapped take the loading screen that
 * opens first and step to the list screen it starts. identify builds an upload and returns the
 * server's reply, which is handed to the results screen as its xml extra.
 */
package com.dradalin.motoradar.view;

import static com.dradalin.motoradar.view.Browse.open;
import static com.dradalin.motoradar.view.Browse.rows;
import static com.dradalin.motoradar.view.Browse.started;
import static com.dradalin.motoradar.view.Browse.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.api.APIObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 6: the item lists, opened by a text search, an identify result and the list screens of the
 * artist and user pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemsListJobTest {

	@Before
	public void setUp() throws Exception {
		// The restart gives every test the server in its starting state, whatever the previous
		// test paged or logged.
		StandInServer.freshStart();
	}

	/** The list that a loading screen opens once its fetch is done. */
	private static ListView list(Activity loading) throws Exception {
		// Browse.next steps from the loading screen to the screen it started. populateItems makes
		// the shadow list build its row views, so rows can be read and tapped.
		ListView list = (ListView) Browse.next(loading).findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		return list;
	}

	private static void tap(ListView list, int position) {
		// Rows are built again before every click because an earlier tap may have loaded more rows
		// into the adapter.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
	}

	@Test
	public void textSearchResultsShowArtistsThenSongsClippedAtThreeRows() throws Exception {
		String preview = Browse.media("audio/preview/T2.wav");
		Activity form = open(ViewTextSearchForm.class);
		((EditText) form.findViewById(R.id.autoCompleteTextSearch)).setText("kite");
		form.findViewById(R.id.textSearchSubmitButton).performClick();
		// Two steps: the form starts a loading screen, which in turn starts the results list.
		ViewItemsList results = (ViewItemsList) Browse.next(Browse.next(form));
		ListView list = (ListView) results.findViewById(android.R.id.list);
		// Rows 0 to 9 are: artists header, three artists, a Load more link at 4, songs header,
		// three songs, and a second Load more at 9.
		assertEquals("Artists\nThe Copper Kites\nKite Season\nPaper Kite Parade\nLoad more\n"
				+ "Songs\nKite String The Copper Kites\nKites Over Ellery The Copper Kites\nRed Kite The Copper Kites\n"
				+ "Load more\n", rows(list));

		// Tapping the artists' Load more at 4 puts the one further artist, Kitefall, in its place.
		// The count stays 10, so no new link is added and the songs header stays at 5.
		tap(list, 4);
		assertEquals("Kitefall", text(Browse.row(list, 4)));
		assertEquals("Songs", text(Browse.row(list, 5)));
		assertEquals(10, list.getCount());

		// Row 2 is the second artist, Kite Season, with id A3. Row 6 is the first song, Kite
		// String, with id T2, and its intent also names the list it came from.
		tap(list, 2);
		assertEquals("A3", ((APIObject) started(results).getSerializableExtra("apiArtist")).getId());
		tap(list, 6);
		Intent track = started(results);
		assertEquals("T2", ((APIObject) track.getSerializableExtra("apiTrack")).getId());
		assertEquals("text_search_results", track.getStringExtra("from"));

		// The audio player is looked up by the row position joined to the preview URL, here "6_"
		// plus the T2 preview.
		Browse.row(list, 6).findViewById(R.id.play_button).performClick();
		Ui.until(() -> results.getAudioPlayer("6_" + preview).isPlaying());
	}

	@Test
	public void identifyResultsShowTheServersMessagesAboveAndBelow() throws Exception {
		// two seconds of upload: the stand-in hears three tracks
		Activity loading = open(ViewMusicSearchResults.class, "xml", identify(100));
		// The loading screen holds the reply as its xml extra and opens the results list from it.
		Activity results = Browse.next(loading);
		ListView list = (ListView) results.findViewById(android.R.id.list);
		// Row 0 is the server's top message, row 1 the songs header, rows 2 to 4 the matches, and
		// row 5 the bottom message reporting what was heard.
		assertEquals("3 possible matches Tap a result for details.\nSongs\nLanternfish The Copper Kites\n"
				+ "Streetlight Sermon Marrow Street\nEvening Bell Tamsin Reed\n"
				+ "Heard 2.0 s (100 frames) of wideband audio.\n", rows(list));

		// Row 3 is the second match, id T30, and its intent also carries a search_id beginning
		// with ID-.
		tap(list, 3);
		Intent track = started(results);
		assertEquals("T30", ((APIObject) track.getSerializableExtra("apiTrack")).getId());
		assertTrue(track.getStringExtra("search_id").startsWith("ID-"));
		// Tapping the top message row opens the help screen.
		tap(list, 0);
		assertEquals(ViewAbout.class.getName(), started(results).getComponent().getClassName());
	}

	/** Sends the stand-in's identify server a Speex upload of the given number of frames. */
	private static String identify(int frames) throws Exception {
		// Posts straight to the identify method of StandInServer and returns the reply body
		// decoded as UTF-8.
		HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.baseUrl() + "v2/?method=search&type=identify")
				.openConnection();
		c.setDoOutput(true);
		// The body is the raw header resource followed by one three-byte frame per count. Closing
		// the output stream before reading ends the upload.
		try (OutputStream out = c.getOutputStream();
				InputStream header = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.header_speex_wb)) {
			out.write(header.readAllBytes());
			for (int i = 0; i < frames; i++) {
				out.write(new byte[] { 0, 1, 0 });
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void pagedListLoadsTheNextPageWhenTheLastRowIsTapped() throws Exception {
		// 27 rows at first: the songs header, 25 songs, and Load more at 26.
		ListView list = list(open(ViewArtistTopTracks.class, "artist_id", "A1", "from", "artist"));
		assertEquals(27, list.getCount());
		assertEquals("Load more", text(Browse.row(list, 26)));
		tap(list, 26);
		// The next page arrives asynchronously, so the test waits for the count to change before
		// checking it.
		Ui.until(() -> list.getCount() != 27);
		// 29 songs and no more pages
		assertEquals(30, list.getCount());
		// The header plus 29 songs fills 30 rows with no link left, so row 29 is the last song.
		assertEquals("Last Ferry Home The Copper Kites", text(Browse.row(list, 29)));
	}

	@Test
	public void aNextPageTakesItsLinksPlaceAndStaysThroughAnUnclipAndARotation() throws Exception {
		// Reuses the intent the loading screen started, adds clipping and a bottom message, and
		// builds the list screen directly so that it can be recreated later.
		Intent intent = started(open(ViewArtistTopTracks.class, "artist_id", "A1", "from", "artist"))
				.putExtra("enable_clipping", true).putExtra("message_inline_text_bottom", "End of the list");
		ActivityController<ViewItemsList> controller = Robolectric.buildActivity(ViewItemsList.class, intent).setup();
		ListView list = controller.get().getListView();
		// the songs header, three songs, the unclip and next page links, the message
		assertEquals(7, list.getCount());
		// Row 5 is the next-page link. After it loads, row 8 is the last song and the message
		// follows at row 9.
		tap(list, 5);
		Ui.until(() -> list.getCount() != 7);
		assertEquals("Last Ferry Home The Copper Kites", text(Browse.row(list, 8)));
		assertEquals("End of the list", text(Browse.row(list, 9)));
		// Row 4 unclips the list: all 29 songs now sit between the header and the message, 31
		// rows, with the last song at 29.
		tap(list, 4);
		assertEquals(31, list.getCount());
		assertEquals("Last Ferry Home The Copper Kites", text(Browse.row(list, 29)));

		// recreate runs a rotation's destroy and create. The count still being 31 after a tap on
		// row 4 shows that the loaded page and the unclipped state were kept.
		ListView turned = controller.recreate().get().getListView();
		tap(turned, 4);
		assertEquals(31, turned.getCount());
	}

	@Test
	public void rowsOpenTheScreenOfWhatTheyShow() throws Exception {
		// In each list, row 1 is the first item below the header.
		assertEquals("L1", tapped(open(ViewArtistAlbums.class, "artist_id", "A1"), ViewAlbum.class, "apiAlbum").getId());
		assertEquals("mira_sings", tapped(open(ViewArtistFans.class, "artist_id", "A1"), ViewUser.class, "apiUser").getId());
		// a recording row hands over its track, which holds the recording
		APIObject track = tapped(open(ViewUserRecordings.class, "username", "lowtide"), ViewRecording.class, "apiTrack");
		assertEquals("Kite String", track.getString("track_name"));
		assertEquals("R3", track.getSubObjects("APIRecording")[0].getId());
	}

	/** Taps the first row of the list that the loading screen opens; returns what it hands on. */
	private static APIObject tapped(Activity loading, Class<?> screen, String extra) throws Exception {
		ListView list = list(loading);
		tap(list, 1);
		// The started intent is read from the list's own activity, the one Browse.next reached,
		// not from the loading screen.
		Intent next = started((Activity) list.getContext());
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return (APIObject) next.getSerializableExtra(extra);
	}
}
