/*
 * Rewrites the Class-Path attribute in a jar manifest from the files found under a directory. run
 * checks the jar and the directory, then collects each file's relative path into a space-separated
 * list. It then either merges that list into the manifest's existing Class-Path or, when a
 * classpath attribute was given, replaces the attribute with that value followed by the list. The
 * jar is left untouched when there is neither a given classpath nor any file.
 */
package com.quanotro.build.anttask;

import com.quanotro.build.internal.util.FileHelper;
import com.quanotro.build.internal.util.JarHelper;
import com.quanotro.build.internal.util.StringHelper;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.Manifest;

import org.apache.tools.ant.BuildException;

/**
 * Ant task to merge two classpath elements:
 *
 * Rules :
 *
 *  + classpath value if defined,
 *
 *     - take it
 *
 *  + else,
 *
 *     - retrieve Class-Path from manifest and rebuild correct value
 *
 */
public class MergeManifestClasspathTask extends CustomTask {

	public static final String CLASSPATH = "Class-Path";

	private File jarFile;
	private File dir;

	private String classpath = null;
	private boolean recursive = true;

	public void setJarFile(File file) {
		jarFile = file;
	}

	public void setDir(File file) {
		dir = file;
	}

	/**
	 * A blank value is ignored, so classpath stays null and run merges into the manifest's
	 * existing value instead.
	 */
	public void setClassPath(String value) {
		if (!value.trim().equals("")) {
			this.classpath = value.trim();
		}
	}

	public void setRecursive(boolean value) {
		recursive = value;
	}

	protected void run() throws BuildException {

		if (!JarHelper.getDefault().isJarFile(jarFile)) {
			throw new BuildException("The destfile attribute must be set to a jar file.");
		}

		if (!dir.isDirectory()) {
			throw new BuildException("The basedir attribute must be set to a directory.");
		}

		System.out.println("Files found in installation:");

		String configuredClasspath;

		if (classpath != null) {
			System.out.println("\tclasspath: " + classpath);
		}

		StringBuffer additions = new StringBuffer("");

		// Hashtable enumeration order is unspecified, so the order of the added entries can differ
		// between runs.
		Hashtable relatives = FileHelper.getDefault()
				.relatives(dir.getAbsolutePath(), recursive);

		if (relatives.size() > 0) {
			Enumeration keys = relatives.keys();

			while (keys.hasMoreElements()) {
				String relative;
				String key = (String) keys.nextElement();
				relative = (String) relatives.get(key);
				System.out.println("\tfile: " + relative);
				additions.append(relative.trim() + " ");
			}
		}
		if ((classpath == null) && (additions.toString().length() == 0))
			return;

		if (classpath == null)
			try {
				Manifest manifest = JarHelper.getDefault().getManifest(jarFile);
				String value = JarHelper.getDefault().getManifestAttribute(manifest, CLASSPATH);
				// StringHelper does the merge; the jar is rewritten only when the merged text
				// differs from the stored value.
				configuredClasspath = StringHelper.getDefault().merge(value, additions.toString());
				if (!configuredClasspath.equals(value)) {
					JarHelper.getDefault().setManifestAttribute(manifest, CLASSPATH, configuredClasspath);
					JarHelper.getDefault().setManifest(jarFile, manifest);
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new BuildException(e.getMessage());
			}
		else {

			// The old manifest value is discarded here. For example, classpath "a.jar" with the
			// single file "lib/b.jar" gives "a.jar lib/b.jar ", because every part ends with a
			// space.
			configuredClasspath = (additions.toString().length() == 0) ? classpath + " " : classpath + " "
					+ additions.toString();

			try {
				Manifest manifest = JarHelper.getDefault().getManifest(jarFile);

				JarHelper.getDefault().setManifestAttribute(manifest, CLASSPATH, configuredClasspath);
				JarHelper.getDefault().setManifest(jarFile, manifest);
			} catch (IOException e) {
				e.printStackTrace();
				throw new BuildException(e.getMessage());
			}
		}
	}
}
