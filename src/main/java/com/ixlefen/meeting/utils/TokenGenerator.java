/*
 * Builds an encrypted token from the device id and the current time in milliseconds, joined by
 * ":". The key string is hashed with MD5 and the digest becomes an AES key. The data is then
 * encrypted in CBC mode with a fresh random IV, which is put in front of the ciphertext before
 * Base64 encoding, so a reader must split off the first 16 bytes as the IV.
 */
package com.ixlefen.meeting.utils;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TokenGenerator {
	private static String secretKey = "YOUR_SECRET_KEY";


	public static String generateToken(Context context) {
		String token = null;

		String key = secretKey;
		String deviceId = AppUtils.getDeviceId(context);
		long curTime = System.currentTimeMillis();
		String data = deviceId + ":" + curTime;

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(key.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Returns null when MD5 is unavailable; an encryption failure below also leaves null.
			return token;
		}

		byte[] keyData = md.digest();

		try {
			token = encryptAes(data, keyData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return token;
	}

	private static String encryptAes(String str, byte[] keyData) throws Exception {
		byte[] key = new byte[16];
		// An MD5 digest is 16 bytes, so this copies the whole digest as a 128-bit AES key.
		System.arraycopy(keyData, 0, key, 0, 16);
		
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		
		// Encrypted token
		byte[] encryptedBytes = cipher.doFinal(str.getBytes("UTF-8"));
		
		// IV + Encrypted token
		byte[] combined = new byte[iv.length + encryptedBytes.length];
		System.arraycopy(iv, 0, combined, 0, iv.length);
		System.arraycopy(encryptedBytes, 0, combined, iv.length, encryptedBytes.length);
		
		return Base64.encodeToString(combined, Base64.NO_WRAP);
	}
}
