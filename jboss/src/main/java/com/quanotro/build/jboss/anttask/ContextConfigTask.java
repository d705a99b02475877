/*
 * Ant task that writes a context.xml file into a target directory. The file holds a SessionCookie
 * element whose secure and httpOnly attributes are written only when the matching flags were set
 * to "true".
 */
package com.quanotro.build.jboss.anttask;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ContextConfigTask extends Task {
	protected boolean cookieSecure = false;
	protected boolean httpOnly = false;
	protected String targetDir = null;

	@Override
	public void execute() throws BuildException {
		
    	try (FileWriter fs = new FileWriter (targetDir+"context.xml");
			BufferedWriter out = new BufferedWriter (fs)) {
	        
			out.write("<Context cookies=\"true\" crossContext=\"true\">\n");
			out.write("\t<SessionCookie ");
			if (cookieSecure) {
				out.write(" secure=\"true\"");
			}
			if (httpOnly) {
				out.write(" httpOnly=\"true\"");
			}
			out.write("/>\n");
			out.write("</Context>\n");
		
    	} 
    	catch (IOException e) {
		//Catch exception if any
			System.out.println("Error: " + e.getMessage());
			e.printStackTrace();
			// Without its context.xml the build fails.
			throw new BuildException(e);
		}
	}	

	/**
	 * Only a case-insensitive "true", such as "TRUE", changes the flag. Any other value, e.g.
	 * "yes", leaves it false.
	 */
	public void setCookieSecure(String secure)
	{
		if (secure.equalsIgnoreCase("true"))
			cookieSecure = true;
	}

	public void setHttpOnly(String flag)
	{
		if (flag.equalsIgnoreCase("true"))
			httpOnly = true;
	}

	/**
	 * Guarantees a trailing separator so that execute can append the file name directly. For
	 * example, "conf" becomes "conf/" where the separator is "/", while "conf/" or "conf\" is kept
	 * as given.
	 */
	public void setTargetDir (String dir)
	{
		if (!dir.endsWith("/") && !dir.endsWith("\\"))
		{
			targetDir = dir + System.getProperty("file.separator");
		}
		else
			targetDir = dir;
	}
}
