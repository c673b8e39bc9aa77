/*
 * Shows a route or service status page in a full-screen WebView. It loads the URL passed under
 * URL_KEY and replaces it when a new intent arrives or a route is chosen from the menu. Pages come
 * from the WebView cache when present, and a menu entry clears that cache.
 */
package com.fenradex.android.nycsubwaymap;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class RouteWebView extends Activity {
	
	public static final String URL_KEY = "URL";
	
	private WebView mWebView;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		// Cached copies are used even when stale, and the network only when nothing is cached; the
		// Clear Cache entry forces a fresh download.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		this.setContentView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		Bundle extras = this.getIntent().getExtras();
		// With no extras the view stays blank until a route is picked from the menu.
		if (extras != null){
			mWebView.loadUrl(extras.getString(URL_KEY));
		}
		
		if (VersionHelper.isUpgrade(this))
			VersionHelper.createWelcomeDialog(this).show();
		else
			VersionHelper.checkAndPromptForNycMateFiles(this);
	}	
	
	@Override
	protected void onNewIntent(Intent intent) {
		 mWebView.loadUrl(intent.getStringExtra(URL_KEY));
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		mWebView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reattaches the same WebView instead of building a new one, so the loaded page survives
		// the change.
		this.setContentView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        SubMenu sm = menu.addSubMenu(R.string.rt_menu_label);
        sm.setIcon(android.R.drawable.ic_menu_directions);
        RouteHelper.buildSubMenu(sm);
        
        menu.add(Menu.NONE, RouteHelper.MENU_CLEAR_CACHE, 1, "Clear Cache").setIcon(android.R.drawable.ic_menu_delete);
        
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == RouteHelper.MENU_CLEAR_CACHE){
			this.mWebView.clearCache(true);
			Toast.makeText(this, "Clearing cache...", Toast.LENGTH_SHORT).show();
		}
		else if (itemId != Menu.NONE){
			String url = RouteHelper.getRouteUrl(this, itemId);
			mWebView.loadUrl(url);
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
