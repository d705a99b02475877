/*
 * Ant echo task that treats its message as a key in the "prompt" bundle, fills it with
 * delimiter-separated variables when given, and lets Echo print it; an unknown key is echoed as
 * written.
 */
package com.quanotro.build.anttask;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Echo;

public class LocalizeEcho extends Echo {
    protected String variables = null;
    protected String delimiter = ",";

    public void execute () throws BuildException {
        if (variables == null) {
            message = CustomTask.getString(message);
        }
        else {
            message = CustomTask.getString(message, variables, delimiter);
        }
        super.execute();
    }
    
    public void setVariables (String vars) {
        variables = vars;
    }
    
    public void setDelimiter (String d) {
        delimiter = d;
    }
}
