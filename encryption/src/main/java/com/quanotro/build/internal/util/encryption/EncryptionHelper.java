package com.quanotro.build.internal.util.encryption;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Each chunk has the layout: 32 random salt bytes, then ciphertext. The salt and the
 * 1000-iteration count must be the same on both sides, so changing these constants makes existing
 * files unreadable.
 */
public class EncryptionHelper {
    static final int ITERATION_COUNT = 1000;
    static final int SALT_LENGTH = 32;
    static final int BUFFER_LENGTH = 4096;
    /**
     * A full chunk: the salt, then 4096 bytes padded up to the next 16-byte Twofish block.
     */
    static final int CHUNK_LENGTH = SALT_LENGTH + BUFFER_LENGTH + 16;
    static final String ALGORITHM = "PBEWithSHAAndTwofish-CBC";
    
    /**
     * Extra provider, needed to support sha1-twofish encryption algorithm
     */
    static final String EXTRA_PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	/**
	 * Splits the file into chunks of at most 4096 bytes and encrypts each one on its own with a
	 * fresh salt. An empty file gives an empty list.
	 */
	public static List<byte[]> encrypt(File file, char[] password) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			List<byte[]> result = new LinkedList<byte[]>();
			byte[] bytes = new byte[BUFFER_LENGTH];

			// read may return fewer than 4096 bytes before the end of the file. That chunk is
			// still encrypted on its own, so the decrypted output is the same.
			int bytesRead = in.read(bytes);
			while (bytesRead != -1) {
				// A short read, normally the last one, is trimmed so padding bytes from the buffer
				// are not encrypted.
				if (bytesRead < BUFFER_LENGTH) {
					byte[] shorterBytes = new byte[bytesRead];
					System.arraycopy(bytes, 0, shorterBytes, 0, bytesRead);
					byte[] enbytes = encrypt(shorterBytes, password);
					result.add(enbytes);
				} else {
					byte[] enbytes = encrypt(bytes, password);
					result.add(enbytes);

				}
				// A new buffer is needed because the previous array may already be held in the
				// result list.
				bytes = new byte[BUFFER_LENGTH];
				bytesRead = in.read(bytes);
			}
			return result;
		}
	}

	public static byte[] encrypt(byte[] bytes, char[] password) throws Exception {
		// A fresh SHA1PRNG per chunk seeds itself on first use, so every chunk gets its own salt.
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		byte[] salt = new byte[SALT_LENGTH];
		// Generate some salt
		sr.nextBytes(salt);

		// KeySpec is the only Key format that can be used with SecretKeyFactory
		PBEKeySpec keySpec = new PBEKeySpec(password, salt, ITERATION_COUNT);
		SecretKeyFactory skf = SecretKeyFactory.getInstance(ALGORITHM);
		SecretKey key = skf.generateSecret(keySpec);

		// Create a temporary buffer to write the encrypted data in
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// create an AlgorithmParameterSpec for the salt
		AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
		// ENCRYPTION STEP - setup the cipher
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// intialise the cipher for encryption
		cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec, sr);

		// Salt plus ciphertext is longer than the input. For example, 4096 bytes become 32 + 4112
		// with a 16-byte block size and padding.
		byte[] encryptedData = cipher.doFinal(bytes);
		byteArrayOutputStream.write(salt); // first write the salt
		// then write encrypted data
		byteArrayOutputStream.write(encryptedData);
		// This clears only the spec's own copy. The caller's array stays intact and is used for
		// the next chunk.
		keySpec.clearPassword();
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Reads a file of chunks written back to back, like the one main writes, in fixed steps of
	 * CHUNK_LENGTH (32 + 4096 + 16 = 4144). Every chunk except the last has to be exactly 4144
	 * bytes, which holds only when encrypt read full 4096-byte blocks.
	 */
	public static List<byte[]> decrypt(File file, char[] password) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			List<byte[]> result = new ArrayList<byte[]>();
			byte[] bytes = new byte[CHUNK_LENGTH];

			int bytesRead = in.read(bytes);
			while (bytesRead != -1) {
				if (bytesRead < CHUNK_LENGTH) {
					byte[] shorterBytes = new byte[bytesRead];
					System.arraycopy(bytes, 0, shorterBytes, 0, bytesRead);

					byte[] decrypted = decrypt(shorterBytes, password);
					result.add(decrypted);
				} else {
					byte[] decrypted = decrypt(bytes, password);
					result.add(decrypted);
				}
				bytes = new byte[CHUNK_LENGTH];
				bytesRead = in.read(bytes);
			}
			return result;
		}
	}

	public static void decrypt(List input, char[] password, File file) throws Exception {
		// The file is truncated before the first chunk is decrypted. An empty list gives an empty
		// file.
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (Object obj : input) {
				byte[] decrypted = decrypt((byte[])obj, password);
				out.write(decrypted, 0, decrypted.length);
			}
			out.flush();
		}
	}

	/**
	 * For one chunk only, as returned by encrypt(byte[], char[]).
	 */
	public static void decrypt(byte[] input, char[] password, File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			byte[] decrypted = decrypt(input, password);
			out.write(decrypted, 0, decrypted.length);
			out.flush();
		}
	}

	/**
	 * The input must be at least 32 bytes and start with the salt written by encrypt. Wrong
	 * password characters usually show up as a padding error in doFinal.
	 */
	public static byte[] decrypt(byte[] input, char[] password) throws Exception {
		// Extract the salt
		byte[] salt = new byte[SALT_LENGTH];
		// Input shorter than 32 bytes throws here.
		System.arraycopy(input, 0, salt, 0, SALT_LENGTH);
		// Now create the key and ciphers
		PBEKeySpec keySpec = new PBEKeySpec(password, salt, ITERATION_COUNT);
		SecretKeyFactory skf = SecretKeyFactory.getInstance(ALGORITHM);
		SecretKey key = skf.generateSecret(keySpec);
		AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// No SecureRandom is passed here: the IV comes from the password and salt through the PBE
		// parameters.
		cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
		// The offset skips the salt. A full chunk has 4144 - 32 = 4112 ciphertext bytes, which
		// decrypt to 4096.
		byte[] output = cipher.doFinal(input, SALT_LENGTH, input.length - SALT_LENGTH);
		keySpec.clearPassword();
		return output;
	}

	public static void main(String[] args) throws Exception {
		// This class never registers the provider itself, so callers must do it first, as here, or
		// getInstance finds no algorithm.
		Class providerClass = Class.forName(EXTRA_PROVIDER);
		Provider prov = (Provider) providerClass.newInstance();
		Security.addProvider(prov);

		char[] passwordChars = "abcd".toCharArray();
		File infile = new File("C:/Acme/mrm-597/resources/database/stored_procs/mssql", "mk_cmx_build_cmx_object.sql");
		File encryptFile = new File("C:/Acme/mrm-597/resources/database/stored_procs/mssql", "mk_cmx_build_cmx_object.pql");

		List<byte[]> encrypted = encrypt(infile, passwordChars);
		// The chunks are written with no lengths between them. Only decrypt(File, char[]) reads
		// this form, by fixed chunk size.
		try (FileOutputStream out = new FileOutputStream(encryptFile)) {
			for (byte[] entry : encrypted) {
				out.write(entry, 0, entry.length);
			}
			out.flush();
		}
		File decryptFile = new File("C:/Acme/mrm-597/resources/database/stored_procs/mssql", "mk_cmx_build_cmx_object.oql");

		// This decrypts from the in-memory list, not from the file just written.
		decrypt(encrypted, passwordChars, decryptFile);

	}

    /**
     * Convenience method to read a file into a byte array.
     * Uses BufferedInputStream to convert file inputStream into byte array.
     */
    protected static byte[] getByteArray(String fileName)
        throws IOException
    {
        // The stream is closed by the overload it is passed to.
        return getByteArray(new FileInputStream(fileName));
    }

    /**
     * Convenience method to read a file into a byte array.
     * Uses BufferedInputStream to convert file inputStream into byte array.
     */
    protected static byte[] getByteArray(File file)
        throws IOException
    {
        return getByteArray(new FileInputStream(file));
    }

    /**
     * Convenience method to read an InputStream into a byte array.
     * Uses BufferedInputStream to convert inputstream into byte array.
     */
    protected static byte[] getByteArray(InputStream is)
        throws IOException
    {
        byte[] result = null;

        // Closing bufIs also closes the stream passed in, so callers must not reuse it.
        try (BufferedInputStream bufIs = new BufferedInputStream(is)) {

				// Use a ByteArrayOutputStream to write all of the input in to an
				// array of bytes. We use this because we don't know beforehand how big
				// the array needs to be.
				try (ByteArrayOutputStream byteOs = new ByteArrayOutputStream()) {
					// Reads one byte at a time. The BufferedInputStream keeps this from becoming
					// one system call per byte.
					int i = bufIs.read();
					while (i != -1) {
						byteOs.write(i);
						i = bufIs.read();
					}
					result = byteOs.toByteArray();
				}
		}

        return result;
    }
}
