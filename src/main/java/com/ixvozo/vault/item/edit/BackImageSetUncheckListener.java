/*
 * Handles a back-side image given to the callback passed to pickImageFromGallery. It shows the
 * image the way BackImageSetListener does, but it hides the save-to-gallery checkbox row and
 * unticks the box.
 */
package com.ixvozo.vault.item.edit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.ixvozo.vault.ImageCallback;

class BackImageSetUncheckListener implements ImageCallback {
	final IdCardEditView owner;
	final UriCallback uriCallback;

	BackImageSetUncheckListener(IdCardEditView owner, UriCallback backUriListener) {
		this.owner = owner;
		this.uriCallback = backUriListener;
	}

	@Override
	public void onImageReady(Bitmap bitmap, Uri imageUri) {
		if (bitmap != null) {
			owner.showPickedImage(bitmap, imageUri, owner.backImage);
			owner.backBitmap = bitmap;
			owner.backSelector.setVisibility(View.GONE);
			((View) owner.backSaveCheckBox.getParent()).setVisibility(View.GONE);
			// Unticking matters because saveImages reads isChecked, not whether the row is
			// visible.
			owner.backSaveCheckBox.setChecked(false);
			// A null bitmap (cancelled or failed) keeps the stored back URI.
			uriCallback.onUriSelected(imageUri);
		}
	}
}
