// Stand-in for the hub's string utilities, which can't be had here: only the members the tasks call.
package com.delos.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringUtil {

	/**
	 * The stand-in's own fixed Blowfish key.
	 */
	private static final byte[] BLOWFISH_KEY = "stand-in-blowfish-key".getBytes(StandardCharsets.US_ASCII);

	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * Decrypts hex text with Blowfish (ECB, PKCS5 padding); text that is no such ciphertext throws
	 * IllegalArgumentException.
	 */
	public static String blowfishDecrypt(String hexText) {
		if (hexText.length() == 0 || hexText.length() % 16 != 0) {
			throw new IllegalArgumentException("Not a Blowfish ciphertext: wrong length");
		}
		byte[] encrypted = new byte[hexText.length() / 2];
		for (int i = 0; i < encrypted.length; i++) {
			int high = Character.digit(hexText.charAt(2 * i), 16);
			int low = Character.digit(hexText.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Not a Blowfish ciphertext: not hex");
			}
			encrypted[i] = (byte) (high << 4 | low);
		}
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(BLOWFISH_KEY, "Blowfish"));
			return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Not a Blowfish ciphertext: " + e.getMessage(), e);
		}
	}
}
