/*
 * Posted by setSyncErrorVisible to hide the red sync error icon two seconds after it appears.
 */
package com.ixvozo.vault;

class ErrorHideRunnable implements Runnable {
	final AVGWalletView owner;

	ErrorHideRunnable(AVGWalletView owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.setSyncErrorVisible(false);
	}
}
