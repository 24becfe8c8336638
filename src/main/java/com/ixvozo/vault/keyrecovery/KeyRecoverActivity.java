package com.ixvozo.vault.keyrecovery;

import android.os.Bundle;

import com.ixvozo.vault.AVGWalletActivity;

/**
 * Recovers the vault key marked removed after repeated wrong PINs (opened from the break-in log).
 */
public class KeyRecoverActivity extends AVGWalletActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new KeyRecoverView(this));
	}
}
