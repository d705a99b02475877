/*
 * Sets up a non-XA data source on a JBoss server by reusing the base task's read, remove, add and
 * enable sequence. It supplies its own add request with a fixed pool, driver and isolation level,
 * and points it at the JDBC URL set from the build file.
 */
package com.quanotro.build.jboss.anttask;

import java.util.Collections;
import java.util.List;

import org.jboss.dmr.ModelNode;

public class ActiveVOSDataSourceTask extends DataSourceTask {

    /**
     * Set from the build file and used twice: as the connection-url of the add request and as the
     * value of the URL property request.
     */
    private String jdbcUrl;

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    @Override
    protected List<ModelNode> getXaDataSourcePropertiesRequests() {
        return Collections.singletonList(addDatasourcePropertyRequest("URL", jdbcUrl));
    }

    /**
     * Returning false makes the base task's read, remove, enable and property requests address
     * data-source instead of xa-data-source.
     */
    @Override
    protected boolean isXADataSource() {
        return false;
    }

    /**
     * Built from scratch rather than through addDSProperties, so none of the base pool or
     * validation defaults apply. The JNDI name is "java:/" plus the data source name, e.g.
     * "java:/MyDS" for "MyDS". This add is sent on every server version, while the URL property
     * request follows it only on servers older than JBoss 7.
     */
    @Override
    protected ModelNode createAddDataSourceRequest() {
        ModelNode addDatasourceRequest = new ModelNode();
        addDatasourceRequest.get("operation").set("add");
        addDatasourceRequest.get("address").add(SUBSYSTEM, DATASOURCES);

        addDatasourceRequest.get("address").add(DATA_SOURCE, getDataSourceName());
        addDatasourceRequest.get("jta").set("true");
        addDatasourceRequest.get("jndi-name").set("java:/" + getDataSourceName());
        addDatasourceRequest.get("pool-name").set("ActiveVOS_Pool");
        addDatasourceRequest.get("use-java-context").set(true);
        addDatasourceRequest.get(DRIVER_NAME).set("com.activevos");
        addDatasourceRequest.get("transaction-isolation").set("TRANSACTION_READ_COMMITTED");
        addDatasourceRequest.get("user-name").set(getDatabaseUsername());
        addDatasourceRequest.get("password").set(getDatabasePassword());
        addDatasourceRequest.get("min-pool-size").set(10);
        addDatasourceRequest.get("max-pool-size").set(100);
        addDatasourceRequest.get("pool-prefill").set(false);
        addDatasourceRequest.get("pool-use-strict-min").set(false);
        addDatasourceRequest.get("flush-strategy").set("FailingConnectionOnly");
        addDatasourceRequest.get("share-prepared-statements").set("true");

        addDatasourceRequest.get("connection-url").set(jdbcUrl);

        return addDatasourceRequest;
    }
}
