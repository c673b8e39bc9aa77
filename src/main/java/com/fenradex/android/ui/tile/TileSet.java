/*
 * Parses one zoom level's size, folder and tile grid dimensions from JSON and builds every Tile in
 * that grid up front. The tile counts come from the config, not from the image size. They must
 * cover fullWidth and fullHeight for the whole level to be drawn.
 */
package com.fenradex.android.ui.tile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TileSet {
	
	private static final String JKEY_FULL_WIDTH = "fullWidth";
	private static final String JKEY_FULL_HEIGHT = "fullHeight";
	private static final String JKEY_FOLDER_NAME = "folderName";
	private static final String JKEY_X_TILES = "xTiles";
	private static final String JKEY_Y_TILES = "yTiles";
	
	private int mFullWidth;
	private int mFullHeight;
	private String mBaseFolder;
	private int mXTileCount;
	private int mYTileCount;
	
	private TilePackage mParentPackage;
	private List<Tile> mTiles;
	
	public TileSet(TilePackage parentPackage, JSONObject obj) {
		mParentPackage = parentPackage;
		
		try {
			mFullWidth = obj.getInt(JKEY_FULL_WIDTH);
			mFullHeight = obj.getInt(JKEY_FULL_HEIGHT);
			mBaseFolder = mParentPackage.getBaseFolder() + "/" + obj.getString(JKEY_FOLDER_NAME);
			mXTileCount = obj.getInt(JKEY_X_TILES);
			mYTileCount = obj.getInt(JKEY_Y_TILES);
		}catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		// The fields and the parent package must be set before this loop, because each Tile reads
		// the tile size and this set's full size in its constructor. The list is column-major:
		// (0,0), (0,1) and so on, then (1,0).
		mTiles = new ArrayList<Tile>();
		for (int x = 0; x < mXTileCount; x++) {
			for (int y = 0; y < mYTileCount; y++) {
				mTiles.add(new Tile(this, x, y));
			}
		}
	}

	public TilePackage getParentTilePackage() {
		return mParentPackage;
	}

	public int getFullWidth() {
		return mFullWidth;
	}

	public int getFullHeight() {
		return mFullHeight;
	}

	public String getBaseFolder() {
		return mBaseFolder;
	}

	public int getXTileCount() {
		return mXTileCount;
	}

	public int getYTileCount() {
		return mYTileCount;
	}
	
	public List<Tile> getTiles() {
		return mTiles;
	}
}
