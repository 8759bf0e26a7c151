/*
 * Answers jabber:iq:search requests and describes a user directory to service discovery. A get
 * returns the searchable field names. A set reduces the query's children to one pattern and search
 * type, runs RealmManager.search, and turns each principal into an item with nick, display name,
 * optional mail and an x element of its properties. A nick naming a domain with an open server
 * session is forwarded there when the requester is a LocalUser. The Discoverable methods describe
 * the service, a group or a contact by node, and list group members; the static block reads
 * monitoring and discovery settings once per class load.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.provider.UserSettingsStorageProvider;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;
import com.sun.im.service.util.StringUtility;
import com.sun.im.service.xmpp.JIDUtil;

/**
 * This class is responsible for handling iq searches.
 * IQ search provides a method for search clients to retreive XML-based results 
 * from a service.
 */
public class SearchHandler extends AbstractHandler implements Discoverable {

    /**
     * Looked up when each handler is constructed; process asks it whether a local search result
     * has a roster.
     */
    UserSettingsStorageProvider us = RealmManager.getUserSettingsStorageProvider();
    
    /**
     * Child element names with no namespace, used both to read the search fields and to build the
     * result items.
     */
    private static final NSI NSI_ITEM = new NSI("item", null);
    private static final NSI NSI_NICK = new NSI("nick", null);
    private static final NSI NSI_EMAIL = new NSI("email", null);
    private static final NSI NSI_FIRST = new NSI("first", null);
    private static final NSI NSI_LAST = new NSI("last", null);
    private static final NSI NSI_PROPERTY = new NSI("property", null);
    private static final NSI NSI_VALUE = new NSI("value", null);
    
    public static final String NAMESPACE = "jabber:iq:search";
    /**
     * Root element of every response query that process builds.
     */
    public static final NSI NAME = new NSI("query", NAMESPACE);
    
    public static final String X_NAMESPACE = "sun:xmpp:properties";
    /**
     * Wraps the per-result property list that process appends to each item.
     */
    public static final NSI X_NAME = new NSI("x", X_NAMESPACE);
    
    public static final NSI NSI_NEVER_USED = new NSI("never", null);
        
    /**
     * Read from iim_server.discofilter.principal.any with a default of false; when true,
     * discoverableBy accepts a JID from any domain instead of just hosted ones.
     */
    private static boolean _discoverableByAny = false;
    
    /**
     * Stays null when NMS has no monitor interface, in which case process runs searches without a
     * transaction.
     */
    static MonitorService searchService = null;
    
    static {
        MonitorInterface monitor = NMS.getMonitorInterface();
        if (monitor != null) { 
            searchService = monitor.getService(MonitorElementName.SEARCH_SERVICE);
        }
	ServerConfig sc = ServerConfig.getServerConfig();
        _discoverableByAny =
            sc.getBooleanValue("iim_server.discofilter.principal.any", false);
	sc.getSetting("iim_server.discofilter.principal.filter", null);
    }
    public SearchHandler() {
    }
    
    /**
     * Handles one search IQ. A packet that fails validation gets no reply, get and set are
     * answered on the session, and any other type gets a bad-request error. For set, the
     * transaction started here is handed to sendResult or sendError, or stopped directly when the
     * request is forwarded.
     */
    public void process(StreamEndPoint session, Packet packet) {
        String errorText = null;
        PacketError.Type errorType = null;

        if (Log.dbgon()) {
            Log.debug("[Search] new search packet received.");
        }
        
        // If the packet has not been validated, then exit.
        if (!session.validate(packet)) {
            return;
        }
       StreamDataFactory sdf = session.getDataFactory();

        List queryNodes = packet.listElements("query");
        // The packet must carry a query child, since get(0) on an empty list throws
        // IndexOutOfBoundsException.
        StreamElement query = (StreamElement) queryNodes.get(0); 
	
	
        // Built before branching, so get fills it with empty field elements and set fills it with
        // result items.
        StreamElement responseQuery = sdf.createElementNode(NAME, null);
        if (packet.getType().equals(InfoQuery.GET)) {
	    //send back list of searchable attributes	
	    if (Log.dbgon()) {
		Log.debug("[Search] get searchable attributes");
	    }
	    StreamDataFactory dataFactory = session.getDataFactory();
	    responseQuery.add(sdf.createElementNode(NSI_NICK, null));
	    responseQuery.add(sdf.createElementNode(NSI_EMAIL, null));
	    responseQuery.add(sdf.createElementNode(NSI_FIRST, null));
	    responseQuery.add(sdf.createElementNode(NSI_LAST, null));
	    // This reply passes no transaction because none is started in the get branch.
	    session.sendResult(packet, responseQuery);
	} else if (packet.getType().equals(InfoQuery.SET)) {
            String pattern = null;
            boolean byUid = false;
            // search filter type: 1 = first/last name, 2 = uid, 4 = email
            int type = 0;
	    String first = null;
	    String last = null;
	    MonitorTransaction transaction = null;
            if (searchService != null) {
                // Started before parsing, so the measured span covers parsing, the realm search
                // and the reply.
                transaction = searchService.createTransaction();
                transaction.start();
            }
	    
	    // Children with no text or only whitespace are skipped. The first child with real text
	    // decides the search; only first and last name are gathered together.
	    Iterator i = query.listElements().iterator();
	    while (i.hasNext()) {
		StreamElement filterElement = (StreamElement)i.next();
		// The pattern keeps the value of the last child read; a name search rebuilds it from first
		// and last after the loop.
		pattern = filterElement.normalizeText();
		if (pattern != null) {
		    pattern = pattern.trim();
		    if (pattern.length() <= 0) {
			pattern = null;
		    } else {
			
			if (filterElement.getLocalName().equals("nick")) {
                            // A nick value may be a full address such as user@domain; its domain
                            // decides whether the request is forwarded or stripped.
                            type = 2;
                            String domain = StringUtility.getDomainFromAddress(pattern, null);
                            if (domain != null 
                                && session.getUser() instanceof LocalUser) {
                                RemoteSession s2s = NMS.getRemoteSession(domain);
                                if (s2s != null) {
                                    // From is rewritten to the requester's session JID so the
                                    // remote reply comes back to it.
                                    packet.setFrom(session.getJID());
                                    try {
                                        s2s.send(session, packet);
                                    } catch(Exception e) {
                                        Log.printStackTrace(e);
                                        // A failed send answers service-unavailable and passes the
                                        // transaction so it is closed with the error.
                                        session.sendError(packet, 
                                            PacketError.CANCEL, "service-unavailable",
                                            "IQ request types are set or get, period.", 
                                            transaction);
                                        return;
                                    }                                    
        	                    if (transaction != null) {
        	                        // **** Stop transaction; code = success
        	                        transaction.stop(0);
        	                    }
                                    return;
                                }
                            }
                            // A nick in this server's own domain is reduced to its local part,
                            // e.g. "user@" + NMS.getName() becomes "user"; a null domain never
                            // matches.
                            if (NMS.getName().equalsIgnoreCase(domain)) {
                                pattern =  StringUtility.getLocalPartFromAddress(pattern);
                            }
			} else if (filterElement.getLocalName().equals("email")) {
                            type = 4;
			} else {
                            // Every other element name is a name search: spaces become wildcards,
                            // the value is wrapped in * and runs of * collapse, so "foo bar" gives
                            // "*foo*bar*" and "a  b" gives "*a**b*" and then "*a*b*".
                            type = 1;
                            pattern = StringUtility.substitute(pattern, " ", "*");
                            if (!pattern.startsWith("*")) {
                                pattern = "*" + pattern;
                            }
                            if (!pattern.endsWith("*")) {
                                pattern = pattern + "*";
                            }
                            while (pattern.indexOf("**") >= 0) {
                                pattern = StringUtility.substitute(pattern, "**", "*");
                            }
			    if (filterElement.getLocalName().equals("first")) {
				first = pattern;
			    } else {
				// Any name element not called first, including unknown names, fills last; a later
				// element of the same kind overwrites the earlier value.
				last = pattern;
			    }
			}
			// Nick and email end the loop at their first non-empty value, while name elements keep
			// going so both first and last can be collected; a nick or email after a name element
			// still decides the type.
			if (type != 1) break;
		    }
		}
	    }
	    if (type == 1) {
		if (first != null && last != null) {
		    // Both parts are joined with a space, e.g. "*foo*" and "*bar*" give "*foo* *bar*";
		    // with one part set, the null one is dropped.
		    pattern = first + " " + last;
		} else {
		    pattern = (first != null) ? first : last;
		}
	    }
	    if (Log.dbgon()) {
		Log.debug("[Search] pattern=" + pattern); 
	    }	
	    // A null pattern means no child had usable text; this is answered with a MODIFY
	    // bad-request.
	    if (pattern != null) {
		try {
                    
		    SearchReply srch = RealmManager.search(
                        session.getUser(), pattern, type, null);
                    IMPrincipal[] p = srch.getPrincipals();
                    
		    if (p != null) {
			for (int index = 0; index < p.length; index++) {
                            // there is a possibility that some of the local users 
                            // are not logged in but they have updated their profile
                            // We want them to be marked last if they are not logged on
                            if ((p[index] instanceof BaseUser) && (p[index].getDomainName().equalsIgnoreCase(session.getJID().getDomain()))) {
                                try {
                                    if (us.hasRoster((BaseUser)p[index]) == false) {
                                        p[index].setProperty("last","never");
                                    }
                                } catch (Exception e) {
                                    Log.printStackTrace(e);
                                }
                            }
			    StreamElement item = sdf.createElementNode(NSI_ITEM, null);
			    // Each item carries the JID as an attribute, the UID as nick and the display name
			    // as first; email is added when the mail property exists.
			    item.setAttributeValue("jid", p[index].getJID().toString());
			    StreamElement nick = sdf.createElementNode(NSI_NICK, null);
			    nick.addText(p[index].getUID());
			    item.add(nick);
			    StreamElement name = sdf.createElementNode(NSI_FIRST, null);
			    name.addText(p[index].getDisplayName());
			    item.add(name);
                            String mail = p[index].getProperty("mail");
                            if (mail != null) {
                                StreamElement email = sdf.createElementNode(NSI_EMAIL, null);
                                email.addText(mail);
                                item.add(email);
                            }

                            // add properties x-extension
                            StreamElement x = sdf.createElementNode(X_NAME, null);                        
                            // Each property becomes a property element: a String gives one value,
                            // a Set gives one value per member in iteration order, any other type
                            // gives an empty property, and a null value is skipped.
                            Enumeration props = p[index].propertyNames();
                            while (props.hasMoreElements()) {
                                String prop = (String)props.nextElement();
                                Object values = p[index].getValue(prop);
                                if (values == null) {
                                    continue;
                                }
                                
                                StreamElement eProp = sdf.createElementNode(NSI_PROPERTY);
                                eProp.setAttributeValue("name", prop);
                                if (values instanceof String) {
                                    StreamElement eVal = sdf.createElementNode(NSI_VALUE);
                                    eVal.addText((String)values);
                                    eProp.add(eVal);
                                } else if (values instanceof Set) {
                                    Iterator v = ((Set)values).iterator();
                                    while (v.hasNext()) {
                                        StreamElement eVal = sdf.createElementNode(NSI_VALUE);
                                        eVal.addText(v.next().toString());
                                        eProp.add(eVal);
                                    }
                                }
                                x.add(eProp);
                            }
                            item.add(x);
                            
			    responseQuery.add(item);
			}
		    }
		} catch (RealmException re) {
		    // The realm's message is sent as the error text; items gathered so far are dropped
		    // because only the error is sent.
		    errorType = PacketError.CANCEL;
		    errorText = re.getMessage();
		    Log.printStackTrace(re);
		}	
	    } else {
		errorType = PacketError.MODIFY;
		errorText = "Pattern missing or too short";
	    }
	    
            // If there was no error, send the result of the query, otherwise
            // send an error result.
            if (errorType == null) {
                session.sendResult(packet, responseQuery, transaction);
            } else {
                // MODIFY maps to bad-request and CANCEL maps to internal-server-error.
                session.sendError(packet, errorType, (errorType == PacketError.MODIFY) ? "bad-request" : "internal-server-error", errorText, transaction);
            }
        } else {
            // Result and error packets reach this branch.
            session.sendError(packet, PacketError.CANCEL, "bad-request",
                "IQ request types are set or get, period.");
        }
    }

    
    /**
     * A null or empty node describes this service itself. Any other node is parsed as a JID naming
     * a group or a contact. An unknown entry adds no identity; an exception is returned as an
     * internal-server-error.
     */
    public PacketError fillInfo(Packet packet, DiscoInfoQuery query, JID jid, String node, StreamEndPoint session) {
        if (node == null) {
            query.addIdentity(getCategory(), getType(), getName());
            query.addFeature(SearchHandler.NAMESPACE);
        } else if (node.equals("")) {
            query.addIdentity(getCategory(), getType(), getName());
            query.addFeature(SearchHandler.NAMESPACE);
        } else {
            try {
                if (Log.dbgon()) {
                    Log.debug("[SearchHandler] fillInfo for node: " + node);
                }
                // The node is a JID string; an empty node part marks a group whose DN is the
                // decoded resource, and anything else names a contact by its decoded bare JID.
                JID entryJID = new JID(node);
                if (entryJID.getNode().equals("")) {
                    String groupDN = JIDUtil.decodedResource(entryJID);
                    if (Log.dbgon()) {
                        Log.debug("[SearchHandler] fillInfo for groupDN: " + groupDN);
                    }
                    NMSGroup group = 
                        RealmManager.getGroup(session.getUser(), groupDN, false);
                    
                    if (group != null) {
                        query.addIdentity("x-entry", "group",  group.getDisplayName());                    
                    }
                } else {
                    String uid = JIDUtil.decodedJID(bareJID(entryJID));
                    if (Log.dbgon()) {
                        Log.debug("[SearchHandler] fillInfo for uid: " + uid);
                    }
                    LocalUser user = RealmManager.getUser(session.getUser(), uid);
                    if (user != null) {
                        query.addIdentity("x-entry","contact", user.getDisplayName());
                    }
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
                PacketError pe = session.getDataFactory().createPacketError(PacketError.CANCEL,
                                                "internal-server-error");
                pe.setText(e.getMessage());
                return pe;
            }
        }
        return null;
    }

    /**
     * Lists the members of the group whose DN is the decoded resource of node parsed as a JID. A
     * null node, a null DN or an unknown group adds no items and returns null; any exception
     * becomes a CANCEL internal-server-error carrying its message.
     */
    public PacketError fillItems(Packet packet, DiscoItemsQuery query, JID jid, String node, StreamEndPoint session) {
        if (node != null) {
            try {
                if (Log.dbgon()) {
                    Log.debug("[SearchHandler] fillItems node= " + node);
                }
                String groupDN = JIDUtil.decodedResource(new JID(node));
                if (Log.dbgon()) {
                    Log.debug("[SearchHandler] fillItems groupDN= " + groupDN);
                }
                NMSGroup group = null;
                IMPrincipal[] p = null;
                if (groupDN != null) {
                    group = RealmManager.getGroup(session.getUser(), groupDN, true);
                }
                if (group != null) {
                    p = group.getMembers();
                }
                if (p != null) {
                    for (int i=0; i< p.length; i++) {                    
                        query.addItem(p[i].getJID(), null, p[i].getDisplayName());
                    }
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
                PacketError pe = session.getDataFactory().createPacketError(PacketError.CANCEL,
                                                "internal-server-error");
                pe.setText(e.getMessage());
                return pe;
            }
        }
        return null;
    }
    
    /**
     * Item updates are refused with a MODIFY feature-not-implemented error.
     */
    public PacketError updateItems(Packet packet, DiscoItemsQuery query, JID jid, StreamEndPoint session) {
        return session.getDataFactory().createPacketError(PacketError.MODIFY, "feature-not-implemented");
    }

    /**
     * Used together with getCategory and getType as this service's discovery identity in fillInfo.
     */
    public String getName() { return "User Directory Service"; }
    
    /**
     * Marks the agent entry with an empty search element and a service element; the null return
     * means no error.
     */
    public PacketError fillAgentInfo(StreamElement agentElement, StreamEndPoint session) {
        StreamDataFactory sdf = session.getDataFactory();
        
        agentElement.add(sdf.createElementNode(new NSI("search", null), null));
        
        StreamElement service = sdf.createElementNode(new NSI("service", null), null);
        service.add(sdf.createText("jud"));
        agentElement.add(service);
        
        return null;
    }

    public String getCategory() {
        return "directory";
    }
    
    public String getType() {
        return "user";
    }
    
    /**
     * A new array is built on each call, so a caller may change it.
     */
    public String[] getNamespaces() {
        String[] ns = { "jabber:iq:search" };
        return ns;
    }

    /**
     * Browse requests get nothing added and no error.
     */
    public PacketError fillBrowseInfo(JID jid, StreamElement query, StreamEndPoint session) { return null; }

    /**
     * jid must not be null, since its domain is read before the flag is checked.
     */
    public boolean discoverableBy(JID jid) {
        String domain = jid.getDomain();
	return (_discoverableByAny || RealmManager.domainHosted(domain));
    }

}
