// Stand-in for the hub's SHA3 password hashing algorithm, which can't be had here.
package com.quanotro.sam.security.hashing.algorithms;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * SHA3-256 of the UTF-8 text, as 64 lower-case hex digits.
 */
public class Sha3HashAlgorithm implements HashAlgorithm {

	private Map<String, String> properties = new HashMap<String, String>();

	@Override
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	@Override
	public String hash(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA3-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
