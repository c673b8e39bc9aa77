/*
 * Robolectric test of the NycTransitPrefs screen and of what its choices change elsewhere. It
 * checks the storage list's texts, and it clicks each of the four checkboxes and reads each stored
 * value back from the preference file. It then picks a storage location twice: the location
 * already stored, which moves nothing, and SD card, which moves the map folders behind a progress
 * dialog. Last, the home screen and the map viewer are opened to show they find the maps at the
 * new place.
 */
package com.fenradex.android.nycsubwaymap;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Job 8: the settings screen, and the home screen's sections under its choices. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static SharedPreferences prefs() {
		// This reads the same preference file the screen writes, in private mode 0.
		return TestMaps.app().getSharedPreferences(NycTransitPrefs.PREF_FILE_NAME, 0);
	}

	private static void pickStorage(NycTransitPrefs settings, int entry) {
		// Row 1 of the settings list is the storage preference, and rows 2 to 5 are the checkboxes
		// in the order of checks, so a change to the screen's order breaks these clicks.
		settings.getListView().performItemClick(null, 1, 1);
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		choices.performItemClick(null, entry, entry);
		TestMaps.idle();
	}

	@Test
	public void settingsAreStoredAndStorageChangeMovesTheMaps() throws Exception {
		// Internal memory is stored first, so writeMap puts the test maps under getFilesDir.
		prefs().edit().putString(NycTransitPrefs.PREF_KEY_STORAGE_LOCATION, NycTransitPrefs.STORAGE_LOCATION_INTERNAL_MEM).commit();
		File internal = TestMaps.writeMap(TestMaps.app(), ResHelper.MAP_SUBWAY).getParentFile();
		TestMaps.writeMap(TestMaps.app(), ResHelper.MAP_BROOKLYN);
		assertTrue(internal.getPath().startsWith(TestMaps.app().getFilesDir().getPath()));
		NycTransitPrefs settings = TestMaps.launch(NycTransitPrefs.class);

		ListPreference storage = (ListPreference) settings.findPreference(NycTransitPrefs.PREF_KEY_STORAGE_LOCATION);
		assertEquals("Storage location", storage.getTitle().toString());
		assertEquals("Where the map files are kept", storage.getSummary().toString());
		assertArrayEquals(new CharSequence[] {"SD Card", "Internal Memory (increases app size)"}, storage.getEntries());
		String[] checks = {NycTransitPrefs.PREF_KEY_REMEBER_VIEW, NycTransitPrefs.PREF_KEY_SHOW_SUBWAY_ROUTE_BUTTON,
				NycTransitPrefs.PREF_KEY_SHOW_DOWNLOAD_BUTTON, NycTransitPrefs.PREF_KEY_SHOW_EMPTY_SECTIONS};
		for (int i = 0; i < checks.length; i++) {
			Preference p = settings.findPreference(checks[i]);
			assertTrue(p.getSummary().length() > 0);
			// The stored value is read with a default of true, so false shows the click wrote
			// false.
			settings.getListView().performItemClick(null, i + 2, i + 2);
			assertFalse(checks[i], prefs().getBoolean(checks[i], true));
		}
		assertFalse(NycTransitPrefs.getPrefShowEmptySections(settings));

		pickStorage(settings, 1);
		// Picking Internal Memory, entry 1, which is already stored, shows no progress dialog and
		// leaves the files where they are.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(new File(internal, "subway/config.json").exists());

		pickStorage(settings, 0);
		ProgressDialog moving = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The move finishes when its dialog closes, so waitFor idles the looper until then, for at
		// most ten seconds.
		TestMaps.waitFor(() -> !moving.isShowing());
		assertEquals(NycTransitPrefs.STORAGE_LOCATION_SD_CARD, NycTransitPrefs.getPrefStorageLocation(settings));
		assertFalse(internal.exists());
		// tile-6x3 is the last tile of the 1600x960 level: (1600+255)/256 gives 7 columns, 0 to 6,
		// and (960+255)/256 gives 4 rows, 0 to 3.
		assertTrue(new File(ResHelper.getFullMapPath(settings, ResHelper.MAP_SUBWAY), "z2/tile-6x3.jpg").exists());
		assertTrue(new File(ResHelper.getFullMapPath(settings, ResHelper.MAP_BROOKLYN), "config.json").exists());
		NYCSubwayMap home = TestMaps.launch(NYCSubwayMap.class);
		assertEquals(View.VISIBLE, home.findViewById(ResHelper.MAP_BROOKLYN).getVisibility());
		// The viewer reads all three zoom levels from the moved config.json.
		assertEquals(3, MapViewerTest.mapView(MapViewerTest.openViewer(ResHelper.MAP_SUBWAY)).getTotalZoomLevels());
	}
}
