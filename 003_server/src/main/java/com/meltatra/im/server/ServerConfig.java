package com.meltatra.im.server;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import com.sun.im.service.util.StringUtility;

/**
 * Servers may want to read a configuration file rather
 * hard too wired-in settings. This singleton class implements
 * the loading of the configuration file, and provides access
 * to the configuration properties.
 * The ServerConfig object keeps the current configuration 
 * properties in memory. To refresh the obect with new settings 
 * in the physical configuration file, use getFreshServerConfig()
 */
public class ServerConfig {

    /**
     * A relative path, resolved against the process working directory unless init replaces it.
     */
    private static String _configFile = "../config/iim.conf";
    private static ServerConfig sc = null;
    
    protected volatile Properties props;

    protected ServerConfig() {
        // singleton
    }

    /**
     * Initialize the configuration file
     * @param configFileName Path to the Server's configuration file
     */
    public static void init(String configFileName) {
	// This takes effect only if called before the first getServerConfig; after that, only
	// getFreshServerConfig rereads the file.
	_configFile = configFileName;
    }
    
    /**
     * Get a Handle to the ServerConfig singleton
     * @return The ServerConfig singleton
     */
    public synchronized static ServerConfig getServerConfig() {
        if (sc == null) {
            sc = new ServerConfig();
            sc.load(_configFile);
        }
        return sc;
    }
    
    /**
     * Get the singleton ServerConfig from the latest configuration 
     * settings in the configuration file (disk operations).
     * @return The updated ServerConfig singleton
     */
    public synchronized static ServerConfig getFreshServerConfig() {
        // A reload happens only when the singleton already exists; otherwise getServerConfig
        // performs the first load.
        if (sc != null) {
            sc.load(_configFile);
        }
        return getServerConfig();
    }
    
    /**
     * Do the real loading of the configuration file.
     */
    protected boolean load(String filename) {
        boolean ret = true;
	// Replaced once the read ends, so if the read fails the old settings are gone and every lookup
	// returns its default.
	Properties p = new Properties();
        
	try {
	    File f = new File(filename);
	    FileInputStream is = new FileInputStream(f);
	    try {
                p.load(is);
	    } finally {
	        is.close();
	    }
	    props = p;
	    return ret;
	} catch (Exception e) {
	    props = p;
	    System.out.println("Could not load configuration file " 
		+ e.toString());
	    // The return value is ignored by getServerConfig, so a missing file leaves an empty
	    // configuration rather than an error.
	    return false;
	}
    }

    /**
     * Get a generic setting. The property name corresponds to a 
     * key in the configuration file, if that key is not found it 
     * is assumed that the default value should be returned.
     */
    public String getSetting(String name, String defaultValue) {
	String s = props.getProperty(name, defaultValue);
        return normalizeValue(s);
    }
    
    /**
     * Get a generic setting using no default value
     */
    public String getSetting(String name) {
	return getSetting(name, null);
    }
    
    /**
     * Trims the value and strips one pair of surrounding quotes, e.g. '  "a b" ' -> 'a b'.
     */
    private String normalizeValue(String s) {
        String r = null;
        if (s != null) {
            r = s.trim();
            if (r.length() > 1 && r.startsWith("\"") && r.endsWith("\"")) {
                r = r.substring(1, r.length() -1);
            }
        }
        return r;
    }
    
    public String[] getValues(String name) {
        String s = getSetting(name, null);
        // Splits on runs of commas, spaces and tabs, e.g. "a, b\tc" -> [a, b, c]. A leading
        // separator gives an empty first element.
        return (s != null) ? s.split("[, \t]+") : null;
    }
    
    /**
     * Enumerate all keys that starts with a given string, return as a String[].
     */
    public String[] getSettingKeys(String startswith) {
	Vector v = new Vector();
	Enumeration e = props.keys();
	while (e.hasMoreElements()) {
	    String key = (String)e.nextElement();
	    if (key.startsWith(startswith)) {
		v.add(key);
	    }
	}
	String[] ret = new String[v.size()];
	v.copyInto(ret);
	return ret;
    }
	
    /*** Alternative accessors built on getSetting()
     **/
    public String getConfigValue(String parameter) {
        return getSetting(parameter);
    }
    
    public int getIntegerValue(String parameter, int defaultValue) {
        return getIntegerConfigValue(parameter, defaultValue);
    }

    public int getIntegerConfigValue(String parameter, int defaultValue) {
        int val = defaultValue;
	String s = getSetting(parameter);
	if (s != null) {
	    try {
		// A non-numeric value silently keeps the default.
		val = Integer.parseInt(s);
	    } catch (Exception e) {
            }
	}
	return val;
    }

    public boolean getBooleanValue(String parameter, boolean defaultValue) {
	boolean val = defaultValue;
	String s = getSetting(parameter);
	if (s != null) {
	    val = StringUtility.getBoolean(s.trim(), defaultValue);
	    }
	return val;
    }

    public String getConfigValue(String parameter, String defaultValue) {
        return getSetting(parameter, defaultValue);
    }
}
