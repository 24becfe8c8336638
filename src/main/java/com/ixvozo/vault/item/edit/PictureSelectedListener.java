/*
 * Receives the result of the edit option passed to cropImage. It shows the picture, updates the
 * owner's bitmap through pictureChanged, refreshes the thumbnail when an ItemEditView is given,
 * and then reports the URI. A null bitmap changes nothing.
 */
package com.ixvozo.vault.item.edit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.ixvozo.vault.ImageCallback;

class PictureSelectedListener implements ImageCallback {
	final BaseItemEditView owner;
	final ImageView imageView;
	final ItemEditView itemEditView;
	final UriCallback uriCallback;

	PictureSelectedListener(BaseItemEditView owner, ImageView imageView, ItemEditView itemEditView, UriCallback uriCallback) {
		this.owner = owner;
		this.imageView = imageView;
		this.itemEditView = itemEditView;
		this.uriCallback = uriCallback;
	}

	@Override
	public void onImageReady(Bitmap bmp, Uri imageUri) {
		if (bmp != null) {
			imageView.setImageBitmap(bmp);
			// Without this call, getItemDetails would still save the old bitmap.
			owner.pictureChanged(imageView, bmp);
			if (itemEditView != null) {
				itemEditView.setThumbnail(bmp);
			}
			uriCallback.onUriSelected(imageUri);
		}
	}
}
