/*
 * Posted by scheduleBreachCheck to show the break-in attempts dialog 300 ms later.
 */
package com.ixvozo.vault;

class BreachCheckRunnable implements Runnable {
	final AVGWalletView owner;

	BreachCheckRunnable(AVGWalletView owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.showBreachAttempts();
	}
}
