// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.tls;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;

/** starttls, proceed or failure in the xmpp-tls namespace. */
public interface StartTLSPacket extends Packet {
    String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-tls";
    NSI NAME_STARTTLS = new NSI("starttls", NAMESPACE);
    NSI NAME_PROCEED = new NSI("proceed", NAMESPACE);
    NSI NAME_FAILURE = new NSI("failure", NAMESPACE);
}
