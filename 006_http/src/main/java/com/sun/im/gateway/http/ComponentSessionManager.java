/*
 * Keeps two static registries, both guarded by the allInstances monitor: one maps host-and-port
 * strings to component sessions, the other maps lower-cased domain names to DomainList records
 * that gather the sessions serving each domain. addComponentSession registers a session under its
 * host info, and associateComponentSession then files it under each domain it serves. getInstance
 * either resolves an explicit route server through findRouteSession, which reuses or builds a
 * redirect session for that host and port, or asks the chooser to pick among the domain's
 * sessions. terminate ends every cached session, and getInstance then returns null until
 * addComponentSession clears the flag.
 */
package com.sun.im.gateway.http;

import com.sun.im.gateway.http.util.GatewayLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
* Manages all ComponentSession objects based on domain name
*/
public class ComponentSessionManager {
    
    /**
    * hostInfo -> ComponentSession mapping
    */
    private static Map allInstances = new HashMap();
    /**
     * Lower-cased domain to DomainList; it has no lock of its own and is read under the
     * allInstances monitor.
     */
    private static Map domainInstances = new HashMap();
    
    /**
     * Static, so setComponentSessionChooser called on any instance replaces the chooser for all
     * callers of getInstance.
     */
    private static ComponentSessionChooser chooser =
        new DefaultComponentSessionChooser();
    
    /**
     * Serializes creation of redirect sessions in findRouteSession so two threads missing the same
     * host info build only one, without holding the registry lock while a session is constructed.
     */
    private static final Object newInstanceLock = new Object();
    /**
     * Set by terminate and cleared by addComponentSession; every registry change checks it under
     * the allInstances monitor.
     */
    private static boolean terminated = false;
    // constructors

    /**
     * Creates a <code>ComponentSessionManager</code> instance.
     */
    public ComponentSessionManager() {
    }

    // methods
    
    /**
    * Adds and also returns ComponentSession instance.
    */
    public static ComponentSession addComponentSession(
        String hostInfo, String componentid, String password) {
        // Clearing the flag lets the manager be used again after terminate; the session itself is
        // built outside the lock.
        terminated = false;
        ComponentSession instance = new ComponentSession(
        hostInfo, componentid, password);
        synchronized (allInstances) {
            // If terminate ran while the session was being built, the caller gets null and nothing
            // is registered.
            if (terminated) return null;
            // Keyed by the session's own host info, so a second session for the same host:port
            // displaces the first, which is only logged.
            ComponentSession info = (ComponentSession)allInstances.put(
                instance.getHostInfo(), instance);
            if (null != info) {
                GatewayLog.warning("Replacing an existing entry (" +
                    instance.getHostInfo() + ") in allInstances : " +
                    info + " with : " + instance);
            }
            return instance;
        }
    }

    /**
    * Removes the entry for the given ComponentSession.
    */
    public static void removeSession(ComponentSession session) {
        synchronized (allInstances) {
            if (terminated) return;
            // Removal goes by host info alone, whichever session is currently stored there.
            allInstances.remove(session.getHostInfo());
        }
    }
    
    /**
     * Resolves an explicit route server only for a domain that already has a DomainList, since the
     * new session borrows that list's component jid and password.
     */
    private static ComponentSession findRouteSession(String domain,
        String routeServer) {

        DomainList domainList = getDomainList(domain.toLowerCase());
        if (null == domainList) return null;
        assert (null != domainList.getComponentJid());
        assert (null != domainList.getPassword());
        ComponentSession session = null;
        // "router:5888" gives host "router" and port 5888; "router" alone keeps DEFAULT_PORT.
        int indx = routeServer.indexOf(':');
        String host = routeServer;
        int port = ComponentSession.DEFAULT_PORT;
        if (-1 != indx) {
            boolean failed = false;
            host = routeServer.substring(0, indx).trim();
            try {
                port = Integer.parseInt(routeServer.substring(indx+1).trim());
            } catch (NumberFormatException nfEx) {
                failed = true;
            }
            // For "xmpp:router:5888" the first parse fails on "router:5888", so the leading "xmpp"
            // is skipped and the rest is parsed again into host "router" and port 5888;
            // "xmpp:router" gives "router" with DEFAULT_PORT. For a non-xmpp host with a bad port,
            // such as "router:abc", the port stays DEFAULT_PORT.
            if (failed && host.equalsIgnoreCase("xmpp")) {
                // check for <routeServer>xmpp:router:5888</routeServer>
                int indx1 = routeServer.indexOf(':', indx + 1);
                host = routeServer.substring(indx+1);
                port = ComponentSession.DEFAULT_PORT;
                if (-1 != indx1) {
                    host = routeServer.substring(indx+1, indx1);
                    try {
                        port = Integer.parseInt(routeServer.substring(
                            indx1+1).trim());
                    } catch (NumberFormatException nfEx) {
                    }
                }
            }
        }
        // Same "host:port" form as the keys addComponentSession stores.
        String hostInfo = host + ":" + port;
        synchronized (allInstances) {
            if (terminated) return null;
            session = (ComponentSession)allInstances.get(hostInfo);
        }
        if (null == session) {
            synchronized (newInstanceLock) {
                synchronized (allInstances) {
                    // Checked again after taking newInstanceLock, because another thread may have
                    // created the session since the first lookup.
                    session = (ComponentSession)allInstances.get(hostInfo);
                }
                if (null == session) {
                    session = new RedirectHostComponentSession(hostInfo,
                        domainList.getComponentJid(), domainList.getPassword());
                    synchronized (allInstances) {
                        // terminate ran during construction, so the new session is ended instead
                        // of cached.
                        if (terminated) {
                            session.terminate();
                            return null;
                        }
                        // A session already terminated when construction returns is handed back to
                        // the caller but not cached.
                        if (!session.isTerminated()) {
                            allInstances.put(hostInfo, session);
                        }
                    }
                }
            }
        }
        if (GatewayLog.isDebugOn()) {
            GatewayLog.debug("Finding route server session for : " +
                routeServer + " , " + session + " -> " +
                session.isConnected() + " , " + session.isTerminated());
        }
        return session;
    }
    
    /**
    * Returns a list of servers that can handle packets for the given domain.
    */
    public static DomainList getDomainList(String domain) {
        // Read under the allInstances monitor, which also guards domainInstances.
        synchronized (allInstances) {
            return (DomainList)domainInstances.get(domain);
        }
    }

    /**
     * Takes no lock itself; in this file it is called only from associateComponentSession, inside
     * the allInstances monitor.
     */
    public static void setDomainList(String domain, DomainList domainlist) {
        domainInstances.put(domain, domainlist);
    }
    
    /**
     * Each domain is lower-cased. The first session for a domain creates its DomainList and fixes
     * the jid and password; later sessions are appended unless the list already contains them.
     */
    public static void associateComponentSession(
        ComponentSession session, List domains) {
        if (GatewayLog.isDebugOn()) {
            GatewayLog.debug("Associating session : " +
                session + " with domains : " + domains);
        }
        String domain;
        Iterator iter = domains.iterator();
        synchronized (allInstances) {
            if (terminated) return;
            while (iter.hasNext()) {
                domain = (String) iter.next();
                domain = domain.toLowerCase();
                // xmpp domains
                DomainList currentSessions = getDomainList(domain);
                if (null == currentSessions) {
                    // no such mapping yet
                    currentSessions = new DomainList();
                    currentSessions.setDomain(domain);
                    currentSessions.setComponentJid(session.getComponentid());
                    currentSessions.setPassword(session.getPassword());
                    // Insertion order is kept, and the default chooser's round-robin index counts
                    // positions in this list.
                    List list = new LinkedList();
                    list.add(session);
                    currentSessions.setServers(list);
                    setDomainList(domain, currentSessions);
                    continue;
                }
                List list = currentSessions.getServers();
                assert(currentSessions.setComponentJid(session.getComponentid()));
                assert(currentSessions.setPassword(session.getPassword()));
                if (!list.contains(session)) list.add(session);
            }
        }
    }
    
    public void setComponentSessionChooser(ComponentSessionChooser chooser) {
        this.chooser = chooser;
    }
    
    /**
     * Only the first call does anything; the domain map is not cleared, so DomainLists keep their
     * sessions.
     */
    public static void terminate() {
        synchronized (allInstances) {
            if (terminated) return;
            // clear out locally cached sessions
            Iterator iter = allInstances.values().iterator();
            ComponentSession session;
            while (iter.hasNext()) {
                session = (ComponentSession) iter.next();
                session.terminate();
            }
            allInstances.clear();
            terminated = true;
        }
    }
    
    public static ComponentSession getInstance(String domain,
        String routeServer) {
        // A null or blank route server falls back to choosing by domain.
        boolean routeServerPresent = true;
        if (null == routeServer) routeServer = "";
        routeServer = routeServer.trim();
        if (routeServer.equals("")) {
            routeServerPresent = false;
        }

        if (routeServerPresent) {
            return findRouteSession(domain, routeServer);
        }

        synchronized (allInstances) {
            if (terminated) return null;
            domain = domain.toLowerCase();
            DomainList currentSessions = getDomainList(domain);
            if (GatewayLog.isDebugOn()) {
                GatewayLog.debug("currentSessions for domain : " +
                    domain + " -> " + currentSessions);
            }
            if (null == currentSessions) {
                // no entry for this domain yet
                return null;
            }
            // The chooser runs inside the allInstances monitor, so calls made through getInstance
            // never overlap.
            return chooser.chooseSession(currentSessions.getServers(), domain);
        }
    }
    
}
