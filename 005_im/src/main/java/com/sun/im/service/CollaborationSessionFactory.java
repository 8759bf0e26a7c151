package com.sun.im.service;

/**
 * Opens collaboration sessions through a session provider named by its class: the client's
 * (the default) or a component's, such as com.sun.im.service.xmpp.XMPPComponentSessionProvider.
 */
public class CollaborationSessionFactory {

    public static final String DEFAULT_PROVIDER = "com.sun.im.service.xmpp.XMPPSessionProvider";

    private final CollaborationSessionProvider _provider;

    public CollaborationSessionFactory() throws CollaborationException {
        this(DEFAULT_PROVIDER);
    }

    public CollaborationSessionFactory(String providerClassName) throws CollaborationException {
        try {
            _provider = (CollaborationSessionProvider) Class.forName(providerClassName)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new CollaborationException("no session provider " + providerClassName + ": " + e);
        }
    }

    public CollaborationSessionProvider getCollaborationSessionProvider() {
        return _provider;
    }

    /**
     * Opens a session with the server at serviceUrl (host[:port], a URL with the query
     * service=host:port, or the http(s) URL of an HTTP-binding gateway) for loginName (uid,
     * uid@domain or uid@domain/resource; a component's JID) and password. The listener, which
     * may be null, hears of a lost connection.
     */
    public CollaborationSession getSession(String serviceUrl, String loginName, String password,
            CollaborationSessionListener listener) throws CollaborationException {
        return _provider.getSession(serviceUrl, loginName, password, listener);
    }
}
