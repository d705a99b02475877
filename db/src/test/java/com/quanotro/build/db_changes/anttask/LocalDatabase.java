/*
 * Opens a fresh connection to a named database on the local PostgreSQL for each call, always as
 * the same user, and closes it with its statement and result set when the call ends.
 */
package com.quanotro.build.db_changes.anttask;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the local PostgreSQL that stubs/postgres.sh starts, standing in for the vendors'
 * databases.
 */
public class LocalDatabase {
	public static final String USER = "quanotro";
	public static final String PASSWORD = "quanotro";

	public static String url(String database) {
		// Only the database name varies; the host and port are fixed.
		return "jdbc:postgresql://localhost:5432/" + database;
	}

	public static void execute(String database, String sql) throws SQLException {
		try (Connection c = DriverManager.getConnection(url(database), USER, PASSWORD); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/**
	 * The first column of each row, as text.
	 */
	public static List<String> query(String database, String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(url(database), USER, PASSWORD);
				Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				// getString turns numbers into text, so counts and function results compare as
				// strings.
				rows.add(rs.getString(1));
			}
		}
		return rows;
	}
}
