/*
 * Callback that receives a loaded bitmap together with the Uri it came from.
 */
package com.ixvozo.vault;

import android.graphics.Bitmap;
import android.net.Uri;

public interface ImageCallback {
	void onImageReady(Bitmap image, Uri uri);
}
