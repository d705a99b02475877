// Stand-in for the hub's JDBC library, which can't be had here: only the members the tasks call.
// It signs in with user and password only; Kerberos can't be had here and is refused.
package com.valmeto.mdm.jdbc.connection;

import com.valmeto.mdm.jdbc.constants.SupportedAuthenticationKeys;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class JdbcConnectionFactory {

	/**
	 * Opens a connection through DriverManager with the context's user, password and connection
	 * properties; no method set means user and password.
	 */
	public static Connection getConnection(JdbcConnectionContext context) throws SQLException {
		String method = context.getAuthenticationMethodKey();
		if (method != null && !method.equals(SupportedAuthenticationKeys.INSTANCE.getUsernamePasswordKey())) {
			throw new SQLException("Authentication method [" + method + "] is not supported by this stand-in.");
		}
		Properties properties = new Properties();
		if (context.getConnectionProperties() != null) {
			properties.putAll(context.getConnectionProperties());
		}
		if (context.getUsername() != null) {
			properties.put("user", context.getUsername());
		}
		if (context.getPassword() != null) {
			properties.put("password", context.getPassword());
		}
		return DriverManager.getConnection(context.getJdbcURL(), properties);
	}
}
