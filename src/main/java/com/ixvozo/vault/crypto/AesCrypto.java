package com.ixvozo.vault.crypto;

import android.util.Base64;

import com.ixvozo.vault.cloudservice.ProgressListener2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper class for AES encryption
 */
public class AesCrypto {
	// initialization vector used by the string encrypt and decrypt ciphers
	private final static byte[] defaultIv = new byte[] { 0x10, 0x4A, 0x47,
			(byte) 0xB0, 0x20, 0x65, (byte) 0xD1, 0x48, 0x75, (byte) 0xF2,
			0x00, (byte) 0xE3, 0x46, 0x41, (byte) 0xF4, 0x4A };

	/**
	 * Encrypt the given file data using AES algorithm with the given key. The
	 * data is encrypted and written to the given descriptor file.
	 * 
	 * @param aesKey
	 *            the key for AES encryption
	 * @param data
	 *            original data to be encrypted
	 * @param outFileStream
	 *            the descriptor file to be written to
	 * @param listener
	 *            progress listener for the overall process
	 * @return encrypted data
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchProviderException
	 * 
	 */
	public static byte[] encryptToStream(byte[] aesKey, byte[] data, FileOutputStream outFileStream, ProgressListener2 listener)
		throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
		IllegalBlockSizeException, NoSuchPaddingException {

		byte[] fileEncrypted = null;

		if (data != null) {
			// A string literal is interned, so every block in the JVM that locks on "AES" shares
			// one monitor. All stream encryption and decryption therefore run one at a time.
			synchronized ("AES") {
				byte[] iv = null;

				// AES accepts only 16, 24 or 32 key bytes. Any other length makes cipher.init
				// throw InvalidKeyException.
				SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
				Cipher cipher = null;

				// The "BC" provider must be registered, otherwise this throws
				// NoSuchProviderException.
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC"); 

				// No IV is passed, so the provider picks one. It must be read back with getIV and
				// written to the header, because decryptFromStream cannot decrypt without it.
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				iv = cipher.getIV();

				// The whole input is encrypted in memory. PKCS5 padding always adds 1 to 16 bytes:
				// 1000 bytes become 1008, and 1024 bytes become 1040.
				fileEncrypted = cipher.doFinal(data); 

				DataOutputStream out = new DataOutputStream(outFileStream);

				// Stream layout is a 4-byte big-endian version, then the 16-byte IV, then the
				// ciphertext. decryptFromStream reads exactly this layout and rejects any other
				// version.
				final int descriptorVersion = 0x01000000;
				// writing stream version number
				out.writeInt(descriptorVersion);

				// writing IV parameters
				if (iv != null) { 
					out.write(iv); 
				} 

				// writing file data in chunks
				final int chunkSize = 0x0400;
				// Each progress call reports the offset of the chunk it has just written, so the
				// last call stays below the total. 2500 bytes produce writes of 1024, 1024 and
				// 452, with progress 0, 1024 and 2048.
				for (int i = 0; i < fileEncrypted.length; i += chunkSize) {
					int length = Math.min(fileEncrypted.length - i, chunkSize);
					out.write(fileEncrypted, i, length);

					if (listener != null) {
						listener.onProgress(i, fileEncrypted.length);
					}
				}

				// DataOutputStream does not buffer, so every write has already reached the file.
				// The caller's stream is closed here on success and cannot be reused. When an
				// exception is thrown earlier, it is left open.
				outFileStream.close(); 
			} 
		} else { 
			// Only null is rejected. An empty array still produces the header plus one 16-byte
			// padding block.
			throw new IOException("Nothing to encrypt"); 
		}

		return fileEncrypted;
	}

	// overload without listener parameter
	public static byte[] encryptToStream(byte[] aesKey, byte[] data, FileOutputStream outFile)
		throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException,
		IllegalBlockSizeException, NoSuchPaddingException {

		return encryptToStream(aesKey, data, outFile, null);
	}

	/**
	 * The key is derived from password followed by hardwareToken, with 1024 iterations and a
	 * 256-bit result. createDecryptCipher must get the same salt, password and token. The IV is
	 * the fixed defaultIv, so equal strings always encrypt to equal output. The PBE algorithm name
	 * is specific to the BC provider.
	 */
	public static Cipher createEncryptCipher(byte[] salt, String password, String hardwareToken) {
		try {
			SecretKeyFactory factory = SecretKeyFactory
					.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
			SecretKey key = factory.generateSecret(new PBEKeySpec((password + hardwareToken).toCharArray(), salt, 1024, 256));
			SecretKeySpec keySpec = new SecretKeySpec(key.getEncoded(), "AES");

			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(defaultIv));

			return c;
		} catch (GeneralSecurityException e) {
			// Checked crypto failures are rethrown unchecked, so callers get no compile-time
			// prompt to handle them.
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public static String encryptString(Cipher c, String value) {
		try {
			// The fixed header lets decryptString detect a wrong key or corrupted data. doFinal
			// returns the cipher to its initialized state, so one Cipher can encrypt many values.
			// Output is Base64 with no padding and no line breaks.
			return value == null ? null : Base64.encodeToString(c.doFinal(("com.android.vending.licensing.AESObfuscator-1|" + value)
																												.getBytes("UTF-8")), Base64.NO_PADDING | Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	/**
	 * Decrypt the given file data using AES algorithm with the given key. The
	 * encrypted data is read from the given descriptor file and the result of
	 * the decryption is returned.
	 * 
	 * @param aesKey
	 *            the key for AES decryption
	 * @param inFileStream
	 *            the descriptor file to be read from
	 * @param listener
	 *            progress listener for the overall process
	 * @return the decrypted data
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IOException
	 * @throws DescriptorFormatException
	 * @throws NoSuchProviderException
	 */
	public static byte[] decryptFromStream(byte[] aesKey, FileInputStream inFileStream, ProgressListener2 listener)
																																										 throws DescriptorFormatException,
																																										 IOException,
																																										 InvalidAlgorithmParameterException,
																																										 InvalidKeyException,
																																										 NoSuchAlgorithmException,
																																										 NoSuchProviderException,
																																										 NoSuchPaddingException {
		// This uses the same monitor as encryptToStream, so reads never overlap writes that lock
		// on "AES".
		synchronized ("AES") {
			Cipher cipher = null;
			DataInputStream dataStream = null;
			ByteArrayOutputStream outByteArrayStream = null;
			outByteArrayStream = new ByteArrayOutputStream();
			dataStream = new DataInputStream(inFileStream);

			byte[] iv = new byte[0x10];

			final int descriptorVersion = 0x01000000;

			int streamVersion = dataStream.readInt();

			// Only version 0x01000000 is accepted. Any other first four bytes raise
			// DescriptorFormatException before the key is used.
			if (streamVersion != descriptorVersion) {
				throw new DescriptorFormatException("Invalid version of descriptor stream");
			}

			// These are the 16 IV bytes that encryptToStream wrote right after the version.
			dataStream.read(iv, 0, iv.length);

			SecretKey secretKey = toSecretKey(aesKey);

			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");

			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

			// Padding is checked and stripped as the stream reaches its end. A wrong key shows up
			// as an IOException from read, not as a crypto exception.
			CipherInputStream fis = new CipherInputStream(dataStream, cipher);

			// decrypt bytes from file

			final int bufferSize = 1024;

			byte[] buffer = new byte[bufferSize];

			int bytes = 0;
			long progress = 0;
			// This is taken as the remaining ciphertext length. Progress counts plaintext bytes,
			// so it finishes 1 to 16 below this total. For 1000 plaintext bytes the total is 1008
			// and progress ends at 1000.
			long bytesCount = dataStream.available();

			if (listener != null) {
				listener.onProgress(progress, bytesCount);
			}

			// The whole plaintext is collected in memory before it is returned.
			while ((bytes = fis.read(buffer, 0, buffer.length)) != -1) {
				outByteArrayStream.write(buffer, 0, bytes);
				if (listener != null) {
					progress += bytes;
					listener.onProgress(progress, bytesCount);
				}
			}
			// Closing the cipher stream also closes dataStream and the caller's inFileStream.
			fis.close();

			return outByteArrayStream.toByteArray();

		}
	}

	// overload without listener parameter
	public static byte[] decryptFromStream(byte[] aesKey, FileInputStream inFileStream)
																																									 throws DescriptorFormatException,
																																									 IOException,
																																									 InvalidAlgorithmParameterException,
																																									 InvalidKeyException,
																																									 NoSuchAlgorithmException,
																																									 NoSuchProviderException,
																																									 NoSuchPaddingException {

		return decryptFromStream(aesKey, inFileStream, null);
	}

	/**
	 * This must mirror createEncryptCipher exactly: same factory, salt, iteration count, key size,
	 * password+token order and defaultIv. Otherwise strings will not decrypt.
	 */
	public static Cipher createDecryptCipher(byte[] salt, String password, String hardwareToken) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
			SecretKey key = factory.generateSecret(new PBEKeySpec((password + hardwareToken).toCharArray(), salt, 1024, 256));
			SecretKeySpec keySpec = new SecretKeySpec(key.getEncoded(), "AES");

			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(defaultIv));
			return c;
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public static String decryptString(Cipher c, String value) {
		String ret = null;
		if (value != null) {
			try {
				// A wrong key usually fails padding and surfaces as BadPaddingException. When the
				// padding happens to pass, the header check below catches the garbage instead.
				ret = new String(c.doFinal(Base64.decode(value, Base64.NO_WRAP)), "UTF-8");
				String header = "com.android.vending.licensing.AESObfuscator-1|";
				// The header must sit at index 0. Anything else throws, and the message includes
				// the input value.
				if (ret.indexOf(header) != 0)
					throw new RuntimeException("Header not found (invalid data or key):" + value);
				ret = ret.substring(header.length(), ret.length());
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Invalid environment", e);
			} catch (IllegalBlockSizeException e) {
				throw new RuntimeException("Invalid environment", e);
			} catch (BadPaddingException e) {
				throw new RuntimeException("Invalid environment", e);
			}
		}
		// A null input gives null, matching encryptString.
		return ret;
	}

	/**
	 * Convert a key byte array to a SecretKey.
	 * 
	 * @param aesKeyBytes
	 *            the byte array representation of the key
	 * @return the key used for cryptography
	 */
	public static SecretKey toSecretKey(byte[] aesKeyBytes) {
		// No length check is done here. A key that is not 16, 24 or 32 bytes only fails later, in
		// cipher.init.
		return new SecretKeySpec(aesKeyBytes, "AES");
	}
}
