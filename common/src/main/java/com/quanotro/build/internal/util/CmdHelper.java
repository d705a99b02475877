/*
 * Launches an external process, echoes the command unless told not to, drains its stdout and
 * stderr through two StreamGobbler objects, and turns a bad exit value or reported error lines
 * into an Exception. Callers set options on an instance first, then call one of the launch
 * overloads, all of which build a String array and end in launch(String[], String). The path and
 * exec overloads check that the executable exists and can prepend the shell tokens from
 * OsHelper.getCmdShell. Option fields, including the gobblers and the working directory, persist
 * on the instance between launches.
 */
package com.quanotro.build.internal.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CmdHelper {
	/**
	 * When set, a non-zero exit value alone no longer fails launch; error lines reported by the
	 * error gobbler still do.
	 */
	private boolean ignoreReturnCodeIfNoErrorMessages = false;
	private boolean suppressLogging = false;
	private boolean suppressDisplayCommand = false;
	private File workingDirectory = null;
	protected StreamGobbler outputGobbler = null;
	protected StreamGobbler errorGobbler = null;
	private String[] ignoreErrorLines = null;
	private String[] ignoreErrorReplaceLines = null;
	protected String[] env = null;
	/**
	 * Exit values treated like 0 by launch(String[], String), so exit 33 with no error lines
	 * passes.
	 */
	private static final int ERROR_ALREADY_APPLIED = 20001;
	private static final int ERROR_ALREADY_APPLIED_UNIX = 33;

	public void setWorkingDirectory(File value) {
		workingDirectory = value;
	}

	public void setOutputGobbler(StreamGobbler outputGobbler) {
		this.outputGobbler = outputGobbler;
	}

	public void setErrorGobbler(StreamGobbler errorGobbler) {
		this.errorGobbler = errorGobbler;
	}

	public void setEnv(String[] env) {
		this.env = env;
	}

	public void ignoreReturnCodeIfNoErrorMessages() {
		ignoreReturnCodeIfNoErrorMessages = true;
	}

	public void suppressLogging() {
		suppressLogging = true;
	}

	public void suppressDisplayCommand() {
		suppressDisplayCommand = true;
	}

	public void setIgnoreErrorLines(String[] value) {
		ignoreErrorLines = value;
	}

	public void setIgnoreErrorReplaceLines(String[] value) {
		ignoreErrorReplaceLines = value;
	}

	/**
	 * With prependShellCmd the shell tokens come first and cmd follows unchanged; either way no
	 * working directory is passed, so the process uses workingDirectory if one is set.
	 */
	public void launch(String[] cmd, boolean prependShellCmd) throws Exception, IOException, InterruptedException {
		String[] shellCommand;
		if (prependShellCmd) {
			List cmdList = new ArrayList();
			shellCommand = OsHelper.getCmdShell();
			if (shellCommand.length > 0) {
				for (int i = 0; i < shellCommand.length; i++) {
					cmdList.add(shellCommand[i]);
				}
			}
			for (int i = 0; i < cmd.length; i++) {
				cmdList.add(cmd[i]);
			}
			cmd = (String[]) cmdList.toArray(new String[cmdList.size()]);
			launch(cmd, null);
		} else {
			launch(cmd, null);
		}
	}

	/**
	 * Uses path also as the working directory and always prepends the shell command.
	 */
	public void launch(String path, String exec) throws Exception, IOException, InterruptedException {
		launch(path, exec, new String[0], path, true);

	}

	public void launch(String path, String exec, String[] params) throws Exception, IOException, InterruptedException {
		launch(path, exec, params, path, true);
	}

	/**
	 * params is split by parseParameters, so a quoted group stays one argument.
	 */
	public void launch(String path, String exec, String params) throws Exception, IOException, InterruptedException {
		launch(path, exec, parseParameters(params));
	}

	public void launch(String path, String exec, String[] params, String workingDir) throws Exception, IOException, InterruptedException {
		launch(path, exec, params, workingDir, true);
	}

	/**
	 * With a path the program is path + separator + exec and must be an existing regular file;
	 * with a null path exec is added as is and not checked. A null exec adds no program entry,
	 * leaving the shell tokens and params as the command. params must not be null.
	 */
	public void launch(String path, String exec, String[] params, String workingDir, boolean prependShellCmd) throws Exception, IOException, InterruptedException {
		if (path != null) {
			File execFile = new File(path + File.separator + exec);
			if (!execFile.exists()) {
				throw new Exception("Cannot find \"" + execFile.getAbsolutePath() + "\".");
			}
			if (!execFile.isFile()) {
				throw new Exception("\"" + execFile.getAbsolutePath() + "\" is not a file.");
			}
		}
		List cmdList = new ArrayList();
		String[] shellCommand;
		if (prependShellCmd) {
			shellCommand = OsHelper.getCmdShell();
			if (shellCommand.length > 0) {
				for (int i = 0; i < shellCommand.length; i++) {
					cmdList.add(shellCommand[i]);
				}
			}
		}
		if (path != null && exec != null)
			cmdList.add(path + File.separator + exec);
		else if (exec != null)
			cmdList.add(exec);
		for (int i = 0; i < params.length; i++)
			cmdList.add(params[i]);
		String[] cmd = (String[]) cmdList.toArray(new String[cmdList.size()]);
		launch(cmd, workingDir);
	}

	/**
	 * Blocks until the process exits and both gobblers are joined.
	 */
	public void launch(String[] cmd, String workingDir) throws Exception, IOException, InterruptedException {
		StringBuffer cmdBuf = new StringBuffer();
		for (int i = 0; i < cmd.length; i++) {
			cmdBuf.append(cmd[i] + " ");
		}
		if (!suppressDisplayCommand) {
			System.out.println("Launching " + cmdBuf.toString());
		}
		File workDir = workingDir == null ? null : new File(workingDir);
		// A directory already held in the field wins over the argument and stays for later calls,
		// so a different workingDir on a second launch is ignored unless setWorkingDirectory
		// changes it.
		workingDirectory = workingDirectory == null ? workDir : workingDirectory;
		if (!suppressDisplayCommand) {
			System.out.println("Working directory " + workingDirectory);
		}
		// finished[0]: process has ended; finished[1]: error messages were reported
		boolean[] finished = new boolean[2];
		finished[0] = false;
		finished[1] = false;
		// A null env inherits this JVM's environment, and a null directory uses the JVM's current
		// one.
		Process process = Runtime.getRuntime().exec(cmd, env, workingDirectory);
		// A gobbler created here gets the ignored-line settings only on creation and stays in the
		// field; one supplied through setErrorGobbler keeps its own settings and just receives the
		// new stream and the shared flags array.
		if (errorGobbler == null) {
			errorGobbler = new StreamGobbler(StreamGobbler.ERROR);
			errorGobbler.setIgnoreErrorLines(ignoreErrorLines);
			errorGobbler.setIgnoreErrorReplaceLines(ignoreErrorReplaceLines);
			errorGobbler.setInputStream(process.getErrorStream());
			errorGobbler.setFinished(finished);
		} else {
			errorGobbler.setInputStream(process.getErrorStream());
			errorGobbler.setFinished(finished);
		}
		if (outputGobbler == null) {
			outputGobbler = new StreamGobbler(StreamGobbler.OUTPUT);
			outputGobbler.setInputStream(process.getInputStream());
			outputGobbler.setFinished(finished);
		} else {
			outputGobbler.setInputStream(process.getInputStream());
			outputGobbler.setFinished(finished);
		}
		errorGobbler.start();
		outputGobbler.start();

		// Waiting for exit does not mean the gobblers have read everything: once finished[0] is set
		// they read on to the end of their streams, and joining them makes finished[1] final.
		int exitVal = process.waitFor();
		finished[0] = true;
		errorGobbler.join();
		outputGobbler.join();
		if (!suppressDisplayCommand) {
			System.out.println("Exit value " + process.exitValue());
		}
		process.destroy();
		// If the error gobbler decided errors are to be ignored, neither check runs. Otherwise
		// exit 1 fails unless ignoreReturnCodeIfNoErrorMessages was called, exit 33 or 20001
		// passes, and any error line flagged in finished[1] fails even with exit 0.
		if (!errorGobbler.isIgnoreError()) {
			if (exitVal != 0 && !ignoreReturnCodeIfNoErrorMessages && exitVal != ERROR_ALREADY_APPLIED && exitVal != ERROR_ALREADY_APPLIED_UNIX) {
				throw new Exception("Launched command return error code " + exitVal + ".  See output and log files for details.");
			}
			if (finished[1] == true) {
				throw new Exception("Launched command returns error messages.");
			}
		}
	}

	/**
	 * Splits on spaces and tabs outside double quotes and keeps the quotes in the argument: a "b
	 * c" d gives [a, "b c", d]. Blank pieces are dropped, null gives an empty array, and an
	 * unclosed quote makes the rest of the string one argument.
	 */
	protected String[] parseParameters(String params) {
		List result = new ArrayList();
		boolean inQuote = false;
		boolean inArg = false;
		String ch;
		if (params != null) {
			StringBuffer argument = new StringBuffer();
			for (int i = 0; i < params.length(); i++) {
				ch = params.charAt(i) + "";
				if (ch.equals(" ") || ch.equals("\t")) {
					if (!inQuote)
						inArg = false;
					else {
						if (!inArg) {
							String arg = argument.toString();
							if (!arg.trim().equals(""))
								result.add(arg);
							argument = new StringBuffer();
							inArg = true;
						}
						argument.append(ch);
					}
				} else {
					if (!inArg) {
						String arg = argument.toString();
						if (!arg.trim().equals(""))
							result.add(arg);
						argument = new StringBuffer();
						inArg = true;
					}
					argument.append(ch);
					// Toggled after the append, so the quote character itself stays in the
					// argument.
					if (ch.equals("\""))
						inQuote = !inQuote;
				}
			}
			String arg = argument.toString();
			if (!arg.trim().equals("")) result.add(argument.toString());
		}
		return (String[]) result.toArray(new String[result.size()]);
	}
	
}
