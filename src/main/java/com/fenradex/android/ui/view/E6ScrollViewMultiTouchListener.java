/*
 * Turns two-finger pinch gestures on an E6ScrollView into scale changes. Each event must first
 * come from an E6ScrollView, with scaling enabled and at least two pointers down. A second pointer
 * landing records the finger distance and starts scaling. Each move passes the distance change,
 * times a direction-dependent factor, to scaleBy. A lift or cancel stops scaling and dragging and
 * clears the stored distance.
 */
package com.fenradex.android.ui.view;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class E6ScrollViewMultiTouchListener implements View.OnTouchListener {
	private static final String TAG = "E6ScrollViewMultiTouchListener";
	
	public static final float SCALE_INCREMENT_DOWN = 0.005f;
	public static final float SCALE_INCREMENT_UP = 0.0025f;
	
	/**
	 * Zero means there is no baseline yet, so the first move after a reset only records a
	 * distance.
	 */
	private float mLastDistance = 0;
	private float mCurScaleInc = SCALE_INCREMENT_UP;

	private float getPointDistance(float x1, float y1, float x2, float y2) {
		float a = Math.abs(x1 - x2);
		float b = Math.abs(y1 - y2);
		return (float)Math.sqrt(a*a + b*b);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!(v instanceof E6ScrollView)) return false;
		E6ScrollView sv = (E6ScrollView)v;
		
		if (!sv.isScalingEnabled()) return false;
		// With fewer than two pointers, scaling is stopped and the event is left unconsumed so
		// that other handling can see it.
		if (!hasTwoPointers(event)) {
			sv.stopScaling();
			return false;
		}

		int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				Log.e(TAG, "2 pointer down");
				float x1 = event.getX(0);
				float y1 = event.getY(0);
				float x2 = event.getX(1);
				float y2 = event.getY(1);
				mLastDistance = getPointDistance(x1, y1, x2, y2);
				sv.startScaling();
				break;
			case MotionEvent.ACTION_MOVE:
				x1 = event.getX(0);
				y1 = event.getY(0);
				x2 = event.getX(1);
				y2 = event.getY(1);
				float dist = getPointDistance(x1, y1, x2, y2);

				if (mLastDistance > 0) {
					float diff = dist - mLastDistance;
					// Spreading fingers 200 px further apart passes 200 * 0.0025 = 0.5 to scaleBy;
					// pinching 200 px in passes -200 * 0.005 = -1.
					mCurScaleInc = diff < 0 ? SCALE_INCREMENT_DOWN : SCALE_INCREMENT_UP;
					sv.scaleBy(diff*mCurScaleInc);
				}

				mLastDistance = dist;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				Log.e(TAG,  "2 pointer up");
				sv.stopScaling();
				sv.stopDragging();
				mLastDistance = 0;
				break;
		}

		return true;
	}
	
	public static boolean hasTwoPointers(MotionEvent event) {
		return event.getPointerCount() > 1;
	}
}
