package com.quanotro.build.db_changes.anttask;

import com.quanotro.build.anttask.CustomTask;
import com.quanotro.build.internal.util.CmdHelper;
import com.quanotro.build.internal.util.EnvHelper;
import com.quanotro.build.internal.util.FileFilter;
import com.quanotro.build.internal.util.FileHelper;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.PatternSet;

/**
 * Usage : <pre> {@code <db_changes.RunSQLCMD dir="<script_dir>" server="<server>" port="<port_number>" DB="<database>" user_name="<user>" user_password="<password>" <includes /> 
 * <excludes /> </db_changes.RunSQLCMD> }</pre>
 */
public class RunSQLCMD extends CustomTask {
	
	/**
	 * Whether default includes are used.
	 */	
	protected boolean useDefaultIncludes = true;
	
	/** patternset */
	protected PatternSet patternSet = new PatternSet();
	
	/** Directory */
	private String dir           = null;
	
	/** Server Name/Address */
	private String server        = "null";
	
	/** Port */
	private String port          = "null";
	
	/** DB Name */
	private String DB            = "null";
	
	/** User */
	private String user_name     = "null";
	
	/** User Password */
	private String user_password = "null";
	
	/** Collation Name */
	private String collation_name = "null";
	
	/** param1 */
	private String param1 = "null";
	
	/** param2 */
	private String param2 = "null";
	
	/** param3 */
	private String param3 = "null";
	
	/** param4 */
	private String param4 = "null";
	
	/** param5 */
	private String param5 = "null";
	
	/**
	 * Sets the dir for the task.
	 *
	 * @param value	 dir  
	 */	
	public void setDir(String value) {
		dir = value;
	}

	/**
	 * Sets the server for the task.
	 *
	 * @param value	 server  
	 */	
	public void setServer(String value) {
		server = value;
	}
	
	/**
	 * Sets the port for the task.
	 *
	 * @param value	 port  
	 */	
	public void setPort(String value) {
		port = value;
	}
	
	/**
	 * Sets the DB for the task.
	 *
	 * @param value	 DB  
	 */	
	public void setDB(String value) {
		DB = value;
	}
	
	/**
	 * Sets the user_name for the task.
	 *
	 * @param value	 user_name  
	 */
	public void setUser_name(String value) {
		user_name = value;
	}
	
	/**
	 * Sets the user_password for the task.
	 *
	 * @param value	 user_password  
	 */
	public void setUser_password(String value) {
		user_password = value;
	}
	
	/**
	 * Sets the collation_name for the task.
	 *
	 * @param value	 collation_name
	 */
	public void setCollation_name(String value) {
		collation_name = value;
	}
	
	/**
	 * Sets the param1 for the task.
	 *
	 * @param value	 param1
	 */
	public void setParam1(String value) {
		param1 = value;
	}
	
	/**
	 * Sets the param2 for the task.
	 *
	 * @param value	 param2
	 */
	public void setParam2(String value) {
		param2 = value;
	}
	
	/**
	 * Sets the param3 for the task.
	 *
	 * @param value	 param3
	 */
	public void setParam3(String value) {
		param3 = value;
	}
	
	/**
	 * Sets the param4 for the task.
	 *
	 * @param value	 param4
	 */
	public void setParam4(String value) {
		param4 = value;
	}
	
	/**
	 * Sets the param5 for the task.
	 *
	 * @param value	 param5
	 */
	public void setParam5(String value) {
		param5 = value;
	}
	
	/**
	 * Creates the excludesFile for the task.
	 */	
	public PatternSet.NameEntry createExcludesFile() {
		return patternSet.createExcludesFile();
	}
	
	/**
	 * Creates the excludesfile for the task.
	 */	
	public PatternSet.NameEntry createExcludesfile() {
		return patternSet.createExcludesFile();
	}

	/**
	 * Creates the include for the task.
	 */
	public PatternSet.NameEntry createInclude() {
		return patternSet.createInclude();
	}
	
	/**
	 * Sets the includes for the task.
	 */
	public void setIncludes(String value) {
		patternSet.setIncludes(value);
	}	
	
	/**
	 * Creates the exclude for the task.
	 */
	public PatternSet.NameEntry createExclude() {
		return patternSet.createExclude();
	}

	/**
	 * Sets the excludes for the task.
	 */
	public void setExcludes(String value) {
		patternSet.setExcludes(value);
	}

	/**
	 * Sets the default includes for the task.
	 */	
	public void setDefaultincludes(boolean value) {
		useDefaultIncludes = value;
	}

	/**
	 * The overridden method should perform the actual operation of the
	 * custom task.
	 *
	 * @throws org.apache.tools.ant.BuildException
	 * 	- throws on failure.
	 */
	@Override
	protected void run() throws BuildException {
		
		// Every other attribute has a "null" string default, but dir has no usable default and
		// must be set.
		if (this.dir == null) {
			throw new BuildException("dir attribute must be specified.");
		}
		
		File dirFile = new File(dir, "");
		
		if (! dirFile.exists()) {
			throw new BuildException(dirFile.getAbsolutePath() + " does not exist.");
		}

		
		if (! dirFile.isDirectory()) {
			throw new BuildException(dirFile.getAbsolutePath() + " is not a directory.");
		}

		
		// fetch the script files to run
		String[] patterns = patternSet.getIncludePatterns(this.getProject());
		// A file runs when an include pattern matches it and no exclude pattern does;
		// useDefaultIncludes is gathered but not used here.
		String[] excludes = patternSet.getExcludePatterns(this.getProject());
		FileFilter included = new FileFilter(patterns).setInclusion(true);
		FileFilter notExcluded = new FileFilter(excludes == null ? new String[0] : excludes).setInclusion(false);
		String[] files = FileHelper.getDefault().files(dirFile.getAbsolutePath(), (d, n) -> included.accept(d, n) && notExcluded.accept(d, n), false, false);
		
		System.out.println("------------------------------------------------------------------");
		System.out.println("Script Directory : " + dirFile.getAbsolutePath());
		System.out.println("------------------------------------------------------------------");
		System.out.println(" Server : " + this.server);
		System.out.println(" Port : " + this.port);
		System.out.println(" Database : " + this.DB);
		System.out.println(" User : " + this.user_name);
		// The password is deliberately left out of this banner.
		System.out.println(" Number of files : " + files.length);
		System.out.println("------------------------------------------------------------------");
		
		for (int j = 0; j < files.length; j++) {
			File file = new File(files[j]);
			
			System.out.println("[" + (j + 1) + "] Running " + file.getName() + " ...");
			
			StringBuffer params = new StringBuffer();
							
			params.append(" -S " + this.server);
			
			// A port set to the literal "null" text, which is also the default, is omitted, so
			// sqlcmd uses its default port. A set port is joined with a comma, for example " -S
			// host,1433".
			if(port != null && !(port.equals("null")))
				params.append("," + this.port);
			
			params.append(" -U " + this.user_name);	
			
			// The password goes on the command line in plain text; suppressDisplayCommand keeps
			// the command from being printed.
			params.append(" -P " + this.user_password);
			
			params.append(" -i " + file.getAbsolutePath());
			
			// The values are passed as sqlcmd scripting variables. Each field defaults to the
			// string "null", not to Java null, so these null checks pass and unset values are sent
			// as the literal text "null". For example, " -v db=X collation_name=null".
			String vparam = " -v db=" + this.DB;
			
			if(collation_name !=null)
				vparam += " collation_name=" + collation_name;
			if(param1 !=null)
				vparam += " parameter1=" + param1;
			if(param2 !=null)
				vparam += " parameter2=" + param2;
			if(param3 !=null)
				vparam += " parameter3=" + param3;
			if(param4 !=null)
				vparam += " parameter4=" + param4;
			if(param5 !=null)
				vparam += " parameter5=" + param5;
			
			params.append(vparam);
			
			CmdHelper cmd = new CmdHelper();			
			
			cmd.suppressDisplayCommand();
			cmd.setEnv(EnvHelper.getEnvVariables());
			// Each script runs from its own folder, so relative paths inside a script resolve next
			// to that script.
			cmd.setWorkingDirectory(file.getParentFile());
			
			try {
				// Scripts run in name order, and the first failure throws and stops the remaining
				// scripts.
				cmd.launch(null, "sqlcmd.exe", params.toString());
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
