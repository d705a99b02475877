package com.quanotro.build.internal.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JarHelper {
	//##################################################################################################################
	//	Private
	//##################################################################################################################
	private static JarHelper instance = null;

	private JarHelper() {
	}

	//##################################################################################################################
	//	Statics
	//##################################################################################################################

	public static JarHelper getDefault() {
		// The single instance is created on the first call and every later call returns that same
		// object.
		instance = (instance == null) ? new JarHelper() : instance;
		return instance;
	}

	//##################################################################################################################
	//	Public Methods
	//##################################################################################################################
	public boolean isJarFile(File file) {
		// Any failure to open the file as a jar means false. A file that opens is closed at once.
		boolean isJar = true;
		JarFile aJar = null;
		try {
			aJar = new JarFile(file);
		} catch (Exception e) {
			isJar = false;
		} finally {
			try {
				if (aJar != null) {
					aJar.close();
					aJar = null;
				}
			} catch (IOException ignored) {
			}
		}
		return isJar;
	}

	public InputStream getInputStream(String file, String entryName) throws IOException, JarException {
		return getInputStream(new File(file), entryName);
	}

	public InputStream getInputStream(File file, String entryName) throws IOException, JarException {
		// if the file doesn't exists return null
		if (!file.exists() || !file.isFile())
			return null;

		// open the jar file
		debug("Opening jar file: " + file.getAbsolutePath());
		try (JarFile jarFile = new JarFile(file)) {

			// get the desired entry in the jar file
			JarEntry entry = jarFile.getJarEntry(entryName);

			// if the entry existed, return its content, read before the jar file is closed
			if (entry != null) {
				debug("\treading inputstream of: " + entryName);
				// The content is copied into memory because the entry stream stops working once
				// the JarFile is closed at the end of the try block.
				return new ByteArrayInputStream(getByteArray(jarFile.getInputStream(entry)));
			}
		}

		return null;
	}

	public DataInputStream getDataInputStream(String jarFileName, String entryName) throws FileNotFoundException,
			IOException, JarException {
		return getDataInputStream(new File(jarFileName), entryName);
	}

	public DataInputStream getDataInputStream(File jarFile, String entryName) throws FileNotFoundException,
			IOException, JarException {
		DataInputStream result = null;

		// if the file doesn't exists return null
		if (!jarFile.exists() || !jarFile.isFile())
			return null;

		// open the jar file using a JarInputStream rather than a JarFile
		debug("Opening jar file: " + jarFile.getAbsolutePath() + File.separator + jarFile.getName());
		FileInputStream fileIs = new FileInputStream(jarFile);
		JarInputStream jarIs = new JarInputStream(fileIs);

		// find the matching entry in the zip file
		JarEntry jarEntry = jarIs.getNextJarEntry();
		// Entry names are matched ignoring case, and the first match wins.
		while ((jarEntry != null) && (!jarEntry.getName().equalsIgnoreCase(entryName)))
			jarEntry = jarIs.getNextJarEntry();

		if (jarEntry == null) {
			jarIs.close();
			return null;
		}
		// did we find the entry
		if (!jarEntry.getName().equalsIgnoreCase(entryName)) {
			jarIs.close();
			return null;
		} else {
			debug("\treading data inputstream of: " + entryName);
			// The returned stream is positioned at the matched entry and returns -1 at its end.
			// The caller owns it, and closing it closes the jar file.
			result = new DataInputStream(jarIs);
		}

		return result;
	}

	/**
	 * Returns "" when there is no file, no manifest or a read error, but null when the manifest
	 * lacks the attribute.
	 */
	public String getManifestAttribute(File file, String attribute) {
		// default is the empty string
		String result = "";

		// open the manifest file and get all the attribute info
		try {
			Manifest manifest = getManifest(file);
			result = getManifestAttribute(manifest, attribute);
		} catch (IOException warn) {
		}
		return result;
	}

	public String getManifestAttribute(Manifest manifest, String attribute) {
		String result = "";
		if (manifest != null) {
			result = manifest.getMainAttributes().getValue(attribute);
		}
		return result;
	}

	/**
	 * The change is made only in memory and is not written back to the file. The result is null
	 * when the manifest cannot be read.
	 */
	public Manifest setManifestAttribute(File file, String attribute, String value) {
		// open the manifest file and get all the attribute info
		Manifest result = null;
		try {
			Manifest manifest = getManifest(file);
			result = setManifestAttribute(manifest, attribute, value);
		} catch (IOException warn) {
		}
		return result;
	}

	public Manifest setManifestAttribute(Manifest manifest, String attribute, String value) {
		if (manifest != null) {
			manifest.getMainAttributes().putValue(attribute, value);
		}
		return manifest;
	}

	/**
	 * A jar's manifest is copied so that it stays usable after the jar is closed. Any other file
	 * is parsed as manifest text. The result is null when the file is missing or the jar has no
	 * manifest.
	 */
	public Manifest getManifest(File file) throws IOException {
		Manifest manifest = null;
		if ((file != null) && (file.exists()) && (file.isFile())) {
			// did we find a JAR file
			if (isJarFile(file)) {
				JarFile jarFile = new JarFile(file);
				manifest = null;
				if (jarFile.getManifest() != null)
					manifest = new Manifest(jarFile.getManifest());
				jarFile.close();
			}
			// otherwise read it as a MF file
			else {
				try (InputStream is = new FileInputStream(file)) {
					manifest = new Manifest(is);
				}
			}
		}
		return manifest;
	}

	public void setManifest(File file, Manifest manifest) throws IOException {
		if ((file != null) && (file.exists()) && (file.isFile())) {
			// did we find a JAR file
			if (isJarFile(file)) {
				debug("Adding manifest to jar file: " + file.getAbsolutePath());
				File newFile = new File(file.getAbsolutePath() + ".tmp");
				if (newFile.exists())
					newFile.delete();

				// The jar is rebuilt into a ".tmp" sibling, which replaces the original only after
				// all streams are closed. The jar branch clones the manifest, so it must not be
				// null.
				try (FileInputStream fileIs = new FileInputStream(file);
						JarInputStream jarIs = new JarInputStream(fileIs);
						FileOutputStream fileOs = new FileOutputStream(newFile);
						JarOutputStream jarOs = new JarOutputStream(fileOs, (Manifest) manifest.clone());) {
					Hashtable entrySizes = getEntrySizes(file);
					CRC32 crc32 = new CRC32();
					JarEntry jarEntry = jarIs.getNextJarEntry();
					while (jarEntry != null) {
						String entryName = jarEntry.getName();
						// The new manifest is written by the JarOutputStream constructor, so the
						// old manifest entry is skipped to avoid writing it twice.
						if (!entryName.equalsIgnoreCase("meta-inf/manifest.mf")) {
							// Entry sizes are narrowed to int, so each copied entry must fit in a
							// single array.
							int entrySize = (int) jarEntry.getSize();
							// JarInputStream reports -1 when an entry's size is stored after its
							// data, so the size is taken from the central directory read by
							// getEntrySizes.
							entrySize = entrySize == -1 ? (Integer) entrySizes.get(entryName) : entrySize;
							byte[] byteArray = getByteArray(jarEntry, entrySize, jarIs);
							boolean noCompression = (jarEntry.getMethod() == ZipEntry.STORED);
							JarEntry newJarEntry = (JarEntry) jarEntry.clone();
							// a deflated entry gets the size of its new compression
							newJarEntry.setCompressedSize(noCompression ? jarEntry.getCompressedSize() : -1);
							newJarEntry.setTime(jarEntry.getTime());
							addJarEntry(newJarEntry, byteArray, crc32, jarOs, noCompression);
						}
						jarEntry = jarIs.getNextJarEntry();
					}
					jarOs.flush();
					fileOs.flush();
				}
				if (newFile.exists() && file.exists()) {
					file.delete();
					newFile.renameTo(file);
				}
			} else {
				debug("Writing manifest to file: " + file.getAbsolutePath());
				try (OutputStream os = new FileOutputStream(file.getAbsolutePath())) {
					manifest.write(os);
				}
			}
		}
	}

	public String[] getContent(String jarFileName, String entryName) throws IOException {
		return getContent(new File(jarFileName), entryName);
	}

	/**
	 * Lines are decoded with the platform default charset, and a missing entry gives an empty
	 * array. Closing the reader also closes the jar file.
	 */
	public String[] getContent(File jarFile, String entryName) throws IOException {
		DataInputStream dataIs = getDataInputStream(jarFile, entryName);
		// a missing entry has no content
		if (dataIs == null)
			return new String[0];
		BufferedReader bufReader = new BufferedReader(new InputStreamReader(dataIs));

		// create a list to accumulate the contents of the JAR file entry
		List lines = new ArrayList();
		String line = bufReader.readLine();
		while (line != null) {
			debug("\treading: " + line);
			lines.add(line);
			line = bufReader.readLine();
		}

		if (bufReader != null)
			bufReader.close();

		// build the result
		return (String[]) lines.toArray(new String[lines.size()]);
	}

	public void create(String jarFileName, Hashtable jarEntries, boolean noCompression) throws FileNotFoundException,
			IOException {
		create(new File(jarFileName), jarEntries, noCompression);
	}

	/**
	 * Keys are source file paths and values are entry names. Hashtable enumeration order is
	 * unspecified, so entry order in the jar is too.
	 */
	public void create(File jarFile, Hashtable jarEntries, boolean noCompression) throws FileNotFoundException,
			IOException {
		// create an instance of the CRC32 object
		CRC32 crc32 = new CRC32();

		// if the jar file is already here, delete it (clobbers it otherwise)
		jarFile.delete();

		// if the directory to this jar doesn't exist, create it
		String jarDir = jarFile.getParent();
		if (jarDir != null) {
			File jarDirFile = new File(jarDir);
			if (!jarDirFile.exists()) {
				jarDirFile.mkdirs();
			}
		}

		// if the passed jar name is a directory throw an exception
		if (jarFile.isDirectory())
			throw new FileNotFoundException();

		FileOutputStream fileOs = null;
		JarOutputStream jarOs = null;
		try {
			// open streams to the jar file for writing
			debug("Creating jar file: " + jarFile.getAbsolutePath());
			fileOs = new FileOutputStream(jarFile);
			jarOs = new JarOutputStream(fileOs);

			// process all the jar entries
			Enumeration keys = jarEntries.keys();
			while (keys.hasMoreElements()) {
				String fileFull = (String) keys.nextElement();
				String fileRel = (String) jarEntries.get(fileFull);
				debug("\tadding: " + fileRel);
				addJarEntry(fileFull, fileRel, crc32, jarOs, noCompression);
			}

		} finally {
			if (jarOs != null)
				jarOs.close();
			if (fileOs != null)
				fileOs.close();
		}
	}

	public void extractFile(String jarFileName, String destDir, String entryName) throws IOException {
		try {
			String[] content = getDefault().getContent(jarFileName, entryName);
			// A missing or empty entry writes no file.
			if ((content != null) && (content.length != 0))
				FileHelper.getDefault().create(
						FileHelper.getDefault().addFileSepIfNecessary(destDir) + entryName, content);
		} catch (IOException e) {
			throw e;
		}

	}

	public void extract(String jarFile, String destDir) throws FileNotFoundException, IOException {
		extract(new File(jarFile), new File(destDir), new FileFilter[] {}, new FileFilter[] {});
	}

	public void extract(File jarFile, File destDir) throws FileNotFoundException, IOException {
		extract(jarFile, destDir, new FileFilter[] {}, new FileFilter[] {});
	}

	/**
	 * Text filters are tried before binary ones. A text match is written line by line, while
	 * everything else is copied as bytes. With no filters at all, every file entry is extracted as
	 * binary. Filters receive a null directory and the full destination path.
	 */
	public void extract(File jarFile, File destDir, FileFilter[] textFilters, FileFilter[] binaryFilters)
			throws FileNotFoundException, IOException {
		debug("Extracting jar file: " + jarFile.getName() + " ... ");
		boolean hasDestDir = destDir != null;

		FileOutputStream fileOs = null;
		FileInputStream fileIs = null;
		JarInputStream jarIs = null;
		try {
			// if the directory to this jar doesn't exist, create it
			String jarDir = jarFile.getParent();
			if (jarDir != null) {
				File dirFile = new File(jarDir);
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
			}

			// open a jar input stream to read all the jar file entries
			fileIs = new FileInputStream(jarFile);
			jarIs = new JarInputStream(fileIs);

			JarEntry jarEntry = null;

			// track whether the MANIFEST entry was found in the jar file, so
			// one can be generated if it is missing
			boolean foundManifest = false;
			while ((jarEntry = jarIs.getNextJarEntry()) != null) {
				boolean accept = false;
				String zipName = jarEntry.getName();
				String fileName = zipName;

				// This check is case-sensitive, unlike the manifest checks used when rebuilding
				// jars.
				if ((zipName.equals("META-INF/MANIFEST.MF"))) {
					foundManifest = true;
				}

				// create the path
				fileName = destDir + File.separator + fileName.replace('/', File.separatorChar);

				// create the directory entry if it doesn't exist
				File jar = new File(fileName);
				// The entry's resolved path must stay inside the destination directory, and this
				// is checked before any directory or file is created for the entry.
				ensureInsideDirectory(new File(String.valueOf(destDir)), jar, zipName);
				if (hasDestDir) {
					File zipDir = new File(jar.getParent());
					if (!zipDir.exists())
						zipDir.mkdirs();
				}

				// only process files (we should always have a directory since
				// the above ParentFile call gets everything prior to '\'
				// therefore, we need to support archives with full directory
				// structure)
				if (!jarEntry.isDirectory()) {
					// setup for reading filter support (if text filters
					// available only allow those matching files,
					// otherwise if binary filters are provided only allow those
					// matching file, otherwise allow everything)
					boolean binaryFormat = true;
					if ((textFilters.length != 0) || (binaryFilters.length != 0)) {
						// check for the text filters
						for (int i = 0; i < textFilters.length; i++) {
							FileFilter filter = textFilters[i];
							if (filter.accept(null, fileName)) {
								accept = true;
								binaryFormat = false;
								break;
							}
						}

						// check for the extraction filter
						if (!accept) {
							for (int i = 0; i < binaryFilters.length; i++) {
								FileFilter filter = binaryFilters[i];
								if (filter.accept(null, fileName)) {
									accept = true;
									binaryFormat = true;
									break;
								}
							}
						}
					} else {
						// extract all file regardless if no filters provided
						accept = true;
					}

					// if not accepted then just continue with the next
					// entry
					if (!accept) {
						continue;
					}

					// if binary format then dump it to file, otherwise
					// process as strings
					if (binaryFormat) {
						debug("\twriting: " + fileName);
						if (hasDestDir)
							fileOs = new FileOutputStream(jar);
						// Reading stops at the end of the current entry because the jar stream
						// returns -1 there, so buffering cannot consume the next entry.
						BufferedInputStream bufIs = new BufferedInputStream(jarIs);
						ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
						int i = bufIs.read();
						while (i != -1) {
							if (hasDestDir)
								fileOs.write(i);

							byteOs.write(i);
							i = bufIs.read();
						}

						// clean
						if ((fileOs != null) && (hasDestDir))
							fileOs.close();
						if (byteOs != null)
							byteOs.close();
					} else {
						debug("\tprinting: " + fileName);
						// the reader is left open, closing it would close the
						// jar stream needed for the following entries
						BufferedReader bufReader = new BufferedReader(new InputStreamReader(jarIs));

						// collect the lines
						List lines = new ArrayList();
						String line = bufReader.readLine();
						while (line != null) {
							lines.add(line);
							line = bufReader.readLine();
						}

						// output the results
						FileHelper.getDefault().create(fileName, lines);
					}
				}
			}

			// the jar input stream does not return a manifest at the start of
			// the jar as an entry, so it is written from the jar file (if any)
			if (!foundManifest) {
				String zipName = "META-INF/MANIFEST.MF";
				String fileName = destDir + File.separator + zipName.replace('/', File.separatorChar);

				Manifest manifest = getManifest(jarFile);
				if (manifest != null) {
					new File(fileName).getParentFile().mkdirs();
					try (OutputStream os = new FileOutputStream(fileName)) {
						manifest.write(os);
					}
				}
			}

		} finally {
			// clean
			if (fileIs != null)
				fileIs.close();
			if (jarIs != null)
				jarIs.close();
			if (fileOs != null)
				fileOs.close();
		}
	}

	public void insert(String jarFile, Hashtable jarEntries, boolean noCompression) throws FileNotFoundException,
			IOException {
		insert(new File(jarFile), jarEntries, noCompression);
	}

	/**
	 * Existing entries whose names equal a value in jarEntries are replaced, matching case
	 * exactly. Kept entries stay in their order, and the new ones are appended after them. A
	 * missing file is silently ignored.
	 */
	public void insert(File jarFile, Hashtable jarEntries, boolean noCompression) throws FileNotFoundException,
			IOException {
		// if the file doesn't exists return
		if (!jarFile.exists() || !jarFile.isFile())
			return;

		// if the passed jar name is a directory throw an exception
		if (jarFile.isDirectory())
			throw new FileNotFoundException();

		debug("Opening jar file: " + jarFile.getAbsolutePath());
		File newFile = new File(jarFile.getAbsolutePath() + ".tmp");
		if (newFile.exists())
			newFile.delete();

		// The manifest is carried over through the JarOutputStream constructor, which writes it
		// first.
		Manifest manifest = getManifest(jarFile);

		try (FileInputStream fileIs = new FileInputStream(jarFile);
				JarInputStream jarIs = new JarInputStream(fileIs);
				FileOutputStream fileOs = new FileOutputStream(newFile);
				JarOutputStream jarOs = ((manifest != null) ? new JarOutputStream(fileOs, manifest)
						: new JarOutputStream(fileOs));) {
			Hashtable entrySizes = getEntrySizes(jarFile);
			CRC32 crc32 = new CRC32();
			JarEntry jarEntry = jarIs.getNextJarEntry();
			while (jarEntry != null) {
				String entryName = jarEntry.getName();
				if ((!jarEntries.containsValue(entryName))
						&& (!entryName.equalsIgnoreCase("meta-inf/manifest.mf"))) {
					int entrySize = (int) jarEntry.getSize();
					entrySize = (entrySize == -1) ? ((Integer) entrySizes.get(jarEntry.getName())).intValue()
							: entrySize;
					byte[] byteArray = getByteArray(jarEntry, entrySize, jarIs);
					boolean copyNoCompression = jarEntry.getMethod() == ZipEntry.STORED;
					JarEntry newJarEntry = (JarEntry) jarEntry.clone();
					// a deflated entry gets the size of its new compression
					newJarEntry.setCompressedSize(copyNoCompression ? jarEntry.getCompressedSize() : -1);
					newJarEntry.setTime(jarEntry.getTime());
					addJarEntry(newJarEntry, byteArray, crc32, jarOs, copyNoCompression);
				}
				jarEntry = jarIs.getNextJarEntry();
			}
			Enumeration keys = jarEntries.keys();
			while (keys.hasMoreElements()) {
				String fileFull = (String) keys.nextElement();
				String fileRel = (String) jarEntries.get(fileFull);
				debug("\tinserting: " + fileRel);
				addJarEntry(fileFull, fileRel, crc32, jarOs, noCompression);
			}
		}
		if (newFile.exists() && jarFile.exists()) {
			jarFile.delete();
			newFile.renameTo(jarFile);
		}
	}

	public void remove(String jarFileName, String[] jarEntries) throws FileNotFoundException, IOException {
		remove(new File(jarFileName), jarEntries);
	}

	/**
	 * Names are matched ignoring case. The jar is replaced only if at least one entry was removed.
	 * If no entry other than the manifest is kept, the jar is deleted, even when nothing matched.
	 * The ".tmp" file never survives.
	 */
	public void remove(File jarFile, String[] jarEntries) throws FileNotFoundException, IOException {
		// if the file doesn't exists return
		if (!jarFile.exists() || !jarFile.isFile())
			return;

		// if the passed jar name is a directory throw an exception
		if (jarFile.isDirectory())
			throw new FileNotFoundException();

		File newFile = null;
		boolean entriesRemoved = false;
		boolean hasAtLeastOneEntry = false;

		debug("Opening jar file: " + jarFile.getAbsolutePath());

		// create a stub jar file and open a jar output stream so that we can
		// copy all the jar entries that are kept (it replaces the source
		// jar afterwards)
		newFile = new File(jarFile.getAbsolutePath() + ".tmp");
		if (newFile.exists())
			newFile.delete();

		Manifest manifest = getManifest(jarFile);

		try (FileInputStream fileIs = new FileInputStream(jarFile);
				JarInputStream jarIs = new JarInputStream(fileIs);
				FileOutputStream fileOs = new FileOutputStream(newFile);
				JarOutputStream jarOs = ((manifest != null) ? new JarOutputStream(fileOs, manifest)
						: new JarOutputStream(fileOs));) {
			Hashtable entrySizes = getEntrySizes(jarFile);
			CRC32 crc32 = new CRC32();
			JarEntry jarEntry = jarIs.getNextJarEntry();
			while (jarEntry != null) {
				// check if this file is found in the list of entries to
				// remove, ignoring case
				boolean found = false;
				String entryName = jarEntry.getName();
				for (int i = 0; i < jarEntries.length; i++) {
					String entry = jarEntries[i];
					if (entry.equalsIgnoreCase(entryName)) {
						entriesRemoved = true;
						found = true;
						break;
					}
				}

				// if the entry is found in the list of jar entries to remove
				// skip it, otherwise copy it to the new jar
				if ((!found) && (!entryName.equalsIgnoreCase("meta-inf/manifest.mf"))) {
					int entrySize = (int) jarEntry.getSize();
					entrySize = (entrySize == -1) ? ((Integer) entrySizes.get(entryName)).intValue() : entrySize;
					byte[] byteArray = getByteArray(jarEntry, entrySize, jarIs);
					boolean noCompression = jarEntry.getMethod() == ZipEntry.STORED;
					JarEntry newJarEntry = (JarEntry) jarEntry.clone();
					// a deflated entry gets the size of its new compression
					newJarEntry.setCompressedSize(noCompression ? jarEntry.getCompressedSize() : -1);
					newJarEntry.setTime(jarEntry.getTime());
					addJarEntry(newJarEntry, byteArray, crc32, jarOs, noCompression);
					hasAtLeastOneEntry = true;
				}

				// get the next entry from the jar file
				jarEntry = jarIs.getNextJarEntry();
			}

			jarOs.flush();
			fileOs.flush();
		}
		if (newFile.exists() && entriesRemoved && jarFile.exists()) {
			jarFile.delete();
			newFile.renameTo(jarFile);
		}

		// if there are no more jar entries, then delete the source jar
		if (!hasAtLeastOneEntry) {
			if (jarFile.exists())
				jarFile.delete();
			if (newFile.exists())
				newFile.delete();
		} else if (newFile.exists()) {
			newFile.delete();
		}
	}

	protected void addManifestEntry(Manifest manifest, JarOutputStream jarOs) throws IOException {
		ZipEntry e = new ZipEntry(JarFile.MANIFEST_NAME);
		jarOs.putNextEntry(e);
		manifest.write(new BufferedOutputStream(jarOs));
		jarOs.closeEntry();
	}

	protected void addJarEntry(String fileFull, String fileRel, CRC32 crc32, JarOutputStream jarOs,
			boolean noCompression) throws IOException {
		byte[] byteArray = getByteArray(fileFull);
		JarEntry jarEntry = new JarEntry(fileRel);
		addJarEntry(jarEntry, byteArray, crc32, jarOs, noCompression);
	}

	/**
	 * A stored entry must have its size and CRC set before putNextEntry. The shared CRC32 is reset
	 * for each entry so values do not carry over. Directory entries are never written, so a
	 * rebuilt jar keeps only file entries.
	 */
	protected void addJarEntry(JarEntry jarEntry, byte[] byteArray, CRC32 crc32, JarOutputStream jarOs,
			boolean noCompression) throws IOException {
		// directory entries are skipped
		if (!jarEntry.isDirectory()) {
			if (noCompression) {
				jarOs.setMethod(ZipOutputStream.STORED);
				jarEntry.setMethod(ZipEntry.STORED);
				jarEntry.setSize(byteArray.length);
				crc32.reset();
				crc32.update(byteArray);
				jarEntry.setCrc(crc32.getValue());
			} else {
				// an entry without its own method is deflated, whatever the entry before it was
				jarOs.setMethod(ZipOutputStream.DEFLATED);
			}
			int byteArrayLength = byteArray.length;
			jarOs.putNextEntry(jarEntry);
			jarOs.write(byteArray, 0, byteArrayLength);
			jarOs.closeEntry();
		}
	}

	/**
	 * Reads exactly entrySize bytes of the current entry, looping because one read may return
	 * fewer bytes. If the entry ends early, the remaining array bytes stay zero. With entrySize 0,
	 * the first read returns 0 and the empty array is returned at once.
	 */
	protected byte[] getByteArray(JarEntry jarEntry, int entrySize, JarInputStream jarIs) throws IOException {
		byte[] result = new byte[entrySize];
		int rb = 0;
		int chunk = 0;
		// a failed read ends the copy with its error
		while (true) {
			chunk = jarIs.read(result, rb, entrySize - rb);
			if (chunk == -1) {
				return result;
			}
			rb += chunk;
			if (rb == entrySize) {
				return result;
			}
		}
	}

	/**
	 * The file stream is closed by the overload it is passed to.
	 */
	protected byte[] getByteArray(String fileName) throws IOException {
		return getByteArray(new FileInputStream(fileName));
	}

	/**
	 * Reads the whole stream one byte at a time and closes it before returning.
	 */
	protected byte[] getByteArray(InputStream is) throws IOException {
		byte[] result = null;
		BufferedInputStream bufIs = new BufferedInputStream(is);
		ByteArrayOutputStream byteOs = new ByteArrayOutputStream();

		int i = bufIs.read();
		while (i != -1) {
			byteOs.write(i);
			i = bufIs.read();
		}
		if (byteOs != null) {
			result = byteOs.toByteArray();
			byteOs.close();
		}
		if (bufIs != null)
			bufIs.close();

		return result;
	}

	/**
	 * Maps each entry name to its central-directory size as an Integer. A size of -1 stays -1.
	 */
	protected Hashtable getEntrySizes(File file) throws IOException {
		Hashtable result = new Hashtable();
		JarFile jarFile = new JarFile(file);
		Enumeration jarEntries = jarFile.entries();
		while (jarEntries.hasMoreElements()) {
			JarEntry je = (JarEntry) jarEntries.nextElement();
			result.put(je.getName(), new Integer((int) je.getSize()));
		}
		jarFile.close();
		return result;
	}

	private void ensureInsideDirectory(File baseDir, File target, String entryName) throws IOException {
		// Canonical paths resolve ".." segments and links, so an entry named "../x" extracted to
		// "/out" is compared as "/x" and rejected.
		String base = baseDir.getCanonicalPath();
		String path = target.getCanonicalPath();
		// The separator is appended so that a sibling such as "/out2/a" does not pass as being
		// inside "/out"; only "/out" itself or paths under "/out/" are accepted.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.equals(base) && !path.startsWith(prefix))
			throw new IOException("Jar entry is outside of the target directory: " + entryName);
	}

	/**
	 * Debug output always goes to standard output.
	 */
	private void debug(String msg) {
		System.out.println(msg);
	}
}
