/*
 * Reports the running platform from the os.name, os.arch and os.version system properties, which
 * are read and lower-cased once when the class loads. Every query goes through isOs, which
 * requires all non-null criteria to match at once. The shell and environment helpers pick command
 * prefixes from the resulting family.
 */
package com.quanotro.build.internal.util;

import java.util.Locale;

public class OsHelper {

  /**
   * Locale.US keeps the lower-casing independent of the default locale.
   */
  private static final String osName = System.getProperty("os.name").toLowerCase(Locale.US);
  private static final String osArch = System.getProperty("os.arch").toLowerCase(Locale.US);
  private static final String osVersion = System.getProperty("os.version").toLowerCase(Locale.US);

  /**
   * Static fields initialize in declaration order, so this must stay below osName; the windows
   * check reads only osName, while pathSep is not yet set at this point.
   */
  public static final String scriptExt = (isFamily("windows") ? "bat" : "sh");

  public static final String pathSep = System.getProperty("path.separator");

  public static String getName() {
    return osName;
  }
  
  public static String getArch() {
    return osArch;
  }
  
  public static String getVersion() {
    return osVersion;
  }
  
  public static boolean isWindows() {
    return isFamily("windows");
  }
  
  public static boolean isAIX() {
    // The name comparison ignores case, so "AIX" matches the lower-cased property.
    return isOs("unix", "AIX", null, null);
  }
  
  public static boolean isSolaris() {
    return isOs("unix", "SunOS", null, null);
  }
  
  public static boolean isHPUX() {
    return isOs("unix", "HP-UX", null, null);
  }
  
  public static boolean isLinux() {
    return isOs("unix", "Linux", null, null);
  }

  public static boolean isFamily (String family) {
    return isOs(family, null, null, null);
  }
  
  public static boolean isName(String name) {
    return isOs(null, name, null, null);
  }
    
  public static boolean isArch(String arch) {
    return isOs(null, null, arch, null);
  }
  
  public static boolean isVersion(String version) {
    return isOs(null, null, null, version);
  }

  /**
   * Returns the prefix for running a command through a shell: cmd /c, or command.com /c for the
   * win9x family, /usr/bin/env on unix, and an empty array elsewhere.
   */
  public static String[] getCmdShell() {
    if(isFamily("windows")) {
      if(!isFamily("win9x"))
        return new String[] {"cmd", "/c"};
      else
        return new String[] {"command.com", "/c"};
    }
    else if (isFamily("unix")) {
      return new String[] {"/usr/bin/env"}; 
    }
    
    return new String[0];
  }
  
  public static String[] getCmdEnv() {
    if(isFamily("windows")) {
      if(!isFamily("win9x"))
        return new String[] {"cmd", "/c", "set"};
      else
        return new String[] {"command.com", "/c", "set"};
    }
    else if (isName("sunos") || isFamily("unix")) {
      return new String[] {"/usr/bin/env"}; 
    }
    
    return new String[0];
  }

  /**
   * Returns false when every criterion is null; otherwise each given criterion must hold. An
   * unknown family name throws a RuntimeException rather than returning false.
   */
  private static boolean isOs(String family, String name, String arch, String version) {
    boolean result = false;
    if((family != null) || (name != null) || (arch != null) || (version != null)) {
      boolean isFamily = true;
      boolean isName = true;
      boolean isArch = true;
      boolean isVersion = true;
      if(family != null) {
        if(family.equalsIgnoreCase("windows")) {
          isFamily = osName.indexOf("windows") > -1;
        } else if(family.equalsIgnoreCase("unix")) {
          // Any platform whose path separator is ':' counts as unix.
          isFamily = pathSep.equals(":");
        } else if (family.equalsIgnoreCase("win9x")) {
          // any windows os that is not nt-based is treated as win9x
          isFamily = isFamily("windows")
              && osName.indexOf("nt") < 0
              && osName.indexOf("2000") < 0
              && osName.indexOf("2003") < 0
              && osName.indexOf("xp") < 0;
        } else {
          throw new RuntimeException("Cannot determine os family \"" + family + "\"");
        }
      }
      if(name != null){
          // Name, arch and version need an exact match ignoring case, unlike the substring test
          // for the windows family.
          isName = name.equalsIgnoreCase(osName);
      }
      if(arch != null) {
          isArch = arch.equalsIgnoreCase(osArch);
      }
      if(version != null) {
          isVersion = version.equalsIgnoreCase(osVersion);
      }
      result = (isFamily && isName && isArch && isVersion);
    }
    return result;
  }
}
