/*
 * Runs the Ant encryption task through AntBuild inside a temporary folder and checks what it
 * leaves behind. It covers four things: the encrypted files the task writes and a round trip
 * through Encrypt.decrypt, the chunk arrays of EncryptionHelper joined into one file and decrypted
 * back, the BuildException messages for bad attributes, and the key line that KeyObject.main
 * prints. Each test builds its own files under the rule's folder, so no test depends on another.
 */
package com.quanotro.build.encryption.anttask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanotro.build.anttask.AntBuild;
import com.quanotro.build.internal.util.encryption.EncryptionHelper;
import com.quanotro.build.internal.util.encryption.KeyObject;

public class EncryptTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String encrypt(String attributes) throws IOException {
		// the task takes its folders as given, relative to the working directory
		return new AntBuild(tmp.getRoot(), AntBuild.ENCRYPTION,
				"<encryption.Encrypt " + attributes.replace("@", tmp.getRoot() + "/") + "/>").run();
	}

	@Test
	public void encryptsEachFileIntoOneObjectThatDecryptsToTheSameBytes() throws Exception {
		// This creates from/sub, so big.sql lies one level deeper than small.sql and skip.txt.
		File from = tmp.newFolder("from", "sub");
		// Three full 4096-byte blocks plus 100 bytes, 12388 in all, so the data ends in a partial
		// block.
		byte[] big = new byte[3 * 4096 + 100];
		// The fixed seed makes the same bytes on every run.
		new Random(7).nextBytes(big);
		Files.write(new File(from, "big.sql").toPath(), big);
		Files.write(new File(from.getParentFile(), "small.sql").toPath(), "select 1;".getBytes());
		Files.write(new File(from.getParentFile(), "skip.txt").toPath(), "no".getBytes());
		File to = tmp.newFolder("to");
		encrypt("fromdir='@from' todir='@to' ext='plb' includes='**/*.sql'");

		// The expected output is flat: big.sql from the sub folder lands directly in to. Each .sql
		// name takes the ext value, and skip.txt is left out because includes matches only *.sql.
		assertArrayEquals(new String[] { "big.plb", "small.plb" }, sortedNames(to));
		File bigEncrypted = new File(to, "big.plb");
		assertNotEquals(big.length, bigEncrypted.length());
		File back = new File(tmp.getRoot(), "big.back");
		new Encrypt().decrypt(bigEncrypted, back);
		assertArrayEquals(big, Files.readAllBytes(back.toPath()));
	}

	@Test
	public void helperDecryptsTheChunksWrittenOneAfterAnother() throws Exception {
		new Encrypt(); // registers the provider
		byte[] big = new byte[2 * 4096 + 100];
		new Random(8).nextBytes(big);
		File plain = tmp.newFile("plain.sql");
		Files.write(plain.toPath(), big);
		char[] password = "pw".toCharArray();
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		for (byte[] chunk : EncryptionHelper.encrypt(plain, password)) {
			chunks.write(chunk);
		}
		File encrypted = tmp.newFile("plain.pql");
		Files.write(encrypted.toPath(), chunks.toByteArray());
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		for (byte[] part : EncryptionHelper.decrypt(encrypted, password)) {
			back.write(part);
		}
		assertArrayEquals(big, back.toByteArray());
	}

	/**
	 * File.list promises no order, so the names are sorted before they are compared with a fixed
	 * array.
	 */
	private static String[] sortedNames(File dir) {
		String[] names = dir.list();
		java.util.Arrays.sort(names);
		return names;
	}

	@Test
	public void missingExtOrFromDirFailWithTheirMessages() throws IOException {
		tmp.newFolder("to");
		tmp.newFile("plain.txt");
		// The expected messages hold absolute paths, so they are built from the root's absolute
		// form.
		String root = tmp.getRoot().getAbsolutePath();
		String[][] cases = {
				{ "fromdir='@to' todir='@to'", "ext attribute must be specified." },
				{ "todir='@to' ext='plb'", "dir attribute must be specified." },
				{ "fromdir='@none' todir='@to' ext='plb'", root + "/none does not exist." },
				{ "fromdir='@plain.txt' todir='@to' ext='plb'", root + "/plain.txt is not a directory." } };
		for (String[] c : cases) {
			try {
				encrypt(c[0]);
				// This is reached only when the task did not throw, and it names the failing
				// attributes.
				fail(c[0]);
			} catch (BuildException e) {
				assertEquals(c[1], e.getMessage());
			}
		}
	}

	@Test
	public void keyObjectMainPrintsANewDesKeyEachRun() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each printed line reach the buffer before the stream is restored.
		System.setOut(new PrintStream(printed, true));
		try {
			KeyObject.main(new String[0]);
			KeyObject.main(new String[0]);
		} finally {
			// Restored in finally, so later tests print to the real console even if main throws.
			System.setOut(out);
		}
		// \R matches any line break, so the count holds with both Unix and Windows endings.
		String[] lines = printed.toString().split("\\R");
		assertEquals(2, lines.length);
		// Eleven Base64 characters plus one "=" pad make 12 characters, which is 8 encoded bytes.
		assertTrue(lines[0], lines[0].matches("Key : [A-Za-z0-9+/]{11}="));
		assertNotEquals(lines[0], lines[1]);
	}
}
