package com.ixvozo.vault.item.edit;

import android.net.Uri;

/**
 * Stores a new front picture URI on the card, or null.
 */
class FrontUriListener implements UriCallback {
	final IdCardEditView owner;

	FrontUriListener(IdCardEditView owner) {
		this.owner = owner;
	}

	@Override
	public void onUriSelected(Uri uri) {
		owner.card.setFrontUri(uri);
	}
}
