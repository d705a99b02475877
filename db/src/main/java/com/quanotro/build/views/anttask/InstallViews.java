package com.quanotro.build.views.anttask;

import com.quanotro.build.anttask.CustomTask;
import com.quanotro.build.internal.util.CmdHelper;
import com.quanotro.build.internal.util.EnvHelper;
import com.quanotro.build.internal.util.FileFilter;
import com.quanotro.build.internal.util.FileHelper;
import com.quanotro.build.internal.util.StringHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.PatternSet;

/**
 * Custom taskdef class that process the installation of database views (sql script)
 */
public class InstallViews
        extends CustomTask {
    private static final String EXTRA_PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider"; //$NON-NLS-1$
    private static final String PASSWD = "changeme";

    public static final String SQL2000 = "SQL2000";

    protected boolean useDefaultIncludes = true;
    protected PatternSet patternSet = new PatternSet();

    private String type = SQL2000;

    private String dir = null;
    private String tmpdir = null;

    private String tnsname = "null";
    private String server = "null";
    private String database = "null";
    private String username = "null";
    private String password = "null";

    /**
     * The setter for attribute {@link #type}.
     * 
     * @param value
     *            the type.
     */
    public void setType(String value) {
        type = value;
    }

    /**
     * The setter for attribute {@link #dir}.
     * 
     * @param value
     *            the dir.
     */
    public void setDir(String value) {
        dir = value;
    }

    /**
     * The setter for attribute {@link #tmpdir}.
     * 
     * @param value
     *            the tmpdir.
     */
    public void setTmpDir(String value) {
        tmpdir = value;
    }

    /**
     * The setter for attribute {@link #tnsname}.
     * 
     * @param value
     *            the tnsname.
     */
    public void setTnsname(String value) {
        tnsname = value;
    }

    /**
     * The setter for attribute {@link #server}.
     * 
     * @param value
     *            the server.
     */
    public void setServer(String value) {
        server = value;
    }

    /**
     * The setter for attribute {@link #database}.
     * 
     * @param value
     *            the database.
     */
    public void setDatabase(String value) {
        database = value;
    }

    /**
     * The setter for attribute {@link #username}.
     * 
     * @param value
     *            the username.
     */
    public void setUsername(String value) {
        username = value;
    }

    /**
     * The setter for attribute {@link #password}.
     * 
     * @param value
     *            the password.
     */
    public void setPassword(String value) {
        password = value;
    }

    /**
     * Adds an inclusive pattern
     * 
     * @return the include pattern.
     */
    public PatternSet.NameEntry createInclude() {
        return patternSet.createInclude();
    }

    /**
     * Sets pattern from input value. The patterns defines the included file name from the given directory.
     * 
     * @param value
     *            the include pattern
     */
    public void setIncludes(final String value) {
        patternSet.setIncludes(value);
    }

    /**
     * Default includes
     * 
     * @param value
     *            the default includes.
     */
    public void setDefaultincludes(boolean value) {
        useDefaultIncludes = value;
    }

    /**
     * @see CustomTask#run()
     */
    protected void run()
            throws BuildException {
        if (dir == null) {
            throw new BuildException("dir attribute must be specified.");
        }

        // Any type other than SQL2000, compared case-insensitively, is treated as Oracle and reads
        // scripts from the oracle subfolder.
        File dirFile = new File(dir, (type.equalsIgnoreCase(SQL2000)) ? "mssql" : "oracle");
        if (!dirFile.exists()) {
            throw new BuildException(dirFile.getAbsolutePath() + " does not exist.");
        }
        if (!dirFile.isDirectory()) {
            throw new BuildException(dirFile.getAbsolutePath() + " is not a directory.");
        }

        // Get include patterns
        String[] patterns = patternSet.getIncludePatterns(getProject());
        // With no include patterns the task ends without prompting or installing anything.
        if (patterns == null) {
            return;
        }

        // The literal text "null", also the default, marks an attribute as not given; if every
        // required value is a real value the loop below runs once without asking for more.
        boolean propertiesWasSpecified = false;
        if (type.equalsIgnoreCase(SQL2000)) {
            propertiesWasSpecified = (!server.equalsIgnoreCase("null") && !database.equalsIgnoreCase("null")
                    && !username.equalsIgnoreCase("null") && !password.equalsIgnoreCase("null"));
        } else {
            propertiesWasSpecified = (!tnsname.equalsIgnoreCase("null") && !username.equalsIgnoreCase("null") && !password
                    .equalsIgnoreCase("null"));
        }

        // Repeats prompt-and-install rounds until the attributes were all given or the user
        // answers no, false or n.
        while (true) {
            // Prompt the user for the necessary values.
            try {
                if (type.equalsIgnoreCase(SQL2000)) {
                    server = prompt(server, "quanotro.build.installvw.server", false);
                    database = prompt(database, "quanotro.build.installvw.database", false);
                } else {
                    tnsname = prompt(tnsname, "quanotro.build.installvw.tnsname", false);
                }

                username = prompt(username, "quanotro.build.installvw.username", false);
                password = prompt(password, "quanotro.build.installvw.password", false);
            } catch (IOException io) {
                throw new BuildException(io.getMessage(), io);
            }

            // These stay null for SQL2000, since only the Oracle branch fills them.
            String[] tns = null;
            String[] user = null;
            String[] passwd = null;

            // Only oracle scripts are installed; nothing is done for SQL2000.
            if (!type.equalsIgnoreCase(SQL2000)) {
                // oracle
                tns = StringHelper.getDefault().split(tnsname, ",");
                // The three lists are matched by index, so the user and password lists need at
                // least as many comma-separated entries as the TNS list; for example "db1,db2"
                // needs two users and two passwords.
                user = StringHelper.getDefault().split(username, ",");
                passwd = StringHelper.getDefault().split(password, ",");

                // ***ORACLE TNS NAMES**
                String files[] = FileHelper.getDefault().files(dirFile.getAbsolutePath(), new FileFilter(patterns).setInclusion(true),
                        false, false);
                // When the script directory itself holds no matching files, the locale-named
                // subfolder is searched instead.
                if (files.length <= 0) {
                    files = FileHelper.getDefault().files(dirFile.getAbsolutePath() + File.separator + getLocale().toString(),
                            new FileFilter(patterns).setInclusion(true), false, false);
                }

                System.out.println("------------------------------------------------------------------");
                System.out.println("Installing " + type.toUpperCase() + " Stored Procedures.");
                System.out.println("Script Directory : " + dirFile.getAbsolutePath());

                // Backslashes are turned into the platform separator so a Windows-style tmpdir
                // also works elsewhere; tmpdir must be set for the Oracle branch.
                tmpdir = tmpdir.replace('\\', File.separatorChar);
                File tmpfile = new File(tmpdir + "/_views");
                // File.delete does not remove a non-empty directory, so earlier content of _views
                // can remain; the copy below writes over it.
                if (tmpfile.exists()) {
                    tmpfile.delete();
                }

                System.out.println("tmpfile : " + tmpfile);
                tmpfile.mkdirs();

                // copy all files into temp location
                try {
                    FileHelper.getDefault().xcopy(dirFile, tmpfile);
                } catch (FileNotFoundException fnfe) {
                    throw new BuildException(fnfe.getMessage(), fnfe);
                } catch (IOException e) {
                    throw new BuildException(e.getMessage(), e);
                }

                // loop each tns name
                for (int i = 0; i < tns.length; i++) {
                    String tns_name = tns[i];
                    String uname = user[i];
                    String pass = passwd[i];

                    // An empty TNS name leaves out the @ part so sqlplus connects to its default
                    // database.
                    String connStr = ((tns_name != null) && (!tns_name.equals(""))) ? "@" + tns_name : "";

                    System.out.println("------------------------------------------------------------------");
                    System.out.println(type.toUpperCase() + " TNS Name : " + tns_name);
                    System.out.println(type.toUpperCase() + " User : " + uname);
                    System.out.println("Number of files : " + files.length);
                    System.out.println("------------------------------------------------------------------");

                    // loop for each file
                    for (int j = 0; j < files.length; j++) {
                        File file = new File(files[j]);
                        File tofile = null;

                        System.out.println("[" + (j + 1) + "] Installing " + file.getName() + " ...");

                        try {
                            String[] lines = FileHelper.getDefault().read(file);

                            // Two lines are appended, a blank line and "exit;", so sqlplus quits
                            // after running the script instead of waiting for input.
                            String[] newLines = new String[lines.length + 2];
                            System.arraycopy(lines, 0, newLines, 0, lines.length);
                            newLines[newLines.length - 2] = "";
                            newLines[newLines.length - 1] = "exit;";

                            // The rewritten script goes to the same relative place in the
                            // temporary copy, the locale subfolder when it came from there.
                            if (new File(dirFile.getAbsolutePath() + File.separator + file.getName()).exists()) {
                                tofile = FileHelper.getDefault().create(
                                        tmpfile.getAbsolutePath() + File.separator + file.getName(), newLines);
                            } else {
                                tofile = FileHelper.getDefault().create(
                                        tmpfile.getAbsolutePath() + File.separator + getLocale().toString() + File.separator + file.getName(),
                                        newLines);
                            }
                        } catch (FileNotFoundException fnfe) {
                            throw new BuildException(fnfe.getMessage(), fnfe);
                        } catch (IOException ioe) {
                            throw new BuildException(ioe.getMessage(), ioe);
                        }

                        StringBuffer params = new StringBuffer();

                        // Builds the sqlplus arguments as user/password@tns followed by @script,
                        // for example " scott/pw@ORCL @/tmp/_views/a.sql".
                        params.append(" " + uname + "/" + pass + connStr);
                        params.append(" @" + tofile.getAbsolutePath());

                        CmdHelper cmd = new CmdHelper();
                        // the command holds the password
                        cmd.suppressDisplayCommand();
                        cmd.setEnv(EnvHelper.getEnvVariables());
                        // Run from the script's own folder so relative references inside the
                        // script resolve against the copied files.
                        cmd.setWorkingDirectory(tofile.getParentFile());

                        try {
                            cmd.launch(null, "sqlplus", params.toString());
                        } catch (IOException e) {
                            throw new BuildException(e.getMessage(), e);
                        } catch (InterruptedException e) {
                            throw new BuildException(e.getMessage(), e);
                        } catch (Exception e) {
                            throw new BuildException(e.getMessage(), e);
                        }
                    } // endfor [j]
                } // endfor [i]
            }

            // Values given as attributes mean a single round; otherwise the user is asked whether
            // to install again.
            if (propertiesWasSpecified) {
                return;
            }

            // Cleared so the next round prompts afresh for every value.
            server = database = tnsname = username = password = null;
            try {
                // Any answer other than no, false or n, ignoring case and whitespace, including a
                // null answer, starts another round.
                String option = prompt(null, "quanotro.build.installvw.more", false);
                if ((option != null)
                        && (option.trim().equalsIgnoreCase("no") || option.trim().equalsIgnoreCase("false") || option.trim()
                                .equalsIgnoreCase("n"))) {
                    return;
                }
            } catch (IOException e) {
                throw new BuildException(e.getMessage(), e);
            }
        } // endwhile
    } // end-run()

    protected void installOracleSp() {
        // as yet, this method is not used
    }

}
