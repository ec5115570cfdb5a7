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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APITrack;
import com.dradalin.motoradar.audio.AudioPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Job 1: the track screen, opened as a bookmark row opens it (only the track's id), shows the
 * server's track with its links.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackJobTest {
	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
	}

	@Test
	public void bookmarkedTrackShowsTheServersTrackWithItsLinks() throws Exception {
		// The string Browse.media returns is the key that getAudioPlayer takes below, so the
		// player polled is the one made for T1's preview address.
		String preview = Browse.media("audio/preview/T1.wav");
		// The screen is opened with the id alone, so the name, artist and album checks can only
		// pass once the server's track information has reached it.
		ViewTrack track = bookmarkedTrack("T1");
		assertEquals("Lanternfish", text(track, R.id.trackName));
		assertEquals("The Copper Kites", text(track, R.id.artistName));
		assertEquals("Harbour Lights", text(track, R.id.albumName));
		ImageView art = (ImageView) shown(track, R.id.albumImage);
		// The inline art is checked at ViewTrack.ALBUM_IMAGE_WIDTH, while the full art screen
		// followed below is checked at 320, so a change to either width shows up here.
		Browse.image(art, ViewTrack.ALBUM_IMAGE_WIDTH);

		track.findViewById(R.id.playButton).performClick();
		// Playback does not start within the click, so the test waits on isPlaying instead of
		// asserting it straight after.
		Ui.until(() -> track.getAudioPlayer(preview).isPlaying());

		track.findViewById(R.id.buyContainer).performClick();
		// started(track) is read after each click, so each assertion sees the activity that click
		// started; the store name "Corner Records" arrives in the buy address form-encoded, with +
		// for the space.
		assertEquals(url("page/buy/T1?store=Corner+Records"), started(track).getDataString());
		track.findViewById(R.id.viewLyricsSearchContainer).performClick();
		assertEquals(url("page/lyrics/T1"), started(track).getDataString());
		track.findViewById(R.id.viewArtistInfoContainer).performClick();
		// Artist and album rows hand over the API object itself as a serializable extra rather
		// than an address; A1 and L1 are the artist and album the server gives for T1.
		assertEquals("A1", ((APIObject) started(track).getSerializableExtra("apiArtist")).getId());
		track.findViewById(R.id.viewAlbumInfoContainer).performClick();
		assertEquals("L1", ((APIObject) started(track).getSerializableExtra("apiAlbum")).getId());

		Activity albumArt = follow(track, R.id.albumImage);
		Browse.image((ImageView) albumArt.findViewById(R.id.albumArt), 320);

		// The share subject is "<track> by <artist>", and the body appends the share page address,
		// here "Lanternfish by The Copper Kites" and the page for T1.
		Intent mail = Browse.shareByEmail(track, R.id.shareContainer);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Lanternfish by The Copper Kites", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I found Lanternfish by The Copper Kites with MotoRadar: " + url("page/share/T1"),
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void previewThatWillNotLoadOrIsStoppedBeforeItsPlayerExistsEndsOnPlay() throws Exception {
		// The create listener runs on whatever thread builds the MediaPlayer while the test thread
		// reads the list, so the list is copy-on-write.
		List<ShadowMediaPlayer> made = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		AtomicBoolean hold = new AtomicBoolean();
		// While hold is set, the listener parks in 1 ms steps and so holds back player creation,
		// which lets the test tap stop before a player exists.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			while (hold.get())
				LockSupport.parkNanos(1000000);
			made.add(shadow);
		});
		AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on other threads, such as the playback thread, are kept in crash so
		// the test can fail on them.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
		ViewTrack track = bookmarkedTrack("T2");
		ImageView play = (ImageView) track.findViewById(R.id.playButton);
		AudioPlayer player = track.getAudioPlayer(url("audio/preview/T2.wav"));

		// audio the player can't load: the error turns the button back to play, on the screen's thread
		play.performClick();
		// Waits for every thread whose class name ends in $OtherPlaybackThread, so the failed load
		// has run its course before the checks; the set is a snapshot and misses threads started
		// after it is taken.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().endsWith("$OtherPlaybackThread"))
				t.join();
		// The wait ends as soon as a crash is recorded, so a background exception fails at the
		// assertNull below rather than by a time-out; otherwise the one player made must have
		// reached END.
		Ui.until(() -> crash.get() != null || made.size() == 1 && made.get(0).getState() == ShadowMediaPlayer.State.END);
		// The handler is put back before any assertion can throw, so later tests run with the
		// normal one.
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertNull(crash.get());
		assertFalse(player.isPreparing());
		// The button must show the play drawable again, which proves that the error reached the
		// screen.
		assertEquals(R.drawable.play_button, shadowOf(play.getDrawable()).getCreatedFromResId());

		// stop tapped before the player exists: it is released unplayed
		Browse.media("audio/preview/T2.wav");
		// With creation held, the first tap asks to play and the second, as a stop, arrives before
		// the player exists; creation is let go only after both taps.
		hold.set(true);
		play.performClick();
		play.performClick();
		hold.set(false);
		// The second player, made after the stop, must still end up released.
		Ui.until(() -> made.size() == 2 && made.get(1).getState() == ShadowMediaPlayer.State.END);
		assertFalse(player.isPlaying() || player.isPreparing());
	}

	@Test
	public void videoBlockShowsTwoVideosAndLinksTheRest() throws Exception {
		// T1 has three videos
		ViewTrack track = bookmarkedTrack("T1");
		shown(track, R.id.videoContainer2);
		// Each slot shows the video title cut short with "..." and then its duration.
		assertEquals("Lanternfish (Officia... 4:05", text(track, R.id.videoContainer1));
		assertEquals("Lanternfish (Live at... 5:02", text(track, R.id.videoContainer2));
		assertEquals("More videos", text(track, R.id.videoTitle3));
		track.findViewById(R.id.videoContainer2).performClick();
		assertEquals(url("page/video/V2"), started(track).getDataString());
		// With three videos, the third slot, titled "More videos", stays a link.
		assertTrue(track.findViewById(R.id.videoContainer3).isClickable());

		// T2 has one: no second slot, and the third is no link
		ViewTrack one = bookmarkedTrack("T2");
		shown(one, R.id.videoContainer1);
		// One video leaves the second slot GONE rather than empty.
		assertEquals(View.GONE, one.findViewById(R.id.videoContainer2).getVisibility());
		assertFalse(one.findViewById(R.id.videoContainer3).isClickable());

		// T4 has none: the spinner stops on the disabled image
		ViewTrack none = bookmarkedTrack("T4");
		// Waits for the disabled image, and then no animation may be left on it, so the spinner
		// stopped rather than only changing its picture.
		Ui.until(() -> shadowOf(none.videoImage3.getDrawable()).getCreatedFromResId() == R.drawable.youku_disabled);
		assertNull(none.videoImage3.getAnimation());
	}

	@Test
	public void aSingerWithTwoRecordingsIsListedOnce() throws Exception {
		// the server's track lists two recordings by mira_sings, then one by lowtide
		String reply = "<dradalin><track track_id=\"T1\" track_name=\"Lanternfish\"><recordings>";
		// Each entry is "id username" split on the space: "R2 mira_sings" becomes recording R2 by
		// the user mira_sings.
		for (String r : new String[] { "R1 mira_sings", "R2 mira_sings", "R5 lowtide" }) {
			reply += "<recording recording_id=\"" + r.split(" ")[0] + "\"><user username=\"" + r.split(" ")[1] + "\"/></recording>";
		}
		// The body is encoded once, and getBody wraps it in a new stream on each call, so every
		// request reads it from the start.
		byte[] body = (reply + "</recordings></track></dradalin>").getBytes("UTF-8");
		// As the default ResponseCache, this answers every getTrackInformation request with the
		// reply built above.
		ResponseCache.setDefault(new CacheJobTest.Requests() {
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				return !uri.toString().contains("method=getTrackInformation") ? null : new CacheResponse() {
					public Map<String, List<String>> getHeaders() {
						// In java.net header maps the null key holds the status line, here a plain
						// 200.
						return Collections.singletonMap(null, Collections.singletonList("HTTP/1.1 200 OK"));
					}

					public InputStream getBody() {
						return new ByteArrayInputStream(body);
					}
				};
			}
		});
		try {
			ViewTrack track = bookmarkedTrack("T1");
			// Three recordings by two singers must give two rows, one per singer, in the order
			// each singer first appears.
			Ui.until(() -> track.recordingsListContainer.getChildCount() == 2);
			assertEquals("mira_sings", text(track.recordingsListContainer.getChildAt(0).findViewById(R.id.username)));
			assertEquals("lowtide", text(track.recordingsListContainer.getChildAt(1).findViewById(R.id.username)));
		} finally {
			// Reset even on failure, so later tests reach the server again.
			ResponseCache.setDefault(null);
		}
	}

	@Test
	public void trackTheServerDoesNotKnowKeepsWhatTheScreenWasGiven() throws Exception {
		// a list row hands over the whole track: it is shown at once and stays
		APITrack row = new APITrack();
		// A full row for T99, which the server does not know, with an artist but with no album and
		// no videos.
		row.load("<track track_id=\"T99\" track_name=\"Gone Song\"><artists>"
				+ "<artist artist_id=\"A99\" artist_name=\"Nobody\"/></artists></track>");
		ViewTrack track = open(ViewTrack.class, "apiTrack", row);
		assertEquals("Gone Song", text(track, R.id.trackName));
		// The album line is hidden and its row is not clickable, because the track that was handed
		// over names no album.
		assertEquals(View.INVISIBLE, track.findViewById(R.id.albumLine).getVisibility());
		assertFalse(track.findViewById(R.id.viewAlbumInfoContainer).isClickable());
		// nor does it name videos: the spinner stops on the disabled image
		assertNull(track.videoImage3.getAnimation());
		assertEquals(R.drawable.youku_disabled, shadowOf(track.videoImage3.getDrawable()).getCreatedFromResId());

		// only an id: the screen waits for a track that does not come
		ViewTrack bare = open(ViewTrack.class, "apiTrack", withId(new APITrack(), "T99"));
		Thread.sleep(500); // the server's empty replies have come by now
		Ui.until(() -> true);
		// bare has no trackName view to find, because with only an id and empty replies the track
		// layout never appears.
		assertNull(bare.findViewById(R.id.trackName));
		// The first screen still shows what it was given, unaffected by the second screen or by
		// the server.
		assertEquals("Gone Song", text(track, R.id.trackName));
	}
}
