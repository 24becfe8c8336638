/*
 * Handles the front selector's take button by passing the front camera listener to takePhoto, so
 * the result offers the save-to-gallery checkbox.
 */
package com.ixvozo.vault.item.edit;

import android.view.View;

import com.ixvozo.vault.ImageCallback;

class TakeImageClickListener implements View.OnClickListener {
	final IdCardEditView owner;
	final ImageCallback imageSetListener;

	TakeImageClickListener(IdCardEditView owner, ImageCallback imageSetListener) {
		this.owner = owner;
		this.imageSetListener = imageSetListener;
	}


	@Override
	public void onClick(View view) {
		owner.activity.takePhoto(imageSetListener);
	}
}
