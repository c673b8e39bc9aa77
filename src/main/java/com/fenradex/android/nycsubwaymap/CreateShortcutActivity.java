/*
 * Lets the user pick a transit map or subway route and returns a home-screen shortcut for it to
 * the activity that started this one. setUpLayout builds the whole view tree in code, and
 * vUpdateButtons then hides the buttons and sections that ResHelper and the empty-sections
 * preference rule out. A tap on a borough button either builds the shortcut at once or opens a
 * context menu of that button's maps. Choices from the map menu and the route menu both end in
 * onContextItemSelected. Each path that creates a shortcut puts the target intent, a name and the
 * app icon into a result intent, sets RESULT_OK and finishes.
 */
package com.fenradex.android.nycsubwaymap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CreateShortcutActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout must be built before setContentView, because mLlOuterLayout is still null
		// until setUpLayout runs.
		setUpLayout();
		setContentView(mLlOuterLayout);
		super.onCreate(savedInstanceState);
		vUpdateButtons();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Reattaches the same view tree built in onCreate, so the buttons and their listeners
		// carry over. Visibility is then worked out again, because map files or preferences may
		// have changed.
		setContentView(mLlOuterLayout);
		super.onConfigurationChanged(newConfig);
		vUpdateButtons();
	}

	private LinearLayout mLlOuterLayout;
	/**
	 * mLlSubway and mLlBuses are the two section containers that vUpdateButtons shows or hides as
	 * a whole.
	 */
	private LinearLayout mLlSubway;
	private LinearLayout mLlBuses;
	private Button mBtnSub;
	private Button mBtnSubwayRoute;
	private TextView mTvNoSubway;
	private Button mBtnBx;
	private Button mBtnMht;
	private Button mBtnQns;
	private Button mBtnBkln;
	private Button mBtnSi;
	private TextView mTvNoBuses;
	
	private void setUpLayout()
	{
		mLlOuterLayout = new LinearLayout(this);
		mLlOuterLayout.setOrientation(LinearLayout.VERTICAL);
		mLlOuterLayout.setLayoutParams(getNewLayoutParams(true, true));
		
		ScrollView sv = new ScrollView(this);
		LinearLayout.LayoutParams svlp = getNewLayoutParams(true, false);
		// With weight 1, the scroll view takes the height left over in the vertical outer layout.
		svlp.weight = 1;
		sv.setLayoutParams(svlp);
		mLlOuterLayout.addView(sv);
		
		// A ScrollView holds a single child, so both sections go inside this one vertical layout.
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(getNewLayoutParams(true, false));
		ll.setOrientation(LinearLayout.VERTICAL);
		sv.addView(ll);
		
		
		//Subway Layout
		mLlSubway = new LinearLayout(this);
		mLlSubway.setLayoutParams(getNewLayoutParams(true, false));
		mLlSubway.setOrientation(LinearLayout.VERTICAL);
		ll.addView(mLlSubway);
		
		mLlSubway.addView(getNewHeaderLayout(R.string.hd_subway));
		
		mTvNoSubway = new TextView(this);
		mTvNoSubway.setText(R.string.no_subway_text);
		mTvNoSubway.setTextColor(Color.WHITE);
		mTvNoSubway.setLayoutParams(getNewLayoutParams(true, false));
		mTvNoSubway.setPadding(10, 5, 10, 5);
		mTvNoSubway.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		mTvNoSubway.setTextSize(18f);
		mLlSubway.addView(mTvNoSubway);

		mBtnSub = getMapButton(ResHelper.MAP_SUBWAY);
		// getMapButton attached the bus map context menu. Clearing it here means the subway map
		// button has no context menu.
		mBtnSub.setOnCreateContextMenuListener(null);
		mLlSubway.addView(mBtnSub);
		
		mBtnSubwayRoute = getGenericButton();
		mBtnSubwayRoute.setText(R.string.rt_menu_label);
		// A plain tap opens the route menu, so the user does not need a long press.
		mBtnSubwayRoute.setOnClickListener(mBtnSubwayRouteOnClick);
		mBtnSubwayRoute.setOnCreateContextMenuListener(mOnSubwayRouteContextListener);
		mLlSubway.addView(mBtnSubwayRoute);
		//End Subway Layout
		
		//Bus Layout
		mLlBuses = new LinearLayout(this);
		mLlBuses.setLayoutParams(getNewLayoutParams(true, false));
		mLlBuses.setOrientation(LinearLayout.VERTICAL);
		ll.addView(mLlBuses);
		
		mLlBuses.addView(getNewHeaderLayout(R.string.hd_buses));
		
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
		
		mTvNoBuses = new TextView(this);
		mTvNoBuses.setText(R.string.no_busses_text);
		mTvNoBuses.setTextColor(Color.WHITE);
		mTvNoBuses.setLayoutParams(getNewLayoutParams(true, false));
		mTvNoBuses.setPadding(10, 5, 10, 5);
		mTvNoBuses.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		mTvNoBuses.setTextSize(18f);
		mLlBuses.addView(mTvNoBuses);
		//End Bus Layout
	}
	
	private Button getMapButton(int map)
	{
		Button btn = getGenericButton();
		// The map constant indexes the button-name table, so the constants must be valid indexes
		// into STRING_RESID_BUTTON_NAMES.
		btn.setText(ResHelper.STRING_RESID_BUTTON_NAMES[map]);
		// The map constant doubles as the view ID, so the click and menu listeners can tell which
		// button was used from v.getId().
		btn.setId(map);
		btn.setOnClickListener(mBtnBoroughOnClick);
		btn.setOnCreateContextMenuListener(mBusCtxMenuListener);
		return btn;
	}
	
	private Button getGenericButton()
	{
		Button btn = new Button(this);
		LinearLayout.LayoutParams btnlp = getNewLayoutParams(true, false);
		btnlp.bottomMargin = 5;
		btnlp.topMargin = 5;
		btnlp.rightMargin = 10;
		// Every button fills the width, less the 10-pixel side margins, and has 5 pixels above and
		// below.
		btnlp.leftMargin = 10;
		btn.setLayoutParams(btnlp);
		return btn;
	}
	
	private LinearLayout getNewHeaderLayout(int headerTextResId)
	{
		LinearLayout ll = new LinearLayout(this);
		// The header uses a built-in platform drawable as its background, behind bold white text.
		ll.setBackgroundResource(android.R.drawable.dark_header);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setLayoutParams(getNewLayoutParams(true, false));
		
		TextView tv = new TextView(this);
		tv.setLayoutParams(getNewLayoutParams(true, false));
		tv.setPadding(2,2,2,2);
		tv.setText(headerTextResId);
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		ll.addView(tv);
		
		return ll;
	}
	
	/**
	 * Each flag picks FILL_PARENT, and otherwise WRAP_CONTENT is used. For example, (true, false)
	 * gives full width and a height that wraps the content.
	 */
	private LinearLayout.LayoutParams getNewLayoutParams(boolean fillWidth, boolean fillHeight)
	{
		int width = LinearLayout.LayoutParams.WRAP_CONTENT;
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;
		
		if (fillWidth)
			width = LinearLayout.LayoutParams.FILL_PARENT;
		if (fillHeight)
			height = LinearLayout.LayoutParams.FILL_PARENT;
		
		return new LinearLayout.LayoutParams(width, height);
	}
	
	private void vUpdateButtons()
	{
		boolean subway = false;
		boolean buses = false;
		
		// The map folder is the download service's storage directory with the map image path
		// string appended. The same path is built in mBusCtxMenuListener.
		String path = NytmDownloadService.getStorageDirectory(this) + getString(R.string.map_image_path);
		
		if (ResHelper.shouldShowButton(this, path, ResHelper.MAP_SUBWAY))
		{
			mBtnSub.setVisibility(View.VISIBLE);
			subway = true;
			mTvNoSubway.setVisibility(View.GONE);
		}
		else
		{
			mBtnSub.setVisibility(View.GONE);
			mTvNoSubway.setVisibility(View.VISIBLE);
		}
		// The subway section shows whenever its button shows. When it is hidden, the section still
		// appears, holding only the no-subway message, if the user has chosen to see empty
		// sections.
		if (subway || NycTransitPrefs.getPrefShowEmptySections(this))
			mLlSubway.setVisibility(View.VISIBLE);
		else
			mLlSubway.setVisibility(View.GONE);
		
		// Each bus button is checked on its own, and any one that shows sets buses to true.
		if (ResHelper.shouldShowButton(this, path, ResHelper.MAP_BRONX))
		{
			mBtnBx.setVisibility(View.VISIBLE);
			buses = true;
		}
		else
		{
			mBtnBx.setVisibility(View.GONE);
		}
		
		if (ResHelper.shouldShowButton(this, path, ResHelper.MAP_MANHATTAN))
		{
			mBtnMht.setVisibility(View.VISIBLE);
			buses = true;
		}
		else
		{
			mBtnMht.setVisibility(View.GONE);
		}
		
		if (ResHelper.shouldShowButton(this, path, ResHelper.MAP_QUEENS))
		{
			mBtnQns.setVisibility(View.VISIBLE);
			buses = true;
		}
		else
		{
			mBtnQns.setVisibility(View.GONE);
		}
		
		if (ResHelper.shouldShowButton(this, path, ResHelper.MAP_BROOKLYN))
		{
			mBtnBkln.setVisibility(View.VISIBLE);
			buses = true;
		}
		else
		{
			mBtnBkln.setVisibility(View.GONE);
		}
		
		if (ResHelper.shouldShowButton(this, path, ResHelper.MAP_STATEN_ISLAND))
		{
			mBtnSi.setVisibility(View.VISIBLE);
			buses = true;
		}
		else
		{
			mBtnSi.setVisibility(View.GONE);
		}
		
		// The bus section is shown with any bus button; with none, it follows the empty-sections
		// preference.
		if (buses)
		{
			mTvNoBuses.setVisibility(View.GONE);
			mLlBuses.setVisibility(View.VISIBLE);
		}
		else
		{
			mTvNoBuses.setVisibility(View.VISIBLE);
			if (NycTransitPrefs.getPrefShowEmptySections(this))
				mLlBuses.setVisibility(View.VISIBLE);
			else
				mLlBuses.setVisibility(View.GONE);
		}
	}
	
	private OnClickListener mBtnSubwayRouteOnClick = new OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// This opens the menu set by mOnSubwayRouteContextListener.
			v.showContextMenu();
		}
	};
	
	private OnCreateContextMenuListener mOnSubwayRouteContextListener = new OnCreateContextMenuListener()
	{
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo)
		{
			menu.setHeaderTitle(R.string.rt_menu_label);
			// RouteHelper fills the menu. Its items come back through onContextItemSelected and
			// are matched by their group ID.
			RouteHelper.buildSubMenu(menu);
		}
	};
	
	private OnClickListener mBtnBoroughOnClick = new OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// When this returns -1, the user must choose among several maps, so the context menu
			// is shown. Any other value is a map constant used to build the shortcut at once.
			int singleMap = ResHelper.getSingleMapForButton(getBaseContext(),v.getId());
			if (singleMap == -1)
			{
				v.showContextMenu();
			}
			else
			{
				Intent i = new Intent("com.fenradex.android.nycsubwaymap.ViewMap");
				// setClassName points the intent at TransitMapViewActivity explicitly, so the
				// shortcut opens that activity whatever its action string.
				i.setClassName(getBaseContext(), TransitMapViewActivity.class.getName());
				i.putExtra(TransitMapViewActivity.EXTRA_MAP, singleMap);
				
				Intent rtr = new Intent();
				rtr.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
		        rtr.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(ResHelper.STRING_RESID_NAMES[singleMap]));
		        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(getBaseContext(), R.drawable.icon);
		        rtr.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		        rtr.setAction(Intent.ACTION_CREATE_SHORTCUT);
		        // RESULT_OK with this intent hands the shortcut to the caller, and finish ends the
		        // picker.
		        setResult(RESULT_OK, rtr);
		        finish();
			}
		}
	};
	private OnCreateContextMenuListener mBusCtxMenuListener = new OnCreateContextMenuListener()
	{
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
		{
			menu.setHeaderTitle(((Button)v).getText());
			
			int[] maps = ResHelper.getMapsForButton(v.getId());
			
			Context c = getBaseContext();
			String path = NytmDownloadService.getStorageDirectory(c) + c.getString(R.string.map_image_path);
			// Only maps whose file exists are added, so the menu can be empty. Each item ID is the
			// map constant, and the loop index sets the item order.
			for (int i = 0; i < maps.length; i++)
			{
				if (ResHelper.doesMapFileExist(c, path, maps[i]))
					menu.add(MENU_GROUP_MAPS, maps[i], i, ResHelper.STRING_RESID_NAMES[maps[i]]);
			}
		}
	};
	
	/**
	 * This group ID is how onContextItemSelected tells map items apart from route items. It must
	 * differ from RouteHelper.MENU_GROUP_ROUTE, or route choices would fall into the map branch.
	 */
	private static final int MENU_GROUP_MAPS = 2;
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent i = null;
		String name = "";
		// For example, a group-2 item whose ID is MAP_QUEENS gives a ViewMap intent with EXTRA_MAP
		// set to MAP_QUEENS and a name from STRING_RESID_NAMES.
		if (item.getGroupId() == MENU_GROUP_MAPS)
		{
			i = new Intent("com.fenradex.android.nycsubwaymap.ViewMap");
			i.setClassName(getBaseContext(), TransitMapViewActivity.class.getName());
			i.putExtra(TransitMapViewActivity.EXTRA_MAP, item.getItemId());
			name = getString(ResHelper.STRING_RESID_NAMES[item.getItemId()]);
		}
		else if (item.getGroupId() == RouteHelper.MENU_GROUP_ROUTE)
		{
			// A route shortcut opens RouteWebView with the route's URL, and RouteHelper supplies
			// the shortcut name.
			i = new Intent("com.fenradex.android.nycsubwaymap.ViewRoute");
			i.setClassName(getBaseContext(), RouteWebView.class.getName());
			i.putExtra(RouteWebView.URL_KEY, RouteHelper.getRouteUrl(this, item.getItemId()));
			name = RouteHelper.getRouteName(this, item.getItemId());
		}
		
		// An item from any other group leaves i null, so no result is set and the activity stays
		// open.
		if (i != null )
		{

			Intent rtr = new Intent();
			rtr.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
	        rtr.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
	        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
	        rtr.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
	        rtr.setAction(Intent.ACTION_CREATE_SHORTCUT);
	        setResult(RESULT_OK, rtr);
	        finish();
		}
		
		// The superclass result is returned even after finish has been called.
		return super.onContextItemSelected(item);
	}
}
