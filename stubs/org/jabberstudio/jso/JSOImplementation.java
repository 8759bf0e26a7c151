// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

import net.outer_planes.jso.DataFactoryImpl;
import net.outer_planes.jso.StreamImpl;

/** Entry point: one shared data factory, and streams that use it. */
public class JSOImplementation {
    private static final JSOImplementation INSTANCE = new JSOImplementation();
    private final DataFactoryImpl factory = new DataFactoryImpl();

    protected JSOImplementation() {}

    public static JSOImplementation getInstance() { return INSTANCE; }

    public StreamDataFactory getDataFactory() { return factory; }

    /** A new stream whose default namespace is ns (jabber:client, jabber:server, ...). */
    public Stream createStream(String ns) { return new StreamImpl(ns, factory); }
}
