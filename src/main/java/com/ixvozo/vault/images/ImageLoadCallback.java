package com.ixvozo.vault.images;

import android.graphics.Bitmap;

/**
 * A callback that is called when image was displayed
 */
public interface ImageLoadCallback {
	/**
	 * AsyncImageLoader calls this on the main thread after setting the bitmap on its view.
	 */
	public void onImageLoaded(Bitmap bitmap);
}
