/*
 * Abstract Ant task that creates or recreates a JDBC data source through the JBoss management
 * client. execute reads the resource, removes it if present, and sends the add from
 * createAddDataSourceRequest. On servers older than JBoss 7 it then sends each request from
 * getXaDataSourcePropertiesRequests separately, and finally it enables the data source. Subclasses
 * supply the properties and may override the add or isXADataSource, which decides whether
 * addresses use xa-data-source or data-source. The name and credentials come from the build file
 * and reach subclasses through the getters.
 */
package com.quanotro.build.jboss.anttask;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.LogLevel;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.dmr.ModelNode;

public abstract class DataSourceTask extends JbossTask {

	public static final String DATASOURCES = "datasources";
	public static final String XA_DATA_SOURCE = "xa-data-source";
	public static final String DATA_SOURCE = "data-source";
	public static final String XA_DATASOURCE_PROPERTIES = "xa-datasource-properties";
	/**
	 * Prefix for the JNDI name set in addDSProperties; for example, a name of "MyDS" gives
	 * "java:jboss/datasources/MyDS".
	 */
	public static final String JNDI_PREFIX = "java:jboss/datasources/";
	private static final String ENABLE = "enable";
	public static final String COM_VALMETO_MDM_JDBC = "com.valmeto.mdm.jdbc";
	public static final String DRIVER_NAME = "driver-name";

	protected static final String STEPS = "steps";
	
	/**
	 * Every request builder here consults this, except createAddDataSourceRequest_JBoss7, which
	 * always uses xa-data-source.
	 */
	protected boolean isXADataSource() {
		return true;
	}

	private String dataSourceName = "";
	private String databaseUsername = "";
	private String databasePassword = "";

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public void setDatabaseUsername(String databaseUsername) {
		this.databaseUsername = databaseUsername;
	}

	public void setDatabasePassword(String databasePassword) {
		this.databasePassword = databasePassword;
	}

	/**
	 * Each request adds one named value under xa-datasource-properties of this data source.
	 * execute sends them only on servers older than JBoss 7. Db2DataSourceTask instead appends
	 * them as composite steps for newer servers.
	 */
	protected abstract List<ModelNode> getXaDataSourcePropertiesRequests();

	@Override
	public void execute() throws BuildException {
		
		try (ModelControllerClient client = getClient()) {

        		// check if data source exists; an existing one is removed and recreated
				ModelNode request = new ModelNode();
				request.get("operation").set("read-resource");
				request.get("address").add(SUBSYSTEM, DATASOURCES);
				request.get("address").add(isXADataSource() ? XA_DATA_SOURCE : DATA_SOURCE, dataSourceName);
				ModelNode result = executeRequest(request, client).get("outcome");
			// If the remove fails, the task only logs a warning and returns. The existing data
			// source then stays in place, and no add or enable is sent.
			if ("success".equals(result.asString())) {		
	            ModelNode removeDataSourceRequest = createRemoveDataSourceRequest();
	            ModelNode removeResponse = executeRequest(removeDataSourceRequest, client).get("outcome");
	            if (!"success".equals(removeResponse.asString())) {
	                log("Cannot recreate datasourse " + dataSourceName, LogLevel.WARN.getLevel());
	                return;
	            }
			} 

            // A failed add aborts the build, using the whole server response as the message.
            ModelNode createResponse =  executeRequest(createAddDataSourceRequest(), client);
            ModelNode createResult = createResponse.get("outcome");
            
			if (!"success".equals(createResult.asString())) {
				throw new BuildException(createResponse.toString());
			} else {
				// On older servers the property requests must follow the add, because their
				// address lies beneath the new data source. Their outcomes are not checked.
				if (!isJBoss7ServerOrNewer()) {
					for (ModelNode datasourceProperty : getXaDataSourcePropertiesRequests()) {
						executeRequest(datasourceProperty, client);
					}
				}

				// Enable is sent after every successful add, and its outcome is ignored.
				executeRequest(createEnableDataSourceRequest(), client);
			}
			
	    } catch (UnknownHostException e) {
			throw new BuildException(e.getMessage(), e);
	    } catch (IOException e) {
			throw new BuildException(e.getMessage(), e);
		}
	}

	private ModelNode createRemoveDataSourceRequest() {
		ModelNode removeRequest = new ModelNode();
		removeRequest.get("operation").set("remove");
		removeRequest.get("address").add(SUBSYSTEM, DATASOURCES);
		removeRequest.get("address").add(isXADataSource() ? XA_DATA_SOURCE : DATA_SOURCE, dataSourceName);
		return removeRequest;
	}

	protected ModelNode createEnableDataSourceRequest() {
		ModelNode enableDatasourceRequest = new ModelNode();
		enableDatasourceRequest.get("operation").set(ENABLE);
		enableDatasourceRequest.get("address").add(SUBSYSTEM, DATASOURCES);
		enableDatasourceRequest.get("address").add(isXADataSource() ? XA_DATA_SOURCE : DATA_SOURCE, dataSourceName);
		return enableDatasourceRequest;
	}

	/**
	 * The address is this data source plus xa-datasource-properties=name. For example,
	 * ("PortNumber", "50000") adds that one property under the data source.
	 */
	protected ModelNode addDatasourcePropertyRequest(String name, String value) {
		ModelNode request = new ModelNode();
		request.get("operation").set("add");
		request.get("address").add(SUBSYSTEM, DATASOURCES);
		request.get("address").add(isXADataSource() ? XA_DATA_SOURCE : DATA_SOURCE, dataSourceName);
		request.get("address").add(XA_DATASOURCE_PROPERTIES, name);
		request.get("value").set(value);
		return request;
	}

	/**
	 * This is the default add: the address is chosen by isXADataSource, and the shared settings
	 * come from addDSProperties.
	 */
	protected ModelNode createAddDataSourceRequest() {
		ModelNode addDatasourceRequest = new ModelNode();
		addDatasourceRequest.get("operation").set("add");
		addDatasourceRequest.get("address").add(SUBSYSTEM, DATASOURCES);
		addDatasourceRequest.get("address").add(isXADataSource() ? XA_DATA_SOURCE : DATA_SOURCE,
				dataSourceName);

		addDatasourceRequest = addDSProperties(addDatasourceRequest);
	
		return addDatasourceRequest;
	}

	/**
	 * Writes the shared pool, validation, statement and driver settings into the given node in
	 * place and returns that same node. Callers may therefore ignore the return value.
	 */
	protected ModelNode addDSProperties(ModelNode step) {
		step.get("jndi-name").set(JNDI_PREFIX + dataSourceName);
		step.get("user-name").set(databaseUsername);
		step.get("password").set(databasePassword);
		step.get("pool-name").set(dataSourceName);
		step.get("pool-prefill").set(false);
		step.get("pool-use-strict-min").set(false);
		step.get("min-pool-size").set(5);
		step.get("max-pool-size").set(100);
		step.get("use-java-context").set(true);

		step.get("spy").set(false);
		step.get("pad-xid").set(false);
		step.get("use-ccm").set(true);
		step.get("same-rm-override").set(false);
		step.get("validate-on-match").set(false);
		step.get("use-fast-fail").set(false);
		step.get("background-validation").set(false);
		step.get("wrap-xa-resource").set(true);
		step.get("flush-strategy").set("FailingConnectionOnly");
		step.get("track-statements").set("false");

		step.get(DRIVER_NAME).set(COM_VALMETO_MDM_JDBC);
		return step;
	}


	/**
	 * Builds one composite operation for JBoss 7 and newer. Step index 0 is always the data source
	 * add, which Db2DataSourceTask relies on when it fetches get(0). Unlike the other builders, it
	 * ignores isXADataSource and always addresses xa-data-source.
	 */
	protected ModelNode createAddDataSourceRequest_JBoss7() {
		ModelNode compositeOp = new ModelNode();
		compositeOp.get("operation").set("composite");
		compositeOp.get("address").setEmptyList();

		//compositeOp is a list of inner operations:
		//subclasses may append further steps to this list
		ModelNode steps = compositeOp.get(STEPS);

		//add data source request
		ModelNode step1 = new ModelNode();
		step1.get("operation").set("add");
		step1.get("address").add(SUBSYSTEM, DATASOURCES).add(XA_DATA_SOURCE, dataSourceName);
		
		step1 = addDSProperties(step1);

		//add the first step
		steps.add(step1);

		return compositeOp;
	}

	//Getters
	protected String getDataSourceName() {
		return dataSourceName;
	}

	protected String getDatabaseUsername() {
		return databaseUsername;
	}

	protected String getDatabasePassword() {
		return databasePassword;
	}

}
