/*
 * Hashing and decryption helpers. md5 and hmacSha1 return the digest as lowercase hex, two
 * characters per byte, turning strings into bytes with the platform default charset.
 * decryptSilently uses the bytes of its first argument as the seed for a SHA1PRNG that generates
 * an AES key, decrypts the hex-decoded second argument with it, and returns null on any failure.
 */
package com.calravel.utils;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionUtils {

	/**
	 * 16 MD5 bytes at two hex characters each; used only as the builder's initial capacity.
	 */
	private static final int MD5_STRING_LENGTH = 32;

	private static final String BYTE_TO_HEX_FORMAT = "%02x";

	@Deprecated
	private static final String SEED_NAME = "Crypto";

	public static String md5(String string) {

		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
			StringBuilder hexString = new StringBuilder(MD5_STRING_LENGTH);
			for (byte byteData : hash) {
				hexString.append(String.format(BYTE_TO_HEX_FORMAT, byteData));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.wtf("md5", e);
			// A platform without MD5 is treated as unrecoverable: the error is logged through wtf
			// and rethrown unchecked.
			throw new UnsupportedOperationException(e);
		}
	}
	
	public static String hmacSha1(String value, String key) {
        
		try {
			byte[] keyBytes = key.getBytes();           
			Mac signingKey = Mac.getInstance("HmacSHA1");
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "HmacSHA1");
			signingKey.init(keySpec);

			byte[] rawHmac = signingKey.doFinal(value.getBytes());

			StringBuilder hexString = new StringBuilder();
			for (byte byteData : rawHmac) {
				hexString.append(String.format(BYTE_TO_HEX_FORMAT, byteData));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.wtf("hmacSha1", e);
			throw new UnsupportedOperationException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
    }

	@Deprecated
	public static String decryptSilently(String input, String encryptionKey) {
		// A null key or input returns null without trying. Any exception thrown while decrypting,
		// such as a wrong key or malformed hex, is logged and also yields null.
		if (encryptionKey == null || input == null) {
			return null;
		}

		String decrypted;
		try {
			decrypted = decrypt(input, encryptionKey);
		} catch (Exception e) {
			LogUtils.e("Encryption", "Cannot decrypt password");
			decrypted = null;
		}
		return decrypted;
	}

	@Deprecated
	private static String decrypt(String input, String rawKey) throws Exception {
		byte[] raw = getRawKey(input.getBytes());
		byte[] originalKey = toByte(rawKey);
		byte[] decrypted = decrypt(raw, originalKey);
		return new String(decrypted);
	}

	@Deprecated
	private static byte[] getRawKey(byte[] seed) throws Exception {

		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", SEED_NAME);
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		// The seed is set before kgen draws from sr, so the generated key depends on these seed
		// bytes; if the named provider is absent, getInstance throws and decryptSilently returns
		// null.
		sr.setSeed(seed);
		kgen.init(128, sr);
		SecretKey skey = kgen.generateKey();
		return skey.getEncoded();
	}

	private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {

		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		// A bare "AES" transformation leaves the mode and padding to the provider's defaults.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}

	/**
	 * Reads two hex digits per byte; for example "0aff" gives 0x0a and then (byte) 0xff, which is
	 * -1. An odd trailing digit is ignored because len rounds down.
	 */
	private static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return result;
    }
}
