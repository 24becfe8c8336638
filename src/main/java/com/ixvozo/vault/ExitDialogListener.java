/*
 * Exit button of the break-in dialog shown when no AES key is present; it exits the app.
 */
package com.ixvozo.vault;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {
	final AVGWalletView owner;

	ExitDialogListener(AVGWalletView owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.getActivity().exitApp();
	}
}
