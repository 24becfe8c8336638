/*
 * Handles a front-side image given to the callback passed to pickImageFromGallery. It shows the
 * image the way FrontImageSetListener does, but it hides the save-to-gallery checkbox row and
 * unticks the box.
 */
package com.ixvozo.vault.item.edit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.ixvozo.vault.ImageCallback;

class FrontImageSetUncheckListener implements ImageCallback {
	final IdCardEditView owner;
	final UriCallback uriCallback;

	FrontImageSetUncheckListener(IdCardEditView owner, UriCallback frontUriListener) {
		this.owner = owner;
		this.uriCallback = frontUriListener;
	}

	@Override
	public void onImageReady(Bitmap bitmap, Uri imageUri) {
		if (bitmap != null) {
			owner.showPickedImage(bitmap, imageUri, owner.frontImage);
			owner.frontBitmap = bitmap;
			owner.frontSelector.setVisibility(View.GONE);
			((View) owner.frontSaveCheckBox.getParent()).setVisibility(View.GONE);
			// Unticking matters because saveImages reads isChecked, not whether the row is
			// visible.
			owner.frontSaveCheckBox.setChecked(false);
			// A null bitmap (cancelled or failed) keeps the stored front URI.
			uriCallback.onUriSelected(imageUri);
		}
	}
}
