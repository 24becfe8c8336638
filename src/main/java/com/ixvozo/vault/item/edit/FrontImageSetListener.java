/*
 * Handles a front-side image given to the callback passed to takePhoto, either from the selector's
 * take button or from the picture options dialog. Unlike the uncheck variant, it makes the
 * save-to-gallery checkbox row visible.
 */
package com.ixvozo.vault.item.edit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.ixvozo.vault.ImageCallback;

class FrontImageSetListener implements ImageCallback {
	final IdCardEditView owner;
	final UriCallback uriCallback;

	FrontImageSetListener(IdCardEditView owner, UriCallback frontUriListener) {
		this.owner = owner;
		this.uriCallback = frontUriListener;
	}

	@Override
	public void onImageReady(Bitmap bitmap, Uri imageUri) {
		if (bitmap != null) {
			owner.showPickedImage(bitmap, imageUri, owner.frontImage);
			// Kept so that getItemDetails stores this bitmap as the front picture.
			owner.frontBitmap = bitmap;
			owner.frontSelector.setVisibility(View.GONE);
			((View) owner.frontSaveCheckBox.getParent()).setVisibility(View.VISIBLE);
			// A null bitmap (cancelled or failed) keeps the stored front URI.
			uriCallback.onUriSelected(imageUri);
		}
	}
}
