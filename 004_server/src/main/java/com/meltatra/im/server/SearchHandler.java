/*
 * Serves the jabber:iq:search user directory and answers service discovery for it. A GET query
 * returns the searchable fields nick, email, first and last. A SET query turns its filter children
 * into one search pattern and type, runs RealmManager.search as the session's user, and returns
 * each principal as an item with nick, name, an optional email and an x element listing its
 * properties. The disco methods describe either the service itself or, for a node that encodes a
 * group or user as a JID, that entry's identity and a group's members. SET searches are timed
 * through a monitor transaction when the static factory could be obtained.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.util.StringUtility;
import com.sun.im.service.xmpp.JIDUtil;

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

public class SearchHandler extends AbstractHandler implements Discoverable {
	
    /**
     * Fetched from RealmManager when each handler instance is built; used to mark found users who
     * have no stored roster.
     */
    UserSettingsStorageProvider us = RealmManager.getUserSettingsStorageProvider();
      
    /**
     * Element names without a namespace, used for the search form fields and the result items.
     */
    private static NSI NSI_ITEM      = new NSI("item",  null );
    private static NSI NSI_NICK      = new NSI("nick",  null );
    private static NSI NSI_EMAIL     = new NSI("email", null );
    private static NSI NSI_FIRST     = new NSI("first", null );
    private static NSI NSI_LAST      = new NSI("last",  null );

    /**
     * Children of the x element in results: one property element per principal property, each
     * holding value elements.
     */
    private static NSI NSI_PROPERTY  = new NSI("property", null);
    private static NSI NSI_VALUE     = new NSI("value",    null);

	public static String NAMESPACE   = "jabber:iq:search";	

	public static NSI NAME           = new NSI ("query",NAMESPACE);

	public static String X_NAMESPACE      = "sun:xmpp:properties";	
	
	public static NSI X_NAME          = new NSI ("x",X_NAMESPACE);
	
    public static NSI NSI_NEVER_USED  = new NSI("never", null );
    static MonitorTransactionFactory tranFactory = null;

    static {
        // The factory is looked up once per class. If there is no monitor or the lookup throws, it
        // stays null and searches run untimed.
        MonitorInterface monitor = NMS.get().getMonitorInterface();
        if (monitor != null) {
            try {
                tranFactory = monitor.getTransactionFactory("search");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	public void process (StreamEndPoint session, Packet packet) {
		String errorText = null;
		PacketError.Type errorType = null;

		Log.debug("[Search] new search packet received.");

        // Packets that fail the session's check are dropped without any reply.
        if (!session.validate(packet))
            return;

		StreamDataFactory sdf = session.getDataFactory();

		List queryNodes  = packet.listElements("query");
		// The first query child is used as the filter container; the packet must carry at least
		// one, or get(0) throws.
		StreamElement query = (StreamElement)queryNodes.get(0);

		StreamElement responseQuery = sdf.createElementNode(NAME, null );

		// A GET asks for the form, and the reply lists the four field names empty, in the order
		// nick, email, first, last.
		if (packet.getType().equals (InfoQuery.GET)) {
			Log.debug("[Search] get searchable attributes");

			StreamElement x;
	        
			x = session.getDataFactory ().createElementNode(NSI_NICK, null);
			responseQuery.add(x);

			x = session.getDataFactory ().createElementNode(NSI_EMAIL, null);
			responseQuery.add(x);

			x = session.getDataFactory ().createElementNode(NSI_FIRST, null);
			responseQuery.add(x);

			x = session.getDataFactory ().createElementNode(NSI_LAST, null);
			responseQuery.add(x);

			session.sendResult (packet,responseQuery);

		}
		else if (packet.getType().equals (InfoQuery.SET)) {

			// search type: 1 = name, 2 = user id, 4 = e-mail
			int uidtype = 0;
			String pattern = null;

            boolean byUid = false;

			String first = null;
			String last  = null;
			// The transaction covers only SET searches and is passed along with the result or
			// error reply.
			MonitorTransaction transaction = null;
			if (tranFactory != null)
			    transaction = tranFactory.startTransaction();

			Iterator i = query.listElements().iterator();
			while (i.hasNext()) {
			    StreamElement filterElement = (StreamElement)i.next();
				// Blank filters are skipped and pattern is reset. A query whose filters are all
				// blank therefore ends with pattern null and gets a bad-request error.
				pattern = filterElement.normalizeText();

				if (pattern != null) pattern = pattern.trim();
			    if ((pattern == null) || (pattern.length() <= 0)) {
			    	pattern = null;
			    	continue;
			    }

				// A nick search is by user id. An address in this server's domain is cut to its
				// local part, so "bob@thisserver" searches for "bob", while other domains are kept
				// whole.
				if ( filterElement.getLocalName().equals ("nick") ) {
					uidtype = 2;
					String domain = StringUtility.getDomainFromAddress(pattern, null);
					if (domain != null && domain.equalsIgnoreCase(NMS.getName()) == true) {
						pattern = StringUtility.getLocalPartFromAddress(pattern);
					}
				} else if ( filterElement.getLocalName().equals ("email") ) {
					uidtype = 4;
				} else  {
					// Any other field, whether first, last or unknown, is a name search. Spaces
					// become wildcards, the pattern is wrapped in * and runs of * collapse: "John
					// Smith" becomes "John**Smith", then "*John**Smith*", then "*John*Smith*".
					uidtype = 1;
					pattern = StringUtility.substitute(pattern, " ", "*");
					if (!pattern.startsWith("*")) pattern = "*" + pattern;
					if (!pattern.endsWith("*")) pattern = pattern + "*";
					while (pattern.indexOf("**") >= 0)
						pattern = StringUtility.substitute(pattern, "**", "*");

					// Every name field other than first, unknown ones included, fills the
					// last-name pattern; a later filter of the same kind overwrites an earlier
					// one.
					if ( filterElement.getLocalName().equals ("first") ) {
						first = pattern;
					} else {
						last = pattern;
					}
				}
				// The first non-blank nick or email filter ends the scan and wins, even after name
				// filters were seen. Name filters keep the scan going so that first and last can
				// both be collected.
				if (uidtype != 1)
					break;
			}

			// For a name search both halves are joined with a space, so "*Ann*" and "*Lee*" give
			// "*Ann* *Lee*"; otherwise whichever half is set is used.
			if (uidtype == 1) {
				if ((first != null) && (last != null))
					pattern = first + " " + last;
				else
					pattern = (first != null) ? first : last;
			}

			Log.debug("[Search] pattern=" + pattern);

			if (pattern != null) {
				try {
					// The search runs as the requesting user, with the last argument passed as
					// null.
					SearchReply srch = RealmManager.search((BaseUser) session.getUser(), pattern, uidtype, null);
					IMPrincipal [] p = srch.getPrincipals();

					if (p != null) {
						for (int index=0; index<p.length; index++) {
							// Only BaseUser principals in the session's own domain are checked for
							// a stored roster. Those without one get last set to never before
							// their properties are written into the reply. A failed roster check
							// is logged, and the item is still returned.
							if (p[index] instanceof com.meltatra.im.server.BaseUser && p[index].getDomainName().equalsIgnoreCase(session.getJID().getDomain()))
                            {
                                try {
                                    if (!us.hasRoster((com.meltatra.im.server.BaseUser)p[index]))
                                        p[index].setProperty("last","never");
                                }
                                catch (Exception e) {
                                    Log.printStackTrace(e);
                                }
                            }

							// Each result item carries the JID as an attribute, the UID as nick
							// and the display name in the first element. Email is added only when
							// the mail property is set.
							StreamElement item = sdf.createElementNode(NSI_ITEM, null);
							item.setAttributeValue("jid", p[index].getJID().toString());
							StreamElement nick = sdf.createElementNode(NSI_NICK,null);
							nick.addText(p[index].getUID());
							item.add(nick);
							StreamElement name = sdf.createElementNode(NSI_FIRST,null);
							name.addText(p[index].getDisplayName());
							item.add(name);
							String mail = p[index].getProperty("mail");
							if (mail != null) {
								StreamElement email = sdf.createElementNode(NSI_EMAIL,null);
								email.addText(mail);
								item.add(email);
							}

                            StreamElement x;
                            
							x = sdf.createElementNode(X_NAME, null);
                            // Each property with a non-null value becomes a property element. A
                            // String gives one value, a Set gives one value per member via
                            // toString, and any other type gives a property with no values.
                            Enumeration props = p[index].propertyNames();
                            while (props.hasMoreElements())
                            {
                                String prop = (String) props.nextElement();
                                Object values = p[index].getValue(prop);
                                if (values == null)
                                    continue;
                                StreamElement eProp = sdf.createElementNode(NSI_PROPERTY);
                                eProp.setAttributeValue("name",prop);
                                if (values instanceof String)
                                {
                                    StreamElement eVal = sdf.createElementNode(NSI_VALUE);
                                    eVal.addText((String)values);
                                    eProp.add(eVal);
                                }
                                else if (values instanceof Set)
                                {
                                    Iterator v = ((Set)values).iterator();
                                    while (v.hasNext())
                                    {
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
					// A realm failure is reported as cancel with internal-server-error and the
					// exception message.
					errorType = PacketError.CANCEL;
					errorText = re.getMessage();
					Log.printStackTrace(re);
				}
			} else {

				// No usable pattern means every filter was blank, so the client is asked to modify
				// the request with bad-request.
				errorType = PacketError.MODIFY;
				errorText = "Pattern missing or too short";
			}

			// errorType picks the reply: null sends the result, MODIFY maps to bad-request and
			// CANCEL maps to internal-server-error.
			if (errorType == null)
				session.sendResult(packet, responseQuery,transaction);
			else
				session.sendError(packet,errorType,(errorType == PacketError.MODIFY) ? "bad-request" : "internal-server-error",errorText,transaction);
		} else{
			// Any IQ type other than GET or SET is rejected, and no transaction was started for
			// it.
			session.sendError(packet,PacketError.CANCEL,"bad-request","IQ request types are set or get, period.");
		}

	}

	/**
	 * A null or empty node describes the directory service itself with its identity and the search
	 * feature. Any other node is parsed as a JID. Without a node part, its decoded resource names
	 * a group; otherwise its decoded bare JID names a user, and the matching entry is added as an
	 * x-entry identity. Unknown entries add nothing, any exception returns CANCEL, and null means
	 * no error.
	 */
	public PacketError.Type fillInfo (DiscoInfoQuery query, JID jid, String node,    StreamEndPoint session) {
		if (node == null)
		{
			query.addIdentity(getCategory(),getType(),getName ());
			query.addFeature(NAMESPACE);
			return null;
		}
		else if (node.equals(""))
		{
			query.addIdentity(getCategory(),getType(),getName ());
			query.addFeature(NAMESPACE);
			return null;
		}

		try {
			Log.debug("[SearchHandler] fillInfo for node: "+node);
			JID entryJID = new JID(node);
			if (!entryJID.hasNode())
			{
				String groupDN = JIDUtil.decodedResource(entryJID);
				Log.debug("[SearchHandler] fillInfo for groupDN: "+groupDN);
				NMSGroup group = RealmManager.getGroup((BaseUser)session.getUser(), groupDN, false);
				if (group != null)
					query.addIdentity("x-entry", "group", group.getDisplayName ());
			}
			else
			{
				String uid = JIDUtil.decodedJID(entryJID.toBareJID());
				Log.debug("[SearchHandler] fillInfo for uid: "+uid);
				LocalUser user = RealmManager.getUser((BaseUser)session.getUser(), uid);
				if (user != null)
					query.addIdentity("x-entry", "contact", user.getDisplayName ());
			}

		} catch (Exception e) {
			Log.printStackTrace (e);
			Log.error ("[SearchHandler#fillInfo ] "+e.toString());
			return PacketError.CANCEL;
		}
		return null;
	}

	/**
	 * Lists a group's members as disco items, each with its JID and display name. The node is
	 * parsed as a JID whose decoded resource is the group DN. A null node, null DN or missing
	 * group adds no items, and any exception returns CANCEL.
	 */
	public PacketError.Type fillItems (DiscoItemsQuery query, JID jid, String node,  StreamEndPoint session) {

		if (node != null)
		{
			try {
				Log.debug("[SearchHandler] fillItems node= "+node);
				String groupDN = JIDUtil.decodedResource(new JID(node));
				Log.debug("[SearchHandler] fillItems groupDN= "+groupDN);
				NMSGroup group = null;
				IMPrincipal p [] = null;
				if (groupDN != null)
					group = RealmManager.getGroup((BaseUser)session.getUser(), groupDN, true);
				if (group != null)
				{
					p = group.getMembers();
				}

				if (p != null)
				{
					for (int i=0; i<p.length;i++)
					{
						query.addItem(p[i].getJID(), null, p[i].getDisplayName());
					}
				}



			} catch (Exception e) {
				Log.printStackTrace (e);
				Log.error ("[SearchHandler#fillInfo ] "+e.toString());
				return PacketError.CANCEL;
			}
		}
		return null;
	}

	/**
	 * Updating items is always refused with MODIFY.
	 */
	public PacketError.Type updateItems (DiscoItemsQuery query, JID jid, StreamEndPoint session) {
		return PacketError.MODIFY;
	}

	public String getName () {
		return "User Directory Service";
	}



	/**
	 * Fills an agent entry with an empty search element and a service element whose text is jud.
	 */
	public PacketError.Type fillAgentInfo (StreamElement agentElement, StreamEndPoint session) {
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
	 * Only the search namespace is claimed.
	 */
	public String [] getNamespaces () {
		return new String [] {NAMESPACE};
	}

	/**
	 * Adds nothing to browse replies and reports no error.
	 */
	public PacketError.Type fillBrowseInfo (JID jid, StreamElement query,  StreamEndPoint session) {

		return null;

	}

}
