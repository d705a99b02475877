/*
 * Deletes old build folders under buildDir but keeps every folder matching a set of exclusion
 * patterns. run gathers these patterns: the current build folder, the previous save build numbers,
 * folders modified after the setSaveDays cutoff, the number stored in buildDir/build.number, and
 * the user's excludes. It then passes them to FileHelper.purgetree through a FileFilter with
 * inclusion turned off. Build folders are recognized by a trailing ".N" build number.
 */
package com.quanotro.build.anttask;

import com.quanotro.build.internal.util.FileFilter;
import com.quanotro.build.internal.util.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.PatternSet;

public class PurgeBuildTask extends CustomTask {

	/**
	 * Accepts directories only, so the date check in run looks at child folders and skips plain
	 * files.
	 */
	public static final FilenameFilter FILTER = new FilenameFilter() {
		public boolean accept(final File dir, final String name) {
			return new File(dir, name).isDirectory();
		}
	};
    public static final String WILL_NOT_BE_PURGED_BUILD_FOLDER = "Will not be purged build folder: ";
    
    /**
     * Sets how many build numbers before the current one are kept. A value of 0 or less keeps none
     * of them and also skips reading build.number.
     */
    private int save = 5;
	private String buildDir = null;
	private String dir = null;
	protected boolean useDefaultExcludes = true;
    protected PatternSet patternSet = new PatternSet();
    /**
     * Stays 0 unless setSaveDays is called, and 0 turns off the date check in run.
     */
    private long criticalDate;

	public void setSave(final int save) {
		this.save = save;
	}

    /**
     * Save builds for last N days
     * @param days N
     */
    public void setSaveDays(final int days) {
        // The cutoff is taken from the clock when Ant sets the attribute, so days 7 keeps folders
        // modified within the seven days before that moment.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DATE, -1 * days);
        criticalDate = calendar.getTimeInMillis();
    }

	public void setBuildDir(final String buildDir) {
		this.buildDir = buildDir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

    /**
     * Exclude from purge the folders
     */
    public PatternSet.NameEntry createExclude() {
      return patternSet.createExclude();
    }

    public void setExcludes(String excludes) {
	    patternSet.setExcludes(excludes);
    }

    public void setDefaultexcludes(boolean useDefaultExcludes) {
      this.useDefaultExcludes = useDefaultExcludes;
    }

    protected void run() throws BuildException {

        System.out.println("Purging directories under: " + buildDir);
        System.out.println("saving last " + save + " builds");

        if (criticalDate > 0) {
            System.out.println("saving build after " + new Date(criticalDate));
        }

        // dir must end in ".N" with a numeric N; otherwise getBuildNumber throws
        // NumberFormatException and nothing is purged.
        int buildNumber = getBuildNumber(dir);
        List<String> list = new ArrayList<String>();
        list.add(dir);
        System.out.println("Will not be purged current build folder: " + dir);

        // For dir "app.42" and save 3, this keeps "*.41", "*.40" and "*.39". Numbers below 1 are
        // skipped, so build 2 keeps only "*.1".
        for (int i = 1; i <= save; i++) {
            if (buildNumber - i > 0) {
                String currentDir = "*." + (buildNumber - i);
                System.out.println(WILL_NOT_BE_PURGED_BUILD_FOLDER + currentDir);
                list.add(currentDir);
            }
        }

        if (criticalDate > 0) {
            System.out.println("All builds before " + new Date(criticalDate) + " will be purged");
            File root = new File(buildDir);
            File[] children = root.listFiles(FILTER);
            if (children != null) {
                for (File child : children) {
                    // A newer folder is kept by its exact name. An older one gets no pattern and
                    // is purged unless another pattern matches it.
                    if (criticalDate < child.lastModified()) {
                        System.out.println(WILL_NOT_BE_PURGED_BUILD_FOLDER + child.getName());
                        list.add(child.getName());
                    } else {
                        System.out.println(child.getName() + " was build on " + new Date(child.lastModified()) + " and will be purged");
                    }
                }
            }
        }

        if (save > 0) {
            int previousBuildNumber = getPreviousBuildNumber();
            if (previousBuildNumber > 0) {
                String pattern = "*." + previousBuildNumber;
                list.add(pattern);
                System.out.println(WILL_NOT_BE_PURGED_BUILD_FOLDER + pattern);
            }
        }

        String[] patterns = patternSet.getExcludePatterns(getProject());
        if (patterns != null) {
            for (String pattern : patterns) {
                System.out.println("Will not be purged folder pattern: " + pattern);
                list.add(pattern);
            }
        }

        String[] excludePatterns = list.toArray(new String[list.size()]);
        FileHelper.getDefault().purgetree(buildDir, new FileFilter(excludePatterns).setInclusion(false));
	}

    private int getPreviousBuildNumber() {

		FileInputStream inputStream = null;
		System.out.println("Trying to get previous build number");

        // Reads the build.number property from buildDir/build.number. A missing file, a missing
        // key, a read error or a non-numeric value all give 0, which run treats as no previous
        // build.
        File buildNumberFile = new File(buildDir + File.separatorChar + "build.number");
        if (buildNumberFile.exists()) {
            Properties properties = new Properties();
            try {

                inputStream = new FileInputStream(buildNumberFile);
                properties.load(inputStream);
                String property = properties.getProperty("build.number", "0");
                int prevBuildNumber = Integer.parseInt(property);
                System.out.println("Previous build number is " + prevBuildNumber);
                return prevBuildNumber;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

		return 0;
	}

	private static int getBuildNumber(final String dir) {
		// Parses the text after the last dot, so "app.42" gives 42; when there is no dot, the
		// whole string is parsed.
		return new Integer(dir.substring(dir.lastIndexOf(".") + 1));
	}

}
