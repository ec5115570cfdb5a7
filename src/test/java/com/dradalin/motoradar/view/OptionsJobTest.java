/*
 * Checks the settings screen that the main menu opens: a vibrate check box and two account rows,
 * whose values are typed into dialogs and stored in UserSettings. openOptions goes through the
 * main menu each time, so a second call shows what the screen reads back from storage. The last
 * test turns vibration off, records silence through a ShadowAudioRecord source until the results
 * screen opens, and checks that the vibrator never ran. openMenu and enter are package-wide
 * helpers that other tests here call.
 */
package com.dradalin.motoradar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import java.time.Duration;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.db.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/**
 * Options from the main screen's menu: the vibrate box and the microblog account rows, edited in
 * their dialogs, are kept in UserSettings and shown again.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsJobTest {
	/**
	 * A main screen built per test. Options are opened from its menu, and UserSettings are read
	 * through it.
	 */
	private Activity main;

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
		main = Robolectric.buildActivity(midomi.class).setup().get();
	}

	@Test
	public void optionsAreSavedAndShownOnReopening() throws Exception {
		Activity options = openOptions();
		// Vibrate starts checked, and the click unchecks it.
		assertTrue(check(options).isChecked());
		check(options).performClick();
		// Surrounding spaces are trimmed, so the row shows the bare name.
		enter(options, R.id.twitterUsernameContainer, "  mira_sings ");
		enter(options, R.id.twitterPasswordContainer, "harbour42");
		assertEquals("mira_sings", text(options, R.id.twitterUsername));

		// A fresh options screen must read the saved values back.
		Activity again = openOptions();
		assertFalse(check(again).isChecked());
		assertEquals("mira_sings", text(again, R.id.twitterUsername));
		assertEquals("harbour42", text(again, R.id.twitterPassword));
		// A password that has been set makes its row visible.
		assertEquals(View.VISIBLE, again.findViewById(R.id.twitterPassword).getVisibility());
		UserSettings settings = new UserSettings(main);
		// The default of true shows that false comes from the click, not from the fallback.
		assertFalse(settings.getBoolean("vibrate_results", true));
		assertEquals("harbour42", settings.getString("twitter_password", null));
	}

	@Test
	public void emptyEntryChangesNothing() throws Exception {
		new UserSettings(main).putString("twitter_username", "lowtide");
		Activity options = openOptions();
		// a password never set is not shown
		assertEquals(View.INVISIBLE, options.findViewById(R.id.twitterPassword).getVisibility());
		// With a blank username and an empty password, the old name stays and the password stays
		// unset and hidden.
		enter(options, R.id.twitterUsernameContainer, "   ");
		enter(options, R.id.twitterPasswordContainer, "");
		assertEquals("lowtide", new UserSettings(main).getString("twitter_username", null));
		assertEquals(null, new UserSettings(main).getString("twitter_password", null));
		assertEquals(View.INVISIBLE, options.findViewById(R.id.twitterPassword).getVisibility());
	}

	@Test
	public void identifyObeysTheVibrateChoice() throws Exception {
		// Vibrate is turned off before the search starts.
		check(openOptions()).performClick();
		// a microphone that hears silence as a real one does: a 20 ms frame a read
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] s, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// Returning size reports a full read; the buffer is left as passed, which is
				// silence.
				return size;
			}
		});
		main.findViewById(R.id.startButton).performClick();
		View circle = main.findViewById(R.id.recordingProgressContainer);
		Intent results = null;
		// Up to 300 turns, each stepping the main looper 100 ms (about 30 s of looper time in
		// all), then checking for the started results screen.
		for (int i = 0; i < 300 && results == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// tap when done, once the minimum length is heard
			if (circle.hasOnClickListeners())
				circle.performClick();
			results = shadowOf(main).getNextStartedActivity();
			// The recording thread runs in real time, so each turn also gives it 20 ms.
			Thread.sleep(20);
		}
		assertEquals(ViewMusicSearchResults.class.getName(), results.getComponent().getClassName());
		// A vibrator that was never run reports 0 ms.
		assertEquals(0, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	private Activity openOptions() throws Exception {
		// Item id 2 opens the options screen.
		assertTrue(openMenu(main).performIdentifierAction(2, 0));
		return Ui.next(main);
	}

	/**
	 * Presses the menu key's part: builds the activity's options menu and returns it.
	 */
	static Menu openMenu(Activity activity) {
		// openOptionsMenu makes the activity build its menu, which the shadow then returns.
		activity.openOptionsMenu();
		return shadowOf(activity).getOptionsMenu();
	}

	/**
	 * Taps a row, types into its dialog and presses OK.
	 */
	static void enter(Activity activity, int row, String value) {
		activity.findViewById(row).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input)).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// OK's work is posted, so the looper is idled before callers read the saved value.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static CheckBox check(Activity activity) {
		return (CheckBox) activity.findViewById(R.id.vibrateResultsCheckBox);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
