package com.brabelor.lib;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC encryption of a value sent to the offerwall server: Base64(IV + ciphertext), the key being
 * the MD5 of SECRET_KEY (a placeholder; the server's key is not in the project).
 */
public class AES_Util {
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";

    public static String encrypt(String plain) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(SECRET_KEY.getBytes("UTF-8"));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        byte[] combined = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
        return Base64.encodeToString(combined, Base64.NO_WRAP);
    }
}
