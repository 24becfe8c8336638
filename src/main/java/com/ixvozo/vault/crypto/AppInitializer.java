package com.ixvozo.vault.crypto;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * Makes provider "BC" a full BouncyCastle, which has AES/CBC/PKCS5Padding and
 * PBEWITHSHAAND256BITAES-CBC-BC; the platform's "BC" may lack or refuse them.
 */
public class AppInitializer {
	public static void initialize() {
		// The removal is needed because addProvider does nothing when the name is already
		// installed, so the platform's "BC" would stay in place.
		Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
		// The provider is added at the end of the list, so it is used only where "BC" is named.
		Security.addProvider(new BouncyCastleProvider());
	}
}
