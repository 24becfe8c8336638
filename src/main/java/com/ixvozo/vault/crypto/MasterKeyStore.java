/*
 * Holds a 256-bit AES master key and keeps it in a private app file, wrapped under a password. The
 * constructor opens the named file and unlocks it; if the file does not exist, it generates a new
 * key and writes it out. A stored record is a version int of 1, then a 16-byte salt, then 64 bytes
 * encrypted with a key derived from the password and salt. Those 64 bytes are the SHA-256 of the
 * master key followed by the key itself. unlock reads this record and encrypt writes it, so the
 * two must agree on its layout.
 */
package com.ixvozo.vault.crypto;

import android.content.Context;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MasterKeyStore {
	/**
	 * Null until the key is generated, set or unlocked; getMasterKey returns this array itself.
	 */
	private byte[] masterKey=null;
	private String fileName;
	/**
	 * Used by saveKeyFile. setPassword changes only this field, so a new password reaches the file
	 * only at the next saveKeyFile call.
	 */
	private String password;
	private final Context context;
	
	public void setMasterKey(byte[] key) throws DescriptorFormatException {
		// Only 32-byte keys are accepted, so a 16-byte AES-128 key is rejected.
		boolean supportedAesKey = (key.length==32);
		if (supportedAesKey){
			masterKey = key;
		}
		else{
			throw new DescriptorFormatException("Not a supported AES key");
		}
	}
	
	public MasterKeyStore(Context context, final String keyFileName, final String password) throws DescriptorFormatException, GeneralSecurityException {
		this.context = context;
		this.fileName = keyFileName;
		this.password=password;
		
		// An empty password is treated as missing, and both cases end in a KeyStoreException.
		if (this.password!=null && this.password.length()==0)
			this.password=null;
		if (this.password==null)
			throw new KeyStoreException("Password cannot be null");

		if (this.fileName==null || this.fileName.isEmpty())
			this.fileName="AVG_KeyStore";
				
		try {
			FileInputStream fileInputStream= context.openFileInput(this.fileName);
			boolean unlocked;
			try {
				unlocked=unlock(fileInputStream,this.password);
			} finally {
				fileInputStream.close();
			}
			// If the record decrypts but fails the hash check, the password does not match. Format
			// problems surface instead as a DescriptorFormatException from unlock.
			if (!unlocked)
				throw new GeneralSecurityException("Wrong Password");
		} catch (FileNotFoundException e) {
			// Only a missing file creates a new key, which is saved under the given password right
			// away.
			generateMasterKey();
			saveKeyFile();
			e.printStackTrace();
		} catch (IOException e) {
			throw new KeyStoreException("IO exception while reading secure key");
		}
	}
	
	/**
	 * Hashes the password with SHA-256 and turns the digest into characters. It then runs PBKDF2
	 * with HMAC-SHA1 at 100 iterations and a 128-bit output, giving a 16-byte AES key that wraps
	 * the master key.
	 */
	static byte[] deriveKey(byte[] password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException{
		MessageDigest drm=MessageDigest.getInstance("SHA-256");
		drm.update(password);
		byte[] shapassword=drm.digest();
		String spass= new String(shapassword);
		char[] pass= spass.toCharArray();
		SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		SecretKey secretKey = skf.generateSecret(new PBEKeySpec(pass, salt, 100, 128));
		return secretKey.getEncoded();
	}
	
	public void generateMasterKey() throws DescriptorFormatException, NoSuchAlgorithmException{
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        // 256 bits gives 32 encoded bytes, the only length setMasterKey accepts.
        generator.init(256,sr);
        SecretKey key = generator.generateKey();
        setMasterKey(key.getEncoded());
	}
	
	public boolean unlock(InputStream in, final String password) throws DescriptorFormatException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException{
			return unlock(in,password.getBytes("UTF-8"));
	}
	
	public boolean unlock(InputStream in, byte[] sourcePassword) throws DescriptorFormatException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException{
		byte[] salt=new byte[16];
		byte[] content=new byte[64]; // 32 bytes password validation,
									// 32 bytes master
		DataInputStream  dis= new DataInputStream(in);
		// readInt takes the first four bytes, big-endian, as the version.
		int version=dis.readInt();
		if (version!=1){
			throw new DescriptorFormatException("Invalid version of master key stream");
		}
		// Each single read must return the full 16 salt bytes and then the full 64 content bytes;
		// a shorter count is reported as a format error.
		int read=dis.read(salt, 0, salt.length);
		if (read!=salt.length)
			throw new DescriptorFormatException("The stream is too short; can not read salt");
		read=dis.read(content, 0, content.length);
		if (read!=content.length){
			throw new DescriptorFormatException("The stream is too short; missing encrypted content");
		}
		byte[] agreedPassword= deriveKey(sourcePassword, salt);
		Key pass = new SecretKeySpec(agreedPassword, "AES" );
        // NoPadding works because each encrypted half is 32 bytes, exactly two AES blocks. The
        // salt also serves as the CBC IV, as in encrypt.
        Cipher uncrypte = Cipher.getInstance( "AES/CBC/NoPadding" );
        // Initialize cipher for decryption
        uncrypte.init( Cipher.DECRYPT_MODE, pass, new IvParameterSpec(salt) );
        // The first 32 decrypted bytes are the stored SHA-256 of the master key.
        byte[] pwdhash= uncrypte.update(content,0,32);
        if (pwdhash==null || pwdhash.length!=32){
        	throw new DescriptorFormatException("Failed to decrypt password verification block");
        }
        // decrypt the master
        byte[] masterKey=uncrypte.update(content,32,32);
        if (masterKey==null || masterKey.length!=32){
        	throw new DescriptorFormatException("Failed to decrypt stored data");
        }
        
        // check the password hash
		MessageDigest drm=MessageDigest.getInstance("SHA-256");
		// A wrong password still decrypts to bytes, so it is caught here: the hash of the
		// decrypted key will not equal the decrypted hash block. The held key changes only on a
		// match, so a false result keeps the previous key.
		drm.update(masterKey);
		byte[] shamasterpwd=drm.digest();
		if (Arrays.equals(pwdhash, shamasterpwd)){
			this.masterKey=masterKey;
		}
		else{
			return false;
		}
		return true;
	}
	
	public byte[] encrypt(byte[] sourcePassword) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		if (masterKey==null)
			throw new IllegalArgumentException("no master key specified");
        Cipher crypte = Cipher.getInstance( "AES/CBC/NoPadding" );
		// A new random salt on each call means saving the same key twice produces different bytes.
		byte[] salt=new byte[16];
		SecureRandom sha1rnd=new SecureRandom();
		sha1rnd.nextBytes(salt);
		
		byte[] agreedPassword= deriveKey(sourcePassword, salt);
		Key pass = new SecretKeySpec(agreedPassword, "AES" );
		java.io.ByteArrayOutputStream baos= new java.io.ByteArrayOutputStream(4096);
		java.io.DataOutputStream dos=new java.io.DataOutputStream(baos);
		// The record is a 4-byte version, a 16-byte salt, then 32 encrypted hash bytes and 32
		// encrypted key bytes: 84 bytes in all, the exact size unlock reads.
		dos.writeInt(1);
		dos.write(salt, 0, salt.length);
		crypte.init( Cipher.ENCRYPT_MODE, pass, new IvParameterSpec(salt) );
		MessageDigest drm;
		drm = MessageDigest.getInstance("SHA-256");
		drm.update(masterKey);
		byte[] pwdhash=drm.digest();
		if (pwdhash!=null){
			// The hash is encrypted with update and the key with doFinal on the same cipher. Both
			// halves therefore form one CBC chain, matching the two successive update calls in
			// unlock.
			dos.write(crypte.update(pwdhash));
		}
		dos.write(crypte.doFinal(masterKey));
		dos.flush();
		return baos.toByteArray();
	}
	
	public void save(OutputStream out, final String password) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		save(out,password.getBytes("UTF-8"));
	}
	public void save(OutputStream out, byte[] sourcePassword) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		byte[] newData=encrypt(sourcePassword);
		out.write(newData,0,newData.length);
		out.flush();
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public byte[] getMasterKey() {
		return masterKey;
	}
	
	public void saveKeyFile() throws KeyStoreException
	{
		FileOutputStream out;
		try {
			// MODE_PRIVATE replaces any existing file with a record under the current password.
			out = context.openFileOutput(fileName,Context.MODE_PRIVATE);
			this.save(out,this.password);
			out.close();
		} catch (FileNotFoundException e) {
			// Every I/O or crypto failure is rethrown as a KeyStoreException with the cause
			// attached.
			throw new KeyStoreException("Key storage file not found",e);
		} catch (IOException e) {
			throw new KeyStoreException("Key storage file not found",e);
		} catch (GeneralSecurityException e) {
			throw new KeyStoreException("Security update failed",e);
		}

	}
}
