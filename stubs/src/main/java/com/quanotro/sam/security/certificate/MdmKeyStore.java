// Stand-in for the hub's security library, which can't be had here: only the members the tasks call.
package com.quanotro.sam.security.certificate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.cert.Certificate;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public class MdmKeyStore {

	/**
	 * Where the application users' certificates are written, relative to the hub home.
	 */
	public static final String CERT_RELATIVE_PATH = "resources" + File.separator + "certificates";

	/**
	 * Writes dir/alias.cer in PEM, creating dir.
	 */
	public static void writeCertificateToFile(Certificate certificate, String alias, String dir) throws IOException {
		new File(dir).mkdirs();
		try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(new File(dir, alias + ".cer")))) {
			writer.writeObject(certificate);
		}
	}
}
