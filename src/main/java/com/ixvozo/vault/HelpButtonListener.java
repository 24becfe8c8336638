/*
 * Closes the more panel, then opens the help screen through the hosting activity.
 */
package com.ixvozo.vault;

import android.view.View;

class HelpButtonListener implements View.OnClickListener {
	final AVGWalletView owner;

	HelpButtonListener(AVGWalletView owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		owner.setMoreVisible(false);
		owner.getActivity().openHelp();
	}
}
