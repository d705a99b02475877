/*
 * Runs SQL change scripts against a Master or ORS database from an Ant build. It feeds each script
 * to sqlcmd.exe for mssql or to sqlplus for oracle. run() resolves the script folder as
 * dir/type/cmxType and gets any connection values through prompt. It then scans that folder with
 * the task's include and exclude patterns and runs the sorted scripts once for each
 * comma-separated target. The pattern-set methods fill the shared PatternSet that both scans read.
 * cmxType, which UpdateOrsDatabase switches to ORS, decides whether run() stops after one pass or
 * asks about more databases.
 */
package com.quanotro.build.db_changes.anttask;

import com.quanotro.build.anttask.CustomTask;
import com.quanotro.build.internal.util.CmdHelper;
import com.quanotro.build.internal.util.EnvHelper;
import com.quanotro.build.internal.util.StringHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.PatternSet;

/**
 * Ant task to run table changing scripts against the Master database(s).
 */
public class UpdateMasterDatabase extends CustomTask {
    /**
     * Types are matched case-insensitively in run(), but the folder is built from the constant
     * itself, so a type of "Oracle" still selects the lower-case oracle folder.
     */
    public static final String MSSQL = "mssql";
    public static final String ORACLE = "oracle";
    public static final String DB2 = "db2";
    /**
     * The chosen cmxType becomes the second path segment under dir, for example oracle/ORS.
     */
    public static final String MASTER = "Master";
    public static final String ORS = "ORS";

    /**
     * Flag to indicate if default includes should be used.
     */
    protected boolean useDefaultIncludes = true;
    /**
     * Object's pattern set object for includes/excludes patterns.
     */
    protected PatternSet patternSet = new PatternSet();
    /**
     * type of cmx product.
     */
    protected String cmxType = MASTER;

    /**
     * Defaults to mssql. A value matching none of the three constants leaves the script folder as
     * dir itself, and no scripts are launched.
     */
    private String type = MSSQL;
    private String dir = null;
    /**
     * The literal string "null", not a Java null, marks a value that was not set. run() compares
     * each value against it case-insensitively to decide whether all connection properties were
     * supplied as attributes.
     */
    private String tnsname = "null";
    private String instance = "null";
    private String server = "null";
    private String port = "null";
    private String database = "null";
    private String username = "null";
    private String password = "null";
    private String databasepath = "null";
    private String dbauser = "null";
    private String dbauserpassword = "null";

    public void setType(String type) {
        this.type = type;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public void setTnsname(String tnsname) {
        this.tnsname = tnsname;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setDatabasePath(String databasepath) {
        this.databasepath = databasepath;
    }

    public void setDBAUser(String dbauser) {
        this.dbauser = dbauser;
    }

    public void setDBAUserPassword(String dbauserpassword) {
        this.dbauserpassword = dbauserpassword;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the patternset object created directly in the task.
     * 
     * @return NameEntry object.
     */
    public PatternSet.NameEntry createExcludesFile() {
        // Both spellings delegate to the same PatternSet, so excludes files given under either
        // name end up in the one list that run() reads through getExcludePatterns.
        return this.patternSet.createExcludesFile();
    }

    /**
     * Returns the patternset object created directly in the task.
     * 
     * @return NameEntry object.
     */
    public PatternSet.NameEntry createExcludesfile() {
        return this.patternSet.createExcludesFile();
    }

    /**
     * Returns the include patternset object.
     * 
     * @return NameEntry object.
     */
    public PatternSet.NameEntry createInclude() {
        return this.patternSet.createInclude();
    }

    /**
     * Sets include patterns.
     * 
     * @param includes
     *            String patterns to include.
     */
    public void setIncludes(String includes) {
        this.patternSet.setIncludes(includes);
    }

    /**
     * Create exclude object from patternset.
     * 
     * @return NameEntry object.
     */
    public PatternSet.NameEntry createExclude() {
        return this.patternSet.createExclude();
    }

    /**
     * Set exclude patterns for pattern set.
     * 
     * @param excludes
     *            String patterns to exclude.
     */
    public void setExcludes(String excludes) {
        this.patternSet.setExcludes(excludes);
    }

    /**
     * If default includes will be used.
     * 
     * @param defaultIncludes
     *            true if should use default includes and excludes.
     */
    public void setDefaultincludes(boolean defaultIncludes) {
        this.useDefaultIncludes = defaultIncludes;
    }

    /**
     * Runs the update DB task.
     * 
     * @throws BuildException
     *             Build Exception.
     */
    // CHECKSTYLE:OFF
    protected void run() throws BuildException {
        // dir is checked before anything else because every script path is resolved under it.
        if (dir == null) {
            throw new BuildException("dir attribute must be specified.");
        }
        // Builds the folder below dir from the type constant and cmxType. For example, type
        // "Oracle" with cmxType ORS gives "oracle/ORS", so dir "/db" resolves to /db/oracle/ORS.
        String fileFolder = "";
        if (type.equalsIgnoreCase(MSSQL)) {
            fileFolder = MSSQL + "/" + cmxType;
        }
        if (type.equalsIgnoreCase(ORACLE)) {
            fileFolder = ORACLE + "/" + cmxType;
        }
        if (type.equalsIgnoreCase(DB2)) {
            fileFolder = DB2 + "/" + cmxType;
        }
        File dirFile = new File(dir, fileFolder);

        System.out.println("cmxType : " + cmxType);
        if (!dirFile.exists()) {
            throw new BuildException(dirFile.getAbsolutePath() + " does not exist.");
        }
        if (!dirFile.isDirectory()) {
            throw new BuildException(dirFile.getAbsolutePath() + " is not a directory.");
        }
        // A null include list skips the whole update, including every prompt. The patterns are
        // read again inside the loop for the actual scan.
        String[] patterns = this.patternSet.getIncludePatterns(getProject());
        if (patterns != null) {
            System.out.println("Update " + cmxType + " database(s) schema:");

            // Records whether every value the type needs was given up front, meaning none still
            // equals "null". Port is not part of the mssql check. For ORS, a true result ends the
            // loop after one pass instead of asking about more databases.
            boolean propertiesWasSpecified = false;
            if (type.equalsIgnoreCase(MSSQL)) {
                propertiesWasSpecified = !server.equalsIgnoreCase("null") && !database.equalsIgnoreCase("null")
                        && !username.equalsIgnoreCase("null") && !password.equalsIgnoreCase("null");
            }
            if (type.equalsIgnoreCase(ORACLE)) {
                propertiesWasSpecified = !tnsname.equalsIgnoreCase("null") && !username.equalsIgnoreCase("null")
                        && !password.equalsIgnoreCase("null");
            }
            if (type.equalsIgnoreCase(DB2)) {
                propertiesWasSpecified = !database.equalsIgnoreCase("null") && !username.equalsIgnoreCase("null")
                        && !password.equalsIgnoreCase("null");
            }
            // Each pass gets the connection values, runs all scripts against every listed target,
            // and then either stops or clears the values and asks whether to continue.
            while (true) {
                try {
                    // prompt receives the current value and a property key for each field the type
                    // needs. Username and password are passed through prompt for every type.
                    if (type.equalsIgnoreCase(MSSQL)) {
                        server = prompt(server, "quanotro.build.updatedb.server", false);
                        database = prompt(database, "quanotro.build.updatedb.database", false);
                        port = prompt(port, "quanotro.build.updatedb.port", false);
                    }
                    if (type.equalsIgnoreCase(ORACLE)) {
                        tnsname = prompt(tnsname, "quanotro.build.updatedb.tnsname", false);
                    }
                    if (type.equalsIgnoreCase(DB2)) {
                        database = prompt(database, "quanotro.build.updatedb.database", false);
                    }
                    username = prompt(username, "quanotro.build.updatedb.username", false);
                    password = prompt(password, "quanotro.build.updatedb.password", false);
                } catch (IOException exception) {
                    throw new BuildException(exception.getMessage(), exception);
                }

                // allow multiple servers/databases
                if (type.equalsIgnoreCase(MSSQL)) {
                    // Each value may list several targets separated by commas, paired by position.
                    // For example, servers "a,b" with databases "d1,d2" runs every script on a/d1
                    // and then on b/d2. The loop length comes from servers, and the other lists
                    // are read at the same index.
                    String[] servers = StringHelper.getDefault().split(this.server, ",");
                    String[] databases = StringHelper.getDefault().split(this.database, ",");
                    String[] usernames = StringHelper.getDefault().split(this.username, ",");
                    String[] passwords = StringHelper.getDefault().split(this.password, ",");
                    String[] ports = StringHelper.getDefault().split(this.port, ",");

                    // Scans dirFile with the task's includes and excludes. Matching is
                    // case-sensitive, so a pattern "*.sql" does not pick up "X.SQL".
                    DirectoryScanner ds = new DirectoryScanner();
                    // set includes and excludes
                    String[] includes = this.patternSet.getIncludePatterns(getProject());
                    ds.setIncludes(includes);
                    String[] excludes = this.patternSet.getExcludePatterns(getProject());
                    ds.setExcludes(excludes);

                    ds.setBasedir(dirFile);
                    ds.setCaseSensitive(true);
                    ds.scan();

                    String[] files = ds.getIncludedFiles();

                    // Scripts run in lexical order of their relative paths. "001_a.sql" runs
                    // before "010_b.sql", while an unpadded "10.sql" would run before "9.sql".
                    Arrays.sort(files);

                    System.out.println("------------------------------------------------------------------");
                    System.out.println("Installing " + type.toUpperCase() + " Database Schema.");
                    System.out.println("Script Directory : " + dirFile.getAbsolutePath());

                    // install schemas for all databases
                    for (int i = 0; i < servers.length; i++) {
                        String serv = servers[i];
                        String prt = ports[i];
                        String db = databases[i];
                        String user = usernames[i];
                        String passwd = passwords[i];

                        System.out.println("------------------------------------------------------------------");
                        System.out.println(type.toUpperCase() + " Server : " + serv);
                        System.out.println(type.toUpperCase() + " Database : " + db);
                        System.out.println(type.toUpperCase() + " User : " + user);
                        System.out.println("Number of files : " + files.length);
                        System.out.println("------------------------------------------------------------------");

                        for (int j = 0; j < files.length; j++) {
                            File file = new File(dirFile, files[j]);
                            System.out.println("[" + (j + 1) + "] Installing " + file.getName() + " ...");

                            StringBuffer params = new StringBuffer();
                            // The port is appended after a comma only when it is non-empty. For
                            // example, server "host1" with port "1433" gives " -S host1,1433", and
                            // an empty port gives just " -S host1". -v passes db as a sqlcmd
                            // variable, and -o writes the output to a .log file next to the
                            // script.
                            params.append(" -S " + serv + ((prt != null && prt.length() > 0) ? "," + prt : ""));
                            params.append(" -U " + user);
                            params.append(" -P " + passwd);
                            params.append(" -i " + file.getAbsolutePath());
                            params.append(" -v db=" + db);
                            params.append(" -o " + file.getAbsolutePath() + ".log");

                            CmdHelper cmd = new CmdHelper();
                            // The parameters contain the password, so the helper's own display of
                            // the command is turned off and a masked copy is printed below
                            // instead.
                            cmd.suppressDisplayCommand();
                            cmd.setEnv(EnvHelper.getEnvVariables());
                            cmd.setWorkingDirectory(file.getParentFile());
                            cmd.setIgnoreErrorLines(new String[] { "is specified more than once." });
                            cmd.ignoreReturnCodeIfNoErrorMessages();

                            try {
                                // the password is masked in the displayed command
                                System.out.println("About to execute : sqlcmd.exe "
                                        + params.toString().replace(" -P " + passwd, " -P ****"));
                                // launch gets null as its first argument and the unmasked
                                // parameters. IOException, InterruptedException and any other
                                // exception are all rethrown as BuildException with the same
                                // message.
                                cmd.launch(null, "sqlcmd.exe", params.toString());
                            } catch (IOException ioe) {
                                throw new BuildException(ioe.getMessage(), ioe);
                            } catch (InterruptedException ie) {
                                throw new BuildException(ie.getMessage(), ie);
                            } catch (Exception ioe) {
                                throw new BuildException(ioe.getMessage(), ioe);
                            }
                        }
                    }
                }

                if (type.equalsIgnoreCase(DB2)) {
                    // nothing to do.
                }

                if (type.equalsIgnoreCase(ORACLE)) {
                    // tnsnames, usernames and passwords are paired by position like the mssql
                    // lists, with the loop length taken from tnsnames.
                    String[] tnsnames = StringHelper.getDefault().split(this.tnsname, ",");
                    String[] usernames = StringHelper.getDefault().split(this.username, ",");
                    String[] passwords = StringHelper.getDefault().split(this.password, ",");

                    DirectoryScanner ds = new DirectoryScanner();
                    // set includes and excludes
                    String[] includes = this.patternSet.getIncludePatterns(getProject());
                    ds.setIncludes(includes);
                    String[] excludes = this.patternSet.getExcludePatterns(getProject());
                    ds.setExcludes(excludes);

                    ds.setBasedir(dirFile);
                    ds.setCaseSensitive(true);
                    ds.scan();

                    String[] files = ds.getIncludedFiles();

                    Arrays.sort(files);

                    System.out.println("------------------------------------------------------------------");
                    System.out.println("Installing " + type.toUpperCase() + " Database Schema.");
                    System.out.println("Script Directory : " + dirFile.getAbsolutePath());

                    // install schemas for all databases
                    for (int i = 0; i < tnsnames.length; i++) {
                        String tns = tnsnames[i];
                        String user = usernames[i];
                        String passwd = passwords[i];
                        // A non-empty TNS name becomes "@name" after user/password. For example,
                        // u1, p1 and ORCL give " u1/p1@ORCL". A null or empty name leaves out the
                        // @ part.
                        String connStr = tns != null && !tns.equals("") ? "@" + tns : "";

                        System.out.println("------------------------------------------------------------------");
                        System.out.println(type.toUpperCase() + " TNS Name : " + tns);
                        System.out.println(type.toUpperCase() + " User : " + user);
                        System.out.println("Number of files : " + files.length);
                        System.out.println("------------------------------------------------------------------");

                        for (int j = 0; j < files.length; j++) {
                            File file = new File(dirFile, files[j]);
                            System.out.println("[" + (j + 1) + "] Installing " + file.getName() + " ...");

                            StringBuffer params = new StringBuffer();
                            params.append(" " + user + "/" + passwd + connStr);
                            // The @ prefix before the absolute path tells sqlplus to run that file
                            // as a script.
                            params.append(" @" + file.getAbsolutePath());

                            CmdHelper cmd = new CmdHelper();
                            // the command holds the password
                            cmd.suppressDisplayCommand();
                            cmd.setEnv(EnvHelper.getEnvVariables());
                            cmd.setWorkingDirectory(file.getParentFile());
                            cmd.setIgnoreErrorLines(new String[] { "is specified more than once." });

                            try {
                                cmd.launch(null, "sqlplus", params.toString());
                            } catch (IOException ioe) {
                                throw new BuildException(ioe.getMessage(), ioe);
                            } catch (InterruptedException ie) {
                                throw new BuildException(ie.getMessage(), ie);
                            } catch (Exception ioe) {
                                throw new BuildException(ioe.getMessage(), ioe);
                            }
                        }
                    }
                }

                // A Master run ends after a single pass.
                if (this.cmxType.equals(MASTER)) {
                    break;
                }
                // When all values came from attributes, the loop ends here so the same supplied
                // targets are not processed a second time.
                if (propertiesWasSpecified) {
                    break;
                }
                // These are cleared so that the next pass prompts for fresh values. port is not
                // cleared, so it carries over to the next pass.
                this.server = null;
                this.tnsname = null;
                this.database = null;
                this.username = null;
                this.password = null;
                try {
                    // Only a trimmed, case-insensitive "no", "false" or "n" ends the loop. Any
                    // other reply, including null or an empty string, starts another pass with the
                    // cleared values.
                    String answer = prompt(null, "quanotro.build.updatedb.ors.more", false);
                    if (answer != null && (answer.trim().equalsIgnoreCase("no")
                            || answer.trim().equalsIgnoreCase("false") || answer.trim().equalsIgnoreCase("n"))) {
                        break;
                    }

                } catch (IOException exception) {
                    throw new BuildException(exception.getMessage(), exception);
                }
            }
        }
    }
}
