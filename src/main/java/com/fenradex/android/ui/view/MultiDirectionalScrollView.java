/*
 * Scrolls a single child by dragging and flinging, lets a fling run past the content edges by a
 * bounce buffer, then animates back to the edge; it can also scale the child by drawing it through
 * a canvas scale and later resizing it. onInterceptTouchEvent decides when a gesture becomes a
 * drag or a double tap, and onTouchEvent moves the scroll position and, on release, flings with
 * the tracked velocity or snaps back inside the bounds. One Scroller drives flings and snaps
 * through computeScroll, and a second animates a target width that computeScale, called from
 * onDraw, turns into a scale. Completion callbacks go through a Handler with delays, and every
 * scrollTo cancels a pending scroll-complete. A pending scale is held in mScale while drawing and
 * committed by updateChildParams, which resizes the child, recenters the scroll position and
 * resets mScale to 1.
 */
package com.fenradex.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.fenradex.android.common.util.PixelUtils;

/**
 * A FrameLayout that scrolls its single child in both directions, with flinging,
 * bounce-back at the edges and optional scaling of the child.
 */
public class MultiDirectionalScrollView extends FrameLayout implements E6ScrollView {
	private static final String TAG = "MultiDirectionalScrollView";
	
	/**
	 * Receives the scroll position after movement settles and the current mScale after scaling;
	 * both calls are skipped while mScrollListener is null.
	 */
	public interface MultiDirectionalScrollViewListener {
		public void onScrollComplete(MultiDirectionalScrollView view, int x, int y);
		public void onScaleComplete(MultiDirectionalScrollView view, float scale);
	}
	
	protected MultiDirectionalScrollViewListener mScrollListener;
	
	/**
	 * Both come from ViewConfiguration in pixels: the slop is how far a finger must move before a
	 * drag starts, and the minimum velocity decides between a fling and a snap-back on release.
	 */
	protected int mTouchSlop, mMinVelocity;
	protected boolean mIsBeingDragged; //is being touched right now
	/**
	 * Set by computeScroll while the scroller runs, so that after the animation ends computeScroll
	 * makes one final end-of-scroll check; cleared by checkEndOfScroll once the position is in
	 * bounds, and by stopDragging.
	 */
	protected boolean mIsBeingScrolled; //is physically scrolling (finger down or up, doesn't matter)
	protected boolean mIsBeingScaled; // is being scaled
	/**
	 * Stays true between the end of a scale and updateChildParams; while it is set, onDraw keeps
	 * applying the canvas scale and keeps re-posting the commit.
	 */
	protected boolean mDoneScaling; // are we done scaling
	protected VelocityTracker mVelocityTracker;
	protected Scroller mScroller;
	/**
	 * Only the x coordinate of this Scroller is used, and it animates a child width in pixels
	 * rather than a scroll position.
	 */
	protected Scroller mScaler;
	/**
	 * The first non-zero child size seen by onLayout; it is never overwritten, so getTrueScale
	 * measures against it.
	 */
	protected int mInitChildWidth, mInitChildHeight;
	protected boolean mIsMultiTouchEnabled;
	protected boolean mIsScalingEnabled;
	/**
	 * Pending draw-time scale relative to the child's current layout size; 1 means none.
	 */
	protected float mScale;
	protected int mScrollBounceBuffer;
	/**
	 * Delay in milliseconds used for both scroll-complete and scale-complete posts.
	 */
	protected int mOnScrollCompletePostTime;
	/** used to prevent extreme invalidate calls, a little bit of a hack, 
	 * but there are times you want to manually adjust the position/scale, without invalidating,
	 * then invalidate at the end
	 */
	protected boolean mPreventInvalidate;
	
	protected final Handler mHandler = new Handler();

	protected float mLastMotionX, mLastMotionY; // tracks the location of the finger.  Used by slide dragging
	/**
	 * When true, computeScroll does not clamp to the bounce limits and no snap-back runs after a
	 * drag or fling.
	 */
	protected boolean mAllowScrollAnywhere; // ignore end-of-scroll checks
	
	/**
	 * Time of the last single-tap down on the AnimationUtils clock, compared against
	 * DOUBLE_TAP_THRESHOLD.
	 */
	protected long mLastTouchTime;
	protected boolean mIsDoubleTapEnabled;
	
	private static final long DOUBLE_TAP_THRESHOLD = 300; //ms
	private static final int DEFAULT_SCROLL_BOUNCE_BUFFER = 150;
	
	/**
	 * Each task is held as one Runnable instance so removeCallbacks can find and cancel the exact
	 * object that was posted.
	 */
	private final Runnable mUpdateChildParamsTask = new Runnable() {
		@Override
		public void run() {
			updateChildParams();
		}
	};
	
	private final Runnable mScrollCompleteRunnable = new Runnable() {
		@Override
		public void run() {
			onScrollComplete();
		}
	};
	
	private final Runnable mScaleCompleteRunnable = new Runnable() {
		@Override
		public void run() {
			onScaleComplete();
		}
	};
	
	public MultiDirectionalScrollView(Context context) {
		super(context);
		initMultiDirectionalScrollView();
	}
	
	public MultiDirectionalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMultiDirectionalScrollView();
	}
	
    public MultiDirectionalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMultiDirectionalScrollView();
    }
    
    private void initMultiDirectionalScrollView() {
    	// FrameLayout would otherwise skip onDraw when it has no background, and onDraw drives
    	// computeScale and the canvas scale.
    	setWillNotDraw(false);
    	setScrollBounceBuffer(DEFAULT_SCROLL_BOUNCE_BUFFER); 
    	mPreventInvalidate = false;
    	mScroller = new Scroller(getContext());
    	mScaler = new Scroller(getContext());
    	mVelocityTracker = null;
    	mScrollListener = null;
    	mOnScrollCompletePostTime = 0;
    	mIsBeingScrolled = false;
    	mScale = 1.0f;
    	mIsBeingScaled = false;
    	mDoneScaling = false;
    	mIsScalingEnabled = false;
    	mInitChildWidth = 0;
    	mInitChildHeight = 0;
    	mLastTouchTime = 0;
    	mIsDoubleTapEnabled = false;
    	mAllowScrollAnywhere = false;
    	
    	ViewConfiguration configuration = ViewConfiguration.get(getContext());
    	mTouchSlop = configuration.getScaledTouchSlop();
    	mMinVelocity = configuration.getScaledMinimumFlingVelocity();
    	
    	// If creating or installing the listener throws anything, including errors, multi-touch
    	// stays off and onInterceptTouchEvent skips its two-pointer check.
    	try {
    		setOnTouchListener(new E6ScrollViewMultiTouchListener());
    		mIsMultiTouchEnabled = true;
    	} catch (Throwable t) {
    		mIsMultiTouchEnabled = false;
    	}
    }
    
    /**
     * set the buffer used when attempting to scroll beyond the view bounds
     * @param dp buffer size in dp
     */
    public void setScrollBounceBuffer(int dp) {
    	// Stored in pixels, since computeScroll, fling and the bounce limits add it directly to
    	// scroll offsets.
    	mScrollBounceBuffer = PixelUtils.convertToPx(getContext(), dp);
    }
    
    public void setDoubleTapEnabled(boolean enabled) { mIsDoubleTapEnabled = enabled; }
    public boolean isDoubleTapEnabled() { return mIsDoubleTapEnabled; }
    public void setPreventInvalidate(boolean prevent) { mPreventInvalidate = prevent; }
    public boolean isInvalidatePrevented() { return mPreventInvalidate; }
    public void setScalingEnabled(boolean scalingEnabled) { mIsScalingEnabled = scalingEnabled; }
    @Override
    public boolean isScalingEnabled() { return mIsScalingEnabled; }
    @Override
    public boolean isBeingDragged() { return mIsBeingDragged; }
    /** abort the currently running scroll operation */
    @Override
    public void stopDragging() {
    	// Aborting leaves the scroll position wherever the animation had reached.
    	if (!mScroller.isFinished()) {
    		mScroller.abortAnimation();
    	}
    	mIsBeingDragged = false;
    	mIsBeingScrolled = false;
    }
    /**
     * When scrolling has finished, or been aborted by user interaction, we use this variable to set an artificial delay before calling {@link #onScrollComplete()}. The default is 0 or no delay.
     * @param postTime
     */
    public void setOnScrollCompletePostTime(int postTime) { mOnScrollCompletePostTime = postTime; }
    
    public int getChildWidth() {
    	// With no child or more than one, the width is 0, so the scroll range is 0 and the scaled
    	// sizes are 0.
    	if (getChildCount() != 1) {
    		return 0;
    	}
    	return getChildAt(0).getWidth();
    }
    
    public int getChildHeight() {
    	if (getChildCount() != 1) {
    		return 0;
    	}
    	return getChildAt(0).getHeight();
    }
    
    /**
     * The cast truncates: a width of 333 at scale 1.5 gives 499, not 500.
     */
    public int getScaledChildWidth() { return (int)(getChildWidth()*mScale); }
    public int getScaledChildHeight() { return (int)(getChildHeight()*mScale); }
    /**
     * Combines scaling already committed to the layout with the pending mScale: with an initial
     * width of 400, a child now 800 wide and mScale 0.5, the result is 400/400 = 1.0.
     */
    @Override
    public float getTrueScale() {
    	//this is a weird way of doing it, but how else?
    	float trueScale = (1f*getScaledChildWidth())/mInitChildWidth;
    	return trueScale;
    }
    
    public int getMaxScrollX() {
    	// A child 1000 wide in a 400-wide view gives 600; a child narrower than the view gives 0,
    	// so it cannot scroll on that axis.
    	return Math.max(getChildWidth() - getWidth(), 0); 
    }
    
    public int getMaxScrollY() {
    	return Math.max(getChildHeight() - getHeight(), 0);
    }
    
    ///BASIC OVERRIDES
	@Override
    public void invalidate() {
		// All four invalidate forms honour mPreventInvalidate, so computeScroll and computeScale
		// can call scrollTo or scaleTo without each one redrawing and then issue a single
		// postInvalidate.
		if (!mPreventInvalidate) {
			super.invalidate();
		}
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
    	if (!mPreventInvalidate) {
			super.invalidate(l, t, r, b);
		}
    }

    @Override
    public void invalidate(Rect dirty) {
    	if (!mPreventInvalidate) {
			super.invalidate(dirty);
		}
    }
    
    @Override
    public void invalidateDrawable(Drawable drawable) {
    	if (!mPreventInvalidate) {
			super.invalidateDrawable(drawable);
		}
    }

    //event handling methods
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Log.e(TAG, "onintercept");
		final int action = ev.getAction();
		// Once a drag or scale is under way, every later move is taken from the children without
		// re-checking the slop.
		if (action == MotionEvent.ACTION_MOVE && (mIsBeingDragged || mIsBeingScaled)) {
			return true;
		} else {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				final float x = ev.getX();
				final float y = ev.getY();
				// A touch that stops a fling starts a drag, so the state is read before the abort.
				final boolean wasFlinging = !mScroller.isFinished();
				if (wasFlinging) {
					mScroller.abortAnimation();
				}
				// A second down within 300 ms of the last recorded one is a double tap unless the
				// finger moved past the slop on both axes: with a slop of 16, moving 40 px across
				// and 5 px down still counts.
				if (isDoubleTapEnabled() && (AnimationUtils.currentAnimationTimeMillis() - mLastTouchTime) <= DOUBLE_TAP_THRESHOLD) {
					int xDiff = (int)Math.abs(x - mLastMotionX);
					int yDiff = (int)Math.abs(y - mLastMotionY);
					if (xDiff > mTouchSlop && yDiff > mTouchSlop) {
						//double tapped, but with too much movement
						//possible panning or swipe
						//do nothing.
					} else {
						//double tapped
						onDoubleTap((int)x, (int)y);
						// Returning here skips the timestamp update below, so mLastTouchTime still
						// holds the first tap's time.
						return true;
					}
				}
				mLastTouchTime = AnimationUtils.currentAnimationTimeMillis();
				mLastMotionX = x;
				mLastMotionY = y;
				// With double tap on, every down is intercepted so this view sees the whole
				// gesture and children receive none of it; the drag flag is then left for
				// onTouchEvent to set.
				if (isDoubleTapEnabled()) {
					//return true (consume event) to allow double tapping
					return true;
				}
				// A down only starts a drag at once when it stopped a fling and no scale is
				// running; otherwise the drag waits for movement past the slop.
				mIsBeingDragged = wasFlinging && !mIsBeingScaled ;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mIsBeingDragged = false;
				stopScaling();
				break;
			case MotionEvent.ACTION_MOVE:
				try {
					// A two-finger move is intercepted so the pinch reaches this view instead of a
					// child.
					if (mIsMultiTouchEnabled && E6ScrollViewMultiTouchListener.hasTwoPointers(ev)) {
						return true;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				final float newx = ev.getX();
				final float newy = ev.getY();
				final int xMoveDiff = (int)Math.abs(newx-mLastMotionX);
				final int yMoveDiff = (int)Math.abs(newy-mLastMotionY);
				// Movement past the slop on either axis starts the drag, and the last position is
				// moved here so the first scrollBy measures from this point instead of jumping by
				// the slop distance.
				if (xMoveDiff > mTouchSlop || yMoveDiff > mTouchSlop) {
					mIsBeingDragged = true;
					mLastMotionX = newx;
					mLastMotionY = newy;
				}
				break;
			}
			return mIsBeingDragged || mIsBeingScaled;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The tracker is obtained on first use and recycled after a drag release; every event, the
		// down included, feeds the velocity.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		
		final int action = ev.getAction();
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			Log.e(TAG, "Down");
			final float x = ev.getX();
			final float y = ev.getY();
			// A down reaching onTouchEvent starts a drag directly and records the anchor point for
			// the moves that follow.
			mIsBeingDragged = true;
			
			mLastMotionX = x;
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			Log.e(TAG, "Up");
			// Releasing a scale gesture commits the scale and does no fling or snap-back.
			if (mIsBeingScaled) {
				stopScaling();
				mIsBeingDragged = false;
				return true;
			}
			final VelocityTracker vt = mVelocityTracker;
			// Units of 1000 give pixels per second, the same unit as the scaled minimum fling
			// velocity.
			vt.computeCurrentVelocity(1000);
			final int vX = (int) vt.getXVelocity();
			final int vY = (int) vt.getYVelocity();
			mIsBeingDragged = false;
			
			// Velocities are negated because a finger moving right should lower scrollX; a release
			// at 2000 px/s rightwards flings with -2000. Either axis over the minimum flings both
			// axes.
			if (Math.abs(vX) > mMinVelocity || Math.abs(vY) > mMinVelocity) {
				fling(-vX, -vY);
			} 
			else 
			{
				// A slow release snaps back if the position lies outside the content, or posts the
				// completion callback if it is inside.
				if (!mAllowScrollAnywhere) { checkEndOfScroll(); }
			}
			
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIsBeingDragged) {
				final float newx = ev.getX();
				final float newy = ev.getY();
				// The offset is last minus new: a finger moving left from 100 to 90 gives dx 10,
				// scrolling right by 10 so the content follows the finger; fractions are truncated
				// on every event.
				final int dx = (int)(mLastMotionX - newx);
				final int dy = (int)(mLastMotionY - newy);
				mLastMotionX = newx;
				mLastMotionY = newy;
				
				scrollBy(dx, dy);
			} else {
				// Not consuming the move lets it go elsewhere while no drag is active.
				return false;
			}
			
			
			break;
		}
		
		return true;
	}
	
	@Override
	public void computeScroll() {
		// Runs during drawing; the offset only advances while redraws keep coming, which the
		// postInvalidate below keeps up.
		if (mScroller.computeScrollOffset()) {
			mIsBeingScrolled = true;
			final int x = mScroller.getCurrX();
			final int y = mScroller.getCurrY();
			// The limits include the overshoot: with a scroll range of 600 and a buffer of 150, x
			// is held to -150..750.
			final int maxX = getMaxScrollX() + mScrollBounceBuffer;
			final int maxY = getMaxScrollY() + mScrollBounceBuffer;
			final int minX = 0 - mScrollBounceBuffer;
			final int minY = 0 - mScrollBounceBuffer;
			boolean endOfScrollX = false;
			boolean endOfScrollY = false;
			int nX = x;
			int nY = y;
			if (!mAllowScrollAnywhere) {
				if (x <= minX) { nX = minX; endOfScrollX = true; }
				if (x >= maxX) { nX = maxX; endOfScrollX = true; }
				if (y <= minY) { nY = minY; endOfScrollY = true; }
				if (y >= maxY) { nY = maxY; endOfScrollY = true; }
			}
			// scrollTo would otherwise redraw on each step; suppressing it and posting one
			// invalidate afterwards still schedules the next frame.
			setPreventInvalidate(true);
			scrollTo(nX, nY);
			if (endOfScrollX || endOfScrollY) {
				// Reaching a buffer limit on either axis replaces the running fling with a smooth
				// scroll back toward the real edge.
				checkScrollBounceBack(endOfScrollX, endOfScrollY);
			}
			setPreventInvalidate(false);
			postInvalidate();
		} else if (mIsBeingScrolled) {
			if (mAllowScrollAnywhere) {
				mIsBeingScrolled = false;
				postOnScrollComplete();
			} else {
				checkEndOfScroll();
			}
		}
	}
	
	/**
	 * Clamps the scroller's final position, not its current one, to the real content range 0..max;
	 * the comparisons include equality, so with a range of 0 any final x of 0 or more counts as an
	 * edge.
	 */
	protected void checkScrollBounceBack(boolean eX, boolean eY) {
		Log.e(TAG, "checkScrollBounceBack");
		final int x = mScroller.getFinalX();
		final int y = mScroller.getFinalY();
		final int maxX = getMaxScrollX();
		final int maxY = getMaxScrollY();
		final int minX = 0;
		final int minY = 0;
		boolean endOfScrollX = false;
		boolean endOfScrollY = false;
		int nX = x;
		int nY = y;
		if (x <= minX) { nX = minX; endOfScrollX = true; }
		if (x >= maxX) { nX = maxX; endOfScrollX = true; }
		if (y <= minY) { nY = minY; endOfScrollY = true; }
		if (y >= maxY) { nY = maxY; endOfScrollY = true; }
		if (endOfScrollX && endOfScrollY) { 
			//case where x and y are both over the edge, the duration is taken from the other axis than the one that hit the bounce buffer
			int diff = 0;
			if (eX) {
				diff = Math.abs(getScrollY()-nY);
			} else if (eY) {
				diff = Math.abs(getScrollX()-nX);
			}
			// Durations are in milliseconds but taken from a pixel distance on the axis that did
			// not hit the buffer, with a floor of 250: a remaining y travel of 300 px gives 300
			// ms, one of 100 px gives 250 ms.
			smoothScrollTo(nX, nY, Math.max(diff, 250));
		} else if (endOfScrollX) {
			smoothScrollTo(nX, nY, Math.max(Math.abs(getScrollY()-nY), 250));
		} else if (endOfScrollY) { 
			smoothScrollTo(nX, nY, Math.max(Math.abs(getScrollX()-nX), 250));
		}
	}
	
	/**
	 * Works on the current position with strict comparisons, so a position exactly on an edge is
	 * in bounds.
	 */
	protected void checkEndOfScroll() {
		Log.e(TAG, "checkEndOfScroll");
		final int x = getScrollX();
		final int y = getScrollY();
		final int maxX = getMaxScrollX();
		final int maxY = getMaxScrollY();
		boolean endOfScrollX = false;
		boolean endOfScrollY = false;
		int nX = x;
		int nY = y;
		if (x < 0) { nX = 0; endOfScrollX = true; }
		if (x > maxX) { nX = maxX; endOfScrollX = true; }
		if (y < 0) { nY = 0; endOfScrollY = true; }
		if (y > maxY ) { nY = maxY; endOfScrollY = true; }
		if (endOfScrollX || endOfScrollY) {
			// The snap ends inside the bounds, so the next pass through computeScroll lands in the
			// else branch and posts completion.
			smoothScrollTo(nX, nY);
		} else {
			mIsBeingScrolled = false;
			postOnScrollComplete();
		}
	}
	
	//scrolling related methods
	
	@Override
	public void scrollBy(int x, int y) {
		// Going through scrollTo means relative moves also cancel a pending completion.
		scrollTo(getScrollX() + x, getScrollY() + y);
	}
	
	@Override
	public void scrollTo(int x, int y) {
		// Every position change cancels a pending completion, so onScrollComplete fires only once
		// movement has stopped for the post delay.
		cancelOnScrollComplete();
		super.scrollTo(x, y);
	}
	
	/**
	 * Any running animation is aborted first so the new one starts from the current scroll
	 * position.
	 */
	public void smoothScrollBy(int dx, int dy, int duration) {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		mScroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);
		invalidate();
	}
	
	public void smoothScrollBy(int dx, int dy) {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		mScroller.startScroll(getScrollX(), getScrollY(), dx, dy);
		invalidate();
	}
	
	public void smoothScrollTo(int x, int y, int duration) {
		smoothScrollBy(x-getScrollX(), y-getScrollY(), duration);
	}
	
	public void smoothScrollTo(int x, int y) {
		smoothScrollBy(x-getScrollX(), y-getScrollY());
	}
	
	public void fling(int initialVelocityX, int initialVelocityY) {
		// The fling bounds include the bounce buffer so it can overshoot; computeScroll notices
		// when it reaches those limits.
		mScroller.fling(getScrollX(), getScrollY(), initialVelocityX, initialVelocityY, 0-mScrollBounceBuffer, getMaxScrollX()+mScrollBounceBuffer, 0-mScrollBounceBuffer, getMaxScrollY()+mScrollBounceBuffer);
		invalidate();
	}
	
	//scaling methods
	@Override
	public void startScaling() {
		// Repeated calls are harmless; clearing mDoneScaling keeps onDraw from re-posting a commit
		// in the middle of a gesture.
		if (!mIsBeingScaled) {
			mIsBeingScaled = true;
			mDoneScaling = false;	
		}
	}
	
	@Override
	public void stopScaling() {
		// Schedules the commit 100 ms later; onDraw keeps pushing it back while frames are drawn.
		if (mIsBeingScaled) {
			mIsBeingScaled = false;
			mDoneScaling = true;
			postUpdateChildParams();
		}
	}
	
	@Override
	public void scaleBy(float scale) {
		startScaling();
		float oldScale = mScale;
		// Scale steps are added, not multiplied: 1.0 plus 0.1 gives 1.1. With a true scale floor
		// of 0.2 and unchanged layout width, mScale 0.25 is kept and 0.15 is reverted.
		mScale += scale;
		if (getTrueScale() < .2) {
			mScale = oldScale;
		}
		Log.e(TAG, "scaleBy new scale = " + mScale);
		invalidate();
	}
	
	public void scaleTo(float scale) {
		// Sets no minimum and starts no scaling, so onDraw applies the value only while scaling is
		// active or done.
		mScale = scale;
		invalidate();
	}
	
	/**
	 * Used to handle double-tapping.
	 * @param x double-tap x touch location
	 * @param y double-tap y touch location
	 */
	public void onDoubleTap(int x, int y) {
		// Only logs here; the method is public and non-final, so subclasses can replace it.
		Log.e(TAG, "Double Tapped " + x + "," + y);
	}
	
	protected void updateChildParams() {
		Log.e(TAG, "UPDATE CHILD PARAMS");
		mDoneScaling = false;
		int vWidth = getWidth();
		int vHeight = getHeight();
		// The view centre in child coordinates moves to centerX*mScale after resizing: a 400-wide
		// view at scrollX 300 has centre 500, and with mScale 2 the new scrollX is 1000-200 = 800,
		// inside the new range of 2000-400 = 1600.
		int centerX = getScrollX() + vWidth/2;
		int centerY = getScrollY() + vHeight/2;
		
		int newX = (int)(centerX*mScale)-vWidth/2;
		int newY = (int)(centerY*mScale)-vHeight/2;
		
		int newChildWidth = (int)(getChildWidth()*mScale);
		int newChildHeight = (int)(getChildHeight()*mScale);
		int newMaxX = Math.max(newChildWidth-vWidth, 0);
		int newMaxY = Math.max(newChildHeight-vHeight, 0);
		
		View child = getChildAt(0);
		// The new FrameLayout params carry only the scaled width and height.
		child.setLayoutParams(new LayoutParams(newChildWidth, newChildHeight));
		
		if (newX < 0) {
			newX = 0;
		}
		if (newX > newMaxX) {
			newX = newMaxX;
		}
		if (newY < 0) {
			newY = 0;
		}
		if (newY > newMaxY) {
			newY = newMaxY;
		}
		scrollTo(newX, newY);
		
		// The scale now lives in the layout size, so keeping mScale would apply it a second time
		// on the canvas.
		mScale = 1.0f;
	}
	
	protected void postUpdateChildParams() {
		cancelPostUpdateChildParams();
		// Removing first keeps at most one commit pending.
		mHandler.postDelayed(mUpdateChildParamsTask, 100);
	}
	
	protected void cancelPostUpdateChildParams() {
		mHandler.removeCallbacks(mUpdateChildParamsTask);
	}
	
	/** scale the image to a set width (by adjusting mScale) */
	public void smoothScaleToWidth(int targetWidth) {
		int curWidth = getScaledChildWidth();
		if (!mScaler.isFinished()) {
			mScaler.abortAnimation();
		}
		startScaling();
		// The x coordinate animates from the current scaled width to the target, e.g. 500 to 800
		// over 300 px; y stays 0.
		mScaler.startScroll(curWidth, 0, targetWidth - curWidth, 0);
		invalidate();
	}
	
	protected void computeScale() {
		if (mScaler.computeScrollOffset()) {
			// Marking scaling active on every animated frame makes onDraw apply the canvas scale.
			mIsBeingScaled = true;
			final int targetWidth = mScaler.getCurrX();
			final int currentWidth = getChildWidth();
			// The scale is relative to the current layout width: an animated width of 650 on a
			// 500-wide child gives 1.3.
			final float targetScale = (float)targetWidth/currentWidth;
			setPreventInvalidate(true);
			scaleTo(targetScale);
			setPreventInvalidate(false);
			postInvalidate();
			if (Math.abs(targetWidth - getScaledChildWidth()) <= 1) {
				mIsBeingScaled = false;
				mDoneScaling = true;
				postUpdateChildParams();
			}
		}
	}
	
	
	//drawing methods
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Records the child size only once, on the first layout where the child has a width,
		// leaving later committed sizes out of the baseline.
		if (mInitChildWidth == 0 && getChildWidth() > 0) {
			Log.e(TAG, "got child dimensions");
			mInitChildWidth = getChildWidth();
			mInitChildHeight = getChildHeight();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The width animation advances only while frames are drawn, and computeScale's
		// postInvalidate keeps them coming.
		computeScale();
		if (mIsBeingScaled || mDoneScaling) {
			cancelPostUpdateChildParams();
			
			final int width = getWidth();
			final int height = getHeight();
			final int sx = getScrollX();
			final int sy = getScrollY();
			
			// Scales around the view centre in scrolled coordinates, matching the centring math in
			// updateChildParams; the child, drawn after onDraw, is scaled by this transform.
			canvas.scale(mScale, mScale, (width/2)+sx, (height/2)+sy);
		}
		
		if (mDoneScaling) {
			// Re-posting on every draw while done means the commit runs 100 ms after the last
			// frame.
			postUpdateChildParams();
		}
	}
	
	//scrolling complete methods
	
	/**
	 * Called after the scroller stops moving, on the ui-thread.
	 */
	public void onScrollComplete() {
		Log.e(TAG, "ONSCROLLCOMPLETE");
		// Runs from the Handler posted by postOnScrollComplete and reports the settled scroll
		// position.
		if (mScrollListener != null) {
			mScrollListener.onScrollComplete(this, getScrollX(), getScrollY());
		}
	}
	
	/**
	 * set to call {@link #onScrollComplete()} after {@link #mOnScrollCompletePostTime} milliseconds 
	 */
	public void postOnScrollComplete() {
		cancelOnScrollComplete();
		mHandler.postDelayed(mScrollCompleteRunnable, mOnScrollCompletePostTime);
	}
	
	/**
	 * abort the execution of {@link #onScrollComplete()} if it is pending
	 */
	public void cancelOnScrollComplete() {
		mHandler.removeCallbacks(mScrollCompleteRunnable);
	}
	
	public void onScaleComplete() {
		Log.e(TAG, "ONScaleCOMPLETE");
		if (mScrollListener != null) {
			mScrollListener.onScaleComplete(this, mScale);
		}
	}
	
	public void postOnScaleComplete() {
		cancelOnScaleComplete();
		// Uses the same delay as scroll completion and replaces any pending scale-complete post.
		mHandler.postDelayed(mScaleCompleteRunnable, mOnScrollCompletePostTime);
	}
	
	public void cancelOnScaleComplete() {
		mHandler.removeCallbacks(mScaleCompleteRunnable);
	}
}
