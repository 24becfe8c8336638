/*
 * Handler that holds its activity only through a WeakReference, so queued messages do not keep a
 * finished activity alive; it resolves the reference but acts on no message.
 */
package com.ixvozo.vault;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ActivityHandler extends Handler {
	private final WeakReference<AVGWalletActivity> activityRef;
	
	public ActivityHandler(AVGWalletActivity activity) {
		this.activityRef = new WeakReference<AVGWalletActivity>(activity);
	}

	public void handleMessage(Message msg) {
		AVGWalletActivity activity = activityRef.get();
		if(activity != null) {
			// no messages are handled
		}
	}
}
