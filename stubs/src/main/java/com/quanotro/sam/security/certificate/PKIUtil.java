// Stand-in for the hub's security library, which can't be had here: only the members the tasks call.
package com.quanotro.sam.security.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keeps each user's key pair and certificate in a PKCS12 keystore; a user's certificate is made
 * the first time it is asked for, self-signed with CN=user, and kept for later calls.
 */
public class PKIUtil {

	private static final char[] STORE_PASSWORD = "stand-in".toCharArray();
	private static final long VALIDITY_MILLIS = 10L * 365 * 24 * 60 * 60 * 1000;

	private final File keyStoreFile;

	public PKIUtil(File keyStoreFile) {
		this.keyStoreFile = keyStoreFile;
	}

	public Certificate getCertificate(String user) throws IOException {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			if (keyStoreFile.exists()) {
				try (InputStream in = new FileInputStream(keyStoreFile)) {
					keyStore.load(in, STORE_PASSWORD);
				}
			} else {
				keyStore.load(null, STORE_PASSWORD);
			}
			Certificate certificate = keyStore.getCertificate(user);
			if (certificate == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				KeyPair keyPair = generator.generateKeyPair();
				X500Name subject = new X500Name("CN=" + user);
				Date now = new Date();
				JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
						BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + VALIDITY_MILLIS), subject,
						keyPair.getPublic());
				X509Certificate x509 = new JcaX509CertificateConverter().getCertificate(
						builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
				keyStore.setKeyEntry(user, keyPair.getPrivate(), STORE_PASSWORD, new Certificate[] { x509 });
				keyStoreFile.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(keyStoreFile)) {
					keyStore.store(out, STORE_PASSWORD);
				}
				certificate = x509;
			}
			return certificate;
		} catch (GeneralSecurityException | OperatorCreationException e) {
			throw new IOException("Cannot issue the certificate of " + user + ": " + e.getMessage(), e);
		}
	}
}
