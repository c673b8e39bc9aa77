/*
 * Scroll view that shows a TilePackage, drawing only the current level's tiles that intersect the
 * visible area, with gray boxes for tiles still loading. Pinch scaling is limited to the package's
 * min and max widths. When scaling ends, updateChildParams snaps to the zoom level with the
 * nearest width. It either animates there, or commits the level, resets the scale to 1 and
 * re-centers. Double tap first scrolls so the tapped point ends up centered, then scales, with the
 * two steps chained through InternalScrollListener.
 */
package com.fenradex.android.ui.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.fenradex.android.ui.view.MultiDirectionalScrollView;

import java.util.ArrayList;
import java.util.List;

public class TiledScrollView extends MultiDirectionalScrollView {
	private static final String TAG = "TiledScrollView";
	
	private TilePackage mTilePackage;
	private int mCurrentZoomLevel;
	private int mLastZoomLevel;
	private Paint mGrayPaint;
	
	private List<Bitmap> mVisibleBitmaps;

	public TiledScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TiledScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TiledScrollView(Context context) {
		super(context);
	}
	
	/**
	 * Must be called before the view draws or scales: onDraw, scaleBy and scaleTo use the package,
	 * the paint and the bitmap list without null checks.
	 */
	public void setTilePackage(TilePackage tp) {
		mTilePackage = tp;
		setScalingEnabled(true);
		setDoubleTapEnabled(true);
		mCurrentZoomLevel = 0;
		mLastZoomLevel = 0;
		scrollTo(0, 0);
		
		mInitChildWidth = getCurrentTileSet().getFullWidth();
		mInitChildHeight = getCurrentTileSet().getFullHeight();
		
		mGrayPaint = new Paint();
		mGrayPaint.setColor(Color.GRAY);
		
		mVisibleBitmaps = new ArrayList<Bitmap>();
	}
	
	public TileSet getCurrentTileSet() {
		return mTilePackage == null ? null : mTilePackage.getTileSet(mCurrentZoomLevel);
	}
	
	@Override
	public int getChildWidth() {
		return mTilePackage == null ? 0 : getCurrentTileSet().getFullWidth();
	}
	
	@Override
	public int getChildHeight() {
		return mTilePackage == null ? 0 : getCurrentTileSet().getFullHeight();
	}
	
	public void clearBitmapCache() {
		mVisibleBitmaps.clear();
	}
	
	@Override
	public void scaleBy(float scale) {
		// check min and max
		mScale += scale;
		int scaledWidth = getScaledChildWidth();
		mScale -= scale;
		
		if (scaledWidth >= mTilePackage.getMinWidth() && scaledWidth <= mTilePackage.getMaxWidth()) {
			super.scaleBy(scale);
		}
	}
	
	@Override
	public void scaleTo(float scale) {
		// check min and max
		float oldScale = mScale;
		mScale = scale;
		int scaledWidth = getScaledChildWidth();
		mScale = oldScale;
		
		if (scaledWidth >= mTilePackage.getMinWidth() && scaledWidth <= mTilePackage.getMaxWidth()) {
			super.scaleTo(scale);
		}
	}
	
	public void smoothScaleToZoomLevel(int targetZoomLevel) {
		smoothScaleToWidth(mTilePackage.getTileSet(targetZoomLevel).getFullWidth());
	}
	
	private int findNearestZoomLevel() {
		int scaledWidth = getScaledChildWidth();
		// Starting at scaledWidth means a level wins only with a strictly smaller difference, and
		// ties keep the lower index; e.g. width 1400 with levels of width 1000 and 2000 picks the
		// 1000 level.
		int smallestDiff = scaledWidth;
		int closestZoom = mCurrentZoomLevel;
		
		for (int i = 0; i < mTilePackage.getTotalZoomLevels(); i++) {
			int tsWidth = mTilePackage.getTileSet(i).getFullWidth();
			int diff = Math.abs(scaledWidth - tsWidth);
			if (diff < smallestDiff) {
				smallestDiff = diff;
				closestZoom = i;
			}
		}
		
		return closestZoom;
	}
	
	public int getCurrentZoomLevel() {
		return mCurrentZoomLevel;
	}
	
	public int getTotalZoomLevels() {
		return mTilePackage.getTotalZoomLevels();
	}

	@Override
	public void onDoubleTap(int x, int y) {
		int targetZoom;
		// At the deepest level, only re-center on the tapped point.
		if (mCurrentZoomLevel == mTilePackage.getTotalZoomLevels() - 1) {
			smoothScrollTo(getScrollX() + x - getWidth()/2, getScrollY() + y - getHeight()/2);
		}else {		
			// Jumps two levels, capped at the last; e.g. with four levels, current level 2 gives
			// target 3.
			targetZoom = Math.min(mCurrentZoomLevel + 2, mTilePackage.getTotalZoomLevels() - 1);
			
			// scroll so the tapped point ends up centered once scaled to the target zoom
			int[] newRealPoint = mTilePackage.convertCenterPointToNewRealPoint(mCurrentZoomLevel, targetZoom, getScrollX() + x, getScrollY() + y, getWidth(), getHeight(), true);
			
			// The listener scales to the target once this scroll completes, and removes itself
			// when that scale completes.
			mScrollListener = new InternalScrollListener(targetZoom);
			mAllowScrollAnywhere = true;
			smoothScrollTo(newRealPoint[0], newRealPoint[1]);
			Log.e(TAG, "ON DOUBLE TAP");
		}
	}
	
	@Override
	protected void updateChildParams() {
		mDoneScaling = false;
		int lastZoomLevel = mCurrentZoomLevel;
		
		int newZoomLevel = findNearestZoomLevel();
		int targetWidth = mTilePackage.getTileSet(newZoomLevel).getFullWidth();
		int curWidth = getScaledChildWidth();
		
		// When the width is more than 1 pixel off the nearest level's width, animate there instead
		// of committing.
		if (Math.abs(targetWidth - curWidth) > 1) {
			Log.e(TAG, "starting smooth scale targetWidth = " + targetWidth + ", curWidth = " + curWidth);
			smoothScaleToWidth(targetWidth);
		}else {
			mCurrentZoomLevel = newZoomLevel;
			mLastZoomLevel = lastZoomLevel;
			// The new level's tiles are drawn at native size, so the scale resets to 1. The scroll
			// is then converted from the old level so the same content stays centered.
			mScale = 1;
			
			if (lastZoomLevel != mCurrentZoomLevel) {
	    		int[] newPoint = mTilePackage.convertCenterPointToNewRealPoint(lastZoomLevel, mCurrentZoomLevel, this, false);
	    		scrollTo(newPoint[0], newPoint[1]);
	    	}
	    	
			postInvalidate();
			
			postOnScaleComplete();
		}

	}
	
	public void setZoomLevel(int targetZoomLevel, boolean animated) {
		if (targetZoomLevel != mCurrentZoomLevel) {
			
			if (animated) { 
				smoothScaleToZoomLevel(targetZoomLevel);
				
			}else {
				// Computed before mCurrentZoomLevel changes, since the conversion reads this
				// view's current scroll and size at the old level.
				int[] newCenter = mTilePackage.convertCenterPointToNewRealPoint(mCurrentZoomLevel, targetZoomLevel, this, false);
				// The target level's tiles are drawn at full size, so scale is 1 as onDraw draws it.
				mScale = 1;
				Log.e(TAG, " SET ZOOM LEVE mScale = " + mScale);
				mCurrentZoomLevel = targetZoomLevel;
				
				// The scroll runs with prevent-invalidate set, and a single postInvalidate follows
				// it.
				setPreventInvalidate(true);
				scrollTo(newCenter[0], newCenter[1]);
				setPreventInvalidate(false);
				postInvalidate();
				
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		boolean newTilesRequired = false;
		
		List<Tile> tiles = getCurrentTileSet().getTiles();
		
		ArrayList<Bitmap> newVisibleBitmaps = new ArrayList<Bitmap>();
		ArrayList<Bitmap> oldVisibleBitmaps = new ArrayList<Bitmap>();
		
		
		int sX = getScrollX();
		int sY = getScrollY();
		// Visible area in content coordinates, matched against the tile rectangles.
		Rect viewPort = new Rect(sX, sY, sX+getWidth(), sY+getHeight());
		
		for (Tile t : tiles) {
			if (t.shouldTileBeDrawn(viewPort)) {
				Bitmap b = t.getBitmap();
				if (b != null) {
					canvas.drawBitmap(b, t.getLocLeft(), t.getLocTop(), null);
					newVisibleBitmaps.add(b);
				}else {
					// getBitmap has already requested the missing bitmap. A gray box stands in for
					// it, and the redraw below repeats until every visible tile has loaded.
					canvas.drawRect(t.getLocRect(), mGrayPaint);
					newTilesRequired = true;
				}
			}
		}
		
		// Rebuild mVisibleBitmaps so it holds exactly the bitmaps drawn this pass, without
		// duplicates; clearBitmapCache empties it.
		for (Bitmap ob : mVisibleBitmaps) {
			if (!newVisibleBitmaps.contains(ob)) oldVisibleBitmaps.add(ob);
		}
		
		mVisibleBitmaps.removeAll(oldVisibleBitmaps);		
		oldVisibleBitmaps.clear();
		
		for(Bitmap nb : newVisibleBitmaps) {
			if (!mVisibleBitmaps.contains(nb)) mVisibleBitmaps.add(nb);
		}
		
		newVisibleBitmaps.clear();		
		
		if (newTilesRequired) {
			postInvalidate();
		}
	}
	
	/**
	 * One-shot link from the double-tap scroll to the follow-up zoom; onScaleComplete uninstalls
	 * it and clears mAllowScrollAnywhere.
	 */
	private class InternalScrollListener implements MultiDirectionalScrollView.MultiDirectionalScrollViewListener {
		
		private int mTargetZoom;
		
		private InternalScrollListener(int targetZoom) {
			mTargetZoom = targetZoom;
		}
		
		@Override
		public void onScrollComplete(MultiDirectionalScrollView view, int newX, int newY) {
			TiledScrollView.this.smoothScaleToZoomLevel(mTargetZoom);
			
		}

		@Override
		public void onScaleComplete(MultiDirectionalScrollView view, float newScale)
		{
			mScrollListener = null;
			mAllowScrollAnywhere = false;
		}
	}
}
