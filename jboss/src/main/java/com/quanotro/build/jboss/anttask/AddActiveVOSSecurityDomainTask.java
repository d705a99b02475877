/*
 * Ensures that the security domain named by ACTIVE_VOS exists in the server's security subsystem.
 * The task first reads the domain. Only if that read does not succeed does it add the domain, and
 * then a classic authentication child holding one login module. If either add fails, the build
 * fails. A domain that already exists is left exactly as it is.
 */
package com.quanotro.build.jboss.anttask;

import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.dmr.ModelNode;

public class AddActiveVOSSecurityDomainTask extends JbossTask {
	public static final String SECURITY_DOMAIN = "security-domain";
	public static final String ACTIVE_VOS = "ActiveVOS";
	public static final String SECURITY = "security";

	public void execute() {
		try (ModelControllerClient client = getClient()) {
			
			// Any non-success outcome leads to the add path, not only a missing resource.
			ModelNode result = executeRequest(getReadRequest(), client).get("outcome");
			if (!"success".equals(result.asString())) {
				ModelNode addSecurityDomainResult = executeRequest(getAddRequest(), client);
				
				log(addSecurityDomainResult.toJSONString(false));
				if (!"success".equals(addSecurityDomainResult.get("outcome").asString())) {
					throw new BuildException("Cannot create ActiveVOs security domain");
				}
				
				// The address extends the domain's address, so this request can only succeed after
				// the domain add above has succeeded.
				ModelNode request = getAddAttributesRequest();
				ModelNode list = new ModelNode();
				
				// Create an item within the list.
				ModelNode loginModulesObj = new ModelNode();
				// This is a single required IdentityLoginModule entry whose options fix the
				// principal and its roles. It is wrapped in a list because login-modules takes a
				// list of modules.
				loginModulesObj.get("flag").set("required");
				loginModulesObj.get("code").set("org.jboss.security.auth.spi.IdentityLoginModule");
				
				ModelNode loginModulesOptions = new ModelNode();
				loginModulesOptions.get("principal").set("aeadmin");
				loginModulesOptions.get("roles").set("abAdmin,abTaskClient");
				
				// Add the object to the property.
				loginModulesObj.get("module-options").set(loginModulesOptions);
				list.add(loginModulesObj);
				
				// Save the entire list to the appropriate property.
				request.get("login-modules").set(list);
				
				// The outcome is logged before it is checked, so a failing response still appears
				// in the build output.
				ModelNode addResult = executeRequest(request, client);
				log(addResult.toJSONString(false));
				
				if (!"success".equals(addResult.get("outcome").asString())) {
					throw new BuildException("Cannot create ActiveVOs security domain");
				}
			}
			
	    } catch (IOException e) {
			// Connection or close failures are rethrown as a BuildException that keeps the
			// original cause.
			throw new BuildException(e.getMessage(), e);
		}
	}

	private ModelNode getAddRequest() {
		ModelNode request = new ModelNode();
		request.get("operation").set("add");
    	ModelNode address = request.get("address");
    	address.add(SUBSYSTEM, SECURITY);
    	address.add(SECURITY_DOMAIN, ACTIVE_VOS);
		return request;
	}

	/**
	 * Produces an add at subsystem=security/security-domain=ActiveVOS/authentication=classic by
	 * reusing getAddRequest and appending one more address element.
	 */
	private ModelNode getAddAttributesRequest() {
		ModelNode request = getAddRequest();
    	request.get("address").add("authentication", "classic");
		return request;
	}

	private ModelNode getReadRequest() {
		ModelNode request = new ModelNode();
		request.get("operation").set("read-resource");
    	request.get("address").add(SUBSYSTEM, SECURITY);
    	request.get("address").add(SECURITY_DOMAIN, ACTIVE_VOS);
		return request;
	}
 
}
