/*
 * Handles private-storage IQ requests (jabber:iq:private) from client sessions. A set saves each
 * child of the query as XML text through the realm's user settings provider, under a key made from
 * "private_" plus the child's local name. A get returns one of three things: the stored element, a
 * policy-attribute listing, or an empty element of the requested name. Non-client end points get a
 * bare result. Get and set each open a monitor transaction when the static initializer obtained
 * the matching factory, and that transaction is passed to the reply call.
 */
package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

public class PrivateHandler extends AbstractHandler {

    /**
     * Taken from the first loaded realm when the handler is constructed, so RealmManager.init must
     * already have run.
     */
    UserSettingsStorageProvider us      = RealmManager.getUserSettingsStorageProvider();

    /**
     * Turns a child's local name into a storage key; for example, a child named "roster" is kept
     * under "private_roster".
     */
    private static final String PREFIX = "private_";
    /**
     * Compared case-sensitively with the local name of a get's single child; the reply element is
     * built in namespace sun:xmpp:properties.
     */
    private static final String POLICY_EXT = "sunmsgrpolicy"; // only gets policy info
    private String[] superfluosUserDynamicAttrs = new String[] {
	"sunimproperties", "sunimuserproperties",
	"sunimuserconferenceroster", "sunimconferenceroster", 
	"sunimusernewsroster", "sunimnewsroster", 
	"sunimuserroster", "sunimroster",
	"sunpresenceentitydefaultaccess", "sunpresenceentityaccesspermitted",
	"sunpresenceentityaccessdenied", "sunpresencedefaultaccess", 
	"sunpresenceaccesspermitted", "sunpresenceaccessdenied", 
	"sunpresenceuserprivacy", "sunpresenceprivacy",
	"sunimuserprivatesettings"
    };

    /**
     * Matched ignoring case against prefix plus local name; this is the one key that is also
     * mirrored into the live LocalUser object.
     */
    public final static String NAMESPACE_SUNMSGR 	=  PREFIX + "sunmsgr";
    public final static String NAMESPACE_LDAPGROUP 	=  PREFIX + "sunldapgrp";
    public final static String NAMESPACE_ROSTER 	=  PREFIX + "roster";
    public final static String NAMESPACE_STORAGE	=  PREFIX + "storage";

    public final static String NAMESPACE_OLD_USER_PROPS 	=  PREFIX + "old_user_props";
    public final static String NAMESPACE_OLD_USER_ACLS 		=  PREFIX + "old_user_acls";

    /**
     * These stay null when the server has no monitor interface or the lookup throws, and process
     * then passes a null transaction to the reply calls.
     */
    static MonitorTransactionFactory getTranFactory = null;
    static MonitorTransactionFactory setTranFactory = null;

    static {
	MonitorInterface mon = NMS.get().getMonitorInterface();
	if (mon != null) {
	    try {
		getTranFactory = mon.getTransactionFactory("private-get");
		setTranFactory = mon.getTransactionFactory("private-set");
	    } catch (Exception e) { e.printStackTrace(); }
	}
    }

    public void process(StreamEndPoint sep, Packet packet) {
	if ((sep instanceof ClientSession) == false) {
	    sep.sendResult(packet);
	    return;
	}
	ClientSession session = (ClientSession) sep;
	String errorText = null;
	String errorCondition = null;
	PacketError.Type errorType = null;
	LocalUser user = (LocalUser) session.getUser();
	MonitorTransaction transaction = null;
	Log.debug("[Private] new packet");

	// A packet that fails validation gets no reply from this method.
	if (!session.validate(packet)) {
	    return;
	}

	List queryNodes = packet.listElements("query");
	// Only the first query element of the packet is examined.
	StreamElement query = (StreamElement) queryNodes.get(0);

	if (packet.getType().equals(InfoQuery.SET)) {
	    Log.debug("[Private] set properties");

	    if (setTranFactory != null) {
		transaction = setTranFactory.startTransaction();
	    }

	    // The transaction is started before the permission check, so a refusal is still reported
	    // against it.
	    if (!IMPolicyManager.canChangeSettings(user)) {
		session.sendError(packet, PacketError.AUTH, "not-authorized", "you are not authorized to change settings", transaction);
		return;
	    }

	    // Children are saved in document order. The first exception stops the loop, so children
	    // saved before it stay stored, later ones are skipped, and the exception's message becomes
	    // the error text.
	    for (Iterator i = query.listElements().iterator(); i.hasNext(); ) {
		try {
		    StreamElement element = (StreamElement) i.next();
		    us.savePrivateSettings(user, PREFIX + element.getLocalName(), element.toString());
		    String namespace = PREFIX + element.getLocalName();
		    // Besides being persisted, the sunmsgr block is pushed into the user object, because a
		    // later get for that key reads the user object instead of storage.
		    if ( NAMESPACE_SUNMSGR.equalsIgnoreCase(namespace) ) {
			user.setPrivateProperties( element );
		    }
		} catch (Exception e) {
		    errorType = PacketError.CANCEL;
		    errorText = e.getMessage();
		    Log.printStackTrace(e);
		    break;
		}
	    }

	    if (errorType == null) {
		session.sendResult(packet, transaction);
	    } else {
		session.sendError(packet, errorType, "internal-server-error", errorText, transaction);
	    }
	} else if (packet.getType().equals(InfoQuery.GET)) {
	    if (getTranFactory != null) {
		transaction = getTranFactory.startTransaction();
	    }

	    Log.debug("[Private] get properties");

	    packet.getFrom();
	    StreamDataFactory fac = session.getDataFactory();
	    StreamElement responseQuery = fac.createElementNode(new NSI("query", "jabber:iq:private"), null);

	    List privateExt = query.listElements();

	    // A get must name exactly one child element; zero or several are rejected as
	    // not-acceptable.
	    if (privateExt.size() == 0) {
		errorText = "jabber:iq:private extension get request should have atleast one child element";
		errorType = PacketError.MODIFY;
		errorCondition = "not-acceptable";
	    } else if (privateExt.size() > 1) {
		errorText = "jabber:iq:private extension get request should have atmost one child element";
		errorType = PacketError.MODIFY;
		errorCondition = "not-acceptable";
	    } else {
		StreamElement element = (StreamElement) privateExt.get(0);
		StreamElement e = null;
		if ( element.getLocalName().equals(POLICY_EXT) ) {
		    Map policyAttrs = new HashMap();
		    policyAttrs = IMPolicyManager.getPolicyAttrs( user );
		    e = (StreamElement) fac.createExtensionNode(new NSI(POLICY_EXT, "sun:xmpp:properties"));
		    // Each policy attribute becomes a property element with a name attribute, and its
		    // value or values become value children through addValue.
		    for (Iterator i = policyAttrs.keySet().iterator(); i.hasNext() ; ) {
			String propName = (String) i.next();
			StreamElement propElem = fac.createElementNode(new NSI("property", null), null);
			propElem.setAttributeValue("name",propName);
			Object values = policyAttrs.get(propName);
			addValue(propElem,values,fac);
			e.add(propElem);
		    }
		    responseQuery.add(e);
		} else {
		    try {
			String namespace = PREFIX + element.getLocalName();
			// Every key except sunmsgr is read back as the stored XML string and re-parsed into an
			// element for this session.
			if ( NAMESPACE_SUNMSGR.equalsIgnoreCase(namespace) ) {
			    e = (StreamElement) user.getPrivateProperties(session);
			} else {
			    String xml = us.getPrivateSettings(user, PREFIX + element.getLocalName());
			    if (xml != null) {
				e = (StreamElement) session.importElement(xml);
			    }
			}

			// When nothing is stored, the reply echoes an empty element with the requested name
			// and namespace, so the client still gets a well-formed answer.
			if (e == null) {
			    e = fac.createElementNode(new NSI(element.getLocalName(), element.getNamespaceURI()), null);
			}

			responseQuery.add(e);
		    } catch (Exception ex) { 
			errorText = ex.getMessage();
			errorType = PacketError.CANCEL;
			errorCondition = "internal-server-error";
			Log.printStackTrace(ex);
		    }
		}

		if (errorType == null) {
		    session.sendResult(packet, responseQuery, transaction);
		} else {
		    session.sendError(packet, errorType, errorCondition, errorText, transaction);
		}
	    }
	} else {
	    // Any IQ type other than set or get is refused with bad-request.
	    session.sendError(packet, PacketError.MODIFY, "bad-request", "IQ request types are set or get, period.");
	}
    }

	/**
	 * For a Set, one value element is added per member; for example, {"a","b"} yields two value
	 * elements in the set's iteration order. An empty set or a null value yields a single empty
	 * value element, so every property carries at least one value. Any other object is cast to
	 * String.
	 */
	private void addValue(StreamElement propElem, Object values, StreamDataFactory sdf) {
	    if (values instanceof Set) {
		Set valueSet = (Set) values;
		String valueStr = null;
		if (valueSet.size() == 0) {
		    valueStr = "";
		    addValue(propElem,valueStr,sdf);
		}
		for (Iterator j = valueSet.iterator(); j.hasNext(); ) {
		    valueStr = (String) j.next();
		    addValue(propElem,valueStr,sdf);
                }
	    } else {
		if (values == null) {
		    values = (Object) "" ;
		}
		addValue(propElem,(String)values,sdf);
	    } 
	}

	/**
	 * Appends one value child holding the text to the property element.
	 */
	private void addValue(StreamElement propElem, String value, StreamDataFactory fac) {
	    StreamElement valueElem = fac.createElementNode(new NSI("value",null),null);
	    valueElem.addText(value);
	    propElem.add(valueElem);
	}

}
