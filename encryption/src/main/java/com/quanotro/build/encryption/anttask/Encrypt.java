package com.quanotro.build.encryption.anttask;

import com.quanotro.build.anttask.CustomTask;
import com.quanotro.build.internal.util.encryption.EncryptedObject;
import com.quanotro.build.internal.util.encryption.EncryptionHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.security.Provider;
import java.security.Security;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.PatternSet;

/**
 * Ant task that encrypts every file matched under fromdir into todir, one output file per input,
 * with the extension replaced by ext.
 */
public class Encrypt extends CustomTask{

	/**
	 * needed to support sha1-twofish encryption algorithm 
	 */
	private static final String EXTRA_PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	/**
	 * password used to encrypt the files
	 */
	private static final String PASSWD = "ufo";
	/**
	 * Shared by encrypt and decrypt, so files written by this task can only be read back with the
	 * same characters.
	 */
	private static char[] passwordChars = PASSWD.toCharArray();

    /** 
     *  Whether or not to include default includes.
     */
    protected boolean           useDefaultIncludes = true;
            
    /** The set of includes (to be implictly or explicitly included) */
    protected PatternSet        patternSet         = new PatternSet();

	/** source directory */
	private String fromdir = null;

	/** output directory */
	private String todir = null;
	
	/** encrypting file extension */
	private String ext = null;
	
    
	/**
     * initializing provider for twofish encryption algorithm.
     */
    @SuppressWarnings("unchecked")
	private void initializeProvider(){
        // Registering the provider has to happen before EncryptionHelper asks for its PBE
        // algorithm, or getInstance finds no implementation.
        if(EXTRA_PROVIDER!=null){
            try{
                Class providerClass = Class.forName(EXTRA_PROVIDER);
                Provider prov = (Provider)providerClass.newInstance();
                Security.addProvider(prov);
            }catch (InstantiationException e) {
				e.printStackTrace();
				throw new BuildException(e);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				throw new BuildException(e);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				throw new BuildException(e);
			}
        }
    }

    /**
     * The provider is registered on every construction, so both encrypt and decrypt work on a
     * fresh instance.
     */
    public Encrypt() {
		initializeProvider();
	}
    
    public void setFromDir(String value){
		this.fromdir = value;
	}
	
	public void setToDir(String value){
		this.todir = value;
	}
	
	public void setExt(String value){
		this.ext = value;
	}
	
    /**
     *  Adds a name entry to the list of include patterns.
     *
     *@return  the new include entry.
     */
    public PatternSet.NameEntry createInclude() {
        return patternSet.createInclude();
    }
        
    /**
     *  Set the list of include patterns to use. All '/' and '\' characters
     *  are replaced by <code>File.separatorChar</code>. So the separator used
     *  need not match <code>File.separatorChar</code>. <p>
     *
     *  When a pattern ends with a '/' or '\', "**" is appended.
     *
     *@param  includes  A string containing the include pattern.
     */
    public void setIncludes(String includes) {
        patternSet.setIncludes(includes);
    }

    /**
     *  Adds a name entry to the list of exclude patterns.
     *
     *@return  the new exclude entry.
     */
    public PatternSet.NameEntry createExclude() {
        return patternSet.createExclude();
    }
        
    /**
     *  Set the list of patterns that should be excluded.
     *
     *@param  excludes  A string containing the exclude patterns.
     */
    public void setExcludes(String excludes) {
        patternSet.setExcludes(excludes);
    }
    
    /**
     *  Sets whether default includes should be used or not.
     *
     *@param  useDefaultIncludes  true when default includes should be used.
     */
    public void setDefaultincludes(boolean useDefaultIncludes) {
    	this.useDefaultIncludes = useDefaultIncludes;
	}

	@Override
	protected void run() throws BuildException {
		
		// ext is checked before the directories so a missing extension fails fast, without
		// touching the file system.
		if(ext == null){
			throw new BuildException("ext attribute must be specified.");
		}
		
		File dirFile = checkDir(fromdir,"dir");
		File todirFile = checkDir(todir,"todir");
		
		String[] patterns = patternSet.getIncludePatterns(getProject());
		DirectoryScanner ds = new DirectoryScanner();
		String[] includes = patternSet.getIncludePatterns(getProject());
		ds.setIncludes(includes);
		String[] excludes = patternSet.getExcludePatterns(getProject());
		ds.setExcludes(excludes);
		ds.setBasedir(dirFile);
		// Patterns match case-sensitively, so "*.SQL" does not pick up "a.sql".
		ds.setCaseSensitive(true);
		ds.scan();
		String[] files = ds.getIncludedFiles();
		
		if(patterns!=null){
			File fromfile ;
			File tofile;
			System.out.println("------------------------------------------------------------------");
			System.out.println("Directory : " + dirFile.getAbsolutePath());
			System.out.println("Encrypted file extension : " + ext);
			System.out.println("Number of files : " + files.length);
			System.out.println("------------------------------------------------------------------");
			
			for(int i=0; i< files.length; i++){
				// files[i] is relative to dirFile and may contain subdirectories.
				fromfile = new File(dirFile.getAbsolutePath() + File.separator + files[i]);
				// Only the base name is kept, so the output is flat: matched files with the same
				// name in different subdirectories map to one target, and the last one written
				// wins. A name without a dot is kept whole. For example, "a/b/proc.v1.sql" with ext
				// "plb" becomes todir/"proc.v1.plb".
				int dot = fromfile.getName().lastIndexOf(".");
				tofile = new File(todirFile.getAbsolutePath() + File.separator
						+ fromfile.getName().substring(0, dot == -1 ? fromfile.getName().length() : dot) + "." + ext);
				
				System.out.println("[" + (i + 1) + "] Encrypting " + fromfile.getName() + " ...");
				try {
					encrypt(fromfile, tofile);
				} catch (Exception e) {
					e.printStackTrace();
					// The first failing file stops the task. Files already written stay in todir.
					throw new BuildException(e.getMessage());
				}
			}
			
		}
	}
	
	/**
	 * Returns the directory only when the value is set, exists and is a directory. name is used
	 * only in the error text.
	 */
	private File checkDir(String dir, String name) throws BuildException {
		if (dir == null) {
			throw new BuildException(name + " attribute must be specified.");
		}
		File dirFile = new File(dir);
		if(!dirFile.exists()){
			throw new BuildException(dirFile.getAbsolutePath() + " does not exist.");
		}
		if(!dirFile.isDirectory()){
			throw new BuildException(dirFile.getAbsolutePath() + " is not a directory.");
		}
		return dirFile;
	}
    
	/**
	 * Writes a single serialized EncryptedObject whose list holds one encrypted chunk per 4096
	 * bytes of input. decrypt reads exactly this layout.
	 */
	public void encrypt(File fromfile, File tofile)
	throws Exception {

		List encrypted = EncryptionHelper.encrypt(fromfile,passwordChars);
		EncryptedObject eo = new EncryptedObject(encrypted);

		try (ObjectOutputStream oos = new ObjectOutputStream(
				new BufferedOutputStream(new FileOutputStream(tofile)))) {

			oos.writeObject(eo);
			oos.flush();
		}
	}

	public void decrypt(File fromfile, File tofile)
	throws Exception{

		try (FileInputStream fis = new FileInputStream(fromfile)) {
			// Only EncryptedObject and byte[] may be resolved from the stream. Any other class named
			// in the file is rejected before it is instantiated. The list container itself never
			// appears in the stream, because EncryptedObject writes only a count and its elements.
			ObjectInputStream ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!EncryptedObject.class.getName().equals(name)
							&& !byte[].class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected class in encrypted file");
					}
					return super.resolveClass(desc);
				}
			};

			EncryptedObject eo = (EncryptedObject)ois.readObject();
			List content = eo.getContent();
			// Chunks are decrypted in list order and appended, which restores the original byte order.
			EncryptionHelper.decrypt(content, passwordChars, tofile);

			ois.close();
		}
	}

	public static void main(String[] args)throws Exception{
		
		File file = new File("C:/Acme/mrm-597/resources/database/stored_procs/mssql", "mk_cmx_build_cmx_object.sql");
	    File encryptfile = new File("C:/Acme/mrm-597/resources/database/stored_procs/mssql", "mk_cmx_build_cmx_object.plb");
	    File decryptfile = new File("C:/Acme/mrm-597/resources/database/stored_procs/mssql", "mk_cmx_build_cmx_object.oql");
	    
	    Encrypt ef = new Encrypt();
	    ef.encrypt(file, encryptfile);
	    ef.decrypt(encryptfile, decryptfile);
	}
}
