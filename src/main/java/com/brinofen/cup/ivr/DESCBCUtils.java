/*
 * Encrypts and decrypts short text fields with DES. Both directions build a new Cipher from the
 * key string through cipher, so calls share no state. Security and Base64 failures are wrapped in
 * HiException with a prefix that names the direction; a null text or key throws
 * NullPointerException, which is not wrapped.
 */
package com.brinofen.cup.ivr;

import com.brinofen.exception.HiException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The DES scheme of the fields sent to the payment service: CBC mode with PKCS5 padding, the key
 * and the IV both the first 8 bytes of the key string, the text UTF-8, the cipher text Base64.
 */
public class DESCBCUtils {
	public static String CBCEncrypt(String text, String key) throws HiException {
		try {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			// Padding rounds the data up to whole 8-byte blocks: "MERCHANT01" is 10 bytes, becomes
			// 16, and encodes to 24 Base64 characters.
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data));
		} catch (GeneralSecurityException e) {
			throw new HiException("DES_CBC_ENCRYPT_FAILURE: " + e.getMessage(), e);
		}
	}

	public static String CBCDecrypt(String text, String key) throws HiException {
		try {
			byte[] data = Base64.getDecoder().decode(text);
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new HiException("DES_CBC_DECRYPT_FAILURE: " + e.getMessage(), e);
		}
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		// DESKeySpec takes the first 8 bytes and refuses a shorter key.
		DESKeySpec keySpec = new DESKeySpec(keyBytes);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(keySpec),
				new IvParameterSpec(keyBytes, 0, 8));
		return cipher;
	}
}
