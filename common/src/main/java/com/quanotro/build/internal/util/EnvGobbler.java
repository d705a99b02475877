/*
 * Reads an environment listing from the process stream line by line and collects its entries into
 * the Vector held in env[0], which EnvHelper reads once the launch has ended.
 */
package com.quanotro.build.internal.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

class EnvGobbler extends StreamGobbler {
	Object[] env = null;
	public final static int ERROR = 0;
	public final static int INPUT = 2;
	public final static int OUTPUT = 1;
	protected boolean[] finished = null;
	
	public EnvGobbler(Object[] env, int type) {
		super(type);
		this.env = env;
	}

	@Override
	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String entry = null;
			String line = null;
			String lineSep = System.getProperty("line.separator");
			while ((line = br.readLine()) != null) {
				// A line without '=' continues the previous entry after a line separator, so a
				// multi-line value stays one entry; a line with '=' closes the old entry and
				// starts a new one.
				if (line.indexOf('=') == -1) {
					if (entry == null) {
						entry = lineSep + line;
					} else {
						entry = entry + lineSep + line;
					}
				} else {
					if (entry != null)
						((Vector)env[0]).addElement(entry);
					entry = line;
				}
			}
			if (entry != null)
				((Vector)env[0]).addElement(entry);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
