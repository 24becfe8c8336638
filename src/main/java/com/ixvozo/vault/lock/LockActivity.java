package com.ixvozo.vault.lock;

import android.os.Bundle;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.WalletController;

/**
 * The screen every lockApp() opens: the vault stays closed until the PIN is entered on the LockView.
 */
public class LockActivity extends AVGWalletActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WalletController wallet = ((AVGWalletApplication) getApplication()).getWalletManager();
		// Every way here (lock button, timeouts, inactivity) leaves the vault closed.
		wallet.closeKeyStore();
		// Without a key store there is nothing to unlock (createKeyStore would make a new key):
		// the main screen's routing defines a PIN first.
		if (!wallet.keyStoreExists()) {
			openMain();
			return;
		}
		setContentView(new LockView(this));
	}
}
