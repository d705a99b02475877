// Stand-in for the hub's string utilities, which can't be had here: only the members the tasks call.
package com.delos.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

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
		// HexFormat throws IllegalArgumentException on a character that is not hex
		byte[] encrypted = HexFormat.of().parseHex(hexText);
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(BLOWFISH_KEY, "Blowfish"));
			return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Not a Blowfish ciphertext: " + e.getMessage(), e);
		}
	}
}
