package com.quanotro.build.orsinfo.anttask;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 *         <p>
 *         This class connects to the master database and extracts all of its ORS
 *         database meta information.
 *         </p>
 */
public class GetOrsInfo extends Task {

    public static final String MSSQL = "mssql";
    public static final String ORACLE = "oracle";
    public static final String DB2 = "db2";
    protected String jdbcUrl;
    protected String username;
    protected String password;
    protected String orsinfolist;
    /**
     * Defaults to SQL Server; a type matching none of the three constants loads no driver and
     * relies on one already registered.
     */
    private String type = MSSQL;

    public void execute() throws BuildException {

        try {
            StringBuffer orsList = new StringBuffer();
            // Preload the jdbc driver for the database type (case insensitive)
            if (type.equalsIgnoreCase(MSSQL)) {
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            }
            if (type.equalsIgnoreCase(ORACLE)) {
                Class.forName("oracle.jdbc.driver.OracleDriver");
            }
            if (type.equalsIgnoreCase(DB2)) {
                Class.forName("com.ibm.db2.jcc.DB2Driver");
            }

            Properties prop = new Properties();
            prop.put("user", username);
            prop.put("password", password);
            // Logging in as sys adds the Oracle internal_logon=sysdba property; the comparison
            // ignores case and fails with NullPointerException if no username is set.
            if (username.equalsIgnoreCase("sys")) {
                prop.put("internal_logon", "sysdba");
            }

            // master_ind = 0 selects the ORS databases, leaving out the master record.
            String query = "select connect_url, connect_properties, user_name, password from c_repos_database where master_ind = 0";
            try (Connection conn = DriverManager.getConnection(jdbcUrl, prop);
                    Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery(query)) {
                boolean first = true;
                // Rows are joined with "^" and the four columns within a row with ","; for example two
                // rows give "u1,p1,n1,w1^u2,p2,n2,w2". A null column appears as "null", and a comma
                // inside a value breaks later splitting.
                while (rs.next()) {
                    if (first) {
                        first = false;
                    } else {
                        orsList.append("^");
                    }
                    orsList.append(((String) rs.getObject(1)) + "," + ((String) rs.getObject(2)) + ","
                            + ((String) rs.getObject(3)) + "," + ((String) rs.getObject(4)));
                }

                // No rows sets the property to an empty string. The connection, statement and result
                // set are closed when this block ends, whether it succeeds or fails.
                getProject().setProperty(orsinfolist, orsList.toString());
            }
        } catch (Exception e) {
            // Every failure, including a missing driver, is wrapped in a BuildException.
            throw new BuildException(e);
        }
    }

    /**
     * @param url
     */
    public void setConnecturl(String url) {
        this.jdbcUrl = url;
    }

    /**
     * @param username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public void setOrsinfolist(String orsinfolist) {
        this.orsinfolist = orsinfolist;
    }

    public void setType(String value) {
        this.type = value;
    }
}
