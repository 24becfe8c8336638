/*
 * Lets CameraView hand the decoded picture, possibly null, to its caller.
 */
package com.ixvozo.vault.camera;

import android.graphics.Bitmap;

public interface PictureCallback {
	
	public abstract void onPictureReady(Bitmap result);
	
}
