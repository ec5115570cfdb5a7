package com.dradalin.motoradar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APIRecording;
import com.dradalin.motoradar.api.APITrack;
import com.dradalin.motoradar.audio.AudioPlayer;

import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingJobTest {

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
	}

	@Test
	public void recordingRowOfTheTrackScreenPlaysBothRecordingsAndLinksToUserTrackAndShare() throws Exception {
		APITrack t1 = new APITrack();
		t1.setId("T1");
		// setup runs create, start and resume, so the track screen begins its loads.
		ViewTrack track = Robolectric.buildActivity(ViewTrack.class, new Intent().putExtra("apiTrack", t1)).setup().get();
		Ui.until(() -> track.recordingsListContainer != null && track.recordingsListContainer.getChildCount() == 2);
		// the second row is lowtide's recording R5
		track.recordingsListContainer.getChildAt(1).findViewById(R.id.button_row).performClick();
		// Ui.next builds the activity that the track screen started.
		ViewRecording recording = (ViewRecording) Ui.next(track);
		// drawn from the track at once, then from the server's recording information
		Ui.until(() -> recording.apiTrack.getSubObjects("APIRecording").length == 1);
		assertEquals("lowtide", recording.username.getText().toString());
		assertEquals("Lanternfish", recording.trackName.getText().toString());
		assertEquals("The Copper Kites", recording.artistName.getText().toString());

		String full = Browse.media("audio/full/R5.wav"), matched = Browse.media("audio/matched/R5.wav");
		recording.matchedPartPlayButton.performClick();
		// getAudioPlayer is looked up by media address, so the matched and full renditions have
		// separate players.
		Ui.until(() -> recording.getAudioPlayer(matched).isPlaying());
		// one player at a time
		recording.fullRenditionPlayButton.performClick();
		Ui.until(() -> recording.getAudioPlayer(full).isPlaying());
		// Starting the full rendition must stop the matched one.
		assertFalse(recording.getAudioPlayer(matched).isPlaying());

		recording.userInfoContainer.performClick();
		// getNextStartedActivity removes the intent it returns, so the next call sees the song
		// row's intent.
		Intent user = shadowOf(recording).getNextStartedActivity();
		assertEquals(ViewUser.class.getName(), user.getComponent().getClassName());
		assertEquals("lowtide", ((APIObject) user.getSerializableExtra("apiUser")).getId());
		recording.songInfoContainer.performClick();
		assertEquals("T1", ((APIObject) shadowOf(recording).getNextStartedActivity().getSerializableExtra("apiTrack")).getId());

		// the server's share message replaces the default one
		recording.shareContainer.performClick();
		// defaultMessage is a private field of sdb and is read by reflection; it changes once the
		// server's share message, with the share page path, arrives.
		Ui.until(() -> ReflectionHelpers.getField(recording.sdb, "defaultMessage").toString().contains("/page/share/R5"));
		// Item 0 of the share dialog starts a chooser whose wrapped mail intent is carried in
		// EXTRA_INTENT.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent mail = shadowOf(recording).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject joins the track name, the artist name and the singer's name.
		assertEquals("Lanternfish by The Copper Kites, sung by lowtide", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void aPlayTappedBeforeTheServerAnswersStaysTheOnlyPlayerAndStopsWithTheScreen() throws Exception {
		// the screen's getRecordingInformation waits until the play is tapped
		CountDownLatch tapped = new CountDownLatch(1);
		// Only getRecordingInformation requests are blocked, and they wait until play has been
		// tapped.
		ResponseCache.setDefault(new CacheJobTest.Requests() {
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				try {
					if (uri.toString().contains("method=getRecordingInformation")) {
						// The wait has no time limit; the test counts down right after the tap.
						tapped.await();
					}
				} catch (InterruptedException e) {
				}
				return super.get(uri, method, headers);
			}
		});
		try {
			APITrack t1 = new APITrack();
			t1.setId("T1");
			ViewTrack track = Robolectric.buildActivity(ViewTrack.class, new Intent().putExtra("apiTrack", t1)).setup().get();
			Ui.until(() -> track.recordingsListContainer != null && track.recordingsListContainer.getChildCount() == 2);
			track.recordingsListContainer.getChildAt(1).findViewById(R.id.button_row).performClick();
			// The screen is built by hand from the started intent, so its controller can later
			// drive pause, stop and destroy.
			ActivityController<ViewRecording> controller = Robolectric.buildActivity(ViewRecording.class,
					shadowOf(track).getNextStartedActivity()).setup();
			ViewRecording recording = controller.get();
			String full = Browse.media("audio/full/R5.wav");
			recording.fullRenditionPlayButton.performClick();
			// The player is taken while the server's answer is still held back.
			AudioPlayer first = recording.getAudioPlayer(full);
			tapped.countDown();
			// Both conditions must hold: the answer has arrived and the early player is still
			// playing.
			Ui.until(() -> recording.apiTrack.getSubObjects("APIRecording").length == 1 && first.isPlaying());
			// The answer must not create a second player for the same address.
			assertSame(first, recording.getAudioPlayer(full));
			// A second tap on the same button stops that player.
			recording.fullRenditionPlayButton.performClick();
			assertFalse(first.isPlaying());

			recording.fullRenditionPlayButton.performClick();
			Ui.until(() -> first.isPlaying());
			// Destroying the screen through its lifecycle must stop a player that is still
			// playing.
			controller.pause().stop().destroy();
			Ui.until(() -> !first.isPlaying());
		} finally {
			// Cleared in finally, so a failing assertion still removes the hook.
			ResponseCache.setDefault(null);
		}
	}

	@Test
	public void recordingFromAListRowOrWithOnlyItsIdsIsFilledFromTheServer() throws Exception {
		// a row of the user's recordings list: the track with the recording inside
		ViewUser user = UserJobTest.openUser("mira_sings");
		user.recordingsContainer.performClick();
		// The list screen opened from the user's recordings row.
		ViewItemsList list = UserJobTest.openList(Ui.next(user));
		// Row 1 holds the track with recording R1 inside.
		shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(1);
		ViewRecording fromList = (ViewRecording) Ui.next(list);
		assertEquals("R1", fromList.apiRecording.getId());
		assertEquals("mira_sings", fromList.username.getText().toString());
		assertEquals("Lanternfish", fromList.trackName.getText().toString());

		// the ids alone: nothing to draw until getRecordingInformation answers
		APITrack track = new APITrack();
		track.setId("T2");
		APIRecording r3 = new APIRecording();
		r3.setId("R3");
		ViewRecording recording = Robolectric.buildActivity(ViewRecording.class,
				new Intent().putExtra("apiTrack", track).putExtra("apiRecording", r3)).setup().get();
		// With only ids, nothing is drawn until the server answers, so this waits for a non-empty
		// user name.
		Ui.until(() -> recording.username != null && recording.username.getText().length() > 0);
		assertEquals("lowtide", recording.username.getText().toString());
		assertEquals("Kite String", recording.trackName.getText().toString());
		// The song row becomes usable once the server has filled in the track.
		assertTrue(recording.songInfoContainer.isEnabled());

		// rotated while the server is out of reach: the saved recording still names its singer
		Bundle state = new Bundle();
		// State is saved before the server address is broken.
		fromList.onSaveInstanceState(state);
		// api_url now points where nothing listens, so every server request from the rotated
		// screen fails.
		fromList.getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit()
				.putString("api_url", HelpJobTest.nothingListens()).commit();
		// setup(state) restores from the bundle, so the singer's name can only come from the saved
		// recording.
		ViewRecording rotated = Robolectric.buildActivity(ViewRecording.class, fromList.getIntent()).setup(state).get();
		assertEquals("mira_sings", rotated.username.getText().toString());
		assertTrue(rotated.userInfoContainer.isEnabled());
	}
}
