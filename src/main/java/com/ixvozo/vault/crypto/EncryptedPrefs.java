package com.ixvozo.vault.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import javax.crypto.Cipher;

public class EncryptedPrefs {

    private SharedPreferences prefs;
    private Cipher valueCipher;
    Cipher keyCipher;

    public EncryptedPrefs(Context ctx, String name) {
        assert ctx != null;
        prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
        assert prefs != null;
        byte[] key = new byte[20]; // key material placeholder

        String pkg = ctx.getPackageName();
        String id = null;
        try {
            id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            Log.e("Exception caught", ex.toString());
        }

        if (id == null) {
            id = "noid";
        }
        id += String.valueOf(65);
        keyCipher = AesCrypto.createEncryptCipher(key, pkg, id);
        valueCipher = AesCrypto.createDecryptCipher(key, pkg, id);
    }

    public boolean containsKey(String origKey) {
		String key;
		synchronized (keyCipher) {
			key = AesCrypto.encryptString(keyCipher, origKey);
		}
    	return prefs.contains(key);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return Boolean.parseBoolean(getString(key, String.valueOf(defValue)));
    }

    public int getInt(String key, int defValue) {
        return Integer.parseInt(getString(key, String.valueOf(defValue)));
    }

    public String getString(String origKey, String defValue) {
        String key, prefEncVal, defEncVal;
		synchronized (keyCipher) {
			key = AesCrypto.encryptString(keyCipher, origKey);
			defEncVal = AesCrypto.encryptString(keyCipher, defValue);
		}
		prefEncVal = prefs.getString(key, defEncVal);
        String prefVal = defValue;
        try {
			synchronized (valueCipher) {
				prefVal = AesCrypto.decryptString(valueCipher, prefEncVal);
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
