// Stand-in for the hub's JDBC library, which can't be had here: only the members the tasks call.
package com.valmeto.mdm.jdbc.connection;

import java.util.Properties;

/**
 * What JdbcConnectionFactory needs to open a connection.
 */
public class JdbcConnectionContext {
	private String authenticationMethodKey;
	private String jdbcURL;
	private String username;
	private String password;
	private String configurationFileLocation;
	private String keyTableFileLocation;
	private String principal;
	private Properties connectionProperties = new Properties();

	public void setAuthenticationMethodKey(String authenticationMethodKey) {
		this.authenticationMethodKey = authenticationMethodKey;
	}

	public void setJdbcURL(String jdbcURL) {
		this.jdbcURL = jdbcURL;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setConfigurationFileLocation(String configurationFileLocation) {
		this.configurationFileLocation = configurationFileLocation;
	}

	public void setKeyTableFileLocation(String keyTableFileLocation) {
		this.keyTableFileLocation = keyTableFileLocation;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public void setConnectionProperties(Properties connectionProperties) {
		this.connectionProperties = connectionProperties;
	}

	String getAuthenticationMethodKey() {
		return authenticationMethodKey;
	}

	String getJdbcURL() {
		return jdbcURL;
	}

	String getUsername() {
		return username;
	}

	String getPassword() {
		return password;
	}

	Properties getConnectionProperties() {
		return connectionProperties;
	}
}
