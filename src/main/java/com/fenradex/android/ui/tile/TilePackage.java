/*
 * Describes a multi-level tiled image from a JSON config: the tile size, the zoom level count, one
 * TileSet per level, and the TileLoader that tiles call for bitmaps. It also converts scroll
 * positions between zoom levels. The conversion scales by the ratio of the levels' full widths and
 * clamps to the new level's bounds. The width limits treat level 0 as the smallest level and the
 * last level as the largest.
 */
package com.fenradex.android.ui.tile;

import android.view.View;

import com.fenradex.android.common.util.DataUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TilePackage {
	private static final String CONFIG_FILE_NAME = "config.json";

	private static final String JKEY_TILE_SIZE = "tileSize";
	private static final String JKEY_TOTAL_ZOOM_LEVELS = "totalZoomLevels";
	private static final String JKEY_ZOOM_LEVEL_DATA = "zoomLevelData";
	
	private List<TileSet> mZoomLevels;
	private int mTileSize;
	private int mTotalZoomLevels;
	private TileLoader mTileLoader;
	private String mBaseFolder;
	
	
	public TilePackage(TileLoader tileLoader, String baseFolder, String mapFolderName) {
		mTileLoader = tileLoader;
		mBaseFolder = baseFolder;
		
		// load config file
		File configFile = new File(baseFolder + "/" + mapFolderName + "/" + CONFIG_FILE_NAME);
		// The config lives in baseFolder/mapFolderName/config.json, but mBaseFolder keeps only
		// baseFolder, so each level's folderName is resolved against baseFolder, not the map
		// folder.
		if (!configFile.exists()) {
			throw new RuntimeException("Config file does not exist");
		}
		
		// get the JSONObject from the config file
		try {
			initTilePackage(new JSONObject(DataUtils.getTextFromFile(configFile)));
		}catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	public TilePackage(TileLoader tileLoader, JSONObject config) {
		mTileLoader = tileLoader;
		// With an empty base folder, each TileSet's folder becomes a slash followed by its
		// folderName.
		mBaseFolder = "";
		
		initTilePackage(config);
	}
	
	private void initTilePackage(JSONObject obj) {
		try {
			// totalZoomLevels is read separately from the array; getMaxWidth and the zoom loops
			// index up to it, so it must not exceed the array's length.
			mTotalZoomLevels = obj.getInt(JKEY_TOTAL_ZOOM_LEVELS);
			// mTileSize must be set before the TileSets are built, because each Tile's constructor
			// reads it to compute its rectangle.
			mTileSize = obj.getInt(JKEY_TILE_SIZE);
			
			JSONArray zoomLevels = obj.getJSONArray(JKEY_ZOOM_LEVEL_DATA);
			
			mZoomLevels = new ArrayList<TileSet>();
			for (int i = 0; i < zoomLevels.length(); i++) {
				mZoomLevels.add(new TileSet(this, zoomLevels.getJSONObject(i)));
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public String getBaseFolder() {
		return mBaseFolder;
	}

	public int getTotalZoomLevels() {
		return mTotalZoomLevels;
	}

	public int getTileSize() {
		return mTileSize;
	}
	
	public TileSet getTileSet(int zoomLevel) {
		return mZoomLevels.get(zoomLevel);
	}
	
	public TileLoader getTileLoader() {
		return mTileLoader;
	}
	
	public float getScaleBetweenZoomLevels(int zoomFrom, int zoomTo) {
		TileSet from = getTileSet(zoomFrom);
		TileSet to = getTileSet(zoomTo);
		// Heights are assumed to scale by the same ratio; e.g. going from width 1000 to width 2000
		// gives 2.0.
		return (float)to.getFullWidth() / from.getFullWidth();
	}
	
	public int getMinWidth() {
		return getTileSet(0).getFullWidth();
	}
	
	public int getMaxWidth() {
		return getTileSet(mTotalZoomLevels-1).getFullWidth();
	}
	
	public float getScaleForTargetZoomLevelAndCurrentWidth(int targetZoom, int currentWidth) {
		return (float)currentWidth/getTileSet(targetZoom).getFullWidth();
	}
	
	public int[] convertCenterPointToNewRealPoint(int fromZoom, int toZoom, View v, boolean convertBack) {
		int viewWidth = v.getWidth();
        int viewHeight = v.getHeight();
        
        // Center of the visible area in content coordinates.
        int centerX = v.getScrollX() + (viewWidth / 2);
        int centerY = v.getScrollY() + (viewHeight / 2);
        
        return convertCenterPointToNewRealPoint(fromZoom, toZoom, centerX, centerY, viewWidth, viewHeight, convertBack);
	}
	
	public int[] convertCenterPointToNewRealPoint(int fromZoom, int toZoom, int origCenterX, int origCenterY, int viewWidth, int viewHeight, boolean convertBack) {
		int[] result;
        
        if (fromZoom == toZoom) {
        	result = new int[]{origCenterX, origCenterY};
        } else {
            float scale = getScaleBetweenZoomLevels(fromZoom, toZoom);
            
            TileSet newTileSet = getTileSet(toZoom);
            
            
            int newWidth = newTileSet.getFullWidth();
            int newHeight = newTileSet.getFullHeight();
            
            // Scale the center, then subtract half the view to get a top-left scroll position,
            // clamped to the range 0 to full size minus view size; the max is 0 when the level is
            // smaller than the view. E.g. scale 2, center (300,200), view 400x300 and new level
            // 2000x1500 give (400,250). A center of (50,200) would give newX -100, clamped to 0.
            int newX = (int)(origCenterX * scale) - viewWidth / 2;
            int newY = (int)(origCenterY * scale) - viewHeight / 2;
            
            int newMaxX = Math.max(newWidth - viewWidth, 0);
            int newMaxY = Math.max(newHeight - viewHeight, 0);
            
            if (newX < 0) newX = 0;
            if (newX > newMaxX) newX = newMaxX;
            if (newY < 0) newY = 0;
            if (newY > newMaxY) newY = newMaxY;
            
            if (!convertBack) {
            	result = new int[]{newX, newY};
            }else {
            	// convertBack maps the clamped center back by dividing by scale. This gives a
            	// scroll position at the old zoom whose center lands on the target point once
            	// scaled; the example above gives (100,50).
            	newX += viewWidth / 2;
            	newY += viewHeight / 2;
            	
            	int finalX = (int)(newX / scale) - viewWidth / 2;
            	int finalY = (int)(newY / scale) - viewHeight / 2;
            	
            	result= new int[]{finalX, finalY};
            }
        	
        }
        
        return result;
	}
	
	/**
	 * Tile.getBitmap calls requestBitmapForTile on every draw that finds no bitmap, so repeated
	 * requests for the same tile are expected.
	 */
	public static interface TileLoader {
		public void requestBitmapForTile(Tile t);
		
	}
}
