/*
 * Ensures that a pooled JMS connection factory named by CONNECTION_FACTORY_NAME exists on the
 * default server of the messaging-activemq subsystem. The task reads the resource and adds it only
 * when that read does not succeed. The new factory is an XA factory on the in-vm connector, bound
 * at "java:/" plus its name.
 */
package com.quanotro.build.jboss.anttask;

import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.dmr.ModelNode;

public class JmsConnectionFactoryTask extends JbossTask {

	public static final String CONNECTION_FACTORY_NAME = "quanotro.mrm.jms.xaconnectionfactory";
	public static final String SERVER = "server";
	public static final String MESSAGING = "messaging-activemq";
	public static final String POOLED_CONNECTION_FACTORY = "pooled-connection-factory";
	public static final String DEFAULT = "default";

	
	/**
	 * Manual entry point that runs the task against localhost on port 9990 without credentials.
	 */
	public static void main(String[] args) {
		JmsConnectionFactoryTask t = new JmsConnectionFactoryTask();
		t.setPort(9990);
		t.execute();
	}
	
	@Override
	public void execute() throws BuildException {

		try (ModelControllerClient client = getClient()) {

			// Only the outcome of this read matters; its recursive and operations flags do not
			// change the existence check.
			ModelNode result = executeRequest(createReadConnectionFactoryRequest(), client).get("outcome");
			if (!"success".equals(result.asString())) {
				// The add's outcome is not checked, so a failed add does not fail the build.
				executeRequest(createAddConnectionFactoryRequest(), client);
			} 

	    } catch (IOException e) {
			throw new BuildException(e.getMessage(), e);
		}
	}
	
	private ModelNode createReadConnectionFactoryRequest() {

		ModelNode request = new ModelNode();
		request.get("operation").set("read-resource");
		
    	ModelNode address = request.get("address");
    	address.add(SUBSYSTEM, MESSAGING);
    	address.add(SERVER, DEFAULT);
    	address.add(POOLED_CONNECTION_FACTORY, CONNECTION_FACTORY_NAME);
    	request.get("recursive").set(true);
    	request.get("operations").set(true);
		return request;
	}

	private ModelNode createAddConnectionFactoryRequest() {

		ModelNode request = new ModelNode();
		request.get("operation").set("add");
		
    	ModelNode address = request.get("address");
    	address.add(SUBSYSTEM, MESSAGING);
    	address.add(SERVER, DEFAULT);
    	address.add(POOLED_CONNECTION_FACTORY, CONNECTION_FACTORY_NAME);
		
    	request.get("transaction").set("xa");
    	request.get("connectors").add("in-vm");
    	
    	ModelNode entries = request.get("entries");
    	// entries is a list; here it gets a single JNDI name, "java:/" followed by the factory
    	// name.
    	entries.add("java:/"+CONNECTION_FACTORY_NAME);
		return request;
	}

}
