/*
 * Handles the back selector's choose button by passing the back uncheck listener to
 * pickImageFromGallery, so a gallery image hides the save-to-gallery checkbox row.
 */
package com.ixvozo.vault.item.edit;

import android.view.View;

import com.ixvozo.vault.ImageCallback;

class ChooseBackImageClickListener implements View.OnClickListener {
	final IdCardEditView owner;
	final ImageCallback imageSetListener;

	ChooseBackImageClickListener(IdCardEditView owner, ImageCallback imageSetUncheckListener) {
		this.owner = owner;
		this.imageSetListener = imageSetUncheckListener;
	}

	@Override
	public void onClick(View view) {
		owner.activity.pickImageFromGallery(imageSetListener);
	}
}
