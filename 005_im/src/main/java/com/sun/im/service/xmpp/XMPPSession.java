package com.sun.im.service.xmpp;

import com.sun.im.service.ApplicationInfo;
import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.MediaService;
import com.sun.im.service.NotificationService;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PresenceService;
import com.sun.im.service.SecureRegistrationListener;
import com.sun.im.service.util.CertificateVerify;
import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.JavaxX509TrustManager;
import com.sun.im.service.util.Worker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.io.StreamSource;
import org.jabberstudio.jso.util.DigestHash;

/**
 * A session over one XMPP stream: a user's (client stream: StartTLS where the server offers it,
 * SASL PLAIN, resource binding) or a component's (jabber:component:accept and the handshake of
 * its secret), over a socket, directly or through a proxy, or over HTTP binding to the gateway
 * at an http(s) URL. Packets are read by a thread of the session; answers to requests are handed
 * to the waiting caller there, and everything else goes to the services, whose listeners are
 * called in order on one worker thread, so that they may call the session back.
 */
public class XMPPSession implements CollaborationSession {

    static final String NS_TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
    static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    static final String NS_HTTPBIND = "http://jabber.org/protocol/httpbind";
    static final NSI IQ = new NSI("iq", null);
    static final NSI MESSAGE = new NSI("message", null);
    static final NSI PRESENCE = new NSI("presence", null);
    private static final long TIMEOUT = 30000;

    /**
     * A service's part in reading: it takes a packet on the reading thread, where it must not
     * wait, and says whether the packet was for it. The store, the conferences, media, presence
     * and notifications are asked in that order.
     */
    interface PacketHandler {
        boolean handle(Packet packet);
    }

    final StreamDataFactory _sdf = JSOImplementation.getInstance().getDataFactory();
    final boolean _component;
    private final Stream _stream;
    final String _host;
    private final int _port;
    private final ApplicationInfo _info;
    private final SecureRegistrationListener _certListener;
    private Socket _socket;
    private StreamSource _source;
    private volatile boolean _usingTLS;
    private CollaborationSessionListener _listener;
    private final LinkedList _early = new LinkedList();
    private final Map _requests = new HashMap();
    private final Map _services = new HashMap();
    private final Worker _events = new Worker(1, 1);
    private final Worker _worker = new Worker(0, 4);
    private volatile boolean _loggedIn;
    private volatile boolean _closing;
    private int _ids;
    JID _jid;
    String _domain;
    private XMPPPrincipal _principal;
    private volatile XMPPPersonalStoreService _store;
    private volatile XMPPConferenceService _conferences;
    private volatile XMPPMediaService _media;
    private volatile XMPPPresenceService _presence;
    private volatile XMPPNotificationService _notifications;

    /**
     * Connects to serviceUrl: host[:port] (port 5222 by default), a URL whose query names the
     * server as service=host:port, or the http(s) URL of an HTTP-binding gateway, whose host is
     * then the default domain. The connection goes through the proxy unless it is null: a
     * socket with CONNECT (an HTTP proxy) or SOCKS, the gateway's requests as HTTP does.
     * certListener, which may be null, is asked about a server certificate this JVM does not
     * trust.
     */
    XMPPSession(String serviceUrl, boolean component, ApplicationInfo info,
            SecureRegistrationListener certListener, Proxy proxy) throws CollaborationException {
        if (serviceUrl == null) throw new CollaborationException("no server");
        String s = serviceUrl.trim();
        URL gateway = null;
        try {
            if (s.matches("(?i)https?://.*")) gateway = new URL(s);
        } catch (IOException e) {
            throw new CollaborationException("not a URL: " + s);
        }
        int query = s.indexOf('?');
        if (gateway == null && query >= 0) {
            String[] avps = s.substring(query + 1).split("&");
            for (int i = 0; i < avps.length; i++) {
                if (avps[i].startsWith("service=")) s = avps[i].substring(8);
            }
        }
        HostPort hp = new HostPort(s, 5222);
        _host = (gateway != null) ? gateway.getHost() : hp.getHostName();
        _port = hp.getPort();
        _component = component;
        _info = info;
        _certListener = certListener;
        _stream = JSOImplementation.getInstance().createStream(component ? "jabber:component:accept" : "jabber:client");
        _stream.addPacketListener(e -> {
            if (e.getType() == PacketEvent.RECEIVED) received(e.getData());
        });
        try {
            if (gateway != null) {
                _source = new HttpSource(gateway, proxy);
            } else {
                if (proxy == null) {
                    _socket = new Socket(_host, _port);
                } else {
                    _socket = new Socket(proxy);
                    _socket.connect(InetSocketAddress.createUnresolved(_host, _port), (int) TIMEOUT);
                }
                _source = new Source(_socket);
            }
            _stream.connect(_source);
        } catch (IOException | StreamException e) {
            if (_socket != null) try { _socket.close(); } catch (IOException ignored) { }
            _events.stop();
            _worker.stop();
            throw new CollaborationException("cannot connect to " + serviceUrl + ": " + e.getMessage());
        }
    }

    // login

    /**
     * Logs in as loginName (uid[@domain][/resource]) with SASL PLAIN, binds the resource and
     * starts the session; the domain defaults to the server's host name.
     */
    void login(String loginName, String password, CollaborationSessionListener listener) throws CollaborationException {
        String resource = "collab";
        int slash = loginName.indexOf('/');
        if (slash >= 0) {
            resource = loginName.substring(slash + 1);
            loginName = loginName.substring(0, slash);
        }
        int at = loginName.lastIndexOf('@');
        String user = (at < 0) ? loginName : loginName.substring(0, at);
        _domain = (at < 0) ? _host : loginName.substring(at + 1);
        try {
            StreamElement features = openStream(_domain);
            if (features.getFirstElement("mechanisms", NS_SASL) == null) {
                throw new CollaborationException("the server offers no SASL login");
            }
            StreamElement auth = _sdf.createElementNode(new NSI("auth", NS_SASL));
            auth.setAttributeValue("mechanism", "PLAIN");
            auth.addText(Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8)));
            _stream.send(auth);
            Packet answer = next();
            if (!"success".equals(answer.getLocalName())) {
                StreamElement why = answer.getFirstElement();
                throw new AuthenticationException("login of " + user + " refused" + (why == null ? "" : ": " + why.getLocalName()));
            }
            features = restart();
            Packet bind = iq(InfoQuery.SET, null);
            element(element(bind, "bind", NS_BIND), "resource", null).addText(resource);
            StreamElement jid = request(bind).getFirstElement("bind", NS_BIND).getFirstElement("jid");
            _jid = new JID(jid.normalizeTrimText());
            if (features.getFirstElement("session", NS_SESSION) != null) {
                Packet session = iq(InfoQuery.SET, null);
                element(session, "session", NS_SESSION);
                request(session);
            }
        } catch (StreamException e) {
            throw new CollaborationException("login failed: " + e.getMessage());
        }
        _principal = new XMPPPrincipal(_jid.toBareJID().toString(), user, _domain);
        started(listener);
    }

    /**
     * Joins as the component jid with its secret (the handshake of XEP-0114).
     */
    void loginComponent(String jid, String secret, CollaborationSessionListener listener) throws CollaborationException {
        _jid = new JID(jid);
        _domain = _jid.getDomain();
        try {
            _stream.getOutboundContext().setTo(_jid);
            _stream.open(TIMEOUT);
            // the server names itself in its stream header: its services are found there
            if (_stream.getInboundContext().getFrom() != null) _domain = _stream.getInboundContext().getFrom().getDomain();
            StreamElement handshake = _sdf.createPacketNode(new NSI("handshake", null));
            handshake.addText(DigestHash.SHA1.hash(_stream.getInboundContext().getID() + secret));
            _stream.send(handshake);
            if (!"handshake".equals(next().getLocalName())) throw new CollaborationException("no handshake");
        } catch (CollaborationException | StreamException e) {
            throw new AuthenticationException("handshake of " + jid + " refused: " + e.getMessage());
        }
        _principal = new XMPPPrincipal(jid, jid, _jid.getDomain());
        started(listener);
    }

    /** From here on a thread of the session reads the stream. */
    private void started(CollaborationSessionListener listener) {
        _listener = listener;
        _loggedIn = true;
        Thread reader = new Thread(this::read, "xmpp-" + _jid);
        List early;
        synchronized (_early) {
            early = new ArrayList(_early);
            _early.clear();
        }
        for (Iterator i = early.iterator(); i.hasNext();) route((Packet) i.next());
        reader.start();
    }

    /**
     * Opens the stream to the domain and returns the server's features, after StartTLS where
     * the server offers it.
     */
    StreamElement openStream(String domain) throws CollaborationException, StreamException {
        _domain = domain;
        _stream.getOutboundContext().setTo(new JID(domain));
        _stream.getOutboundContext().setVersion("1.0");
        _stream.open(TIMEOUT);
        StreamElement features = next();
        if (features.getFirstElement("starttls", NS_TLS) == null) return features;
        _stream.send(_sdf.createElementNode(new NSI("starttls", NS_TLS)));
        if (!"proceed".equals(next().getLocalName())) throw new CollaborationException("StartTLS refused");
        try {
            JavaxX509TrustManager trust = new JavaxX509TrustManager(trustVerify());
            _socket.setSoTimeout((int) TIMEOUT);
            SSLSocket ssl = (SSLSocket) trust.getSocketFactory().createSocket(_socket, _host, _port, true);
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            ssl.startHandshake();
            _socket = ssl;
            _source = new Source(ssl);
            _usingTLS = true;
        } catch (IOException | GeneralSecurityException e) {
            throw new CollaborationException("TLS with " + _host + " failed: " + e.getMessage());
        }
        _stream.connect(_source);
        _stream.open(TIMEOUT);
        return next();
    }

    /** Trusts what this JVM trusts, else what the registration listener accepts. */
    private CertificateVerify trustVerify() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        X509TrustManager jvm = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) jvm = (X509TrustManager) tm;
        }
        X509TrustManager trusted = jvm;
        return chain -> {
            try {
                trusted.checkServerTrusted(chain, "EC".equals(chain[0].getPublicKey().getAlgorithm()) ? "ECDHE_ECDSA" : "RSA");
                return true;
            } catch (Exception notTrusted) {
                return _certListener != null && _certListener.onX509Certificate(chain);
            }
        };
    }

    /** Starts the stream again after SASL; returns the new features. */
    private StreamElement restart() throws CollaborationException, StreamException {
        _stream.openOutbound();
        _stream.openInbound(TIMEOUT);
        return next();
    }

    /** The next packet read while logging in. */
    private Packet next() throws CollaborationException {
        long deadline = System.currentTimeMillis() + TIMEOUT;
        try {
            while (true) {
                synchronized (_early) {
                    if (!_early.isEmpty()) {
                        Packet p = (Packet) _early.removeFirst();
                        if ("error".equals(p.getLocalName()) && p.getFirstElement() != null
                                && "urn:ietf:params:xml:ns:xmpp-streams".equals(p.getFirstElement().getNamespaceURI())) {
                            throw new CollaborationException("the server closed the stream: " + p.getFirstElement().getLocalName());
                        }
                        return p;
                    }
                }
                if (_stream.getInboundStatus() != Stream.OPENED) throw new CollaborationException("the server closed the connection");
                if (System.currentTimeMillis() > deadline) throw new CollaborationException("no answer from the server");
                _stream.process();
            }
        } catch (StreamException e) {
            throw new CollaborationException("connection failed: " + e.getMessage());
        }
    }

    // reading

    private void received(Packet p) {
        if (_loggedIn) {
            route(p);
        } else {
            synchronized (_early) {
                _early.add(p);
            }
        }
    }

    private void read() {
        try {
            while (_stream.getInboundStatus() == Stream.OPENED) _stream.process();
        } catch (StreamException e) {
            // the connection is gone
        }
        _stream.drop();
        synchronized (_requests) {
            _requests.clear();
            _requests.notifyAll();
        }
        _events.addRunnable(() -> {
            if (!_closing && _listener != null) _listener.onError(new CollaborationException("connection to the server lost"));
            _events.stop();
            _worker.stop();
        });
    }

    /** On the reading thread: answers go to their requests, the rest to the services. */
    private void route(Packet p) {
        boolean iq = "iq".equals(p.getLocalName());
        if (iq && (InfoQuery.RESULT.equals(p.getType()) || Packet.ERROR.equals(p.getType()))) {
            synchronized (_requests) {
                if (_requests.containsKey(p.getID())) {
                    _requests.put(p.getID(), p);
                    _requests.notifyAll();
                    return;
                }
            }
        }
        PacketHandler[] services = { _store, _conferences, _media, _presence, _notifications };
        for (int i = 0; i < services.length; i++) {
            if (services[i] != null && services[i].handle(p)) return;
        }
        if (iq && InfoQuery.GET.equals(p.getType()) && p.getFirstElement("query", NS_DISCO_INFO) != null) {
            answerDiscoInfo(p);
        } else if (iq && (InfoQuery.GET.equals(p.getType()) || InfoQuery.SET.equals(p.getType()))) {
            sendQuietly(errorReply(p, "service-unavailable"));
        }
    }

    /** Answers service discovery with the application's identity and features. */
    private void answerDiscoInfo(Packet p) {
        Packet reply = reply(p);
        StreamElement q = element(reply, "query", NS_DISCO_INFO);
        StreamElement id = element(q, "identity", null);
        id.setAttributeValue("category", (_info != null) ? _info.getCategory() : (_component ? "component" : "client"));
        id.setAttributeValue("type", (_info != null) ? _info.getType() : (_component ? "generic" : "pc"));
        if (_info != null && _info.getName() != null) id.setAttributeValue("name", _info.getName());
        List features = new ArrayList();
        features.add(NS_DISCO_INFO);
        if (_info != null) features.addAll(_info.getFeatures());
        for (Iterator i = features.iterator(); i.hasNext();) {
            element(q, "feature", null).setAttributeValue("var", (String) i.next());
        }
        sendQuietly(reply);
    }

    /** Runs r on the thread that calls the listeners, after what is queued there. */
    void fire(Runnable r) {
        _events.addRunnable(r);
    }

    /**
     * Runs r on a thread of the session's pool, apart from the listeners.
     */
    public void addWorkerRunnable(Runnable r) {
        _worker.addRunnable(r);
    }

    // sending

    void send(StreamElement e) throws CollaborationException {
        try {
            _stream.send(e);
        } catch (StreamException x) {
            throw new CollaborationException("cannot send: " + x.getMessage());
        }
    }

    void sendQuietly(StreamElement e) {
        try {
            send(e);
        } catch (CollaborationException x) {
            // the connection is gone; the reading thread reports it
        }
    }

    synchronized String nextId() {
        return "c" + (++_ids);
    }

    /** Sends the iq and returns the answer, a result or an error. */
    Packet query(Packet iq) throws CollaborationException {
        String id = nextId();
        iq.setID(id);
        if (!_loggedIn) {
            List later = new ArrayList();
            try {
                send(iq);
                while (true) {
                    Packet p = next();
                    if (id.equals(p.getID()) && "iq".equals(p.getLocalName())) return p;
                    later.add(p);
                }
            } finally {
                synchronized (_early) {
                    _early.addAll(0, later);
                }
            }
        }
        long deadline = System.currentTimeMillis() + TIMEOUT;
        synchronized (_requests) {
            _requests.put(id, null);
            try {
                send(iq);
                while (_requests.get(id) == null) {
                    long left = deadline - System.currentTimeMillis();
                    if (!_requests.containsKey(id)) throw new CollaborationException("connection to the server lost");
                    if (left <= 0) throw new CollaborationException("no answer from the server to " + iq.getFirstElement().getNamespaceURI());
                    _requests.wait(left);
                }
                return (Packet) _requests.get(id);
            } catch (InterruptedException e) {
                throw new CollaborationException("interrupted");
            } finally {
                _requests.remove(id);
            }
        }
    }

    /** As query, but an error answer throws. */
    Packet request(Packet iq) throws CollaborationException {
        Packet answer = query(iq);
        if (Packet.ERROR.equals(answer.getType())) throw new CollaborationException(condition(answer));
        return answer;
    }

    // packets

    Packet iq(Packet.Type type, String to) {
        Packet p = _sdf.createPacketNode(IQ);
        p.setType(type);
        if (to != null) p.setTo(new JID(to));
        return p;
    }

    /** An iq get to the address with an empty query of the namespace, answered. */
    Packet get(String to, String namespace) throws CollaborationException {
        Packet iq = iq(InfoQuery.GET, to);
        if (_component) iq.setFrom(_jid);
        element(iq, "query", namespace);
        return query(iq);
    }

    StreamElement element(StreamElement parent, String name, String namespace) {
        StreamElement e = _sdf.createElementNode(new NSI(name, namespace));
        parent.add(e);
        return e;
    }

    Packet reply(Packet request) {
        Packet p = iq(InfoQuery.RESULT, null);
        p.setTo(request.getFrom());
        if (_component) p.setFrom(request.getTo());
        p.setID(request.getID());
        return p;
    }

    Packet errorReply(Packet request, String condition) {
        Packet p = reply(request);
        p.setType(Packet.ERROR);
        p.add(_sdf.createPacketError(PacketError.CANCEL, condition));
        return p;
    }

    /** The condition of an error stanza (e.g. item-not-found), with its text. */
    static String condition(Packet p) {
        StreamElement error = p.getFirstElement("error");
        if (error == null) return "error";
        String text = null;
        String condition = "undefined-condition";
        for (Iterator i = error.listElements().iterator(); i.hasNext();) {
            StreamElement e = (StreamElement) i.next();
            if ("text".equals(e.getLocalName())) text = e.normalizeTrimText();
            else condition = e.getLocalName();
        }
        return (text == null || text.length() == 0) ? condition : condition + ": " + text;
    }

    /** The child elements of that name, none when e is null. */
    static List children(StreamElement e, String name) {
        return (e == null) ? new ArrayList() : e.listElements(name);
    }

    static String bare(JID jid) {
        return (jid == null) ? null : jid.toBareJID().toString();
    }

    /**
     * The address of the first item of the server whose identity has the category (and type,
     * when it is not null), or null; what is found is kept.
     */
    String findService(String category, String type) throws CollaborationException {
        String key = category + "/" + type;
        synchronized (_services) {
            if (_services.containsKey(key)) return (String) _services.get(key);
        }
        String found = null;
        Packet items = get(_domain, NS_DISCO_ITEMS);
        StreamElement q = items.getFirstElement("query", NS_DISCO_ITEMS);
        for (Iterator i = children(q, "item").iterator(); found == null && i.hasNext();) {
            String jid = ((StreamElement) i.next()).getAttributeValue("jid");
            if (jid.equals(_jid.toString())) continue; // a component listed itself: it asks others
            StreamElement info = get(jid, NS_DISCO_INFO).getFirstElement("query", NS_DISCO_INFO);
            for (Iterator j = children(info, "identity").iterator(); j.hasNext();) {
                StreamElement id = (StreamElement) j.next();
                if (category.equals(id.getAttributeValue("category")) && (type == null || type.equals(id.getAttributeValue("type")))) {
                    found = jid;
                }
            }
        }
        synchronized (_services) {
            _services.put(key, found);
        }
        return found;
    }

    // the session

    public CollaborationPrincipal getPrincipal() {
        return _principal;
    }

    public synchronized PersonalStoreService getPersonalStoreService() {
        if (_store == null) _store = new XMPPPersonalStoreService(this);
        return _store;
    }

    public synchronized ConferenceService getConferenceService() {
        if (_conferences == null) _conferences = new XMPPConferenceService(this);
        return _conferences;
    }

    public synchronized PresenceService getPresenceService() {
        if (_presence == null) _presence = new XMPPPresenceService(this);
        return _presence;
    }

    public synchronized NotificationService getNotificationService() {
        if (_notifications == null) _notifications = new XMPPNotificationService(this);
        return _notifications;
    }

    public synchronized MediaService getMediaService() {
        if (_media == null) _media = new XMPPMediaService(this);
        return _media;
    }

    public boolean usingTLS() {
        return _usingTLS;
    }

    public void setPriority(int priority) throws CollaborationException {
        ((XMPPPresenceService) getPresenceService()).setPriority(priority);
    }

    public void logout() {
        _closing = true;
        try {
            _stream.close();
        } catch (StreamException e) {
            // closed below either way
        }
        _stream.drop();
        if (!_loggedIn) {
            _events.stop();
            _worker.stop();
        }
    }

    /**
     * A socket under the stream. While logging in a read waits as long as the stream asks; once
     * the session's thread reads, a read waits until something arrives.
     */
    private class Source implements StreamSource {
        private final Socket _s;
        private final InputStream _in;
        private final OutputStream _out;

        Source(Socket s) throws IOException {
            _s = s;
            _in = s.getInputStream();
            _out = s.getOutputStream();
        }

        public int read(ByteBuffer dst, long waitMillis) throws IOException {
            _s.setSoTimeout((_loggedIn && waitMillis == 0) ? 0 : (int) Math.max(1, Math.min(waitMillis, Integer.MAX_VALUE)));
            try {
                int n = _in.read(dst.array(), dst.arrayOffset() + dst.position(), dst.remaining());
                if (n > 0) dst.position(dst.position() + n);
                return n;
            } catch (SocketTimeoutException e) {
                return 0;
            }
        }

        public void write(ByteBuffer src) throws IOException {
            synchronized (_out) {
                _out.write(src.array(), src.arrayOffset() + src.position(), src.remaining());
                _out.flush();
            }
            src.position(src.limit());
        }

        public void close() throws IOException {
            _s.close();
        }
    }

    /**
     * HTTP binding under the stream: each POST to the gateway carries a body with the stanzas
     * written since the last one, and its answer holds the server's stanzas, which are read as
     * the stream's input. The first stream header makes the gateway's session (its answer
     * holds the features), the next one (after SASL) restarts it, the closing tag ends it.
     * Once logged in, a request always waits at the gateway for the server's stanzas; the
     * stanzas written meanwhile go in a second one (hold 1: two requests at most), and the
     * answers are read in the order of their request ids.
     */
    private class HttpSource implements StreamSource {
        private final URL _url;
        private final Proxy _proxy;
        private final StringBuilder _out = new StringBuilder();
        private final LinkedList _in = new LinkedList();
        private final Map _answers = new HashMap();
        private volatile String _sid;
        private long _rid = 1 + new Random().nextInt(1 << 30);
        private long _read = _rid;
        private long _last = Long.MAX_VALUE;
        private int _open;
        private boolean _ended;

        HttpSource(URL url, Proxy proxy) {
            _url = url;
            _proxy = proxy;
        }

        public synchronized int read(ByteBuffer dst, long waitMillis) throws IOException {
            long deadline = System.currentTimeMillis() + ((_loggedIn && waitMillis == 0) ? Long.MAX_VALUE / 2 : Math.max(1, waitMillis));
            pump();
            while (_in.isEmpty()) {
                long left = deadline - System.currentTimeMillis();
                if (_ended) return -1;
                if (left <= 0) return 0;
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            ByteBuffer b = (ByteBuffer) _in.getFirst();
            int n = Math.min(b.remaining(), dst.remaining());
            dst.put(b.array(), b.position(), n);
            b.position(b.position() + n);
            if (!b.hasRemaining()) _in.removeFirst();
            return n;
        }

        public void write(ByteBuffer src) throws IOException {
            String s = new String(src.array(), src.arrayOffset() + src.position(), src.remaining(), StandardCharsets.UTF_8);
            src.position(src.limit());
            if (s.startsWith("<?xml")) {
                post((_sid == null) ? " to='" + _domain + "' wait='" + TIMEOUT / 1000 + "' hold='1' xmpp:version='1.0'" : " xmpp:restart='true'", true);
            } else if (s.startsWith("</")) {
                if (_sid != null) post(" type='terminate'", false);
            } else {
                synchronized (this) {
                    if (_ended) throw new IOException("the gateway ended the session");
                    _out.append(s);
                    pump();
                }
            }
        }

        public synchronized void close() {
            _ended = true;
            notifyAll();
        }

        /** Starts the requests due: one with the stanzas written, and once logged in one to wait for the server's. */
        private synchronized void pump() {
            while (!_ended && _sid != null && _open < 2 && (_out.length() > 0 || (_loggedIn && _open == 0))) {
                final long rid = ++_rid;
                final String payload = _out.toString();
                _out.setLength(0);
                _open++;
                Thread t = new Thread(() -> exchange(rid, payload, "", false), "httpbind-" + rid);
                t.setDaemon(true);
                t.start();
            }
        }

        /** Sends a body with the stanzas written and the attributes, and waits for its answer. */
        private void post(String attributes, boolean header) throws IOException {
            long rid;
            String payload;
            synchronized (this) {
                if (_ended) throw new IOException("the gateway ended the session");
                rid = ++_rid;
                payload = _out.toString();
                _out.setLength(0);
                _open++;
            }
            exchange(rid, payload, attributes, header);
        }

        /**
         * POSTs one body and adds its stanzas to the input, after those of the requests before
         * it; an answer of type terminate, or none, ends the input after it. With header, a
         * stream header goes before the stanzas.
         */
        private void exchange(long rid, String payload, String attributes, boolean header) {
            StringBuilder in = new StringBuilder();
            boolean last = false;
            try {
                HttpURLConnection c = (HttpURLConnection) ((_proxy == null) ? _url.openConnection() : _url.openConnection(_proxy));
                if (c instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) c).setSSLSocketFactory(new JavaxX509TrustManager(trustVerify()).getSocketFactory());
                }
                c.setDoOutput(true);
                c.setConnectTimeout((int) TIMEOUT);
                c.setReadTimeout((int) TIMEOUT * 2);
                c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(("<b:body rid='" + rid + "'" + ((_sid == null) ? "" : " sid='" + _sid + "'") + attributes
                            + " xmlns:b='" + NS_HTTPBIND + "' xmlns:xmpp='urn:xmpp:xbosh' xmlns='jabber:client'>"
                            + payload + "</b:body>").getBytes(StandardCharsets.UTF_8));
                }
                StreamElement body;
                try (InputStream answer = c.getInputStream()) {
                    body = _sdf.importElement(new String(answer.readAllBytes(), StandardCharsets.UTF_8));
                }
                if (_sid == null) _sid = body.getAttributeValue("sid");
                if (header) in.append("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
                for (Iterator i = body.listElements().iterator(); i.hasNext();) in.append(i.next());
                last = (_sid == null) || "terminate".equals(body.getAttributeValue("type"));
            } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
                last = true;
            }
            synchronized (this) {
                _open--;
                _answers.put(Long.valueOf(rid), in.toString());
                if (last) _last = Math.min(_last, rid);
                for (String s; (s = (String) _answers.remove(Long.valueOf(_read + 1))) != null;) {
                    _read++;
                    if (s.length() > 0) _in.add(ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8)));
                    if (_read >= _last) _ended = true;
                }
                pump();
                notifyAll();
            }
        }
    }
}
