/*
 * Serves one news channel as a publish-subscribe node. It sends published and retracted items to
 * listeners as pubsub event messages, and keeps items, affiliations and configuration in a
 * NewsStorageProvider. Affiliations and configuration load lazily through initialize, which
 * getAffiliation, getAffiliations and getConfiguration call on first use: it parses stored XML, or
 * builds and saves defaults, then indexes the entity elements by JID. The index and the entities
 * tree hold the same element objects, so a change to one entry shows through both. A JID's access
 * comes from its entity's affiliation when the entity is in the ACL, and otherwise from the
 * publish and subscription models read from the configuration form.
 */
package com.meltatra.im.server;

import com.sun.im.provider.NewsStorageProvider;
import com.sun.im.service.jso.x.pubsub.PubSubEventNode;
import com.sun.im.service.jso.x.pubsub.PubSubQueryNode;
import com.sun.im.service.xmpp.JIDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.x.pubsub.EntityContainer;
import org.jabberstudio.jso.x.pubsub.PubSubEvent;
import org.jabberstudio.jso.x.pubsub.PubSubItems;
import org.jabberstudio.jso.x.pubsub.PubSubQuery;
import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;
import org.xml.sax.SAXException;

/**
 * This class represents a News Channel. It is able to handle different roles:
 *   <ol>
 *   <li> Listener - receives all the messages published to a News Channel</li>
 *   <li> Publisher - publish messages to the News Channel</li>
 *   <li> Deleter - all the deleter to delete individual messages and the News Channel</li>
 *   <li> Edit Configuration - way to edit the configuration of the News Channel</li>
 *   <li> Edit the properties of the News Channel </li>
 *   </ol>
 */
public class NewsChannel extends EndPoint {
    private int _defaultAccess;
    
    /**
     * Static, so every channel uses the storage handed to the most recently constructed
     * NewsChannel; each constructor call replaces it for all instances.
     */
    private static NewsStorageProvider provider;
    
    private NewsHandler _handler;
    /**
     * Maps a JID string, or a group member's JID, to its entity element inside _affiliations;
     * several keys may point to one shared element.
     */
    private Map _affiliationsIndex;
    /**
     * Pubsub element whose "entities" child holds one "entity" element per affiliated JID, with
     * jid, affiliation and subscription attributes; null until initialize runs, which callers use
     * as the initialized flag.
     */
    private StreamElement _affiliations;
    /**
     * Pubsub owner element wrapping a "configure" element whose x-data form carries the model
     * fields named by the *_PARAM constants.
     */
    private StreamElement _config;
    /**
     * Both models are cached copies of form field values, refreshed by initialize and
     * setConfiguration; getDefaultAccess lower-cases them, so they must not be null when access is
     * computed.
     */
    private String _publishModel;
    private String _subscriptionModel;
    
    //affiliation constants
    public static final String ATTR_AFFILIATION  = "affiliation";
    /**
     * Attribute names read and written on "entity" elements; subscription values used here are
     * "subscribed" and "none".
     */
    public static final String ATTR_SUBSCRIPTION = "subscription";
    
    /** Namespace and name for extension encoding some properties */
    public final static NSI NSI_XPROPERTIES = new NSI("x", "sun:xmpp:properties");
    
    /** Extension on an entity element; a defaultaccess child in it marks
     * the entity as not included in the ACL
     */
    public static final NSI NEWS_EXTENSION = new NSI("sunnews","sun:xmpp:news");

       
    /* Configuration Parameters */
    public static final String PUBLISH_MODEL_PARAM      = "publish_model";
    /**
     * These constants are the "var" names of the fields in the configuration form built by
     * getDefaultConfiguration.
     */
    public static final String SUBSCRIPTION_MODEL_PARAM = "subscription_model";
    public static final String PUSH_ONSUBSCRIBE_PARAM   = "send_item_subscriber";
    public static final String NOTIFY_MESSAGE_DELETION_PARAM = "notify_retract";
    
   /* ACL Specific Constants */
   public static final String DEFAULT_ACCESS_ELEMENT      = "defaultaccess";
    
    
   /**
    * Stores the storage in the shared static field; affiliations and configuration are not loaded
    * until first use.
    */
   public NewsChannel(String jid, NewsStorageProvider storage) {
        super(jid);
        provider = storage;
  }
   
    /**
     * Builds one pubsub event message listing every published item and sends it through notify,
     * then writes each item to storage. Delivery comes first, so a storage failure never blocks
     * notification.
     */
    protected synchronized void addMessage(StreamEndPoint session, 
            Packet packet) throws StreamException {
        Log.debug("[NewsChannel:" + getJID() + "] sent message to all from: " + session.getJID());
        Packet message = (Packet) session.getDataFactory().createPacketNode(
                new NSI("message", null), Message.class);
        PubSubEvent event = (PubSubEvent) session.getDataFactory().createExtensionNode(
                PubSubEvent.NAME, PubSubEventNode.class);
        // The items node is named by the decoded fully qualified channel name, which subscribers
        // see as the node attribute of the event.
        PubSubItems items = event.createPubSubItemsElement(NewsHandler.decode(getFQName()));
        StreamElement pubsubElem = packet.getFirstElement(PubSubQuery.NAME);
        StreamElement publishElem = pubsubElem.getFirstElement("publish");
        // With no publish element nothing is sent or stored, and the method returns quietly
        // without an error.
        if(publishElem == null){
            Log.debug("[NewsChannel#addMessage: " + getJID() + 
                    "] missng publish element" + packet.toString());
            return;
        }
        Iterator i = publishElem.listElements("item").iterator();
        while (i.hasNext()) {
            StreamElement item = (StreamElement) i.next();
            // With payloads on, each item carries its text content; otherwise only its ID is sent,
            // and subscribers would fetch the body separately.
            if(deliverPayLoads()){
                items.addPubSubItem(item.getID(), item.normalizeText());
            }else{
                items.addPubSubItem(item.getID());
            }            
        }
     
        event.add(items);
        message.addExtension(event);
       
        Log.debug("Notify the news channel " + packet.getTo());
        // Passes the original recipient as the target; the final true flag is passed the same way
        // by every notify call in this class.
        notify(message, session, packet.getTo(), true);
              
        // add message to persistance store
        if(isPersistent()){
            packet.getFirstElement(NSI_XPROPERTIES);
            Iterator persistIter = publishElem.listElements("item").iterator();
            while (persistIter.hasNext()) {
                StreamElement item = (StreamElement) persistIter.next();
                // Each item is saved under its own ID as its whole XML string; a failure is only
                // logged, so the remaining items are still tried.
                try {
                    provider.saveMessage(getUID(), item.getID(), item.toString());
                    Log.debug("[NewsChannel:" + getJID() + "] saving message " +
                            item.toString() + "posted by " + session.getJID() + 
                            "to persistent storage");
                } catch (Exception e) {
                    Log.debug("[NewsChannel:" + getJID() + "] unable to save" +
                            "the message " +item.toString() +"posted by " +
                            session.getJID() + "to persistent storage");
                    Log.debug("[NewsChannel:" + getJID() + "]" + e.getMessage());
                }
            }
            
        }
    }
    
    
    /**
     * Removes each retracted item ID from storage and then, if enabled, tells listeners which IDs
     * were retracted. Storage exceptions propagate and skip the notification.
     */
    protected synchronized void deleteMessage(StreamEndPoint session, 
            Packet packet) throws Exception {
        PubSubQuery pubSubQuery = (PubSubQuery)packet.getExtension(
                "http://jabber.org/protocol/pubsub"); 
        PubSubQueryNode.PubSubRetractElement retractElem = 
                (PubSubQueryNode.PubSubRetractElement)pubSubQuery.
                getPubSubRetractElement();
        if(retractElem != null){
            Iterator i = retractElem.listPubSubItems().iterator();
            while (i.hasNext()) {
                StreamElement item = (StreamElement) i.next();
                String msgId =  item.getID();
                Log.debug("[NewsChannel:" + getJID() + "] deleting message " +
                        "with ID " + msgId);
                // Runs regardless of isPersistent; an ID the provider does not hold is handled
                // however the provider chooses.
                provider.deleteMessage(getUID(), msgId);
            }
        }else{
            Log.debug("[FilesNewsStorage#deleteMessage: ]" +
                    " + syntax error, retract element missing");
        }
        // Only sent when a retract element was present, so a malformed request produces neither
        // deletions nor an event.
        if(retractElem != null && notifyMessageDeletion()){
            //send deletion event notification
            Packet message = (Packet) session.getDataFactory().createPacketNode(
                    new NSI("message", null), Message.class);
            PubSubEvent event = (PubSubEvent) session.getDataFactory().createExtensionNode(
                    PubSubEvent.NAME, PubSubEventNode.class);
            PubSubItems items = event.createPubSubItemsElement(NewsHandler.decode(getFQName()));
            Iterator i = retractElem.listPubSubItems().iterator();
            while(i.hasNext()){
                StreamElement item = (StreamElement)i.next();
                // Retract entries carry only IDs, never payloads, whatever deliverPayLoads
                // returns.
                items.addPubSubRetractItem(item.getID());
            }
            event.add(items);
            message.addExtension(event);
            Log.debug("Notify deletion event " + message );
            notify(message, session, packet.getTo(), true);
            
        }
        
    }
    
    /**
     * Drops every stored message of this channel in one provider call, under the channel lock like
     * the add and delete paths.
     */
    protected synchronized void deleteMessages() throws Exception {
        provider.deleteMessages(getUID());
    }
    
    /**
     * IDs come straight from storage, so the order is whatever the provider returns.
     */
    protected String[] getMessageIds() throws Exception {
        return provider.getMessageIds(getUID());
    }
    
    
    /**
     * @return true for News Channels that are configured as
     * persistent(published messages are written to disk)
     */
    protected boolean isPersistent() {
        // Returns a constant, so addMessage always takes its persistence branch and
        // supportDeleteItems always returns true.
        return true;
    }
    
    
    /**
     * News Channels support deletion of messages if the News Channels are 
     * configured as persistent. Thus return true for persistent news channel 
     * else false
     */       
    protected boolean supportDeleteItems() {
        return isPersistent();
    }
    
    /**
     * @return true if the published <item> payloads are delivered along
     * with the notifications
     */
    protected boolean deliverPayLoads() {
        return true;
    }
    
    /**
     * @return true if subscribers are notified when News Channel messages
     * are deleted
     */
    
    protected boolean notifyMessageDeletion() {
        return true;
    }
    
    /**
     * @return true if a notification message is sent when the News Channel
     * is deleted
     */
    protected boolean notifyNodeDeletion() {
        return true;
    }
    
    /**
     * @return true if subscription requests for the News Channel need approval
     */
    protected boolean subApprovalRequired() {
        return false;
    }
    
    /**
     * Send an event notification when the node has been deleted.
     */
    protected boolean notifyDelete() {
        return true;
    }
    
    
    /**
     *  Is owner check
     */
    protected boolean isOwner(JID jid, StreamEndPoint session) throws Exception {
        // Uses getAffiliation, so a full JID without its own entry falls back to its bare JID's
        // entry. The "owner" comparison is case-sensitive, unlike isPublisher and isSubscriber.
        StreamElement affiliation = getAffiliation(jid.toString(), session);
        boolean owner = false;
        if (affiliation != null) {
            String affilValue = affiliation.getAttributeValue(ATTR_AFFILIATION);
            if (affilValue != null && affilValue.equals("owner")) {
                owner = true;
            }
        }
        return owner;
    }
    
    /**
     * Matches "publisher" ignoring case; callers pass a bare JID, but getAffiliation would also
     * accept a full one.
     */
    protected boolean isPublisher(JID bareJID, StreamEndPoint session) throws Exception {
        StreamElement entity = getAffiliation(bareJID.toString(), session);
        if (entity != null) {
            String affiliation = entity.getAttributeValue(ATTR_AFFILIATION);
            if (affiliation != null && affiliation.equalsIgnoreCase("publisher")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * If an entry is found for the full JID, or through getAffiliation's own bare-JID fallback,
     * its subscription value alone decides the answer. An entry that is found but not subscribed
     * yields false without trying further.
     */
    protected boolean isSubscriber(JID jid, StreamEndPoint session) throws Exception {
        JID bareJID = jid.toBareJID();
        //With Full JID
        StreamElement entity = getAffiliation(jid.toString(), session);
        if (entity != null) {
            String subscription = entity.getAttributeValue(ATTR_SUBSCRIPTION);
            if (subscription != null && subscription.equalsIgnoreCase("subscribed")) {
                return true;
            }
        } else {//With BareJID
            entity = getAffiliation(bareJID.toString(), session);
            if (entity != null) {
                String subscription = entity.getAttributeValue(ATTR_SUBSCRIPTION);
                if (subscription != null && subscription.equalsIgnoreCase("subscribed")) {
                    return true;
                }
            }
        }
        return false;
    }
    
    
    
    
    /**
     * Same subscription test as the JID form, for an entity element already in hand; null yields
     * false.
     */
    protected boolean isSubscriber(StreamElement entity) {
        if (entity != null) {
            String subscription = entity.getAttributeValue(ATTR_SUBSCRIPTION);
            if (subscription != null && subscription.equalsIgnoreCase("subscribed")) {
                return true;
            }
            
            return false;
        }
        return false;
    }
    
    
    
    /**
     * Initialize Affiliations and configuration
     */
    public void initialize(StreamEndPoint session)
    throws Exception {
        // Stored XML is parsed and imported into this session's stream, so the elements belong to
        // that session's data factory.
        String xml = provider.loadAffiliations(getUID());
        if (xml != null) {
            _affiliations =(StreamElement)session.importElement(AbstractHandler.parseXML(xml));
        } else {
            Log.debug("[NewsChannel: " + getName() + " ] initalizing affiliations");
            // An empty entities list is built for a new channel but not saved here; it reaches
            // storage on the first updateAffiliation or changed merge.
            PubSubQuery query = (PubSubQuery) session.getDataFactory().createExtensionNode(
                    PubSubQuery.NAME, PubSubQueryNode.class);
            EntityContainer entitiesElem = query.createEntitiesElement(NewsHandler.decode(getFQName()));
            query.add(entitiesElem);
            _affiliations = query;
        }
        // Rebuilt from the tree each time initialize runs, replacing any earlier index.
        _affiliationsIndex = index(session, _affiliations);
        xml = provider.loadConfiguration(getUID());
        StreamElement config = null;
        if (xml != null) {
            _config = (StreamElement)session.importElement(AbstractHandler.parseXML(xml));
        } else {
            // A missing configuration is replaced by the default form tagged with this node's name
            // and saved at once, so later loads find it.
            StreamElement defaultConfig = getDefaultConfiguration(session);
            defaultConfig.setAttributeValue("node", NewsHandler.decode(getFQName()));
            PubSubQuery pubsubquery = (PubSubQuery)session.getDataFactory().createExtensionNode(
                    new NSI("pubsub", "http://jabber.org/protocol/pubsub#owner"));
            pubsubquery.add(defaultConfig);
            _config = pubsubquery;
            provider.saveConfiguration(getUID(), _config.toString());
        }
        
        // Stored configuration must hold a configure element with an x-data form, or this
        // dereference fails; a missing field only leaves its model null.
        StreamElement configureElem = _config.getFirstElement("configure");
        XDataForm xform = (XDataForm)configureElem.getFirstElement(XDataForm.NAME);
        _subscriptionModel = getFieldValue(xform, SUBSCRIPTION_MODEL_PARAM);
        _publishModel = getFieldValue(xform, PUBLISH_MODEL_PARAM);
    }
    
    public StreamElement getAffiliations(StreamEndPoint session)
    throws Exception {
        // Lazy load on first use; later calls return the same element, so edits by callers change
        // the channel's live state.
        if (_affiliations == null) {
            initialize(session);
        }
        return _affiliations;
    }
    
    /**
     * Marks the JID as subscribed and registers the session as a listener. A new JID gets a fresh
     * entity marked outside the ACL, so its access still comes from the channel's default.
     */
    public void addSubscriber(StreamEndPoint session, Packet packet, 
            JID subscriberJID) throws Exception {
        StreamDataFactory sdf = session.getDataFactory();
        StreamElement affilElem = getAffiliation(subscriberJID.toString(), session);
        //adding subscriber to white list
        if( affilElem == null){
            Log.debug("[NewsChannel#addSubscriber] adding the affiliation" +
                    " for the subscriber " + subscriberJID);
            // The entity is created in the news namespace with affiliation "none", which
            // affiliation2Access maps to 2 if the entity ever enters the ACL.
            StreamElement elm = sdf.createElementNode(new NSI("entity", NewsHandler.NAMESPACE));
            elm.setAttributeValue(ATTR_AFFILIATION, "none");
            elm.setAttributeValue(ATTR_SUBSCRIPTION, "subscribed");
            elm.setAttributeValue("jid", subscriberJID.toString());
            // The defaultaccess marker makes isIncludedInACL return false, so getAccess falls back
            // to getDefaultAccess for this subscriber.
            addDefaultElementExtension(elm, session);
            updateAffiliation(subscriberJID.toString(), elm, false, session);
        }else{
            // The element found may be a bare-JID or group entry shared through the index, in
            // which case the new subscription applies to every JID that maps to it.
            affilElem.setAttributeValue(ATTR_SUBSCRIPTION, "subscribed");
            updateAffiliation(subscriberJID.toString(), affilElem, false, session);
        }
            
        
        // Listening starts even when the affiliation already existed, and only after the
        // affiliation has been saved.
        addListener(session);
    }
    
    /**
     * Works on the session's own JID, not on anything in the packet. Subscription is set to "none"
     * and the listener is removed whatever the entry held.
     */
    public void removeSubscriber(StreamEndPoint session, Packet packet)
    throws Exception {
        StreamDataFactory sdf = session.getDataFactory();
        // Lookup falls back to the bare JID, so a full-JID session can end the subscription of a
        // bare-JID entry.
        StreamElement affilElem = getAffiliation(session.getJID().toString(), session);
        if(affilElem != null)
            affilElem.setAttributeValue(ATTR_SUBSCRIPTION, "none");
        //remove affiliation from the list if not already included in ACL
        if(! isIncludedInACL(affilElem, session)){
            // Entries outside the ACL, or no entry at all, are dropped; ACL members keep their
            // entry with subscription "none". The removal is not saved here.
            removeAffiliation(affilElem);
        }
        // Runs even when no affiliation was found, so the session stops receiving events either
        // way.
        removeListener(session);
    }
    
    /**
     * Only announces deletion; stored messages, affiliations and configuration are not touched by
     * this method.
     */
    public void removeNewsChannel(StreamEndPoint session, Packet packet)
    throws StreamException {
        if(notifyNodeDeletion()){
            Packet message = (Packet) session.getDataFactory().createPacketNode(new NSI("message", null), Message.class);
            PubSubEvent event = (PubSubEvent) session.getDataFactory().createExtensionNode(PubSubEvent.NAME, PubSubEventNode.class);
            StreamElement deleteElement = event.createDeleteElement(getJID().getNode());
            event.add(deleteElement);
            message.addExtension(event);
            // The event goes to the pubsub service address built from the channel's domain, not to
            // the channel's own JID.
            notify(message, session, new JID(null, "pubsub." + getJID().getDomain(), null), true);
        }
    }
    
    /**
     * Looks up by the exact string first and then by its bare form. For example, a full JID with a
     * resource and no entry of its own returns the entry of the same user without the resource,
     * and null when neither exists.
     */
    public StreamElement getAffiliation(String jid, StreamEndPoint session)throws Exception {
        Log.debug("NewsChannel#getAffiliation getting invoked");
        if(_affiliations == null) {
            initialize(session);
        }else{
            Log.debug("[NewsChannel#getAffiliation] already initialized");
        }
        StreamElement elt = (StreamElement)_affiliationsIndex.get(jid);
        if(elt == null){
            // A jid that JID cannot parse makes this constructor throw, and the exception reaches
            // the caller.
            elt = (StreamElement)_affiliationsIndex.get(new JID(jid).toBareJID().toString());
        }
        Log.debug("[NewsChannel:" + getJID() + "] " + jid + " affiliation=" + elt);
        return elt;
    }
    
    /**
     * Merges received affiliations into the stored ones. Requires initialize to have run, since
     * _affiliations is read directly, and from must hold a pubsub element with an entities child.
     * Entities are matched by the exact jid attribute string. The result is saved when an entity
     * was added, replaced, dropped or marked.
     */
    public void mergeAffiliations(StreamElement from, boolean overwrite, StreamEndPoint session)
    throws Exception {
        // Entities are matched by the raw jid attribute, not through the index, so group member
        // keys from index play no part here.
        StreamElement entities = _affiliations.getFirstElement("entities");
        
        Map jids = new HashMap();
        
        Iterator i = entities.listElements("entity").iterator();
        while (i.hasNext()) {
            StreamElement e = (StreamElement) i.next();
            jids.put(e.getAttributeValue("jid"), e);
        }
        
        boolean changed = false;
        StreamElement pubsubElem = from.getFirstElement(PubSubQuery.NAME);
        StreamElement fromEntities = pubsubElem.getFirstElement("entities");
        
        /*
         * existing entities missing from the received
         * affiliations are removed when they have
         * neither affiliation nor subscription.
         */
        Map newEntities = new HashMap();
        // Holds the existing entities that the incoming set does not mention.
        Map exceptJIDs = new HashMap();
        Iterator i1 = fromEntities.listElements("entity").iterator();
        while (i1.hasNext()) {
            StreamElement e = (StreamElement) i1.next();
            newEntities.put(e.getAttributeValue("jid"), e);
        }
        
        // Compares jid strings exactly, so the same JID written differently counts as missing.
        Iterator iter = jids.keySet().iterator();
        while(iter.hasNext()){
            String jid = (String)iter.next();
            StreamElement e = (StreamElement)newEntities.get(jid);
            if(e == null){
                exceptJIDs.put(jid, jids.get(jid));
            }
        }
        
        Iterator exceptIter = exceptJIDs.keySet().iterator();
        while(exceptIter.hasNext()){
            String jid = (String)exceptIter.next();
            StreamElement e = (StreamElement)exceptJIDs.get(jid);
            
            // check for ACL constraint
            if("none".equals(e.getAttributeValue(ATTR_AFFILIATION)) &&
                    "none".equals(e.getAttributeValue(ATTR_SUBSCRIPTION))){
                // Only entries with both affiliation and subscription "none" leave the tree; the
                // rest stay and are only marked below.
                entities.remove(e);
            }
            /*
             * mark the entity as no longer
             * controlled by the ACL.
             */
            addDefaultElementExtension(e, session);
            // Any missing entity forces a save, even if nothing else changes.
            changed = true;
        }
        
        
        i = fromEntities.listElements("entity").iterator();
        while (i.hasNext()) {
            StreamElement e = (StreamElement) i.next();
            String jid = e.getAttributeValue("jid");
            StreamElement entity = (StreamElement)jids.get(jid);
            if (entity != null) {
                // An existing entity is replaced only in case of overwrite
                removeDefaultElementExtension(e);
                // Without overwrite an existing entity stays as stored, and the incoming element
                // only loses its marker.
                if (overwrite) {
                    changed = true;
                    entities.remove(entity);
                    StreamElement newEntity = (StreamElement)e.copy(null);
                    entities.add(newEntity);
                    _affiliationsIndex.put(jid, newEntity);
                }
            } else {
                // New entities are copied as received, so a marker they carry is kept.
                changed = true;
                //new item
                StreamElement newEntity = (StreamElement)e.copy(null);
                entities.add(newEntity);
                _affiliationsIndex.put(jid, newEntity);
            }
        }
        // One save of the whole document covers every change made in this merge.
        if (changed) {
            provider.saveAffiliations(getUID(), _affiliations.toString());
        }
    }
    
    /**
     * Builds the lookup map used by getAffiliation. JIDs with a node part key themselves, and
     * domain-only JIDs with a resource are treated as groups: every member gets its own key to the
     * group's shared entity.
     */
    private Map index(StreamEndPoint session, StreamElement elt) {
        Log.debug("Indexing the affiliations");
        HashMap byJid = new HashMap();
        StreamElement entitiesElem = elt.getFirstElement("entities");
        Iterator iter = entitiesElem.listElements("entity").iterator();
        while (iter.hasNext()) {
            StreamElement entity = (StreamElement) iter.next();
            Log.debug("[NewsChannel#index]:entity " + entity.toString());
            Log.debug("[NewsChannel#index]entity jid " + entity.getAttributeValue("jid"));
            JID jid = new JID(entity.getAttributeValue("jid"));
            
            // A non-empty node means an ordinary user entry; an empty or missing node sends the
            // entry down the group path.
            if (jid.getNode() != null && !("".equals(jid.getNode()))) {
                byJid.put(entity.getAttributeValue("jid"), entity);
            } else {
                if (jid.getResource() != null) {
                    //If JID belongs to a user group create an index for all the users
                    String dn = JIDUtil.decodedResource(jid);
                    Log.debug("[NewsChannel#index] LDAP group dn to check: " + dn);
                    NMSGroup group = null;
                    try{
                        // Looks the group up as the session's user; whatever this lookup throws is
                        // caught below, so one bad group never stops indexing.
                        group = RealmManager.getGroup(session.getUser(), dn, false);
                        if (group != null) {
                            IMPrincipal[] principals = group.getMembers();
                            for (int i = 0; i < principals.length; i++) {
                                IMPrincipal p = principals[i];
                                // Several members may map to one entity element, so a later change
                                // to it through any of them affects all of them.
                                byJid.put(p.getJID(), entity);
                            }
                        } else {//group is null
                            // Unknown groups and failed lookups fall back to keying by the literal
                            // jid, so the entry stays reachable.
                            byJid.put(entity.getAttributeValue("jid"), entity);
                        }
                        
                    }catch(Exception e){
                        byJid.put(entity.getAttributeValue("jid"), entity);
                    }
                } else {
                    // Domain-only JIDs without a resource are keyed as written.
                    byJid.put(entity.getAttributeValue("jid"), entity);
                }
            }
        }
        return byJid;
    }
    
    /**
     * Triggers the full initialize when no configuration is loaded yet, which also reloads
     * affiliations and rebuilds the index.
     */
    public StreamElement getConfiguration(StreamEndPoint session)
    throws Exception {
        if (_config == null) {
            initialize(session);
        }
        return _config;
    }
    
    /**
     * Accepts the new configuration as given: it must hold a configure element with an x-data
     * form. The models are refreshed before saving, and storage errors propagate after the
     * in-memory state has already changed.
     */
    public void setConfiguration(StreamElement config) throws Exception {
        StreamElement configureElem = config.getFirstElement("configure");
        XDataForm xform = (XDataForm)configureElem.getFirstElement(XDataForm.NAME);
        _subscriptionModel = xform.getFieldValue(SUBSCRIPTION_MODEL_PARAM);
        _publishModel = xform.getFieldValue(PUBLISH_MODEL_PARAM);
        _config = config;
        provider.saveConfiguration(getUID(), _config.toString());
    }
    
    protected String getPublishModel(){
        return _publishModel;
    }
    
    
    protected String getSubscriptionModel(){
        return _subscriptionModel;
    }
    
    
    /**
     * Always returns null here, so no approver is named for this channel.
     */
    public JID getApprover(){
        return null;
    }
    
    // access values: 1 = none, 2 = subscribe, 6 = publish/delete/subscribe, 14 = all including config
    private int affiliation2Access(String affiliation){
        // Outcast gives 1, none 2, publisher 6 and owner 14; any other string leaves 0. A null
        // affiliation takes the channel default.
        int access = 0;
        
        // Computed on every call, even when the affiliation is known, so both models must already
        // be set.
        int defaultAccess = getDefaultAccess();
        
        if(affiliation == null){
            Log.debug("Affiliation is null");
            access = defaultAccess;
        }else if(affiliation.equals("outcast")){
            access = 1;
        }else if(affiliation.equals("publisher")){
            access = 6;
        }else if(affiliation.equals("owner")){
            access = 14;
        }else if(affiliation.equals("none")){
            access = 2;
        }
        Log.debug("affiliation : " + affiliation + " access" + access);
        return access;
    }
    
    
    /**
     * Reverse of the table in affiliation2Access; values other than 1, 2, 6 and 14 give null.
     */
    private String access2Affiliation(int access){
        String affiliation = null;
        switch(access){
            case  1:
                affiliation = "outcast";
                break;
            case  2:
                affiliation = "none";
                break;
            case  6:
                        affiliation = "publisher";
                break;
            case  14:
                        affiliation = "owner";
                break;
            
            default:
                break;
        }
        return affiliation;
    }
    
    /**
     * Maps the two configured models to the access given to entities outside the ACL. Open
     * publishing always yields 6. Publishers with whitelist yields 1, and publishers with open or
     * authorize yields 2. Subscribers with whitelist yields 2, and subscribers with any other
     * listed model yields 6. Any other pair yields 1. The comparisons ignore case (the form
     * offers "Open", "Publishers", ...), and both models must be non-null.
     */
    private int getDefaultAccess(){
        // Example: the default form has "Publishers" and "WhiteList", which lower-case to
        // publishers and whitelist and give 1.
        String publishModel = getPublishModel().toLowerCase();
        String subscriptionModel = getSubscriptionModel().toLowerCase();
        
        if( publishModel.equals("publishers") && 
                subscriptionModel.equals("open")){
            return 2;
        }else if( publishModel.equals("publishers") && 
                subscriptionModel.equals("whitelist")){
            return 1;
        }else if( publishModel.equals("publishers") && 
                subscriptionModel.equals("authorize")){
            return 2;
            
        }else if( publishModel.equals("open") && 
                subscriptionModel.equals("whitelist")){
            return 6;
        }else if( publishModel.equals("open") && 
                subscriptionModel.equals("authorize")){
            return 6;
        }else if( publishModel.equals("open") && 
                subscriptionModel.equals("open")){
            return 6;
        }else if( publishModel.equals("subscribers") && 
                subscriptionModel.equals("whitelist")){
            return 2;
        }else if( publishModel.equals("subscribers") && 
                subscriptionModel.equals("authorize")){
            return 6;
        }else if( publishModel.equals("subscribers") && 
                subscriptionModel.equals("open")){
            return 6;
        }
        return 1;
    }
    /**
     * get the access for the entity from affiliation
     */
    public int getAccess(JID jid, StreamEndPoint session)throws Exception{
        // Affiliations are initialized on demand through getAffiliation before the ACL test.
        StreamElement affilElem = getAffiliation(jid.toString(), session);
        // Example: an entity with affiliation "publisher" and no marker gives 6. A subscriber
        // added by addSubscriber carries the marker, so under the default models it gets 1.
        if(! isIncludedInACL(affilElem, session)){
             return getDefaultAccess();
        }else{
            String affiliation = null;
            if(affilElem != null){
                affiliation = affilElem.getAttributeValue(ATTR_AFFILIATION);
            }else{
                affiliation = "none";
            }
            return affiliation2Access(affiliation);
        }
        
    }
    
    
    /**
     * Adds the element when no entry is found for uid, or when overwrite is set. Otherwise it
     * copies only the subscription attribute onto the stored entry. Either way the whole
     * affiliation document is then saved.
     */
    protected void updateAffiliation(String uid,
            StreamElement element, boolean overwrite, StreamEndPoint session) throws Exception{
                  StreamElement elm = getAffiliation(uid, session);
                  // The lookup includes the bare-JID fallback, so a full JID whose bare form has
                  // an entry updates that entry instead of adding a new one.
                  if(elm == null || overwrite){
                      Log.debug("Adding affiliations element for the first time" +
                              element.toString());
                      _affiliationsIndex.put(uid, element);
                      StreamElement entitiesElem = _affiliations.getFirstElement("entities");
                      entitiesElem.add(element);
                      Log.debug("entitiesElement " + entitiesElem.toString());
                      Log.debug("affiliations : " + _affiliations.toString() );
                  }else{
                      // A null subscription on the incoming element is passed on to the stored
                      // entry as is.
                      String newSubscription =
                              element.getAttributeValue(ATTR_SUBSCRIPTION);
                      elm.setAttributeValue(ATTR_SUBSCRIPTION, newSubscription);
                  }
                  // Any storage exception propagates after the in-memory tree and index have
                  // already changed.
                  provider.saveAffiliations(getUID(), _affiliations.toString());
    }
    
    /**
     * Removes the entity from the tree and its jid key from the index; group member keys that
     * point to it are not touched, and nothing is saved.
     */
    protected void removeAffiliation(StreamElement affiliation){
        StreamElement entities = _affiliations.getFirstElement("entities");
        if(affiliation != null){
            entities.remove(affiliation);
            _affiliationsIndex.remove(affiliation.getAttributeValue("jid"));
        }
    }
    
    /**
     * Convenience form that takes the factory from the session.
     */
    public static StreamElement getDefaultConfiguration(StreamEndPoint session)  {
        StreamDataFactory sdf = session.getDataFactory();
        return getDefaultConfiguration(sdf);
    }
    /**
     * Get the default configuration for the news channel
     */
    public static StreamElement getDefaultConfiguration(StreamDataFactory sdf)  {
        // The configure element has no namespace; initialize wraps it in the pubsub owner element
        // before saving.
        StreamElement config = sdf.createElementNode(new NSI("configure", null));
        XDataForm xform = (XDataForm) sdf.createElementNode(XDataForm.NAME);
        xform.setType(XDataForm.FORM);
        
        XDataField publishModelField = xform.addField
                (PUBLISH_MODEL_PARAM, XDataField.LIST_SINGLE);
        publishModelField.setLabel("Specify the publisher model");
        // Default value is "Publishers", one of the options, so publishing is limited to
        // publishers unless changed.
        publishModelField.addValue("Publishers");
        publishModelField.addOption("Publishers");
        publishModelField.addOption("Subscribers");
        publishModelField.addOption("Open");
        
        XDataField subscriptionModelField = xform.addField
                (SUBSCRIPTION_MODEL_PARAM, XDataField.LIST_SINGLE);
        subscriptionModelField.setLabel("Specify the subscription model");
        // The value "WhiteList" differs in case from the option "Whitelist"; getDefaultAccess
        // lower-cases both models, so either spelling matches.
        subscriptionModelField.addValue("WhiteList");
        subscriptionModelField.addOption("Whitelist");
        subscriptionModelField.addOption("Authorize");
        subscriptionModelField.addOption("Open");
        
        XDataField pushMessagesOnSubscribe = xform.addField
                (PUSH_ONSUBSCRIBE_PARAM, XDataField.BOOLEAN);
        pushMessagesOnSubscribe.setLabel("send messages to new subscribers");
        // Both boolean fields start true; the notify and delivery methods above return constants
        // and do not read them.
        pushMessagesOnSubscribe.setBooleanValue(Boolean.TRUE);
        
        XDataField notifyMessageDeletion = xform.addField
                (NOTIFY_MESSAGE_DELETION_PARAM, XDataField.BOOLEAN);
        notifyMessageDeletion.setLabel
                ("Notify subscribers when items are removed from a node");
        notifyMessageDeletion.setBooleanValue(Boolean.TRUE);
        config.add(xform);
        return config;
    }
    
    
    /**
     * Parses the stored XML for one ID and imports it into the session; a missing or unparseable
     * message makes the parse fail.
     */
    protected StreamElement getMessage(String msgId, StreamEndPoint session) 
    throws SAXException, Exception {
        String xml = provider.getMessage(getUID(), msgId);
        return (StreamElement)session.importElement(
                AbstractHandler.parseXML(xml));
    }
    
    /**
     * Returns every stored message in the provider's ID order, or an empty array when there are
     * none. One unreadable message aborts the whole call.
     */
    public StreamElement[] getMessages(StreamEndPoint session)throws SAXException, Exception{
        List messages = new ArrayList();
        String msgid[] = provider.getMessageIds(getUID());
        for(int i = 0 ; i < msgid.length ; i++){
            // Each message is fetched separately after the ID list, so an ID deleted in between
            // makes that fetch and the call fail.
            String xml = provider.getMessage(getUID(), msgid[i]);
            StreamElement elem = (StreamElement) session.importElement(AbstractHandler.parseXML(xml));
            messages.add(elem);
        }
        StreamElement messagesArray[] = new StreamElement[messages.size()];
        messages.toArray(messagesArray);
        return messagesArray;
    }
    
    
    /**
     * No entry means outside the ACL. An entry without the news extension is inside, and an entry
     * whose extension holds a defaultaccess child is outside.
     */
    private boolean isIncludedInACL(StreamElement affiliation, 
            StreamEndPoint session){
        StreamDataFactory sdf = session.getDataFactory();
        if(affiliation == null )
            return false;
        StreamElement newsExt = affiliation.getFirstElement(NEWS_EXTENSION);
        if(newsExt != null){
            StreamElement defaultAccessElem = newsExt.
                    getFirstElement(DEFAULT_ACCESS_ELEMENT);
            return (defaultAccessElem == null);
        }else{
            return true;
        }
    }
    
    
    /**
     * Appends a news extension with a defaultaccess child, which isIncludedInACL reads as outside
     * the ACL. Each call adds another extension, and nothing is saved here.
     */
    private void addDefaultElementExtension(StreamElement
            affiliation, StreamEndPoint session){
        StreamDataFactory sdf = session.getDataFactory();
        StreamElement newsExt = sdf.createPacketNode(NEWS_EXTENSION);
        StreamElement defaultElement =  sdf.createElementNode(new NSI(DEFAULT_ACCESS_ELEMENT, null));
        if(newsExt != null)
            newsExt.add(defaultElement);
        // Adds the extension even if the factory returned null.
        affiliation.add(newsExt);
    }
    
    
    /**
     * Removes every news extension child, so any number of repeated markers are cleared and the
     * entity counts as inside the ACL again.
     */
    public void removeDefaultElementExtension(StreamElement affiliation){
        affiliation.clearElements(NEWS_EXTENSION);
    }
    
    
    
    /**
     * Finds the first field whose var matches fieldName ignoring case and returns its first value,
     * trimmed and whitespace-normalized. A null form or no matching field gives null.
     */
    private String getFieldValue(StreamElement xform, String fieldName){
        if(xform == null)
            return null;
        String value = null;
        Iterator i = xform.listElements("field").iterator();
        while(i.hasNext()){
            StreamElement field = (StreamElement)i.next();
            // Every field before the match must carry a var attribute, and the matching field must
            // have a value element, or this throws.
            if( ( field.getAttributeValue("var")).equalsIgnoreCase(fieldName)){
                StreamElement valueElem = field.getFirstElement("value");
                value = valueElem.normalizeTrimText();
                break;
            }
        }
        return value;
    }
    
}
