/*
 * Relays each phone call state change as a local broadcast carrying the state and the incoming
 * number. It does nothing until broadcastManager is assigned, since the field starts null and no
 * constructor sets it.
 */
package com.ixvozo.vault;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;

class CallStateListener extends PhoneStateListener {
	LocalBroadcastManager broadcastManager;
	
	public void onCallStateChanged(int state, String incomingNumber) {
		if(broadcastManager != null) {
			Intent i = new Intent("com.ixvozo.vault.AVGWalletActivity.CALL_STATE_ACTION");
			i.putExtra("com.ixvozo.vault.AVGWalletActivity.CALL_STATE_EXTRA", state);
			i.putExtra("com.ixvozo.vault.AVGWalletActivity.CALL_NUMBER_EXTRA", incomingNumber);
			broadcastManager.sendBroadcast(i);
		}
	}
}
