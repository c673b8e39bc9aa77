/*
 * Loads tile images from disk on one worker thread and hands each decoded bitmap to its Tile.
 * Requests come through queueTileLoad, which skips tiles already waiting. Each task removes its
 * tile from the waiting set once the bitmap is set, so that tile can be requested again later.
 */
package com.fenradex.android.ui.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenradex.android.common.util.concurrent.LinkedBlockingStack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LocalTileLoaderExecuter extends ThreadPoolExecutor {
	private static final int CORE_POOL_SIZE = 1;
	private static final int MAX_POOL_SIZE = 1;
	private static final long KEEP_ALIVE_TIME = 0;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	
	private LinkedBlockingQueue<Tile> mTilesWaiting;
	
	public LocalTileLoaderExecuter() {
		super(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, new LinkedBlockingStack<Runnable>());
		mTilesWaiting = new LinkedBlockingQueue<Tile>();
	}
	
	public void queueTileLoad(Tile tile) {
		// contains relies on Tile's equals, so the same tile instance is queued once until its
		// load finishes.
		if (!mTilesWaiting.contains(tile)) {
			mTilesWaiting.add(tile);
			this.execute(new TileLoadRunnable(tile));
		}
	}
	
	private class TileLoadRunnable implements Runnable {
		
		private Tile mTile;
		
		public TileLoadRunnable(Tile t) {
			mTile = t;
		}

		@Override
		public void run() {
			// E.g. tile (2,3) loads the file tile-2x3.jpg inside its tile set's folder.
			String filePath = mTile.getParentTileSet().getBaseFolder() + "/tile-" + mTile.getTileX() + "x" + mTile.getTileY() + ".jpg";
			Bitmap b = BitmapFactory.decodeFile(filePath);
			mTile.setBitmap(b);
			mTilesWaiting.remove(mTile);
		}
		
	}
}
