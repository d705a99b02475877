package com.quanotro.build.anttask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Test helper: a build file in dir whose target "run" holds the given body, with the tasks
 * declared through the taskdef resources, run by Ant as users run it.
 */
public class AntBuild {
	public static final String COMMON = "com/quanotro/build/anttask/tasks.properties";
	public static final String ENCRYPTION = "com/quanotro/build/encryption/anttask/tasks.properties";
	public static final String DB = "com/quanotro/build/internal/util/db/tasks.properties";
	public static final String JBOSS = "com/quanotro/build/jboss/anttask/tasks.properties";

	public final Project project = new Project();
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	public AntBuild(File dir, String resource, String body) throws IOException {
		File buildFile = new File(dir, "build.xml");
		// resource and body are put into the XML as given, so body must be well-formed markup.
		Files.write(buildFile.toPath(), ("<project name='test' default='run'><taskdef resource='"
				+ resource + "'/><target name='run'>" + body + "</target></project>").getBytes(StandardCharsets.UTF_8));
		DefaultLogger logger = new DefaultLogger();
		// Log and error output share one buffer, so run returns them interleaved in the order they
		// were written.
		PrintStream out = new PrintStream(output, true);
		logger.setOutputPrintStream(out);
		logger.setErrorPrintStream(out);
		// Verbose and debug messages are not captured.
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		project.init();
		// after init, which copies the system property basedir that Maven sets
		project.setBasedir(dir.getAbsolutePath());
		// The build file is parsed here, so a malformed body fails the constructor rather than
		// run.
		ProjectHelper.configureProject(project, buildFile);
	}

	/**
	 * Runs the target with stdin as the console input; returns what Ant logged and the tasks
	 * printed.
	 */
	public String run(String stdin) {
		InputStream in = System.in;
		PrintStream out = System.out;
		// System.in and System.out are JVM-wide, so tests using this helper must not run in
		// parallel.
		System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
		System.setOut(new PrintStream(output, true));
		try {
			project.executeTarget("run");
		} finally {
			System.setIn(in);
			System.setOut(out);
			// The buffer is never reset, so a second run on the same instance also returns earlier
			// output. The captured text is echoed to the real stdout as well.
			out.print(output);
		}
		return output.toString();
	}

	public String run() {
		return run("");
	}

	public String property(String name) {
		return project.getProperty(name);
	}
}
