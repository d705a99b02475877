/*
 * Ant task that copies each entry of baseDir/conversionDir into targetDir under the same name,
 * line by line. Each $key$ marker is replaced with the text LocalizeStringUtil returns for the
 * chosen locale, and the output is written in the chosen charset. execute lists the source folder
 * and calls fileLocaleConversion once per name.
 */
package com.valmeto.mdm.localeUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ConvertDirLocaleTask extends Task {

	private String baseDir;
	private String targetDir;
	private String conversionDir;
	private Locale locale;
	private String charsetName;
	private String useUnistr;
	
	/**
	 * Appends a slash when missing, so execute can join directory and file names by plain
	 * concatenation.
	 */
	private String normalizePath(String path) {
		if (path.endsWith("/")) {
			return path;
		} else {
			return path + '/';
		}		
	}
	
	public void setBaseDir(String dir) {
		this.baseDir = normalizePath(dir);
	}
	
	public void setTargetDir(String targetDir) {
		this.targetDir = normalizePath(targetDir);
	}
	
	public void setConversionDir(String dir) {
		this.conversionDir = dir;
	}
	
	public void setLocale(String locale) {
		this.locale = LocalizeStringUtil.getLocale(locale);
	}
	
	public void setCharsetName(String charset) {
		// An empty charset leaves charsetName unchanged, so the output uses the platform default
		// charset when none was set.
		if (charset.length() != 0) {
			this.charsetName = charset;
		}
	}
	
	public void setUseUnistr(String useUnistr) {
		this.useUnistr = useUnistr;
	}
		
	public void execute() throws BuildException {
		System.out.println("basedir - " + baseDir);
		System.out.println("targetDir - " + targetDir);
		System.out.println("conversionDir - " + conversionDir);
		System.out.println("locale - " + locale);
		System.out.println("useUnistr - " + useUnistr);
		
		String sourceDir = baseDir + conversionDir + "/";
		File target = new File(targetDir);
		// mkdir creates only the last folder, so its parent must already exist.
		target.mkdir();
		File source = new File(sourceDir);
		String[] files = source.list();
		int i;
		for(i = 0; i < files.length; i++) {
			String sourceFile = sourceDir + files[i];
			String targetFile = targetDir + files[i];
			fileLocaleConversion(sourceFile, targetFile);
		}		
	}
	
	/* 
	 * Convert the given source file and generate a converted file in target file
	 */
	private void fileLocaleConversion(String sourceFile, String targetFile) {
		String strLine;
		// The source is read in the platform default charset; only the output charset can be
		// chosen.
		try (FileReader reader = new FileReader(sourceFile);
			 BufferedReader br = new BufferedReader(reader);
			 FileOutputStream fos = new FileOutputStream(targetFile);
			 OutputStreamWriter osw = charsetName == null || charsetName.isEmpty() ?
			 new OutputStreamWriter(fos) : new OutputStreamWriter(fos, charsetName);
			 BufferedWriter bw = new BufferedWriter(osw)) {
			while((strLine = br.readLine()) != null) {
				 // Segments at odd indexes lie between two dollar signs and are keys. "a $k$ b"
				 // splits into "a ", "k", " b" and is written as "a ", the localized k, then " b".
				 String[] split = strLine.split("\\$");
				 for (int i = 0; i < split.length; i++) {
					 if (i % 2 == 0) {
						 bw.write(split[i]);
					 } else if(i == split.length - 1 && strLine.charAt(strLine.length() - 1) != '$') {
							bw.write("$");
							bw.write(split[i]);
					 } else {					 	
						 // Boolean.parseBoolean gives true only for "true" in any case, so an
						 // unset useUnistr means false.
						 bw.write(LocalizeStringUtil.getLocalizeString(locale, split[i], Boolean.parseBoolean(useUnistr)));					    
				     }
			    }
				bw.newLine();
			}
		} catch(Exception e) {
			// Any failure, such as an unreadable file or an unknown charset, stops only this
			// file's conversion; execute goes on with the next file.
			e.printStackTrace();
		}		
	}
	
	/*
	 *  Main method for testing
	 */
	public static void main( String[] argv ) {
		// Converts a single file from argv[0] to argv[1] with the Japanese locale and Shift_JIS
		// output, without running Ant.
		ConvertDirLocaleTask task = new ConvertDirLocaleTask();
		task.setLocale("ja");
		task.setCharsetName("Shift_JIS");
		task.fileLocaleConversion(argv[0], argv[1]);
	}
}
