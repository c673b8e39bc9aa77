/*
 * Displays one map image as tiles in a scrollable, zoomable view, with a zoom-out button floating
 * over it, and remembers each map's zoom and scroll between visits. The map index arrives in the
 * launching intent. setUpImage resolves the title, image path and alias through ResHelper and
 * hands them to the scroll view as a TilePackage. Tile requests go through mTileLoader to a
 * LocalTileLoaderExecuter that onPause shuts down and onResume recreates. onPause also saves the
 * view state that setUpImage restores under per-map preference keys.
 */
package com.fenradex.android.nycsubwaymap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenradex.android.ui.tile.LocalTileLoaderExecuter;
import com.fenradex.android.ui.tile.Tile;
import com.fenradex.android.ui.tile.TilePackage;
import com.fenradex.android.ui.tile.TiledScrollView;

public class TransitMapViewActivity extends Activity {
	
	/**
	 * Same key string as ResHelper.EXTRA_MAP, so intents built with either constant are read here.
	 */
	public static final String EXTRA_MAP = "extra_map";

	/**
	 * Shares the value 1 with the first route item; onOptionsItemSelected tells the two apart by
	 * group id.
	 */
	private static final int MENU_LEFTY = 1;
    
	private TiledScrollView mScrollView;
	private FrameLayout mOuterLayout;
	private LinearLayout mButtonLayout;
	
	private Button mBtnZoomOut;
	
	private String mImagePath;
	
	private int mCurrentMap;
	
	private LocalTileLoaderExecuter mTileLoaderExecuter;
	
	/**
	 * Drops tile requests while the executer is null, which is the case between onPause and
	 * onResume.
	 */
	private final TilePackage.TileLoader mTileLoader = new TilePackage.TileLoader() {
		@Override
		public void requestBitmapForTile(Tile tile) {
			if (mTileLoaderExecuter != null)
				mTileLoaderExecuter.queueTileLoad(tile);
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOuterLayout = new FrameLayout(this);
        this.setContentView(mOuterLayout,  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        
        mTileLoaderExecuter = new LocalTileLoaderExecuter();
        
        // A missing extra falls back to 0, the Bronx map.
        setUpImage(this.getIntent().getIntExtra(EXTRA_MAP, 0));
        
        
        mBtnZoomOut = new Button(this);
        mBtnZoomOut.setText("Zoom Out");
        mButtonLayout = new LinearLayout(this);
        mButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        mButtonLayout.addView(mBtnZoomOut, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Added after setUpImage puts the scroll view at index 0, so the button draws on top of
        // the map. BOTTOM plus the saved side acts as a flag union because the two sets of bits do
        // not overlap.
        mOuterLayout.addView(mButtonLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM + getGravSetting()));
        
        mBtnZoomOut.setOnClickListener(mZoomOutOnClick);
        
        if (VersionHelper.isUpgrade(this))
			VersionHelper.createWelcomeDialog(this).show();
        else
        	VersionHelper.checkAndPromptForNycMateFiles(this);
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The system pauses the activity before delivering a new intent, so onPause has already
		// saved the previous map's view under its own index before setUpImage switches maps.
		this.setContentView(mOuterLayout,  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		setUpImage(intent.getIntExtra(EXTRA_MAP, 0));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mOuterLayout.invalidate();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mi = menu.add(Menu.NONE, MENU_LEFTY, 0, "Toggle Lefty Mode");   
		mi.setIcon(getLeftyIconResource());
		
		if (mCurrentMap == ResHelper.MAP_SUBWAY){
			SubMenu sm = menu.addSubMenu(R.string.rt_menu_label);
			sm.setIcon(android.R.drawable.ic_menu_directions);
			RouteHelper.buildSubMenu(sm);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getGroupId() == RouteHelper.MENU_GROUP_ROUTE){
			Intent i = new Intent(this, RouteWebView.class);
			i.putExtra(RouteWebView.URL_KEY, RouteHelper.getRouteUrl(this, item.getItemId()));
			this.startActivity(i);
		}
		else {
			switch (item.getItemId()) {
			case 	MENU_LEFTY:
				 this.toggleLeftyMode();
				 item.setIcon(getLeftyIconResource());
				 break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		if (mTileLoaderExecuter == null){
			mTileLoaderExecuter = new LocalTileLoaderExecuter();
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		saveCurrentState();
		// All of this is skipped if no scroll view exists. Exceptions are swallowed so that
		// pausing always reaches super.onPause.
		if (mScrollView != null) {
			try {
				mTileLoaderExecuter.shutdownNow();
				mTileLoaderExecuter = null;
			} catch (Exception e) {}
			
			try {
				mScrollView.clearBitmapCache();
			} catch (Exception e) {}
		}
		super.onPause();
	}	
	
	@Override
	protected void onDestroy() {
		if (mScrollView != null){
			try {
				mScrollView.clearBitmapCache();
			} catch (Exception e) {}
		}
		super.onDestroy();
	}
	
	private void setUpImage(int map){	
		mImagePath = NytmDownloadService.getStorageDirectory(this) 
							+ this.getString(R.string.map_image_path);
		
		// Set before the preferences are read, because the restore keys below end in this index.
		mCurrentMap = map;
		
		//set the title
		this.setTitle(ResHelper.STRING_RESID_NAMES[map]);
		
		// The scroll view is created once and reused for later maps; only its tile package is
		// replaced.
		if (mScrollView == null){
			mScrollView = new TiledScrollView(this);
			mScrollView.setBackgroundColor(Color.GRAY);
			mOuterLayout.addView(mScrollView, 0);
		}
		
		mScrollView.setTilePackage(
				new TilePackage(mTileLoader, 
								mImagePath, 
								this.getString(ResHelper.STRING_RESID_ALIASES[map])));
		
		//if enabled, restore the last saved zoom level and scroll position for this map
		SharedPreferences sp = getSharedPreferences(NycTransitPrefs.PREF_FILE_NAME, MODE_PRIVATE);
		boolean rememberView = sp.getBoolean(NycTransitPrefs.PREF_KEY_REMEBER_VIEW, NycTransitPrefs.PREF_DEFAULT_REMEMBER_VIEW);
		if (rememberView){
			int sZoom = sp.getInt(NycTransitPrefs.PKPRE_LAST_ZOOM_LEVEL+mCurrentMap, 0);
			int sX = sp.getInt(NycTransitPrefs.PKPRE_LAST_X+mCurrentMap, 0);
			int sY = sp.getInt(NycTransitPrefs.PKPRE_LAST_Y+mCurrentMap, 0);
			// Zoom 0, the default, is never restored, and the scroll is applied only after a
			// restored zoom so that its limits match that zoom. For example, a saved zoom of 3 on
			// a five-level map is applied, and the view then scrolls to the saved point only if it
			// lies within the max scroll bounds.
			if (sZoom > 0 && sZoom < mScrollView.getTotalZoomLevels() ){
				mScrollView.setZoomLevel(sZoom, false);
				if (sX >= 0 && sX <= mScrollView.getMaxScrollX() && sY >= 0 && sY <= mScrollView.getMaxScrollY() ){
					mScrollView.scrollTo(sX, sY);
				}
			}
		}
	}
	
	private void saveCurrentState(){
		if (mScrollView != null){
			try {
				SharedPreferences sp = getSharedPreferences(NycTransitPrefs.PREF_FILE_NAME, MODE_PRIVATE);
				SharedPreferences.Editor spe = sp.edit();
				// Keys are a prefix plus the map index, for example PKPRE_LAST_X+4 for Brooklyn,
				// so each map keeps its own view.
				spe.putInt(NycTransitPrefs.PKPRE_LAST_ZOOM_LEVEL+mCurrentMap, mScrollView.getCurrentZoomLevel());
				spe.putInt(NycTransitPrefs.PKPRE_LAST_X+mCurrentMap, mScrollView.getScrollX());
				spe.putInt(NycTransitPrefs.PKPRE_LAST_Y+mCurrentMap, mScrollView.getScrollY());
				spe.commit();
			} catch (Exception e) {}
		}
	}
		
	private void toggleLeftyMode(){
		SharedPreferences sp = getSharedPreferences(NycTransitPrefs.PREF_FILE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		// A missing value counts as LEFT and any stored value other than LEFT flips to LEFT, so
		// the first toggle moves the button to the right.
		int grav = sp.getInt(NycTransitPrefs.PREF_KEY_BUTTON_GRAVITY, Gravity.LEFT);
		if (grav == Gravity.LEFT) 
			grav = Gravity.RIGHT;
		else 
			grav = Gravity.LEFT;
		spe.putInt(NycTransitPrefs.PREF_KEY_BUTTON_GRAVITY, grav);
		spe.commit();
		
		mButtonLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM + grav));
	}
	
	private int getGravSetting(){
		SharedPreferences sp = getSharedPreferences(NycTransitPrefs.PREF_FILE_NAME, MODE_PRIVATE);
		return sp.getInt(NycTransitPrefs.PREF_KEY_BUTTON_GRAVITY, Gravity.LEFT);
	}
	
	private int getLeftyIconResource(){
		return (getGravSetting() == Gravity.RIGHT ?
						R.drawable.ic_menu_righty :
						R.drawable.ic_menu_lefty);
	}
	
	private View.OnClickListener mZoomOutOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Steps out two zoom levels at a time, clamped at 0: level 3 goes to 1, level 1 goes
			// to 0, and at 0 nothing happens.
			if (mScrollView.getCurrentZoomLevel() > 0)
				mScrollView.smoothScaleToZoomLevel(Math.max(0, mScrollView.getCurrentZoomLevel()-2));
			
		}
	};
	
}
