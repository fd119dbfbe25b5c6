/*
 * Robolectric tests of app startup: the splash screen is built, the services it started are run
 * through Host, and the test then checks what that run left behind. The first test looks for
 * downloaded content in the golf database and in the app's private ads directory. It then follows
 * the splash screen's next intent into MainActivity and checks its five tab tags. The second test
 * runs the same startup inside Host.serverDown and expects the timeout dialog, whose positive
 * button starts another service while the splash screen stays open.
 */
package com.velteza.coursecritic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TabHost;

import com.velteza.coursecritic.provider.GolfDatabase;
import com.velteza.coursecritic.ui.MainActivity;
import com.velteza.coursecritic.ui.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startupDownloadsContentAndOpensTheFiveTabs() throws Exception {
		Host.server();
		// The started services are only run at runStartedServices, after the splash screen is set
		// up, so the checks below see the result of that run.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Host.runStartedServices();

		Context app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new GolfDatabase(app).getReadableDatabase();
		assertTrue(DatabaseUtils.queryNumEntries(db, "golf_course") > 0);
		// Only ranking rows of the list named "100 Greatest" are counted, through a selection with
		// one bound argument.
		assertTrue(DatabaseUtils.queryNumEntries(db, "ranking", "list_name=?", new String[] { "100 Greatest" }) > 0);
		// The file is looked for under an "ads" path inside the private "ads" directory, so "ads"
		// appears twice in the full path.
		assertTrue(new File(app.getDir("ads", Context.MODE_PRIVATE), "ads/ads.xml").exists());

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Handing over to MainActivity must also finish the splash screen.
		assertTrue(splash.isFinishing());

		// MainActivity is built from the very intent the splash screen started, so whatever that
		// intent carries reaches it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		for (String tag : new String[] { "home", "courses", "favorites", "rate", "social" }) {
			assertNotNull(tag, tabs.getSpecByTag(tag));
		}
		assertEquals("home", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void serverDownShowsTheTimeoutDialog() throws Exception {
		Host.serverDown(() -> {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			Host.runStartedServices();

			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(splash.getString(R.string.timeout_dialog_title), shadowOf(dialog).getTitle().toString());
			// Pressing the positive button must start a service again, while the splash screen
			// stays unfinished.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle();
			assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
			assertTrue(!splash.isFinishing());
		});
	}
}
