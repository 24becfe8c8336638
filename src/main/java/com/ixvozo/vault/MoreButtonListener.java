/*
 * Opens the more panel; a press outside it closes it again in dispatchTouchEvent.
 */
package com.ixvozo.vault;

import android.view.View;

class MoreButtonListener implements View.OnClickListener {
	final AVGWalletView owner;

	MoreButtonListener(AVGWalletView owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		owner.setMoreVisible(true);
	}
}
