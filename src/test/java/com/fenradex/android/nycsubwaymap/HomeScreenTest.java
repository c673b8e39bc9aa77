/*
 * Launches the NYCSubwayMap home screen under Robolectric and checks what it shows, given the maps
 * on storage and the stored preferences. It checks the visible sections, placeholder texts and map
 * buttons, and which screens each menu item starts. Maps are written and preferences committed
 * before each launch, so every launch reads the new state. shown reports a text as hidden when it
 * or any of its parents is hidden, so a section hidden through its container reads GONE.
 */
package com.fenradex.android.nycsubwaymap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;


@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Test
	public void launcherShowsSectionsAndMenuStartsScreens() {
		Activity home = TestMaps.launch(NYCSubwayMap.class);
		assertTrue(TestMaps.visibleTexts(home).containsAll(java.util.Arrays.asList(
				"Subway", "Buses", "Downloads", "No subway map downloaded yet", "No bus maps downloaded yet",
				"Subway Routes", "Download Maps")));
		// With no subway map on storage, its button is gone.
		assertEquals(View.GONE, home.findViewById(ResHelper.MAP_SUBWAY).getVisibility());

		// Items are picked by id alone: 1 opens the chooser, 2 the preferences, 4 a VIEW intent
		// for the e6_boards_uri string, and 3 the e6_market_uri string.
		home.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(DownloadChooser.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals(NycTransitPrefs.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.onOptionsItemSelected(new RoboMenuItem(4));
		Intent help = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(home.getString(R.string.e6_boards_uri), help.getDataString());
		home.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(home.getString(R.string.e6_market_uri), shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void mapOnStorageShowsItsButton() throws Exception {
		// Only Queens is on storage, so it alone among the bus buttons shows.
		TestMaps.writeMap(TestMaps.app(), ResHelper.MAP_QUEENS);
		Activity home = TestMaps.launch(NYCSubwayMap.class);
		Button queens = home.findViewById(ResHelper.MAP_QUEENS);
		assertEquals(View.VISIBLE, queens.getVisibility());
		assertEquals("Queens", queens.getText().toString());
		// Once a bus map exists, the bus placeholder text is no longer shown.
		assertFalse(TestMaps.visibleTexts(home).contains("No bus maps downloaded yet"));
		assertEquals(View.GONE, home.findViewById(ResHelper.MAP_BRONX).getVisibility());
	}

	/**
	 * Climbs while the current view is visible and has a parent view. It returns the visibility of
	 * the first hidden one, or VISIBLE once it reaches a visible root. A visible text inside a
	 * GONE section therefore gives GONE.
	 */
	private static int shown(Activity home, int text) {
		View v = TestMaps.viewWithText(home, home.getString(text));
		while (v.getVisibility() == View.VISIBLE && v.getParent() instanceof View) v = (View) v.getParent();
		return v.getVisibility();
	}

	@Test
	public void sectionsFollowThePrefs() throws Exception {
		// Each later launch reads these commits, so a change takes effect on the next launch.
		SharedPreferences sp = TestMaps.app().getSharedPreferences(NycTransitPrefs.PREF_FILE_NAME, 0);
		sp.edit().putBoolean(NycTransitPrefs.PREF_KEY_SHOW_SUBWAY_ROUTE_BUTTON, false)
				.putBoolean(NycTransitPrefs.PREF_KEY_SHOW_DOWNLOAD_BUTTON, false).commit();
		Activity home = TestMaps.launch(NYCSubwayMap.class);
		// The route button and the downloads section follow their preferences and are hidden.
		assertEquals(View.GONE, shown(home, R.string.rt_menu_label));
		assertEquals(View.GONE, shown(home, R.string.hd_downloads));
		// Empty sections are still shown, so both placeholders stay in view.
		assertEquals(View.VISIBLE, shown(home, R.string.no_subway_text));
		assertEquals(View.VISIBLE, shown(home, R.string.no_busses_text));

		// With empty sections hidden, subway has no map and its section goes. Buses stays because
		// the Staten Island info map is on storage.
		sp.edit().putBoolean(NycTransitPrefs.PREF_KEY_SHOW_EMPTY_SECTIONS, false).commit();
		TestMaps.writeMap(TestMaps.app(), ResHelper.MAP_STATEN_ISLAND_INFO);
		home = TestMaps.launch(NYCSubwayMap.class);
		assertEquals(View.GONE, shown(home, R.string.hd_subway));
		assertEquals(View.VISIBLE, shown(home, R.string.hd_buses));
		// The Staten Island button shows for the info map.
		assertEquals(View.VISIBLE, home.findViewById(ResHelper.MAP_STATEN_ISLAND).getVisibility());
		sp.edit().putBoolean(NycTransitPrefs.PREF_KEY_SHOW_SUBWAY_ROUTE_BUTTON, true).commit();
		home = TestMaps.launch(NYCSubwayMap.class);
		// Turning the route preference back on brings the button back on the next launch.
		assertEquals(View.VISIBLE, shown(home, R.string.rt_menu_label));
	}
}
