/*
 * Opens a dialog with a DatePicker when the expiry date text is tapped. OK goes to
 * DateSetListener, which writes the date back into the owner, and Cancel goes to
 * DateCancelListener.
 */
package com.ixvozo.vault.item.edit;

import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.widget.DatePicker;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;

import java.util.Calendar;

class DateClickListener implements View.OnClickListener {
	final IdCardEditView owner;
	final AVGWalletActivity activity;

	DateClickListener(IdCardEditView owner, AVGWalletActivity activity) {
		this.owner = owner;
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		DatePicker datePicker = new DatePicker(activity);
		// setCalendarViewShown exists only from API 11 (Honeycomb), so older devices skip this
		// call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datePicker.setCalendarViewShown(false);
		}
		if (owner.expiryDate != null) {
			// Calendar.MONTH and DatePicker both count months from 0, so the value passes through
			// unchanged; March, for example, is 2 in both.
			datePicker.updateDate(owner.expiryDate.get(Calendar.YEAR), owner.expiryDate.get(Calendar.MONTH), owner.expiryDate.get(Calendar.DAY_OF_MONTH));
		}
		dialog.setView(datePicker);
		dialog.setTitle(R.string.item_id_expiry_date_link);
		dialog.setPositiveButton(R.string.common_ok_txt, new DateSetListener(this, datePicker));
		dialog.setNegativeButton(R.string.common_cancel_txt, new DateCancelListener(this));
		dialog.show();
	}
}
