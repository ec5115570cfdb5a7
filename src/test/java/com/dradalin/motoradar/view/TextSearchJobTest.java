/*
 * Runs text search through the main screen. The type-search button opens the form, typing fetches
 * suggestions, and submit starts ViewTextSearchResults, which finishes after opening a list, track
 * or artist screen. openForm and search are static so other tests can reuse them, and history
 * reads the rows from the main screen's database. The tests cover result counts, which screen
 * opens for one result or none, when history is written, blank input, and the dialog for an
 * unreachable server.
 */
package com.dradalin.motoradar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.db.SearchHistoryDbAdapter;
import com.dradalin.motoradar.search.TextSearch;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Text search: the main screen's type-search button, the form's suggestions and submit, and the
 * screen that ViewTextSearchResults opens for the results, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TextSearchJobTest {
	private midomi main;

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
		main = Robolectric.buildActivity(midomi.class).setup().get();
	}

	/** The form, as the main screen's type-search button opens it. */
	static ViewTextSearchForm openForm(midomi main) throws Exception {
		main.findViewById(R.id.textSearchButton).performClick();
		// The form is the activity the button started.
		return (ViewTextSearchForm) Ui.next(main);
	}

	/** Types the term, taps the submit button and returns the screen that the results open. */
	static Activity search(ViewTextSearchForm form, String term) throws Exception {
		((TextView) form.findViewById(R.id.autoCompleteTextSearch)).setText(term);
		form.findViewById(R.id.textSearchSubmitButton).performClick();
		// Submit answers on another thread, so this waits until the form has started the results
		// screen.
		Ui.until(() -> shadowOf(form).peekNextStartedActivity() != null);
		Activity results = Ui.next(form);
		// The results screen finishes once it has opened the screen for its answer.
		Ui.until(results::isFinishing);
		return Ui.next(results);
	}

	private Cursor history() {
		return new SearchHistoryDbAdapter(main.getDatabase()).fetchAll();
	}

	@Test
	public void typedSearchSuggestsTermsThenListsArtistsAndTracksAndIsRecorded() throws Exception {
		ViewTextSearchForm form = openForm(main);
		AutoCompleteTextView field = (AutoCompleteTextView) form.findViewById(R.id.autoCompleteTextSearch);
		field.setText("ki");
		Ui.until(() -> field.getAdapter().getCount() == 8);
		assertEquals("kite string", field.getAdapter().getItem(0));

		Activity list = search(form, "kite");

		assertTrue(list instanceof ViewItemsList);
		APIObject artists = (APIObject) list.getIntent().getSerializableExtra("artists");
		APIObject tracks = (APIObject) list.getIntent().getSerializableExtra("tracks");
		assertEquals(4, artists.getSubObjects("APIArtist").length);
		assertEquals(4, tracks.getSubObjects("APITrack").length);
		Cursor row = history();
		// One search with results gives exactly one history row.
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals(SearchHistoryDbAdapter.SEARCH_TYPE_TEXT, row.getInt(row.getColumnIndex("search_type")));
		assertEquals("kite", row.getString(row.getColumnIndex("search_term")));
		assertEquals("The Copper Kites", row.getString(row.getColumnIndex("artist_name")));
		row.close();
	}

	@Test
	public void oneTrackOpensTheTrackOneArtistTheArtistNoneTheMessageUnrecorded() throws Exception {
		ViewTextSearchForm form = openForm(main);

		// The same form is reused for three searches in turn.
		Activity track = search(form, "lanternfish");
		Activity artist = search(form, "marrow");
		Activity none = search(form, "zzz");

		assertTrue(track instanceof ViewTrack);
		assertEquals("T1", ((APIObject) track.getIntent().getSerializableExtra("apiTrack")).getString("track_id"));
		assertTrue(artist instanceof ViewArtist);
		assertEquals("A2", ((APIObject) artist.getIntent().getSerializableExtra("apiArtist")).getString("artist_id"));
		assertTrue(none instanceof ViewItemsList);
		assertEquals("No results for \"zzz\"", shadowOf(none.getWindow().getDecorView()).innerText());
		Cursor rows = history();
		// Two rows, because "zzz" found nothing and was not recorded.
		assertEquals(2, rows.getCount());
		rows.close();
	}

	@Test
	public void resultsThatCannotBeKeptStillOpen() throws Exception {
		ViewTextSearchForm form = openForm(main);
		((TextView) form.findViewById(R.id.autoCompleteTextSearch)).setText("kite");
		form.findViewById(R.id.textSearchSubmitButton).performClick();
		Ui.until(() -> shadowOf(form).peekNextStartedActivity() != null);
		// Storage fills after the results screen is started but before it keeps anything.
		IdentifyJobTest.storageFull();

		Activity results = Ui.next(form);
		Ui.until(results::isFinishing);
		assertTrue(Ui.next(results) instanceof ViewItemsList);
		assertEquals(0, history().getCount());
	}

	@Test
	public void blankOrHintTextStartsNoSearch() throws Exception {
		ViewTextSearchForm form = openForm(main);
		AutoCompleteTextView field = (AutoCompleteTextView) form.findViewById(R.id.autoCompleteTextSearch);

		field.setText("   ");
		// An Enter key on a field of spaces starts nothing, and neither does the hint text typed
		// in as real text.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.setText(R.string.search_song_or_artist);
		form.findViewById(R.id.textSearchSubmitButton).performClick();

		// Still in STATE_INIT, so neither attempt began a search.
		assertEquals(TextSearch.STATE_INIT, form.textSearch.getState());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void unreachableServerShowsTheConnectionDialog() throws Exception {
		ViewTextSearchForm form = openForm(main);
		// Binding port 0 and then closing the socket leaves a port where nothing listens, so the
		// connection is refused.
		ServerSocket freed = new ServerSocket(0);
		freed.close();
		form.getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit()
				.putString("api_url", "http://127.0.0.1:" + freed.getLocalPort() + "/").commit();

		((TextView) form.findViewById(R.id.autoCompleteTextSearch)).setText("kite");
		form.findViewById(R.id.textSearchSubmitButton).performClick();
		// failDialog is set only once the search has failed.
		Ui.until(() -> form.failDialog != null);

		assertTrue(form.failDialog.isShowing());
		assertEquals(form.getString(R.string.couldnt_connect_to_the_internet), shadowOf((AlertDialog) form.failDialog).getTitle());
		// The searching dialog is gone, and no results screen was started.
		assertFalse(form.searchingDialog.isShowing());
		assertNull(shadowOf(form).peekNextStartedActivity());
	}
}
