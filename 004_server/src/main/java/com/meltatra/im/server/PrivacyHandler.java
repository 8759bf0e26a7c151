/*
 * Serves privacy-list IQ requests from client sessions and decides whether a packet passes a
 * privacy list. process handles two kinds of request. Set requests switch the session's active
 * list, change or clear the user's default list, or replace or delete a named list. Get requests
 * return either the list names with default and active markers, or the items of one list. Stored
 * privacy data is taken from the LocalUser with getPrivacy under a read (false) or write (true)
 * hold and handed back with releasePrivacy or, after a change, savePrivacy. evaluate applies the
 * matching item of lowest order, helped by isResourceMatch and checkLDAPGroup, and buildQuery
 * turns an XML string into a PrivacyQuery of lists and items in the form evaluate reads.
 */
package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.xmpp.JIDUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.core.PrivacyItem;
import org.jabberstudio.jso.x.core.PrivacyList;
import org.jabberstudio.jso.x.core.PrivacyQuery;
import org.jabberstudio.jso.x.core.RosterItem;
import org.xml.sax.SAXException;

public class PrivacyHandler extends AbstractHandler {
    
    UserSettingsStorageProvider us =
                    RealmManager.getUserSettingsStorageProvider();
    
    /**
     * Element name and namespace of the privacy query; used to find the query in a request, to
     * build every response query and to create the query in buildQuery.
     */
    protected static final NSI QUERY_NSI =
            new NSI("query", "jabber:iq:privacy");
    
    /**
     * Monitoring factories for get and set transactions; they stay null when there is no monitor
     * interface or the lookup throws, and process starts a transaction only when the matching
     * factory is non-null.
     */
    static MonitorTransactionFactory getTranFactory = null;
    static MonitorTransactionFactory setTranFactory = null;
    
    static {
        // Runs once when the class loads, so both factories are fixed for the life of the class.
        MonitorInterface monitor = NMS.get().getMonitorInterface();
        if (monitor != null) {
            try {
                getTranFactory = monitor.getTransactionFactory("privacy-get");
                setTranFactory = monitor.getTransactionFactory("privacy-set");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Answers one privacy IQ: it collects an error type, condition and text while it works, and at
     * the end sends either a result carrying responseQuery or one error, both tied to the monitor
     * transaction if one was started.
     */
    public void process(StreamEndPoint endPoint, Packet packet) {
        
        // Only client sessions carry a user and privacy state, so any other endpoint gets a plain
        // result and nothing is read or changed.
        if (!(endPoint instanceof ClientSession)) {
            endPoint.sendResult(packet); // better way?
            return;
        }
        
        ClientSession session = (ClientSession)endPoint;
        String errorText = null;
        String errorCondition = null;
        PacketError.Type errorType = null;
        StreamElement responseQuery = null;
        LocalUser user = (LocalUser)session.getUser();
        StreamDataFactory sdf = session.getDataFactory();
        MonitorTransaction transaction = null;
        
        // validate sends its own response when the packet is rejected, so this method just returns
        // without sending a second one.
        if (!session.validate(packet)) {
            // response sent
            return;
        }
        // Only the first privacy query element of the packet is used; any further query elements
        // are ignored.
        List queryNodes = packet.listElements(QUERY_NSI);
        PrivacyQuery query = (PrivacyQuery)queryNodes.get(0);
        
        // A set request must carry exactly one directive: an active name, a default name, or one
        // list.
        if (packet.getType() == InfoQuery.SET) {
            
            if (setTranFactory != null) {
                transaction = setTranFactory.startTransaction();
            }
            
            responseQuery = sdf.createElementNode(QUERY_NSI, null);
            StreamElement list = null;
            // Records which hold (FALSE read, TRUE write) is open, so the catch block can hand
            // back exactly the hold that was taken if an exception cuts the work short.
            Boolean heldPrivacy = null;
            
            try {
                List directives = query.listElements();
                // For example, a query with both <active/> and <default/> children has size 2 and
                // is answered with bad-request without touching stored data.
                if (directives.size() != 1) {
                    errorType = PacketError.MODIFY;
                    errorCondition = "bad-request";
                    errorText = "Set privacy request with more than one directive";
                } else {
                    String name = null;
                    
                    /* Check if we have new active list. If so empty out the active list and make it null.
                     * Or change the active list to the new one specified
                     */
                    if (query.hasActive()) {
                        // The active list is per session, so only a read hold is needed to check
                        // that the named list exists.
                        PrivacyQuery privacy = user.getPrivacy(false);
                        heldPrivacy = Boolean.FALSE;
                        
                        name = query.getActive();
                        // A missing or empty active name means the session turns its active list
                        // off instead of switching to another one.
                        if (name != null && !name.equals("")) {
                            // test existence
                            if (privacy.getPrivacyList(name) != null) {
                                user.activatePrivacyList(name, session);
                            } else {
                                errorType = PacketError.CANCEL;
                                errorCondition = "item-not-found";
                                errorText = "Unknown privacy list: " + name;
                            }
                        } else {
                            user.deactivatePrivacyList(session);
                        }
                        // The read hold is released on every path of the active branch, including
                        // the unknown-list error.
                        user.releasePrivacy(false);
                    } else if (query.hasDefault()) { // change default list
                        // Changing the default edits the stored data, so a write hold is taken;
                        // each path below ends it once, with savePrivacy on success or
                        // releasePrivacy(true) on error.
                        PrivacyQuery privacy = user.getPrivacy(true);
                        heldPrivacy = Boolean.TRUE;
                        
                        name = query.getDefault();
                        
                        // a blank default list name unsets the default privacy list
                        String currDefault = privacy.getDefault();
                        if (name != null && !name.equals("")) {
                            // test existence
                            if (privacy.getPrivacyList(name) != null) {
                                // The in-use test is made on the current default, not on the new
                                // name, so the switch is refused while another resource still
                                // depends on the old default.
                                if (!user.isPrivacyListInUse(currDefault, session)) {
                                    privacy.setDefault(name);
                                    // Saving also ends the write hold in this method, which is why
                                    // no releasePrivacy follows on the success path.
                                    user.savePrivacy();
                                    Log.debug("[Privacy] modified privacy list");
                                } else {
                                    user.releasePrivacy(true);
                                    errorType = PacketError.CANCEL;
                                    errorCondition = "conflict";
                                    errorText = "Privacy list " + name + " is in use by other resources.";
                                }
                            } else {
                                user.releasePrivacy(true);
                                errorType = PacketError.CANCEL;
                                errorCondition = "item-not-found";
                                errorText = "Unknown privacy list: " + name;
                            }
                        } else {
                            // A blank or missing default name removes the default, under the same
                            // in-use test as a switch.
                            if (!user.isPrivacyListInUse(currDefault, session)) {
                                privacy.removeDefault();
                                user.savePrivacy();
                                Log.debug("[Privacy] modified privacy list");
                            } else {
                                user.releasePrivacy(true);
                                errorType = PacketError.CANCEL;
                                errorCondition = "conflict";
                                errorText = "Privacy list " + name + " is in use by other resources.";
                            }
                        }
                    }
                    /* The request contains a privacy list. Create the list
                     * find and store it
                     */
                    else {
                        // The first list child gives the name; list is then looked up again by
                        // that name so the stored copy is made from the query's named list.
                        list = (PrivacyList)query.listPrivacyLists().get(0);
                        name = list.getAttributeValue("name");
                        // test kind of list
                        if (list.getLocalName().equals("list")) {
                            // A list with no name attribute cannot be stored or matched, so it is
                            // rejected as bad-request before any hold is taken.
                            if (name != null) {
                                boolean modified = true;
                                PrivacyQuery privacy = user.getPrivacy(true);
                                heldPrivacy = Boolean.TRUE;
                                
                                list = query.getPrivacyList(name);
                                
                                // Any stored list with this name is taken out first, so it is
                                // either replaced by the new copy, dropped, or put back below when
                                // the change is refused.
                                PrivacyList current = privacy.getPrivacyList(name);
                                if (current != null)
                                    privacy.remove(current);
                                
                                // Handler for current active list
                                PrivacyList apl = session.getActivePrivacyList();
                                
                                // A list without items removes the stored list
                                if (!list.listElements().isEmpty()) {
                                    // A copy is stored so the request element can later be
                                    // stripped of its items for the broadcast without changing the
                                    // saved list.
                                    privacy.add((StreamElement)list.copy());
                                    // When this session is using the replaced list, it is
                                    // activated again so the session picks up the new items at
                                    // once.
                                    if (apl != null && apl.getName().equals(name)) { // If modifying active list
                                        Log.debug("[Privacy] Refreshed the active privacy list: " + name);
                                        user.activatePrivacyList(name, session);    // Refresh the active list
                                    }
                                } else {
                                    // Deleting a list that other resources use is refused with
                                    // conflict, and the removed stored list is added back
                                    // unchanged.
                                    if (user.isPrivacyListInUse(name, session)) {
                                        errorType = PacketError.CANCEL;
                                        errorCondition = "conflict";
                                        errorText = "Privacy list " + name + " is in use by other resources.";
                                        privacy.add(current);
                                        modified = false;
                                    } else {
                                        // Deleting a name that was never stored is reported as
                                        // item-not-found, with nothing to save.
                                        if (current == null) {
                                            errorType = PacketError.CANCEL;
                                            errorCondition = "item-not-found";
                                            errorText = "Privacy list " + name + " does not exists";
                                            modified = false;
                                        } else {
                                            // The session stops using a list that is being
                                            // deleted, and the default is cleared when it named
                                            // that list, so neither points at a missing list.
                                            if (apl != null && apl.getName().equals(name)) { // If removing active list
                                                user.deactivatePrivacyList(session);
                                            }
                                            // Remove default if default
                                            if (privacy.getDefault().equals(name))
                                                privacy.removeDefault();
                                        }
                                    }
                                }
                                // Every path inside the named-list branch ends the write hold
                                // once: savePrivacy when stored data changed, releasePrivacy(true)
                                // when the change was refused.
                                if (modified) {
                                    user.savePrivacy();
                                    Log.debug("[Privacy] modified/added privacy list: " + list);
                                } else {
                                    user.releasePrivacy(true);
                                }
                            } else {
                                errorType = PacketError.MODIFY;
                                errorCondition = "bad-request";
                                errorText = "missing privacy list name";
                            }
                        } else {
                            user.releasePrivacy(true);
                            errorType = PacketError.MODIFY;
                            errorCondition = "bad-request";
                            errorText = "Unrecognized privacy element: " + list.getLocalName();
                        }
                    }
                }
                // Reached only when no exception was thrown, so the catch block below never
                // releases a hold that this path already ended.
                heldPrivacy = null;
            } catch (Exception ex) {
                Log.printStackTrace(ex);
                if (heldPrivacy != null) {
                    user.releasePrivacy(heldPrivacy.booleanValue());
                }
                // Any exception becomes internal-server-error, with the exception message as the
                // error text.
                errorType = PacketError.CANCEL;
                errorCondition = "internal-server-error";
                errorText = ex.getMessage();
            }
            
            if (errorType == null) {
                // list is non-null only for a named-list directive; active and default changes are
                // answered but not broadcast.
                if (list != null) {
                    // The items are removed so the push carries only the list name, and the
                    // emptied element is the request's own, not the stored copy.
                    list.clearElements(); // do not send <item/> children back
                    // Clearing the sender lets broadcast fill in its own addressing when it pushes
                    // the change to the user's other resources.
                    packet.setFrom(null);  // next broadcast
                    user.broadcast(packet); // push to all resources as needed
                }
                session.sendResult(packet, responseQuery, transaction);
            } else {
                session.sendError(packet, errorType, errorCondition, errorText, transaction);
            }
        } else if (packet.getType() == InfoQuery.GET) {
            
            if (getTranFactory != null) {
                transaction = getTranFactory.startTransaction();
            }
            
            // A get only reads, so a read hold is taken once here and released after the try block
            // on both the success and the exception path.
            responseQuery = sdf.createElementNode(QUERY_NSI, null);
            PrivacyQuery privacy = user.getPrivacy(false);
            try {
                List elements = query.listElements("list");
                // With no <list/> child the reply is a summary: one empty element per stored list,
                // plus the default and active names.
                if (elements.isEmpty()) {
                    // user has a number of privacy lists
                    Iterator iter = privacy.listPrivacyLists().iterator();
                    while (iter.hasNext()) {
                        // Each list is cloned before its items are cleared, so the summary holds
                        // only names.
                        PrivacyList pl = (PrivacyList)((PrivacyList)iter.next()).clone();
                        pl.clearElements(); // do not copy children
                        responseQuery.add(pl);
                    }
                    
                    /* Set the 'default' name=val pair
                     */
                    String defaultList = privacy.getDefault();
                    // An empty default name stands for no default, so the default attribute is
                    // omitted from the reply.
                    if (!defaultList.equals("")) {
                        ((PrivacyQuery)responseQuery).setDefault(defaultList);
                    }
                    
                    /* Set the 'active' name=val pair
                     */
                    PrivacyList list = session.getActivePrivacyList();
                    // The active marker comes from this session, so two resources of one user may
                    // see different active names.
                    if (list != null) {
                        ((PrivacyQuery)responseQuery).setActive(list.getName());
                    }
                    
                } else {
                    // requesting full list
                    if (elements.size() != 1) {
                        errorType = PacketError.MODIFY;
                        errorCondition = "bad-request";
                        errorText = "Can only request one privacy list.";
                    } else {
                        String name = ((StreamElement)elements.get(0)).getAttributeValue("name");
                        
                        Log.debug("[Privacy] Retrieving " + name);
                        PrivacyList pl = privacy.getPrivacyList(name);
                        
                        if (pl != null) {
                            // Before the list is returned, the children of each <message/> element
                            // inside its items are cleared, so the reply carries no nested message
                            // content.
                            Iterator plItems = pl.listElements("item").iterator();
                            while (plItems.hasNext()) {
                                StreamElement item = (StreamElement)plItems.next();
                                Iterator messages = item.listElements("message").iterator();
                                while (messages.hasNext()) {
                                    ((StreamElement)messages.next()).clearElements();
                                }
                            }
                            responseQuery.add(pl);
                            Log.debug("[Privacy] Returning " + pl);
                        } else {
                            errorType = PacketError.CANCEL;
                            errorCondition = "item-not-found";
                            errorText = "Unknown privacy list: " + name;
                        }
                    }
                }
            } catch (Exception ex) {
                Log.printStackTrace(ex);
                errorType = PacketError.CANCEL;
                errorCondition = "internal-server-error";
                errorText = ex.getMessage();
            }
            user.releasePrivacy(false);
            
            if (errorType == null) {
                session.sendResult(packet, responseQuery, transaction);
            } else {
                session.sendError(packet, errorType, errorCondition, errorText, transaction);
            }
        } else {
            // Only set and get are served here; any other IQ type gets bad-request and starts no
            // transaction.
            session.sendError(packet, PacketError.MODIFY, "bad-request",
                    "IQ request types are set or get, period.");
        }
    }
    
    /** Evaluate a given packet against the given privacy list.
     * Returns true if the packet is allowed, false otherwise.
     */
    public static boolean evaluate(Packet packet, LocalUser u, PrivacyList pl, boolean in) {
        
        // A missing list blocks nothing.
        if (pl==null) {
            // no list to evaluate against
            return true;
        }
        // just for debugging
        Collection privacyItems = pl.listItems();
        Iterator privacyIterator = privacyItems.iterator();
        while (privacyIterator.hasNext()) {
            PrivacyItem item = (PrivacyItem)privacyIterator.next();
            if (item != null)
               Log.debug("PrivacyHandler#evaluate [  " + u.getUID() + " ] type " + item.getType() + " action " +
                   item.getAction() + " value " + item.getValue());
        }
        
        /* Result and error IQs always pass.
         *
         * NOTE: Should we examine if the packet is from
         * a server?
         */
        if (packet instanceof InfoQuery) {
            // Result and error IQs pass without looking at the list.
            if (((InfoQuery)packet).getType().equals(InfoQuery.RESULT) ||
                    ((InfoQuery)packet).getType().equals(Packet.ERROR)) {
                return true;
            }
        }
        /*
         * Subscription related presences are always let through
         * without applying blocking.
         */
        if (packet instanceof Presence) {
            // Subscription requests and their answers pass even when an item would deny the
            // subject.
            if (Presence.SUBSCRIBE.equals(packet.getType()) ||
                    Presence.SUBSCRIBED.equals(packet.getType()) ||
                    Presence.UNSUBSCRIBE.equals(packet.getType()) ||
                    Presence.UNSUBSCRIBED.equals(packet.getType())) {
                return true;
            }
        }
        JID subject;
        // For an incoming packet the rule subject is the sender, for an outgoing one the
        // recipient; a packet without that address passes.
        if (in)
            subject = packet.getFrom();
        else
            subject = packet.getTo();
        if (subject == null) {
            // no subject. pass it on
            return true;
        }
        // The subject is reduced to a bare JID, so a resource in the packet address never affects
        // matching.
        subject = subject.toBareJID();
        
        // this is the rule that is applied
        PrivacyItem relevant = null;
        
        // return value
        boolean allow = true;
        
        
        if (pl==null)
            Log.debug("PrivacyHandler#evaluate [ " + u.getUID() + " ]: Privacy list is null");
        
        List itemList = pl.listItems();
        if (itemList==null)
            return true;
        Iterator listIterator = itemList.iterator();
        // The loop keeps the matching item with the lowest order, whatever order the items come
        // in. For example, with "order 5 allow all" listed before "order 1 deny a@x", a packet
        // from a@x/home first matches order 5, then order 1 replaces it because 1 < 5, so the
        // result is deny. When orders are equal, the first matching item is kept.
        while (listIterator.hasNext()) {
            
            PrivacyItem item = (PrivacyItem)listIterator.next();
            /* If multiple list items are applicable to a
             * particular entity, the item with the lowest order is
             * honored and all others ignored.
             */
            if (relevant == null || item.getOrder() < relevant.getOrder()) {
                PrivacyItem.Type type = item.getType();
                
                // assume no match
                boolean itemMatched = false;
                
                // check if the packet or presence type matches
                boolean resourceMatched = isResourceMatch(item, packet, in);
                // An item whose packet-kind flags do not cover this packet is skipped before its
                // subject is checked.
                if (!resourceMatched)
                    continue;
                
                // An item with no type matches every subject, which gives a catch-all rule.
                if (type == null) {
                    /* The type attribute is missing, so the item
                     * applies to all things
                     */
                    itemMatched = true;
                    
                } else if (type.equals(PrivacyItem.JID)) {
                    
                    JID pattern = item.getJIDValue();
                    Log.debug("PATTERN : " + pattern + " SUBJECT: " + subject);
                    
                    /* Note: when checking JIDs, the privacy list must not compare beyond the specified prefix
                     * If the privacy value is just a domain, match only the domain. If it is a bare JID, match
                     * only the bare JID and so on.
                     */
                    if (pattern == null) {
                        // no pattern. match all jids
                        itemMatched = true;
                        
                    } else if (pattern.getNode()!=null && pattern.getNode().length()>0) {
                        /* Check if we are a bare jid or a full jid and match accordingly
                         */
                        if (pattern.getResource()!=null) {
                            /* If the pattern is a full jid type match it to a full jid (subject)
                             * Note: since the subject here has been reduced to a bare jid, a full jid
                             * match is never expected to happen against subject
                             */
                            itemMatched = pattern.equals(subject);
                        } else {
                            itemMatched = pattern.equals(subject.toBareJID());
                        }
                        
                    } else {
                        /* This could potentially be a domain or a ldap group/role
                         * name.
                         */
                        if (pattern.getResource() != null) {
                            itemMatched = checkLDAPGroup(pattern, subject, u);
                        } else {
                            // Straight domain
                            itemMatched = pattern.getDomain().equals(subject.getDomain());
                        }
                    }
                } else if (type.equals(PrivacyItem.GROUP)) {
                    
                    // only the group value is checked against the roster item
                    StreamElement rosterItem = u.getRosterItem(subject.toString());
                    String pattern = item.getGroupValue();
                    
                    if (pattern != null && rosterItem != null &&
                            RosterHandler.hasGroup(rosterItem, pattern)) {
                        itemMatched = true;
                    }
                    
                } else if (type.equals(PrivacyItem.SUBSCRIPTION)) {
                    
                    StreamElement rosterItem = u.getRosterItem(subject.toString());
                    RosterItem.SubscriptionType subType= item.getSubscriptionValue();
                    
                    // A subject missing from the roster never matches a subscription item.
                    if (rosterItem != null){
                        /* first check if it a straightforward match
                         */
                        if (subType.toString().equals(rosterItem.getAttributeValue("subscription"))) {
                            itemMatched = true;
                        }
                        
                        /* A privacy list item type="subscription" value="to"
                         * also matches roster items with subscription="both",
                         * and so does value="from"
                         */
                        if ((RosterItem.TO.equals(subType) || RosterItem.FROM.equals(subType)) &&
                                RosterItem.BOTH.toString().equals(rosterItem.getAttributeValue("subscription"))) {
                            itemMatched = true;
                        }
                    }
                    
                }
                
                // The matched item replaces any earlier, higher-order match, and its action
                // decides the result: DENY blocks, any other action allows.
                if (itemMatched) {
                    
                    // this rule applied and it overrides all previous rules
                    relevant = item;
                    
                    // the rule dictates something. so we should abide by it
                    allow = !(item.getAction().equals(PrivacyItem.DENY));
                    
                }
            }
        }
        
        Log.debug("PrivacyHandler#evaluate ["+u.getUID()+"]  Returning allow " + allow);
        return allow;
    }
    
    /**
     * Builds a PrivacyQuery from an XML string: each "default" child sets the default name, and
     * every other child becomes a named list whose items are rebuilt one attribute at a time.
     * Parse errors propagate to the caller as the declared exceptions.
     */
    protected static PrivacyQuery buildQuery(String xml, StreamEndPoint session)
    throws SAXException, IOException, ParserConfigurationException
    {
        PrivacyQuery privacy = (PrivacyQuery)session.getDataFactory().
                createExtensionNode(QUERY_NSI, PrivacyQuery.class);
        
        StreamElement root = session.importElement(parseXML(xml));
        Iterator lists = root.listElements().iterator();
        while (lists.hasNext()) {
            StreamElement list = (StreamElement)lists.next();
            list.listElements();
            
            // If it is a default list just do it.
            if (list.getLocalName().equals("default")) {
                // A "default" child only names the default list; it adds no list and reads no
                // items.
                privacy.setDefault(list.getAttributeValue("name"));
                
            } else {
                PrivacyList pl = privacy.addPrivacyList(list.getAttributeValue("name"));
                Iterator items = list.listElements().iterator();
                while (items.hasNext()) {
                    StreamElement item = (StreamElement)items.next();
                    
                    /* first decide on the action
                     */
                    PrivacyItem privacyItem;
                    // Any action other than deny, including a missing one, is stored as allow.
                    if (PrivacyItem.DENY.equals(item.getAttributeValue("action"))) {
                        privacyItem = pl.addItem(PrivacyItem.DENY);
                    } else {
                        privacyItem = pl.addItem(PrivacyItem.ALLOW);
                    }
                    
                    /* find out the correct matching order
                     */
                    privacyItem.setOrder(Integer.parseInt(item.getAttributeValue("order")));
                    
                    /* step two. Find the type.
                     *
                     * Each list item is characterized by the following attributes:
                     * - Type: A JID, group, or subscription type.
                     * - Value: Either a JID/JID domain, a group name, or a subscription
                     */
                    
                    String sType = item.getAttributeValue("type");
                    // setType is called only for these three kinds; for any other type string no
                    // type is set, and evaluate treats a missing type as matching every subject.
                    if (PrivacyItem.JID.equals(sType)) {
                        privacyItem.setType(PrivacyItem.JID);
                    } else if (PrivacyItem.GROUP.equals(sType))  {
                        privacyItem.setType(PrivacyItem.GROUP);
                    } else if (PrivacyItem.SUBSCRIPTION.equals(sType)) {
                        privacyItem.setType(PrivacyItem.SUBSCRIPTION);
                    }
                    
                    /* if type == null then this must be a packet type item.
                     */
                    
                    privacyItem.setValue(item.getAttributeValue("value"));
                    
                    // Becomes true once any packet-kind child is present; the four flags are reset
                    // to false first so only the kinds named in the item are switched on.
                    boolean granular = false;
                    
                    /* For now set all of these to false
                     */
                    privacyItem.setAppliedToPresenceIn(false);
                    privacyItem.setAppliedToPresenceOut(false);
                    privacyItem.setAppliedToMessage(false);
                    privacyItem.setAppliedToIQ(false);
                    
                    if (!item.listElements("presence-in").isEmpty()) {
                        privacyItem.setAppliedToPresenceIn(true);
                        granular = true;
                    }
                    
                    if (!item.listElements("presence-out").isEmpty()) {
                        privacyItem.setAppliedToPresenceOut(true);
                        granular = true;
                    }
                    
                    if (!item.listElements("message").isEmpty()) {
                        privacyItem.setAppliedToMessage(true);
                        granular = true;
                    }
                    
                    if (!item.listElements("iq").isEmpty()) {
                        privacyItem.setAppliedToIQ(true);
                        granular = true;
                    }
                    
                    /* If none of the presence, iq, message elements are
                     * specified then the rule is assumed to apply to all
                     */
                    if (granular == false) {
                        privacyItem.setAppliedToPresenceIn(true);
                        privacyItem.setAppliedToPresenceOut(true);
                        privacyItem.setAppliedToMessage(true);
                        privacyItem.setAppliedToIQ(true);
                    }
                }
            }
        }
        
        return privacy;
    }
    
    /**
     * Decides whether an item covers this packet kind: an item with no flag set covers everything,
     * messages need the message flag, IQs need the iq flag, and presences need the in or out flag
     * that matches the direction. A packet of any other kind matches only the flagless item.
     */
    private static boolean isResourceMatch(PrivacyItem item, Packet packet, boolean in) {
        boolean resourceMatched = false;
        /* Don't forget. If none of the message, iq, presence tags are specified
         * in an item, then the rule is assumed to apply to all packet (*) types
         */
        if (!(item.isAppliedToMessage() || item.isAppliedToIQ() ||
                item.isAppliedToPresenceIn() || item.isAppliedToPresenceOut())) {
            resourceMatched = true;
        } else {
            if ((packet instanceof Message) && (item.isAppliedToMessage())) {
                resourceMatched = true;
            } else if ((packet instanceof InfoQuery) && (item.isAppliedToIQ())) {
                resourceMatched = true;
            } else if (packet instanceof Presence) {
                if (in) {
                    if (item.isAppliedToPresenceIn()) {
                        resourceMatched = true;
                    }
                } else {
                    if (item.isAppliedToPresenceOut()) {
                        resourceMatched = true;
                    }
                }
            }
        }
        return resourceMatched;
    }
    
    /**
     * Checks membership of the subject in the group named by the pattern's decoded resource. When
     * no group is found it falls back to comparing the pattern with the subject, and any exception
     * counts as no match.
     */
    private static boolean checkLDAPGroup(JID jid, JID subject, LocalUser u) {
        String dn = JIDUtil.decodedResource(jid);
        
        // Check LDAP object
        Log.debug("[PrivateHandler] checkLDAPGroup dn: " + dn);
        NMSGroup group = null;
        try {
            group = RealmManager.getGroup(u, dn, false);
            if (group == null)
                return jid.equals(subject);
            // Membership is tested with the subject's node and domain, so the subject's resource
            // plays no part.
            return group.hasMember(new IMPrincipal(subject.getNode(), subject.getDomain()));
        } catch (Exception ex) {
            return false;
        }
    }
}
