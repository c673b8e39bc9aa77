/*
 * Holds one tile's grid position and its pixel rectangle within its tile set's full image, and
 * caches its bitmap through a BitmapReference. getBitmap asks the package's TileLoader for a load
 * whenever no bitmap is available, and the bitmap later arrives through setBitmap.
 */
package com.fenradex.android.ui.tile;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class Tile {
	
	private TileSet mParentSet;
	private int mTileX;
	private int mTileY;
	private Rect mTileLocation;
	
	private BitmapReference mBitmapReference;
	
	public Tile(TileSet parentSet, int tileX, int tileY) {
		mParentSet = parentSet;
		mTileX = tileX;
		mTileY = tileY;
		
		int tileSize = mParentSet.getParentTilePackage().getTileSize();
		
		int locL = tileSize * mTileX;
		int locT = tileSize * mTileY;
		// Edge tiles are clipped to the full image size; e.g. tile size 256, tile (2,1) and full
		// size 600x400 give Rect(512,256,600,400).
		int locR = Math.min(locL + tileSize, mParentSet.getFullWidth());
		int locB = Math.min(locT + tileSize, mParentSet.getFullHeight());
		
		mTileLocation = new Rect(locL,locT,locR,locB);
		
		mBitmapReference = null;
	}

	public TileSet getParentTileSet() {
		return mParentSet;
	}

	public int getTileX() {
		return mTileX;
	}

	public int getTileY() {
		return mTileY;
	}

	public int getLocLeft() {
		return mTileLocation.left;
	}

	public int getLocTop() {
		return mTileLocation.top;
	}

	public int getLocRight() {
		return mTileLocation.right;
	}

	public int getLocBottom() {
		return mTileLocation.bottom;
	}
	
	public Rect getLocRect() {
		return mTileLocation;
	}
	
	public Bitmap getBitmap() {
		Bitmap b = null;
		if (mBitmapReference != null) {
			try {
				b = mBitmapReference.get();
			}catch (Exception e) {}
		}
		
		// Returning null while a load is requested lets callers draw a placeholder and try again
		// on a later frame.
		if (b == null) {
			mParentSet.getParentTilePackage().getTileLoader().requestBitmapForTile(this);
		}
		
		return b;
	}
	
	public void setBitmap(Bitmap b) {
		mBitmapReference = new BitmapReference(b);
	}
	
	public boolean shouldTileBeDrawn(Rect viewPort) {
		return Rect.intersects(viewPort, mTileLocation);
	}
}
