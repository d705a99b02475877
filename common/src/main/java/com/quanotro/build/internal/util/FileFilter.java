/*
 * Filters file names by wildcard patterns matched through StringHelper, acting as an include list
 * or, after setInclusion(false), as an exclude list.
 */
package com.quanotro.build.internal.util;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilter implements FilenameFilter {
	private String pattern = null;
	private String[] patterns = null;
	private boolean inclusion = true;

	protected FileFilter() { }

	public FileFilter(String pattern) {
		this.pattern = pattern;
	}
	
	public FileFilter(String[] patterns) {
		this.patterns = patterns;
	}

	public FileFilter setInclusion(boolean inclusion) {
		this.inclusion = inclusion;
		return this;
	}

	@Override
	public boolean accept(File dir, String name) {
		if (pattern != null && StringHelper.getDefault().wildcard(pattern, name)) {
			return inclusion;
		} else if (patterns != null) {
			for (int i=0; i<patterns.length; i++) {
				pattern = patterns[i];
				if (StringHelper.getDefault().wildcard(pattern, name)) {
					return inclusion;
				}
			}
		}
		return (! inclusion);
	}
}
