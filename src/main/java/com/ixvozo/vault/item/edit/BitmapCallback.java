/*
 * Callback that receives one finished Bitmap through onBitmapReady.
 */
package com.ixvozo.vault.item.edit;

import android.graphics.Bitmap;

public interface BitmapCallback {
	public void onBitmapReady(Bitmap bitmap);
}
