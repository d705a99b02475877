package com.quanotro.build.test.anttask;

import com.valmeto.mdm.jdbc.connection.JdbcConnectionContext;
import com.valmeto.mdm.jdbc.connection.JdbcConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.LogLevel;

/**
 * This ant task was created for testing database availability. Current task accepts the following parameters:
 * <UL>
 * <LI>The databasetype parameter is a String based parameter. Possible values are <b>oracle</b> |<b>db2</b> |
 * <b>mssql</b>. Required parameter.
 * </LI>
 * <LI>The username parameter is a String based parameter. The initial database user name.
 * </LI>
 * <LI>The password parameter is a String based parameter. The initial database user password.
 * </LI>
 * <LI>The jdbcurl parameter is a String based parameter. The jdbc url. Example`s:
 * </br><code>jdbc:oracle:thin:@host:port:SERVICE_NAME</code>for Oracle
 * </br><code>jdbc:db2://localhost:50000/dbName</code> for DB2
 * </br><code>jdbc:sqlserver://host:port;databaseName=dbName</code> for SQL Server
 * <b>Required parameter for Oracle</b>
 * </LI>
 * <LI> The host parameter is a String based parameter.
 * </LI>
 * <LI> The databasename is a String based parameter. The database name. Required parameter only for MSSQL and DB2
 * database.
 * </LI>
 * <LI> The databaseport parameter is a String based parameter. The database port. Required parameter only for MSSQL
 * and DB2 database.
 * </LI>
 * <LI>The authenticationMethod parameter is a String based parameter. Controls what characteristics are needed for
 * creating a connection. Its value is still company specific authentication type like USER_PASSWORD, KERBEROS etc.
 * </LI>
 * <LI>The kerberosPrincipal parameter is a String based parameter. The Kerberos principal service name.
 * </LI>
 * <LI>The kerberosConf parameter is a String based parameter. The Kerberos conf file location.
 * </LI>
 * <LI>The kerberosKeyTab parameter is a String based parameter. The Kerberos key table file location.
 * </LI>
 * <LI>The kerberosJdbc parameter is a String based parameter. States the boolean flag value that shows if Db2 Kerberos
 * jar needs to be added to a classpath
 * </LI>
 * </UL>
 */
public class TestDatabaseConnection
        extends Task {

    /** Oracle database name. */
    public static final String ORACLE = "oracle"; //$NON-NLS-1$
    /** DB2 database name. */
    public static final String DB2 = "db2"; //$NON-NLS-1$
    /** MSSQL database name. */
    public static final String MSSQL = "mssql"; //$NON-NLS-1$

    /** Oracle database driver. */
    public static final String ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver"; //$NON-NLS-1$
    /** DB2 database driver. */
    public static final String DB2_DRIVER = "com.ibm.db2.jcc.DB2Driver"; //$NON-NLS-1$
    /** MSSQL database driver. */
    public static final String MSSQL_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver"; //$NON-NLS-1$

    /** Supported databases. */
    public static final String SUPPORTED_DB = "oracle, mssql, db2"; //$NON-NLS-1$
    /** Error message. */
    private static final String UNSUPPORTED_DB_MESSAGE =
            "Database type [%s] is not supported. Please provide valid database type [%s]"; //$NON-NLS-1$
    /** Error message. */
    private static final String DB_TYPE_NOT_SET_MESSAGE =
            "databasetype parameter is not set. Please provide valid database type [%s]"; //$NON-NLS-1$
    /** Database type. */
    private String databaseType;
    /** User name. */
    private String username;
    /** Password. */
    private String password;
    /** Jdbc url. */
    private String jdbcUrl;
    /** Database name. */
    private String databaseName;
    /** Port. */
    private String databasePort;
    /** Name of host where database is located. */
    private String host;
    /** Authentication type. */
    private String authenticationMethod;
    /** Kerberos principal service name. */
    private String kerberosPrincipal;
    /** Kerberos key table file location. */
    private String kerberosKeytab;
    /** Kerberos conf file location. */
    private String kerberosConf;
    /** Boolean flag value that identifies if Db2 Kerberos jar needs to be added to a classpath. */
    private String kerberosJdbc;

    /**
     * The setter for attribute {@link #databaseType}.
     * 
     * @param databaseType
     *            the databasetype.
     */
    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * The setter for attribute {@link #username}.
     * 
     * @param userName
     *            the user name.
     */
    public void setUsername(String userName) {
        this.username = userName;
    }

    /**
     * The setter for attribute {@link #password}.
     * 
     * @param password
     *            the password.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The setter for attribute {@link #jdbcUrl}.
     * 
     * @param jdbcUrl
     *            the jdbc url.
     */
    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    /**
     * The setter for attribute {@link #databaseName}.
     * 
     * @param databaseName
     *            the name of database to test the connection to.
     */
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * The setter for attribute {@link #databasePort}.
     * 
     * @param databasePort
     *            the database port to connect to.
     */
    public void setDatabasePort(String databasePort) {
        this.databasePort = databasePort;
    }

    /**
     * The setter for attribute {@link #host}.
     * 
     * @param host
     *            name of host to specify.
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Sets authentication method.
     * 
     * @param authenticationMethod
     *            authentication method.
     */
    public void setAuthenticationMethod(String authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    /**
     * Specifies full Kerberos Service name.
     * 
     * @param kerberosPrincipal
     *            Kerberos principal service name.
     */
    public void setKerberosPrincipal(String kerberosPrincipal) {
        this.kerberosPrincipal = kerberosPrincipal;
    }

    /**
     * Specifies Kerberos key table file location.
     * 
     * @param kerberosKeytab
     *            Kerberos key table file location.
     */
    public void setKerberosKeyTab(String kerberosKeytab) {
        this.kerberosKeytab = kerberosKeytab;
    }

    /**
     * Specifies Kerberos conf file location.
     * 
     * @param kerberosConf
     *            Kerberos conf file location.
     */
    public void setKerberosConf(String kerberosConf) {
        this.kerberosConf = kerberosConf;
    }

    /**
     * Specifies flag value that shows if Db2 Kerberos jar needs to be added to a classpath.
     * 
     * @param kerberosJdbc
     *            flag value that shows if Db2 Kerberos jar needs to be added to a classpath
     */
    public void setKerberosJdbc(String kerberosJdbc) {
        this.kerberosJdbc = kerberosJdbc;
    }

    @Override
    public void execute()
            throws BuildException {

        // Declared outside the try so the finally block can close whatever connection was opened;
        // it stays null when driver loading, URL building or the connection attempt fails.
        Connection conn = null;
        try {

            // Load the JDBC driver for the configured database type.
            Class.forName(getDriverClassName());

            // The context carries the Kerberos settings alongside the user name and password, and
            // all are passed unconditionally; which of them matter depends on the authentication
            // method key.
            JdbcConnectionContext jcc = new JdbcConnectionContext();
            jcc.setAuthenticationMethodKey(authenticationMethod);
            jcc.setJdbcURL(getJdbcUrl());
            jcc.setUsername(username);
            jcc.setPassword(password);
            jcc.setConfigurationFileLocation(kerberosConf);
            jcc.setKeyTableFileLocation(kerberosKeytab);

            jcc.setPrincipal(kerberosPrincipal);

            // Success is proven only by obtaining the connection; no statement is run, so a
            // reachable database with broken permissions for later work can still pass.
            conn = JdbcConnectionFactory.getConnection(jcc);

            log("Database is available"); //$NON-NLS-1$

        } catch (ClassNotFoundException e1) {
            // if we're here driver is not found
            throw new BuildException(e1);
        } catch (SQLException e2) {
            // if we're here connection can't be established
            throw new BuildException(e2);
        } finally {
            // The connection exists only to prove availability, so it is always closed here,
            // including when the log call above throws.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    // A failure while closing is only logged as a warning so that a database that
                    // answered is not reported as a build failure.
                    log(e.getMessage(), LogLevel.WARN.getLevel());
                }
            }
        }
    }

    /**
     * Returns jdbc url for connection.
     * 
     * @return jdbc url for connection.
     */
    private String getJdbcUrl() {
        // An explicit non-blank jdbcurl always wins, even when host, port and database name are
        // also set; whitespace-only counts as unset.
        if (jdbcUrl == null || jdbcUrl.trim().length() == 0) {
            // Oracle has no URL built from parts here, so a missing jdbcurl is fatal for Oracle
            // only.
            if (ORACLE.equalsIgnoreCase(databaseType)) {
                // should be set up directly
                throw new BuildException("Jdbc url should be provided. Please set jdbcurl parameter."); //$NON-NLS-1$
            } else if (DB2.equalsIgnoreCase(databaseType)) {
                return "jdbc:db2://" + host + ":" + databasePort + "/" + databaseName; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            } else if (MSSQL.equalsIgnoreCase(databaseType)) {
                return "jdbc:sqlserver://" + host + ":" + databasePort + ";databaseName=" + databaseName; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            } else {
                // database is not supported
                throw new BuildException(String.format(UNSUPPORTED_DB_MESSAGE, databaseType, SUPPORTED_DB));
            }
        }
        return jdbcUrl;
    }

    /**
     * Returns driver class name for current database.
     * 
     * @return driver class name for current database.
     */
    private String getDriverClassName() {
        // Called first in execute, so a missing database type stops the task before any URL is
        // built or connection attempted.
        if (databaseType == null) {
            throw new BuildException(String.format(DB_TYPE_NOT_SET_MESSAGE, SUPPORTED_DB));
        }
        // Matching is case-insensitive, so "Oracle" and "ORACLE" select the same driver as
        // "oracle".
        if (ORACLE.equalsIgnoreCase(databaseType)) {
            return ORACLE_DRIVER;
        } else if (DB2.equalsIgnoreCase(databaseType)) {
            return DB2_DRIVER;
        } else if (MSSQL.equalsIgnoreCase(databaseType)) {
            return MSSQL_DRIVER;
        } else {
            // database is not supported
            throw new BuildException(String.format(UNSUPPORTED_DB_MESSAGE, databaseType, SUPPORTED_DB));
        }
    }
}
