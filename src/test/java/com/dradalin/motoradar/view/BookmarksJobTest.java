/*
 * Checks bookmarks end to end. The track, artist, album and user screens add bookmarks through
 * their bookmark buttons, and ViewHistory's bookmarks tab lists them grouped by type and opens
 * each one. Rows can be paged, deleted one at a time or all cleared from the menu. Each test
 * installs CacheJobTest.Requests after StandInServer.freshStart() and counts the requests the app
 * sends by their parameters. tearDown clears the process-wide default ResponseCache, which would
 * otherwise outlive the test.
 */
package com.dradalin.motoradar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.api.APIAlbum;
import com.dradalin.motoradar.api.APIArtist;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APITrack;
import com.dradalin.motoradar.db.BookmarksDbAdapter;

import java.net.ResponseCache;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarksJobTest {
	/**
	 * Counts the requests the app sends, matched by substrings of their parameters.
	 */
	private CacheJobTest.Requests requests;

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
		requests = CacheJobTest.Requests.install();
	}

	@After
	public void tearDown() {
		ResponseCache.setDefault(null);
	}

	@Test
	public void bookmarksMadeOnTheScreensAreListedByTypeInHistoryAndOpenTheirScreens() throws Exception {
		// each screen opened with the id alone, as a bookmark row opens it
		ViewTrack track = open(ViewTrack.class, "apiTrack", new APITrack(), "T1");
		// Each button is pressed only after the fetch has filled in the name, so the bookmark
		// carries the name the list shows later.
		Ui.until(() -> track.apiTrack.containsKey("track_name"));
		track.bookmarkContainer.performClick();
		ViewArtist artist = open(ViewArtist.class, "apiArtist", new APIArtist(), "A1");
		Ui.until(() -> artist.apiArtist.containsKey("artist_name"));
		artist.bookmarkContainer.performClick();
		ViewAlbum album = open(ViewAlbum.class, "apiAlbum", new APIAlbum(), "L1");
		Ui.until(() -> album.apiAlbum.containsKey("album_name"));
		album.bookmarkContainer.performClick();
		// the user's button adds, removes and adds again
		ViewUser user = UserJobTest.openUser("mira_sings");
		// Three presses on one button: add, remove, add. That gives two adds and one delete, and
		// leaves the bookmark on.
		for (int i = 0; i < 3; i++) {
			user.bookmarkContainer.performClick();
		}
		// Five adds: one each for the track, artist and album, and two for the user. The requests
		// go out from background threads, so the test waits for both counts.
		Ui.until(() -> requests.count("method=addBookmark") >= 5 && requests.count("method=delete", "from=user") == 1);
		assertEquals(1, requests.count("method=addBookmark", "track_id=T1", "from=track"));
		assertEquals(1, requests.count("method=addBookmark", "artist=A1", "from=artist"));
		assertEquals(1, requests.count("method=addBookmark", "album_id=L1", "from=album"));
		assertEquals(2, requests.count("method=addBookmark", "username=mira_sings", "from=user"));
		assertEquals(1, requests.count("method=delete", "username=mira_sings", "from=user"));
		// The icon follows the last press, which added the bookmark.
		assertEquals(R.drawable.icon_button_bookmark_on, shadowOf(user.bookmarkImage.getDrawable()).getCreatedFromResId());

		ViewHistory history = openBookmarksTab();
		// Each type starts with a header row, so the four entries sit at positions 1, 3, 5 and 7.
		assertEquals("Artists, The Copper Kites, Albums, Harbour Lights, Tracks, Lanternfish, MotoRadar users, mira_sings",
				rows(history));
		ListView list = history.getListView();
		Class<?>[] screens = { ViewArtist.class, ViewAlbum.class, ViewTrack.class, ViewUser.class };
		String[] extras = { "apiArtist", "apiAlbum", "apiTrack", "apiUser" }, ids = { "A1", "L1", "T1", "mira_sings" };
		for (int i = 0; i < screens.length; i++) {
			// Position 2 * i + 1 is the entry under the i-th header: 1, 3, 5, 7.
			shadowOf(list).performItemClick(2 * i + 1);
			Intent intent = shadowOf(history).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(ids[i], ((APIObject) intent.getSerializableExtra(extras[i])).getId());
			assertEquals("bookmarks", intent.getStringExtra("from"));
		}
	}

	@Test
	public void aGroupShowsThreeRowsTillLoadMoreLongPressDeletesOneAndTheMenuClearsAll() throws Exception {
		ViewHistory history = Robolectric.buildActivity(ViewHistory.class).setup().get();
		BookmarksDbAdapter bookmarks = new BookmarksDbAdapter(history.getDatabase());
		// Rows are written straight into the bookmarks table as type "1" with artist ids and
		// names; no screen is opened.
		for (String name : new String[] { "One", "Two", "Three", "Four" }) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("type", "1");
			row.put("artist_id", "A-" + name);
			row.put("artist_name", name);
			bookmarks.createRow(row);
			Thread.sleep(2); // newest first, by timestamp
		}
		history.findViewById(R.id.bookmarksButton).performClick();
		// A group shows three rows and then a load-more row: the header at 0, Four, Three and Two
		// at 1 to 3, and (more) at 4. One is held back.
		assertEquals("Artists, Four, Three, Two, (more)", rows(history));
		// Opening the tab asks the server with recordsPerPage=some.
		Ui.until(() -> requests.count("method=showHistoryTab", "type=bookmarks", "recordsPerPage=some") == 1);
		ListView list = history.getListView();
		// a long press on the load-more row offers no delete
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 4, 0));
		shadowOf(list).performItemClick(4);
		assertEquals("Artists, Four, Three, Two, One", rows(history));

		// Position 2 is Three. Its dialog is titled with the row's name, and item 0 deletes it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Three", shadowOf(delete).getTitle().toString());
		shadowOf(delete).clickOnItem(0);
		// The row leaves the list at once; the matching delete request, with artist_id=A-Three,
		// goes out later.
		assertEquals("Artists, Four, Two, One", rows(history));
		Ui.until(() -> requests.count("method=delete", "artist_id=A-Three", "from=bookmarks") == 1);

		RoboMenu menu = new RoboMenu(history);
		history.onCreateOptionsMenu(menu);
		// Menu item 0 clears everything once the dialog's positive button confirms it.
		assertEquals("Clear all bookmarks", menu.findItem(0).getTitle().toString());
		((RoboMenuItem) menu.findItem(0)).click();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.until(() -> rows(history).isEmpty());
		assertEquals("You have no bookmarks yet.", ((TextView) history.findViewById(android.R.id.empty)).getText().toString());
		// With nothing left, the clear-all item is disabled.
		assertFalse(menu.findItem(0).isEnabled());
		// The clear-all delete is sent with recordsPerPage=all.
		Ui.until(() -> requests.count("method=delete", "recordsPerPage=all", "from=bookmarks") == 1);
	}

	/**
	 * Sets the id on the given object and opens the screen with from=bookmarks, as a bookmark row
	 * does. Unlike Browse.open, it waits for nothing.
	 */
	static <T extends MidomiActivity> T open(Class<T> screen, String extra, APIObject o, String id) {
		o.setId(id);
		return Robolectric.buildActivity(screen, new Intent().putExtra(extra, o).putExtra("from", "bookmarks")).setup().get();
	}

	static ViewHistory openBookmarksTab() {
		ViewHistory history = Robolectric.buildActivity(ViewHistory.class).setup().get();
		history.findViewById(R.id.bookmarksButton).performClick();
		return history;
	}

	/**
	 * The list's rows: header texts, names, and "(more)" for a load-more row
	 */
	static String rows(ViewHistory history) {
		ListView list = history.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = null;
			for (int id : new int[] { R.id.subheader, R.id.track_name, R.id.album_name, R.id.username, R.id.artist_name }) {
				text = text != null ? text : (TextView) row.findViewById(id);
			}
			rows.add(text == null ? "(more)" : text.getText().toString());
		}
		return String.join(", ", rows);
	}
}
