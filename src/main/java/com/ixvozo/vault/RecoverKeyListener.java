/*
 * Recovery button of the break-in dialog shown when no AES key is present; it opens the key
 * recovery screen.
 */
package com.ixvozo.vault;

import android.content.DialogInterface;

class RecoverKeyListener implements DialogInterface.OnClickListener {
	final AVGWalletView owner;

	RecoverKeyListener(AVGWalletView owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.getActivity().openKeyRecover();
	}
}
