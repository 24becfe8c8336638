/*
 * Runs 500 ms after startSync and executes the current static syncTask unless it is null or
 * already running.
 */
package com.ixvozo.vault;

import android.os.AsyncTask;

class SyncStarter implements Runnable {
	final AVGWalletView owner;

	SyncStarter(AVGWalletView owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		if(AVGWalletView.syncTask != null && AsyncTask.Status.RUNNING != AVGWalletView.syncTask.getStatus()) {
			AVGWalletView.syncTask.execute();
		}
	}
}
