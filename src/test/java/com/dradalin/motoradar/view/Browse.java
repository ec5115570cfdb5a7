/*
 * Helpers shared by the browse job tests. Every waiting helper goes through Ui.until, so it drains
 * the main looper while a screen's fetch or player works on its own thread, and fails after Ui's
 * limit. open builds an activity through create, start and resume with the intent its opener would
 * send, and follow and next turn a tap into the screen it starts. shareByEmail reads the
 * activity's sdb field and that object's defaultMessage by reflection, so it depends on those two
 * field names.
 */
package com.dradalin.motoradar.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalin.motoradar.R;
import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.api.APIObject;
import com.dradalin.motoradar.api.APITrack;

import java.io.IOException;
import java.io.Serializable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the browse job tests share: opening a screen with the extras its opener puts in, following
 * a link, reading what a view or a list row shows, playing a preview and sharing by email.
 */
class Browse {

	/** Builds and shows the screen with the given extras (name, value, name, value...). */
	static <T extends Activity> T open(Class<T> c, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), c);
		// Extras come in name, value pairs. An odd count leaves the last name unpaired and throws
		// ArrayIndexOutOfBoundsException, and each value must be a String name and a Serializable
		// value or a cast fails.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
		}
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The track screen as a bookmark row opens it, with the track's id alone, once it shows the track. */
	static ViewTrack bookmarkedTrack(String id) throws Exception {
		ViewTrack track = open(ViewTrack.class, "apiTrack", withId(new APITrack(), id), "from", "bookmarks");
		shown(track, R.id.trackName);
		return track;
	}

	/** The address of a page or file on the stand-in. */
	static String url(String path) throws IOException {
		return StandInServer.baseUrl() + path;
	}

	/**
	 * Returns the same object, so an id-only API object can be built inline as an extra.
	 */
	static <T extends APIObject> T withId(T o, String id) {
		o.setId(id);
		return o;
	}

	/** Waits until the view is on screen, laid out by the screen's fetch. */
	static View shown(Activity a, int id) throws InterruptedException {
		// The view may be absent until the fetch inflates its layout, so null is checked before
		// its visibility.
		Ui.until(() -> a.findViewById(id) != null && a.findViewById(id).getVisibility() == View.VISIBLE);
		return a.findViewById(id);
	}

	/** Waits until the image view shows an image of that width, as loaded from the server. */
	static void image(ImageView v, int width) throws InterruptedException {
		// Matching on width keeps a placeholder drawable or a bitmap of another size from ending
		// the wait.
		Ui.until(() -> v.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == width);
	}

	/** The intent that the screen starts next, once its background work started it. */
	static Intent started(Activity a) throws InterruptedException {
		// peek leaves the intent queued; get then consumes it, so it is returned once.
		Ui.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Opens, as Android would, the screen that this one starts next. */
	static Activity next(Activity a) throws Exception {
		// Ui.next fails when nothing was started, so the wait comes first.
		Ui.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return Ui.next(a);
	}

	/** Taps the view and opens the screen that the tap started. */
	static Activity follow(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		return next(a);
	}

	/** What the view shows: its text, or the texts of its shown children. */
	static String text(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder s = new StringBuilder();
		// The loop tests instanceof every round, so a view that is neither a TextView nor a
		// ViewGroup gives the empty string.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View child = ((ViewGroup) v).getChildAt(i);
			// Hidden or gone children add nothing, and a space goes only between two non-empty
			// texts: "1." and "Lanternfish" become "1. Lanternfish".
			String t = child.getVisibility() == View.VISIBLE ? text(child) : "";
			s.append(s.length() > 0 && t.length() > 0 ? " " : "").append(t);
		}
		return s.toString();
	}

	static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	static View row(ListView list, int position) {
		// getView is called with no view to reuse, so it builds a fresh row rather than returning
		// the one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** What each row of the list shows, one row a line. */
	static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row, the last one included, ends with a newline.
			s.append(text(row(list, i))).append("\n");
		}
		return s.toString();
	}

	/**
	 * The stand-in's address of a path, registered with the MediaPlayer shadow as ten minutes of
	 * audio: each animation frame Robolectric runs moves the clock on, and a short preview could
	 * end before the test sees it play.
	 */
	static String media(String path) throws Exception {
		// 600000 ms is ten minutes of duration; the second argument is 0, no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url(path))),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		return url(path);
	}

	/** Taps share, waits for the server's message, picks email and returns the message it sends. */
	static Intent shareByEmail(Activity a, int shareButton) throws Exception {
		a.findViewById(shareButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The message held before the server answers is kept, so the wait below ends when it has
		// been replaced.
		Object builder = ReflectionHelpers.getField(a, "sdb");
		String own = ReflectionHelpers.getField(builder, "defaultMessage");
		Ui.until(() -> !own.equals(ReflectionHelpers.getField(builder, "defaultMessage")));
		// Item 0 of the share dialog is email.
		shadowOf(dialog).clickOnItem(0);
		Intent chooser = started(a);
		// The started intent is a chooser; the email itself sits in its EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
