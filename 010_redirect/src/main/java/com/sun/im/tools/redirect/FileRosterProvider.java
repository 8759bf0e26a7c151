/*
 * Walks the user database directory on disk and yields a UserRoster for each user that has a
 * readable roster.xml whose first line parses into a non-empty roster. The path for each candidate
 * is <root>/<entry>/<user>/roster.xml. Each top-level entry is listed as a directory, and each
 * name inside it is taken as a user id. The enumeration is lazy: hasMoreElements does the scanning
 * and parsing and holds one roster for the following nextElement. It keeps its place with a
 * directory index, a user index and the cached listing of the current directory.
 */
package com.sun.im.tools.redirect;

import com.meltatra.im.server.Log;
import com.meltatra.im.server.ServerConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FileRosterProvider implements RosterProvider {
    
    /**
     * Starts as the configured iim.instancevardir, or the current directory when that setting is
     * absent; the constructor then appends db/user, so the path is complete only after
     * construction.
     */
    private String _dbLocation = ServerConfig.getServerConfig().getConfigValue(INSTANCEVARDIR,".");
    private String _serverDomainName;
    private static final String INSTANCEVARDIR = "iim.instancevardir";
    private static final String DB_USER_DIR = "db" + File.separator + "user";
    private static final String ROSTER_FILENAME = "roster.xml";
    
    public FileRosterProvider() {
        // With iim.instancevardir set to /var/im on a Unix system, the scanned root becomes
        // /var/im/db/user.
        _dbLocation += File.separator + DB_USER_DIR;
        Log.debug("FileRosterProvider - User DB location " + _dbLocation);
        _serverDomainName = RedirectTableGenerator.getServerDomainName();
    }
    
    public Enumeration userRosters() {
        File f = new File(_dbLocation);
        
        // Listed once per call to userRosters; listFiles returns null when the path is missing or
        // not a directory, and hasMoreElements then reports no elements.
        File files[] = f.listFiles();
        
        return new Enumeration() {
            // curFiles and curUser record where the next scan resumes: after a hit they point at
            // the same directory and at the user just after the one returned.
            int curFiles = 0;
            int curUser = 0;
            // Listing of the directory being scanned; it is kept across calls so a resumed scan
            // does not relist it, and it is reset to null when a directory is exhausted.
            String[] userCache = null;
            UserRoster userRoster = null;
            boolean _fatalError = false;
            boolean _done = false;
            
            // Each call scans forward to the next valid roster and stores it in userRoster, so it
            // must be called once before each nextElement; a second call without nextElement moves
            // on and replaces the held roster.
            public boolean hasMoreElements() {
                if (files == null) {
                    _done = true;
                }
                if (_fatalError || _done) {
                    return false;
                }
                
                for (int i = curFiles; i < files.length; i++) {
                    if (userCache == null) {
                        // list returns null for a plain file or an unreadable directory, and the
                        // check below then skips that entry.
                        userCache = files[i].list();
                    }
                    // Not a directory or not readable
                    if (userCache == null) {
                        continue;
                    }
                    for (int j = curUser; j < userCache.length; j++) {
                        File rosterFile =  new File(
                                files[i].getAbsolutePath() +
                                File.separatorChar +
                                userCache[j] +
                                File.separatorChar +
                                ROSTER_FILENAME);
                        
                        if (!rosterFile.exists()) {
                            // User does not have a roster
                            continue;
                        }
                        
                        BufferedReader reader = null;
                        String ros = null;
                        try {
                            reader = new BufferedReader(
                            new InputStreamReader(
                            new FileInputStream(rosterFile.getAbsolutePath()), "UTF-8"));
                            
                            // Only the first line of roster.xml is read and handed to the parser.
                            ros =  reader.readLine();
                        } catch (IOException e) {
                            Log.debug("Error " + e + " while reading " + rosterFile.getAbsolutePath());
                            // The finally block still closes the reader before continue moves on
                            // to the next user.
                            continue;
                        } finally {
                            try {
                                if (reader != null) {
                                    reader.close();
                                }
                            } catch (IOException e) {
                                Log.debug("Error " + e + " while closing " + rosterFile.getAbsolutePath());
                            }
                        }
                        
                        String roster[] = null;
                        try {
                            roster = RedirectTableGenerator.parseRoster(ros);
                        } catch (ParserConfigurationException e) {
                            Log.error("Error " + e + " while trying to parse");
                            // A parser setup failure affects every file, so the flag makes this
                            // call and every later call return false.
                            _fatalError = true;
                            return false;
                        } catch (SAXException e) {
                            Log.debug("Error " + e + " while parsing " + rosterFile.getAbsolutePath());
                        } catch (IOException e) {
                            Log.debug("Error " + e + " while parsing " + rosterFile.getAbsolutePath());
                        }
                        // A malformed or unreadable roster leaves roster null, and so does an
                        // empty result; either way only this user is skipped.
                        if (roster == null || roster.length <= 0) {
                            // Invalid roster?
                            continue;
                        }
                        String jid = userCache[j] + "@" + _serverDomainName;
                        userRoster = new UserRoster(jid, roster);
                        curFiles = i;
                        // The next call resumes at the following user in the same directory, with
                        // userCache left in place.
                        curUser  = ++j;
                        return true;
                    }
                    curUser = 0;
                    userCache = null;
                }
                // Once set, _done makes all later calls return false without rescanning.
                _done = true;
                return false;
            }
            
            public Object nextElement() {
                // Throws when no roster has been found since the last nextElement; clearing
                // userRoster after handing it out means each found roster is returned once.
                if (userRoster == null) {
                    throw new NoSuchElementException();
                }
                UserRoster temp = userRoster;
                userRoster = null;
                return temp;
            }
            
        };
        
    }
    
}
