/*
 * Cancel handler for the expiry date dialog. It only dismisses the dialog, so owner.expiryDate and
 * the date text stay as they were.
 */
package com.ixvozo.vault.item.edit;

import android.content.DialogInterface;

class DateCancelListener implements DialogInterface.OnClickListener {
	final DateClickListener listener;

	DateCancelListener(DateClickListener listener) {
		this.listener = listener;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
