/*
 * Runs Ant tasks and external commands from plain Java through one Ant project, built lazily and
 * shared by the singleton from getDefault. On first use the project gets environment variables as
 * env.* properties and the JVM's system properties. Each task method attaches a fresh task to the
 * project, registers it in a new target named by the caller, and executes the task directly. The
 * command runner wraps Ant's Execute with a watchdog and treats a kill, a non-zero exit or any
 * stderr text as failure.
 */
package com.quanotro.build.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.ExecuteWatchdog;
import org.apache.tools.ant.taskdefs.Mkdir;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PatternSet;

public class AntHelper {
	private static final int SUCCESS = 0;
	private Project project = null;

	private static final AntHelper instance = new AntHelper();

	private AntHelper() {
	}

	public static AntHelper getDefault() {
		return instance;
	}

	/**
	 * Built on the first call and returned on every later one; the one-off properties target runs
	 * the Property task so environment variables become env.* properties before system properties
	 * are copied in.
	 */
	private Project getProject() {
		if (project == null) {
			project = new Project();
			Property property = new Property();
			property.setProject(project);
			property.setEnvironment("env");
			Target target = new Target();
			target.setName("properties");
			target.setProject(project);
			target.addTask(property);
			project.addTarget(target);
			project.executeTarget("properties");
			project.setSystemProperties();
		}
		return project;
	}

	/**
	 * Each element of entryPaths becomes an include pattern relative to fromDir and is cast to
	 * String; with a null or empty list no pattern set is added and the whole directory is zipped.
	 */
	public void zip(String targetName, File zipFile, File fromDir, List entryPaths) {
		Zip zip = new Zip();
		zip.setProject(getProject());
		zip.setDestFile(zipFile);
		zip.setCompress(true);
		Target target = new Target();
		target.setName(targetName);
		target.setProject(getProject());
		target.addTask(zip);
		getProject().addTarget(target);
		FileSet fileset = new FileSet();
		fileset.setDir(fromDir);
		if (entryPaths != null && entryPaths.size() > 0) {
			PatternSet patternset = fileset.createPatternSet();
			Iterator iterator = entryPaths.iterator();
			while (iterator.hasNext()) {
				PatternSet.NameEntry name  = patternset.createInclude();
				name.setName((String)iterator.next());
			}
		}
		zip.addFileset(fileset);
		// The task runs here directly; the target registered above is not executed by name in
		// these methods.
		zip.execute();
	}

	public void copy(String targetName, File file, File tofile, boolean overwrite) {
		Copy copy = new Copy();
		copy.setProject(getProject());
		copy.setFile(file);
		copy.setTofile(tofile);
		copy.setOverwrite(overwrite);
		Target target  = new Target();
		target.setName(targetName);
		target.setProject(getProject());
		target.addTask(copy);
		getProject().addTarget(target);
		copy.execute();
	}
	
	public void mkdir(String targetName, File dir) {
		Mkdir mkdir = new Mkdir();
		mkdir.setProject(getProject());
		mkdir.setDir(dir);
		Target target  = new Target();
		target.setName(targetName);
		target.setProject(getProject());
		target.addTask(mkdir);
		getProject().addTarget(target);
		mkdir.execute();
	}
	
	/**
	 * Splits commandLine on whitespace, runs it in dir with stdout pumped to the caller's stream
	 * and stderr captured, and lets the watchdog kill it after timeout milliseconds. A kill, a
	 * non-zero exit value or any stderr text raises an Exception carrying that stderr, so a tool
	 * that only writes warnings to stderr still fails with exit 0.
	 */
	public void execute(String commandLine, File dir, long timeout, OutputStream stdout) throws Exception  {
		if (dir != null && ! dir.exists()) {
			throw new IllegalArgumentException(dir.getAbsolutePath() + " does not exist.");
		}
		ExecuteWatchdog watchdog = new ExecuteWatchdog(timeout);
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();
		Execute exec = new Execute(new PumpStreamHandler(stdout, stderr), watchdog);
		String[] commandArray = tokenizeCommandLine(commandLine);
		String commandDebug = Arrays.asList(commandArray).toString();
		exec.setCommandline(commandArray);
		exec.setWorkingDirectory(dir);
		System.out.println(commandDebug);
		try {
			int exitvalue = exec.execute();
			String errors = stderr.toString();
			if (watchdog.killedProcess()) {
				throw new Exception("Process killed.\n" + errors);
			}
			if (exitvalue != SUCCESS) {
				throw new Exception("Process killed.\n" + errors);
			}
			if (errors != null && ! errors.equals("") && errors.length() != 0) {
				throw new Exception("Process killed.\n" + errors);
			}
		} catch (IOException e) {
			// An IOException from running the process is rethrown as a plain Exception keeping
			// only its message.
			throw new Exception("Process killed.\n" + e.getMessage());
		} 	
	}

	/**
	 * No quote handling: cp "a b" c becomes [cp, "a, b", c]. Null or empty input is rejected,
	 * while a line of only spaces yields an empty array.
	 */
	private String[] tokenizeCommandLine(String commandLine) {
		if (commandLine == null || commandLine.length() == 0) {
			throw new IllegalArgumentException("command must not be empty");
		}
		StringTokenizer st = new StringTokenizer(commandLine);
		String[] cmdArray = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++) {
			cmdArray[i] = st.nextToken();
		}
		return cmdArray;
	}
}
