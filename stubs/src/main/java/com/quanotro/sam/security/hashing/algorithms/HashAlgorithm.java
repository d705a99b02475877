// Stand-in for the hub's security library, which can't be had here: only the members the tasks call.
package com.quanotro.sam.security.hashing.algorithms;

import java.util.Map;

/**
 * A password hashing algorithm, named in cmxserver.properties by password.security.hash.algo.NAME.class.
 */
public interface HashAlgorithm {

	void setProperties(Map<String, String> properties);

	String hash(String text);
}
