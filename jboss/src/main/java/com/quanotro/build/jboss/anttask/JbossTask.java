/*
 * Base Ant task for talking to a JBoss management endpoint. Subclasses open a client with
 * getClient and send requests through executeRequest, which logs each request (passwords masked)
 * and each response at debug level. They branch on isJBoss7ServerOrNewer, which queries the server
 * once per task instance and caches the answer. Host, port and optional credentials come from the
 * build file, and the credentials reach the server through callbackHandler.
 */
package com.quanotro.build.jboss.anttask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.OperationBuilder;
import org.jboss.dmr.ModelNode;

public class JbossTask extends Task {

	private static final Logger LOG = Logger.getLogger(JbossTask.class.getName());

	public static final String SUBSYSTEM = "subsystem";

	protected String host = "localhost";
	/**
	 * Passed unchanged to the client factory when setPort is never called.
	 */
	protected int port = -1;

	//use remote server access
    protected String username = "";
    protected String password = "";

    /**
     * Null until the first version check. After that check it holds true or false, and later calls
     * reuse it.
     */
    private Boolean isJBoss7OrNewer;

    public void setHost(String host) {
    	this.host = host;
    }

    public void setUsername(String username) {
    	this.username = username;
    }

    public void setPassword(String password) {
    	this.password = password;
    }

    public void setPort(int port) {
    	this.port = port;
    }

    /**
     * Resolved again each time a client is created. A host that cannot be resolved becomes a
     * BuildException naming that host.
     */
    private InetAddress getHost() {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
        	throw new BuildException("Host [ " + host + " ] is not properly specified. Please provide valid host.");
        }
    }

	/**
	 * Authenticates only when both username and password are non-empty; if either is missing, an
	 * unauthenticated client is returned. The caller owns and closes the client.
	 */
	protected ModelControllerClient getClient() {
		if (!isEmpty(username) && !isEmpty(password)) {
			return ModelControllerClient.Factory.create(getHost(), port, callbackHandler);
		}

		return ModelControllerClient.Factory.create(getHost(), port);
	}

	/**
	 * Opens its own client without callbackHandler, reads the root resource and inspects
	 * product-version. toString of a string node includes its quotes, so "6.4.0" gives "\"6.4.0\""
	 * and the result false, while "7.0.0" or "10.1" gives true. A thrown error or a non-success
	 * outcome is only logged, and the cached answer still becomes true.
	 */
	protected boolean isJBoss7ServerOrNewer() {
		ModelControllerClient client = null;
		try {
			if (isJBoss7OrNewer == null) {
				client = ModelControllerClient.Factory.create(getHost(), port);

				ModelNode op = new ModelNode();
				op.get("operation").set("read-resource");

				ModelNode returnVal = client.execute(op);
				ModelNode modelNode = returnVal.get("outcome");
				if ("success".equals(modelNode.asString())) {
					modelNode = returnVal.get("result");
					modelNode = modelNode.get("product-version");
					isJBoss7OrNewer = !modelNode.toString().startsWith("\"6");
				}
			}
		} catch (Exception e) {
			LOG.error(e);
		} finally {
		    try {
				if (client != null) {
					client.close();
				}
			} catch (IOException e) {
				LOG.error("Could not close client, not critical", e);
			}
	        // if the version could not be read, assume JBoss 7 or newer
			if (isJBoss7OrNewer == null) {
				isJBoss7OrNewer = true;
			}
		}

		return isJBoss7OrNewer;
	}

	private boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

    /**
     * IOException from the client propagates unchanged. The outcome is not checked here, so
     * callers read "outcome" themselves.
     */
    protected ModelNode executeRequest(ModelNode request, ModelControllerClient client) throws IOException {
    	LOG.debug(maskPassword(request).asString());
    	ModelNode returnVal = client.execute(new OperationBuilder(request).build());
    	LOG.debug(returnVal.asString());
    	return returnVal;
    }

    // copy of the request with passwords hidden, for logging
    private static ModelNode maskPassword(ModelNode request) {
    	// Cloning keeps the real password in the request that is actually sent. Only the top level
    	// and the direct entries of steps are masked.
    	ModelNode masked = request.clone();
    	if (masked.has("password")) {
    		masked.get("password").set("*****");
    	}
    	if (masked.has("steps")) {
    		ModelNode steps = masked.get("steps");
    		for (int i = 0; i < steps.asList().size(); i++) {
    			if (steps.get(i).has("password")) {
    				steps.get(i).get("password").set("*****");
    			}
    		}
    	}
    	return masked;
    }

    /**
     * username and password are read when the server asks for them, not when the task is built, so
     * values set later through the setters are the ones used. A realm callback takes its default
     * text, and any other callback type is rejected.
     */
    private final CallbackHandler callbackHandler = new CallbackHandler() {

        @Override
        public void handle(Callback[] callbacks) throws IOException,
            UnsupportedCallbackException {
            for (Callback current : callbacks) {
                if (current instanceof NameCallback) {
                	NameCallback ncb = (NameCallback) current;
                    ncb.setName(username);
                } else if (current instanceof PasswordCallback) {
                	PasswordCallback pcb = (PasswordCallback) current;
                    pcb.setPassword(password.toCharArray());
                } else if (current instanceof RealmCallback) {
                	RealmCallback rcb = (RealmCallback) current;
                    rcb.setText(rcb.getDefaultText());
                } else {
                    throw new UnsupportedCallbackException(current);
                }
            }
        }
    };

}
