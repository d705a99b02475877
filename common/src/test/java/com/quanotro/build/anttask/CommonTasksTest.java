/*
 * Runs each common Ant task through a generated build file in a temporary folder, feeding console
 * answers as stdin and checking the logged text, the resulting Ant properties or the files the
 * task wrote. Each test builds its own AntBuild from an XML fragment with the common taskdef
 * resource, so no two tests share a project. The manifest and locale tests read back the jars and
 * SQL files that the tasks rewrote, and the purge test lays out aged build folders first and then
 * checks which of them survive.
 */
package com.quanotro.build.anttask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.valmeto.mdm.localeUtil.ConvertDirLocaleTask;

public class CommonTasksTest {

	/**
	 * A fresh folder for each test holds build.xml and everything the tasks create, and it is
	 * removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * All tests here declare their tasks through the common tasks.properties resource.
	 */
	private AntBuild build(String body) throws IOException {
		return new AntBuild(tmp.getRoot(), AntBuild.COMMON, body);
	}

	@Test
	public void propertyPromptAsksWithVariablesAndSetsTheAnswer() throws IOException {
		// The variables value fills {0}, so the prompt reads Database for orders? followed by the
		// default in brackets, and the typed line sales replaces the default.
		AntBuild ant = build("<PropertyPrompt propertyname='db' prompttext='Database for {0}?' variables='orders' defaultvalue='d'/>");
		String out = ant.run("sales\n");
		assertTrue(out, out.contains("Database for orders? [d] :"));
		assertEquals("sales", ant.property("db"));
	}

	@Test
	public void propertyPromptEmptyAnswerTakesTheDefault() throws IOException {
		AntBuild ant = build("<PropertyPrompt propertyname='db' prompttext='Database?' defaultvalue='d'/>");
		// A blank answer line leaves the property at its defaultvalue d.
		ant.run("\n");
		assertEquals("d", ant.property("db"));
	}

	@Test
	public void propertyPromptNopromptPrintsTheKnownValueAndAsksNothing() throws IOException {
		// With noprompt set to TRUE the task logs the name and default as db="d" instead of
		// prompting, and the typed line on stdin is never used.
		AntBuild ant = build("<property name='noprompt' value='TRUE'/>"
				+ "<PropertyPrompt propertyname='db' prompttext='Database?' defaultvalue='d'/>");
		String out = ant.run("typed\n");
		assertTrue(out, out.contains("db=\"d\""));
		assertFalse(out, out.contains("Database?"));
		assertEquals("d", ant.property("db"));
	}

	@Test
	public void propertyPromptSecureWithoutConsoleReadsTheAnswerAndHidesTheValue() throws IOException {
		// No console is attached when stdin is redirected like this, so the secure prompt reads
		// the answer from stdin; the prompt shows a placeholder in place of the default, and the
		// default never reaches the log.
		AntBuild ant = build("<PropertyPrompt propertyname='pw' prompttext='Password?' defaultvalue='s3cret' secure='true'/>");
		String out = ant.run("typed\n");
		assertTrue(out, out.contains("Password? [obfuscated] :"));
		assertFalse(out, out.contains("s3cret"));
		assertEquals("typed", ant.property("pw"));
	}

	@Test
	public void setOnYesTakesEveryYesFormAndNothingElse() throws IOException {
		StringBuilder body = new StringBuilder();
		// The first six answers are the accepted spellings, which is why the check loop stops at
		// 6; no and the all-upper YES must leave their destinations unset.
		String[] answers = { "y", "ye", "yes", "Y", "Ye", "Yes", "no", "YES" };
		for (int i = 0; i < answers.length; i++) {
			body.append("<property name='a" + i + "' value='" + answers[i] + "'/>");
			body.append("<SetOnYes srcpropertyname='a" + i + "' destpropertyname='d" + i + "'/>");
		}
		// A source property that was never defined leaves d8 unset instead of failing the build.
		body.append("<SetOnYes srcpropertyname='unset' destpropertyname='d8'/>");
		AntBuild ant = build(body.toString());
		ant.run();
		for (int i = 0; i < 6; i++) {
			assertEquals(answers[i], "true", ant.property("d" + i));
		}
		assertNull(ant.property("d6"));
		assertNull(ant.property("d7"));
		assertNull(ant.property("d8"));
	}

	@Test
	public void localizeEchoUsesTheBundleOrTheKeyWithArguments() throws IOException {
		// The first message is a bundle key and is replaced by its text. The second is not a key,
		// so the message itself is used, split on ';' into orders and sales for {0} and {1}, and
		// its single quote must survive.
		String out = build("<LocalizeEcho message='quanotro.build.updatedb.tnsname'/>"
				+ "<LocalizeEcho message=\"Don't drop {0} or {1}\" variables='orders;sales' delimiter=';'/>").run();
		assertTrue(out, out.contains("Enter the TNS name(s), comma separated:"));
		assertTrue(out, out.contains("Don't drop orders or sales"));
	}

	/**
	 * Reads the Class-Path main attribute of the jar's manifest; Attributes.getValue gives null
	 * when the attribute is absent.
	 */
	private String classPath(File jar) throws IOException {
		try (JarFile jarFile = new JarFile(jar)) {
			return jarFile.getManifest().getMainAttributes().getValue("Class-Path");
		}
	}

	// level 0: the entries are deflated other than the rewrite deflates them
	private static final String JAR_AND_LIB = "<jar destfile='app.jar' level='0'><manifest><attribute name='Class-Path' value='a.jar'/></manifest>"
			+ "<fileset file='build.xml'/></jar><mkdir dir='lib/sub'/><touch file='lib/b.jar'/><touch file='lib/sub/c.jar'/>";

	@Test
	public void mergeManifestClasspathAddsTheFolderFiles() throws IOException {
		// The folder is walked recursively by default, so sub/c.jar joins b.jar and the original
		// a.jar; the entries are compared as a set because their order is not asserted.
		build(JAR_AND_LIB + "<MergeManifestClasspathTask jarFile='app.jar' dir='lib'/>").run();
		Set<String> entries = new TreeSet<String>(Arrays.asList(classPath(new File(tmp.getRoot(), "app.jar")).split(" ")));
		assertEquals(new TreeSet<String>(Arrays.asList("a.jar", "b.jar", "sub/c.jar")), entries);
	}

	@Test
	public void mergeManifestExplicitClasspathReplacesTheManifestValue() throws IOException {
		// An explicit classPath replaces a.jar from the manifest and comes first, and
		// recursive='false' leaves out sub/c.jar, which gives x.jar y.jar b.jar.
		build(JAR_AND_LIB + "<MergeManifestClasspathTask jarFile='app.jar' dir='lib' classPath='x.jar y.jar' recursive='false'/>").run();
		assertEquals("x.jar y.jar b.jar", classPath(new File(tmp.getRoot(), "app.jar")).trim());
	}

	@Test
	public void mergeManifestWithoutClassPathTakesTheFolderFiles() throws IOException {
		// A jar built without a Class-Path attribute ends up with only the folder's b.jar.
		build("<jar destfile='app.jar'><fileset file='build.xml'/></jar><mkdir dir='lib'/><touch file='lib/b.jar'/>"
				+ "<MergeManifestClasspathTask jarFile='app.jar' dir='lib'/>").run();
		assertEquals("b.jar", classPath(new File(tmp.getRoot(), "app.jar")).trim());
	}

	@Test
	public void mergeManifestRefusesAFileThatIsNoJar() throws IOException {
		try {
			// A touched empty text file cannot be read as a jar, so the task must stop with this
			// exact message.
			build("<touch file='app.txt'/><mkdir dir='lib'/><MergeManifestClasspathTask jarFile='app.txt' dir='lib'/>").run();
			fail("a text file taken as a jar");
		} catch (BuildException e) {
			assertEquals("The destfile attribute must be set to a jar file.", e.getMessage());
		}
	}

	@Test
	public void purgeBuildKeepsCurrentSavedNumberedRecentAndExcludedBuilds() throws IOException {
		File builds = tmp.newFolder("builds");
		// recent is the only folder that keeps its fresh modification time.
		for (String name : new String[] { "b.1", "b.2", "b.3", "b.4", "b.5", "b.6", "b.7", "old.x", "keep.x", "recent" }) {
			new File(builds, name).mkdir();
			new File(builds, name + "/file.txt").createNewFile();
		}
		for (String name : new String[] { "b.1", "b.2", "b.3", "b.4", "b.5", "b.6", "b.7", "old.x", "keep.x" }) {
			// 10L * 24 * 3600 * 1000 ms is ten days, which is older than saveDays='3'.
			new File(builds, name).setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
		}
		// build.number=2 marks b.2 as the numbered build that must be kept.
		Files.write(new File(builds, "build.number").toPath(), "build.number=2\n".getBytes(StandardCharsets.US_ASCII));
		build("<PurgeBuildTask buildDir='" + builds + "' dir='b.7' save='2' saveDays='3' excludes='keep.*'/>").run();
		String[] left = builds.list();
		Arrays.sort(left);
		// Expected survivors: b.7 as the current dir, b.5 and b.6 as the two saved, b.2 from
		// build.number, recent by its age and keep.x by excludes. b.1, b.3, b.4 and old.x are
		// purged.
		assertArrayEquals(new String[] { "b.2", "b.5", "b.6", "b.7", "keep.x", "recent" }, left);
	}

	@Test
	public void convertDirLocaleReplacesKeysAndKeepsAnUnpairedDollar() throws IOException {
		File source = tmp.newFolder("base", "sql");
		Files.write(new File(source, "a.sql").toPath(), "select '$greeting$', '$other$' from t where cost > $5\n".getBytes(StandardCharsets.US_ASCII));
		File base = source.getParentFile();
		// Two runs of one task template write into the plain and unistr targets. The locale ja-JP
		// splits on the hyphen into language ja and country JP.
		String task = "<ConvertDirLocaleTask baseDir='" + base + "' conversionDir='sql' locale='ja-JP' charsetName='UTF-8' targetDir='" + base + "/%s' useUnistr='%s'/>";
		build(String.format(task, "plain", "false") + String.format(task, "unistr", "true")).run();
		// $greeting$ becomes its bundle text, $other$ has no entry and falls back to the bare key
		// other, and the lone $5 has no closing dollar, so it stays as written.
		assertEquals("select '\u3053\u3093\u306b\u3061\u306f\\', 'other' from t where cost > $5",
				new String(Files.readAllBytes(new File(base, "plain/a.sql").toPath()), StandardCharsets.UTF_8).trim());
		// With useUnistr each character of the bundle text is written as a backslash and four hex
		// digits, and its trailing backslash becomes \005C; the fallback other is printable ASCII,
		// so it is unchanged.
		assertEquals("select '\\3053\\3093\\306B\\3061\\306F\\005C', 'other' from t where cost > $5",
				new String(Files.readAllBytes(new File(base, "unistr/a.sql").toPath()), StandardCharsets.UTF_8).trim());
	}

	@Test
	public void convertDirLocaleMainWritesJapaneseInShiftJis() throws IOException {
		File in = tmp.newFile("in.sql");
		File out = new File(tmp.getRoot(), "out.sql");
		Files.write(in.toPath(), "-- $greeting$\n".getBytes(StandardCharsets.US_ASCII));
		// main takes only the input and output paths, with no locale or charset, and the test
		// expects the text to come out in Shift_JIS.
		ConvertDirLocaleTask.main(new String[] { in.getPath(), out.getPath() });
		assertEquals("-- \u3053\u3093\u306b\u3061\u306f\\",
				new String(Files.readAllBytes(out.toPath()), Charset.forName("Shift_JIS")).trim());
	}
}
