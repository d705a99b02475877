/*
 * Drives the JBoss Ant tasks and then checks their effect by sending DMR operations to the
 * management port on localhost:9990. The datasource, security and messaging tests share one
 * running server, so tests that need a resource to be absent first issue "remove" and ignore its
 * outcome. The context test touches no server: it only compares the context.xml files written into
 * the temporary folder.
 */
package com.quanotro.build.jboss.anttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.dmr.ModelNode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanotro.build.anttask.AntBuild;

/**
 * The JBoss jobs through Ant against the WildFly that stubs/wildfly.sh starts, read back through
 * the management client.
 */
public class JbossTasksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The body may hold several task elements, which run in one build, as the context test does.
	 */
	private void run(String body) throws IOException {
		new AntBuild(tmp.getRoot(), AntBuild.JBOSS, body).run();
	}

	/**
	 * The address comes as flat type/name pairs. For example
	 * ("subsystem","datasources","xa-data-source","MDM_TEST_DB2") becomes [subsystem=datasources,
	 * xa-data-source=MDM_TEST_DB2]. A new client is opened for each call and closed by
	 * try-with-resources. The response is returned unchecked, so a failed remove passes silently.
	 */
	private static ModelNode execute(String operation, String... address) throws IOException {
		ModelNode request = new ModelNode();
		request.get("operation").set(operation);
		for (int i = 0; i < address.length; i += 2) {
			request.get("address").add(address[i], address[i + 1]);
		}
		try (ModelControllerClient client = ModelControllerClient.Factory.create("localhost", 9990)) {
			return client.execute(request);
		}
	}

	/**
	 * On failure the assertion shows the server's whole reply, and on success it returns only the
	 * "result" node.
	 */
	private static ModelNode read(String... address) throws IOException {
		ModelNode response = execute("read-resource", address);
		assertEquals(response.toString(), "success", response.get("outcome").asString());
		return response.get("result");
	}

	private static final String[] DB2 = { "subsystem", "datasources", "xa-data-source", "MDM_TEST_DB2" };

	@Test
	public void db2DataSourceIsAddedWithItsXaPropertiesAndRecreatedOnASecondRun() throws IOException {
		// The %s placeholder takes the host name, so the same task can run against two hosts.
		String task = "<jboss.Db2DataSourceTask port='9990' dataSourceName='MDM_TEST_DB2' databaseUsername='cmx' databasePassword='pw' "
				+ "databaseHost='%s' databaseName='CMX' databaseSchemaName='cmx_ors'/>";
		run(String.format(task, "first-host"));
		ModelNode ds = read(DB2);
		assertEquals("java:jboss/datasources/MDM_TEST_DB2", ds.get("jndi-name").asString());
		assertEquals("com.valmeto.mdm.jdbc", ds.get("driver-name").asString());
		assertEquals("org.jboss.jca.adapters.jdbc.extensions.db2.DB2ValidConnectionChecker", ds.get("valid-connection-checker-class-name").asString());
		assertEquals("org.jboss.jca.core.recovery.ConfigurableRecoveryPlugin", ds.get("recovery-plugin-class-name").asString());
		// The port is not among the task's attributes, and the schema is passed as cmx_ors but
		// expected as CMX_ORS.
		assertEquals("50000", read(concat(DB2, "xa-datasource-properties", "PortNumber")).get("value").asString());
		assertEquals("CMX_ORS", read(concat(DB2, "xa-datasource-properties", "currentSchema")).get("value").asString());
		assertEquals("first-host", read(concat(DB2, "xa-datasource-properties", "ServerName")).get("value").asString());

		// The second run must succeed with the data source already present, and it must replace
		// the ServerName.
		run(String.format(task, "second-host"));
		assertEquals("second-host", read(concat(DB2, "xa-datasource-properties", "ServerName")).get("value").asString());
	}

	/**
	 * Appends more path pairs, so DB2 plus ("xa-datasource-properties","PortNumber") gives a
	 * six-element address.
	 */
	private static String[] concat(String[] address, String... more) {
		String[] all = new String[address.length + more.length];
		System.arraycopy(address, 0, all, 0, address.length);
		System.arraycopy(more, 0, all, address.length, more.length);
		return all;
	}

	@Test
	public void activeVosDataSourceIsBoundWithItsUrl() throws IOException {
		run("<jboss.ActiveVOSDataSourceTask port='9990' dataSourceName='AvosTest' databaseUsername='sa' databasePassword='sa' jdbcUrl='jdbc:h2:mem:avos'/>");
		ModelNode ds = read("subsystem", "datasources", "data-source", "AvosTest");
		assertEquals("java:/AvosTest", ds.get("jndi-name").asString());
		assertEquals("jdbc:h2:mem:avos", ds.get("connection-url").asString());
		assertEquals("com.activevos", ds.get("driver-name").asString());
	}

	@Test
	public void activeVosSecurityDomainIsAddedOnceWithItsLoginModule() throws IOException {
		// Removed first so the add below starts from an absent domain, whatever earlier runs left.
		execute("remove", "subsystem", "security", "security-domain", "ActiveVOS");
		String task = "<jboss.AddActiveVOSSecurityDomainTask port='9990'/>";
		run(task);
		ModelNode module = read("subsystem", "security", "security-domain", "ActiveVOS", "authentication", "classic")
				.get("login-modules").get(0);
		assertEquals("org.jboss.security.auth.spi.IdentityLoginModule", module.get("code").asString());
		// The two-argument get walks nested keys: module-options, then principal.
		assertEquals("aeadmin", module.get("module-options", "principal").asString());
		// a second add would fail the task: the domain is left as it is
		run(task);
	}

	@Test
	public void jmsConnectionFactoryIsAddedByTheTaskAndByItsMain() throws IOException {
		String[] factory = { "subsystem", "messaging-activemq", "server", "default", "pooled-connection-factory", "quanotro.mrm.jms.xaconnectionfactory" };
		// The factory is removed first here, and again before main runs, so each way of adding it
		// is checked on its own.
		execute("remove", factory);
		run("<jboss.JmsConnectionFactoryTask port='9990'/>");
		ModelNode added = read(factory);
		assertEquals("xa", added.get("transaction").asString());
		assertEquals("in-vm", added.get("connectors").get(0).asString());
		assertEquals("java:/quanotro.mrm.jms.xaconnectionfactory", added.get("entries").get(0).asString());

		execute("remove", factory);
		// Main takes no arguments, and the read below only checks that the factory exists again.
		JmsConnectionFactoryTask.main(new String[0]);
		read(factory);
	}

	@Test
	public void aHostThatDoesNotResolveFailsWithItsMessage() throws IOException {
		try {
			// The .invalid top-level domain is reserved and never resolves.
			run("<jboss.JmsConnectionFactoryTask host='no-such-host.invalid' port='9990'/>");
			fail("an unknown host passed");
		} catch (BuildException e) {
			assertEquals("Host [ no-such-host.invalid ] is not properly specified. Please provide valid host.", e.getMessage());
		}
	}

	@Test
	public void contextConfigWritesTheCookieFlagsAskedFor() throws IOException {
		tmp.newFolder("flags");
		tmp.newFolder("plain");
		// The second targetDir ends in "/", and both forms are expected to give
		// targetDir/context.xml. 'TRUE' counts as true, and 'no' counts as false.
		run("<jboss.ContextConfigTask targetDir='" + tmp.getRoot() + "/flags' cookieSecure='true' httpOnly='TRUE'/>"
				+ "<jboss.ContextConfigTask targetDir='" + tmp.getRoot() + "/plain/' cookieSecure='false' httpOnly='no'/>");
		assertEquals("<Context cookies=\"true\" crossContext=\"true\">\n\t<SessionCookie  secure=\"true\" httpOnly=\"true\"/>\n</Context>\n",
				read(new File(tmp.getRoot(), "flags/context.xml")));
		// With both flags false, SessionCookie is expected to carry no attributes.
		assertEquals("<Context cookies=\"true\" crossContext=\"true\">\n\t<SessionCookie />\n</Context>\n",
				read(new File(tmp.getRoot(), "plain/context.xml")));
	}

	/**
	 * Decodes with the platform's default charset.
	 */
	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
