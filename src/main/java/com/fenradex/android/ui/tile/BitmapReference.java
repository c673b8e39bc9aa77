package com.fenradex.android.ui.tile;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

/**
 * Holds a tile's bitmap softly, so that memory can reclaim it; get() then returns null and the
 * tile is loaded again.
 */
public class BitmapReference extends SoftReference<Bitmap> {
	public BitmapReference(Bitmap bitmap) {
		super(bitmap);
	}
}
