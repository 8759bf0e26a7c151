// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

/** The stream:features element. */
public interface StreamFeatureset extends Packet {
    NSI NAME = new NSI("features", "http://etherx.jabber.org/streams");

    /** Appends an empty feature element with that name. */
    void addElement(NSI name);
    /** Appends an empty feature element with that local name. */
    void addElement(String localName);
    /** The first feature in the namespace, or null. */
    StreamElement getFeature(String namespaceURI);
}
