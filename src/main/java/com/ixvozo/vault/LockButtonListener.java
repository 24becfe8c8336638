/*
 * Lock button handler: it closes the key store first, then shows the lock screen through the
 * activity.
 */
package com.ixvozo.vault;

import android.view.View;

class LockButtonListener implements View.OnClickListener {
	final AVGWalletView owner;

	LockButtonListener(AVGWalletView owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		owner.getApplication().getWalletManager().closeKeyStore();
		owner.getActivity().lockApp();
	}
}
