package com.ixvozo.vault;

import static org.junit.Assert.assertTrue;

import com.ixvozo.vault.crypto.EncryptedPrefs;

/** The vault states that the tests start from. */
public final class VaultStates {
	private VaultStates() {
	}

	/** The last screen paused at this time; a moment ago, coming back to an open vault does not ask for the PIN. */
	public static void pausedAt(long time) {
		// This is a static field, so it carries over into every activity built afterwards.
		AVGWalletActivity.lastPauseTime = time;
	}

	/** PIN 1234 and the account done, as after the first run, the last screen paused a moment ago. */
	public static void signedIn(AVGWalletApplication app, String login) {
		assertTrue(app.getWalletManager().createKeyStore("1234"));
		// The sign-in flag and login are written directly, without contacting the account server.
		new EncryptedPrefs(app, "avgwalletcontroller").edit().putBoolean("SIGNED_IN_AVG", true)
				.putString("AVG_LOGIN", login).commit();
		pausedAt(System.currentTimeMillis());
	}
}
