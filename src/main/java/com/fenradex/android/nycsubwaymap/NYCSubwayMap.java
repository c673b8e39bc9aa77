/*
 * Builds the start screen in code as a scrolling list of subway, bus and download sections, each
 * under a header, whose buttons open downloaded maps, route pages or the download chooser.
 * vUpdateButtons recomputes which buttons and sections show from the map files present in storage
 * and from user preferences, and runs on create, on every start and on configuration change. Each
 * map button's view id is its map index, which the click and context-menu listeners use to pick
 * the map; onContextItemSelected routes chosen items by group id. On an upgrade a welcome dialog
 * opens and a box that closes when tapped slides in at the bottom.
 */
package com.fenradex.android.nycsubwaymap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenradex.android.ui.util.AnimationUtils;

public class NYCSubwayMap extends Activity {

	/**
	 * Option menu item ids, all added in group 0; MENU_GROUP_MAPS is a context-menu group id, so
	 * sharing the value 2 with MENU_SETTINGS causes no clash.
	 */
	private final static int MENU_DOWNLOAD = 1;
	private final static int MENU_SETTINGS = 2;
	private final static int MENU_OTHER_APPS = 3;
	private final static int MENU_HELP = 4;
	private final static int MENU_GROUP_MAPS = 2;

	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; it delays
	 * and cancels the box runnables.
	 */
	private final Handler mHandler = new Handler();

	// UI Layout objects
	private RelativeLayout mRootLayout;
	private LinearLayout mLlOuterLayout, mLlBuses, mLlSubway, mLlDownload;
	private TextView mTvNoBuses, mTvNoSubway;
	private Button mBtnBx, mBtnBkln, mBtnQns, mBtnSi, mBtnMht, mBtnSub, mBtnSubwayRoute;

	private final Runnable mShowMattsBoxRunnable = new Runnable() {
		@Override
		public void run() {
			// build the box that slides in at the bottom of the screen
			LinearLayout mb = (LinearLayout) LayoutInflater.from(NYCSubwayMap.this).inflate(R.layout.matts_box,
					mRootLayout, false);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mb.setLayoutParams(lp);
			mb.setAnimation(AnimationUtils.createSlideAnimation(true, false, false, false, 800));
			mb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing any queued hide first means repeated taps leave only one hide
					// pending; posting runs it after the click handling returns.
					mHandler.removeCallbacks(mHideMattsBoxRunnable);
					mHandler.post(mHideMattsBoxRunnable);
				}
			});

			mRootLayout.addView(mb);
		}
	};

	private final Runnable mHideMattsBoxRunnable = new Runnable() {
		@Override
		public void run() {
			// If the box was already removed or never added, the lookup returns null and nothing
			// happens.
			LinearLayout mb = (LinearLayout) mRootLayout.findViewById(R.id.ws_ll_matt_box);
			if (mb != null) {
				mb.setAnimation(AnimationUtils.createSlideAnimation(true, false, true, true, 800));
				mRootLayout.removeView(mb);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView and vUpdateButtons, which both use the fields it fills.
		setUpLayout();

		setContentView(mRootLayout);

		// Now update the buttons
		vUpdateButtons();

		NytmDownloadService.setUpDirectory(this);
		// The two branches exclude each other, so a launch either shows the welcome dialog plus
		// the box 1200 ms later, or runs the NycMate file check, never both.
		if (VersionHelper.isUpgrade(this)) {
			VersionHelper.createWelcomeDialog(this).show();
			mHandler.postDelayed(mShowMattsBoxRunnable, 1200);
		} else {
			VersionHelper.checkAndPromptForNycMateFiles(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The view tree built in onCreate is kept; it is only redrawn and its visibility
		// recomputed.
		mRootLayout.invalidate();
		vUpdateButtons();
	}

	/**
	 * Refreshes visibility each time the activity starts, so maps downloaded or preferences
	 * changed in another activity appear when the user returns.
	 */
	@Override
	protected void onStart() {
		// Now update the buttons
		vUpdateButtons();

		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The third argument is the order, which fixes the sequence download, settings, help,
		// other apps.
		menu.add(0, MENU_DOWNLOAD, 0, R.string.btn_download).setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, MENU_SETTINGS, 1, R.string.options_prefs).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_HELP, 2, R.string.options_support).setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_OTHER_APPS, 3, R.string.options_more_apps).setIcon(R.drawable.ic_menu_e6_logo);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case starts an activity and then still returns the superclass result.
		switch (item.getItemId()) {
			case (MENU_DOWNLOAD): {
				// Here we create the Intent to move to next activity
				Intent i = new Intent(this, DownloadChooser.class);

				// Now we call the new Activity
				startActivity(i);
				break;
			}
			case (MENU_SETTINGS): {
				// Here we create the Intent to move to next activity
				Intent i = new Intent(this, NycTransitPrefs.class);

				// Now we call the new Activity
				startActivity(i);
				break;
			}
			case (MENU_OTHER_APPS): {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Both external items open a URI taken from string resources with ACTION_VIEW,
				// leaving the choice of handler to the system.
				i.setData(Uri.parse(getString(R.string.e6_market_uri)));
				startActivity(i);
				break;
			}
			case (MENU_HELP): {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.e6_boards_uri)));
				startActivity(i);
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The ScrollView gets weight 1 so it fills the outer layout's remaining height; inside it one
	 * vertical list holds the subway, bus and download sections in that order, and each view that
	 * later changes visibility is kept in a field.
	 */
	private void setUpLayout() {
		// most root layout
		mRootLayout = new RelativeLayout(this);

		// outer layout, holds the scrollview with all buttons
		mLlOuterLayout = new LinearLayout(this);
		mLlOuterLayout.setOrientation(LinearLayout.VERTICAL);
		mLlOuterLayout.setLayoutParams(getNewLayoutParams(true, true));
		mRootLayout.addView(mLlOuterLayout);

		ScrollView sv = new ScrollView(this);
		LinearLayout.LayoutParams svlp = getNewLayoutParams(true, false);
		svlp.weight = 1f;
		sv.setLayoutParams(svlp);
		mLlOuterLayout.addView(sv);

		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(getNewLayoutParams(true, false));
		ll.setOrientation(LinearLayout.VERTICAL);
		sv.addView(ll);

		// subway section
		mLlSubway = new LinearLayout(this);
		mLlSubway.setLayoutParams(getNewLayoutParams(true, false));
		mLlSubway.setOrientation(LinearLayout.VERTICAL);
		ll.addView(mLlSubway);

		mLlSubway.addView(getNewHeaderLayout(R.string.hd_subway));

		// Shown in place of the subway map button when no subway map file is found.
		mTvNoSubway = new TextView(this);
		mTvNoSubway.setText(R.string.no_subway_text);
		mTvNoSubway.setTextColor(Color.WHITE);
		mTvNoSubway.setLayoutParams(getNewLayoutParams(true, false));
		mTvNoSubway.setPadding(10, 5, 10, 5);
		mTvNoSubway.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		mTvNoSubway.setTextSize(18f);
		mLlSubway.addView(mTvNoSubway);

		// Clearing the listener removes the bus context menu that getMapButton attaches to the
		// subway button.
		mBtnSub = getMapButton(ResHelper.MAP_SUBWAY);
		mBtnSub.setOnCreateContextMenuListener(null);
		mLlSubway.addView(mBtnSub);
		// Opens RouteHelper's context menu on a plain tap as well as on a long press.
		mBtnSubwayRoute = getGenericButton();
		mBtnSubwayRoute.setText(R.string.rt_menu_label);
		mBtnSubwayRoute.setOnClickListener(mBtnSubwayRouteOnClick);
		mBtnSubwayRoute.setOnCreateContextMenuListener(mOnSubwayRouteContextListener);
		mLlSubway.addView(mBtnSubwayRoute);

		// buses setion
		mLlBuses = new LinearLayout(this);
		mLlBuses.setLayoutParams(getNewLayoutParams(true, false));
		mLlBuses.setOrientation(LinearLayout.VERTICAL);
		ll.addView(mLlBuses);

		mLlBuses.addView(getNewHeaderLayout(R.string.hd_buses));

		// These map indices must match the ones checked in vUpdateButtons, or a button's
		// visibility is never updated.
		mBtnBx = getMapButton(ResHelper.MAP_BRONX);
		mLlBuses.addView(mBtnBx);
		mBtnMht = getMapButton(ResHelper.MAP_MANHATTAN);
		mLlBuses.addView(mBtnMht);
		mBtnQns = getMapButton(ResHelper.MAP_QUEENS);
		mLlBuses.addView(mBtnQns);
		mBtnBkln = getMapButton(ResHelper.MAP_BROOKLYN);
		mLlBuses.addView(mBtnBkln);
		mBtnSi = getMapButton(ResHelper.MAP_STATEN_ISLAND);
		mLlBuses.addView(mBtnSi);

		// Added after the five bus buttons, so it sits below them and is shown only when none of
		// them is.
		mTvNoBuses = new TextView(this);
		mTvNoBuses.setText(R.string.no_busses_text);
		mTvNoBuses.setTextColor(Color.WHITE);
		mTvNoBuses.setLayoutParams(getNewLayoutParams(true, false));
		mTvNoBuses.setPadding(10, 5, 10, 5);
		mTvNoBuses.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		mTvNoBuses.setTextSize(18f);
		mLlBuses.addView(mTvNoBuses);

		// download section
		mLlDownload = new LinearLayout(this);
		mLlDownload.setLayoutParams(getNewLayoutParams(true, false));
		mLlDownload.setOrientation(LinearLayout.VERTICAL);
		ll.addView(mLlDownload);

		mLlDownload.addView(getNewHeaderLayout(R.string.hd_downloads));

		// Kept only as a local; visibility is controlled through mLlDownload as a whole.
		Button btnDl = getGenericButton();
		btnDl.setText(R.string.btn_download);
		btnDl.setOnClickListener(mBtnDownloadOnClick);
		mLlDownload.addView(btnDl);

	}

	/**
	 * The map index serves both as the index into STRING_RESID_BUTTON_NAMES and as the view id, so
	 * the shared click and context-menu listeners recover the map from v.getId().
	 */
	private Button getMapButton(int map) {
		Button btn = getGenericButton();
		btn.setText(ResHelper.STRING_RESID_BUTTON_NAMES[map]);
		btn.setId(map);
		btn.setOnClickListener(mBtnBoroughOnClick);
		btn.setOnCreateContextMenuListener(mBusCtxMenuListener);
		return btn;
	}

	// most helper methods for subwaymap so our code is a little cleaner : )

	// use for getting new buttons, so that if we update them, they all get
	// updated at once
	private Button getGenericButton() {
		Button btn = new Button(this);
		// lets make the button layout params
		LinearLayout.LayoutParams btnlp = getNewLayoutParams(true, false);
		// LayoutParams margins are raw pixels, not density-independent units.
		btnlp.bottomMargin = 5;
		btnlp.topMargin = 5;
		btnlp.rightMargin = 10;
		btnlp.leftMargin = 10;
		btn.setLayoutParams(btnlp);
		return btn;
	}

	// returns a new header layout with the generic layout params,
	private LinearLayout getNewHeaderLayout(int headerTextResId) {
		// and the headerTextView according to the resource id passed in
		// This is our main header layout
		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundResource(android.R.drawable.dark_header);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setLayoutParams(getNewLayoutParams(true, false));

		TextView tv = new TextView(this);
		tv.setLayoutParams(getNewLayoutParams(true, false));
		tv.setPadding(2, 2, 2, 2);
		tv.setText(headerTextResId);
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		ll.addView(tv);
		return ll;
	}

	// a new layoutparams helper method so that everything stays the same
	private LinearLayout.LayoutParams getNewLayoutParams(boolean fillWidth, boolean fillHeight) {
		// Picks FILL_PARENT or WRAP_CONTENT per axis; (true, false) gives full width and wrapped
		// height, the form used for every view here except the outer layout.
		int width = fillWidth ? LayoutParams.FILL_PARENT : LayoutParams.WRAP_CONTENT;
		int height = fillHeight ? LayoutParams.FILL_PARENT : LayoutParams.WRAP_CONTENT;
		return new LinearLayout.LayoutParams(width, height);
	}

	// Here we actually update the buttons
	private void vUpdateButtons() {
		// The same storage directory plus map_image_path string is built in mBusCtxMenuListener,
		// so a change to the file location must be made in both places.
		String path = NytmDownloadService.getStorageDirectory(this) + getString(R.string.map_image_path);
		boolean showBuses = false, showSubway = false;
		if (ResHelper.shouldShowButton(this, path, ResHelper.MAP_SUBWAY)) {
			mBtnSub.setVisibility(View.VISIBLE);
			mTvNoSubway.setVisibility(View.GONE);
			showSubway = true;
		} else {
			mBtnSub.setVisibility(View.GONE);
			mTvNoSubway.setVisibility(View.VISIBLE);
		}

		// The route button depends only on its preference and still counts as subway content; with
		// no subway map but the preference on, the section shows both the no-subway text and the
		// route button.
		if (NycTransitPrefs.getPrefShowSubwayRouteButton(this)) {
			mBtnSubwayRoute.setVisibility(View.VISIBLE);
			showSubway = true;
		} else {
			mBtnSubwayRoute.setVisibility(View.GONE);
		}

		if (showSubway || NycTransitPrefs.getPrefShowEmptySections(this)) {
			mLlSubway.setVisibility(View.VISIBLE);
		} else {
			mLlSubway.setVisibility(View.GONE);
		}

		if (ResHelper.shouldShowButton(this, path, ResHelper.MAP_BRONX)) {
			mBtnBx.setVisibility(View.VISIBLE);
			showBuses = true;
		} else {
			mBtnBx.setVisibility(View.GONE);
		}

		if (ResHelper.shouldShowButton(this, path, ResHelper.MAP_MANHATTAN)) {
			mBtnMht.setVisibility(View.VISIBLE);
			showBuses = true;
		} else {
			mBtnMht.setVisibility(View.GONE);
		}

		if (ResHelper.shouldShowButton(this, path, ResHelper.MAP_QUEENS)) {
			mBtnQns.setVisibility(View.VISIBLE);
			showBuses = true;
		} else {
			mBtnQns.setVisibility(View.GONE);
		}

		if (ResHelper.shouldShowButton(this, path, ResHelper.MAP_BROOKLYN)) {
			mBtnBkln.setVisibility(View.VISIBLE);
			showBuses = true;
		} else {
			mBtnBkln.setVisibility(View.GONE);
		}

		if (ResHelper.shouldShowButton(this, path, ResHelper.MAP_STATEN_ISLAND)) {
			mBtnSi.setVisibility(View.VISIBLE);
			showBuses = true;
		} else {
			mBtnSi.setVisibility(View.GONE);
		}

		// Example: with only the Queens map present, showBuses is true, so the text hides and the
		// section shows; with none present the text shows, and the section appears only if empty
		// sections are enabled.
		if (showBuses) {
			mTvNoBuses.setVisibility(View.GONE);
			mLlBuses.setVisibility(View.VISIBLE);
		} else {
			mTvNoBuses.setVisibility(View.VISIBLE);
			if (NycTransitPrefs.getPrefShowEmptySections(this)) {
				mLlBuses.setVisibility(View.VISIBLE);
			} else {
				mLlBuses.setVisibility(View.GONE);
			}
		}

		// The download section depends on its preference alone, not on any file.
		if (NycTransitPrefs.getPrefShowDownloadButton(this)) {
			mLlDownload.setVisibility(View.VISIBLE);
		} else {
			mLlDownload.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener mBtnBoroughOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A result of -1 means the button has no single map to open, so the context menu lists
			// the choices instead; any other value opens that map directly.
			int singleMap = ResHelper.getSingleMapForButton(getBaseContext(), v.getId());
			if (singleMap == -1) {
				v.showContextMenu();
			} else {
				// Here we create the Intent to move to next activity
				Intent i = new Intent(getBaseContext(), TransitMapViewActivity.class);
						i.putExtra(TransitMapViewActivity.EXTRA_MAP, singleMap);
				startActivity(i);
			}
		}
	};

	private View.OnClickListener mBtnSubwayRouteOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.showContextMenu();
		}
	};

	/**
	 * Items come from RouteHelper.buildSubMenu, and onContextItemSelected handles them only if
	 * they are in RouteHelper.MENU_GROUP_ROUTE.
	 */
	private View.OnCreateContextMenuListener mOnSubwayRouteContextListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(R.string.rt_menu_label);
			RouteHelper.buildSubMenu(menu);
		}
	};

	private View.OnClickListener mBtnDownloadOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Here we create the Intent to move to next activity
			Intent i = new Intent(getBaseContext(), DownloadChooser.class);

			// Now we call the new Activity
			startActivity(i);
		}
	};

	/**
	 * Lists only maps whose file exists, using the map index as item id and its position in the
	 * array as order. Example: maps {a, b, c} with only b downloaded give one item with id b and
	 * order 1, which onContextItemSelected passes on as EXTRA_MAP.
	 */
	private View.OnCreateContextMenuListener mBusCtxMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(((Button) v).getText());
			int[] maps = ResHelper.getMapsForButton(v.getId());
			Context c = getBaseContext();
			String path = NytmDownloadService.getStorageDirectory(c) + c.getString(R.string.map_image_path);
			for (int i = 0; i < maps.length; i++) {
				if (ResHelper.doesMapFileExist(c, path, maps[i])) {
					menu.add(MENU_GROUP_MAPS, maps[i], i, ResHelper.STRING_RESID_NAMES[maps[i]]);
				}
			}
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items are told apart by group: MENU_GROUP_MAPS for map files, MENU_GROUP_ROUTE for items
		// built by RouteHelper.
		if (item.getGroupId() == MENU_GROUP_MAPS) {
			// Here we create the Intent to move to next activity
			Intent i = new Intent(this, TransitMapViewActivity.class);

			// insert the map
			i.putExtra(TransitMapViewActivity.EXTRA_MAP, item.getItemId());

			// Now we call the new Activity
			startActivity(i);
		} else if (item.getGroupId() == RouteHelper.MENU_GROUP_ROUTE) {
			// route items built by RouteHelper
			Intent i = new Intent(this, RouteWebView.class);
			// RouteHelper.getRouteUrl turns the item id into the value that RouteWebView receives
			// under URL_KEY.
			i.putExtra(RouteWebView.URL_KEY, RouteHelper.getRouteUrl(this, item.getItemId()));
			startActivity(i);
		}
		// Items in neither group go straight to the superclass.
		return super.onContextItemSelected(item);
	}
}
