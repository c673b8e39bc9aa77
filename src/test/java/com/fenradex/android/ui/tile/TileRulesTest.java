/*
 * Robolectric tests of how a TilePackage read from a JSON config cuts a level into tiles and asks
 * its loader for missing bitmaps. They also check how a view's centre moves between zoom levels,
 * and that LinkedBlockingStack hands out the newest element first. tilePackage builds a two-level
 * package whose loader callback records each requested tile in mRequested, so tests can count the
 * requests.
 */
package com.fenradex.android.ui.tile;

import static org.junit.Assert.*;

import com.fenradex.android.common.util.concurrent.LinkedBlockingStack;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TileRulesTest {
	/**
	 * JUnit makes a new instance for each test, so this list starts empty in every test.
	 */
	private final List<Tile> mRequested = new ArrayList<Tile>();

	/** Two levels, 1000x600 and 2500x1500, in tiles of 256. */
	private TilePackage tilePackage() throws Exception {
		// Level 0 is 1000x600, which takes 4 columns and 3 rows of 256 tiles, 12 in all, the last
		// ones partly empty.
		return new TilePackage(t -> mRequested.add(t), new JSONObject("{tileSize:256,totalZoomLevels:2,zoomLevelData:["
				+ "{fullWidth:1000,fullHeight:600,folderName:a,xTiles:4,yTiles:3},"
				+ "{fullWidth:2500,fullHeight:1500,folderName:b,xTiles:10,yTiles:6}]}"));
	}

	@Test
	public void edgeTilesAreClippedToTheLevelsSize() throws Exception {
		TileSet set = tilePackage().getTileSet(0);
		assertEquals(12, set.getTiles().size());
		// Tiles are listed column by column, x * yTiles + y, so 3*3+2 = 11, the last one, is the
		// corner tile (3, 2).
		Tile corner = set.getTiles().get(3 * 3 + 2);
		assertEquals(3, corner.getTileX());
		assertEquals(2, corner.getTileY());
		// The left edge is 3*256 = 768; the right edge is clipped to 1000 rather than 1024, and
		// the bottom edge to 600 rather than 768.
		assertEquals(768, corner.getLocLeft());
		assertEquals(1000, corner.getLocRight());
		assertEquals(600, corner.getLocBottom());
		// The folder name is given a leading slash.
		assertEquals("/a", set.getBaseFolder());
	}

	@Test
	public void missingBitmapAsksTheLoaderAndIsDrawnOnceSet() throws Exception {
		Tile t = tilePackage().getTileSet(0).getTiles().get(0);
		assertNull(t.getBitmap());
		// Reading a missing bitmap returns null and makes one request to the loader.
		assertEquals(1, mRequested.size());
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		t.setBitmap(b);
		assertSame(b, t.getBitmap());
		// Once a bitmap is set, reading it makes no further request.
		assertEquals(1, mRequested.size());
	}

	@Test
	public void centerPointMovesBetweenLevelsByTheirScale() throws Exception {
		TilePackage tp = tilePackage();
		// The scale is the ratio of level widths: 2500/1000 = 2.5, and 0.4 going back.
		assertEquals(2.5f, tp.getScaleBetweenZoomLevels(0, 1), 0.001f);
		assertEquals(0.4f, tp.getScaleBetweenZoomLevels(1, 0), 0.001f);
		// Center (400, 300) at 2.5 is (1000, 750); less half the 400x200 view gives the scroll.
		assertArrayEquals(new int[] {800, 650}, tp.convertCenterPointToNewRealPoint(0, 1, 400, 300, 400, 200, false));
		// Clamped inside the new level: no negative scroll, none past width less view.
		assertArrayEquals(new int[] {0, 0}, tp.convertCenterPointToNewRealPoint(0, 1, 10, 10, 400, 200, false));
		// 999*2.5-200 = 2297 is clamped to 2500-400 = 2100, and 599*2.5-100 = 1397 is clamped to
		// 1500-200 = 1300.
		assertArrayEquals(new int[] {2100, 1300}, tp.convertCenterPointToNewRealPoint(0, 1, 999, 599, 400, 200, false));
		// Converted back, the clamped center is given at the first level: (800 + 200) / 2.5 - 200 and (650 + 100) / 2.5 - 100.
		assertArrayEquals(new int[] {200, 200}, tp.convertCenterPointToNewRealPoint(0, 1, 400, 300, 400, 200, true));
		// Between a level and itself the point comes back unchanged.
		assertArrayEquals(new int[] {7, 9}, tp.convertCenterPointToNewRealPoint(1, 1, 7, 9, 400, 200, true));
	}

	@Test
	public void stackHandsOutTheNewestFirst() throws Exception {
		BlockingQueue<Integer> stack = new LinkedBlockingStack<Integer>();
		stack.add(1);
		stack.offer(2);
		stack.put(3);
		stack.offer(4, 1, TimeUnit.SECONDS);
		// The last element added comes out first, whichever of the four insert methods added it.
		assertEquals(Integer.valueOf(4), stack.take());
		assertEquals(Integer.valueOf(3), stack.poll());
		assertEquals(Integer.valueOf(2), stack.poll(1, TimeUnit.SECONDS));
		assertEquals(Integer.valueOf(1), stack.remove());
	}
}
