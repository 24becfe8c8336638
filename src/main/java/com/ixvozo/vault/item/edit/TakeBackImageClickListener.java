/*
 * Handles the back selector's take button by passing the back camera listener to takePhoto, so the
 * result offers the save-to-gallery checkbox.
 */
package com.ixvozo.vault.item.edit;

import android.view.View;

import com.ixvozo.vault.ImageCallback;

class TakeBackImageClickListener implements View.OnClickListener {
	final IdCardEditView owner;
	final ImageCallback imageSetListener;

	TakeBackImageClickListener(IdCardEditView owner, ImageCallback imageSetListener) {
		this.owner = owner;
		this.imageSetListener = imageSetListener;
	}


	@Override
	public void onClick(View view) {
		owner.activity.takePhoto(imageSetListener);
	}
}
