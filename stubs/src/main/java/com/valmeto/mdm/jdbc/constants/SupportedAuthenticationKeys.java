// Stand-in for the hub's JDBC library, which can't be had here: only the members the tasks call.
package com.valmeto.mdm.jdbc.constants;

/**
 * The authentication method keys a JdbcConnectionContext takes.
 */
public enum SupportedAuthenticationKeys {
	INSTANCE;

	public static final String USER_PASSWORD = "USER_PASSWORD";

	public String getUsernamePasswordKey() {
		return USER_PASSWORD;
	}
}
