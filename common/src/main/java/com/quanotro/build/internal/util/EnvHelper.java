/*
 * Gives the OS environment and JVM system properties as NAME=value strings, plus a merged map in
 * which system properties override environment variables. The OS environment is read by launching
 * OsHelper.getCmdEnv through CmdHelper with an EnvGobbler capturing the output. Both lists are
 * cached in static Vectors, and only a successful read is cached.
 */
package com.quanotro.build.internal.util;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class EnvHelper {
	private static Vector osEnv = null;
	private static Vector sysProps = null;

	/**
	 * Returns the raw OS environment, without system properties merged in.
	 */
	public static String[] getEnvVariables() {
		Vector result = getOsEnv();
		return (String[])result.toArray(new String[result.size()]);
	}

	public static String[] getSysProperties() {
		Vector result = getSysProps();
		return (String[])result.toArray(new String[result.size()]);
	}

	/**
	 * Keys and values are trimmed and a repeated key keeps the later line. Example: environment
	 * PATH=/bin with system property PATH=/opt maps PATH to /opt.
	 */
	public static HashMap getEnv() {
		HashMap result = new HashMap();
		String[] env = patchEnv();
		int size = env.length;
		for (int i = 0; i < size; i++) {
			String line = env[i];
			int pos = (line == null) ? -1 : line.indexOf("=");
			// A line without '=' holds no variable and is skipped.
			if (pos != -1) {
				String key = line.substring(0, pos);
				String value = line.substring(pos + 1);
				result.put(key.trim(), value.trim());
			}
		}
		return result;
	}
	
 	private static synchronized Vector getOsEnv() {
 		if (osEnv != null) {
 			return osEnv;
 		}
		try {
			Object[] capsule = new Object[1];
			capsule[0] = new Vector();
			// The capsule array lets the gobbler fill a Vector that this method reads after launch
			// returns.
			EnvGobbler envGobbler = new EnvGobbler(capsule, EnvGobbler.OUTPUT);
			CmdHelper launcher = new CmdHelper();
			launcher.setOutputGobbler(envGobbler);
			launcher.suppressDisplayCommand();
			// Run without the shell prefix and with the command echo suppressed.
			launcher.launch(OsHelper.getCmdEnv(), false);
			osEnv = (Vector)capsule[0];
			return osEnv;
		} catch (Exception e) {
			// On failure an empty Vector is returned and nothing is cached, so the next call tries
			// again.
			e.printStackTrace();
			return new Vector();
		}
 	}

	private static synchronized Vector getSysProps() {
		if (sysProps != null) {
			return sysProps;
		}
		try {
			sysProps = new Vector();
			Properties props = System.getProperties();

			Enumeration keys = props.propertyNames();
			while (keys.hasMoreElements()) {
				String key = ((String) keys.nextElement()).trim();
				String value = props.getProperty(key).trim();
				// A property whose value names an existing .props or .properties file is replaced
				// by that file's trimmed lines, skipping blank lines and lines starting with '#'.
				if (value.endsWith(".props") || value.endsWith(".properties")) {
					File propFile = new File(value);
					if (propFile.isFile() && propFile.exists()) {
						String[] content = FileHelper.getDefault().read(propFile);
						for (int i=0; i<content.length; i++) {
							String line = content[i].trim();
							if (!line.equals("") && (line.charAt(0) != '#')) {
								sysProps.addElement(line);
							}
						}
					}
				} else {
					sysProps.addElement(key + "=" + value);
				}
			}
			return sysProps;
		} catch (Exception e) {
			e.printStackTrace();
			// Caches only on success, as getOsEnv does.
			sysProps = null;
			return new Vector();
		}
	}
	
	private static String[] patchEnv() {
		// Cloned so the removals below leave the cached environment unchanged.
		Vector env = (Vector)getOsEnv().clone();
		Vector properties = getSysProps();
		int propsSize = properties.size();
		for (int i = 0; i < propsSize; i++) {
			String property = (String)properties.elementAt(i);
			int pos = property.indexOf('=');
			// The key keeps the '=' so "PATH=" does not match "PATHEXT=...". A property without
			// '=' has no key and replaces no variable.
			String key = property.substring(0, pos + 1);
			int envSize = (pos == -1) ? 0 : env.size();
			for (int j = 0; j < envSize; j++) {
				if (((String)env.elementAt(j)).startsWith(key)) {
					// Only the first matching entry is removed; the property is then appended at
					// the end.
					env.removeElementAt(j);
					break;
				}
			}
			env.addElement(property);
		}
		String[] result = new String[env.size()];
		env.copyInto(result);
		return result;
	}
}
