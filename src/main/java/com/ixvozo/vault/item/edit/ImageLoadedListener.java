/*
 * Callback given to AsyncImageLoader by showPickedImage. It ignores the bitmap it receives and
 * only makes the image view visible.
 */
package com.ixvozo.vault.item.edit;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.ixvozo.vault.images.ImageLoadCallback;

class ImageLoadedListener implements ImageLoadCallback {
	final IdCardEditView owner;
	final ImageView imageView;

	ImageLoadedListener(IdCardEditView owner, ImageView imageView) {
		this.owner = owner;
		this.imageView = imageView;
	}

	@Override
	public void onImageLoaded(Bitmap bitmap) {
		imageView.setVisibility(View.VISIBLE);
	}
}
