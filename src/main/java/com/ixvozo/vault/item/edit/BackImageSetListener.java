/*
 * Handles a back-side image given to the callback passed to takePhoto, either from the selector's
 * take button or from the picture options dialog. Unlike the uncheck variant, it makes the
 * save-to-gallery checkbox row visible.
 */
package com.ixvozo.vault.item.edit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.ixvozo.vault.ImageCallback;

class BackImageSetListener implements ImageCallback {
	final IdCardEditView owner;
	final UriCallback uriCallback;

	BackImageSetListener(IdCardEditView owner, UriCallback backUriListener) {
		this.owner = owner;
		this.uriCallback = backUriListener;
	}

	@Override
	public void onImageReady(Bitmap bitmap, Uri imageUri) {
		if (bitmap != null) {
			owner.showPickedImage(bitmap, imageUri, owner.backImage);
			// Kept so that getItemDetails stores this bitmap as the back picture.
			owner.backBitmap = bitmap;
			owner.backSelector.setVisibility(View.GONE);
			((View) owner.backSaveCheckBox.getParent()).setVisibility(View.VISIBLE);
			// A null bitmap (cancelled or failed) keeps the stored back URI.
			uriCallback.onUriSelected(imageUri);
		}
	}
}
