/*
 * Gives build code a shared helper for filesystem chores. It lists directory trees as full or
 * relative paths, copies trees either mirrored or flattened, deletes or purges trees, and reads or
 * rewrites text files line by line. Listing, copying and deleting each walk a directory by
 * handling its plain files first and then recursing into subdirectories, passing any
 * FilenameFilter down to every level. Single-file copies go through one stream copy that stamps
 * the source's modification time on the target, which the timestamp comparison later relies on.
 * Text writers end in close, which turns a silent PrintWriter failure into an IOException.
 */
package com.quanotro.build.internal.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * <p>
 * <code>FileHelper</code> contains methods for content manipulation.
 * 
 */
public class FileHelper {

  /**
   * Created lazily by getDefault; the class keeps no other state, so every method behaves the same
   * on any instance.
   */
  private static FileHelper instance = null;
  
  private FileHelper() {
  }
  
  public static FileHelper getDefault() {
    instance = (instance == null) ? new FileHelper() : instance;
    
    return instance;
  }
  
  /**
   * Defaults: no filter, recursive, plain files only.
   */
  public String [] files(String path) {
    return files(path, null, true, false);
  }
  
  public String [] files(String path, FilenameFilter filter) {
    return files(path, filter, true, false);
  }
  
  public String [] files(String path, boolean recursive) {
    return files(path, null, recursive, false);
  }
  
  public String [] files(String path, boolean recursive, boolean includeDir) {
    return files(path, null, recursive, includeDir);
  }
  
  /**
   * Returns full paths built by joining path and entry name, files of this directory first, then
   * those of each subdirectory, each directory's entries in name order. Throws RuntimeException
   * when path is not a readable directory.
   */
  public String [] files(String path, FilenameFilter filter, boolean recursive, boolean includeDir) {
    
    File sFile = new File(path);
    
    List result = new ArrayList();
    
    // The unfiltered listing serves two roles. A null here means path is missing or not a
    // directory, and it drives recursion, so subdirectories are descended even when the filter
    // rejects their names.
    String [] dirList = sFile.list();
    if(dirList == null)
      throw new RuntimeException("The path: " + path + " does not denote a directory.");
    // The filter only decides which entries of this directory are reported.
    String [] fileList = (filter == null ? dirList : sFile.list(filter));
    // Sorting both arrays at every level gives the name order within each directory.
    Arrays.sort(dirList);
    Arrays.sort(fileList);
    
    for(int i=0; i<fileList.length; i++) {
      
      String file = fileList[i];
      if(File.separatorChar != '/') {
        file = file.replace('/', File.separatorChar);
      }
      
      String full = path + File.separator + file;
      
      File found = new File(full);
      // Directories among the filtered entries are reported only with includeDir, so a
      // non-recursive call with includeDir lists subdirectories but not their contents.
      if(found.exists() && (found.isFile() || (includeDir))) {
        result.add(full.trim());
      }
      
    }
    
    if(recursive) {
      for(int j=0; j<dirList.length; j++) {
          File dir = new File(path + File.separator + dirList[j]);
          if(dir.exists() && dir.isDirectory()) {
            
            // The recursive call passes the joined path, so results keep the caller's prefix;
            // files("src") with src/a/x.txt yields "src" + separator + "a" + separator + "x.txt".
            String [] files = files(path + File.separator + dirList[j], filter, recursive, includeDir);
            for(int i=0; i<files.length; i++) {
              result.add(files[i].trim());
            }
            
          }
          
      }
    }
    
    // An empty directory yields an empty array, not null.
    return (String [])result.toArray(new String[result.size()]);
    
  }
  
  public Hashtable relatives(String path) {
    return relatives(path, null, true, false);
  }
  
  public Hashtable relatives(String path, FilenameFilter filter) {
    return relatives(path, filter, true, false);
  }
  
  public Hashtable relatives(String path, boolean recursive) {
    return relatives(path, null, recursive, false);
  }
  
  public Hashtable relatives(String path, boolean recursive, boolean includeDir) {
    return relatives(path, null, recursive, includeDir);
  }
  
  /**
   * Maps each full path from files to the part after path and one separator, with backslashes
   * turned into '/'. For example, path "build" and entry "build\lib\a.jar" give the value
   * "lib/a.jar".
   */
  public Hashtable relatives(String path, FilenameFilter filter, boolean recursive, boolean includeDir) {
    Hashtable result = new Hashtable();
    String [] files = files(path, filter, recursive, includeDir);
    
    for(int i=0; i<files.length; i++) {
      String file = files[i];
      String relative = file;
      // For entries built by files this match is at 0, and the +1 skips the separator that files
      // inserted after path; with no match the full path is kept as the value.
      int pos = file.indexOf(path);
      if(pos != -1) {
        relative = file.substring(pos + path.length() + 1);
      }
      
      result.put(file.trim(), relative.replace('\\', '/').trim());
    }
    
    return result;
    
  }
  
  /**
   * Null and empty are returned unchanged, so an empty relativeDir in addRelativePath leaves aPath
   * as it is.
   */
  public String addFileSepIfNecessary(String path) {
    if(path != null && !path.equals("")) {
      return path.endsWith(File.separator) ? path : (path + File.separator);
    } else
      return path;
  }
  
  /**
   * Strips every trailing separator by recursion, and on platforms whose separator isn't '/' also
   * strips trailing '/' characters: "a//" becomes "a", and "/" becomes an empty string.
   */
  private String removeFileSepIfNecessary(String path) {
    if(path != null && !path.equals("")) {
      
      if(path.endsWith(File.separator)) {
        path = path.substring(0, path.lastIndexOf(File.separator));
        return removeFileSepIfNecessary(path);
      } else if(!File.separator.equals("/") && path.endsWith("/")) {
        path = path.substring(0, path.lastIndexOf("/"));
        return removeFileSepIfNecessary(path);
      } else
        return path;
    } else
      return path;
  }
  
  /**
   * Joins relativeDir and aPath with exactly one separator; nothing is made absolute or
   * normalized.
   */
  public String addRelativePath(String aPath, String relativeDir) {
    return addFileSepIfNecessary(relativeDir) + aPath;
  }
  
  public String getRelative(File aPath, String relativeDir) {
    return getRelative(aPath.toString(), relativeDir);
  }
  
  public String getRelative(String aPath, String relativeDir) {
    
    try {
	       
    // Both sides are trimmed, given a trailing separator and converted to '/', so the prefix test
    // works with mixed separators and ignores case. For example, "C:\proj\src" against "c:/proj"
    // becomes "C:/proj/src/" minus "c:/proj/", which gives "src".
    String path = addFileSepIfNecessary(aPath.trim()).replace('\\', '/');
    String relPath = addFileSepIfNecessary(relativeDir.trim()).replace('\\', '/');
    
    // Equal paths give an empty string; a path outside relativeDir comes back whole, with '/'
    // separators and no trailing separator.
    if(path.equalsIgnoreCase(relPath)) { // the current dir
        path = "";
    } else if(path.toLowerCase().startsWith(relPath.toLowerCase())) { // it's a child dir
        path = path.substring(relPath.length());
    }
    
    return removeFileSepIfNecessary(path);
    
    } catch(Exception e) {
      // Any failure, such as a null relativeDir, falls back to aPath with its trailing separators
      // removed; a null aPath gives null.
      return removeFileSepIfNecessary(aPath);
    }
  }
                                                                  
  public void xcopy(String srcPath, String destPath) throws FileNotFoundException, IOException {
    xcopy(srcPath, destPath, null);
  }
  
  public void xcopy(String srcPath, String destPath, FilenameFilter filter) throws FileNotFoundException, IOException {
    xcopy(new File(srcPath), new File(destPath), filter);
  }
  
  public void xcopy(File sFile, File dFile) throws FileNotFoundException, IOException {
    xcopy(sFile, dFile, null);
  }
  
  /**
   * Mirrors sFile into dFile: it copies this level's files, then recurses into each subdirectory
   * under the same name. A subdirectory is copied only if its own name passes the filter. dFile is
   * created before the source is checked, so a non-directory source still leaves dFile behind when
   * the RuntimeException is thrown.
   */
  public void xcopy(File sFile, File dFile, FilenameFilter filter) throws FileNotFoundException, IOException {
    
    String dPath = dFile.getAbsolutePath();
    dFile.mkdirs();
    
    String [] files = (filter == null ? sFile.list() : sFile.list(filter));
    if(files == null)
      throw new RuntimeException("The path: " + sFile.getAbsolutePath() + " does not denote a directory.");
    
    List dirList = new ArrayList();
    
    for(int i=0; i<files.length; i++) {
      
      String n = files[i];
      if(File.separatorChar != '/') {
        n = n.replace('/', File.separatorChar);
      }
      
      // handle file
      File src = new File(sFile.getAbsolutePath()+File.separator+n);
      if(src.exists() && (src.isFile())) {
        // copy overwrites an existing target and carries over the source timestamp.
        copy(src, new File(dFile.getAbsolutePath()+File.separator+n));
      }
      
      // add subfolder name to list
      if(src.exists() && src.isDirectory()) {
        dirList.add(src);
      }
    }
    
    // Subdirectories are handled only after every file of this level has been copied.
    Iterator dirs = dirList.iterator();
    while(dirs.hasNext()) {
      File dir = (File)dirs.next();
      xcopy(dir.getAbsolutePath(), dPath+File.separator + dir.getName(), filter);
    }
    
  }
  
  public void dcopy(String srcPath, String destPath) throws FileNotFoundException, IOException {
    dcopy(srcPath, destPath, false, null);    
  }
  
  public void dcopy(String srcPath, String destPath, boolean srcRecursive) throws FileNotFoundException, IOException {
    dcopy(srcPath, destPath, srcRecursive, null);    
  }
  
  /**
   * Unlike xcopy, this flattens: files from every visited subdirectory go straight into destPath,
   * so same-named files from different levels overwrite each other in visit order. A missing or
   * non-directory source does nothing beyond creating destPath.
   */
  public void dcopy(String srcPath, String destPath, boolean srcRecursive, FilenameFilter filter) throws FileNotFoundException, IOException {
    
    File dFile = new File(destPath);
    dFile.mkdirs();
    
    File sFile = new File(srcPath);
    if(sFile.isDirectory() && sFile.exists()) {
    
      String [] files = (filter == null ? sFile.list() : sFile.list(filter));
    
      List dirList = new ArrayList();
    
      for(int i=0; i<files.length; i++) {
      
        String n = files[i];
        if(File.separatorChar != '/') {
          n = n.replace('/', File.separatorChar);
        }
      
        // handle file
        File src = new File(srcPath+File.separator+n);
        if(src.exists() && (src.isFile())) {
          copy(src, new File(destPath+File.separator+n));
        }
      
        // add subfolder name to list
        if(src.exists() && src.isDirectory()) {
          dirList.add(src);
        }
      }
      
      // Without srcRecursive, only the top-level files are copied.
      if(srcRecursive) {
        Iterator dirs = dirList.iterator();
        while(dirs.hasNext()) {
          File dir = (File)dirs.next();
          dcopy(dir.getAbsolutePath(), destPath, srcRecursive, filter);
        }
      }
      
    }
    
  }
  
  public boolean copyIfDifferent(String srcFile, String destFile) throws FileNotFoundException, IOException {
    return copyIfDifferent(new File(srcFile), new File(destFile));
  }
  
  /**
   * Copies and returns true when destFile is missing or its timestamp differs in either direction;
   * contents are never compared. Because copy stamps the source time on the target, a second call
   * right after the first returns false.
   */
  public boolean copyIfDifferent(File srcFile, File destFile) throws FileNotFoundException, IOException {
    int c = 1;
    c = compareByTimeStamp(srcFile, destFile);
    if(c != 0) {
      copy(srcFile, destFile);
      return true;
    } else
      return false;
  }
  
  public void copy(String srcFile, String destFile) throws FileNotFoundException, IOException {
    copy(new File(srcFile), new File(destFile));
  }

  
  public void copy(File srcFile, File destFile) throws FileNotFoundException, IOException {
    try (FileInputStream in = new FileInputStream(srcFile)) {
      copy(in, destFile);
    }
    // Runs only after copy(InputStream, File) has closed the output, so no later write moves the
    // timestamp; compareByTimeStamp relies on this to report 0.
    destFile.setLastModified(srcFile.lastModified());
  }
  
  /**
   * Creates missing parent directories and truncates an existing destFile. The caller keeps
   * ownership of in, which is read to its end but not closed.
   */
  protected void copy(InputStream in, File destFile) throws FileNotFoundException, IOException {
    
    (destFile.getParentFile()).mkdirs();
    
    try (FileOutputStream out = new FileOutputStream(destFile)) {
    
      byte [] buffer = new byte[4096];
    
      int bytesRead = in.read(buffer);
      while(bytesRead != -1) {
        // Only the count returned by each read is written, so a final partial chunk adds no stale
        // buffer bytes.
        out.write(buffer, 0, bytesRead);
        bytesRead = in.read(buffer);
      }
    
      out.flush();
    }
    
  }
  
  public boolean compare(String file, String otherFile) throws FileNotFoundException, IOException {
    return compare(new File(file), new File(otherFile));
  }
  
  public boolean compare(File file, File otherFile) throws FileNotFoundException, IOException {
    try (FileInputStream in = new FileInputStream(file); FileInputStream otherIn = new FileInputStream(otherFile)) {
      return compare(in, otherIn);
    }
  }
  
  /**
   * Reads both streams in 4096-byte chunks and compares them pair by pair; a pair of reads that
   * return different counts counts as a difference. The streams are not closed here.
   */
  public boolean compare(FileInputStream in, FileInputStream otherIn) throws FileNotFoundException, IOException {
    
    byte [] buffer = new byte[4096];
    byte [] otherBuffer = new byte[4096];
    
    int bytesRead = in.read(buffer);
    int otherBytesRead = otherIn.read(otherBuffer);
    
    while((bytesRead != -1) && (otherBytesRead != -1)) {
      
      if(bytesRead != otherBytesRead) {
        return false;
      }
      
      for(int i=0; i<bytesRead; i++) {
        byte firstByte = buffer[i]; 
        byte secondByte = otherBuffer[i];
        if(firstByte != secondByte) {
          return false;
        }
      }
      
      bytesRead = in.read(buffer);
      otherBytesRead = otherIn.read(otherBuffer);
    }
    
    // Reached when either stream ends; the result is true only if both ended on the same read, as
    // two empty files do when both return -1 at once.
    return bytesRead == otherBytesRead;
    
  }
  
  /**
   * Returns -1 when destFile is missing, 1 when both exist with different modification times
   * whichever is newer, and 0 when the times match; only a missing srcFile throws.
   */
  public int compareByTimeStamp(File srcFile, File destFile) throws FileNotFoundException {

    if(!srcFile.exists()) {
      throw new FileNotFoundException(srcFile.getName() + " does not exist.");
    }
    
    if(!destFile.exists()) {
      return -1;
    } else if(srcFile.lastModified() != destFile.lastModified()) {
      return 1;
    } else {
      return 0;
    }
    
  }
  
  
  /**
   * Goes through xcopy, so existing files in backup are overwritten and extra files there are
   * kept.
   */
  public void backup(String src, String backup) throws FileNotFoundException, IOException {
    xcopy(new File(src), new File(backup));
  }
  
  public void backup(File src, File backup) throws FileNotFoundException, IOException {
    xcopy(src, backup);
  }
  
  public void delete(String file) throws FileNotFoundException, IOException {
    delete(new File(file), null);
  }
  
  public void delete(String file, String backup) throws FileNotFoundException, IOException {
    delete(new File(file), new File(backup));
  }
  
  public void delete(File file) throws FileNotFoundException, IOException {
    delete(file, null);
  }
  
  /**
   * A null or missing file is ignored. A plain file's backup is deleted and rewritten by copy. A
   * directory is merged into backup by xcopy before deltree removes it. Without a backup, nothing
   * is kept.
   */
  public void delete(File file, File backup) throws FileNotFoundException, IOException {
    
    if(file != null && file.exists()) {
      
      if(file.isFile()) {
      
        if(backup != null) {
          if(backup.exists())
            backup.delete();
          copy(file, backup);
        }
      
        file.delete();
      
      } else {
      
        if(backup != null) {
          backup(file, backup);
        }
      
        deltree(file);
      
      }
    }
    
  }
  
  public void deltree(String file) {
    deltree(new File(file), true, null, true);
  }
  
  public void deltree(String file, FilenameFilter filter) {
    deltree(new File(file), true, filter, true);
  }
  
  public void deltree(String file, boolean xdeleteFirst, FilenameFilter filter) {
    deltree(new File(file), xdeleteFirst, filter, true);
  }
  
  protected void deltree(File file, boolean xdeleteFirst) {
    deltree(file, xdeleteFirst, null, true);
  }

  protected void deltree(File file) {
    deltree(file, true, null, true);
  }
  
  /**
   * Empties the tree but keeps the root directory itself.
   */
  public void purgetree(String file) {
    deltree(new File(file), true, null, false);
  }
  
  public void purgetree(String file, FilenameFilter filter) {
    deltree(new File(file), true, filter, false);
  }
  
  public void purgetree(String file, boolean xdeleteFirst, FilenameFilter filter) {
    deltree(new File(file), xdeleteFirst, filter, false);
  }
  
  protected void purgetree(File file, boolean xdeleteFirst) {
    deltree(file, xdeleteFirst, null, false);
  }

  protected void purgetree(File file) {
    deltree(file, true, null, false);
  }
  
  /**
   * With xdeleteFirst, xdelete first removes the plain files of the whole tree, so the root must
   * be a directory or absent, because xdelete throws for a plain file. Each listed entry is then
   * removed through the String overload with xdeleteFirst off and deleteRoot on. This recurses
   * depth first, so a directory is emptied before its own delete.
   */
  protected void deltree(File file, boolean xdeleteFirst, FilenameFilter filter, boolean deleteRoot) {
    
    if(xdeleteFirst) {
      xdelete(file, filter);
    }
    
    if(file.exists()) {
      
      String [] files = (filter == null ? file.list() : file.list(filter));
      
      if(files != null && files.length != 0) {
      
        String dPath = file.getAbsolutePath();
        List dirList = new ArrayList();
      
        for(int i=0; i<files.length; i++) {
        
          String n = files[i];
          if(File.separatorChar != '/') {
            n = n.replace('/', File.separatorChar);
          }
        
          // A child that is a plain file has no listing, so the nested call simply prints its name
          // and deletes it.
          deltree(dPath + File.separator + n, false, filter);
        }
      }
      
      // File.delete fails on a non-empty directory, so a directory still holding entries the
      // filter skipped stays in place.
      if(deleteRoot) {
        System.out.println("Deleting " + file.getName() + " ...");
        file.delete();
      }
    }
    
  }
  
  public void xdelete(String file) {
    xdelete(new File(file), null);
  }
  
  /**
   * Deletes only plain files, at this level and in every subdirectory whose name passes the
   * filter; directories stay. A missing file returns quietly, while an existing plain file throws
   * because it has no listing.
   */
  public void xdelete(File file, FilenameFilter filter) {
    
    if(!file.exists()) {
      return;
    }
    
    String dPath = file.getAbsolutePath();
        
    String [] files = (filter == null ? file.list() : file.list(filter)); 
    if(files == null) {
      throw new RuntimeException("The path: " + dPath + " does not denote a directory.");
    }
    
    List dirList = new ArrayList();
    
    for(int i=0; i<files.length; i++) {
      
      String n = files[i];
      if(File.separatorChar != '/') {
        n = n.replace('/', File.separatorChar);
      }
      
      // handle file
      File del = new File(dPath + File.separator + n);
      if(del.exists() && del.isFile())
        del.delete();
        
      // add subfolder names to list
      if(del.exists() && del.isDirectory()) {
        dirList.add(del);
      }
    }
    
    Iterator dirs = dirList.iterator();
    while(dirs.hasNext()) {
      File dir = (File)dirs.next();
      xdelete(dir, filter);
    }
    
  }

  
  public File create(String destFile, Vector content) throws IOException {
    // Elements must be Strings; toArray into a String array throws ArrayStoreException otherwise.
    return create(destFile, (String [])content.toArray(new String[content.size()]));
  }
  
  public File create(String destFile, List content) throws IOException {
    return create(destFile, (String [])content.toArray(new String[content.size()]));
  }
  
  /**
   * Overwrites destFile with one line per element, using the platform line separator and default
   * charset, after creating missing parent directories. A null element is written as the text
   * null.
   */
  public File create(String destFile, String [] content) throws IOException {
  
    File dFile = new File(destFile);
    
    String dDir = dFile.getParent();
    if(dDir != null) {
      File dirFile = new File(dDir);
      if(!dirFile.exists()) {
        dirFile.mkdirs();
      }
    }
    
    FileWriter fileWriter = new FileWriter(dFile);
    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
    PrintWriter printWriter = new PrintWriter(bufferedWriter);
    
    for(int i=0; i<content.length; i++) {
      
      String line = content[i];
      printWriter.println(line);
    }
    
    bufferedWriter.flush();
    
    close(printWriter, dFile);
    
    return dFile;
  
  }


  public void append(String srcFile, Vector append) throws FileNotFoundException, IOException {
    append(new File(srcFile), append);
  }
  
  /**
   * Rewrites the whole file: it reads all lines, deletes the file, writes the lines back and then
   * each element of append. readLine drops the original terminators, so afterwards every line,
   * including the last, ends with the platform separator. A missing or non-regular file is left
   * alone and nothing is thrown.
   */
  public void append(File sFile, Vector append) throws FileNotFoundException, IOException {
    
    if(sFile == null || !sFile.exists() || !sFile.isFile())
      return;
    
    String [] content = read(sFile);
    
    sFile.delete();
    
    FileWriter fileWriter = new FileWriter(sFile);
    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
    PrintWriter printWriter = new PrintWriter(bufferedWriter);
    
    if(content.length > 0) { // file has content
      
      for(int i=0; i<content.length; i++) {
        
        String line = content[i];
        printWriter.println(line);
      }
      
      printWriter.flush();
    }
    
    if(append != null && append.size() > 0) { // append contains content
      
      Enumeration lines = append.elements();
      while(lines.hasMoreElements()) {
        
        // Elements must be Strings, or this cast throws.
        String line = (String)lines.nextElement();
        printWriter.println(line);
      }
  
      printWriter.flush();
    }
    
    close(printWriter, sFile);
    
  }
  

  public void replace(String srcFile, String destFile, HashMap replace) throws FileNotFoundException, IOException {
    replace(new File(srcFile), new File(destFile), replace);
  }
  
  public void replace(String srcFile, File dFile, HashMap replace) throws FileNotFoundException, IOException {
    File sFile = new File(srcFile);
    replace(sFile, dFile, replace);
  }

  
  public void replace(File sFile, String destFile, HashMap replace) throws FileNotFoundException, IOException {
    File dFile = new File(destFile);
    replace(sFile, dFile, replace);
  }
  
  public void replace(File sFile, File dFile, HashMap replace) throws FileNotFoundException, IOException {
    
    // The stream is closed when the reader in the InputStream overload closes.
    FileInputStream inStream = new FileInputStream(sFile);
    replace(inStream, dFile, replace);
    
  }
  
  public void replace(InputStream inStream, String destFile, HashMap replace) throws FileNotFoundException, IOException {
    File dFile = new File(destFile);
    replace(inStream, dFile, replace);
  }
  
  /**
   * In each line, every key is replaced by its value in the map's iteration order, so when one
   * key's value contains another key the result depends on that order. Reads with the platform
   * default charset and ends each written line with the platform separator.
   */
  public void replace(InputStream inStream, File dFile, HashMap replace) throws FileNotFoundException, IOException {
  
    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inStream));
        PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(dFile)))) {
    
      String line = bufferedReader.readLine();
      while(line != null) {
      
        Iterator keys = replace.keySet().iterator();
        while(keys.hasNext()) {
          String key = (String)keys.next();
          String value = (String)replace.get(key);
          line = StringHelper.getDefault().replace(line, key, value);
        }
      
        printWriter.println(line);
        line = bufferedReader.readLine();
      }
    
      // close reads checkError before the writer closes; the second close by try-with-resources
      // has no effect on an already closed PrintWriter.
      close(printWriter, dFile);
    }
  
  }

  
  public void prepare(String file, HashMap entries, boolean batch) throws FileNotFoundException, IOException {
    prepare(new File(file), entries, batch);
  }
  
  /**
   * Updates key=value settings in place; a line is a setting for a key when the key text appears
   * before the line's first '='. For example, key "PATH" with value "/bin" turns "set PATH=/usr"
   * into "set PATH=/bin". Keys with no such line are inserted at the top as "set key=value" when
   * batch is set, else as "key=value".
   */
  public void prepare(File file, HashMap entries, boolean batch) throws FileNotFoundException, IOException {
  
    String [] content = read(file);
    List newContent = new ArrayList();
    
    if(content != null) {
      
      boolean isNecessary = false;
      for(int i=0; i<content.length; i++) {
        String line = content[i];
        Iterator keys = entries.keySet().iterator();
        while(keys.hasNext()) {
          String key = (String)keys.next();
          if(key != null) {
            int keyIndex = line.indexOf(key); 
            // A line without '=' gives -1, which no key index is below, so it never matches.
            int equalIndex = line.indexOf("=");
            if(keyIndex != -1 && keyIndex < equalIndex) {
              String setting = line.substring(equalIndex + 1);
              String value = (String)entries.get(key);
              if(!setting.equals(value)) {
                line = line.substring(0, equalIndex + 1) + value;
                isNecessary = true;
              }
            }
          } 
        }
        newContent.add(line);
      }
      
      Iterator keys = entries.keySet().iterator();
      while(keys.hasNext()) {
        String key = (String)keys.next();
        boolean found = false;
        if(key != null) {
          Iterator i = newContent.iterator();
          while(i.hasNext()) {
            String line = (String)i.next();
            if(line != null) {
              int keyIndex = line.indexOf(key);
              int equalIndex = line.indexOf("=");
              if(keyIndex != -1 && keyIndex < equalIndex) {
                found = true;
              }
            }
          }
        }
        if(!found) {
          // Inserting at index 0 puts each missing key above those added before it, in map
          // iteration order.
          if(batch)
            newContent.add(0, "set " + key + "=" + entries.get(key));
          else
            newContent.add(0, key + "=" + entries.get(key));
          isNecessary = true;
        }
      }
      
      // The file is rewritten only when a value changed or a key was added, so an unchanged file
      // keeps its content and timestamp.
      if(isNecessary) {
        FileWriter fileWriter = new FileWriter(file);
        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        PrintWriter printWriter = new PrintWriter(bufferedWriter);
        String [] strings = (String [])newContent.toArray(new String[newContent.size()]);
        for(int i=0; i<strings.length; i++) {
          String line = strings[i];
          printWriter.println(line);
        }
        
        bufferedWriter.flush();
        
        close(printWriter, file);
      }
      
    }
    
  }
  
  
  /**
   * Closes the writer; throws when a write to file failed, which checkError tells after flushing.
   */
  private void close(PrintWriter printWriter, File file) throws IOException {
    boolean failed = printWriter.checkError();
    printWriter.close();
    if(failed)
      throw new IOException("Cannot write " + file.getAbsolutePath() + ".");
  }
  
  public String [] read(String file) throws FileNotFoundException, IOException {
    return read(new File(file));
  }
  
  /**
   * Reads with the platform default charset; lines come without terminators, and an empty file
   * gives an empty array.
   */
  public String [] read(File file) throws FileNotFoundException, IOException {
    List result = new ArrayList();
    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
    
      String line = bufferedReader.readLine();
      while(line != null) {
        result.add(line);
        line = bufferedReader.readLine();
      }
    }
    return (String [])result.toArray(new String[result.size()]);
  }
  
  /**
   * An existing destination is deleted first, since a rename may fail when the target exists. The
   * move copies across file systems and throws when it fails.
   */
  public void rename(String src, String dest) throws FileNotFoundException, IOException {
    File sFile = new File(src);
    // A missing source makes the call do nothing; a directory destination is removed along with
    // its whole tree.
    if(sFile.exists()) {
      File dFile = new File(dest);
      if(dFile.exists())
        delete(dest);
      Files.move(sFile.toPath(), dFile.toPath());
    }
  }
  
}
