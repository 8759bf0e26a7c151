package com.meltatra.im.client.jni;

import com.meltatra.im.client.util.SwingUtils;

import java.io.File;

/**
 * This class is a JNI handler which reads values from the Windows registry
 * and installs shortcuts in the user's Startup folder.
 */
public class WindowsNativeHandler
{
    // Hard-coded constants from WINREG.h
    private static final int HKEY_CURRENT_USER = 0x80000001;
    /**
     * Both root handles have the high bit set, so they are negative Java ints.
     */
    private static final int HKEY_CLASSES_ROOT = 0x80000000;
    private static final String USER_FILE_EXT_KEY_PREFIX = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\FileExts";
    private static final String USER_FILE_EXT_VALUENAME = "Application";
    private static final String USER_FILE_EXT_APP_PREFIX = "Applications";
    private static final String VERB_VALUENAME = "Open";
    private static final String KN_SHELL = "shell";
    private static final String KN_COMMAND = "command";
    private static final String VN_DEFAULT = "";
    private static final String REG_SHORTCUT_PATH ="Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
    private static final String REG_START_MENU_PATH_KEY ="Startup";
    private static String SHORTCUT_FILE_EXTENTION = ".lnk";
    
    /**
     * The shortcut name and description are passed as bytes from SwingUtils.stringToByteArray, and
     * the other arguments as Java strings. The result is returned unchanged by installShortcut.
     */
    private static native int  nativeinstallShortcut ( String shortcutPath,
                                                       byte[] shortcutName,
                                                       byte[] description,
                                                       String path,
                                                       String arguments,
                                                       String workingDir,
                                                       String iconPath
    ) throws UnsatisfiedLinkError;

    /**
     * Takes the key path and value name as bytes and returns the raw value bytes, which
     * getRegistryValue turns back into a String.
     */
    private static native byte[] nativeRegQueryValueEx ( int hkey,
                                                       byte[] readString,
                                                       byte[] openString )
                                                       throws UnsatisfiedLinkError;

    /**
     * Return the default application registered to handle files of the specific 
     * file extension
     * @param fileExt - file extension
     */
    public static String getActionByFileExt ( String fileExt )
    {
        // Both lookups always run. A non-null per-user choice wins; otherwise the classes-root
        // command is returned, which may itself be null.
        String str_rootCommand = getRootActionByFileExt(fileExt, HKEY_CLASSES_ROOT);
        String str_userCommand = getUserAddedActionByFileExt(fileExt);
        if(str_userCommand == null)
            return str_rootCommand;
        return str_userCommand;
    }
    
    /**
     * Return the default application registered to handle files of the specific 
     * file extension in root key level
     * @param fileExt - file extension
     * @param hkey - root key index
     */
    private static String getRootActionByFileExt (String fileExt,
                                                  int hkey)
    {
        if (fileExt == null) 
            throw new IllegalArgumentException ( "The specified file extension is null");

        // The extension must be non-null and non-empty, since an empty string throws from charAt.
        // A missing dot is added, so "jnlp" and ".jnlp" read the same key.
        if (fileExt.charAt (0) != '.') 
            fileExt = new StringBuffer().append(".").append(fileExt).toString();

        String temKey = null, temValueName = null, temCmd = null;

        //get the program ID
        temKey = fileExt;
        temValueName = VN_DEFAULT;
        // The default value of the extension key holds its program ID.
        temValueName = getRegistryValue (hkey, temKey, temValueName);
    
        //get the root path for open command
        temValueName = new StringBuffer().append ( temValueName ).append ( "\\" ).append ( KN_SHELL ).toString();
        // For program ID P this builds the key P\shell\Open\command, whose default value is the
        // open command line.
        temKey = new StringBuffer ().append ( temValueName ).append ( "\\" ).append ( VERB_VALUENAME ).toString ();
        temKey = new StringBuffer ().append ( temKey ).append ( "\\" ).append ( KN_COMMAND ).toString ();
    
        //get the default open command
        if ( temKey != null ) 
        {
            temValueName = VN_DEFAULT;
            temCmd = getRegistryValue ( hkey, temKey, temValueName );
        }
   
        return temCmd;
    }
    
    /**
     * Return the default application registered to handle files of the specific 
     * file extension in user key level
     * @param fileExt - file extension
     */
    private static String getUserAddedActionByFileExt (String fileExt)
    {
        String temKey, temCmd = null;

        if (fileExt == null)
            throw new IllegalArgumentException ("The specified file extension is null");

        if (fileExt.charAt (0) != '.') 
            fileExt = new StringBuffer().append(".").append(fileExt).toString();

        //read the program id from user key
        temKey = new StringBuffer().append ( USER_FILE_EXT_KEY_PREFIX ).append ( "\\" ).append ( fileExt ).toString ();
        String str_programId = null;

        str_programId = getRegistryValue ( HKEY_CURRENT_USER, temKey, USER_FILE_EXT_VALUENAME );

        //get the root path for open command
        temKey = new StringBuffer().append( USER_FILE_EXT_APP_PREFIX ).append ( "\\" ).append ( str_programId ).append( "\\" ).append ( KN_SHELL ).toString();
        temKey = new StringBuffer ().append ( temKey ).append ( "\\" ).append ( VERB_VALUENAME ).toString ();
        temKey = new StringBuffer ().append ( temKey ).append ( "\\" ).append ( KN_COMMAND ).toString ();

        // get default start command
        if ( temKey != null ) 
            temCmd = getRegistryValue(HKEY_CLASSES_ROOT, temKey, VN_DEFAULT);

        return temCmd;
    }
    
    /**
     * Return the shortcut file with the given name in the user's Startup folder,
     * so the caller can check whether it exists.
     */
    public static File getShortcutFile ( String str_shortcutName )
                                                                        
    {
     // get the registry entry for the Startup folder
        String str_shortcutPath  = null;
        str_shortcutPath = getRegistryValue(HKEY_CURRENT_USER,REG_SHORTCUT_PATH,REG_START_MENU_PATH_KEY);
        // Only builds the path and creates nothing. The name "IM" gives <Startup folder>\IM.lnk,
        // and the caller checks exists().
        return new File ( new StringBuffer().append( str_shortcutPath ).append( File.separator  ).append( str_shortcutName).append( SHORTCUT_FILE_EXTENTION ).toString());
    }

    /**
     * Return the value of the specified key in windows registry 
     * @param hkey - root key index
     * @param readString - name of the key
     * @param openString - name of the value
     */
    private static String getRegistryValue(int hkey, String readString, String openString)
    {
        byte[] readKey, openKey, ret = null;
        // With native support off, no call is made and ret stays null, the same as a failed read.
        if ( JNILink.USE_WIN_JNI )
        {
            readKey = SwingUtils.stringToByteArray(readString);
            openKey = SwingUtils.stringToByteArray(openString);

            // UnsatisfiedLinkError is an Error, not an Exception, so it passes this catch and
            // reaches the caller; installShortcut catches it.
            try 
            {
                ret = nativeRegQueryValueEx ( hkey, readKey, openKey );
            } 
            catch ( Exception x ) 
            {
                System.out.println ( x );
            }
        }
        return SwingUtils.byteArrayToString ( ret );
    }

    /**
     * Install a shortcut to the jnlp handler in the user's Startup folder,
     * unless a shortcut of that name already exists.
     * @param shortcutPath -- ignored; the Startup folder from the registry is used.
     * @param shortcutNameU -- Name of the shortcut.
     * @param descriptionU -- Shortcut description.
     * @param pathU -- ignored; the registered jnlp handler is used.
     * @param argumentsU -- Command line parameter for the shortcut file.
     * @param workingDirectoryU -- Working directory of the shortcut.
     * @param iconPathU -- Full file path to the icon file.
     * @return the native result, or -1 if no shortcut was installed.
     */
     public static int installShortcut ( String shortcutPath,
                                         String shortcutNameU,
                                         String descriptionU,
                                         String pathU,
                                         String argumentsU,
                                         String workingDirectoryU,
                                         String iconPathU )                                         
    {
        // Stays -1 when native support is off, the shortcut already exists, or the native library
        // cannot be linked.
        int handle = -1;
        if ( JNILink.USE_WIN_JNI )
        {
            byte[] byte_name, byte_description;
            // The shortcutPath argument is overwritten with the Startup folder and pathU is never
            // read; the shortcut target is the registered jnlp open command.
            try 
            {
                //get the Startup folder location from registry
                shortcutPath = WindowsNativeHandler.getRegistryValue(HKEY_CURRENT_USER,REG_SHORTCUT_PATH,REG_START_MENU_PATH_KEY);
                
                String str_applicationPath;
                //get the location of javaws cmd from registry
                str_applicationPath = WindowsNativeHandler.getActionByFileExt("jnlp");
                if (str_applicationPath == null)
                    return handle;
                byte_name = SwingUtils.stringToByteArray(shortcutNameU);
                byte_description = SwingUtils.stringToByteArray(descriptionU);
                
                //get the final file name with path
                shortcutPath = new StringBuffer().append( shortcutPath ).append( File.separator ).append( shortcutNameU ).append(SHORTCUT_FILE_EXTENTION).toString();

                // cut the command off before its last '%' argument placeholder
                int k = str_applicationPath.lastIndexOf ("%");
                // Cutting at k-1 also drops the quote or space before '%'. For example, javaws.exe
                // "%1" has '%' at 12, and substring(0, 11) gives "javaws.exe ", which is trimmed
                // below. A '%' at index 0 gives substring(0, -1), which throws and is not caught
                // here.
                if (k != -1)
                    str_applicationPath = str_applicationPath.substring (0, k-1);
                
                // An existing shortcut of this name is never overwritten; the Startup folder is
                // read from the registry again for this check.
                if(!((WindowsNativeHandler.getShortcutFile(shortcutNameU)).exists()))
                    handle = nativeinstallShortcut(shortcutPath, byte_name,byte_description,str_applicationPath.trim(),argumentsU,workingDirectoryU,iconPathU);
            } 
           catch ( UnsatisfiedLinkError x ) 
            {
                System.out.println ( x );
            }
        }
        return handle;
    }

}
