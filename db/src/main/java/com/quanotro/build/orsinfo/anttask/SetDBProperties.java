package com.quanotro.build.orsinfo.anttask;

import com.quanotro.build.internal.util.StringHelper;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 *         <p>
 *         This class splits a database connection value into its parts and sets
 *         them as the named project properties.
 *         </p>
 */
public class SetDBProperties extends Task {

    /**
     * Six names can be assigned, yet setValue fills only the first four slots; names five and six
     * get null values.
     */
    private final int propertySize = 6;

    protected String name;
    protected String value;
    protected String jdbcUrl;
    protected String tnsname;
    protected String username;
    protected String password;
    protected String[] propertyValue = new String[propertySize];

    public void execute() throws BuildException {
        // Read in the property names that are passed in
        String[] propertyNames = StringHelper.getDefault().split(name, ",");
        // Extra names beyond the available values are ignored.
        for (int i = 0; i < propertyNames.length && i < propertySize; i++) {
            getProject().setProperty(propertyNames[i], propertyValue[i]);
        }

    }

    /**
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
        int index;
        String rest;
        // Expected form: "url,<key>=tns;...,user,password". For example
        // "jdbc:x,a=ORCL;b,scott,tiger" gives url "jdbc:x", tns "ORCL", user "scott", password
        // "tiger".
        rest = value;
        index = rest.indexOf(',');
        // Throws StringIndexOutOfBoundsException when there is no comma.
        this.jdbcUrl = rest.substring(0, index);
        propertyValue[0] = this.jdbcUrl;

        // Everything up to the first "=" after the url is dropped; the tns name runs to the next ";".
        rest = rest.substring(rest.indexOf('=', index) + 1);
        index = rest.indexOf(';');
        this.tnsname = rest.substring(0, index);
        propertyValue[1] = this.tnsname;

        // Skips to after the comma that ends the properties field.
        rest = rest.substring(rest.indexOf(',') + 1);
        index = rest.indexOf(',');
        this.username = rest.substring(0, index);
        propertyValue[2] = this.username;

        // The password is the whole remainder, so it may itself contain commas.
        this.password = rest.substring(index + 1);
        propertyValue[3] = this.password;
    }
}
