/*
 * Checks what the main screen logs at launch through a ServerRelay, whose requests the tests count
 * and search for methods and parameters. setUp restarts StandInServer and opens a relay; tearDown
 * stops the relay. The update-dialog tests first seed the first_load preference and, in one case,
 * a history row before launching, because both change what the update check sends and therefore
 * which offer comes back.
 */
package com.dradalin.motoradar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.Surface;
import android.view.View;

import com.dradalin.motoradar.StandInServer;
import com.dradalin.motoradar.Ui;
import com.dradalin.motoradar.db.Database;
import com.dradalin.motoradar.db.SearchHistoryDbAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Launch: the first start of the process asks the server for an update; later starts log the
 * main tab. The stand-in offers 1.1 ("later") for missed=0 and 2.0 ("exit") for missed=1 when no
 * status is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest {
	/**
	 * Holds every request seen in its requests list; saw is given a method and the parts a request
	 * must contain.
	 */
	ServerRelay relay;

	@Before
	public void setUp() throws Exception {
		StandInServer.freshStart();
		relay = new ServerRelay();
	}

	@After
	public void tearDown() {
		relay.stop();
	}

	@Test
	public void firstLaunchChecksAsNewAndLaterStartsLogTheMainTab() throws Exception {
		// The first start in the process sends missed=0 and status=new. The second start logs
		// showMainTab, and with only one checkForUpdate in total the check ran once and showed no
		// dialog.
		Robolectric.buildActivity(midomi.class).setup();
		Ui.until(() -> relay.saw("checkForUpdate", "missed=0", "status=new"));

		Robolectric.buildActivity(midomi.class).setup();
		Ui.until(() -> relay.saw("showMainTab"));
		assertEquals(1, relay.requests.stream().filter(r -> r.contains("checkForUpdate")).count());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aPortraitScreenHeldUpsideDownIsLoggedAsPortrait() throws Exception {
		// ROTATION_180 on a portrait screen is still portrait, so both the update check and the
		// history tab log orientation=p.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		Robolectric.buildActivity(midomi.class).setup();
		Ui.until(() -> relay.saw("checkForUpdate", "orientation=p"));
		Robolectric.buildActivity(ViewHistory.class).setup();
		Ui.until(() -> relay.saw("showHistoryTab", "orientation=p"));
	}

	@Test
	public void updateLaterLogsTheCancel() throws Exception {
		// With first_load false no status=new is sent, so for missed=0 the server offers 1.1,
		// which can be put off.
		notFirstLoad();
		Robolectric.buildActivity(midomi.class).setup();
		AlertDialog dialog = updateDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1"));

		// The negative button is the "later" choice: it logs a cancel of type update and closes
		// the dialog.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Ui.until(() -> relay.saw("cancel", "type=update"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void updateThatMustBeTakenOffersNoLaterAndOpensTheAddress() throws Exception {
		notFirstLoad();
		// One history row with search status 2 makes the check send missed=1, and for that the
		// server offers 2.0, which must be taken.
		ContentValues pending = new ContentValues();
		pending.put("search_id", "pending_1");
		pending.put("search_type", 1);
		pending.put("search_status", 2);
		new SearchHistoryDbAdapter(new Database(RuntimeEnvironment.getApplication()).open()).createRow(pending);

		midomi m = Robolectric.buildActivity(midomi.class).setup().get();
		AlertDialog dialog = updateDialog();
		assertTrue(relay.saw("checkForUpdate", "missed=1"));
		// For an update that must be taken, the later button is hidden.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		// OK logs exit of type update, starts a view intent for the download page, and finishes
		// the main screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.until(() -> relay.saw("exit", "type=update"));
		Intent open = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertTrue(open.getDataString().endsWith("/page/download/2.0"));
		assertTrue(m.isFinishing());
	}

	private static void notFirstLoad() {
		// commit writes at once, so the activity built next already reads first_load as false.
		RuntimeEnvironment.getApplication().getSharedPreferences("check_for_update", Context.MODE_PRIVATE).edit()
				.putBoolean("first_load", false).commit();
	}

	private static AlertDialog updateDialog() throws InterruptedException {
		// The dialog only appears once the server has answered, so the test waits for any dialog
		// and then confirms it by its title.
		Ui.until(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Update MotoRadar", shadowOf(dialog).getTitle().toString());
		return dialog;
	}
}
