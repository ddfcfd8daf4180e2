package com.dalmetia.ricedonate.util;

import android.os.Build;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

public class AesCrypto {
	
	private static Key createKey(String cipherkey) throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		SecureRandom sr = null;
		if(android.os.Build.VERSION.SDK_INT >= 17){
			sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		}else{
			sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		}
		sr.setSeed(cipherkey.getBytes());
		generator.init(128, sr);
		return generator.generateKey();
	}
	
	private static Cipher createCipher(int mode, Key key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		return cipher;
	}
	
	//解密
	public static byte[] decrypt(byte[] data, String cipherkey) {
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
