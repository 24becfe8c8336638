package com.ixvozo.vault.item.edit;

import android.view.View;

import com.ixvozo.vault.ImageCallback;

/**
 * Opens the picture options for the back side. Passing null for the item edit view means deleting
 * never touches a thumbnail.
 */
class BackPictureClickListener implements View.OnClickListener {
	final ImageCallback imageSetListener;
	final ImageCallback uncheckListener;
	final IdCardEditView owner;
	final UriCallback removedListener;
	final ItemEditView itemEditView;

	BackPictureClickListener(IdCardEditView owner, ImageCallback imageSetListener, ImageCallback imageSetUncheckListener, UriCallback backImageRemoved, ItemEditView itemEditView) {
		this.owner = owner;
		this.imageSetListener = imageSetListener;
		this.uncheckListener = imageSetUncheckListener;
		this.removedListener = backImageRemoved;
		this.itemEditView = itemEditView;
	}

	@Override
	public void onClick(View view) {
		// A non-null selector means deleting shows the selector again instead of finishing the
		// activity.
		owner.showPictureOptions(owner.backImage, owner.backSelector, null, owner.backSaveCheckBox, imageSetListener, uncheckListener, removedListener, new BackTypeResetListener(this));
	}
}
