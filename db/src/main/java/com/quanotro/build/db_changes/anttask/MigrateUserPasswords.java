package com.quanotro.build.db_changes.anttask;

import com.delos.util.StringUtil;
import com.quanotro.build.internal.util.db.DatabaseCustomTask;
import com.quanotro.build.internal.util.encryption.HashingHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;

/**
 *	AntTask is responsible for  migrating the blowfish encrypted passwords into hashed passwords.
 *  Usage :
 *	<pre>
 *	{@code
 *	<db_changes.MigrateUserPasswords/>
 *	}
 *	</pre>
 */
public class MigrateUserPasswords extends DatabaseCustomTask {

	@Override
	protected void run() throws BuildException {
		// Map to save user and their password, from repos_user table
		Map<String, String> userMap = new HashMap<String, String>();

		// Get the Connection object
		Connection connection = getConnection();

		// Get the statement object for select
		Statement stmt = null;

		try {

			stmt = connection.createStatement();
			ResultSet rs = stmt
					.executeQuery("SELECT USER_NAME, PASSWORD FROM C_REPOS_USER");

			// All rows are read into memory first so the result set is closed before any update
			// runs on the same connection.
			while (rs.next()) {
				// Duplicate user names collapse to one map entry, and the last password read wins.
				userMap.put(rs.getString("USER_NAME"), rs.getString("PASSWORD"));
			}
			rs.close();

			// Iterate over the user and their password
			for (Map.Entry<String, String> entry : userMap.entrySet()) {
				String user = entry.getKey();
				String password = entry.getValue();

				PreparedStatement pstmt = null;

				// Null, empty and 100-character-or-longer values are skipped; values of that
				// length are treated as already hashed, so running the task twice leaves them
				// alone.
				if (null != password && !StringUtil.isEmpty(password)
						&& password.length() < 100) {

					try {
						// To avoid decrypting the already hashed passwords,
						// password length condition is used.
						// Assumption is, no one will use a hashed password and
						// if they are using,
						// will have the length greater than 100 char.

						// we are using utility 'blowfishDecrypt', to find out,
						// if the password is encrypted with older algorithm
						// or plain text password.
						// If IllegalArgumentException is caused, password is
						// considered to be plain text.
						String decryptedPassword = StringUtil
								.blowfishDecrypt(password.trim());

						// The hash is computed from the decrypted value, so the stored blowfish
						// text is replaced and cannot be recovered afterwards.
						String hashedPassword = HashingHelper
								.getHashSecurePasswordWithSalt(
										decryptedPassword, getHashingAlgo());
						String sqlString = "UPDATE C_REPOS_USER SET PASSWORD= ?  WHERE USER_NAME= ?";
						pstmt = connection.prepareStatement(sqlString);
						pstmt.setString(1, hashedPassword);
						pstmt.setString(2, user);
						pstmt.execute();
						System.out
								.println(">>>Password hashed for user ["
										+ user + "]<<<");
					} catch (IllegalArgumentException ae) {
						System.out.println("Password for user [" + user
								+ "] is not in blowfish encrypted format.");
					} catch (Exception e) {
						System.out.println("Could not hash the password for user ["
								+ user + "]. " + e.getLocalizedMessage());
						e.printStackTrace();
					} finally {
						try {
							if (pstmt != null) {
								pstmt.close();
							}
						} catch (SQLException e) {
							// A close failure here aborts the whole task, unlike failures from
							// decrypting or updating.
							throw new BuildException(e.getLocalizedMessage());
						}
					}

				}
			}
		} catch (SQLException e) {
			throw new BuildException(e.getLocalizedMessage());
		} finally {
			// Close errors are ignored so that an earlier BuildException is not masked.
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ex) {
			}
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException ex) {
			}
		}
	}

	/**
	 * Runs the password migration as a standalone program.
	 */
	public static void main(String args[]) {
		MigrateUserPasswords migrate = new MigrateUserPasswords();
		migrate.run();
	}
}
