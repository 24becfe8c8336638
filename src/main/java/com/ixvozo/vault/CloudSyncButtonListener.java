/*
 * Closes the more panel; when signed in to the cloud it starts a sync and opens the sync screen,
 * otherwise it opens the cloud selection dialog.
 */
package com.ixvozo.vault;

import android.view.View;

class CloudSyncButtonListener implements View.OnClickListener {
	final AVGWalletView owner;

	CloudSyncButtonListener(AVGWalletView owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		owner.setMoreVisible(false);
		if(owner.getApplication().getWalletManager().isCloudSignedIn()) {
			owner.startSync();
			owner.getActivity().openSync();
		} else {
			owner.getActivity().openSelectCloudDialog(null, false);
		}
	}
}
