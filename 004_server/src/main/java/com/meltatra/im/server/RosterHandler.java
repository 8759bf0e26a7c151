package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.provider.UserSettingsStorageProvider;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamText;
import org.jabberstudio.jso.x.core.RosterItem;
import org.jabberstudio.jso.x.core.RosterQuery;
import org.jabberstudio.jso.x.muc.MUCUserQuery;
import org.jabberstudio.jso.x.pubsub.EntityContainer;
import org.jabberstudio.jso.x.pubsub.PubSubEntityElement;
import org.jabberstudio.jso.x.pubsub.PubSubQuery;
import org.xml.sax.SAXException;

/**
 * Handles jabber:iq:roster requests and roster subscription updates.
 */
public class RosterHandler extends AbstractHandler {
    
    UserSettingsStorageProvider us = RealmManager.getUserSettingsStorageProvider();
    
    protected static final NSI QUERY_NSI = new NSI("query", "jabber:iq:roster");
    
    protected static final NSI ITEM_NAME = new NSI("item", null);
    
    /**
     * Both factories stay null when there is no monitor or when the lookup throws. Every use
     * checks for null before starting a transaction.
     */
    static MonitorTransactionFactory getTranFactory = null, setTranFactory = null;
    
    DelayedRosterResultComparator _delayedResultComparator = new DelayedRosterResultComparator();
    
    static {
        MonitorInterface monitor = NMS.get().getMonitorInterface();
        if(monitor != null) {
            try {
                getTranFactory = monitor.getTransactionFactory("roster-get");
                setTranFactory = monitor.getTransactionFactory("roster-set");
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Process packet.
     * @param sep endpoint
     * @param packet packet
     * @param dispatcher dispatcher
     */
    public void process (StreamEndPoint sep, Packet packet,
    ClientPacketDispatcher dispatcher) {
        // Server-to-server and gateway endpoints are passed on unchanged. Any other non-client
        // endpoint gets an empty result.
        if (sep instanceof RemoteEndPoint ||sep instanceof GatewayedEndPoint) {
            deliver(sep, packet);
            return;
        } else if (!(sep instanceof ClientSession)) {
            sep.sendResult(packet);
            return;
        }
        
        ClientSession session = (ClientSession)sep;
        String errorText = null;
        PacketError.Type errorType = null;
        StreamElement responseQuery = null;
        LocalUser user = (LocalUser) session.getUser();
        StreamDataFactory sdf = session.getDataFactory();
        
        MonitorTransaction transaction = null;
        // If validation fails, process() returns here with nothing more sent from this method.
        if (!session.validate(packet)) {
            return;
        }
        
        if(packet.getType() == InfoQuery.SET) {
            if(setTranFactory != null) transaction = setTranFactory.startTransaction();
            
            if (!IMPolicyManager.canManageRoster(user) ) {
                session.sendError(packet, errorType, "internal-server-error", errorText, transaction);
                return;
            }
            
            responseQuery  = sdf.createElementNode(QUERY_NSI, null);
            
            // If any of the subscription removals are pending an ack from a contact, these should happen at the very end
            // of this method.  Accumulate them here.
            LinkedList removals = new LinkedList();
            // The result is built up front; the error path drops it from the delayed results.
            Packet result = sdf.createPacketNode(packet.getNSI());
            result.setID(packet.getID());
            result.setType(InfoQuery.RESULT);
            result.setTo(session.getJID()); //don't use officialJID
            
            try {
                List queryNodes = packet.listElements("query");
                RosterQuery query = (RosterQuery)queryNodes.get(0);
                boolean dirty = false;
                StreamElement oldItem;
                RosterItem newItem;
                String sJID;
                
                //get current roster
                StreamElement roster = user.getRoster(session, true);
                for (Iterator i = query.listElements().iterator(); i.hasNext();) {
                    newItem = (RosterItem)i.next();
                    oldItem = user.getRosterItem(newItem.getJID().toString());
                    
                    if(!newItem.getSubscription().equals(RosterItem.REMOVE)) {
                        //not removal; just adding / updating roster item
                        if(oldItem == null) { //NEW
                            // A new item always starts at "none", whatever subscription the client
                            // sent. Subscription state only changes through presence handling.
                            newItem.setAttributeValue("subscription", "none");
                            user.addRosterItem(newItem.getJID().toString(), newItem);
                            responseQuery.add((StreamElement)newItem.copy()); // Don't detach passed in packet
                        } else { //update
                            // The client's subscription value is ignored. Subscription state only
                            // changes through presence handling.
                            newItem.setAttributeValue("subscription", null);
                            // updateItem changes the stored element in place and returns that same
                            // element.
                            oldItem = updateItem(oldItem, newItem);
                            
                            //must use oldItem because it contains update ask=subscription flag
                            StreamElement copy = (StreamElement)oldItem.copy();
                            
                            //if the target has a stored subscription request for the local user
                            //then the local user is already being asked
                            JID toJID = newItem.getJID();
                            BaseUser u = getUser(toJID);
                            if (u instanceof LocalUser && ((LocalUser)u).hasStoredSubscription(user.getJID())) {
                            	copy.setAttributeValue("ask", "subscribe");
                            }
                            responseQuery.add(copy);
                        }
                        dirty = true;
                        
                    } else {
                        // Removal
                        if (oldItem!= null && !oldItem.listElements(MUCUserQuery.NAME).isEmpty()) {
                        	user.removeRosterItem(newItem.getJID().toString());
                        	responseQuery.add((StreamElement)newItem.copy());
                            dirty = true;
                        }else{
                            // Generate result, delay the result till we hear back from the contact item being removed
                            if (oldItem != null) {
                            	// The copy is taken before the stored item is overwritten with
                            	// "remove", so the loop below still sees the earlier subscription
                            	// (both, to, from or none) and picks the presence packets to send
                            	// from it.
                            	removals.add((StreamElement)oldItem.copy());
                            	// Set the status as REMOVE
                            	oldItem.setAttributeValue("subscription", "remove");
                            }
                        }
                    }
                }
                if (dirty) {
                    user.saveRoster();
                    Log.debug("[Roster] modified roster: " + roster);
                } else
                    user.releaseRoster();

                // Initiate the subscription removals now that the user knows about them
                // Send a remove roster request back to the user and signal the contact(s) that subscription is removed.
                
                for (Iterator i = removals.iterator(); i.hasNext();) {
                    StreamElement item = (StreamElement) i.next();
                    String sType = item.getAttributeValue("subscription");
                    sJID = item.getAttributeValue("jid");
                    // Only items that had a to, from or both subscription wait for the contact.
                    // Items with none, remove or no subscription attribute are removed at once in
                    // the else branch.
                    if (sType != null && !RosterItem.NONE.equals(sType) && !RosterItem.REMOVE.equals(sType)) {
                        // The item was present in the remote roster so remove it from both present parties.  Don't update
                        // local roster until contact sends in unavailable presence or a roster push saying contact has removed user.
                        // The result is held until the item is pushed with subscription "remove".
                        item.setAttributeValue("subscription", RosterItem.REMOVE.toString());
                        session.addDelayedResult(packet, item);
                        
                        //    <presence to="you" from="me" type="unsubscribe"/>
                        //    <presence to="you" from="me" type="unsubscribed"/>
                        if (RosterItem.BOTH.equals(sType) || RosterItem.TO.equals(sType)) {
                            //Send unsubscribe presence packet
                            Presence p = (Presence)sdf.createPacketNode(PresenceHandler.NAME, presenceClass == null?(presenceClass = classForName("org.jabberstudio.jso.Presence")):presenceClass);
                            p.setTo(new JID(sJID));
                            p.setFrom(user.getJID());
                            p.setType(Presence.UNSUBSCRIBE);
                            dispatcher.handle(session, p);
                        }
                        
                        if (RosterItem.BOTH.equals(sType) || RosterItem.FROM.equals(sType)) {
                            //Send unsubscribed presence packet
                            Presence p = (Presence)sdf.createPacketNode(PresenceHandler.NAME, presenceClass == null?(presenceClass = classForName("org.jabberstudio.jso.Presence")):presenceClass);
                            p.setTo(new JID(sJID));
                            p.setFrom(user.getJID());
                            p.setType(Presence.UNSUBSCRIBED);
                            dispatcher.handle(session, p);
                        }
                    } else {
                        // Already wasn't subscribed to this contact ... however, if we have an "ask" on this item, it is a pending
                        // subscription that we should remove.  Since the item should only be of type REMOVE, just send it up to the client.
                        //
                        roster = user.getRoster(session, true);
                        user.removeRosterItem(sJID);
                        user.saveRoster();
                        item.setAttributeValue("subscription", "remove");
                        // The push goes out now and the iq result follows after the loop, so the
                        // client sees the removal before the reply.
                        pushRosterItem(session, item);
                        Log.debug("[Roster] removing pending subscription record");
                        LocalUser contact = RealmManager.getUser(sJID);
                        if (contact != null) {
                            // Drops any subscription request from this user that the contact still
                            // holds, so it is not offered again.
                            contact.deleteStoredSubscription(user.getUID());
                        }
                        i.remove();
                    }
                }
                
            } catch (Exception e) {
                user.releaseRoster();
                session.removeDelayedResult(result);
                Log.printStackTrace(e);
                errorType = PacketError.CANCEL;
                errorText = e.getMessage();
            }
            
            // When removals are pending, no result is sent here. The reply leaves later with the
            // roster push for the removed item.
            if(removals.isEmpty() ) {
                if(errorType == null) {
                    //Build a roster push packet carrying the updated items
                    Packet p = sdf.createPacketNode(IQ_NAME, infoQueryClass == null?(infoQueryClass = classForName("org.jabberstudio.jso.InfoQuery")):infoQueryClass);
                    p.setType(InfoQuery.SET); //must be a "set" packet type
                    p.add(responseQuery);
                    
                    p.setID(getUniqueID()); //Must be set by server
                    
                    //Notify all sessions about new roster Item; removals already pushed
                    //one by one leave nothing to push here.
                    if (responseQuery.listElements().isEmpty()) p = null;
                    else user.broadcast(p, session);
                    
                    session.sendResult(packet, (StreamElement) null, (JID) null, (JID) null, transaction, p);
                } else {
                    session.sendError(packet, errorType, "internal-server-error", errorText, transaction);
                }
            } else {
                //Don't send iq result packet in this case as it will be generated when the iq push is seen
                if(errorType != null) {
                    session.sendError(packet, errorType, "internal-server-error", errorText, transaction);
                }
            }
            
        } else if(packet.getType() == InfoQuery.GET) {
            if(getTranFactory != null) transaction = getTranFactory.startTransaction();
            // Retrieve Roster Item/Groups
            
            try {
                
                StreamElement dq = null;
                // The roster is read without the write flag and released at once. The returned
                // element is still walked below.
                responseQuery = user.getRoster(session, false);
                
                user.releaseRoster();
                
                //If there are no roster items we must still return the result packet
                //with an empty query element.
                if(responseQuery == null) {
                    responseQuery = sdf.createElementNode(QUERY_NSI, null);
                }
                
                String uid;
                BaseUser u;
                for (Iterator i = responseQuery.listElements().iterator(); i.hasNext();) {
                    StreamElement e = (StreamElement)i.next();
                    uid = e.getAttributeValue("jid");
                    
                    try {
                        u = getUser(new JID(uid));
                        
                        //if the target has a stored subscription request for the local user
                        //then the local user is already being asked
                        if (u instanceof LocalUser && ((LocalUser)u).hasStoredSubscription(user.getJID())) {
                        	// This marks the outgoing item as pending when the contact holds a
                        	// stored request from this user.
                        	e.setAttributeValue("ask", "subscribe");
                        }
                        
                        //Add list roster items to the listeners array only if this is the first
                        //roster activity for this client session
                        if(!session.rosterRequested() && session.isAvailable()) {
                            
                            String subs = e.getAttributeValue("subscription");
                            // Items without a subscription attribute are skipped for listener
                            // registration only. Their ask flag has already been set above.
                            if(subs == null) continue;
                            
                            if(u != null ) {
                                //Register for updates from roster items
                                if(RosterItem.BOTH.equals(subs) || RosterItem.TO.equals(subs)) {
                                    //Add user to observer list of roster item
                                    u.addListener(session);
                                }
                            } else
                                Log.debug("[Roster] cannot locate jid: " + uid);
                        }
                    } catch (Exception re) {
                        //ignore the contact, keep processing others
                        Log.printStackTrace(re);
                    }
                }
                
                //Set flag to prevent further client discovery of roster items
                session.setRosterRequested(true);
                session.sendResult(packet, responseQuery, transaction);
                
            } catch (Exception e) {
                Log.printStackTrace(e);
                user.releaseRoster();
                errorType = PacketError.CANCEL;
                errorText = e.getMessage();
            }
            
            if(errorType != null)
                session.sendError(packet, errorType, "internal-server-error", errorText, transaction);
        } else {
            // Only set and get are handled. Result and error iq packets reaching here get
            // bad-request.
            session.sendError(packet, PacketError.MODIFY, "bad-request",
            "IQ request types are set or get, period.");
        }
    }
    
    
    
    //--------------------------------------------------------------------------------
    //                             Helper methods
    //--------------------------------------------------------------------------------
    
    
    private StreamElement merge(StreamElement into, StreamElement that, boolean overwrite) {
        if(into == null) return that;
        
        HashMap jids = new HashMap();
        StreamElement e, item;
        
        for (Iterator i = into.listElements().iterator(); i.hasNext();) {
            e = (StreamElement)i.next();
            jids.put(e.getAttributeValue("jid"), e);
        }
        
        for (Iterator i = that.listElements().iterator(); i.hasNext();) {
            e = (StreamElement)i.next();
            
            item = (StreamElement)jids.get(e.getAttributeValue("jid"));
            
            if(item != null) { //overwrite OK based on bool param
                if(overwrite) {
                    into.remove(item);
                    into.add(e);
                }
            } else {
                into.add(e);
            }
        }
        return into;
    }
    
    /**
     * This upgrades a subscription in place. With TO: from becomes both, and none or missing
     * becomes to. With FROM: to becomes both, and none or missing becomes from. In all other cases
     * the value is unchanged and false is returned. Example: "from" plus TO gives "both" and
     * returns true.
     */
    private boolean addSubscription(StreamElement item, RosterItem.SubscriptionType stype) {
        boolean modified = true;
         
        String subs = item.getAttributeValue("subscription");
        Log.debug("[Roster] upgrading subscription to " + stype + " for item: " +  item );
        if (stype.equals(RosterItem.TO)) {
            if (RosterItem.FROM.equals(subs))
                item.setAttributeValue("subscription", RosterItem.BOTH.toString());
            else
            if (subs == null || RosterItem.NONE.equals(subs))
                item.setAttributeValue("subscription", RosterItem.TO.toString());
            else
                modified = false;
        } else if (stype.equals(RosterItem.FROM)) {
            if (RosterItem.TO.equals(subs))
                item.setAttributeValue("subscription", RosterItem.BOTH.toString());
            else
            if (subs == null || RosterItem.NONE.equals(subs))
                item.setAttributeValue("subscription", RosterItem.FROM.toString());
            else
                modified = false;
        } else if (stype.equals(RosterItem.BOTH)) {
            // BOTH forces "both" and still returns false.
            item.setAttributeValue("subscription", RosterItem.BOTH.toString());
            modified = false;
        }
        
        
        return modified;
    }
    
    private StreamElement updateItem(
    StreamElement oldItem, RosterItem newItem
    ) {
        //update subscription
        if(newItem.getAttributeValue("subscription") != null) //optional attribute during authorization process
            addSubscription(oldItem, newItem.getSubscription());
        
        //replace groups
        oldItem.clearElements("group");
        List glist = newItem.listElements("group");
        if(glist != null && glist.size() > 0) {
            for (Iterator k = glist.iterator(); k.hasNext();) {
                StreamElement g = (StreamElement) k.next();
                oldItem.add((StreamElement)g.copy());
            }
        }
        
        //update display name
        String name = newItem.getDisplayName();
        if(name != null)
            oldItem.setAttributeValue("name", name);
        
        Log.debug("[Roster] updated roster item: " + oldItem.toString());
        return oldItem;
    }
    
    //Return true if item can be removed (subscription to is none and subscription from is none)
    private boolean removeSubscription(StreamElement item, RosterItem.SubscriptionType stype) {
        // True only when the item already says "remove" or stype is REMOVE. Dropping to "none"
        // leaves the item in the roster. Example: "both" with TO gives "from" and false.
        boolean remove = false;
        
        String subs = item.getAttributeValue("subscription");
        // A missing subscription is treated as "none".
        if(subs == null) subs = "none";
        
        Log.debug("[Roster] remove subscription type=" + stype + " for item: " +  item.toString() );
        // "from" or "to" may be "none", "from" or "both". 
        if (stype.equals(RosterItem.TO)) {
            if (RosterItem.BOTH.equals(subs)) {
                item.setAttributeValue("subscription", RosterItem.FROM.toString());
            }else if (RosterItem.REMOVE.equals(subs)){
            	item.setAttributeValue("subscription", RosterItem.REMOVE.toString());
            	remove = true;
            }else if (!RosterItem.FROM.equals(subs))
                item.setAttributeValue("subscription", RosterItem.NONE.toString());
        } else if (stype.equals(RosterItem.FROM)) {
            if (RosterItem.BOTH.equals(subs)) {
                item.setAttributeValue("subscription", RosterItem.TO.toString());
            }else if (RosterItem.REMOVE.equals(subs)){
            	item.setAttributeValue("subscription", RosterItem.REMOVE.toString());
            	remove = true;
            }else if (!RosterItem.TO.equals(subs))
                item.setAttributeValue("subscription", RosterItem.NONE.toString());
        } else if (stype.equals(RosterItem.BOTH)) {
            item.setAttributeValue("subscription", RosterItem.NONE.toString());
        } else if(stype.equals(RosterItem.REMOVE)) {
        	item.setAttributeValue("subscription", RosterItem.REMOVE.toString());
        	remove = true;
        }
        Log.debug("[Roster] removeSubscription - updated roster item: " +  item.toString() + " remove=" + remove);
        return remove;
    }
    
    // Uses session.getDataFactory() to build the ask packet and sends it directly with session.send(packet).
    protected boolean ask(StreamEndPoint session, BaseUser u) throws StreamException, SAXException, IOException,
    ParserConfigurationException, Exception {
    	
        boolean ask = true;
        
        BaseUser subscriber = session.getUser();
        // The contact's roster is keyed by the bare JID, so resources on the session JID do not
        // affect the lookup.
        String subscriberUID = session.getJID().toBareJID().toString();
        String toSubscription = null;
        StreamDataFactory sdf = session.getDataFactory();
        
        //A user asking for a subscription to itself is never asked
        if(subscriber.equals(u)) {
            ask = false;
        }
        
        StreamElement item = null;
        
        //Has item been asked to and approved?
        if (u instanceof LocalUser) {
            LocalUser lu = (LocalUser)u;
            StreamElement toRoster = lu.getRoster(session, false);
            if (toRoster != null) {
                item = lu.getRosterItem(subscriberUID);
                if (item != null) {
                    toSubscription = item.getAttributeValue("subscription");
                    if (toSubscription != null && (RosterItem.BOTH.equals(toSubscription) || RosterItem.FROM.equals(toSubscription)))
                        ask = false;
                    else
                        Log.debug("[Roster:" + u.getUID() +"] subscription for " + subscriberUID + " is " + toSubscription);
                } else {
                    Log.debug("[Roster:"+ u.getUID() +"] not in roster: " + subscriberUID);
                }
            } else
                Log.debug("[Roster] null roster for " + u.getUID());
                
            // The contact roster is released whether or not it was found.
            lu.releaseRoster();
        } else {
            Log.debug("[Roster] asking non-local user: " + u.getUID());
            ask = true;
        }
        
        Log.debug("[Roster] ask from - " + subscriberUID + " to " + u.getUID() + " ask=" + ask);
        
        if(!ask) {
            // "subscriber" is already subscribed so send a roster push to update user attributes accordingly if the subscription
            // status changed.
            //
            if (subscriber instanceof LocalUser) {
                ((LocalUser)subscriber).getRoster(session, true);
                StreamElement e = ((LocalUser)subscriber).getRosterItem(u.getUID());
                
                boolean dirty = false;
                if (e != null) {
                    String subs = e.getAttributeValue("subscription");
                    // This mirrors the contact's view. If the contact has "both", the user's item
                    // becomes "both". If the contact has "from", the user's item becomes "to".
                    if (RosterItem.BOTH.equals(toSubscription)) {
                        // "u" has subscription stored set to both to and from
                        if (!RosterItem.BOTH.equals(subs)) {
                            // subscriber has subscription to; deal with it
                            e.setAttributeValue("subscription", RosterItem.BOTH.toString());
                            dirty = true;
                        }
                    } else if (RosterItem.FROM.equals(toSubscription)) {
                        // "u" has subscription stored set to from
                        if (!RosterItem.TO.equals(subs)) {
                            // subscriber has subscription to; deal with it
                            e.setAttributeValue("subscription", RosterItem.TO.toString());
                            dirty = true;
                        }
                    }
                }
                // Adding oneself is treated as already approved, and the item is set or created as
                // "both".
                if (subscriber.equals(u)) {
                    // Cannot asked to subscribe to yourself - this is an user-initiated add operation,
                    // we'll treat it the same way as if it has been approved.
                    if (e != null) {
                        e.setAttributeValue("subscription", RosterItem.BOTH.toString());
                    } else {
                        // create and broadcast new item
                        e = sdf.createElementNode(ITEM_NAME, null);
                        e.setAttributeValue("jid", u.getUID());
                        e.setAttributeValue("subscription", RosterItem.BOTH.toString());
                        ((LocalUser)subscriber).addRosterItem(u.getUID(), e);
                    }
                    item = e;
                    dirty = true;
                }
                // A push is sent only when something changed. Otherwise the roster taken with
                // getRoster(session, true) is just released.
                if (dirty) {
                    Log.debug("[Roster] synchronizing roster of " + session.getJID() + " with roster of " + u.getUID());
                    ((LocalUser)subscriber).saveRoster();
                    
                    //if there is a stored subscription request
                    // then we should PROMPT_FOR_AUTHORIZATION again
                    if (u instanceof LocalUser && ((LocalUser)u).hasStoredSubscription(subscriber.getJID())) {
                        e.setAttributeValue("ask", "subscribe");
                    }
                    
                    pushRosterItem((ClientSession)session, (StreamElement) e.copy(null));
                } else
                    ((LocalUser)subscriber).releaseRoster();
            }
            return ask;
        }
        
        // a remote subscriber's roster is kept and pushed by its own server
        if (!(subscriber instanceof LocalUser)) return true;
        if (subscriber instanceof LocalUser) {
            ((LocalUser)subscriber).getRoster(session, true);// FIXME: why we need to get roster this way ?
            item = ((LocalUser)subscriber).getRosterItem(u.getUID());
        }
        
        //If ask target is not in current roster then add
        
        if (item == null) {
            Log.debug("[Roster] ask target not in roster: " + subscriberUID);
            item = sdf.createElementNode(ITEM_NAME, null);
            item.setAttributeValue("jid", u.getUID());
            item.setAttributeValue("subscription", RosterItem.NONE.toString());
            if (subscriber instanceof LocalUser) {
                ((LocalUser)subscriber).addRosterItem(u.getUID(), item);
                item = (StreamElement)item.copy();
                //set item as dirty
                ((LocalUser)subscriber).saveRoster();
            }
        } else {
            item = (StreamElement)item.copy();
            if (subscriber instanceof LocalUser)
                ((LocalUser)subscriber).releaseRoster();
        }
        item.setAttributeValue("ask", "subscribe");
        StreamElement askQuery = sdf.createElementNode(QUERY_NSI, null);
        askQuery.add(item);
        Packet p = sdf.createPacketNode(IQ_NAME, infoQueryClass == null? (infoQueryClass = classForName("org.jabberstudio.jso.InfoQuery")) : infoQueryClass);
        p.setType(InfoQuery.SET);
        p.add(askQuery);
        p.setTo(session.getJID());
        // The push is addressed to the asking session and appears to come from the contact.
        p.setFrom(u.getJID());

        session.send(p);        
        
        return true; //asking
    }
    
    
    
    //--------------------------------------------------------------------------------
    //                                Roster item subscriptions
    //--------------------------------------------------------------------------------
    
    public void pushRosterItem(ClientSession session, StreamElement item) throws StreamException {
        pushRosterItem(session, item, null);
    }
    
    /**
     * Push a roster item to this session and to the user's other sessions.
     */
    public void pushRosterItem(ClientSession session, StreamElement item, Packet resultPacket) throws StreamException {
        StreamDataFactory sdf = session.getDataFactory();
        
        Packet p = sdf.createPacketNode(IQ_NAME, infoQueryClass == null? (infoQueryClass = classForName("org.jabberstudio.jso.InfoQuery")) : infoQueryClass);
        p.setType(InfoQuery.SET);
        p.setTo(session.getJID());
        
        p.setID(getUniqueID()); //Must be set by server
        RosterQuery query = (RosterQuery)sdf.createElementNode(QUERY_NSI, rosterQueryClass == null? (rosterQueryClass = classForName("org.jabberstudio.jso.x.core.RosterQuery")): rosterQueryClass);
        p.add(query);
        query.add(item);
        
        //Must notify all sessions if this is a client session
        session.getUser().broadcast(p, session);
        
        //p is queued for processing on the current client session
        if (resultPacket != null) {
            // The push is placed before the iq result, so the client applies the change before it
            // sees the reply.
            Packet[] pa = new Packet[2];
            pa[0] = p;
            pa[1] = resultPacket;
            session.send(pa);
        } else
            session.send(p);
    }
    
    
    /**
     * Remove subscription from the session's roster.
     */
    protected boolean removeSubscription(LocalUser user, ClientSession session, JID itemJID) throws StreamException, Exception {
        StreamDataFactory sdf = session.getDataFactory();
        
        Packet p = sdf.createPacketNode(IQ_NAME, infoQueryClass == null? (infoQueryClass = classForName("org.jabberstudio.jso.InfoQuery")) : infoQueryClass);
        p.setType(InfoQuery.SET);
        RosterQuery query = (RosterQuery)sdf.createElementNode(QUERY_NSI, rosterQueryClass == null? (rosterQueryClass = classForName("org.jabberstudio.jso.x.core.RosterQuery")): rosterQueryClass);
        StreamElement item;
        p.add(query);
        
        String sItemJID = itemJID.toString();
        user.getRoster(session, true);
        // Mark item as subscription = remove
        item = user.getRosterItem(sItemJID);
        if (item != null) {
            // Set remove subscription on roster item
            item = (StreamElement)item.copy(); //copy roster item for remote use
            item.setAttributeValue("subscription", "remove");
            query.add(item);
            user.removeRosterItem(sItemJID);
            user.saveRoster();
        }else{
        	user.releaseRoster();
        	return false;
        }
        
        // If we are removing a roster item belonging to a client, delay
        // our result so the xsession gets notified when the contact in 
        // question sends its unavailable status out. We defer the result
        // in a situation where the item is being removed from the user's
        // roster and from the contact's roster.
        Packet result = session.getDelayedResult(_delayedResultComparator, item);
        if (result == null) // Client we don't know about
            user.broadcast(p);
        else {
            // Send delayed result for this item as well
            user.broadcast(p, session);
            Packet[] pa = new Packet[2];
            pa[0] = p;
            pa[1] = result;
            session.send(pa);
        }
        
        Log.debug("[Roster] pushed roster update (remove): " + p);
        
        return true;
    }
    
    
    /**
     * Modify a subscription in the session's roster.
     */
    protected boolean updateSubscription(LocalUser user, StreamEndPoint session, JID itemJID, boolean subscribed, RosterItem.SubscriptionType type) throws StreamException, Exception {
        boolean modified = false, removed = false;
        StreamElement item;
        StreamDataFactory sdf = session.getDataFactory();
        
        Packet p = sdf.createPacketNode(IQ_NAME, infoQueryClass == null? (infoQueryClass = classForName("org.jabberstudio.jso.InfoQuery")) : infoQueryClass);
        p.setType(InfoQuery.SET);
        
        RosterQuery query = (RosterQuery)sdf.createElementNode(QUERY_NSI, rosterQueryClass == null? (rosterQueryClass = classForName("org.jabberstudio.jso.x.core.RosterQuery")): rosterQueryClass);
        p.add(query);
        
        String sItemJID = itemJID.toString();
        item = user.getRosterItem(sItemJID);
        
        if (item == null) {
            //Since the item is not in roster, we are only adding a subscription from it
            //or for cases where the roster is not synced across servers, removing a
            //stored subscription
            if(!RosterItem.TO.equals(type)) {
                item = query.createItem(itemJID);
                if (subscribed) {
                    item.setAttributeValue("subscription", type.toString());
                    user.addRosterItem(sItemJID, (StreamElement)item.copy());
                    modified = true;
                } else {
                    item.setAttributeValue("subscription", "none");
                    user.deleteStoredSubscription(itemJID);
                }
            }
        } else { //item != null
            //Targetjid is already in roster therefore a requested subscription must
            //have already been received
            if (subscribed) {
                modified = addSubscription(item, type);
            } else {
                // We don't have to propagate an unnecessary roster push event if the result doesn't have an effect.
                String subs = item.getAttributeValue("subscription");
                // An unsubscribe only counts as a change when it actually drops a direction.
                // Example: "from" with TO leaves the state as it was, so nothing is pushed unless
                // a stored request was also deleted.
                modified = RosterItem.BOTH.equals(subs) || type.equals(subs);
                if ((RosterItem.FROM.equals(type) || RosterItem.BOTH.equals(type)) && user.deleteStoredSubscription(itemJID)){
                    // User had a stored subscription from the target that was just deleted; mark modified
                    // and clear the "ask".
                    modified = true;
                    // Setting null clears the ask attribute on the stored item.
                    item.setAttributeValue("ask", null);
                }
                if (removeSubscription(item, type)) {
                    //Remove roster item if subscription to is none and from is none
                    user.removeRosterItem(sItemJID);
                    removed = true;
                }
            }
            // The copy is queued even when nothing changed, but the packet is only sent when
            // modified or removed is set.
            query.add((StreamElement)item.copy()); //copy roster item for remote use
        }
        
        if(!modified && !removed) {
            //nothing changed, send out no roster push
            user.releaseRoster();
        } else {
            user.saveRoster();
            Packet result = session.getDelayedResult(_delayedResultComparator, item);
            if (result == null) // Client we don't know about
                user.broadcast(p);
            else {
                // Send delayed result for this item as well
                user.broadcast(p, session);
                Packet[] pa = new Packet[2];
                pa[0] = p;
                pa[1] = result;
                session.send(pa);
            }
            Log.debug("[Roster] pushed roster update: " + p);
        }
        
        return modified;
    }
    
    /**
     * Update subscription state on both rosters (if possible).
     */
    protected boolean updateSubscription(JID from, JID to, StreamEndPoint session, boolean subscribed) throws StreamException, SAXException, IOException, ParserConfigurationException, Exception {
        boolean modified = false;
        session.getDataFactory();
        
        //Request from JID to add itemJID to its roster
        StreamElement roster = null;
        
        Log.debug("[Roster] updateSubscription from " + from.toString() +  " to " + to.toString());
        LocalUser subscriber = RealmManager.getUser(from.toString());
        
        LocalUser contact = RealmManager.getUser(to.toString());
        
        try {
            // Add (updated) item to subscriber roster.
            if (subscriber != null) {
                modified = updateSubscription(subscriber, session, to, subscribed, RosterItem.TO);
            }
        } catch(RealmException re) {
            Log.printStackTrace(re);
            Log.debug("[Roster] updateSubscription error: " + re.getMessage());
        } catch(StreamException se) {
            Log.printStackTrace(se);
            Log.debug("[Roster] failed to push updated roster: " + se.getMessage());
        } catch(Exception e) {
            Log.printStackTrace(e);
            Log.debug("[Roster] updateSubscription error: " + e.getMessage());
        }
        
        try {
            // Add (updated) item to contact roster - potentially remote.
            roster = null;
            if (contact != null) {
                // The contact's roster is taken here because the inner call only saves or releases
                // it. The catch blocks release it only if it was obtained.
                roster = contact.getRoster(session, true);
                updateSubscription(contact, session, from, subscribed, RosterItem.FROM);
            }
        } catch(RealmException re) {
            if (roster != null && contact != null) {
                contact.releaseRoster();
            }
            Log.debug("[Roster] updateSubscription error " + re.getMessage());
        } catch(StreamException se) {
            if (roster != null && contact != null)
                contact.releaseRoster();
            Log.debug("[Roster] failed to push updated roster: " + se.getMessage());
        } catch(Exception e) {
            if (roster != null && contact != null)
                contact.releaseRoster();
            Log.printStackTrace(e);
            Log.debug("[Roster] updateSubscription error: " + e.getMessage());
        }
        
        return modified;
    }
    
    /**
     * Build roster query from encoded xml.
     */
    protected static StreamElement buildRosterQuery(String xml, StreamEndPoint session) throws SAXException, IOException, ParserConfigurationException, Exception {
        Log.debug("[RosterHandler#buildRosterQuery] from " + xml);
        
        // A null or blank stored string means no news roster, and null is returned.
        if (xml != null && xml.trim().length() > 0)
            return session.importElement(parseXML(xml));
        else {
            Log.debug("[RosterHandler#buildRosterQuery] returning null");
            return null;
        }
    }
    
    /**
     * Check if an item has a group.
     */
    protected static boolean hasGroup(StreamElement item, String pattern) {
        for (Iterator g = item.listElements("group").iterator(); g.hasNext(); ) {
            StreamElement group = (StreamElement)g.next();
            // A group matches only when it holds exactly one text node equal to the pattern, with
            // case significant.
            if (group.listText().size() == 1 && ((StreamText)group.listText().get(0)).getValue().equals(pattern))
                return true;
        }
        return false;
    }
    
    
    /**
     * These news roster methods are synchronized on the handler, so one read-modify-save cannot
     * interleave with another on the same instance.
     */
    protected synchronized   StreamElement getNewsRoster(BaseUser user, StreamEndPoint session) throws SAXException, IOException, ParserConfigurationException, Exception {
        return buildRosterQuery(us.getNewsRoster(user), session);
    }
    
    /**
     * Every entity whose node matches, ignoring case, gets the new subscription. The affiliation
     * is copied only with overwrite. The entity is appended only when nothing matched. The whole
     * roster is saved on every call.
     */
    protected synchronized  void updateNewsRoster(BaseUser user, StreamElement entity, String nodeName, StreamEndPoint session, boolean overwrite) throws SAXException, Exception {
        
        StreamElement  newsRosterElem;
        boolean entityFound= false;
        StreamElement newsRoster = getNewsRoster(user,session);
        if (newsRoster!=null) {
            StreamElement entities = newsRoster.getFirstElement("affiliations");
            // Without an affiliations element nothing changes, but the roster is still saved
            // below.
            if (entities!=null) {
                for (Iterator i =  entities.listElements("entity").iterator();i.hasNext();) {
                    newsRosterElem = (StreamElement) i.next();
                    if (nodeName.equalsIgnoreCase(newsRosterElem.getAttributeValue("node"))) {
                        if (overwrite)
                         newsRosterElem.setAttributeValue("affiliation", entity.getAttributeValue("affiliation"));
                        
                        Log.debug("[RosterHandler#updateNewsRoster] entity passed on" +entity.toString());
                        Log.debug("[RosterHandler#updateNewsRoster] subscription attribute "+entity.getAttributeValue("subscription") );
                        newsRosterElem.setAttributeValue("subscription", entity.getAttributeValue("subscription") );
                        Log.debug("[RosterHandler#updateNewsRoster] user roster "+newsRoster.toString());
                        Log.debug("[RosterHandler#updateNewsRoster] updating affiliations");
                        entityFound= true;
                    }
                }
                if (!entityFound) {
                    Log.debug("[RosterHandler#updateNewsRoster] adding new entity");
                    
                    entities.add(entity);
                }
            }
        } else {
            // There is no existing newsroster for this user
            // so we have to create a new one
            Log.debug("[RosterHandler#updateNewsRoster] creating news roster for the first time");
            PubSubQuery pubsubquery = (PubSubQuery) session.getDataFactory().createExtensionNode(NewsHandler.NSI_PUBSUB, pubSubQueryNodeClass == null? (pubSubQueryNodeClass = classForName("com.sun.im.service.jso.x.pubsub.PubSubQueryNode")):pubSubQueryNodeClass);
            EntityContainer entities = pubsubquery.createAffiliationsElement();
            if (entity instanceof PubSubEntityElement){
                entities.addPubSubEntity((PubSubEntityElement) entity);
            } else {
                entities.add(entity);
            }
            pubsubquery.add(entities);
            newsRoster = pubsubquery;
        }
        
        // save the entire newsroster for this user
        us.saveNewsRoster(user,newsRoster.toString());
    }
    
    protected synchronized  void removeNewsRoster(BaseUser user, String[] nodeNames, ClientSession session) throws SAXException, Exception {
        StreamElement newsRoster = getNewsRoster(user, session);
        removeNewsRoster(user,nodeNames,newsRoster);
    }
    
    
    /**
     * Node names match exactly, with case significant. The roster is saved only if some entity was
     * removed.
     */
    protected synchronized  void removeNewsRoster(BaseUser user, String[] nodeNames, StreamElement newsRoster) throws SAXException, Exception {
        StreamElement  newsRosterItem;
        StreamElement affilElem = newsRoster.getFirstElement("affiliations");
        boolean changed = false;
        Map nodeMap = new HashMap();
        
        for(int i=0; i< nodeNames.length; i++) {
            nodeMap.put(nodeNames[i], "dummy");
        }
        
        for (Iterator i = affilElem.listElements("entity").iterator();i.hasNext();) {
            newsRosterItem = (StreamElement) i.next();
            if (nodeMap.get(newsRosterItem.getAttributeValue("node")) != null) {
                Log.debug("Removing stale news roster item " + newsRosterItem);
                affilElem.remove(newsRosterItem);
                changed = true;
            }
        }
        if (changed) {
            us.saveNewsRoster(user,newsRoster.toString());
        }
    }
    /**
     * This is used as an equality test, not an ordering. It returns 0 only when both jids are
     * equal and the subscriptions match ignoring case, and 1 in every other case.
     */
    class DelayedRosterResultComparator implements Comparator {
        /**
         * @see java.util.Comparator#compare(Object, Object)
         */
        public int compare(Object first, Object second) {
            if (first instanceof StreamElement && second instanceof StreamElement) {
                StreamElement requestedItem = (StreamElement)first;
                StreamElement pushedItem = (StreamElement)second;
                
                JID requestedItemJID = new JID(requestedItem.getAttributeValue("jid"));
                JID pushedItemJID =new JID(pushedItem.getAttributeValue("jid"));
                
                if (requestedItemJID != null && !requestedItemJID.equals(pushedItemJID))
                    return 1;
                
                String requestedType = requestedItem.getAttributeValue("subscription");
                String pushedType = pushedItem.getAttributeValue("subscription");
                
                if (requestedType != null && requestedType.equalsIgnoreCase(pushedType))
                    return 0;
            }
            return 1;
        }
    }
    
    // Loads a class by name; the result is cached in the static Class fields below.
    private static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    
    /**
     * These are filled lazily without locking. Concurrent first uses may each look the class up,
     * and both get the same Class object.
     */
    static Class presenceClass;
    static Class infoQueryClass;
    static Class rosterQueryClass;
    static Class pubSubQueryNodeClass;
}
