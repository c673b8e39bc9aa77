/*
 * Contract a scrolling view exposes so that a touch listener can start, apply and stop pinch
 * scaling and dragging.
 */
package com.fenradex.android.ui.view;

public interface E6ScrollView {
	public void stopDragging();

	public void stopScaling();
	public void startScaling();
	public boolean isScalingEnabled();
	
	public float getTrueScale();
	
	public void scaleBy(float scaleBy);

	public boolean isBeingDragged();
}
