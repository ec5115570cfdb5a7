/*
 * Opens options menus through OptionsJobTest.openMenu and checks each item's title and the screen
 * it starts, following started intents with Ui.next. setUp restarts StandInServer and builds a
 * main screen, which also serves as the parent for the videos screen. assertOpens takes title and
 * screen pairs in menu order, and openMenuItem fires an item by its id. The history test seeds one
 * text search so that clearing can be seen to empty the list. The last two tests walk several
 * screens through the header search button and the back key.
 */
package com.dradalin.motoradar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.db.SearchHistoryDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The options menus of the main, inner, help and history screens, and the header's quick-search
 * button: each item opens or does what it says.
 */
@RunWith(RobolectricTestRunner.class)
public class MenusJobTest {
	/**
	 * Built fresh for each test; the other screens start from it or use its database.
	 */
	private midomi main;

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
		main = Robolectric.buildActivity(midomi.class).setup().get();
	}

	@Test
	public void mainMenuOpensHistoryHelpAndSettings() throws Exception {
		assertOpens(main, "History", ViewHistory.class, "Help", ViewAbout.class, "Settings", ViewOptions.class);
	}

	@Test
	public void innerAndHelpMenusOpenSearchAndSettings() throws Exception {
		// Both screens share one menu: Music search, then Settings.
		Activity[] screens = { videos(), Robolectric.buildActivity(ViewAbout.class).setup().get() };
		for (Activity screen : screens) {
			assertOpens(screen, "Music search", midomi.class, "Settings", ViewOptions.class);
			// Item id 0 starts a search whose type extra is menu_search.
			assertTrue(openMenuItem(screen, 0));
			assertEquals("menu_search", shadowOf(screen).getNextStartedActivity().getStringExtra("type"));
		}
	}

	@Test
	public void historyMenuClearsAllAndOpensSearchAndSettings() throws Exception {
		// One complete text search gives the history a day header and one row, 2 rows in all.
		ContentValues row = new ContentValues();
		row.put("search_id", "TXT-1");
		row.put("search_status", SearchHistoryDbAdapter.SEARCH_STATUS_COMPLETE);
		row.put("search_type", SearchHistoryDbAdapter.SEARCH_TYPE_TEXT);
		row.put("search_term", "kite");
		new SearchHistoryDbAdapter(main.getDatabase()).createRow(row);
		// Id 0 on the main menu is History.
		assertTrue(openMenuItem(main, 0));
		ViewHistory history = (ViewHistory) Ui.next(main);
		ListView list = (ListView) history.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount()); // the day's header and the search

		assertEquals("Clear all searches", OptionsJobTest.openMenu(history).getItem(0).getTitle().toString());
		// Clear all asks first. OK's work is posted, so the looper is idled before the list is
		// seen empty.
		assertTrue(openMenuItem(history, 0));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear all your searches?", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());

		// The null pair skips the clear item, already checked above; the other two items are
		// checked by title and screen.
		assertOpens(history, null, null, "Search", midomi.class, "Settings", ViewOptions.class);
	}

	@Test
	public void headerSearchButtonOpensANewSearchOnTheMainScreen() throws Exception {
		// an inner screen of each base class
		Activity[] screens = { videos(), Robolectric.buildActivity(ViewOptions.class).setup().get() };
		for (Activity screen : screens) {
			screen.findViewById(R.id.headerSearchButton).performClick();
			// peek leaves the intent queued, so Ui.next can still follow it to the main screen,
			// whose start button must be showing.
			Intent search = shadowOf(screen).peekNextStartedActivity();
			assertEquals("new_search", search.getStringExtra("type"));
			midomi opened = (midomi) Ui.next(screen);
			assertTrue(opened.findViewById(R.id.startButton).isShown());
		}
	}

	@Test
	public void backClosesAnInnerScreenOfEachBaseClassTheSearchFormAndTheHistory() throws Exception {
		Activity[] screens = { videos(), Robolectric.buildActivity(ViewOptions.class).setup().get(),
				Robolectric.buildActivity(ViewTextSearchForm.class).setup().get(),
				Robolectric.buildActivity(ViewHistory.class).setup().get() };
		for (Activity screen : screens) {
			// Both the down and the up event are sent, as a real key press would.
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
		}
	}

	/** An inner list screen: a track's videos, here none. */
	private Activity videos() {
		// An empty video array gives a list with no rows, which is enough for the menus and the
		// header.
		Intent videos = new Intent(main, ViewVideosList.class).putExtra("apiVideos", new Object[0]);
		return Robolectric.buildActivity(ViewVideosList.class, videos).setup().get();
	}

	private static boolean openMenuItem(Activity screen, int id) {
		// The id is a menu item id, not a position, and the flags are 0.
		return OptionsJobTest.openMenu(screen).performIdentifierAction(id, 0);
	}

	/**
	 * The screen's menu has these titles, in order, and each item opens its screen (a null title
	 * is left unchecked).
	 */
	private static void assertOpens(Activity screen, Object... titlesAndScreens) throws Exception {
		Menu menu = OptionsJobTest.openMenu(screen);
		// Arguments come in pairs, so six arguments mean a three-item menu.
		assertEquals(titlesAndScreens.length / 2, menu.size());
		for (int i = 0; i < menu.size(); i++) {
			if (titlesAndScreens[2 * i] == null)
				continue;
			assertEquals(titlesAndScreens[2 * i], menu.getItem(i).getTitle().toString());
			assertTrue(openMenuItem(screen, menu.getItem(i).getItemId()));
			// Ui.next gives the screen the item started, and its class must be the paired one.
			assertEquals(titlesAndScreens[2 * i + 1], Ui.next(screen).getClass());
		}
	}
}
