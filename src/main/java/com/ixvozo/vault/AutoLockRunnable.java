/*
 * Delayed task that locks the app after inactivity. It acts only if the activity still exists,
 * still holds a runnable, and at least the auto-lock seconds have passed since lastPauseTime. With
 * 30 seconds, a run 30000 ms after pausing locks. The reference is cleared first; locking needs a
 * ready key store.
 */
package com.ixvozo.vault;

import java.lang.ref.WeakReference;

class AutoLockRunnable implements Runnable {
	private WeakReference<AVGWalletActivity> activityRef;
	
	public AutoLockRunnable(AVGWalletActivity activity) {
		activityRef = new WeakReference<AVGWalletActivity>(activity);
	}
	
	@Override
	public void run() {
		AVGWalletActivity activity = activityRef.get();
		if(activity != null) {
			if(activity.autoLockRunnable != null && System.currentTimeMillis() - activity.lastPauseTime >= ((AVGWalletApplication) activity.getApplication()).getSettingsManager().getAutoLockSeconds() * 1000) {
				activity.autoLockRunnable = null;
				AVGWalletApplication app = (AVGWalletApplication) activity.getApplication();
				if(app.getWalletManager().keyStoreExists() && app.getWalletManager().isKeyStoreReady()) {
					activity.lockApp();
				}
			}
		}
	}
}
