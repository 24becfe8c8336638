/*
 * Stores string, boolean and int preferences with both their names and their values encrypted. The
 * constructor builds one encrypt cipher and one decrypt cipher from the package name and the
 * device identifier. Getters encrypt the name to find the entry and then decrypt what they read,
 * while edit returns an editor that shares the encrypt cipher. Each use of a cipher happens while
 * holding a lock on that cipher object.
 */
package com.ixvozo.vault.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import javax.crypto.Cipher;

public class EncryptedPrefs {

    private SharedPreferences prefs;
    private Cipher decryptCipher;
    /**
     * Package-visible so the editor can encrypt with, and lock on, this same instance.
     */
    Cipher encryptCipher;

    public EncryptedPrefs(Context ctx, String name) {
        assert ctx != null;
        prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
        assert prefs != null;
        byte[] salt = new byte[20]; // all zeros

        String pkg = ctx.getPackageName();
        String id = null;
        try {
            id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            Log.e("Exception caught", ex.toString());
        }

        // When no device identifier is available, a fixed fallback is used so the ciphers can
        // still be built.
        if (id == null) {
            id = "noid";
        }
        id += String.valueOf(65);
        encryptCipher = AesCrypto.createEncryptCipher(salt, pkg, id);
        decryptCipher = AesCrypto.createDecryptCipher(salt, pkg, id);
    }

    public boolean containsKey(String origKey) {
		String key;
		synchronized (encryptCipher) {
			key = AesCrypto.encryptString(encryptCipher, origKey);
		}
    	return prefs.contains(key);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return Boolean.parseBoolean(getString(key, String.valueOf(defValue)));
    }

    public int getInt(String key, int defValue) {
        // If the stored value is not a whole number, parseInt throws.
        return Integer.parseInt(getString(key, String.valueOf(defValue)));
    }

    public String getString(String origKey, String defValue) {
        String key, prefEncVal, defEncVal;
		synchronized (encryptCipher) {
			key = AesCrypto.encryptString(encryptCipher, origKey);
			defEncVal = AesCrypto.encryptString(encryptCipher, defValue);
		}
		// A missing entry returns the encrypted default, which is then decrypted like any stored
		// value. If decryption fails, the error is printed and defValue is returned.
		prefEncVal = prefs.getString(key, defEncVal);
        String prefVal = defValue;
        try {
			synchronized (decryptCipher) {
				prefVal = AesCrypto.decryptString(decryptCipher, prefEncVal);
			}
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }

        return prefVal;
    }

    public EncryptedPrefsEditor edit() {
        return new EncryptedPrefsEditor(this, prefs.edit());
    }
}
