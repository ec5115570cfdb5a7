/*
 * A Robolectric test that starts the app's launcher activity the way a home screen would, by
 * resolving the MAIN/LAUNCHER intent from the manifest. It then checks that both search buttons
 * are shown with their labels. The API address is set first, so the request made on start goes to
 * the local machine.
 */
package com.dradalin.motoradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherFromTheManifestShowsItsSearchButtons() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the update check on start goes to this machine, where nothing answers
		context.getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit()
				.putString("api_url", "http://127.0.0.1:9/").commit();

		// as a launcher does: the MAIN/LAUNCHER activity of the package
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// Resolved from the manifest rather than naming a class, so the test follows whichever
		// activity is declared as the launcher.
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// setup drives the activity through create, start, resume and visible, so the views are
		// attached and isShown can be true.
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();

		ViewGroup startButton = (ViewGroup) activity.findViewById(R.id.startButton);
		ViewGroup textSearchButton = (ViewGroup) activity.findViewById(R.id.textSearchButton);
		assertTrue(startButton.isShown());
		assertTrue(textSearchButton.isShown());
		// Each button's label is its first child.
		assertEquals("Tap to sing or hum", ((TextView) startButton.getChildAt(0)).getText().toString());
		assertEquals("Search by typing", ((TextView) textSearchButton.getChildAt(0)).getText().toString());
	}
}
