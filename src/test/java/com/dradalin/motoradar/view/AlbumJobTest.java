/*
 * Drives ViewAlbum through the Browse helpers. Each test reaches the album screen either by
 * following the track screen's link or by opening it with an APIAlbum that carries only an id. It
 * waits for the track list to become visible, then checks the texts and images and the intents
 * that taps start. StandInServer.freshStart() runs before each test, and the expected names, dates
 * and counts are what the server answers for T1, L1 and L28.
 */
package com.dradalin.motoradar.view;

import static com.dradalin.motoradar.view.Browse.bookmarkedTrack;
import static com.dradalin.motoradar.view.Browse.follow;
import static com.dradalin.motoradar.view.Browse.open;
import static com.dradalin.motoradar.view.Browse.shown;
import static com.dradalin.motoradar.view.Browse.started;
import static com.dradalin.motoradar.view.Browse.text;
import static com.dradalin.motoradar.view.Browse.url;
import static com.dradalin.motoradar.view.Browse.withId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.api.APIAlbum;
import com.dradalin.motoradar.api.APIObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 3: the album screen, opened from the track screen's album link, shows the server's album with
 * its track list, buy, review, art, artist link and share.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobTest {
	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
	}

	@Test
	public void albumFromTheTrackLinkShowsItsTracksAndLinks() throws Exception {
		ViewTrack track = bookmarkedTrack("T1");
		Activity album = follow(track, R.id.viewAlbumInfoContainer);
		// The track list turning visible marks the album fetch as drawn; every text read below
		// depends on this wait.
		shown(album, R.id.trackListContainer);
		assertEquals("The Copper Kites", text(album, R.id.artistName));
		assertEquals("Harbour Lights", text(album, R.id.albumName));
		assertEquals("Released May 14, 2001", text(album, R.id.releaseDate));
		assertEquals("(3)", text(album, R.id.trackListCount));
		// text joins the shown children with single spaces, so the three track rows read as one
		// line.
		assertEquals("1. Lanternfish 2. Kite String 3. Harbour Lights", text(album, R.id.trackListContainer));
		// Waits until the album art has loaded as a bitmap exactly ALBUM_IMAGE_WIDTH pixels wide.
		Browse.image((ImageView) album.findViewById(R.id.albumImage), ViewAlbum.ALBUM_IMAGE_WIDTH);

		album.findViewById(R.id.buyContainer).performClick();
		// The store name's space is encoded as + in the buy address; started waits, because the
		// intent is started after background work.
		assertEquals(url("page/buy/L1?store=Corner+Records"), started(album).getDataString());
		Activity review = follow(album, R.id.viewAlbumReviewContainer);
		assertEquals("A bright, salty record that sounds like a summer spent on the pier.", text(review, R.id.review));
		// Tapping the small art opens a screen whose albumArt is expected 320 pixels wide.
		Activity art = follow(album, R.id.albumImage);
		Browse.image((ImageView) art.findViewById(R.id.albumArt), 320);
		album.findViewById(R.id.viewArtistInfoContainer).performClick();
		assertEquals("A1", ((APIObject) started(album).getSerializableExtra("apiArtist")).getId());
		// Row 1 is the second track, Kite String; its intent also carries from=album.
		row(album, 1).findViewById(R.id.button_row).performClick();
		Intent second = started(album);
		assertEquals("Kite String", ((APIObject) second.getSerializableExtra("apiTrack")).getString("track_name"));
		assertEquals("album", second.getStringExtra("from"));

		Intent mail = Browse.shareByEmail(album, R.id.shareContainer);
		assertEquals("Harbour Lights by The Copper Kites", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/**
	 * Child i of the track list is the i-th track row counting from 0, with no header row before
	 * it.
	 */
	private static View row(Activity album, int i) {
		return ((ViewGroup) album.findViewById(R.id.trackListContainer)).getChildAt(i);
	}

	@Test
	public void trackListPlaysOnePreviewAtATime() throws Exception {
		// media registers both previews as ten minutes long, so neither ends on its own before the
		// checks below.
		String first = Browse.media("audio/preview/T1.wav"), second = Browse.media("audio/preview/T2.wav");
		ViewAlbum album = open(ViewAlbum.class, "apiAlbum", withId(new APIAlbum(), "L1"), "from", "bookmarks");
		shown(album, R.id.trackListContainer);
		row(album, 0).findViewById(R.id.play_button).performClick();
		Ui.until(() -> album.getAudioPlayer(first).isPlaying());
		row(album, 1).findViewById(R.id.play_button).performClick();
		Ui.until(() -> album.getAudioPlayer(second).isPlaying());
		// Starting the second preview must stop the first, so only one player reports playing.
		assertFalse(album.getAudioPlayer(first).isPlaying());
	}

	@Test
	public void rotatedAlbumListsEachTrackOnce() throws Exception {
		Intent intent = new Intent().putExtra("apiAlbum", withId(new APIAlbum(), "L1"));
		ActivityController<ViewAlbum> before = Robolectric.buildActivity(ViewAlbum.class, intent).setup();
		shown(before.get(), R.id.trackListContainer);
		Bundle state = new Bundle();
		// The saved state bundle is handed to the rebuilt screen below, which stands for the
		// screen recreated after a rotation.
		before.saveInstanceState(state);
		APIAlbum saved = before.get().apiAlbum;

		// drawn at once from the saved album, then again from the server's
		ViewAlbum album = Robolectric.buildActivity(ViewAlbum.class, intent).setup(state).get();
		// Waits until the fetched album has replaced the one restored from the bundle, so both
		// draws have happened before the list is read.
		Ui.until(() -> album.apiAlbum != saved);
		// Were the rows from the restored album kept when the fetched one is drawn, each track
		// would appear twice.
		assertEquals("1. Lanternfish 2. Kite String 3. Harbour Lights", text(album, R.id.trackListContainer));
	}

	@Test
	public void albumWithoutArtOrReviewLeavesThemOff() throws Exception {
		// L28 has no art and no review: the image is gone and the review row is not clickable, but
		// the artist link still works.
		Activity album = open(ViewAlbum.class, "apiAlbum", withId(new APIAlbum(), "L28"));
		shown(album, R.id.trackListContainer);
		assertEquals("Parlour Songs", text(album, R.id.albumName));
		assertEquals(View.GONE, album.findViewById(R.id.albumImage).getVisibility());
		assertFalse(album.findViewById(R.id.viewAlbumReviewContainer).isClickable());
		assertTrue(album.findViewById(R.id.viewArtistInfoContainer).isClickable());
	}
}
