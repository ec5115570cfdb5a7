/*
 * Two helpers shared by the tests. until polls a condition while draining the main looper, and
 * next turns the last intent an activity started into an activity that is created, started and
 * resumed.
 */
package com.dradalin.motoradar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * What the job tests share: waiting for the app's background threads, and opening the screen an
 * activity started.
 */
public class Ui {

	/**
	 * Runs what is due on the main looper until the condition holds: fetches, recording and
	 * uploads run on their own threads in real time. Fails after 20 s.
	 */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// The looper is drained before each check, so work that a background thread posted is
			// seen by the condition; the 50 ms sleep below then lets those threads move on.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Opens, as Android would, the activity that the given one started last, and returns it.
	 */
	public static Activity next(Activity from) throws ClassNotFoundException {
		// getNextStartedActivity consumes the intent it returns, so each started activity is
		// opened at most once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity started");
		}
		// The intent must name its class: an implicit intent has no component, and this line
		// throws a NullPointerException for it.
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, intent).setup().get();
	}
}
