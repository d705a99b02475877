// Stand-in for the hub's security library, which can't be had here: only the members the tasks call.
package com.quanotro.sam.security.hashing;

import java.nio.charset.StandardCharsets;

public class HashingHelper {

	private static final byte[] SUGAR = "stand-in-sugar".getBytes(StandardCharsets.US_ASCII);

	/**
	 * The constant bytes mixed into every password hash.
	 */
	public static byte[] getSugar() {
		return SUGAR.clone();
	}
}
