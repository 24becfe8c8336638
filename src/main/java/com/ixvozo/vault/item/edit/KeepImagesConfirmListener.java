/*
 * Keep button of the image remove dialog. It stores keep as the remembered choice, plus the
 * don't-show-again flag if ticked, deletes nothing and then calls the done callback.
 */
package com.ixvozo.vault.item.edit;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

class KeepImagesConfirmListener implements DialogInterface.OnClickListener {
	final IdCardEditView owner;
	final SharedPreferences preferences;
	final CompoundButton checkBox;
	final DoneCallback doneCallback;

	KeepImagesConfirmListener(IdCardEditView owner, SharedPreferences preferences, CompoundButton checkBox, DoneCallback doneCallback) {
		this.owner = owner;
		this.preferences = preferences;
		this.checkBox = checkBox;
		this.doneCallback = doneCallback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Runs before onDone, so the preferences are already committed when the caller continues.
		owner.applyImageRemoval(preferences.edit(), true, checkBox.isChecked());
		doneCallback.onDone();
	}
}
