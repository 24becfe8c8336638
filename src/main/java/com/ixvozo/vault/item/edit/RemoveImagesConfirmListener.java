/*
 * Remove button of the image remove dialog. It stores remove as the remembered choice, plus
 * don't-show-again if ticked, deletes the card's back and front images through applyImageRemoval
 * and then calls the done callback.
 */
package com.ixvozo.vault.item.edit;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

class RemoveImagesConfirmListener implements DialogInterface.OnClickListener {
	final IdCardEditView owner;
	final SharedPreferences preferences;
	final CompoundButton checkBox;
	final DoneCallback doneCallback;

	RemoveImagesConfirmListener(IdCardEditView owner, SharedPreferences preferences, CompoundButton checkBox, DoneCallback doneCallback) {
		this.owner = owner;
		this.preferences = preferences;
		this.checkBox = checkBox;
		this.doneCallback = doneCallback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.applyImageRemoval(preferences.edit(), false, checkBox.isChecked());
		doneCallback.onDone();
	}
}
