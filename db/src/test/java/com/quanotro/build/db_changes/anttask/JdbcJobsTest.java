/*
 * Runs the JDBC-based tasks through Ant with the database tasks resource, all pointed at the local
 * PostgreSQL database cmx_master. Tests first seed or clear c_repos_database and c_repos_user
 * through LocalDatabase. After the task runs they read the Ant properties, the log, the rows the
 * task rewrote or the certificate file it wrote. The failure tests catch the BuildException and
 * match part of its message.
 */
package com.quanotro.build.db_changes.anttask;

import static com.quanotro.build.db_changes.anttask.LocalDatabase.execute;
import static com.quanotro.build.db_changes.anttask.LocalDatabase.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanotro.build.anttask.AntBuild;

/**
 * The JDBC jobs through Ant, against the local PostgreSQL standing in for the master database.
 */
public class JdbcJobsTest {
	/**
	 * The JDBC URL that every connecting task in these tests uses.
	 */
	private static final String MASTER = LocalDatabase.url("cmx_master");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AntBuild build(String body) throws IOException {
		return new AntBuild(tmp.getRoot(), AntBuild.DB, body);
	}

	private String testConnection(String attributes) throws IOException {
		// Every connection test uses the local credentials; attributes supplies the type, URL or
		// authentication settings.
		return build("<test.TestDatabaseConnection username='quanotro' password='quanotro' " + attributes + "/>").run();
	}

	@Test
	public void testDatabaseConnectionReportsAnAvailableDatabase() throws IOException {
		// Each of the three accepted type names must report the same local database as available.
		for (String type : new String[] { "mssql", "oracle", "db2" }) {
			String out = testConnection("databasetype='" + type + "' jdbcurl='" + MASTER + "'");
			assertTrue(out, out.contains("Database is available"));
		}
	}

	@Test
	public void testDatabaseConnectionFailsWithItsMessages() throws IOException {
		// Pairs of attributes with a fragment of the expected message: no type, an unsupported
		// type, no URL, a port with no listener, and an authentication method the task rejects.
		String[][] cases = {
				{ "jdbcurl='" + MASTER + "'", "databasetype parameter is not set. Please provide valid database type [oracle, mssql, db2]" },
				{ "databasetype='sybase' jdbcurl='" + MASTER + "'", "Database type [sybase] is not supported. Please provide valid database type [oracle, mssql, db2]" },
				{ "databasetype='oracle'", "Jdbc url should be provided. Please set jdbcurl parameter." },
				{ "databasetype='mssql' jdbcurl='jdbc:postgresql://localhost:1/cmx_master'", "Connection to localhost:1 refused" },
				{ "databasetype='mssql' jdbcurl='" + MASTER + "' authenticationMethod='KERBEROS'", "Authentication method [KERBEROS] is not supported" } };
		for (String[] c : cases) {
			try {
				testConnection(c[0]);
				fail(c[0]);
			} catch (BuildException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
			}
		}
	}

	@Test
	public void getOrsInfoListsTheOrsDatabasesOfTheMaster() throws Exception {
		// With no rows, the list property is set to the empty string rather than left undefined.
		execute("cmx_master", "delete from c_repos_database");
		String get = "<orsinfo.GetOrsInfo connecturl='" + MASTER + "' username='quanotro' password='quanotro' orsinfolist='ors'/>";
		AntBuild empty = build(get);
		empty.run();
		assertEquals("", empty.property("ors"));
		// The first row, whose last column is 1, is left out; each other row is reported as its
		// four fields joined by commas.
		execute("cmx_master", "insert into c_repos_database values ('jdbc:m', 'p=m;', 'cmx_system', 'pm', 1),"
				+ " ('jdbc:o1', 'tns=ORS1;', 'ors1', 'p1', 0), ('jdbc:o2', 'tns=ORS2;', 'ors2', 'p2', 0)");
		AntBuild two = build(get);
		two.run();
		// Rows are joined with ^, which is escaped in the regex split, and compared as sets
		// because their order is not fixed.
		assertEquals(new java.util.TreeSet<String>(Arrays.asList("jdbc:o1,tns=ORS1;,ors1,p1", "jdbc:o2,tns=ORS2;,ors2,p2")),
				new java.util.TreeSet<String>(Arrays.asList(two.property("ors").split("\\^"))));
	}

	@Test
	public void setDbPropertiesSplitsAConnectionValue() throws IOException {
		// The comma-separated value fields go to the names in order and the last name takes the
		// rest, so password is p,w. tns keeps only the text after tns= up to the first semicolon,
		// giving ORS1 from tns=ORS1;x=y. The second value shows that a URL holding ; and = but no
		// comma stays whole.
		AntBuild ant = build("<orsinfo.SetDBProperties name='url,tns,user,password' value='jdbc:o1,tns=ORS1;x=y,ors1,p,w'/>"
				+ "<orsinfo.SetDBProperties name='url2,tns2' value='jdbc:sqlserver://h:1433;databaseName=m,tns=ORS2;,ors2,p'/>");
		ant.run();
		assertEquals("jdbc:o1", ant.property("url"));
		assertEquals("ORS1", ant.property("tns"));
		assertEquals("ors1", ant.property("user"));
		assertEquals("p,w", ant.property("password"));
		assertEquals("jdbc:sqlserver://h:1433;databaseName=m", ant.property("url2"));
		assertEquals("ORS2", ant.property("tns2"));
	}

	private static String blowfish(String password) throws Exception {
		// Encrypts with Blowfish in ECB mode with PKCS5 padding and returns lowercase hex; the
		// test relies on the migration decrypting this back to the password.
		Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("stand-in-blowfish-key".getBytes(StandardCharsets.US_ASCII), "Blowfish"));
		return HexFormat.of().formatHex(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
	}

	private static String sha3(String text) throws Exception {
		// Returns SHA3-256 as 64 lowercase hex characters.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA3-256").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void migrateUserPasswordsHashesBlowfishPasswordsOnly() throws Exception {
		// Already in the hashed shape: 64 hex characters followed by a 36-character UUID.
		String hashed = sha3("old") + "00000000-0000-0000-0000-000000000000";
		execute("cmx_master", "delete from c_repos_user");
		execute("cmx_master", "insert into c_repos_user values ('blow', '" + blowfish("s3cret") + "'), ('plain', 'plaintext'),"
				+ " ('hashed', '" + hashed + "')");
		String migrate = "<db_changes.MigrateUserPasswords masterConnectUrl='" + MASTER + "' masterUsername='quanotro' masterPassword='quanotro'/>";
		String out = build(migrate).run();
		// plaintext is not in Blowfish hex form, so the task logs it and leaves the row as it is.
		assertTrue(out, out.contains("Password for user [plain] is not in blowfish encrypted format."));
		String stored = query("cmx_master", "select password from c_repos_user where user_name = 'blow'").get(0);
		// 64 hash characters plus a 36-character salt; the hash covers the password, then the
		// salt, then a fixed suffix.
		assertEquals(100, stored.length());
		String salt = stored.substring(64);
		assertEquals(sha3("s3cret" + salt + "stand-in-sugar"), stored.substring(0, 64));
		assertEquals(Arrays.asList("plaintext"), query("cmx_master", "select password from c_repos_user where user_name = 'plain'"));
		assertEquals(Arrays.asList(hashed), query("cmx_master", "select password from c_repos_user where user_name = 'hashed'"));

		// A second run must find nothing to migrate and leave the stored hash unchanged.
		build(migrate).run();
		assertEquals(Arrays.asList(stored), query("cmx_master", "select password from c_repos_user where user_name = 'blow'"));
	}

	@Test
	public void migrateUserPasswordsWithoutUrlConnectsToTheGivenMssqlServer() throws IOException {
		try {
			// Without masterConnectUrl the task builds its connection from dbConnType, host, port
			// and service. Port 1 has no listener, so the connection error comes out as the
			// BuildException.
			build("<db_changes.MigrateUserPasswords dbConnType='mssql' masterHostname='localhost' masterPort='1' masterService='cmx_master' "
					+ "masterUsername='quanotro' masterPassword='quanotro'/>").run();
			fail("no server listens on port 1");
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("host localhost, port 1 has failed"));
		}
	}

	@Test
	public void initializeCustomPkiUtilWritesTheSameCertificateOfEachUser() throws Exception {
		// SIP_HOME is the temporary root, so the certificate lands under resources/certificates
		// there.
		String task = "<db_changes.InitializeCustomPkiUtil SIP_HOME='" + tmp.getRoot() + "'/>";
		build(task).run();
		File cer = new File(tmp.getRoot(), "resources/certificates/aeadmin.cer");
		byte[] first = Files.readAllBytes(cer.toPath());
		assertTrue(new String(first, StandardCharsets.US_ASCII).startsWith("-----BEGIN CERTIFICATE-----"));
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(first));
		// There is one certificate per user in AddApplicationUsers, with the user name as the
		// subject CN.
		assertEquals("CN=aeadmin", certificate.getSubjectX500Principal().getName());
		// Running the task again must leave the file the same, byte for byte.
		build(task).run();
		assertTrue(Arrays.equals(first, Files.readAllBytes(cer.toPath())));
	}
}
