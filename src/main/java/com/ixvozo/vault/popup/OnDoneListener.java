package com.ixvozo.vault.popup;

/**
 * Callback invoked when done.
 */
public interface OnDoneListener {
	/**
	 * Takes no arguments, so any result must be read from elsewhere.
	 */
	void onDone();
}
