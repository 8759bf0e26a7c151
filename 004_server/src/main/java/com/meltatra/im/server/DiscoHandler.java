/*
 * Answers XMPP service discovery requests (disco#items, disco#info) and the older browse and
 * agents requests, using a static registry of Discoverable components shared by all instances.
 * Each request method checks the packet with the session, resolves the addressed JID through
 * getDiscoverable, and then relays the packet to a user, lets the resolved component fill a fresh
 * reply element, or sends an error. The handler is itself a Discoverable: it describes the server
 * and lists every registered component plus the connected peer servers, and it is the fallback for
 * any bare domain that matches no key. Enumerations work on a clone of the registry, so a
 * concurrent add or remove does not disturb a listing in progress. When a monitor transaction
 * factory was obtained at class load, each disco request starts a transaction and passes it to its
 * reply.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;

public class DiscoHandler extends AbstractHandler implements Discoverable {

  /**
   * Legacy namespaces. Each NSI pairs an element local name with a namespace and is used both to
   * find the query child of a request and to create the reply's query element.
   */
  protected static String NAMESPACE_BROWSE = "jabber:iq:browse";
  protected static String NAMESPACE_AGENTS = "jabber:iq:agents";
  protected static NSI    NAME_BROWSE     = new NSI("query", NAMESPACE_BROWSE);
  protected static NSI    NAME_AGENTS     = new NSI("query", NAMESPACE_AGENTS);

  private static NSI NAME_ITEMS = new NSI("query","http://jabber.org/protocol/disco#items");
  private static NSI NAME_INFO = new NSI("query","http://jabber.org/protocol/disco#info");
  /**
   * Names with no namespace, used for the child elements built inside browse and agents replies.
   */
  private static NSI NSI_NS = new NSI("ns",null);
  private static NSI NSI_AGENT = new NSI("agent",null);
  private static NSI NSI_ITEM  = new NSI("item",null);
  private static NSI NSI_NAME = new NSI("name",null);

  /**
   * Stays null when there is no monitor or the factory lookup fails, and every handler checks for
   * null before starting a transaction.
   */
  static MonitorTransactionFactory tranFactory = null;

  static {
    // Runs once at class load. A failed factory lookup is only printed, so monitoring is turned
    // off and class loading still succeeds.
    MonitorInterface monitor = NMS.get().getMonitorInterface();
    if (monitor != null) {
      try { tranFactory = monitor.getTransactionFactory("disco"); }
      catch (Exception e) { e.printStackTrace(); }
    }
    // The registry is created here even though its field is declared at the end of the class.
    // Static initializers run in textual order, and that declaration has no initializer, so this
    // assignment stands; giving the declaration an initializer would run after this block and
    // replace the table.
    _discoverables = new Hashtable();
  }

  /**
   * Handles disco#items. A get is filled by the resolved component, and a set goes to that
   * component's updateItems. If session.validate rejects the packet, this method sends nothing.
   */
  public void processItemsQuery(StreamEndPoint session, Packet packet) {
    String errorText = null;
    PacketError.Type errorType = null;
    DiscoItemsQuery responseQuery = null;
    if(!session.validate(packet)) return;

    MonitorTransaction transaction = null;
    // The transaction is started before the lookup so that every reply path, errors included, can
    // close it.
    if (tranFactory != null) { transaction = tranFactory.startTransaction(); }

    Discoverable d = null;
    try {
       // A missing recipient makes jid.toString() throw inside the lookup. Any exception from the
       // lookup is answered as jid-malformed.
       d = getDiscoverable(packet.getTo());
    } catch (Exception e) {
      session.sendError(packet,PacketError.MODIFY,"jid-malformed","missing or malformed recipient",transaction);
      return;
    }
    // getDiscoverable returns this handler for any JID without a node, so d is null only for node
    // JIDs with no registered key. Past this point d is therefore non-null.
    if (d == null && packet.getTo().hasNode()) { //relay a query addressed to a user
        relay(session, packet, transaction);
        return;
    }
    if (packet.getType() == InfoQuery.GET) {
      // The request must carry a disco#items query child, because get(0) throws on an empty list.
      List queryNodes = packet.listElements(NAME_ITEMS);
      DiscoItemsQuery query = (DiscoItemsQuery)queryNodes.get(0);
      StreamDataFactory fac = session.getDataFactory();
      responseQuery = (DiscoItemsQuery)fac.createElementNode(NAME_ITEMS,null);
      // A null error type means success. For example, when the server domain is addressed, d is
      // this handler and fillItems lists every registered component and peer server.
      if (d != null) errorType = d.fillItems(responseQuery, packet.getTo(), query.getNode(), session);
      if (errorType == null) { session.sendResult(packet,responseQuery,transaction); }
      else { session.sendError(packet,errorType,"internal-server-error",errorText,transaction); }
    }
    else if (packet.getType() == InfoQuery.SET) {
      List queryNodes = packet.listElements("query");
      DiscoItemsQuery query = (DiscoItemsQuery)queryNodes.get(0);
      // A set addressed to the server domain reaches this handler's updateItems, which always
      // returns MODIFY, so the reply is an error.
      if (d != null) errorType = d.updateItems(query, packet.getTo(), session);
      if (errorType == null) session.sendResult(packet,transaction);
      else session.sendError(packet,errorType,"internal-server-error",errorText,transaction);
    }
    else {
      session.sendError(packet,PacketError.MODIFY,"bad-request","IQ request types are set or get, period.",transaction);
      return;
    }
  }

  /**
   * Handles disco#info in the same way as processItemsQuery, but only get is accepted.
   */
  public void processInfoQuery(StreamEndPoint session, Packet packet) {
    String errorText = null;
    PacketError.Type errorType = null;
    DiscoInfoQuery responseQuery = null;
    Log.debug("[Disco] info");
    if(!session.validate(packet)) return;

    MonitorTransaction transaction = null;
    if (tranFactory != null) { transaction = tranFactory.startTransaction(); }

    Discoverable d = null;
    try {
       d = getDiscoverable(packet.getTo());
    } catch (Exception e) {
      session.sendError(packet,PacketError.MODIFY,"jid-malformed","missing or malformed recipient",transaction);
      return;
    }
    if (d == null && packet.getTo().hasNode()) { //relay a query addressed to a user
        relay(session, packet, transaction);
        return;
    }
    if (packet.getType() == InfoQuery.GET) {
      List queryNodes = packet.listElements(NAME_INFO);
      DiscoInfoQuery query = (DiscoInfoQuery)queryNodes.get(0);
      StreamDataFactory fac = session.getDataFactory();
      responseQuery = (DiscoInfoQuery)fac.createElementNode(NAME_INFO,null);
      // Echoing the requested node makes the reply refer to the same node. fillInfo in this class
      // reads the node back from this element.
      responseQuery.setNode(query.getNode());
      if (d != null) errorType = d.fillInfo(responseQuery, packet.getTo(), query.getNode(), session);
      if (errorType == null) { session.sendResult(packet,responseQuery,transaction); }
      else { session.sendError(packet,errorType,"internal-server-error",errorText,transaction); }
    }
    else {
      session.sendError(packet,PacketError.MODIFY,"bad-request","Only GET Disco Info IQ requests are supported.",transaction);
      return;
    }
  }

  /**
   * Lists every registered component as an agent, whatever the recipient. No registry lookup or
   * relay is done and no transaction is started.
   */
  public void processAgentInfoRequest(StreamEndPoint session, Packet packet) {
    String errorText = null;
    PacketError.Type errorType = null;
    Log.debug("[Agents] new packet");
    if(!session.validate(packet)) return;

    List queryNodes = packet.listElements(NAME_AGENTS);
    StreamElement query = (StreamElement)queryNodes.get(0);
    StreamDataFactory sdf = session.getDataFactory();
    if (packet.getType().equals(InfoQuery.GET)) {
      Log.debug("[Agents] get");
      StreamElement responseQuery = sdf.createElementNode(NAME_AGENTS, null);
      // The cloned table is iterated so that registrations made during the loop do not affect it.
      Iterator iter = ((Hashtable)_discoverables.clone()).entrySet().iterator();
      while ( iter.hasNext() ) {
        Map.Entry entry = (Map.Entry) iter.next();
        String domain = (String)entry.getKey();
        // A key without a dot is qualified with the session's domain: key "conference" with
        // session domain example.com gives jid conference.example.com.
        if (domain.indexOf('.') < 0) {
          domain += "." + session.getJID().getDomain();
        }
        Discoverable d = (Discoverable)entry.getValue();
        StreamElement agent = sdf.createElementNode(NSI_AGENT, null);
        agent.setAttributeValue("jid", domain);
        responseQuery.add(agent);
        // The agent element is attached first, then the component fills it, and then a name child
        // is appended after whatever it added. The returned error type is not used.
        d.fillAgentInfo(agent,session);
        StreamElement name = sdf.createElementNode(NSI_NAME,null);
        name.add(sdf.createText(d.getName()));
        agent.add(name);
      }
      if (errorType == null) { session.sendResult(packet,responseQuery); }
      else { session.sendError(packet,errorType,"internal-server-error",errorText); }
    }
    else {
      session.sendError(packet, PacketError.CANCEL, "bad-request", "IQ request types are set or get, period.");
    }
  }

  /**
   * Forwards a packet addressed to a user. The user is looked up by bare JID and the packet is
   * delivered if found, otherwise item-not-found is returned. A realm failure is logged and
   * answered as internal-server-error.
   */
  private void relay(StreamEndPoint session, Packet packet, MonitorTransaction transaction) {
    try {
      BaseUser u = getUser(packet.getTo().toBareJID());
      if (u != null) deliver(session,packet,u,transaction);
      else session.sendError(packet,PacketError.CANCEL,"item-not-found",packet.getTo().toString() + " not found",transaction);
    } catch (RealmException re) {
      Log.printStackTrace(re);
      session.sendError(packet, PacketError.CANCEL, "internal-server-error",re.getMessage(),transaction);
    }
  }

  /**
   * Legacy browse. It resolves the target like the disco methods but starts no transaction, and it
   * relays with a null transaction.
   */
  public void processBrowseRequest(StreamEndPoint session, Packet packet) {
    String errorText = null;
    PacketError.Type errorType = null;
    Discoverable dis = null;
    Log.debug("[Browse] new packet");

    if(!session.validate(packet)) return;

    try {
       dis = getDiscoverable(packet.getTo());
    } catch (Exception e) {
      session.sendError(packet,PacketError.MODIFY,"jid-malformed","missing or malformed recipient");
      return;
    }
    List queryNodes = packet.listElements(NAME_BROWSE);
    StreamElement query = (StreamElement)queryNodes.get(0);
    StreamDataFactory sdf = session.getDataFactory();
    if (packet.getType().equals(InfoQuery.GET)) {
      Log.debug("[Browse] get");
      StreamElement responseQuery = sdf.createElementNode(NAME_BROWSE, null);
      // dis can be null only for a JID with a node, since node-less JIDs fall back to this
      // handler.
      if (dis == null) {
        relay(session, packet, null);
        return;
      }
      else dis.fillBrowseInfo(packet.getTo(), responseQuery, session);
      if (errorType == null) { session.sendResult(packet,responseQuery); }
      else { session.sendError(packet,errorType,"internal-server-error",errorText); }
    }
    else {
      session.sendError(packet, PacketError.CANCEL, "bad-request", "IQ request types are set or get, period.");
    }
  }

  /**
   * The first registration of a key wins. A later add with the same key is only logged and does
   * not replace the existing component.
   */
  public void addDiscoverable(String key, Discoverable d) {
    if (_discoverables.get(key) == null) {
      _discoverables.put(key,d);
      Log.debug("[Disco] new key: " + key + " new size=" + _discoverables.size());
    }
    else { Log.debug("[Disco] key <" + key + "> already registered."); }
  }

  /**
   * Removing a key that is not present leaves the table unchanged.
   */
  public void removeDiscoverable(String key) {
    _discoverables.remove(key);
    Log.debug("[Disco] key <" + key + "> removed.");
  }

  // Looks up by full JID, then bare JID, then the first label of the domain; a bare domain falls back to this server.
  private Discoverable getDiscoverable(JID jid) {
    Object o = _discoverables.get(jid.toString());
    if (o == null) { o = _discoverables.get(jid.toBareJID().toString()); }
    if (o == null ) {
      String key = jid.getDomain();
      int i = key.indexOf(".");
      // The domain is cut at its first dot: conference.example.com gives key "conference". A
      // domain with no dot, or one starting with a dot, is used whole.
      if (i > 0) key = key.substring(0,i);
      o = _discoverables.get(key);
    }
    // A JID with a node that matches nothing stays null, and that is what makes the callers relay
    // it.
    if (o == null && !jid.hasNode()) o = this;
    Log.debug("[Disco] " + jid + " = " + o);
    return (Discoverable)o;
  }

  /**
   * Describes the server: the identity is service/jabber named "XMPP Server", the jid is the
   * session's domain, and the features come from getNamespaces. It always returns null, so the
   * reply succeeds.
   */
  public PacketError.Type fillInfo(DiscoInfoQuery query, JID jid, String node, StreamEndPoint session) {
    query.addIdentity(getCategory(), getType(), getName());
    query.setAttributeValue("jid", session.getJID().getDomain());
    // The node is read from the query element, which processInfoQuery has already set to the
    // requested node.
    String[] ns = getNamespaces(query.getNode());
    for (int i = 0; i < ns.length; i++) query.addFeature(ns[i]);
    return null;
  }

  /**
   * Lists each registered key as an item, then each peer server known to S2SSession, all with node
   * null. It always returns null.
   */
  public PacketError.Type fillItems(DiscoItemsQuery query, JID jid, String node, StreamEndPoint session) {
    Iterator iter = ((Hashtable)_discoverables.clone()).entrySet().iterator();
    while ( iter.hasNext() ) {
      Map.Entry entry = (Map.Entry) iter.next();
      String domain = (String)entry.getKey();
      if (domain.indexOf('.') < 0) {
        // Unlike the agents and browse listings, a dotless key here is qualified with the
        // addressed JID's domain rather than the session's domain.
        domain += "." + jid.getDomain();
      }
      Discoverable d = (Discoverable)entry.getValue();
      query.addItem(new JID(domain),null,d.getName());
    }
    Iterator iter1 = S2SSession.getServers().iterator();
    while ( iter1.hasNext() ) {
       String domain = (String) iter1.next();
       // Peer servers are listed under this server's own name, "XMPP Server".
       query.addItem(new JID(domain),null,getName());
    }
    return null;
  }

  /**
   * The server's item list cannot be changed by a set, so this always reports MODIFY.
   */
  public PacketError.Type updateItems(DiscoItemsQuery query, JID jid, StreamEndPoint session) {
    return PacketError.MODIFY;
  }

  public String getName() {
    return ("XMPP Server");
  }
  public String getCategory() {
    return("service");
  }
  public String getType() {
    return("jabber");
  }

  public String[] getNamespaces() {
    return(getNamespaces(null));
  }
  /**
   * Only a node equal to the AMP namespace selects the AMP condition and action list. Null and any
   * other node give the general server feature list.
   */
  public String[] getNamespaces(String node) {
    if (node != null && node.equals(MessageHandler.AMP_NAMESPACE)) {
      String[] ns = {MessageHandler.AMP_NAMESPACE+"?condition=deliver",
                  MessageHandler.AMP_NAMESPACE+"?condition=expire-in",
                  MessageHandler.AMP_NAMESPACE+"?condition=expire-at",
                  MessageHandler.AMP_NAMESPACE+"?action=drop",
                  MessageHandler.AMP_NAMESPACE+"?action=error",
                  MessageHandler.AMP_NAMESPACE+"?action=notify",
                  MessageHandler.AMP_NAMESPACE+"?action=alert"
                  };
     return ns;
    }
    else {
      String[] ns = {"jabber:client",
                   "jabber:iq:time",
                   "jabber:iq:version",
                   "http://jabber.org/protocol/disco#items",
                   "http://jabber.org/protocol/disco#info",
                   "jabber:iq:browse",
                   MessageHandler.AMP_NAMESPACE,
                   MessageHandler.AMP_NAMESPACE+"#std-actions",
                   MessageHandler.AMP_NAMESPACE+"#std-conditions"
                   };
      return ns;
    }
  }

  /**
   * Adds nothing to the agent element and always returns MODIFY.
   */
  public PacketError.Type fillAgentInfo(StreamElement agentElement, StreamEndPoint session) {
    return(PacketError.MODIFY);
  }

  /**
   * Fills a browse reply. It sets the server's own category, type, jid and name on the query, adds
   * one ns child per server namespace, then one item per registered component and one per peer
   * server. It always returns null.
   */
  public PacketError.Type fillBrowseInfo(JID jid,StreamElement query, StreamEndPoint session) {
    StreamDataFactory sdf = session.getDataFactory();
    query.setAttributeValue("category", getCategory());
    query.setAttributeValue("type", getType());
    query.setAttributeValue("jid",session.getJID().getDomain());
    query.setAttributeValue("name", getName());

    String[] ns = getNamespaces();
    for (int i = 0; i < ns.length; i++) {
       StreamElement n = sdf.createElementNode(NSI_NS,null);
       n.addText(ns[i]);
       query.add(n);
    }
    Log.debug("[Disco] enumerating, size=" + _discoverables.size());
    Iterator iter = ((Hashtable)_discoverables.clone()).entrySet().iterator();
    while ( iter.hasNext() ) {
      Map.Entry entry = (Map.Entry) iter.next();
      String domain = (String)entry.getKey();
      // A dotless key is qualified with the session's domain, as in the agents listing.
      if (domain.indexOf('.') < 0) {
        domain += "." + session.getJID().getDomain();
      }
      Log.debug("[Disco] enumerating, key=" + domain);
      Discoverable d = (Discoverable)entry.getValue();
      StreamElement item = sdf.createElementNode(NSI_ITEM, null);
      item.setAttributeValue("jid", domain);
      // Each attribute is set only when the component supplies a non-null value, and a null
      // namespace array adds no ns children.
      if ( d.getName() != null ) item.setAttributeValue("name", d.getName());
      if ( d.getCategory() != null ) item.setAttributeValue("category",d.getCategory());
      if ( d.getType() != null ) item.setAttributeValue("type", d.getType());
      ns = d.getNamespaces();
      if (ns != null) {
        for (int i = 0; i < ns.length; i++) {
          StreamElement n = sdf.createElementNode(NSI_NS,null);
          n.addText(ns[i]);
          item.add(n);
        }
      }
      query.add(item);
      Log.debug("[Disco] enumerating, added "+ item);
    }
    Iterator iter1 = S2SSession.getServers().iterator();
    while ( iter1.hasNext() ) {
      String domain = (String) iter1.next();
      // Peer server items carry this server's own name, category and type, and no ns children.
      StreamElement item = sdf.createElementNode(NSI_ITEM, null);
      item.setAttributeValue("jid", domain);
      item.setAttributeValue("name", getName());
      item.setAttributeValue("category", getCategory());
      item.setAttributeValue("type", getType());
      query.add(item);
    }
    return null;
  }

  /**
   * Shared by every instance. Keys are full JIDs, bare JIDs or first domain labels, and values are
   * the components. Hashtable rejects null keys and values and synchronizes each single call.
   */
  private static Hashtable _discoverables;

}
