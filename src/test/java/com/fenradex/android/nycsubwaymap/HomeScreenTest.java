package com.fenradex.android.nycsubwaymap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Test
	public void launcherShowsSectionsAndMenuStartsScreens() {
		Activity home = TestMaps.launch(NYCSubwayMap.class);
		assertTrue(TestMaps.visibleTexts(home).containsAll(java.util.Arrays.asList(
				"Subway", "Buses", "Downloads", "No subway map downloaded yet", "No bus maps downloaded yet",
				"Subway Routes", "Download Maps")));
		assertEquals(View.GONE, home.findViewById(ResHelper.MAP_SUBWAY).getVisibility());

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
		TestMaps.writeMap(TestMaps.app(), ResHelper.MAP_QUEENS);
		Activity home = TestMaps.launch(NYCSubwayMap.class);
		Button queens = home.findViewById(ResHelper.MAP_QUEENS);
		assertEquals(View.VISIBLE, queens.getVisibility());
		assertEquals("Queens", queens.getText().toString());
		assertFalse(TestMaps.visibleTexts(home).contains("No bus maps downloaded yet"));
		assertEquals(View.GONE, home.findViewById(ResHelper.MAP_BRONX).getVisibility());
	}
}
