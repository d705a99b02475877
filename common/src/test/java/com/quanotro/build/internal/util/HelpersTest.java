/*
 * Calls the file, jar and environment helpers directly, outside Ant, on temporary files. Each test
 * writes its inputs under a per-test temporary folder, then checks what the helpers read back,
 * such as the lines of a file or a jar entry, or the IOException a failing operation raises.
 */
package com.quanotro.build.internal.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file, jar and environment helpers on the paths that no task takes today.
 */
public class HelpersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes content as UTF-8 under the temporary root, replacing any file with that name.
	 */
	private File write(String name, String content) throws IOException {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void envSkipsAPropertyFileLineWithoutEquals() throws IOException {
		// The first line has a colon instead of an equals sign and must be skipped, without
		// stopping the rest of the file from loading.
		File props = write("helpers.properties", "colon.key: value\nhelpers.plain=1\n");
		// The test hands the file to EnvHelper through this system property.
		System.setProperty("helpers.test.file", props.getPath());
		HashMap env = EnvHelper.getEnv();
		assertEquals("1", env.get("helpers.plain"));
		// The process environment is merged in as well, so PATH is present.
		assertTrue(env.containsKey("PATH"));
	}

	@Test
	public void replaceKeepsAReplacementThatHoldsTheKey() throws IOException {
		File src = write("src.txt", "Hello $name$ and $NAME$ and $name$\n");
		File dest = new File(tmp.getRoot(), "dest.txt");
		HashMap map = new HashMap();
		// The replacement contains its own key. The expected result shows that each match is
		// replaced once and the inserted text is not searched again, and that $NAME$ is left alone
		// because matching is case-sensitive.
		map.put("$name$", "[$name$]");
		FileHelper.getDefault().replace(src, dest, map);
		assertArrayEquals(new String[] { "Hello [$name$] and $NAME$ and [$name$]" }, FileHelper.getDefault().read(dest));
	}

	@Test
	public void deleteBacksUpAPlainFileAndAFailedRenameIsReported() throws IOException {
		File file = write("a.txt", "kept");
		File backup = new File(tmp.getRoot(), "a.bak");
		// delete with a backup moves the file to a.bak, where its content can still be read.
		FileHelper.getDefault().delete(file, backup);
		assertFalse(file.exists());
		assertArrayEquals(new String[] { "kept" }, FileHelper.getDefault().read(backup));
		try {
			// Renaming into a folder that does not exist must throw IOException and leave the
			// source file in place.
			FileHelper.getDefault().rename(backup.getPath(), new File(tmp.getRoot(), "missing/a.txt").getPath());
			fail("a rename into a missing folder taken as done");
		} catch (IOException e) {
			assertTrue(backup.exists());
		}
	}

	@Test
	public void insertDeflatesNewFilesIntoAStoredJarAndReadsThemBack() throws IOException {
		File jar = new File(tmp.getRoot(), "a.jar");
		Hashtable entries = new Hashtable();
		entries.put(write("old.txt", "old").getPath(), "old.txt");
		// true creates old.txt stored; insert then adds new.txt deflated and copies old.txt over.
		JarHelper.getDefault().create(jar, entries, true);
		entries.clear();
		entries.put(write("new.txt", "new").getPath(), "new.txt");
		JarHelper.getDefault().insert(jar, entries, false);
		assertArrayEquals(new String[] { "old" }, JarHelper.getDefault().getContent(jar, "old.txt"));
		assertArrayEquals(new String[] { "new" }, JarHelper.getDefault().getContent(jar, "new.txt"));
		// An absent entry gives an empty array, not null or an exception.
		assertEquals(0, JarHelper.getDefault().getContent(jar, "missing.txt").length);
	}

	/**
	 * The timeout turns a hang on the damaged stream into a test failure.
	 */
	@Test(timeout = 20000)
	public void insertIntoAJarWithCorruptDataFails() throws IOException {
		File jar = new File(tmp.getRoot(), "a.jar");
		Hashtable entries = new Hashtable();
		entries.put(write("old.txt", "old old old old old old old old").getPath(), "old.txt");
		// false writes old.txt deflated, so the bytes patched below are compressed data.
		JarHelper.getDefault().create(jar, entries, false);
		try (RandomAccessFile file = new RandomAccessFile(jar, "rw")) {
			// the deflated data after the local header: 30 bytes, the name and the extra field
			file.seek(26);
			// Reads the two-byte little-endian name length at offset 26; for old.txt that is 07
			// 00, which is 7. The next two reads give the extra-field length at offset 28, so with
			// no extra field the seek lands at 37.
			int name = file.read() | file.read() << 8;
			file.seek(30 + name + (file.read() | file.read() << 8));
			// Four 0xFF bytes overwrite the start of the deflated stream.
			file.write(new byte[] { -1, -1, -1, -1 });
		}
		entries.clear();
		entries.put(write("new.txt", "new").getPath(), "new.txt");
		try {
			// insert has to copy old.txt, so reading its damaged data must raise the IOException
			// caught here.
			JarHelper.getDefault().insert(jar, entries, false);
			fail("a corrupt entry copied");
		} catch (IOException expected) {
		}
	}
}
