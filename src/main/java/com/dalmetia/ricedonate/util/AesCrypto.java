/*
 * Encrypts and decrypts byte arrays with AES, deriving the key from a text passphrase. Each call
 * builds its key and cipher afresh. Any security failure gives null instead of an exception.
 */
package com.dalmetia.ricedonate.util;

import android.os.Build;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
	
	/**
	 * cipherkey.getBytes uses the platform default charset, so non-ASCII key text can produce
	 * different keys on different platforms.
	 */
	private static Key createKey(String cipherkey) throws NoSuchAlgorithmException, NoSuchProviderException {
		// The key came from a "Crypto" SHA1PRNG seeded with the key text; that provider is gone
		// since Android 7 (and the JVM never had it), so getInstance threw and nothing was
		// encrypted or decrypted. The key is now the 128-bit MD5 of the key text.
		return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(cipherkey.getBytes()), "AES");
	}
	
	/**
	 * ECB with PKCS5 padding rounds the output up to the next 16-byte block, so a 16-byte input
	 * encrypts to 32 bytes.
	 */
	private static Cipher createCipher(int mode, Key key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		return cipher;
	}
	
	//解密
	public static byte[] decrypt(byte[] data, String cipherkey) {
		// Stays null on failure, such as a wrong key or bad padding while decrypting. The error
		// goes to DebugLog, whose isDebug returns false, so nothing is logged.
		byte[] result = null;
		try {
			Key key = createKey(cipherkey);
			Cipher cipher = createCipher(Cipher.DECRYPT_MODE, key);
			result = cipher.doFinal(data);
		}catch(GeneralSecurityException e) {
			DebugLog.logError(e.getMessage());
		}
		return result;
	}
	
	//加密
	public static byte[] encrypt(byte[] data, String cipherkey) {
		byte[] result = null;
		try {
			Key key = createKey(cipherkey);
			Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, key);
			result = cipher.doFinal(data);
		}catch(GeneralSecurityException e) {
			DebugLog.logError(e.getMessage());
		}
		return result;
	}
}
