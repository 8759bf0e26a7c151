/*
 * Decides whether a connecting client or gatewayed sender must go to another host. The init
 * method, run by the static initializer when the class loads, builds the provider list and the
 * id-to-hostname table from configuration. redirected then asks each provider in configured order
 * for candidate hosts, and findValidEntry maps each candidate to a hostname and checks that it is
 * alive. The endpoint gets a see-other-host, not-authorized or resource-constraint error: client
 * sessions receive a stream error and are closed, while other endpoints receive an error packet
 * carrying the request's packet id.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.redirect.HostHealthChecker;
import com.sun.im.provider.Redirector;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;

public class RedirectManager {
    /**
     * Returned by findValidEntry when a list holds no live host and no "-" entry; redirected then
     * moves on to the next provider.
     */
    private static final String NO_HOST_AVAILABLE=  "--";
    private static final String CFGNAME_ENABLE = "iim_server.redirect.enable";
    private static final String CFGNAME_PROVIDERS = "iim_server.redirect.provider";
    private static final String CFGNAME_REGEX_FILE = "iim_server.redirect.regex.rules";
    private static final String CFGVAL_PROVIDER_DB = "db";
    private static final String CFGVAL_PROVIDER_REGEX = "regex";
    private static final String CFGVAL_PROVIDER_ROUNDROBIN = "roundrobin";
    private static final String DEF_REGEX_FILE = "redirect.rules";
    static final String DEF_DB_HOSTS = "redirect.hosts";
    private static ServerConfig _config = ServerConfig.getServerConfig();
    private static final String TO_HOSTS ="iim_server.redirect.to";
    private static final String TO_HOSTS_HOST_PREFIX ="iim_server.redirect.to.";
    private static final String TO_HOSTS_HOST_SUFFIX =".host";
    private static Map toHostMapping = new HashMap();
    private static LinkedList _redirectors = new LinkedList();
    
    static {
        // Static initializers run in textual order, so this block must stay below the field
        // initializers, or init would find _config and both collections still null.
        init();
    }
    
    public static void init() {
        String providers = _config.getSetting(CFGNAME_PROVIDERS);         
        if (providers!=null) {
            // Tokens are split on commas, spaces and tabs, so "db, regex" yields two providers,
            // consulted later in that order.
            StringTokenizer st = new StringTokenizer(providers,", \t");
            while (st.hasMoreTokens()) {
                Redirector redirector = null;
                String providerClass = st.nextToken().trim();
                Log.info("[Redirect] providerClass : " + providerClass);
                try {
                    
                    // The keywords match case-insensitively; any other token is loaded by
                    // reflection as a class name and must implement Redirector and have a
                    // no-argument constructor.
                    if (providerClass.equalsIgnoreCase(CFGVAL_PROVIDER_DB))
                        redirector = new DatabaseRedirector();
                    else if (providerClass.equalsIgnoreCase(CFGVAL_PROVIDER_REGEX))
                        redirector = new RegexRedirector(_config.getSetting(CFGNAME_REGEX_FILE,  
                                                                            NMS.getConfigDir() + File.separator + DEF_REGEX_FILE));
                    else if (providerClass.equalsIgnoreCase(CFGVAL_PROVIDER_ROUNDROBIN))
                        redirector = new RoundRobinRedirector();
                    else 
                        redirector = (Redirector) Class.forName(providerClass).newInstance();
                    
                    if (redirector != null) {
                        _redirectors.add(redirector);
                        Log.info("[Redirect] using redirector "+providerClass);
                    }
                } catch (Throwable t) {
                    // A provider that fails to load is logged and skipped, and the remaining
                    // tokens still load.
                    Log.printStackTrace(t);
                    Log.error("[Redirect] Failed to load redirect provider: "+providerClass);
                }
            }
        }
        // Each listed id is looked up under iim_server.redirect.to.<id>.host, so id "a" reads
        // iim_server.redirect.to.a.host; a missing entry maps the id to itself.
        String mapping = _config.getSetting(TO_HOSTS);
        if(null != mapping) {
            StringTokenizer st = new StringTokenizer(mapping,",\t ");
            while (st.hasMoreTokens()) {
                String id  = st.nextToken();
                String host = _config.getSetting(TO_HOSTS_HOST_PREFIX+id + TO_HOSTS_HOST_SUFFIX);
                if(null != host) {
                    toHostMapping.put(id, host);
                }else {
                    Log.error("Redirect Host entry not found for : " + id + " , will default to using id as hostname");
                    toHostMapping.put(id, id);
                }
            }
        }else {
            Log.error("Redirect host mapping not found - we default to using id as hostname");
        }
    }
    
    public static boolean redirected(StreamEndPoint ep, String uid, String packetId) {
        // With no providers loaded, nothing is redirected and the caller carries on.
        if (_redirectors.size()==0)
            return false; // no redirect is needed
        
        JID domain = ep.getStream().getOutboundContext().getFrom();        
        Log.info("[Redirect] determining redirection for "+uid+"@"+domain); 
        
        String host;
        int hostsFound = 0;        
        Iterator i = _redirectors.iterator();
        while (i.hasNext()) {
            Redirector p = (Redirector) i.next();
            List hostList = p.getOtherHost(ep.getClientAddress(), uid, domain.toString());
            // Counts every entry each provider returned, including "-" and null entries; the total
            // decides the resource-constraint reply below.
            hostsFound += null != hostList ? hostList.size() : 0;
            host = findValidEntry(hostList, uid);            
            // "-" means this provider rejects the user, so the reply is not-authorized and later
            // providers are not consulted.
            if (host != null && host.equals("-")) {
              if (ep instanceof ClientSession) {
                    ep.sendStreamError("not-authorized");
                    ep.close();      
              }else {
                ep.send(GatewayedEndPoint.createErrorPacket(ep.getDataFactory(), 
                          "not-authorized",
                          null, null,  null, packetId));
              }
              return true;
            }
            else if (host != null && !host.equals(NO_HOST_AVAILABLE) ) {
                // The first provider that yields a live host wins.
                if (ep instanceof ClientSession) {
                    ep.sendStreamError("see-other-host",host,host);
                    ep.close();
                }else {
                    Packet redirectPacket = GatewayedEndPoint.createErrorPacket(ep.getDataFactory(), 
                              "see-other-host", 
                              host, 
                              host, 
                              null,
                              packetId);
                    ep.send(redirectPacket);
                }
                return true;
            } 
        }
                
        // Reached when providers offered hosts but none was alive. For example, with one provider
        // returning ["h1"] and h1 down, hostsFound is 1 and the reply is resource-constraint. If
        // every list was null or empty, no redirect happens.
        if (0 != hostsFound) {
            if (ep instanceof ClientSession) {
                ep.sendStreamError("resource-constraint");
                ep.close();
            }else {
                ep.send(GatewayedEndPoint.createErrorPacket(ep.getDataFactory(), 
                          "resource-constraint", 
                          null, 
                          null, 
                          null,
                          packetId));
            }
            return true;
        }
        
        return false;  // no redirection needed
    }
    /**
     * Skips null entries and remembers any "-", but a live host anywhere in the list wins. ["-",
     * "h2"] with h2 alive returns h2's mapped name. Only a null list yields null.
     */
    private static String findValidEntry(List list, String uid) {
        if (null == list) return null;
        boolean rejectedFound = false;
        Iterator iter = list.iterator();
        while(iter.hasNext()) {
            String host = (String)iter.next();
            if(null == host) continue;
            if(host.equals("-")) {
                rejectedFound = true;
                continue;
            }
            // Mapping comes before the health check, so both the checker and the returned value
            // use the hostname rather than the id.
            host = getHostMapping(host);
            
            if(HostHealthChecker.hostAlive(host,uid)) {
                return host;
            }
        }
        return rejectedFound ? "-" : NO_HOST_AVAILABLE;
    }
    
    /**
     * Ids with no mapping pass through unchanged.
     */
    private static String getHostMapping(String hostid) {
        String retval = (String)toHostMapping.get(hostid);
        return null == retval ? hostid : retval;
    }
    /**
     * Command-line check of a regex rules file: the arguments are the rules path, uid and domain,
     * and the client address is passed as null. Missing arguments throw, and the exception is
     * caught and printed.
     */
    public static void main(String[] arg) {
        try {
            Log.init(); // to enable logging
            RegexRedirector rr = new RegexRedirector(arg[0]);
            System.out.println(rr.getOtherHost(null,arg[1],arg[2]));
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

}
