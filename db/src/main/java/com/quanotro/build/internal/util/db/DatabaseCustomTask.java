/*
 * Base for Ant tasks that need a JDBC connection; it holds connection attributes from the build
 * file and turns them into a connection on request. getConnection first resolves the driver class
 * for the database type, then builds the URL. It fills a JdbcConnectionContext with the URL,
 * credentials, authentication method and Kerberos locations, and opens the connection through
 * JdbcConnectionFactory. The database type is matched case-insensitively against oracle, db2 and
 * mssql. An explicit connect URL wins for every type, and oracle has no built-in URL form.
 */
package com.quanotro.build.internal.util.db;

import com.valmeto.mdm.jdbc.connection.JdbcConnectionContext;
import com.valmeto.mdm.jdbc.connection.JdbcConnectionFactory;
import com.valmeto.mdm.jdbc.constants.SupportedAuthenticationKeys;
import com.quanotro.build.anttask.CustomTask;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.tools.ant.BuildException;

public abstract class DatabaseCustomTask extends CustomTask {

    public static final String ORACLE = "oracle";
    public static final String DB2 = "db2";
    public static final String MSSQL = "mssql";
    public static final String ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";
    public static final String DB2_DRIVER = "com.ibm.db2.jcc.DB2Driver";
    public static final String MSSQL_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    /**
     * The default "ORACLE" matches the oracle constant case-insensitively. With the blank default
     * connect URL, getConnection therefore fails in getJdbcUrl unless a URL or another type is
     * set.
     */
    private String dbConnType = "ORACLE";
    private String masterConnType = "sid";
    private String masterServer = "";
    private String masterHostname = "";
    private String masterPort = "1521";
    private String masterSid = "orcl";
    private String masterService = "orcl";
    private String masterTnsName = "orcl";
    /**
     * Blank unless the task sets it, so getJdbcUrl builds the URL for db2 and mssql.
     */
    private String masterConnectUrl = "";
    private String masterUsername = "cmx_system";
    private String masterPassword = "";
    private String masterSchema = "";
    private String credentials = "";
    private String hashingAlgo = "SHA3";
    /**
     * Defaults to the username/password key from SupportedAuthenticationKeys. The Kerberos fields
     * below stay null unless set.
     */
    private String authenticationMethod = SupportedAuthenticationKeys.INSTANCE.getUsernamePasswordKey();
    private String kerberosConf;
    private String kerberosKeytab;
    private String kerberosPrincipal;

    public String getDbConnType() {
        return dbConnType;
    }

    public void setDbConnType(String value) {
        dbConnType = value;
    }

    public String getMasterConnType() {
        return masterConnType;
    }

    public void setMasterConnType(String value) {
        masterConnType = value;
    }

    public String getMasterServer() {
        return masterServer;
    }

    public void setMasterServer(String value) {
        masterServer = value;
    }

    public String getMasterHostname() {
        return masterHostname;
    }

    public void setMasterHostname(String value) {
        masterHostname = value;
    }

    public String getMasterPort() {
        return masterPort;
    }

    public void setMasterPort(String value) {
        masterPort = value;
    }

    public String getMasterSid() {
        return masterSid;
    }

    public void setMasterSid(String value) {
        masterSid = value;
    }

    public String getMasterService() {
        return masterService;
    }

    public void setMasterService(String value) {
        masterService = value;
    }

    public String getMasterTnsName() {
        return masterTnsName;
    }

    public void setMasterTnsName(String value) {
        masterTnsName = value;
    }

    public String getMasterConnectUrl() {
        return masterConnectUrl;
    }

    public void setMasterConnectUrl(String value) {
        masterConnectUrl = value;
    }

    public String getMasterUsername() {
        return masterUsername;
    }

    public void setMasterUsername(String value) {
        masterUsername = value;
    }

    public String getMasterPassword() {
        return masterPassword;
    }

    public void setMasterPassword(String value) {
        masterPassword = value;
    }

    public String getMasterSchema() {
        return masterSchema;
    }

    public void setMasterSchema(String value) {
        masterSchema = value;
    }

    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(String value) {
        credentials = value;
    }

    public String getHashingAlgo() {
        return hashingAlgo;
    }

    public void setHashingAlgo(String value) {
        hashingAlgo = value;
    }
    
    public void setAuthenticationMethod(String authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public void setKerberosPrincipal(String kerberosPrincipal) {
        this.kerberosPrincipal = kerberosPrincipal;
    }

    public void setKerberosKeyTab(String kerberosKeytab) {
        this.kerberosKeytab = kerberosKeytab;
    }

    public void setKerberosConf(String kerberosConf) {
        this.kerberosConf = kerberosConf;
    }

    public Connection getConnection() {
        Connection conn = null;
        try {
            // The driver lookup runs before the URL is built, so a null or unknown type fails with
            // the driver-class message first. A ClassNotFoundException, raised when the driver is
            // not on the classpath, becomes a BuildException.
            Class.forName(getDriverClassName());
            JdbcConnectionContext jcc = new JdbcConnectionContext();
            jcc.setAuthenticationMethodKey(authenticationMethod);
            jcc.setJdbcURL(getJdbcUrl());
            jcc.setUsername(getMasterUsername());
            jcc.setPassword(getMasterPassword());
            // The Kerberos locations are passed to the context as they are, null when never set.
            jcc.setConfigurationFileLocation(kerberosConf);
            jcc.setKeyTableFileLocation(kerberosKeytab);
            jcc.setPrincipal(kerberosPrincipal);

            // Only db2 gets connection properties. The schema is upper-cased into currentSchema,
            // so "cmx_ors" becomes "CMX_ORS".
            if (DB2.equalsIgnoreCase(getDbConnType())) {
                Properties connProp = new Properties();
                connProp.put("currentSchema", getMasterSchema().toUpperCase());
                jcc.setConnectionProperties(connProp);
            }
            // A SQLException from opening the connection is wrapped in a BuildException.
            // BuildExceptions thrown by getJdbcUrl are not caught here and pass through unchanged.
            conn = JdbcConnectionFactory.getConnection(jcc);
        } catch (ClassNotFoundException e) {
            throw new BuildException(e);
        } catch (SQLException e) {
            throw new BuildException(e);
        }
        return conn;
    }

    /**
     * Returns the configured JDBC Url if set; otherwise builds it from dbtype, hostname, port and service.
     * Oracle requires the JDBC Url to be set.
     * 
     * @return the JDBC connection url.
     */
    private String getJdbcUrl() {

        String jdbcUrl = getMasterConnectUrl();
        String databaseType = getDbConnType();

        // A URL that is null, empty or only whitespace counts as absent. Any other value is
        // returned untrimmed, whatever the type.
        if (jdbcUrl != null && jdbcUrl.trim().length() != 0) {
            return jdbcUrl;
        }

        // oracle has no URL form to fall back on, so a missing URL fails here.
        if (ORACLE.equalsIgnoreCase(databaseType)) {
            throw new BuildException("Jdbc url should be provided. Please set jdbcurl parameter.");
        } else if (DB2.equalsIgnoreCase(databaseType)) {
            return "jdbc:db2://" + getMasterHostname() + ":" + getMasterPort() + "/" + getMasterService();
        } else if (MSSQL.equalsIgnoreCase(databaseType)) {
            return "jdbc:sqlserver://" + getMasterHostname() + ":" + getMasterPort() + ";" + "databaseName="
                    + getMasterService();
        } else {
            // Reached only for a type outside the three. Through getConnection, such a type has
            // already failed in getDriverClassName.
            throw new BuildException(String.format(UNSUPPORTED_DB_MESSAGE, databaseType, SUPPORTED_DB));
        }
    }

    /**
     * This method return the driver class name based on the database specified.
     * 
     * @return the JDBC driver class name.
     */
    private String getDriverClassName() {
        String databaseType = getDbConnType();

        // A null type gets its own message, while an empty or unknown string falls through to the
        // unsupported-type message below.
        if (databaseType == null) {
            throw new BuildException(String.format(DB_TYPE_NOT_SET_MESSAGE, SUPPORTED_DB));
        }

        if (ORACLE.equalsIgnoreCase(databaseType)) {
            return ORACLE_DRIVER;
        } else if (DB2.equalsIgnoreCase(databaseType)) {
            return DB2_DRIVER;
        } else if (MSSQL.equalsIgnoreCase(databaseType)) {
            return MSSQL_DRIVER;
        } else {
            throw new BuildException(String.format(UNSUPPORTED_DB_MESSAGE, databaseType, SUPPORTED_DB));
        }
    }

    /**
     * Shown in both error messages. UNSUPPORTED_DB_MESSAGE takes the rejected type first and this
     * list second, while DB_TYPE_NOT_SET_MESSAGE takes only this list.
     */
    public static final String SUPPORTED_DB = "oracle, mssql, db2";
    private static final String UNSUPPORTED_DB_MESSAGE = "Database type [%s] is not supported. Please provide valid database type [%s]";
    private static final String DB_TYPE_NOT_SET_MESSAGE = "databasetype parameter is not set. Please provide valid database type [%s]";
}
