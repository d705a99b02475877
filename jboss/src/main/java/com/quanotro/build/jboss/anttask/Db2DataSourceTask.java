/*
 * Db2 variant of the data source task. As data source properties, it adds the host, database,
 * port, driver type, LOB and stream handling, and an optional schema. On the add itself, it sets
 * the connection checkers, exception sorter and recovery plugin. For servers older than JBoss 7 it
 * returns the plain add and leaves the property requests to the base execute. For newer servers it
 * returns one composite holding the add followed by every property request.
 */
package com.quanotro.build.jboss.anttask;

import java.util.ArrayList;
import java.util.List;

import org.jboss.dmr.ModelNode;

public class Db2DataSourceTask extends DataSourceTask {

	private String databaseHost;
	private String databaseName;
	private String databasePort;
	private String databaseSchemaName;

	public void setDatabaseHost(String databaseHost) {
		this.databaseHost = databaseHost;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public void setDatabasePort(String databasePort) {
		this.databasePort = databasePort;
	}

	public void setDatabaseSchemaName(String databaseSchemaName) {
		this.databaseSchemaName = databaseSchemaName;
	}

	@Override
	protected List<ModelNode> getXaDataSourcePropertiesRequests() {
		final List<ModelNode> modelNodes = new ArrayList<ModelNode>();
		//DB2 specific properties
    	modelNodes.add(addDatasourcePropertyRequest("ServerName", databaseHost));
		modelNodes.add(addDatasourcePropertyRequest("DatabaseName", databaseName));
		modelNodes.add(addDatasourcePropertyRequest("DriverType", "4"));
		// Falls back to port 50000 when no port was set; host and database name have no fallback.
		modelNodes.add(addDatasourcePropertyRequest("PortNumber", databasePort == null ? "50000" : databasePort));
		modelNodes.add(addDatasourcePropertyRequest("fullyMaterializeLobData", "true"));
		modelNodes.add(addDatasourcePropertyRequest("fullyMaterializeInputStreams", "true"));
		modelNodes.add(addDatasourcePropertyRequest("progressiveStreaming", "2"));
		modelNodes.add(addDatasourcePropertyRequest("DeferPrepares", "false"));
		// Added only when a schema was set, and upper-cased, e.g. "app" becomes "APP".
		if (databaseSchemaName != null) {
			modelNodes.add(addDatasourcePropertyRequest("currentSchema", databaseSchemaName.toUpperCase()));
		}

		return modelNodes;
	}

	@Override
	protected ModelNode createAddDataSourceRequest() {
		ModelNode request = null;
		// JbossTask caches the version check. The later check in execute therefore gives the same
		// answer and skips the separate property loop whenever this composite is used.
		if (!isJBoss7ServerOrNewer()) {
			request = super.createAddDataSourceRequest();
			request = addDB2SpecificProperties(request);
		} else {
			ModelNode compositeOp = createAddDataSourceRequest_JBoss7();
			// get(0) returns the node held inside the steps list, so changing it in place updates
			// the composite. That is why the return value of addDB2SpecificProperties is not
			// needed here.
			ModelNode step0 = compositeOp.get(STEPS).get(0);
			addDB2SpecificProperties(step0);
			List<ModelNode> xaProperties = getXaDataSourcePropertiesRequests();
			for (ModelNode modelNode : xaProperties) {
				compositeOp.get(STEPS).add(modelNode);
			}

			request = compositeOp;
		}

		return request;
	}

	/**
	 * Changes the given node in place and returns it. recovery-plugin-properties becomes a nested
	 * object holding three false flags.
	 */
	private ModelNode addDB2SpecificProperties(ModelNode step) {
		
		step.get("same-rm-override").set(false);
		step.get("valid-connection-checker-class-name").set("org.jboss.jca.adapters.jdbc.extensions.db2.DB2ValidConnectionChecker");
		step.get("stale-connection-checker-class-name").set("org.jboss.jca.adapters.jdbc.extensions.db2.DB2StaleConnectionChecker");
		step.get("exception-sorter-class-name").set("org.jboss.jca.adapters.jdbc.extensions.db2.DB2ExceptionSorter");
		step.get("recovery-plugin-class-name").set("org.jboss.jca.core.recovery.ConfigurableRecoveryPlugin");
		step.get("recovery-plugin-properties").get("EnableIsValid").set(false);
		step.get("recovery-plugin-properties").get("IsValidOverride").set(false);
		step.get("recovery-plugin-properties").get("EnableClose").set(false);
		
		return step;
	}

}
