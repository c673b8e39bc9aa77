/*
 * Robolectric tests of the welcome dialog, of VersionHelper's upgrade rule and of the dialog about
 * an old .nycmate folder. startHome starts the home screen without storing the running version,
 * unlike TestMaps.launch, so the welcome is shown. press clicks a button on the latest dialog and
 * idles the looper. Several checks use assertSame on getLatestDialog to show that a launch opened
 * no new dialog.
 */
package com.fenradex.android.nycsubwaymap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** Jobs 9 and 10: the welcome on first run or upgrade, and the old .nycmate files. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	private static NYCSubwayMap startHome() {
		return TestMaps.start(new Intent(TestMaps.app(), NYCSubwayMap.class), NYCSubwayMap.class);
	}

	private static String title(Dialog d) {
		// A missing dialog gives null, so the title check fails on its value and does not throw.
		return d == null ? null : shadowOf((AlertDialog) d).getTitle().toString();
	}

	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		TestMaps.idle();
	}

	@Test
	public void firstStartWelcomesUntilClosed() throws Exception {
		NYCSubwayMap home = startHome();
		AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Welcome", title(welcome));
		String text = ((TextView) welcome.findViewById(R.id.ws_tv_text)).getText().toString();
		assertTrue(text.startsWith("Welcome to the New York transit maps!"));
		assertNull(home.findViewById(R.id.ws_ll_matt_box));
		// The ws_ll_matt_box view is absent at first and appears after a delay, so the looper is
		// run 1200 ms ahead before it is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		home.findViewById(R.id.ws_ll_matt_box).performClick();
		TestMaps.idle();
		assertNull(home.findViewById(R.id.ws_ll_matt_box));

		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(welcome.isShowing());
		// The positive button stores the running version, so isUpgrade turns false and the next
		// start shows nothing.
		assertFalse(VersionHelper.isUpgrade(home));
		startHome();
		assertSame(welcome, ShadowDialog.getLatestDialog());

		// Version 1 counts as an upgrade, and RouteWebView shows the welcome too, not only the
		// home screen.
		NycTransitPrefs.setPrefLastVersion(home, 1);
		TestMaps.start(new Intent(home, RouteWebView.class), RouteWebView.class);
		assertEquals("Welcome", title(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void upgradeIsAnyOtherStoredVersionBut27And28() {
		int running = VersionHelper.getVersionId(TestMaps.app());
		assertTrue(running > 0);
		// With no version stored, isUpgrade is true.
		assertTrue(VersionHelper.isUpgrade(TestMaps.app()));
		// The running version, 27 and 28 are not upgrades, while the running version less one is.
		for (int stored : new int[] {running, 27, 28}) {
			NycTransitPrefs.setPrefLastVersion(TestMaps.app(), stored);
			assertFalse(VersionHelper.isUpgrade(TestMaps.app()));
		}
		NycTransitPrefs.setPrefLastVersion(TestMaps.app(), running - 1);
		assertTrue(VersionHelper.isUpgrade(TestMaps.app()));
	}

	@Test
	public void oldNycmateFolderIsDeletedLeftOrNeverAskedAbout() throws Exception {
		File old = new File(Environment.getExternalStorageDirectory(), ".nycmate");
		// A .nycmate file in the app's own files folder is deleted on launch, without asking.
		File inApp = TestMaps.app().getFileStreamPath(".nycmate");
		TestMaps.write(new File(old, "maps/subway.png"), new byte[] {1});
		TestMaps.write(new File(inApp, "x"), new byte[] {1});

		TestMaps.launch(NYCSubwayMap.class);
		assertFalse(inApp.exists());
		assertEquals("Old Map Files Found", title(ShadowDialog.getLatestDialog()));
		// The neutral button leaves the old folder in place.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(old.exists());

		TestMaps.launch(NYCSubwayMap.class);
		Dialog asked = ShadowDialog.getLatestDialog();
		// The negative button keeps the folder and stops later launches from asking, so the next
		// launch shows no new dialog.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(old.exists());
		TestMaps.launch(NYCSubwayMap.class);
		assertSame(asked, ShadowDialog.getLatestDialog());

		// Clearing the don't-ask flag brings the question back, and the positive button deletes
		// the folder.
		NycTransitPrefs.setPrefDontAskAboutNycMate(TestMaps.app(), false);
		TestMaps.launch(NYCSubwayMap.class);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(old.exists());
	}
}
