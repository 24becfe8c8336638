package com.ixvozo.vault.images.edit;

import android.graphics.Bitmap;

/**
 * Receives bitmaps that a view no longer displays.
 */
public interface BitmapRecycler {

	/**
	 * Called when a bitmap has been replaced by another one in the view.
	 * 
	 * @param bitmap
	 *            the bitmap that is no longer displayed.
	 */
	public void recycle(Bitmap bitmap);

}
