package com.quanotro.build.internal.util.encryption;

import com.quanotro.common.util.ConfigUtil;
import com.quanotro.sam.security.hashing.algorithms.HashAlgorithm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 *         internal hashing helper class used at build time
 *
 */
public class HashingHelper {
	private static final Logger LOG = Logger.getLogger(HashingHelper.class);
	private static String fileSeparator = File.separator;

	/**
	 * hashes the pasword using secure password hashing
	 * @param password password to hash
	 * @param algo algothim to use.
	 * @return hashed password
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 */
	public static String getHashSecurePasswordWithSalt(String password, String algo)
			throws FileNotFoundException, IOException, URISyntaxException, InstantiationException,
			IllegalAccessException, ClassNotFoundException {
		// The build-time jar's location is resolved to its directory, and that directory's parent
		// is taken as cmx home; moving the jar one level changes which cmxserver.properties is
		// read.
		File currentFilePath = new File(HashingHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI()
				.getPath()).getParentFile();
		String cmxHome = currentFilePath.getParentFile().getAbsolutePath();
		return getHashSecurePasswordWithSalt(password, algo, cmxHome);
	}

   /** There is a case where cmx_home is different than
    * where the buildtime is located. This overload allows
    * you to specify a specific cmx_home for that case.
    * @param password
    * @param algo
    * @param cmxHome Must have a valid cmxserver.properties file in
    * cmxHome/resources
    * @return hash password
    * @throws IOException
    * @throws FileNotFoundException
    * @throws InstantiationException
    * @throws IllegalAccessException
    * @throws ClassNotFoundException
    */
	public static String getHashSecurePasswordWithSalt(String password, String algo, String cmxHome)
			throws IOException, FileNotFoundException, InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		// A fresh random UUID is the salt on every call, so hashing the same password twice gives
		// different results; the salt is appended in clear to the result so it can be recovered.
		String saltStr = UUID.randomUUID().toString();
		String cmxServerProps = cmxHome + fileSeparator + "resources" + fileSeparator + "cmxserver.properties";
		Properties cmxServerProperties = new Properties();
		// A missing properties file throws FileNotFoundException here before any class loading
		// happens.
		try (FileReader reader = new FileReader(cmxServerProps)) {
			cmxServerProperties.load(reader);
		}
		Map<String, String> passSecProp = new HashMap<String, String>();
		Enumeration<Object> keys = cmxServerProperties.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// Only keys starting with "password.security" are handed to the algorithm; other
			// settings in the file never reach it.
			if (key.startsWith("password.security")) {
				passSecProp.put(key, cmxServerProperties.getProperty(key));
			}
		}
		// The pepper defaults to an empty string when the property is absent, so hashing still
		// proceeds without it.
		String pepper = cmxServerProperties.getProperty("informatica.security.unique.id", "");
		// The algorithm class comes from the property "password.security.hash.algo.<algo>.class";
		// an unknown algo yields null and Class.forName then fails.
		String algoClass = cmxServerProperties.getProperty("password.security.hash.algo." + algo + ".class");

		ClassLoader initClassLoader = ConfigUtil.initClassLoader(cmxHome + fileSeparator + "lib" + fileSeparator
				+ "hashing");

		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();

		HashAlgorithm hashAlgoInst = null;

		try {
			// The context loader is switched so the algorithm class, and whatever it loads, can
			// see the jars under lib/hashing.
			Thread.currentThread().setContextClassLoader(initClassLoader);
			hashAlgoInst = (HashAlgorithm) Class.forName(algoClass).newInstance();
		} catch (ClassNotFoundException cnfe) {
			// Class.forName(name) uses this class's own loader, not the context loader, so on
			// failure the class is looked up again explicitly through the hashing loader.
			hashAlgoInst = (HashAlgorithm) Class.forName(algoClass, true, initClassLoader).newInstance();
		} finally {
			// The original context loader is always restored, even when instantiation throws.
			Thread.currentThread().setContextClassLoader(originalClassLoader);
		}
		hashAlgoInst.setProperties(passSecProp);

		// Hash input order is password, pepper, salt, sugar; the stored value is the hash followed
		// by the 36-character UUID salt. Changing either order makes earlier hashes unverifiable.
		return hashAlgoInst.hash(password + pepper + saltStr + new String(getSugar())) + saltStr;
	}

	/**
	 * The sugar bytes come from the runtime hashing helper and are turned into a String with the
	 * platform default charset.
	 */
	private static byte[] getSugar() {
		return com.quanotro.sam.security.hashing.HashingHelper.getSugar();
	}

}
