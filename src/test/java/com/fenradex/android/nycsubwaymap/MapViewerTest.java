/*
 * Opens TransitMapViewActivity on maps written by TestMaps and checks its drawing, zooming,
 * scrolling, saved view and menus. The tests use native graphics on a fixed 320x480dp mdpi screen,
 * so pixels and scroll offsets are exact. Helpers draw the window into a bitmap while moving the
 * main looper's clock on 16 ms at a time. Others send single touches and two-finger pinches
 * centred at x 160, and sample the map's colour once its tiles have loaded. Expected colours come
 * from TestMaps.tileColor and are compared with a tolerance.
 */
package com.fenradex.android.nycsubwaymap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.content.SharedPreferences;
import android.view.Gravity;

import com.fenradex.android.ui.tile.TiledScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Jobs 2 and 3: opening a map from the home screen, and the map viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class MapViewerTest {

	/**
	 * prepare runs first so that the map and the stored version are in place before the activity
	 * starts.
	 */
	static TransitMapViewActivity openViewer(int map) throws Exception {
		prepare(map);
		return TestMaps.start(new Intent(TestMaps.app(), TransitMapViewActivity.class).putExtra("extra_map", map), TransitMapViewActivity.class);
	}

	static void prepare(int map) throws Exception {
		// The map is written only when absent, so preparing the same map twice is harmless.
		if (!ResHelper.doesMapFileExist(TestMaps.app(), map)) TestMaps.writeMap(TestMaps.app(), map);
		VersionHelper.updateStoredVersion(TestMaps.app());
	}

	static TiledScrollView mapView(Activity a) {
		android.view.ViewGroup content = a.findViewById(android.R.id.content);
		// The map view is the first child of the content view's first child; this lookup depends
		// on that layout.
		return (TiledScrollView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/** Runs the clock on frame by frame, drawing the screen whenever the map view asks for it. */
	static Bitmap frames(Activity a, int millis) {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws at t 0 and then only when the map view is dirty. 1000 ms runs 63 steps, t 0 to
		// 992.
		for (int t = 0; t <= millis; t += 16) {
			if (t == 0 || mapView(a).isDirty()) root.draw(new Canvas(b));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		return b;
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event in the view's own coordinates, with down time and event time both
		// now.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void pinch(View v, int action, float spread) {
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		// The pointers sit on either side of x 160, the middle of the 320px view, at y 200. Spread
		// 100 puts them at 110 and 210, and the first matches the preceding single touch.
		coords[0].x = 160 - spread / 2;
		coords[1].x = 160 + spread / 2;
		coords[0].y = coords[1].y = 200;
		long now = SystemClock.uptimeMillis();
		// Two pointers; for POINTER_DOWN and POINTER_UP the caller puts pointer index 1 into the
		// action.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** The colour drawn at a point of the map view, once its tiles have loaded. */
	static int pixelAt(Activity a, int x, int y) throws Exception {
		TiledScrollView sv = mapView(a);
		int[] at = new int[2];
		sv.getLocationInWindow(at);
		// Gray means no tile has been drawn there yet. Up to 100 tries run 50 ms of frames and
		// sleep 20 ms for the tile loads, then return gray.
		for (int i = 0; i < 100; i++) {
			int c = frames(a, 50).getPixel(at[0] + x, at[1] + y);
			if (c != Color.GRAY) return c;
			Thread.sleep(20);
		}
		return Color.GRAY;
	}

	static void assertColor(int expected, int actual) {
		// Red, green and blue must each be within 7; alpha isn't compared.
		assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) < 8 && Math.abs(Color.green(expected) - Color.green(actual)) < 8
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
	}

	@Test
	public void homeButtonOpensItsOneMapOrListsTheMapsOnStorage() throws Exception {
		TestMaps.writeMap(TestMaps.app(), ResHelper.MAP_BRONX);
		TestMaps.writeMap(TestMaps.app(), ResHelper.MAP_MANHATTAN);
		TestMaps.writeMap(TestMaps.app(), ResHelper.MAP_MANHATTAN_INFO);
		NYCSubwayMap home = TestMaps.launch(NYCSubwayMap.class);
		home.findViewById(ResHelper.MAP_BRONX).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(TransitMapViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(ResHelper.MAP_BRONX, open.getIntExtra("extra_map", -1));

		// Manhattan has both a map and an info map on storage, so a list dialog offers both.
		home.findViewById(ResHelper.MAP_MANHATTAN).performClick();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Manhattan Bus Info", list.getAdapter().getItem(1).toString());
		// Picking item 1 opens the info map.
		list.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		open = shadowOf(home).getNextStartedActivity();
		assertEquals(TransitMapViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(ResHelper.MAP_MANHATTAN_INFO, open.getIntExtra("extra_map", -1));
	}

	@Test
	public void viewerDrawsTilesZoomsInOnDoubleTapAndOut() throws Exception {
		TransitMapViewActivity a = openViewer(ResHelper.MAP_SUBWAY);
		TiledScrollView sv = mapView(a);
		assertEquals("Subway Map", a.getTitle().toString());
		// At level 0 with 256px tiles, the point (300, 100) lies in column 1, row 0.
		assertColor(TestMaps.tileColor(0, 1, 0), pixelAt(a, 300, 100));

		// Two quick taps at one point make a double tap.
		touch(sv, MotionEvent.ACTION_DOWN, 100, 100);
		touch(sv, MotionEvent.ACTION_UP, 100, 100);
		touch(sv, MotionEvent.ACTION_DOWN, 100, 100);
		touch(sv, MotionEvent.ACTION_UP, 100, 100);
		frames(a, 1000);
		assertEquals(2, sv.getCurrentZoomLevel());
		// The tapped point, scaled to level 2, is now in the middle of the view.
		float scale = 1600 / 400f;
		// Level 2 is 1600 wide against 400 at level 0, so x 100 becomes 400, and scrollX plus half
		// the width equals 400.
		assertEquals(100 * scale, sv.getScrollX() + sv.getWidth() / 2, 1);
		assertEquals(100 * scale, sv.getScrollY() + sv.getHeight() / 2, 1);
		// Map point (400, 400) at level 2 falls in tile column 1, row 1.
		assertColor(TestMaps.tileColor(2, 400 / 256, 400 / 256), pixelAt(a, sv.getWidth() / 2, sv.getHeight() / 2));

		// One press of Zoom Out brings level 2 back to 0, with 3000 ms for the animation.
		DownloadTest.button(a, "Zoom Out").performClick();
		frames(a, 3000);
		assertEquals(0, sv.getCurrentZoomLevel());
	}

	@Test
	public void pinchSnapsToTheNearestLevel() throws Exception {
		TransitMapViewActivity a = openViewer(ResHelper.MAP_SUBWAY);
		TiledScrollView sv = mapView(a);
		frames(a, 500);
		touch(sv, MotionEvent.ACTION_DOWN, 110, 200);
		// The second finger joins, its index 1 shifted into the action.
		pinch(sv, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
		// 0.0025 of scale a pixel: spreading by 480 more gives 400 * 2.2 = 880 wide, nearest to 800.
		for (int spread = 100; spread <= 580; spread += 40) pinch(sv, MotionEvent.ACTION_MOVE, spread);
		// Before release the scale follows the fingers exactly, with no snapping.
		assertEquals(880, sv.getScaledChildWidth(), 1);
		pinch(sv, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 580);
		touch(sv, MotionEvent.ACTION_UP, 110, 200);
		frames(a, 1000);
		assertEquals(1, sv.getCurrentZoomLevel());
		assertEquals(800, sv.getScaledChildWidth());
	}

	@Test
	public void dragPastTheEdgeBouncesBackAndFlingStaysInBounds() throws Exception {
		TransitMapViewActivity a = openViewer(ResHelper.MAP_SUBWAY);
		TiledScrollView sv = mapView(a);
		frames(a, 500);
		touch(sv, MotionEvent.ACTION_DOWN, 200, 200);
		touch(sv, MotionEvent.ACTION_MOVE, 250, 260);
		// Dragging 50 right and 60 down scrolls past the top-left edge to -50, -60 while the
		// finger is down.
		assertEquals(-50, sv.getScrollX());
		assertEquals(-60, sv.getScrollY());
		frames(a, 200);
		touch(sv, MotionEvent.ACTION_UP, 250, 260);
		frames(a, 1000);
		// After release the view springs back to the edge.
		assertEquals(0, sv.getScrollX());
		assertEquals(0, sv.getScrollY());

		sv.setZoomLevel(2, true);
		frames(a, 1000);
		touch(sv, MotionEvent.ACTION_DOWN, 300, 300);
		// The 10 ms gaps give the moves a speed, so the release starts a fling toward larger
		// scroll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		touch(sv, MotionEvent.ACTION_MOVE, 200, 200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		touch(sv, MotionEvent.ACTION_UP, 100, 100);
		frames(a, 300);
		// 300 ms later the fling has carried the scroll past 200.
		assertTrue(sv.getScrollX() > 200);
		frames(a, 3000);
		assertTrue(sv.getScrollX() <= sv.getMaxScrollX() && sv.getScrollY() <= sv.getMaxScrollY());
		// The fling comes to rest clamped at the bottom edge.
		assertEquals(sv.getMaxScrollY(), sv.getScrollY());
	}

	@Test
	public void remembersZoomAndScrollPerMapOnlyWithinRange() throws Exception {
		prepare(ResHelper.MAP_BRONX);
		ActivityController<TransitMapViewActivity> c = Robolectric.buildActivity(TransitMapViewActivity.class,
				new Intent().putExtra("extra_map", ResHelper.MAP_SUBWAY));
		prepare(ResHelper.MAP_SUBWAY);
		TiledScrollView sv = mapView(c.setup().get());
		sv.setZoomLevel(1, false);
		sv.scrollTo(50, 60);
		// Taking the activity through to destroy stores the subway map's level and scroll, which
		// the next opening restores.
		c.pause().stop().destroy();

		TransitMapViewActivity a = openViewer(ResHelper.MAP_SUBWAY);
		sv = mapView(a);
		assertEquals(1, sv.getCurrentZoomLevel());
		assertEquals(50, sv.getScrollX());
		assertEquals(60, sv.getScrollY());
		// The restored level is drawn at full size, so a small zoom-in pinch stays on it.
		touch(sv, MotionEvent.ACTION_DOWN, 110, 200);
		pinch(sv, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
		// 40px more spread at 0.0025 per pixel turns 800 into 880, which is still nearest 800.
		pinch(sv, MotionEvent.ACTION_MOVE, 140);
		pinch(sv, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140);
		touch(sv, MotionEvent.ACTION_UP, 110, 200);
		frames(a, 1000);
		assertEquals(1, sv.getCurrentZoomLevel());
		// Bronx has no saved view, so it opens at level 0.
		assertEquals(0, mapView(openViewer(ResHelper.MAP_BRONX)).getCurrentZoomLevel());

		SharedPreferences sp = TestMaps.app().getSharedPreferences(NycTransitPrefs.PREF_FILE_NAME, 0);
		// Each map's saved level is keyed by the prefix plus its id. Level 3 is out of range for
		// subway, so it is ignored.
		sp.edit().putInt(NycTransitPrefs.PKPRE_LAST_ZOOM_LEVEL + ResHelper.MAP_SUBWAY, 3).commit();
		assertEquals(0, mapView(openViewer(ResHelper.MAP_SUBWAY)).getCurrentZoomLevel());
		// Level 2 is in range, but with remember-view off the viewer still opens at 0.
		sp.edit().putInt(NycTransitPrefs.PKPRE_LAST_ZOOM_LEVEL + ResHelper.MAP_SUBWAY, 2)
				.putBoolean(NycTransitPrefs.PREF_KEY_REMEBER_VIEW, false).commit();
		assertEquals(0, mapView(openViewer(ResHelper.MAP_SUBWAY)).getCurrentZoomLevel());
	}

	@Test
	public void menuTogglesLeftyModeAndOffersRoutesOnTheSubwayMap() throws Exception {
		TransitMapViewActivity a = openViewer(ResHelper.MAP_SUBWAY);
		View buttons = (View) DownloadTest.button(a, "Zoom Out").getParent();
		// The zoom buttons start at the bottom left.
		assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) buttons.getLayoutParams()).gravity);
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertEquals(R.drawable.ic_menu_lefty, shadowOf(menu.findItem(1).getIcon()).getCreatedFromResId());
		// Item 1 moves the buttons to the right and swaps its icon.
		a.onOptionsItemSelected(menu.findItem(1));
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) buttons.getLayoutParams()).gravity);
		assertEquals(R.drawable.ic_menu_righty, shadowOf(menu.findItem(1).getIcon()).getCreatedFromResId());
		// A new viewer opens with the buttons still on the right, so the choice is stored.
		buttons = (View) DownloadTest.button(openViewer(ResHelper.MAP_SUBWAY), "Zoom Out").getParent();
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) buttons.getLayoutParams()).gravity);

		assertEquals(2, menu.size());
		// On the subway map the second item is a submenu; its first entry opens RouteWebView with
		// the service status URL.
		a.onOptionsItemSelected(menu.getItem(1).getSubMenu().getItem(0));
		Intent route = shadowOf(a).getNextStartedActivity();
		assertEquals(RouteWebView.class.getName(), route.getComponent().getClassName());
		assertEquals(a.getString(R.string.service_status_url), route.getStringExtra(RouteWebView.URL_KEY));
		RoboMenu bronxMenu = new RoboMenu(a);
		openViewer(ResHelper.MAP_BRONX).onCreateOptionsMenu(bronxMenu);
		// The Bronx map has no routes submenu, only the side toggle.
		assertEquals(1, bronxMenu.size());
	}

	@Test
	public void newIntentSwitchesTheMap() throws Exception {
		prepare(ResHelper.MAP_BRONX);
		ActivityController<TransitMapViewActivity> c = Robolectric.buildActivity(TransitMapViewActivity.class,
				new Intent().putExtra("extra_map", ResHelper.MAP_SUBWAY));
		prepare(ResHelper.MAP_SUBWAY);
		TiledScrollView sv = mapView(c.setup().get());
		sv.setZoomLevel(2, false);
		sv.scrollTo(1000, 500);
		// The new intent reaches the live activity after it was zoomed to 2 and scrolled to (1000,
		// 500).
		c.newIntent(new Intent().putExtra("extra_map", ResHelper.MAP_BRONX));
		// The new map starts at its origin, its tiles in view.
		assertEquals("Bronx Bus Map", c.get().getTitle().toString());
		// The same map view is reused for the new map.
		assertSame(sv, mapView(c.get()));
		// At (10, 10) the Bronx map's tile at level 0, column 0, row 0 is in view.
		assertColor(TestMaps.tileColor(0, 0, 0), pixelAt(c.get(), 10, 10));
	}
}
