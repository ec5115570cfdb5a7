package com.dradalin.motoradar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.api.APILog;
import com.dradalin.motoradar.db.UserSettings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The microblog form, started as a share would start it: Post goes through Twitterer to the
 * stand-in's microblog API.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterFormJobTest {
	/**
	 * Built in setUp for each test; the form reads saved credentials from this store and writes
	 * the typed username to it.
	 */
	private UserSettings settings;

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
		settings = new UserSettings(RuntimeEnvironment.getApplication());
	}

	@Test
	public void postWithTypedCredentialsReachesTheServerAndCloses() throws Exception {
		// Read before posting so that the check below is relative and does not depend on posts
		// made by other tests.
		int before = statuses("lowtide", "tidal7");
		ViewTwitterForm form = open("Listening to Lanternfish", null).get();
		// With nothing saved, the B form with its username and password fields is shown; with
		// saved credentials the test below expects the A form instead.
		assertEquals(View.VISIBLE, form.findViewById(R.id.userPassFormB).getVisibility());
		type(form, R.id.twitterUsernameB, "lowtide");
		type(form, R.id.twitterPasswordB, "tidal7");
		form.findViewById(R.id.post).performClick();
		// Posting does not finish within the click, so the test waits for the form to close rather
		// than asserting it at once.
		Ui.until(form::isFinishing);
		assertEquals(before + 1, statuses("lowtide", "tidal7"));
		// A successful post saves the typed username.
		assertEquals("lowtide", settings.getString("twitter_username", null));
	}

	@Test
	public void wrongSavedPasswordShowsIncorrectThenTheCorrectedOnePosts() throws Exception {
		settings.putString("twitter_username", "mira_sings");
		settings.putString("twitter_password", "harbour24");
		ViewTwitterForm form = open("Listening to Lanternfish", null).get();
		assertEquals(View.VISIBLE, form.findViewById(R.id.userPassFormA).getVisibility());
		form.findViewById(R.id.post).performClick();
		Ui.until(() -> titled(R.string.incorrect_username_or_password));

		// The corrected password goes in through the A form's password container, the way
		// OptionsJobTest enters it.
		OptionsJobTest.enter(form, R.id.twitterPasswordContainerA, "harbour42");
		form.findViewById(R.id.post).performClick();
		Ui.until(form::isFinishing);
	}

	@Test
	public void unreachableServerShowsUnableToConnect() throws Exception {
		// commit writes synchronously, so the unreachable address is stored before the form opens
		// and reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit()
				.putString("twitter_url", HelpJobTest.nothingListens()).commit();
		ViewTwitterForm form = open("Listening to Lanternfish", null).get();
		type(form, R.id.twitterUsernameB, "lowtide");
		type(form, R.id.twitterPasswordB, "tidal7");
		form.findViewById(R.id.post).performClick();
		Ui.until(() -> titled(R.string.unable_to_connect_to_twitter));
	}

	@Test
	public void missingUsernamePasswordOrMessageAsksForThem() throws Exception {
		// Each case leaves one field empty: the username, the password (a single space, so a blank
		// value counts as missing) or the message.
		String[][] cases = { { "", "tidal7", "Listening" }, { "lowtide", " ", "Listening" }, { "lowtide", "tidal7", "" } };
		for (String[] c : cases) {
			ViewTwitterForm form = open(c[2], null).get();
			type(form, R.id.twitterUsernameB, c[0]);
			type(form, R.id.twitterPasswordB, c[1]);
			form.findViewById(R.id.post).performClick();
			// Checked straight after the click without waiting, so the dialog must be shown by the
			// click itself; the assertion message names the failing case.
			assertTrue(c[0] + "/" + c[1] + "/" + c[2], titled(R.string.please_enter_username_password_message));
		}
	}

	@Test
	public void leavingWithoutPostingLogsTheCancel() throws Exception {
		CacheJobTest.Requests requests = CacheJobTest.Requests.install();
		try {
			ActivityController<ViewTwitterForm> controller = open("Listening to Lanternfish", new APILog());
			controller.get().findViewById(R.id.cancel).performClick();
			assertTrue(controller.get().isFinishing());
			// Takes the activity through the rest of its lifecycle to destroy, after which the
			// cancel log is expected.
			controller.pause().stop().destroy();
			Ui.until(() -> requests.count("method=cancel") == 1);
			// There must be exactly one cancel request, tagged type=share; the recorded addresses
			// go into the failure message.
			assertEquals(requests.urls.toString(), 1, requests.count("method=cancel", "type=share"));
		} finally {
			ResponseCache.setDefault(null);
		}
	}

	private static ActivityController<ViewTwitterForm> open(String message, APILog log) {
		// The log extra is added only when one is given, so the other tests open the form without
		// it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewTwitterForm.class).putExtra("message", message);
		if (log != null)
			intent.putExtra("apiLog", log);
		// setup takes the activity through create, start and resume, so its views exist when this
		// returns.
		return Robolectric.buildActivity(ViewTwitterForm.class, intent).setup();
	}

	private static void type(ViewTwitterForm form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	private static boolean titled(int title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// True only for a dialog still showing whose title matches the string resource, so an
		// earlier dialog that has been dismissed does not count.
		return d != null && d.isShowing()
				&& RuntimeEnvironment.getApplication().getString(title).equals(shadowOf(d).getTitle().toString());
	}

	/** The account's status count, as the stand-in's microblog API reports it. */
	private static int statuses(String user, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.baseUrl() + "twitter/account/verify_credentials.xml").openConnection();
		// The credentials go as basic auth, user:password in Base64; a wrong pair gets 401, and
		// getInputStream then throws.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
		try (InputStream in = c.getInputStream()) {
			String xml = new String(in.readAllBytes(), "UTF-8");
			// (?s) lets .* span lines, and the whole reply is replaced by the digits:
			// "...<statuses_count>3</statuses_count>..." gives "3"; a reply without the tag is
			// left as it is, and parseInt throws.
			return Integer.parseInt(xml.replaceAll("(?s).*<statuses_count>(\\d+)</statuses_count>.*", "$1"));
		}
	}
}
