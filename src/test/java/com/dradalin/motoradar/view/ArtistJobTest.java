/*
 * Drives ViewArtist through the Browse helpers. One test follows the artist link from the track
 * screen and walks every row, page and share action it offers. The other opens the screen directly
 * for artists whose server data lacks dates, pictures or lists, and checks that the matching views
 * are hidden or disabled. Each test starts with StandInServer.freshStart().
 */
package com.dradalin.motoradar.view;

import static com.dradalin.motoradar.view.Browse.bookmarkedTrack;
import static com.dradalin.motoradar.view.Browse.follow;
import static com.dradalin.motoradar.view.Browse.open;
import static com.dradalin.motoradar.view.Browse.shown;
import static com.dradalin.motoradar.view.Browse.text;
import static com.dradalin.motoradar.view.Browse.withId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.api.APIArtist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2: the artist screen, opened from the track screen's artist link, shows the server's
 * information and opens the artist's lists, biography, photos and videos.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtistJobTest {

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
	}

	@Test
	public void artistFromTheTrackLinkShowsItsInformationAndOpensItsPages() throws Exception {
		ViewTrack track = bookmarkedTrack("T1");
		Activity artist = follow(track, R.id.viewArtistInfoContainer);
		// photosCount turning visible marks the artist fetch as drawn; the counts below come from
		// the server's answer.
		shown(artist, R.id.photosCount);
		assertEquals("The Copper Kites", text(artist, R.id.artistName));
		assertEquals("Port Ellery", text(artist, R.id.birthPlace));
		assertEquals("April 11, 1998", text(artist, R.id.lifespan));
		Browse.image((ImageView) artist.findViewById(R.id.artistImage), ViewArtist.ARTIST_IMAGE_WIDTH);
		// Each row's text joins its label and its count, e.g. "Photos 3".
		assertEquals("Photos 3", text(artist, R.id.viewPhotosContainer));
		assertEquals("Top songs 29", text(artist, R.id.topSongsContainer));
		assertEquals("Discography 26", text(artist, R.id.discographyContainer));
		assertEquals("Similar artists 26", text(artist, R.id.similarArtistsContainer));
		assertEquals("Fans 26", text(artist, R.id.midomiFansContainer));

		// Each line is the list's header followed by the text of its adapter row at position 1.
		assertEquals("Top songs\nLanternfish The Copper Kites", list(artist, R.id.topSongsContainer));
		assertEquals("Albums\nHarbour Lights The Copper Kites", list(artist, R.id.discographyContainer));
		assertEquals("Similar artists\nMarrow Street", list(artist, R.id.similarArtistsContainer));
		assertEquals("Fans\nmira_sings", list(artist, R.id.midomiFansContainer));

		Activity biography = follow(artist, R.id.biographyContainer);
		assertTrue(text(biography, R.id.biography).startsWith("The Copper Kites began as three friends"));
		// Waits for the video rows to be laid out before the third one is tapped.
		shown(artist, R.id.videoContainer2);
		ListView videos = (ListView) follow(artist, R.id.videoContainer3).findViewById(android.R.id.list);
		// The video list opened from the third video row holds 2 entries.
		assertEquals(2, videos.getCount());

		Intent mail = Browse.shareByEmail(artist, R.id.shareContainer);
		assertEquals("The Copper Kites", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** Opens the list behind one of the artist's rows: its header and first row. */
	private static String list(Activity artist, int row) throws Exception {
		// The row opens a loading screen, which starts the list screen in turn; next waits for
		// that second start.
		Activity loading = follow(artist, row);
		Activity list = Browse.next(loading);
		// The loading screen must have finished itself once the list is started.
		assertTrue(loading.isFinishing());
		// Position 1 of the adapter is read, and its row's texts are joined by Browse.text.
		return text(list, R.id.headerText) + "\n" + text(Browse.row((ListView) list.findViewById(android.R.id.list), 1));
	}

	@Test
	public void datesAndRowsFollowWhatTheServerKnows() throws Exception {
		// A18: born and died, no photo, one song, one album, no similar artists
		Activity artist = open(ViewArtist.class, "apiArtist", withId(new APIArtist(), "A18"), "from", "bookmarks");
		shown(artist, R.id.lifespan);
		// Birth and death dates are joined with "to".
		assertEquals("February 17, 1941 to November 30, 2008", text(artist, R.id.lifespan));
		// With no photo the image is gone and the photos row disabled; having one song keeps top
		// songs enabled.
		assertEquals(View.GONE, artist.findViewById(R.id.artistImage).getVisibility());
		assertFalse(artist.findViewById(R.id.viewPhotosContainer).isEnabled());
		assertFalse(artist.findViewById(R.id.similarArtistsContainer).isEnabled());
		assertTrue(artist.findViewById(R.id.topSongsContainer).isEnabled());
		Activity biography = follow(artist, R.id.biographyContainer);
		// The biography screen repeats the same lifespan line.
		assertEquals("February 17, 1941 to November 30, 2008", text(biography, R.id.lifespan));

		// A4: no dates, no place, no biography
		Activity bare = open(ViewArtist.class, "apiArtist", withId(new APIArtist(), "A4"));
		// Only the view's presence is awaited here, not its visibility.
		Ui.until(() -> bare.findViewById(R.id.artistName) != null);
		assertEquals("Paper Kite Parade", text(bare, R.id.artistName));
		assertEquals(View.GONE, bare.findViewById(R.id.lifespan).getVisibility());
		assertEquals(View.GONE, bare.findViewById(R.id.birthPlace).getVisibility());
		// With no biography or top songs, both rows are disabled.
		assertFalse(bare.findViewById(R.id.biographyContainer).isEnabled());
		assertFalse(bare.findViewById(R.id.topSongsContainer).isEnabled());

		// a list row's artist with a picture, which the server does not know: no photos to open
		APIArtist row = new APIArtist();
		// The artist is built as a list row would hand it over: a picture address, but an id the
		// server does not know.
		row.load("<artist artist_id=\"A99\" artist_name=\"Nobody\" artist_primary_image=\"" + Browse.url("image/artist/A1_1.png") + "\"/>");
		Activity nobody = open(ViewArtist.class, "apiArtist", row);
		nobody.findViewById(R.id.artistImage).performClick();
		// The image tap must start no screen at all.
		assertNull(shadowOf(nobody).getNextStartedActivity());
	}
}
