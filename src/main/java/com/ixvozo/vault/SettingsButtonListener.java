/*
 * Closes the more panel, then opens the settings screen through the hosting activity.
 */
package com.ixvozo.vault;

import android.view.View;

class SettingsButtonListener implements View.OnClickListener {
	final AVGWalletView owner;

	SettingsButtonListener(AVGWalletView owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		owner.setMoreVisible(false);
		owner.getActivity().openSettings();
	}
}
