/*
 * Resolves the package's MAIN/LAUNCHER activity through the package manager and builds it under
 * Robolectric with that intent. It then lets the main looper run what background work has posted,
 * walks the window's view tree and prints the non-empty text of every shown view.
 * StandInServer.setAddresses() runs first, before anything of the app is created.
 */
package com.dradalin.motoradar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app on this machine (README: bash stubs/start), not a test: with the servers
 * pointed at the stand-in, it opens the launcher activity as a launcher does and prints what the
 * screen shows. pom.xml keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer.setAddresses();
		Context context = RuntimeEnvironment.getApplication();

		// the MAIN/LAUNCHER activity of the package, from the manifest
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// resolveActivity gives null when the manifest declares no launcher activity, and reading
		// activityInfo then throws a NullPointerException.
		ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
		// The intent gets an explicit component, as a launcher's does, so the built activity
		// receives the same intent it would on a device.
		intent.setClassName(info.packageName, info.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();

		// the update check answers from its own thread through the main looper
		Thread.sleep(1000);
		// idle runs every task queued on the main looper so far; the one-second sleep before it
		// gives the update check's thread time to post its answer there.
		shadowOf(Looper.getMainLooper()).idle();

		print(activity.getWindow().getDecorView());
	}

	// the texts of the visible views, in the order of the view tree
	private static void print(View view) {
		// isShown is false for a view under a hidden ancestor, so returning here skips every
		// descendant too.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped, so layout-only text views print no blank lines.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
