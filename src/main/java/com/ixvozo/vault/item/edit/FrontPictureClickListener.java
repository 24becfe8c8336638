/*
 * Opens the picture options dialog when the front image is tapped. It passes the camera and
 * gallery listeners, the shared front URI callback and a FrontTypeResetListener for the delete
 * option.
 */
package com.ixvozo.vault.item.edit;

import android.view.View;

import com.ixvozo.vault.ImageCallback;

class FrontPictureClickListener implements View.OnClickListener {
	final ImageCallback imageSetListener;
	final ImageCallback uncheckListener;
	final IdCardEditView owner;
	final UriCallback uriListener;
	final ItemEditView itemEditView;

	FrontPictureClickListener(IdCardEditView owner, ImageCallback imageSetListener, ImageCallback imageSetUncheckListener, UriCallback frontUriListener, ItemEditView itemEditView) {
		this.owner = owner;
		this.imageSetListener = imageSetListener;
		this.uncheckListener = imageSetUncheckListener;
		this.uriListener = frontUriListener;
		this.itemEditView = itemEditView;
	}

	@Override
	public void onClick(View view) {
		// With a null ItemEditView the dialog never sets a thumbnail itself. On delete, thumbnail
		// handling goes through the reset listener, which holds this listener's itemEditView.
		owner.showPictureOptions(owner.frontImage, owner.frontSelector, null, owner.frontSaveCheckBox, imageSetListener, uncheckListener, uriListener, new FrontTypeResetListener(this));
	}
}
