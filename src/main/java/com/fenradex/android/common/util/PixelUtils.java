package com.fenradex.android.common.util;

import android.content.Context;

public class PixelUtils {
	/**
	 * Converts density-independent pixels to screen pixels, rounded: 10dp at density 1.5 is 15px.
	 */
	public static int convertToPx(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
