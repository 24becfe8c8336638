package com.ixvozo.vault.lock;

import com.ixvozo.vault.AVGWalletApplication;

/**
 * Sends a break-in record off the device once its local files are written. No server or
 * protocol for it exists in the app, and the caller (WalletController.saveBreakInRecord) copies
 * the record into the cloud folder itself right after this call, so nothing is left to send here.
 */
public class BreachUploader {
	public static void uploadAttempt(AVGWalletApplication app, BreachAttempt attempt) {
	}
}
