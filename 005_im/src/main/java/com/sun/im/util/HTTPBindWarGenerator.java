package com.sun.im.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.PlatformUtil;

/**
 * This class generates the httpbind.war that has to be deployed
 * in the App Server Domain
 */
public class HTTPBindWarGenerator {
    //Files to be copied
    private String[] copyJars = {
        "imnet.jar", "imservice.jar", "log4j.jar"
    };
    
    //Files to be jar extracted
    private String[] unJarFiles = {
        "httpbind.jar"
    };
    
    //Files whose tokens are to replaced
    private String[] tokenReplaceSrcFiles = {
        "web.xml.template", "sun-web.xml.template"
    };
    
    //Destination files into which file with tokens replaced
    private String[] tokenReplaceDestFiles = {
        "web.xml", "sun-web.xml"
    };
    
    /**
     * Token name to value. It is filled by generateSubstitutions, which must run before
     * replaceTokens.
     */
    private Map substitutions = new HashMap();
    
    private String configFile, contextRoot;
    
    /**
     * Read once per instance from a system property. Any case of "true" turns it on.
     */
    private boolean verbose =
            System.getProperty ("com.sun.im.wizard.util.HTTPBindWarGenerator.verbose", "false").equalsIgnoreCase("true");
    
    
    //Checks if the specified path is executable
    private boolean isExecutable(String path) {
        // An existing, readable file is accepted. The execute permission is not checked.
        File file = new File(path);
        
        if (file.exists() && file.canRead()) {
            return true;
        }
        
        return false;
    }
    
    //Get the Jar Path
    private String getJarPath() {
        // Search order is java.home/bin, java.home itself, then java.home/../bin, which covers a
        // java.home that names a JRE nested inside a JDK. ".exe" is appended on Windows.
        String javaHome = System.getProperty("java.home");
        
        if (null != javaHome) {
            String ext = (PlatformUtil.isWin() ? ".exe" : "");
            String path = javaHome + File.separator + "bin" + File.separator + "jar" + ext;
            
            if (isExecutable(path)) {
                return path;
            }
            
            path = javaHome + File.separator + "jar" + ext;
            
            if (isExecutable(path)) {
                return path;
            }
            
            path = javaHome + File.separator + ".." + File.separator + "bin" + File.separator + "jar" + ext;
            
            if (isExecutable(path)) {
                return path;
            }
        }
        
        // Thrown when none of the three candidate paths exists.
        throw new UnsupportedOperationException("Unable to find jar");
    }
    
    //Invokes the Command.execute method
    private int executeCommand(String[] command) {
        return executeCommand(command, null);
    }
    
    //Invokes the Command.execute method
    private int executeCommand(String[] command, File dir) {
        // The array form passes each path as a single argument, so spaces in paths need no
        // quoting. The result is the exit code, or -1 if the tool could not run.
        if (null == command) {
            throw new NullPointerException("command == null");
        }
        
        Command cmd = new Command(command);
        int retval = cmd.execute(null, dir);
        
        if (verbose) {
            System.out.println("out : " + cmd.getOutput());
            System.out.println("err : " + cmd.getError());
            System.out.println("retval : " + retval);
        }
        
        return retval;
    }
    
    //Do the jar operation using the external jar tool
    private void doJar(File jarFile, File path) throws IOException {
        List list = new ArrayList();
        
        list.add(getJarPath());
        // "-C dir ." stores entries relative to the work directory, e.g. WEB-INF/web.xml, not as
        // absolute paths.
        list.add("-cf");
        list.add(jarFile.getAbsolutePath());
        list.add("-C");
        list.add(path.getAbsolutePath());
        list.add(".");
        
        if (verbose) {
            System.out.println("Jaring : " + list);
        }
        
        String[] arr = (String[])list.toArray(new String[0]);
        if (executeCommand(arr) != 0) {
            throw new IOException("Unable to create : " + jarFile.getAbsolutePath());
        }
    }
    
    //Do the unjar operation using the external jar tool, run in the destination directory
    private void doUnjar(File fromDir, String file, File destDir) throws IOException {
        String jarfile = (new File(fromDir, file)).getAbsolutePath();
        String dest = destDir.getAbsolutePath();
        List list = new ArrayList();
        
        list.add(getJarPath());
        // "jar -xf" extracts into the current directory, which is why the command runs with
        // destDir as its working directory.
        list.add("-xf");
        list.add(jarfile);
        
        if (verbose) {
            System.out.println("UNJaring : " + list);
        }
        
        String[] arr = (String[])list.toArray(new String[0]);
        if (executeCommand(arr, destDir) != 0) {
            throw new IOException("Unable to extract : " + jarfile);
        }
    }
    
    /**
     * Creates a generator
     *
     * @param configFile Fully qualified Configuration file name to be used in the App Server Domain
     * @param contextRoot the HTTPBind Web Application's context root
     */
    public HTTPBindWarGenerator(String configFile, String contextRoot) {
        this.configFile = configFile;
        this.contextRoot = contextRoot;
    }
    
    /**
     * Create a temporary directory
     * <br>
     * Return value will be null if the operation fails
     * <br>
     * The created temporary directory will have the delete on exit flag set
     *
     * @return The handle to the newly created temporary directory
     */
    private File createTempDirectory() {
        // createTempFile reserves a unique name, the file is deleted, and a directory is made at
        // that path. The loop retries if mkdir fails because the name was taken in between.
        // Returns null on IOException.
        boolean done = false;
        File workDir = null;
        
        try {
            while(!done) {
                File tempFile = File.createTempFile("httpbind", "tmp");
                
                String _work = tempFile.getAbsolutePath();
                tempFile.delete();
                workDir = new File(_work);
                done = workDir.mkdir();
                
                // deleteOnExit removes a directory only if it is empty at exit, so the populated
                // directory is removed explicitly after jarring.
                workDir.deleteOnExit();
            }
            
            return workDir;
        } catch(IOException ioEx) {
            return null;
        }
    }
    
    /**
     * Creates the directory
     *
     * @param parent Parent Directory
     * @param subdir Directory hierarchy
     * @return The newly created directory
     * @throws IOException if the operation fails
     */
    private File createDir(File parent, String subdir) throws IOException {
        File file = new File(parent, subdir);
        
        // mkdirs returns false when the directory already exists, so each path must be new.
        // WEB-INF is made first, and the later calls each add one level under it.
        if (!file.mkdirs()) {
            throw new IOException("Unable to create directory structure");
        }
        
        return file;
    }
    
    /**
     * Copy the specified file from the source directory into the destination directory
     *
     * @param fromDir Source Directory
     * @param file The file to be copied
     * @param destDir Destination directory
     * @throws IOException if the operation fails
     */
    private void copyFile(File fromDir, String file, File destDir) throws IOException {
        File src = new File(fromDir, file);
        File dest = new File(destDir, file);
        
        // A false result from the copy utility is turned into an IOException naming the file.
        if (!FileUtility.copyFile(src, dest)) {
            throw new IOException("Unable to copy : " + file);
        }
    }
    
    /**
     * Generates the substitutions that has to be done in web.xml and sun-web.xml
     */
    private void generateSubstitutions(File libDir) {
        // ".so" on Unix, ".dll" on any other platform.
        String checkerLib = "libcheckperm" + (PlatformUtil.isUnix() ? ".so" : ".dll");
        
        // These keys are the tokens replaced in the templates. Values are stored as given, so a
        // null constructor argument is stored as null.
        substitutions.put("CONFIG_FILE", configFile);
        substitutions.put("PERMISSION_CHECKER_LIB_PATH", (new File(libDir, checkerLib)).getAbsolutePath());
        substitutions.put("HTTPBIND_CONTEXT_ROOT", contextRoot);
    }
    
    
    /**
     * Replace the appropriate tokens and generate the destination file
     *
     * @param srcDir The directory in which the src file is present
     * @param srcFile The src file whose tokens are to be substituted
     * @param destDir The directory in which the destination file is to be created
     * @param destFile The file that will contain the token substituted content
     * @throws IOException if the operation fails
     */
    private void replaceTokens(File srcDir, String srcFile, File destDir, String destFile) throws IOException {
        // The template is read from srcDir and written under its new name into destDir as UTF-8.
        FileUtility.findReplace(new File(srcDir, srcFile), new File(destDir, destFile), substitutions, "", "UTF-8");
    }
    
    /**
     * @param destinationFile The location/name of the generated httpbind.war
     * @param libDir The Library Directory where all the required jars (imnet.jar, imservice.jar etc,.) are located
     * @throws IOException if the operation fails
     */
    public void generate(File destinationFile, File libDir) throws IOException {
        //Generate the required directory structure in a temporary directory
        
        File workDir = createTempDirectory();
        if (null == workDir) {
            throw new IOException("Unable to create temporary directory");
        }
        
        try {
        // Directories are created before anything is copied into them: jars go to WEB-INF/lib,
        // httpbind.jar is extracted into WEB-INF/classes, and filled templates go to WEB-INF.
        File webInf = createDir(workDir, "WEB-INF");
        File warClasses = createDir(workDir, "WEB-INF/classes");
        File warLib = createDir(workDir, "WEB-INF/lib");

        //Copy all the jars
        int count, max;
        
        for(count = 0; count < copyJars.length; count++) {
            copyFile(libDir, copyJars[count], warLib);
        }
        
        for(count = 0; count < unJarFiles.length; count++) {
            doUnjar(libDir,
                    unJarFiles[count], warClasses);
        }
        
        // Sources and destinations pair by index, e.g. web.xml.template becomes web.xml. The min
        // keeps a length mismatch from indexing past either array.
        max = Math.min(tokenReplaceSrcFiles.length, tokenReplaceDestFiles.length);
        // Must run before the replace loop, which reads the substitutions map.
        generateSubstitutions(libDir);
        
        for(count = 0; count < max; count++) {
            replaceTokens(libDir, tokenReplaceSrcFiles[count], webInf, tokenReplaceDestFiles[count]);
        }
        
        // The archive is built only after every entry is in place. An IOException in any earlier
        // step skips jarring, but the work directory is still removed.
        doJar(destinationFile, workDir);
        
        } finally {
        //Delete the temporary members
        FileUtility.deleteDirectory(workDir);
        }
    }
}
