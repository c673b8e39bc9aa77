/*
 * Drives the DownloadChooser activity and NytmDownloadService against a local MapServer, with the
 * test playing the system's part. It binds the chooser to the service's binder and feeds the
 * service each intent passed to startService. A test zips maps into the server folder, checks rows
 * in the chooser and presses Download Maps. It then waits for the service's wake lock to be
 * released before checking notifications, map folders and the cache directory. holdServer leaves a
 * half-sent request that keeps the server busy, so a test can act on a batch mid-download, and
 * release lets it go on.
 */
package com.fenradex.android.nycsubwaymap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenradex.android.common.util.DataUtils;

import mapserver.MapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Jobs 5, 6 and 7: the chooser and the download service against the stand-in map server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * The id under which the tests look up the service's download notification.
	 */
	private static final int NOTIFY_ID = R.layout.download_notif;

	private File mServerDir;
	private MapServer mServer;
	/**
	 * Created once in setUp; the same instance answers binds and started intents.
	 */
	private ServiceController<NytmDownloadService> mService;
	/**
	 * Set by openChooser and read by row and the assertions.
	 */
	private DownloadChooser mChooser;

	@Before
	public void setUp() throws Exception {
		mServerDir = Files.createTempDirectory("maps").toFile();
		// The fixed port is the one that holdServer connects to as well.
		mServer = MapServer.start(mServerDir, MapServer.PORT);
		// The host's part: bindService reaches the real service's binder.
		mService = Robolectric.buildService(NytmDownloadService.class).create();
		shadowOf(TestMaps.app()).setComponentNameAndServiceForBindService(
				new ComponentName(TestMaps.app(), NytmDownloadService.class), mService.get().onBind(null));
	}

	@After
	public void tearDown() throws Exception {
		// Lets a batch that a test left running end before the next test.
		TestMaps.waitFor(() -> ShadowPowerManager.getLatestWakeLock() == null || !ShadowPowerManager.getLatestWakeLock().isHeld());
		mServer.stop();
	}

	private void openChooser() throws Exception {
		mChooser = TestMaps.launch(DownloadChooser.class);
		// Waiting until the subway row exists keeps the tests from clicking before the chooser has
		// built its rows.
		TestMaps.waitFor(() -> row(ResHelper.MAP_SUBWAY) != null);
	}

	private View row(int map) {
		// Rows use the map id as their view id, so a map id finds its row.
		return mChooser.findViewById(map);
	}

	/** The host's part: each intent that the chooser hands startService reaches the service. */
	private void deliverStartedIntents() {
		Intent i;
		while ((i = shadowOf(TestMaps.app()).getNextStartedService()) != null) {
			// Draining the whole queue delivers every start, such as a cancel queued after the
			// download intent.
			mService.withIntent(i).startCommand(0, 0);
		}
	}

	private void download(int... maps) throws Exception {
		// Row clicks select the maps before the button sends them to the service.
		for (int map : maps) row(map).performClick();
		button(mChooser, "Download Maps").performClick();
		deliverStartedIntents();
	}

	private void waitForBatchEnd() throws Exception {
		// A released wake lock marks the end of the batch; the second wait finds the subway row in
		// place again before rows are checked.
		TestMaps.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		TestMaps.waitFor(() -> row(ResHelper.MAP_SUBWAY) != null);
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) TestMaps.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when nothing is posted under NOTIFY_ID, as the cancel test expects.
		return shadowOf(nm).getNotification(NOTIFY_ID);
	}

	static Button button(android.app.Activity a, String text) {
		for (View v : a.getWindow().getDecorView().getTouchables()) {
			// getTouchables skips views that aren't shown, so a hidden button ends in the
			// AssertionError.
			if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * A request left half sent keeps the stand-in server's one thread busy, so a download waits,
	 * and its progress view stays, until release.
	 */
	private static Socket holdServer() throws Exception {
		Socket hold = new Socket(InetAddress.getLoopbackAddress(), MapServer.PORT);
		// A request line and one header with no blank line after them leave the request
		// unfinished, so the server keeps waiting for its end.
		hold.getOutputStream().write("GET /none HTTP/1.1\r\nHost: x\r\n".getBytes());
		hold.getOutputStream().flush();
		return hold;
	}

	private static void release(Socket hold) throws Exception {
		// The blank line completes the held request, so the server answers it and gets to the
		// waiting download.
		hold.getOutputStream().write("\r\n".getBytes());
		hold.getOutputStream().flush();
	}

	/** The batch ends with the error notification, and neither the map's zip nor its folder stays. */
	private void assertBatchFailedLeavingNoTraceOf(int map) throws Exception {
		waitForBatchEnd();
		// The platform's error icon rather than the app's own icon.
		assertEquals(android.R.drawable.stat_notify_error, notification().icon);
		assertFalse(new File(ResHelper.getFullMapPath(mChooser, map)).exists());
		// An empty cache folder shows that the downloaded zip was removed as well.
		assertTrue(nothingIn(mChooser.getCacheDir()));
	}

	private static boolean nothingIn(File dir) {
		// list gives null for a missing folder, which also counts as empty.
		String[] names = dir.list();
		return names == null || names.length == 0;
	}

	@Test
	public void downloadsCheckedMapsAndHomeShowsThem() throws Exception {
		TestMaps.zipMap(mServerDir, ResHelper.MAP_SUBWAY);
		TestMaps.zipMap(mServerDir, ResHelper.MAP_BRONX);
		openChooser();
		assertTrue(TestMaps.visibleTexts(mChooser).containsAll(java.util.Arrays.asList(
				"Subway", "Buses", "Bus Info", "Subway Map", "Bronx Bus Map", "Staten Island Bus Info")));
		// Child 0 of a row is the map's label, which must have been given a text size.
		assertTrue(((TextView) ((ViewGroup) row(ResHelper.MAP_BRONX)).getChildAt(0)).getTextSize() > 0);
		// The try closes the held socket even when an assertion fails.
		try (Socket hold = holdServer()) {
			download(ResHelper.MAP_SUBWAY, ResHelper.MAP_BRONX);
			// The cancel button shows once the service has started the batch.
			TestMaps.waitFor(() -> TestMaps.visibleTexts(mChooser).contains("Cancel Downloads"));
			// The ongoing flag keeps the progress notification from being dismissed while the
			// batch runs.
			assertEquals(Notification.FLAG_ONGOING_EVENT, notification().flags & Notification.FLAG_ONGOING_EVENT);
			// A second start while the batch runs is turned away at once. Should it wait for the
			// batch instead, the timer lets the held map go after five seconds and a new batch follows.
			PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
			ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
			timer.schedule(() -> { release(hold); return null; }, 5, TimeUnit.SECONDS);
			// Shutdown still lets the already scheduled release run after five seconds.
			timer.shutdown();
			mService.withIntent(new Intent(NytmDownloadService.ACTION_START_DOWNLOAD)
					.putExtra(NytmDownloadService.EXTRA_MAPS, new int[] {ResHelper.MAP_BRONX})).startCommand(0, 0);
			// The same lock object shows that the second start began no batch, and so took no new
			// lock.
			assertSame(lock, ShadowPowerManager.getLatestWakeLock());
			// Releasing now lets the held download go on without waiting for the timer.
			release(hold);
			waitForBatchEnd();
		}

		// The app's own icon rather than the error icon: the batch ended without a failure.
		assertEquals(R.drawable.stat_icon, notification().icon);
		assertTrue(new File(ResHelper.getFullMapPath(mChooser, ResHelper.MAP_BRONX), "config.json").exists());
		// The zips saved in the cache were removed after extraction.
		assertTrue(nothingIn(mChooser.getCacheDir()));
		for (int map : new int[] {ResHelper.MAP_SUBWAY, ResHelper.MAP_BRONX}) {
			// Child 2 of a row is its status text, shown once the map is on storage.
			assertEquals("Downloaded", ((TextView) ((ViewGroup) row(map)).getChildAt(2)).getText().toString());
			assertEquals(View.VISIBLE, ((ViewGroup) row(map)).getChildAt(2).getVisibility());
		}
		// A fresh home screen reads storage again and shows buttons for both maps.
		NYCSubwayMap home = TestMaps.launch(NYCSubwayMap.class);
		assertEquals(View.VISIBLE, home.findViewById(ResHelper.MAP_SUBWAY).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(ResHelper.MAP_BRONX).getVisibility());
	}

	@Test
	public void cancelEndsTheBatchAfterTheCurrentMap() throws Exception {
		TestMaps.zipMap(mServerDir, ResHelper.MAP_SUBWAY);
		TestMaps.zipMap(mServerDir, ResHelper.MAP_BRONX);
		openChooser();
		// The first map is still on its way when Cancel is pressed.
		try (Socket hold = holdServer()) {
			// Bronx is checked first and is the map still held when Cancel is pressed.
			download(ResHelper.MAP_BRONX, ResHelper.MAP_SUBWAY);
			TestMaps.waitFor(() -> TestMaps.visibleTexts(mChooser).contains("Cancel Downloads"));
			button(mChooser, "Cancel Downloads").performClick();
			// peek leaves the cancel intent queued for deliverStartedIntents below.
			Intent cancel = shadowOf(TestMaps.app()).peekNextStartedService();
			assertEquals(NytmDownloadService.ACTION_CANCEL_DOWNLOAD, cancel.getAction());
			deliverStartedIntents();
			// Pressing Cancel also closes the chooser.
			assertTrue(mChooser.isFinishing());
			// The service, and so its wake lock, stays while the current map is on its way.
			assertFalse(shadowOf(mService.get()).isStoppedBySelf());
			release(hold);
			TestMaps.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		}
		// Bronx finished because cancelling waits for the current map; subway was never fetched.
		assertTrue(new File(ResHelper.getFullMapPath(mChooser, ResHelper.MAP_BRONX)).exists());
		assertFalse(new File(ResHelper.getFullMapPath(mChooser, ResHelper.MAP_SUBWAY)).exists());
		// A cancelled batch leaves no notification behind.
		assertNull(notification());
	}

	@Test
	public void missingMapEndsBatchWithErrorAndNoZip() throws Exception {
		TestMaps.zipMap(mServerDir, ResHelper.MAP_QUEENS);
		openChooser();
		// Only Queens is on the server, so Bronx, checked first, fails, and the batch ends without
		// fetching Queens.
		download(ResHelper.MAP_BRONX, ResHelper.MAP_QUEENS);
		assertBatchFailedLeavingNoTraceOf(ResHelper.MAP_QUEENS);
	}

	@Test
	public void corruptZipLeavesNoHalfMap() throws Exception {
		TestMaps.zipMap(mServerDir, ResHelper.MAP_QUEENS);
		File zip = new File(mServerDir, "queens_bus.zip");
		byte[] bytes = Files.readAllBytes(zip.toPath());
		// Cutting 30 bytes removes the zip's end record, so the HTTP download succeeds but
		// extraction fails.
		TestMaps.write(zip, java.util.Arrays.copyOf(bytes, bytes.length - 30));
		openChooser();
		download(ResHelper.MAP_QUEENS);
		assertBatchFailedLeavingNoTraceOf(ResHelper.MAP_QUEENS);
	}

	@Test
	public void unwritableStorageOffersSettings() throws Exception {
		openChooser();
		// With external storage gone there is nowhere to save maps, so the chooser never starts
		// the service.
		DataUtils.recursiveDelete(Environment.getExternalStorageDirectory());
		download(ResHelper.MAP_QUEENS);
		assertNull(shadowOf(TestMaps.app()).peekNextStartedService());
		AlertDialog oops = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Oops...", shadowOf(oops).getTitle().toString());
		// The dialog's positive button leads to the preferences screen.
		oops.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestMaps.idle();
		assertEquals(NycTransitPrefs.class.getName(), shadowOf(mChooser).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deletingADownloadedMapBringsBackItsCheckBox() throws Exception {
		File dir = TestMaps.writeMap(TestMaps.app(), ResHelper.MAP_BROOKLYN);
		openChooser();
		ViewGroup row = (ViewGroup) row(ResHelper.MAP_BROOKLYN);
		// A map already on storage hides its row's check box, child 1.
		assertEquals(View.GONE, row.getChildAt(1).getVisibility());
		// Clicking a downloaded map's row asks whether to delete it, naming the map.
		row.performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("Brooklyn Bus Map"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion finishes later, so the test waits for the check box to show again.
		TestMaps.waitFor(() -> row.getChildAt(1).getVisibility() == View.VISIBLE);
		assertFalse(dir.exists());
		// The status text is hidden again once the map is gone.
		assertEquals(View.GONE, row.getChildAt(2).getVisibility());
	}
}
