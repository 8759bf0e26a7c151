/*
 * Stands for one external XMPP component as a server endpoint, built either from configuration
 * without a stream or from an accepted stream, and registered with NMS as a remote session and as
 * its own user's session. reset attaches a new component stream and dispatcher, replays the
 * presence of tracked clients, and marks the component available. statusChanged reacts when that
 * stream disconnects: it closes the client sessions, detaches, and marks the component
 * unavailable. send forwards packets to the attached stream, tracks clients that send it directed
 * presence, and auto-subscribes when configured. When no stream is attached, send answers with an
 * error. process learns the disco identity from the component's disco#info or browse answers and
 * passes disco requests to the DiscoHandler.
 */
package com.meltatra.im.server;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamNode;
import org.jabberstudio.jso.event.StreamStatusEvent;
import org.jabberstudio.jso.event.StreamStatusListener;
import org.jabberstudio.jso.x.disco.DiscoIdentity;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;

public class XMPPComponentSession extends StreamEndPoint implements StreamStatusListener,
Discoverable,
RemoteSession
{
    
    
    /**
     * Endpoint of the attached component stream; it is null while detached, and getStream and send
     * depend on it.
     */
    StreamEndPoint _session;
    
    private String _name = "";
    private String _category = "";
    private String _type = "";
    /**
     * Stays empty until a disco#info or browse answer fills it, because the configured constructor
     * sets no namespaces.
     */
    private String[] _namespaces = new String[0];
    private String _password;
    private boolean _autoSubscribe = false;
    /**
     * Set by reset; before that, the auto-subscribe step in send fails on null, and the error is
     * only logged.
     */
    private ComponentPacketDispatcher rq = null;
    private boolean _initialized = false;
    DiscoHandler _discoHandler;
    /**
     * Clients that sent available presence straight to the component, keyed by their JID; reset
     * replays their presence.
     */
    private Hashtable _clients = new Hashtable();
    /**
     * The sessions of users logging in through the component, keyed by their authSessionId.
     */
    private Hashtable _clientSessions = new Hashtable();
    
    public XMPPComponentSession(
    JID jid,
    String password,
    String name,
    String type,
    String category,
    boolean autoSubscribe)
    {
        super();
        setJID(jid);
        // A null name keeps "", while category and type may stay null; with a null category,
        // fillInfo adds no identity.
        if (name != null) _name = name;
        _category = category;
        _type = type;
        _autoSubscribe = autoSubscribe;
        _password = password;
        
        setUser(new BaseUser("", jid.getDomain()));
        getUser().addSession(this);
        NMS.addRemoteSession(getJID(), this);
        Log.debug("XMPPComponentSession["+getJID()+"] created");
    }
    
    public XMPPComponentSession(StreamEndPoint session)
    {
        super(session.getJID());
        _session = session;
        // Listening for status lets statusChanged notice when this stream disconnects.
        _session.getStream().addStreamStatusListener(this);
        
        setUser(new BaseUser("", getJID().getDomain()));
        getUser().addSession(this);
        NMS.addRemoteSession(getJID(), this);
        Log.debug("XMPPComponentSession["+getJID()+"] created");
    }
    
    public Stream getStream()
    {
        return _session != null ? _session.getStream() : null;
    }
    
    public void reset(StreamEndPoint session, ComponentPacketDispatcher dispatcher)
    {
        if (session != null)
        {
            // The new stream endpoint takes the component's JID and user, so its traffic is
            // attributed to the component.
            session.setJID(getJID());
            session.getStream().addStreamStatusListener(this);
            session.setUser(getUser());
            _session = session;
            // Re-adds this session only if the user has lost its session, for example after a
            // disconnect.
            if (getUser().getSession() == null)
            {
                getUser().addSession(this);
            }
            rq = dispatcher;
            
            rq.discoHandler.addDiscoverable(getJID().toString(), this);
            
            Iterator i = _clients.values().iterator();
            while (i.hasNext())
            {
                StreamEndPoint ep = (StreamEndPoint)i.next();
                Presence p = ep.getPresence();
                if (p != null)
                {
                    // Copies are readdressed to the component, so the stored client presence is
                    // never changed.
                    p = (Presence)p.copy();
                    p.setTo(getJID());
                    session.send(p);
                }
            }
            updateAvailability(true);
        }
        // Also runs when session is null, so reset(null, d) just detaches, with no presence change
        // and the dispatcher unchanged.
        _session = session;
        Log.debug("XMPPComponentSession["+getJID()+"] reset");
    }
    
    public void statusChanged(StreamStatusEvent event)
    {
        // Only the currently attached stream counts; a disconnect from a stream replaced by reset
        // no longer matches getStream and is ignored.
        if (event.getNextStatus().equals(Stream.DISCONNECTED)
        && event.getStream() == getStream())
        {
            Log.debug("XMPPComponentSession["+getJID()+"] disconnected");
            // A snapshot array is walked, so sessions removed from _clientSessions during the loop
            // do not disturb it.
            Object[] users = _clientSessions.values().toArray();
            for (int i = 0; i < users.length; i++) ((ClientSession) users[i]).close();
            _session = null;
            updateAvailability(false);
        }
    }

    /**
     * The component is available, and packets for it and its users are sent to it, while its
     * stream is attached.
     */
    private void updateAvailability(boolean available)
    {
        Presence p = available ? (Presence) getDataFactory().createPacketNode(PresenceHandler.NAME, Presence.class)
            : getUnavailablePresence();
        p.setFrom(getJID());
        try
        {
            updatePresence(p);
        }
        catch (StreamException e)
        {
            Log.printStackTrace(e);
        }
    }
    
    public void send(StreamEndPoint session, Packet p) throws StreamException
    {
        try
        {
            // auto handle subscription requests
            if (_autoSubscribe && p instanceof Presence && Presence.SUBSCRIBE.equals(p.getType()))
            {
                PresenceHandler ph = rq.presenceHandler;
                ph.autoSubscribed(session, session.getJID(), p.getTo(), session.getUser(),
                getEndPoint(p.getTo()).getUser());
                
            }
        }
        catch(Exception e)
        {
            Log.printStackTrace(e);
        }
        
        // Only presence addressed to the component's exact JID is tracked: no type adds the
        // client, unavailable removes it, and other types change nothing.
        if (p instanceof Presence && p.getTo().equals(getJID()))
        {
            if (p.getType() == null)
            {
                _clients.put(session.getJID(), session);
                session.getUser().addListener(this);
            }
            else if (Presence.UNAVAILABLE.equals(p.getType()))
            {
                _clients.remove(session.getJID());
                session.getUser().removeListener(this);
            }
        }
        
        if (_session != null)
        {
            // Sends a duplicate made by the component's endpoint, not the caller's packet object.
            _session.send(_session.duplicate(p));
        }
        else
        {
            Log.warning("XMPPComponentSession["+getJID()+"] is disconnected");
            // While detached, the sender gets a cancel error with the recipient-unavailable
            // condition.
            session.sendError(p, PacketError.CANCEL, "recipient-unavailable", "Component:" + "accept"+ " is not connected");
        }
    }
    
    public String getPassword() { return _password; }
    public boolean autoSubscribe() { return _autoSubscribe; }
    
    public void setJID(JID jid)
    {
        super.setJID(jid);
        // Keeps the attached stream endpoint's JID the same as the component's.
        if (_session != null)  _session.setJID(jid);
    }
    public void close()
    {
        // Only detaches the stream; availability, the tracked clients and the client sessions stay
        // as they are.
        _session = null;
    }
    
    boolean validate(Packet packet)
    {
        return true;
    }
    
    /**
     * The identity and features configured for the component or learned from its own
     * disco#info answer.
     */
    public PacketError.Type fillInfo(DiscoInfoQuery query, JID jid, String node, StreamEndPoint session)
    {
        if (_category != null) query.addIdentity(_category, _type, _name);
        for (int i = 0; i < _namespaces.length; i++) query.addFeature(_namespaces[i]);
        return null;
    }
    
    public PacketError.Type fillItems(DiscoItemsQuery query, JID jid, String node, StreamEndPoint session)
    {
        return null;
    }
    
    public PacketError.Type updateItems(DiscoItemsQuery query, JID jid, StreamEndPoint session)
    {
        return null;
    }
    
    public String getName()
    {
        return _name;
    }
    
    public String getCategory()
    {
        return _category;
    }
    
    public String getType()
    {
        return _type;
    }
    
    public String[] getNamespaces()
    {
        return _namespaces;
    }
    
    public PacketError.Type fillAgentInfo(StreamElement agentElement, StreamEndPoint session)
    {
        return null;
    }
    
    public PacketError.Type fillBrowseInfo(JID jid, StreamElement item, StreamEndPoint session)
    {
        return null;
    }
    
    /**
     * Takes only the first identity of the answer and copies every feature; setting _initialized
     * then stops later browse answers from overwriting the data.
     */
    private void initialize(DiscoInfoQuery query)
    {
        Log.debug("[XMPPComponent:"+getJID()+"] parsing disco#info response");
        Iterator i = query.listIdentities().iterator();
        if (i.hasNext())
        {
            DiscoIdentity di = (DiscoIdentity)i.next();
            _name = di.getName();
            _category = di.getCategory();
            _type = di.getType();
            Log.debug("[XMPPComponent:"+getJID()+"] identity name='"+_name+"' cat="+_category+" type="+_type);
        }
        
        Set features = query.getFeatures();
        _namespaces = new String[features.size()];
        int n = 0;
        for (Iterator f = features.iterator(); f.hasNext(); )
        {
            _namespaces[n++] = (String)f.next();
        }
        Log.debug("[XMPPComponent:"+getJID()+"] namespaces="+_namespaces);
        
        _initialized = true;
    }
    
    public synchronized void process(StreamEndPoint session, Packet packet, DiscoHandler discoHandler)
    {
        // Only info/query packets are handled; anything else is dropped without notice.
        if (!(packet instanceof InfoQuery)) return;
        
        if (InfoQuery.RESULT.equals(packet.getType()))
        {
            Log.debug("[XMPPComponent:"+getJID()+"] processing info/query result");
            List queryNodes = packet.listElements(DiscoInfoQuery.NAME);
            if (queryNodes.size()  > 0)
            {
                StreamElement query = (StreamElement)queryNodes.get(0);
                // An error inside the query or on the packet falls back to asking the component
                // with a query of DiscoHandler.NAME_AGENTS.
                if (query.listElements("error").isEmpty() && packet.listElements("error").isEmpty())
                {
                    initialize((DiscoInfoQuery)query);
                }
                else
                {
                    sendInfoRequest(session, DiscoHandler.NAME_AGENTS);
                }
                return;
            }
            else if (!_initialized)
            {
                queryNodes = packet.listElements(DiscoHandler.NAME_BROWSE);
                if (queryNodes.size()  > 0)
                {
                    StreamElement query = (StreamElement)queryNodes.get(0);
                    if (query.listElements("error").isEmpty() && packet.listElements("error").isEmpty())
                    {
                        _name = query.getAttributeValue("name");
                        _category = query.getAttributeValue("category");
                        _type = query.getAttributeValue("type");
                        List features = query.listElements("ns");
                        _namespaces = new String[features.size()];
                        int n = 0;
                        for (Iterator f = features.iterator(); f.hasNext(); )
                        {
                            _namespaces[n++] = ((StreamElement)f.next()).normalizeText();
                        }
                    }
                    return;
                }
            }
        }
        else // this is a discovery request
        {
            Log.debug("[ComponentPacketDispatcher] processing info/query request");
            // A request is sent to the DiscoHandler by the namespace of its first query child;
            // other namespaces, or no query child, are ignored.
            List queryNodes = packet.listElements("query");
            if (queryNodes.size() > 0)
            {
                StreamNode queryNode = (StreamNode)queryNodes.get(0);
                String ns = queryNode.getNamespaceURI();
                Log.debug("[ClientPacketDispatcher] ns="+ns);
                if ("http://jabber.org/protocol/disco#info".equals(ns))
                {
                    discoHandler.processInfoQuery(session, packet);
                }
                else if ("http://jabber.org/protocol/disco#items".equals(ns))
                {
                    discoHandler.processItemsQuery(session, packet);
                }
            }
        }
    }
    
    public void processAgentInfo(StreamEndPoint session, StreamElement query)
    {
    }
    
    public void processBrowseResponse(StreamEndPoint session, StreamElement query)
    {
    }
    
    public void processInfoResponse(StreamEndPoint session, StreamElement query)
    {
    }
    
    public void processItemsResponse(StreamEndPoint session, StreamElement query)
    {
    }
    
    static Class infoQueryClass;
    
    /**
     * Builds a get query from NMS's JID to the component with an empty child of the given name;
     * this overload sends through RemoteSession.send with a null session.
     */
    private void sendInfoRequest(RemoteSession s, NSI name)
    {
        
        StreamDataFactory sdf = s.getDataFactory();
        try
        {
            Packet p = sdf.createPacketNode(
            AbstractHandler.IQ_NAME, infoQueryClass != null ? infoQueryClass : (infoQueryClass = classForName("org.jabberstudio.jso.InfoQuery")));
            p.setType(InfoQuery.GET);
            p.setFrom(NMS.getJID());
            p.setTo(getJID());
            StreamElement query = sdf.createElementNode(name, null);
            p.add(query);
            s.send(null, p);
        }
        catch(Exception e)
        {
            Log.printStackTrace(e);
        }
        
    }
    
    /**
     * Same request as the RemoteSession overload, but sent with the endpoint's own send.
     */
    private void sendInfoRequest(StreamEndPoint s, NSI name)
    {
        
        StreamDataFactory sdf = s.getDataFactory();
        try
        {
            Packet p = sdf.createPacketNode(
            AbstractHandler.IQ_NAME, infoQueryClass != null ? infoQueryClass : (infoQueryClass = classForName("org.jabberstudio.jso.InfoQuery")));
            p.setType(InfoQuery.GET);
            p.setFrom(NMS.getJID());
            p.setTo(getJID());
            StreamElement query = sdf.createElementNode(name, null);
            p.add(query);
            s.send(p);
        }
        catch(Exception e)
        {
            Log.printStackTrace(e);
        }
        
    }
    
    
    public StreamEndPoint getEndPoint(JID jid)
    {
        if (jid == null) return null;
        if (getJID().equals(jid)) return this;
        
        else
            if (getJID().getDomain().equalsIgnoreCase(jid.getDomain()) && jid.hasNode())
        {
            return new GatewayedEndPoint(this, jid);
        }
        else
        {
            return null;
        }
    }

    /**
     * The component's endpoints are made on each call, so create changes nothing.
     */
    public StreamEndPoint getEndPoint(JID jid, boolean create) {
        return getEndPoint(jid);
    }

	static Class classForName(String className) {
        try {
            try {
                // A missing class is rethrown as an unchecked NoClassDefFoundError carrying the
                // cause; the outer catch rethrows any Throwable unchanged.
                return Class.forName(className);
            } catch (ClassNotFoundException cnfe) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * The session the component's packets with this authSessionId belong to; with create, a new
     * id starts a session that has not logged in yet.
     */
    synchronized ClientSession getClientSession(String authSessionId, boolean create) throws StreamException
    {
        // Synchronization keeps two calls with the same new id from creating two sessions; without
        // create, an unknown id returns null.
        ClientSession s = (ClientSession) _clientSessions.get(authSessionId);
        if (s == null && create)
        {
            s = new ComponentClientSession(this, authSessionId);
            _clientSessions.put(authSessionId, s);
        }
        return s;
    }

    void removeClientSession(String authSessionId)
    {
        // Not synchronized, so it relies on Hashtable's own locking for this single removal.
        _clientSessions.remove(authSessionId);
    }
}
