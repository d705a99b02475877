package com.quanotro.build.stored_procs.anttask;

import com.quanotro.build.anttask.CustomTask;
import com.quanotro.build.internal.util.CmdHelper;
import com.quanotro.build.internal.util.EnvHelper;
import com.quanotro.build.internal.util.FileFilter;
import com.quanotro.build.internal.util.FileHelper;
import com.quanotro.build.internal.util.StringHelper;
import com.quanotro.build.internal.util.encryption.EncryptedObject;
import com.quanotro.build.internal.util.encryption.EncryptionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.Provider;
import java.security.Security;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.PatternSet;

/**
 *         <p>
 *         InstallStoredProcedures is an ant task that installs the ORS stored
 *         procedures in the specified target database. The stored procedures
 *         sql files are encrypted and need to be decrypted on the fly to install.
 *         It decrypts the files and then invokes osql for installing ors stored
 *         procedures to SQL 2000 target database. It invokes sqlplus program for
 *         installing ORS stored procedures to Oracle target database.
 */
public class InstallStoredProcedures extends CustomTask {

    /**
     * Extra provider
     */
    private final static String EXTRA_PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider";

    /**
     * Password
     */
    private final static String PASSWD = "ufo";

    /**
     * Version
     */
    public final static String SQL2000 = "SQL2000";

    /**
     * Whether default includes are used
     */
    protected boolean useDefaultIncludes = true;
    /**
     * The patternset that holds all the include and exclude patterns
     * 
     */
    protected PatternSet patternSet = new PatternSet();

    /**
     * The version of database
     * 
     */
    private String type = SQL2000;

    /**
     * The directory where all the stored procedures sql files reside
     */
    private String dir = null;

    /**
     * The temp directory where all the decrypted stored procedures sql files
     * will be kept
     */
    private String tmpdir = null;

    /**
     * Instance Name of the database
     */
    private String tnsname = "null";

    /**
     * Server name for building the connection
     */
    private String server = "null";

    /**
     * The target database for building the connection
     */
    private String database = "null";

    /**
     * The target database's user for building the connection
     */
    private String username = "null";

    /**
     * The target database's user password for building the connection
     */
    private String password = "null";

    /**
     * Additonal command arguments used for executing the installation of
     * stored procedure.
     */
    private String cmdarg = "";

    // --------------------------------------------------------- Public Methods

    /**
     * Set type of the database used for the stored procedure installation
     * 
     * @param value
     *            The type of database
     */
    public void setType(String value) {
        type = value;
    }

    /**
     * Set the directory where all the stored procedure sql files are located
     * 
     * @param dir
     *            The directory
     */
    public void setDir(String dir) {
        this.dir = dir;
    }

    /**
     * Set the temporary directory where all the decrypted stored procedure sql
     * files are going to be kept before installation.
     * 
     * @param tmpdir
     *            The temporary directory
     */
    public void setTmpDir(String tmpdir) {
        this.tmpdir = tmpdir;
    }

    /**
     * Set Instance Name of the target database
     * 
     * @param tnsname
     *            the name of the database for building the connection
     */
    public void setTnsname(String tnsname) {
        this.tnsname = tnsname;
    }

    /**
     * Set the target server for a connection.
     * 
     * @param server
     *            the name of the server for building the connection
     */
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Set the target database for a connection
     * 
     * @param database
     *            the name of the database for building the connection
     */
    public void setDatabase(String database) {
        this.database = database;
    }

    /**
     * Set the target database user. User is used for building a connection to
     * the target database. Later, the target database will create all the stored
     * procedures.
     * 
     * @param username
     *            the name of the user for building the connection
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Set the target database user password. Password is used for building a
     * connection to the target database. Later, the target database will create
     * all the stored procedures.
     * 
     * @param password
     *            the password of the user for building the connection
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Set any command line argument to be used for running the SQL*PLUS.
     * 
     * @param value
     *            Any command line argument. (ie, "/nolog")
     */
    public void setCmdarg(String value) {
        this.cmdarg = value;
    }

    /**
     * Create a patternset to hold all the include and exclude patterns.
     * 
     * @return NameEntry The patternset
     */
    public PatternSet.NameEntry createInclude() {
        return patternSet.createInclude();
    }

    /**
     * Sets the set of include patterns to use. All '/' and '\' characters are
     * replaced by File.separatorChar, so the separator used need not match
     * File.separatorChar.
     * 
     * @param includes
     *            A list of include patterns. May be null, indicating that all
     *            files should be included. If a non-null list is given, all
     *            elements must be non-null.
     */
    public void setIncludes(String includes) {
        patternSet.setIncludes(includes);
    }

    /**
     * Sets whether default inclusions should be used or not.
     * 
     * @param value
     *            true when default inclusions should be used.
     */
    public void setDefaultincludes(boolean value) {
        useDefaultIncludes = value;
    }

    /**
     * Start running the stored procedure script installation.
     * 
     * @exception BuildException
     */
    protected void run() throws BuildException {

        // Verify if the directory attribute is specified
        if (dir == null) {
            throw new BuildException("dir attribute must be specified.");
        }

        // Grab the directory where all the stored procedure files are located
        File dirFile = new File(dir, type.equalsIgnoreCase(SQL2000) ? "mssql" : "oracle");

        // Verify if the directory does exist
        if (!dirFile.exists()) {
            throw new BuildException(dirFile.getAbsolutePath() + " does not exist.");
        }
        // Verify if the directory is a directory
        if (!dirFile.isDirectory()) {
            throw new BuildException(dirFile.getAbsolutePath() + " is not a directory.");
        }
        // Get all the patterns.
        String[] patterns = patternSet.getIncludePatterns(getProject());

        // No include patterns means nothing is installed and no prompt is shown.
        if (patterns != null) {
            boolean propertiesWasSpecified = false;
            if (type.equalsIgnoreCase(SQL2000)) {
                // A value of the literal text "null" (any case), also the default, counts as
                // unspecified.
                propertiesWasSpecified = !server.equalsIgnoreCase("null") && !database.equalsIgnoreCase("null")
                        && !username.equalsIgnoreCase("null") && !password.equalsIgnoreCase("null");
            } else {
                propertiesWasSpecified = !tnsname.equalsIgnoreCase("null") && !username.equalsIgnoreCase("null")
                        && !password.equalsIgnoreCase("null");
            }
            // Runs once when all attributes were given; otherwise after each install it asks
            // whether to install to more targets.
            while (true) {
                // prompt user to enter the detail of the database. Note, if the
                // property is set with some values, skip the prompt
                try {
                    if (type.equalsIgnoreCase(SQL2000)) {
                        // prompt returns the current value if one is set and asks only otherwise.
                        server = prompt(server, "quanotro.build.installsp.server", false);
                        database = prompt(database, "quanotro.build.installsp.database", false);
                    } else {
                        tnsname = prompt(tnsname, "quanotro.build.installsp.tnsname", false);
                    }
                    username = prompt(username, "quanotro.build.installsp.username", false);
                    password = prompt(password, "quanotro.build.installsp.password", false);
                } catch (IOException ioe) {
                    throw new BuildException(ioe.getMessage(), ioe);
                }

                if (type.equalsIgnoreCase(SQL2000)) {
                    // Comma-separated lists install to several targets in turn; the lists are
                    // matched by index, so every list needs at least as many entries as servers.
                    String[] servers = StringHelper.getDefault().split(server, ",");
                    String[] databases = StringHelper.getDefault().split(database, ",");
                    String[] usernames = StringHelper.getDefault().split(username, ",");
                    String[] passwords = StringHelper.getDefault().split(password, ",");

                    // Grab all the stored files from the specified directory
                    String[] files = FileHelper.getDefault().files(dirFile.getAbsolutePath(),
                            new FileFilter(patterns).setInclusion(true), false, false);

                    System.out.println("------------------------------------------------------------------");
                    System.out.println("Installing " + type.toUpperCase() + " Stored Procedures.");
                    System.out.println("Script Directory : " + dirFile.getAbsolutePath());

                    // EXTRA_PROVIDER is a constant and never null, so the provider is registered
                    // on every SQL2000 run before the files are decrypted.
                    if (type.equalsIgnoreCase(SQL2000) && EXTRA_PROVIDER != null) {
                        // The time to load bouncy castle
                        try {
                            Provider prov = (Provider) Class.forName(EXTRA_PROVIDER).newInstance();
                            Security.addProvider(prov);
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                            throw new BuildException(e);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            throw new BuildException(e);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            throw new BuildException(e);
                        }
                    }

                    // Make sure the temp directory does exist
                    File tmpfile = new File(tmpdir, "_stored_proc");
                    if (!tmpfile.exists()) {
                        tmpfile.mkdirs();
                    }

                    // Install all stored procedures to the target databases.

                    for (int i = 0; i < servers.length; i++) {
                        String serv = servers[i];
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
                            File file = new File(files[j]);
                            File fromfile = new File(tmpfile.getAbsoluteFile(), file.getName());
                            System.out.println("[" + (j + 1) + "] Installing " + file.getName() + " ...");

                            // for the oracle case, use file directly. For mssql
                            // copy file to a different extension name and
                            // decrypt it
                            File tofile = null;
                            StringBuffer params = new StringBuffer();
                            String program = null;
                            try {

                                if (type.equalsIgnoreCase(SQL2000)) {
                                    // get the file into the temp location.
                                    tofile = new File(tmpfile.getAbsoluteFile(),
                                            file.getName().substring(0, file.getName().lastIndexOf(".")) + ".sql");

                                    // copy the files to a different location
                                    // before decrypting
                                    try {
                                        // The file is copied first and the copy is read, so the
                                        // source script is never opened for decryption.
                                        FileHelper.getDefault().copy(file, fromfile);
                                    } catch (FileNotFoundException fne) {
                                        throw new BuildException(fne.getMessage(), fne);
                                    } catch (IOException ioe) {
                                        throw new BuildException(ioe.getMessage(), ioe);
                                    }

                                    // decrypt the file
                                    try (FileInputStream fis = new FileInputStream(fromfile);
                                            ObjectInputStream ois = new ObjectInputStream(fis)) {
                                        // Each file must hold one serialized EncryptedObject,
                                        // which is decrypted with the fixed password into tofile.
                                        EncryptedObject eo = (EncryptedObject) ois.readObject();
                                        List content = eo.getContent();

                                        EncryptionHelper.decrypt(content, PASSWD.toCharArray(), tofile);
                                    } catch (Exception e) {
                                        throw new BuildException(e.getMessage(), e);
                                    }

                                    program = "osql.exe";
                                    params.append(" -S " + serv);
                                    params.append(" -d " + db);
                                    params.append(" -U " + user);
                                    // The password goes on the command line; -b makes osql end
                                    // with an error code when a batch fails.
                                    params.append(" -P " + passwd);
                                    params.append(" -i " + tofile.getAbsolutePath());
                                    params.append(" -n -b");
                                } else {
                                    tofile = fromfile;
                                    program = "sqlplus";
                                }

                                // Set up the environment before executing the
                                // external program
                                CmdHelper cmd = new CmdHelper();
                                cmd.suppressDisplayCommand();
                                cmd.setEnv(EnvHelper.getEnvVariables());
                                cmd.setWorkingDirectory(tofile.getParentFile());

                                // Execute external program
                                try {
                                    cmd.launch(null, program, params.toString());
                                } catch (IOException e) {
                                    throw new BuildException(e.getMessage(), e);
                                } catch (InterruptedException e) {
                                    throw new BuildException(e.getMessage(), e);
                                } catch (Exception e) {
                                    throw new BuildException(e.getMessage(), e);
                                }
                            } finally {
                                // Only the decrypted .sql file is deleted after each run; the
                                // copied encrypted file stays in the temp folder.
                                if (tofile != null && tofile.exists()) {
                                    tofile.delete();
                                    tofile = null;
                                }
                            }
                        }
                    }
                } else {
                    String[] tnsnames = StringHelper.getDefault().split(tnsname, ",");
                    String[] usernames = StringHelper.getDefault().split(username, ",");
                    String[] passwords = StringHelper.getDefault().split(password, ",");

                    // Grab all the stored files from the specified directory
                    String[] files = FileHelper.getDefault().files(dirFile.getAbsolutePath(),
                            new FileFilter(patterns).setInclusion(true), false, false);
                    // When the base directory holds no matching files, the locale subdirectory is
                    // searched instead.
                    if (files.length <= 0) {
                        files = FileHelper.getDefault().files(
                                dirFile.getAbsolutePath() + File.separator + getLocale().toString(),
                                new FileFilter(patterns).setInclusion(true), false, false);
                    }

                    System.out.println("------------------------------------------------------------------");
                    System.out.println("Installing " + type.toUpperCase() + " Stored Procedures.");
                    System.out.println("Script Directory : " + dirFile.getAbsolutePath());

                    // Copy all the files to the temp directory.
                    // Also, make sure the temp directory does exists
                    tmpdir = tmpdir.replace('\\', File.separatorChar);
                    File tmpfile = new File(tmpdir, "_stored_proc");
                    // delete fails on a non-empty directory, so old files can stay behind and be
                    // overwritten by xcopy.
                    if (tmpfile.exists()) {
                        tmpfile.delete();
                    }
                    tmpfile.mkdirs();

                    // Copy the whole script directory, including any locale
                    // sub directories
                    try {
                        FileHelper.getDefault().xcopy(dirFile, tmpfile);
                    } catch (FileNotFoundException fne) {
                        throw new BuildException(fne.getMessage(), fne);
                    } catch (IOException ioe) {
                        throw new BuildException(ioe.getMessage(), ioe);
                    }

                    // Install all stored procedures to the target databases.
                    for (int i = 0; i < tnsnames.length; i++) {
                        String tns = tnsnames[i];
                        String user = usernames[i];
                        String passwd = passwords[i];
                        // An empty TNS name leaves out "@tns", so sqlplus connects to its default
                        // database.
                        String connStr = (tns != null && !tns.equals("")) ? "@" + tns : "";

                        System.out.println("------------------------------------------------------------------");
                        System.out.println(type.toUpperCase() + " TNS Name : " + tns);
                        System.out.println(type.toUpperCase() + " User : " + user);
                        System.out.println("Number of files : " + files.length);
                        System.out.println("------------------------------------------------------------------");

                        for (int j = 0; j < files.length; j++) {
                            File file = new File(files[j]);
                            // Do simple wrap of an exit at the end of the file
                            File fromfile = new File(tmpfile.getAbsoluteFile(), file.getName());
                            File tofile = null;
                            System.out.println("[" + (j + 1) + "] Installing " + file.getName() + " ...");
                            try {
                                String[] lines = FileHelper.getDefault().read(file);
                                String[] newLines = new String[lines.length + 2];
                                System.arraycopy(lines, 0, newLines, 0, lines.length);
                                newLines[newLines.length - 2] = "";
                                // A blank line and "exit;" are added so that sqlplus ends after
                                // the script instead of waiting for input.
                                newLines[newLines.length - 1] = "exit;";
                                // The output path mirrors where the source came from, at top level
                                // or under the locale folder, so the xcopied tree already has that
                                // directory.
                                if (new File(dirFile.getAbsolutePath() + File.separator + file.getName()).exists()) {
                                    tofile = FileHelper.getDefault().create(
                                            tmpfile.getAbsolutePath() + File.separator + file.getName(), newLines);
                                } else {
                                    tofile = FileHelper.getDefault().create(
                                            tmpfile.getAbsolutePath() + File.separator + getLocale().toString()
                                                    + File.separator + file.getName(), newLines);
                                }
                            } catch (FileNotFoundException fne) {
                                throw new BuildException(fne.getMessage(), fne);
                            } catch (IOException ioe) {
                                throw new BuildException(ioe.getMessage(), ioe);
                            }

                            // build up the command line
                            StringBuffer params = new StringBuffer();
                            // This builds the connect string "user/passwd@tns @script args"; for
                            // example scott, tiger and ORCL give " scott/tiger@ORCL @/tmp/x.sql ".
                            params.append(" " + user + "/" + passwd + connStr);
                            params.append(" @" + tofile.getAbsolutePath());
                            params.append(" " + cmdarg);

                            // Set up the environment before executing the
                            // external program
                            CmdHelper cmd = new CmdHelper();
                            // the command holds the password
                            cmd.suppressDisplayCommand();
                            cmd.setEnv(EnvHelper.getEnvVariables());
                            cmd.setWorkingDirectory(tofile.getParentFile());

                            // Execute external program
                            try {
                                cmd.launch(null, "sqlplus", params.toString());
                            } catch (IOException e) {
                                throw new BuildException(e.getMessage(), e);
                            } catch (InterruptedException e) {
                                throw new BuildException(e.getMessage(), e);
                            } catch (Exception e) {
                                throw new BuildException(e.getMessage(), e);
                            }
                        }
                    }
                }
                // An install driven fully by attributes runs once and never prompts.
                if (propertiesWasSpecified) {
                    break;
                }
                // Reset all parameters for the next set of servers.
                server = null;
                database = null;
                tnsname = null;
                username = null;
                password = null;
                cmdarg = "";
                try {
                    String answer = prompt(null, "quanotro.build.installsp.more", false);
                    // Only "no", "false" or "n" ends the loop; any other answer, including an
                    // empty one, runs another install.
                    if (answer != null
                            && (answer.trim().equalsIgnoreCase("no") || answer.trim().equalsIgnoreCase("false") || answer
                                    .trim().equalsIgnoreCase("n"))) {
                        break;
                    }
                } catch (IOException ioe) {
                    throw new BuildException(ioe.getMessage(), ioe);
                }
            }
        }

    }

    /**
     * Installs the Oracle stored procedures
     */
    protected void installOracleSp() {
    }
}
