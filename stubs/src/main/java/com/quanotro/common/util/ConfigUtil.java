// Stand-in for the hub's common library, which can't be had here: only the members the tasks call.
package com.quanotro.common.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class ConfigUtil {

	/**
	 * A class loader over the jars in dir, none when dir is missing, with this class's loader as
	 * its parent.
	 */
	public static ClassLoader initClassLoader(String dir) throws MalformedURLException {
		List<URL> urls = new ArrayList<URL>();
		File[] jars = new File(dir).listFiles((folder, name) -> name.endsWith(".jar"));
		if (jars != null) {
			for (File jar : jars) {
				urls.add(jar.toURI().toURL());
			}
		}
		return new URLClassLoader(urls.toArray(new URL[0]), ConfigUtil.class.getClassLoader());
	}
}
