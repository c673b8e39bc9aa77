/*
 * Builds a one-axis slide that moves a view in from an edge to its resting place, or out from rest
 * to an edge.
 */
package com.fenradex.android.ui.util;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {
	public static Animation createSlideAnimation(boolean relToParent, boolean horizontal, boolean fromLeftOrTop, boolean exiting, int duration) {
		final int rel = relToParent ? TranslateAnimation.RELATIVE_TO_PARENT : TranslateAnimation.RELATIVE_TO_SELF;
		// Values are fractions of the width or height: entering from the left gives -1 to 0, and
		// exiting with fromLeftOrTop gives 0 to 1.
		float fromX = exiting ? 0f : fromLeftOrTop ? -1f : 1f;
		float toX = exiting ? fromLeftOrTop ? 1f : -1f : 0f;
		
		TranslateAnimation anim;
		if (horizontal) {
			anim = new TranslateAnimation(rel, fromX, rel, toX, rel, 0f, rel, 0f);
		} else {
			anim = new TranslateAnimation(rel, 0f, rel, 0f, rel, fromX, rel, toX);
		}
		anim.setDuration(duration);
		
		return anim;
	}
}
