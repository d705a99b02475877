package com.quanotro.build.anttask;

import java.io.BufferedReader;
import java.io.Console;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Prompt a user for a property value and set it on the project.
 *
 * Attributes:
 *   proptname: required
 *   prompttext: required
 *   defaultvalue: if blank, default to empty string
 *   promptcharacter: if blank, default to ":"
 *
 * Examples:
 *   <br> &lt;PropertyPrompt propertyname="propertyname" prompttext="some text here" /&gt;
 *   <br> &lt;PropertyPrompt propertyname="propertyname" prompttext="some text here" defaultvalue="some default value here" /&gt;
 *   <br> &lt;PropertyPrompt propertyname="propertyname" prompttext="some text here" defaultvalue="some default value here" promptcharacter="*" /&gt;
 *
 */

public class PropertyPrompt extends Task {

    private String propertyname;
    private String defaultvalue;
    private String prompttext;
    private String promptcharacter;
    private boolean silent = false;
    private boolean secure = false;
    private boolean noprompt = false;
    private String variables = null;
    private String delimiter = ",";
    
    private static final String globalNoPromptPropertyName = "noprompt";
    private static final String globalNoPromptPropertyTrue = "true";
    private static final String obfuscated = "obfuscated";

    public void addText(String prompt) {
        this.setPrompttext(prompt);
    }

    private boolean isEmpty(String proposedValue) {

        return (proposedValue == null) || (proposedValue.trim().length() == 0);

    }
    
    /**
     * The prompt is skipped when the noprompt attribute is set or the project property noprompt is
     * "true" in any case.
     */
    private boolean isNoprompt() {
    	    	
    	String gNoPrompt = getProject().getProperty(globalNoPromptPropertyName);
    	
    	if (gNoPrompt == null) {
    		gNoPrompt = "false";
    	}
    	
    	return noprompt || globalNoPromptPropertyTrue.equals(gNoPrompt.trim().toLowerCase());
    }

    public void execute() throws BuildException {

        // A value already set on the project wins over defaultvalue; a blank one falls back to it.
        String proposedValue = getProject().getProperty(propertyname);
        boolean isNoprompt = isNoprompt();

        if (isEmpty(proposedValue)) {
            proposedValue = defaultvalue;
        }

        // Even in noprompt mode the user is still asked when no value is known.
        if (!isNoprompt || isEmpty(proposedValue)) {
            
            StringBuffer prompt = new StringBuffer();
            
            prompt.append(this.getPrompttext());
            prompt.append(" [");
            // Shows the current value in brackets; secure mode shows only that there is one.
            prompt.append((secure && !isEmpty(proposedValue)) ? obfuscated : proposedValue);
            prompt.append("] ");
            prompt.append(promptcharacter);
            prompt.append(" ");
            
            System.out.print(prompt.toString());
            System.out.flush();
            
            try {
            
            	if(!secure) {
	            	BufferedReader reader = new BufferedReader(new InputStreamReader(new DataInputStream(System.in)));
	                // An empty answer keeps the shown value.
	                String answer = reader.readLine();
	                if (!isEmpty(answer)) {
	                    proposedValue = answer;
	                }
            	}
            	else {
            		Console console = System.console();
            		// System.console() is null when there is no terminal, such as with redirected
            		// input; the answer is then read from standard input. An empty answer keeps the value.
            		String passwordStr = (console == null) ? new BufferedReader(new InputStreamReader(System.in)).readLine()
            				: new String(console.readPassword());
            		if (!isEmpty(passwordStr)) {
            			proposedValue = passwordStr;
            		}
            	}
            }
            catch(IOException e)
            {
                // Despite the message, proposedValue still holds the project or default value at
                // this point.
                log("Prompt failed. Using default.");
            }
        }
        else {
        	if(!silent) {
        		System.out.println(propertyname +"=\"" +(secure?obfuscated:proposedValue) +"\"");
        	}
        }
        // Ant properties are immutable, so setProperty replaces the value only because it is set
        // explicitly here.
        if ((proposedValue != null) && !proposedValue.isEmpty()) {
            getProject().setProperty(propertyname, proposedValue);
        }
    }

    public String getDefaultvalue () {
        return this.defaultvalue;
    }

    public String getPromptcharacter () {
        return this.promptcharacter;
    }

    public String getPrompttext () {
        if (variables == null) {
            return CustomTask.getString(prompttext);
        }
        else {
            return CustomTask.getString(prompttext, variables, delimiter);
        }
    }

    public String getPropertyname () {
        return this.propertyname;
    }

    /**
     * Defaults are set in init, which Ant calls before the attributes are applied, so attributes
     * override them.
     */
    public void init () {
        super.init();

        defaultvalue = "";
        promptcharacter = ":";
    }

    public void setDefaultvalue (String newDefaultvalue) {
        defaultvalue = newDefaultvalue;
    }

    public void setPromptcharacter (String newPromptcharacter) {
        promptcharacter = newPromptcharacter;
    }

    public void setPrompttext (String newPrompttext) {
        prompttext = newPrompttext;
    }

    public void setPropertyname (String newPropertyname) {
        propertyname = newPropertyname;
    }
    
    public void setVariables (String vars) {
        variables = vars;
    }
    
    public void setDelimiter (String d) {
        delimiter = d;
    }
    
    public void setSilent (boolean silent) {
    	this.silent = silent;
    }
    
    public void setSecure(boolean secure) {
    	this.secure = secure;
    }
    
    public void setNoprompt(boolean noprompt) {
    	this.noprompt = noprompt;
    }    
}
