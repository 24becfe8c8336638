/*
 * Applies the picked date when OK is pressed. It writes year, month and day into the owner's
 * expiryDate and shows the date in the default locale's medium date style.
 */
package com.ixvozo.vault.item.edit;

import android.content.DialogInterface;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.util.Calendar;

class DateSetListener implements DialogInterface.OnClickListener {
	final DateClickListener listener;
	final DatePicker picker;

	DateSetListener(DateClickListener listener, DatePicker datePicker) {
		this.listener = listener;
		this.picker = datePicker;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		DateFormat dateFormat = DateFormat.getDateInstance();
		if (listener.owner.expiryDate == null) {
			// A new Calendar starts at the current time, and set(year, month, day) leaves the
			// time-of-day fields as they were.
			listener.owner.expiryDate = Calendar.getInstance();
		}
		listener.owner.expiryDate.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
		listener.owner.dateView.setText(dateFormat.format(listener.owner.expiryDate.getTime()));
		dialog.dismiss();
	}
}
