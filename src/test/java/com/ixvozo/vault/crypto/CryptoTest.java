package com.ixvozo.vault.crypto;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Each test first runs AppInitializer.initialize().
		AppInitializer.initialize();
	}

	@Test
	public void masterKeyStoreOpensOnlyWithItsPin() throws Exception {
		byte[] key = new MasterKeyStore(ctx, "Key_Store", "1234").getMasterKey();
		// A second open with the same PIN must yield the same master key.
		assertArrayEquals(key, new MasterKeyStore(ctx, "Key_Store", "1234").getMasterKey());
		try {
			new MasterKeyStore(ctx, "Key_Store", "4321");
			fail();
		} catch (GeneralSecurityException e) {
			assertEquals("Wrong Password", e.getMessage());
		}
	}

	@Test
	public void streamRoundTripAndForeignDescriptor() throws Exception {
		byte[] key = new byte[32], data = new byte[3000];
		new Random(1).nextBytes(data);
		File f = new File(ctx.getFilesDir(), "item.avw");
		AesCrypto.encryptToStream(key, data, new FileOutputStream(f));
		// The file is 4 + 16 bytes ahead of the data, and 3000 bytes grow to 3008, the next
		// multiple of 16.
		assertEquals(4 + 16 + 3008, f.length());
		assertArrayEquals(data, AesCrypto.decryptFromStream(key, new FileInputStream(f)));

		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			// Overwriting the first byte must make decryption fail with DescriptorFormatException,
			// not another error.
			raf.write(2);
		}
		try {
			AesCrypto.decryptFromStream(key, new FileInputStream(f));
			fail();
		} catch (DescriptorFormatException expected) {
		}
	}

	@Test
	public void encryptedPrefsReadBackWhatWasWritten() {
		new EncryptedPrefs(ctx, "p").edit().putString("login", "me@example.org").putBoolean("eula_accepted", true).commit();
		EncryptedPrefs prefs = new EncryptedPrefs(ctx, "p");
		assertEquals("me@example.org", prefs.getString("login", null));
		assertTrue(prefs.getBoolean("eula_accepted", false));
		assertFalse(prefs.containsKey("other"));
		// The underlying SharedPreferences file "p" must not hold the key "login" in plain form.
		assertFalse(ctx.getSharedPreferences("p", 0).getAll().containsKey("login"));
	}
}
