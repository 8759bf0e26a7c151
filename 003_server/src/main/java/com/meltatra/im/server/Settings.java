package com.meltatra.im.server;

import com.meltatra.im.server.util.WildCardPattern;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

/**
 * Keeps track of all known rooms,topics,news channels
 */
public final class Settings {
    
    /**
     * Keyed by the channel JID string; getNewsChannel looks up that same key.
     */
    Hashtable topics = new Hashtable();
    Hashtable rooms = new Hashtable();

    /** Get a handle to the Settings Singleton */
    
    private static Settings s;
    
    /**
     * The first call reads storage.properties. After reset, the next call builds a new instance
     * and reads the file again.
     */
    public static synchronized Settings getSettings() {
        if (s == null) {
            s = new Settings();
            s.load();
        }
        return s;
    }

    public static synchronized void reset() {
        s = null;
    }
    
    private Settings() {
        // use get
    }
    
    /**
     * Read in the database
     */
    public boolean load () {
        Properties p = new Properties();
        String domain = null;
	boolean ret;
	
 	// A missing or unreadable file is only logged; loading continues with empty properties, so
 	// there are no topics.
 	try {
	    File f = new File(NMS.getDBDir(), "storage.properties");
	    FileInputStream is = new FileInputStream(f);
	    try {
		p.load(is);
	    } finally {
		is.close();
	    }
	    ret = true;
	    } catch (Exception e) {
	    Log.warning("Failed to open storage.properties file: " + e.toString());
	    ret = false;
	    }
	// So load whatever we have.
 	int topicndx=1;
        // Reads topic1, topic2, and so on until the first missing index. Later entries are
        // ignored, and so is a stored value equal to "error".
        for (;;) {
	    String s = p.getProperty("topic" + topicndx, "error");

	    if(s.equals("error")) {
		// get out of the loop
		break;
	    } else {
                NewsChannel nc= new NewsChannel(s, RealmManager.getNewsStorageProvider());
		topics.put(nc.getJID().toString(), nc);
 		}
	    topicndx++;
	    }
        return ret;
    }
    
    /**
     * Save the settings in the database.
     */
    private boolean save() {
	try {
	    if (Log.dbgon()) 
		Log.debug("Saving the room-topic lists "); 
	    Properties p = new Properties();
	    File f = new File(NMS.getDBDir(), "storage.properties");
            f.getParentFile().mkdirs();
            File tmpfile = PlatformUtil.getTempFile(f);
	    FileOutputStream os = new FileOutputStream(tmpfile);
	    try {

	    int i = 1;
	    for (Iterator iter=topics.values().iterator(); iter.hasNext();) {
                NewsChannel nc = (NewsChannel)iter.next();                
                p.put("topic" + i, nc.getName() + "@" + nc.getJID().getDomain());
		i++;
		}
	    p.store(os, "nms");
	    } finally {
		os.close();
	    }
            PlatformUtil.renameTempFile(tmpfile, f);
        } catch (Exception e) {
	    e.printStackTrace();
	    Log.error("Failed to save server properties: " + e.toString());
	    return false;
	    }
        return true;
    }

    /**
     * Is the endpoint registered as known ?
     * @param d The endpoint
     * @return true if the endpoint is known
     */
    protected boolean exists(EndPoint d) {
        return (getNewsChannel(d .getUID()) != null);
    }
    
    /**
     * Add a new News Channel to the known News Channels
     * @param ds The news channel to be added
     */
    boolean addNewsChannel(NewsChannel ds, BaseUser u) {
        // The map is updated even when saving fails; false only reports that the change was not
        // persisted.
        topics.put(ds.getJID().toString(), ds);
	if(!save()) {
	    return false;
	}
        return true;
    }
    
    /**
     * Remove a News Channel from the known Topics
     * @param ds The News Channel to be removed
     */
    
    void removeNewsChannel(NewsChannel ds,  BaseUser u) {
	// Looks up the stored instance by JID; an unknown channel leaves the map and the file
	// untouched.
	ds = (NewsChannel)topics.get(ds.getJID().toString());
	if (ds != null) {
            topics.remove(ds.getJID().toString());
	    save();
	}
    }
    
    /**
     * Get a report of known NewsChannels
     * @param address The address of the news channel to be reported
     */
    NewsChannel getNewsChannel(String address) {
        // A bare name is qualified with this server's domain, since the keys are full JID strings.
        address =  StringUtility.appendDomainToAddress(address, NMS.getName());
        return (NewsChannel)topics.get(address);
    }
    
    /**
     * Get a report of known Topics
     * @param pattern The address of the topic to be reported
     */
    NewsChannel[] getNewsChannels(String pattern  ) {
        LinkedList v = new LinkedList();
        WildCardPattern wcp = new WildCardPattern(pattern);
	// filter type 4: exact match, no wildcards
	if (wcp.getFilterType() == WildCardPattern.EQUALS) {
	    return getOneNewsChannelArray(pattern);
	    }
	for (Iterator iter=topics.values().iterator(); iter.hasNext();) {
            NewsChannel nc=(NewsChannel)iter.next();
            if (wcp.match(nc.getName())) {
                v.add(nc);
            }
        }
        // Returns null, not an empty array, when nothing matches.
        if (v.size() > 0) {
            NewsChannel[] ra = new NewsChannel[v.size()];
            int i = 0;
            for (Iterator iter=v.iterator(); iter.hasNext();) {
                ra[i++] = (NewsChannel) iter.next();
            }
            return ra;
        } else {
            return null;
        }
    }
    
    /**
     * Get a report of known NewsChannels
     * @param pattern The name of the news channels to be returned.
     */
    NewsChannel[] getNewsChannels(BaseUser u, String pattern, int access, boolean useDefaultDomain) {
        String userDomain = null ;
        // Restricts results to the server's default domain, or else to the caller's own domain.
        if(useDefaultDomain) {
            userDomain = NMS.getName();
	} else {
            userDomain = u.getDomainName();
	}
        // The policy check comes before any lookup, so a user without news access gets null even
        // for exact names.
        if (!IMPolicyManager.canAccessNews(u)) {
            return null;
        }
        
        LinkedList v = new LinkedList();
        WildCardPattern wcp = new WildCardPattern(pattern);
	// filter type 4: exact match, no wildcards
	if (wcp.getFilterType() == WildCardPattern.EQUALS) {
	    // get the result from the hashtable
	    NewsChannel[] oneNewsChannelArray = getOneNewsChannelArray(pattern);
	    // if its not in the default domain or you cannot see it return null array
	    if(oneNewsChannelArray != null &&  oneNewsChannelArray[0].getJID().getDomain().equalsIgnoreCase(userDomain)) {
		 return oneNewsChannelArray; //array of just one news channel
	    }
	    return null;
	}
        
	for (Iterator iter=topics.values().iterator(); iter.hasNext();) {
            NewsChannel nc = (NewsChannel)iter.next();            
            if (nc.getJID().getDomain().equalsIgnoreCase(userDomain) &&
                wcp.match(nc.getName())) {
                v.add(nc);
            }
        }
        if (v.size() > 0) {
            NewsChannel[] ra = new NewsChannel[v.size()];
            int i = 0;
            for (Iterator iter=v.iterator(); iter.hasNext();) {
                ra[i++] = (NewsChannel) iter.next();
            }
            return ra;
        }
        if (Log.dbgon()) Log.debug("[Settings#getNewsChannels]Returning null array of newschannels");
        return null;
    }

    /**
     * Returns one newschannel in an array 
     */ 
    NewsChannel[] getOneNewsChannelArray(String address) {
	NewsChannel r = getNewsChannel(address);
	if (r != null) {
	    NewsChannel[] ra = new NewsChannel[1];
	    ra[0] = r;
	    return ra;
	}
	return null;
    }

 public void updateDestination(EndPoint d) throws Exception {
	// Only replaces an existing entry; an unknown UID throws instead of adding one.
	if(topics.get(d.getUID())!=null) {
	    topics.put(d.getUID(), d);
	    save(); 
	} else {
	    throw new Exception ("News Channel " + d.getUID()+" does not exist");
	}
    }
}
