package com.quanotro.build.anttask;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant custom task to verify if the srcproperty is set to yes, Yes or y and Y.
 *
 * If yes, set the destproperty.
 *
 *
 */
public class SetOnYes extends Task {

	protected String srcpropertyname;
	protected String destpropertyname;

	public void setSrcpropertyname(String name) {
		this.srcpropertyname = name;
	}

	public void setDestpropertyname(String name) {
		this.destpropertyname = name;
	}

	/**
	 * Sets destpropertyname to "true" when srcpropertyname matches a localized yes form; otherwise,
	 * or when srcpropertyname is not set, it is left unset.
	 */
	public void execute() throws BuildException {

		// read property...
        
		String value = project.getProperty(srcpropertyname);
        
        //load lower-case forms
        String yes = CustomTask.getString("yes");
        // Each form is looked up in the bundle and falls back to the key, so translations of yes
        // are recognized.
        String ye = CustomTask.getString("ye");
        String y = CustomTask.getString("y");
        //load capitalized forms
        String capYes = CustomTask.getString("Yes");
        String capYe = CustomTask.getString("Ye");
        String capY = CustomTask.getString("Y");

		if (value == null) {
			return;
		}
		if (value.equals(y) || value.equals(ye) || value.equals(yes)) {

			project.setProperty(destpropertyname, "true");
		}
        else if (value.equals(capY) || value.equals(capYe) || value.equals(capYes)) {

            project.setProperty(destpropertyname, "true");
        }
	}
}
