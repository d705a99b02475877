/*
 * Base class for Ant tasks that use localized text from the "prompt" resource bundle and may read
 * answers from standard input. Ant calls execute, which loads the bundle into the shared static
 * messages field and then calls the subclass's run. prompt reads that field, so it works only once
 * execute has begun, in practice from inside run. The static getString methods let other tasks
 * fetch localized text, either as stored or filled in with MessageFormat arguments.
 */
package com.quanotro.build.anttask;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Abstract class for custom Quanotro Ant tasks
 *
 */
public abstract class CustomTask extends Task {
    
    protected abstract void run() throws BuildException;
    /**
     * When false, execute swallows a BuildException thrown by run; other exceptions still
     * propagate.
     */
    private boolean failonerror = true;

    private static ResourceBundle messages = null;

    public void setFailonerror(boolean value) {
        failonerror = value;
    }


    private DataInputStream in = new DataInputStream(System.in);

    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

    protected String prompt(String currentValue, String prompt) throws IOException {
        return prompt(currentValue, prompt, true);
    }

    /**
     * Asks only when currentValue is null, blank or the text "null"; otherwise it returns
     * currentValue unchanged. Unless replaceSlash is false, backslashes in the typed line become
     * slashes, and one trailing slash is removed, so "C:\app\" becomes "C:/app". End of input or a
     * blank answer gives null.
     */
    protected String prompt(String currentValue, String prompt, boolean replaceSlash) throws IOException {
        if (currentValue == null || currentValue.trim().equals("")
        		|| currentValue.trim().equalsIgnoreCase("null")) {
            System.out.println("");
            // The prompt argument is a bundle key; a key missing from the bundle makes
            // ResourceBundle.getString throw MissingResourceException here.
            System.out.println(messages.getString(prompt));
            String inStr = reader.readLine();
            if (inStr == null) {
                return null;
            } else {
                if (replaceSlash) {
                    inStr = inStr.replace('\\', '/');
                }
                if (inStr.endsWith("/")) {
                    inStr = inStr.substring(0, inStr.length() - 1);
                }
                return inStr.trim().isEmpty() ? null : inStr;
            }
        } else {
            return currentValue;
        }
    }

    public void execute() throws BuildException {
        try {
            messages = getResourceBundle();
            this.run();
        } catch (BuildException e) {
            if (failonerror) {
                throw e;
            }
        }
    }

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("prompt", getLocale());
    }
    
    public static String getString(String key) 
    {
        ResourceBundle rs = getResourceBundle();
        String value;
        
        try {
            value = rs.getString(key);
        }
        catch (MissingResourceException e) {
            // An unknown key is returned as the text itself, so callers always get a non-null
            // string.
            value = key;
        }
        return value;
    }

    public static String getString(String key, String vars, String delimiter) 
    {
        String value = getString(key);
        String[] split = vars.split(delimiter);
        ArrayList<Object> list = new ArrayList<Object>();
          
        for (int i = 0; i < split.length; i++) {
            list.add(split[i]);
        }
        // MessageFormat treats a single quote as an escape, so quotes are doubled to print
        // literally: "can't {0}" with vars "x" gives "can't x".
        value = value.replace("'", "''");
        String message = MessageFormat.format(value, list.toArray());
          
        return message;
    }

    public static Locale getLocale() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // Only these five languages are reduced to the bare language, so fr_CA looks up the fr
        // bundle while other locales keep their country.
        if (lang.equals("fr") || lang.equals("de") || lang.equals("ja") || lang.equals("th") || lang.equals("ko")) {
        	locale = new Locale(lang);
        }
        return locale;
    }

}
