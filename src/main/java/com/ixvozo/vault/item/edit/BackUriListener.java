package com.ixvozo.vault.item.edit;

import android.net.Uri;

/**
 * Stores a new back picture URI on the card, or null.
 */
class BackUriListener implements UriCallback {
	final IdCardEditView owner;

	BackUriListener(IdCardEditView owner) {
		this.owner = owner;
	}

	@Override
	public void onUriSelected(Uri uri) {
		owner.card.setBackUri(uri);
	}
}
