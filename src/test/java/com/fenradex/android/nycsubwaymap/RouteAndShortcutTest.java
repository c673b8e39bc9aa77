/*
 * Robolectric tests that follow a route from the home screen's route button to the RouteWebView
 * page, and a shortcut from CreateShortcutActivity back to its map or route page. pick clicks a
 * button found by its label and chooses a row in the dialog that the click opens. url builds the
 * address a route page is expected to load, and webView finds the page's WebView. Each activity is
 * started through TestMaps, which idles the main looper, so posted work has run before the
 * asserts.
 */
package com.fenradex.android.nycsubwaymap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.SubMenu;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** Jobs 4 and 11: the subway route pages and the home-screen shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class RouteAndShortcutTest {

	/** Opens the button's menu and picks its item at position. */
	private static void pick(Activity a, int buttonText, int position) {
		// The button is found by its shown text, so a change to the label string makes
		// viewWithText return null and this call fail.
		TestMaps.viewWithText(a, a.getString(buttonText)).performClick();
		// getLatestDialog is the dialog most recently shown, so this must come straight after the
		// click that opens the menu.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The same number is passed as both position and id, so the item at that position is
		// chosen.
		list.performItemClick(null, position, position);
		// Idling lets the selection's posted work run, such as starting the route page, before the
		// caller checks the result.
		TestMaps.idle();
	}

	private static String url(int suffix) {
		// An expected page address is the shared route prefix followed by that route's suffix
		// string, for example route_prefix + sa.
		return TestMaps.app().getString(R.string.route_prefix) + TestMaps.app().getString(suffix);
	}

	private static WebView webView(Activity page) {
		// This takes the first child of the content frame to be the WebView; any other first child
		// makes the cast throw.
		return (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void routeButtonOpensLinePagesThatTheViewersMenuChanges() throws Exception {
		NYCSubwayMap home = TestMaps.launch(NYCSubwayMap.class);
		// Row 8 of the route menu opens the page with suffix sa, and row 0 opens the service
		// status page.
		pick(home, R.string.rt_menu_label, 8);
		// getNextStartedActivity removes the intent it returns, so the check at row 0 reads the
		// next started intent.
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(url(R.string.sa), page.getStringExtra(RouteWebView.URL_KEY));
		pick(home, R.string.rt_menu_label, 0);
		assertEquals(home.getString(R.string.service_status_url), shadowOf(home).getNextStartedActivity().getStringExtra(RouteWebView.URL_KEY));

		// The page is built from the captured intent, the same way the home screen opened it.
		ActivityController<RouteWebView> c = Robolectric.buildActivity(RouteWebView.class, page).setup();
		WebView web = webView(c.get());
		assertEquals(url(R.string.sa), shadowOf(web).getLastLoadedUrl());
		RoboMenu menu = new RoboMenu(c.get());
		c.get().onCreateOptionsMenu(menu);
		SubMenu routes = menu.getItem(0).getSubMenu();
		// The first options item holds a submenu of 24 routes, and its last entry, index 23, loads
		// the sz page.
		assertEquals(24, routes.size());
		c.get().onMenuItemSelected(0, routes.getItem(23));
		assertEquals(url(R.string.sz), shadowOf(web).getLastLoadedUrl());
		c.get().onMenuItemSelected(0, menu.findItem(RouteHelper.MENU_CLEAR_CACHE));
		assertTrue(shadowOf(web).wasClearCacheCalled());
		assertEquals("Clearing cache...", ShadowToast.getTextOfLatestToast());
		// newIntent reaches the running page, and the same WebView loads the new address.
		c.newIntent(new Intent().putExtra(RouteWebView.URL_KEY, url(R.string.s7)));
		assertEquals(url(R.string.s7), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void everyRouteHasItsOwnPageAndName() {
		Set<String> urls = new HashSet<String>(), names = new HashSet<String>();
		// Ids 1 to 23 must each give their own address and name, because HashSet.add returns false
		// on a duplicate.
		for (int id = 1; id <= 23; id++) {
			assertTrue(urls.add(RouteHelper.getRouteUrl(TestMaps.app(), id)));
			assertTrue(names.add(RouteHelper.getRouteName(TestMaps.app(), id)));
		}
		assertTrue(names.contains("Z Train"));
		assertEquals(TestMaps.app().getString(R.string.service_status_url), RouteHelper.getRouteUrl(TestMaps.app(), RouteHelper.MENU_ITEM_SERVICE_STATUS));
		assertEquals("Service Status", RouteHelper.getRouteName(TestMaps.app(), RouteHelper.MENU_ITEM_SERVICE_STATUS));
		// An id outside the routes gives an empty name.
		assertEquals("", RouteHelper.getRouteName(TestMaps.app(), 99));
	}

	private static CreateShortcutActivity launcherAsksForShortcut() {
		// The intent carries ACTION_CREATE_SHORTCUT, the action a launcher sends when it asks for
		// a shortcut.
		return TestMaps.start(new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(TestMaps.app(), CreateShortcutActivity.class), CreateShortcutActivity.class);
	}

	@Test
	public void shortcutsOpenTheirMapOrRoute() throws Exception {
		MapViewerTest.prepare(ResHelper.MAP_BRONX);
		CreateShortcutActivity create = launcherAsksForShortcut();
		// The subway map has no shortcut button here: its view is GONE.
		assertEquals(android.view.View.GONE, create.findViewById(ResHelper.MAP_SUBWAY).getVisibility());
		create.findViewById(ResHelper.MAP_BRONX).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		Intent result = shadowOf(create).getResultIntent();
		assertEquals("Bronx Bus Map", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// The icon is named by its resource name, and getIdentifier turns it back into
		// R.drawable.icon.
		assertEquals(R.drawable.icon, create.getResources().getIdentifier(icon.resourceName, null, null));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// A non-null resolveActivity means the shortcut intent names an activity that the package
		// declares.
		assertNotNull(create.getPackageManager().resolveActivity(shortcut, 0));
		assertEquals("Bronx Bus Map", TestMaps.start(shortcut, TransitMapViewActivity.class).getTitle().toString());

		create = launcherAsksForShortcut();
		// Row 1 of the route menu is the 1 train, because row 0 is service status.
		pick(create, R.string.rt_menu_label, 1);
		result = shadowOf(create).getResultIntent();
		assertEquals("1 Train", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		RouteWebView page = TestMaps.start(shortcut, RouteWebView.class);
		assertEquals(url(R.string.s1), shadowOf(webView(page)).getLastLoadedUrl());

		create = launcherAsksForShortcut();
		// A context item in group 5 is ignored: the activity keeps running and sets no result.
		RoboMenuItem other = new RoboMenuItem(1);
		other.setGroupId(5);
		create.onContextItemSelected(other);
		assertFalse(create.isFinishing());
		assertNull(shadowOf(create).getResultIntent());
	}
}
