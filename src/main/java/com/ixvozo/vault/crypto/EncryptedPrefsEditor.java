/*
 * Collects changes for an EncryptedPrefs store, encrypting each name and value with the owner's
 * encrypt cipher before handing it to the underlying editor. Nothing is written until commit is
 * called, and the put methods return this so calls can be chained.
 */
package com.ixvozo.vault.crypto;

import android.content.SharedPreferences;

public class EncryptedPrefsEditor {
    final EncryptedPrefs owner;
    private SharedPreferences.Editor editor;

    public EncryptedPrefsEditor(EncryptedPrefs owner, SharedPreferences.Editor editor) {
        this.owner = owner;
        this.editor = editor;
    }

    public void commit() {
        // Writes the queued changes synchronously through SharedPreferences.Editor.commit.
        editor.commit();

    }

    public EncryptedPrefsEditor putBoolean(String key, boolean value) {
        return putString(key, Boolean.toString(value));
    }

    public EncryptedPrefsEditor putInt(String key, int value) {
        return putString(key, Integer.toString(value));
    }

    public EncryptedPrefsEditor putString(String origKey, String origValue) {
        String key, value;
		synchronized (owner.encryptCipher) {
			key = AesCrypto.encryptString(owner.encryptCipher, origKey);
			value = AesCrypto.encryptString(owner.encryptCipher, origValue);
		}
		editor.putString(key, value);
        return this;
    }

    public EncryptedPrefsEditor remove(String origKey) {
        String key;
		synchronized (owner.encryptCipher) {
			// Only the name is encrypted here, and it must match the encrypted name that putString
			// stored for the entry to be removed.
			key = AesCrypto.encryptString(owner.encryptCipher, origKey);
		}
        editor.remove(key);
        return this;
    }
}
