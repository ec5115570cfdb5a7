package com.dradalin.motoradar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APIUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserJobTest {

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
	}

	@Test
	public void userScreenShowsTheUserAndOpensItsListsProfilePhotosHomePageAndShare() throws Exception {
		// Opened by username only; openUser returns once the server's fields have arrived.
		ViewUser user = openUser("mira_sings");
		assertEquals("Port Ellery", user.hometown.getText().toString());

		// each count row opens its screen, which fetches the list and hands it to ViewItemsList
		View[] rows = { user.recordingsContainer, user.playlistContainer, user.fansContainer, user.friendsContainer,
				user.favoriteArtistsContainer, user.favoriteUsersContainer };
		// rows, counts, lists and countViews are parallel arrays: entry i of each belongs to the
		// same row, in the order recordings, playlist, fans, friends, favourite artists and
		// favourite users.
		String[] counts = { "2", "2", "3", "2", "3", "2" };
		String[] lists = { "Recordings: Songs, Lanternfish, Paper Compass", "Playlist: Songs, Kite String, Winter Ferry",
				"Fans: MotoRadar users, lowtide, juno, otto.b", "Friends: MotoRadar users, lowtide, juno",
				"Favorite artists: Artists, The Copper Kites, Marrow Street, Kite Season",
				"Favorite users: MotoRadar users, lowtide, otto.b" };
		TextView[] countViews = { user.recordingsCount, user.playlistCount, user.fansCount, user.friendsCount,
				user.favoriteArtistsCount, user.favoriteUsersCount };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(counts[i], countViews[i].getText().toString());
			rows[i].performClick();
			// Each tap starts a loading screen; openList waits for it to open the list, and
			// listText renders that list as its header and row texts.
			assertEquals(lists[i], listText(openList(Ui.next(user))));
		}

		user.profileContainer.performClick();
		Activity profile = Ui.next(user);
		assertEquals("Sings harbour songs on the ferry every morning.",
				((TextView) profile.findViewById(R.id.biography)).getText().toString());

		assertEquals("2", user.photosCount.getText().toString());
		user.viewPhotosContainer.performClick();
		// getNextStartedActivity also removes the intent it returns, so each later call sees only
		// what was started after it.
		Intent gallery = shadowOf(user).getNextStartedActivity();
		assertEquals(ViewImageGallery.class.getName(), gallery.getComponent().getClassName());
		// The gallery receives the user's two images as APIImage sub-objects, which matches the
		// photos count.
		assertEquals(2, ((APIObject) gallery.getSerializableExtra("apiImages")).getSubObjects("APIImage").length);

		user.homePageContainer.performClick();
		Intent home = shadowOf(user).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, home.getAction());
		assertEquals(StandInServer.baseUrl() + "page/user/mira_sings", home.getDataString());

		user.shareContainer.performClick();
		AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first item of the share dialog is the mail choice; the chooser intent it starts
		// carries the mail intent in EXTRA_INTENT.
		shadowOf(share).clickOnItem(0);
		Intent mail = shadowOf(user).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mira_sings", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("See mira_sings on MotoRadar: "));
	}

	@Test
	public void rowsWithNothingBehindThemAreOffAndAMissingHometownIsHidden() throws Exception {
		// otto.b: no hometown, photos, biography, recordings, playlist or friends
		ViewUser user = openUser("otto.b");
		// With no hometown, the field is hidden rather than left empty.
		assertEquals(View.GONE, user.hometown.getVisibility());
		for (View row : new View[] { user.viewPhotosContainer, user.profileContainer, user.recordingsContainer,
				user.playlistContainer, user.friendsContainer }) {
			assertFalse(row.isEnabled());
			// The disabled rows are clicked anyway, so the check below proves that none of them
			// started anything.
			row.performClick();
		}
		assertEquals(View.GONE, user.recordingsCount.getVisibility());
		assertEquals(null, shadowOf(user).getNextStartedActivity());
		// For the same user, a row with something behind it stays on.
		assertTrue(user.favoriteArtistsContainer.isEnabled());
		assertEquals("2", user.favoriteArtistsCount.getText().toString());

		// a recording's user with a picture, whom the server does not know: no photos to open
		APIUser given = new APIUser();
		given.load("<user username=\"nobody\" user_primary_image=\"" + Browse.url("image/user/juno_1.png") + "\"/>");
		ViewUser nobody = Robolectric.buildActivity(ViewUser.class, new Intent().putExtra("apiUser", given)).setup().get();
		nobody.userImage.performClick();
		assertEquals(null, shadowOf(nobody).getNextStartedActivity());
	}

	/**
	 * Opens the user screen as a bookmark row does, with the username alone, and waits for the
	 * server's information.
	 */
	static ViewUser openUser(String username) throws Exception {
		APIUser apiUser = new APIUser();
		apiUser.setId(username);
		ViewUser user = Robolectric.buildActivity(ViewUser.class, new Intent().putExtra("apiUser", apiUser)).setup().get();
		// fans_count is a key that only the server's reply adds to apiUser, so its presence shows
		// that the information has arrived.
		Ui.until(() -> user.apiUser.containsKey("fans_count"));
		return user;
	}

	/**
	 * The list that a loading screen (ViewUserFans...) opens once its fetch completes.
	 */
	static ViewItemsList openList(Activity loading) throws Exception {
		// peekNextStartedActivity leaves the intent in place, so Ui.next can still take it.
		Ui.until(() -> shadowOf(loading).peekNextStartedActivity() != null);
		return (ViewItemsList) Ui.next(loading);
	}

	/**
	 * "header: first text of each row, ..."
	 */
	static String listText(Activity list) {
		ListView view = (ListView) list.findViewById(android.R.id.list);
		ListAdapter adapter = view.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position.
			View row = adapter.getView(i, null, view);
			TextView text = (TextView) row.findViewById(R.id.subheader);
			// Keeps the first of the subheader, track, album, username and artist fields that the
			// row has, so subheaders and every kind of item row are rendered alike.
			for (int id : new int[] { R.id.track_name, R.id.album_name, R.id.username, R.id.artist_name }) {
				text = text != null ? text : (TextView) row.findViewById(id);
			}
			// A row with none of those fields shows as "?".
			rows.add(text == null ? "?" : text.getText().toString());
		}
		// For the fans list this gives "Fans: MotoRadar users, lowtide, juno, otto.b", where
		// "MotoRadar users" is the text of the first row.
		return ((TextView) list.findViewById(R.id.headerText)).getText() + ": " + String.join(", ", rows);
	}
}
