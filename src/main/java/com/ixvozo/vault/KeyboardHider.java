/*
 * Posted 500 ms after setKeyboardVisible(false): it hides the soft keyboard for this view's window
 * and sets the window's soft input mode to always hidden, so the keyboard stays closed when the
 * window regains focus.
 */
package com.ixvozo.vault;

import android.content.Context;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

class KeyboardHider implements Runnable {
	final AVGWalletView owner;

	KeyboardHider(AVGWalletView owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		InputMethodManager imm = (InputMethodManager) owner.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(owner.getWindowToken(), 0);
		owner.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
}
