package com.ixvozo.vault.item.edit;

import android.net.Uri;

/**
 * Stores a new front picture URI on the card, or null.
 */
class FrontImageRemovedListener implements UriCallback {
	final IdCardEditView owner;

	FrontImageRemovedListener(IdCardEditView owner) {
		this.owner = owner;
	}

	@Override
	public void onUriSelected(Uri uri) {
		owner.card.setFrontUri(uri);
	}
}
