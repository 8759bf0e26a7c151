// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.sasl;

import net.outer_planes.jso.Token;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;

/** A SASL element (auth, challenge, response, success, failure, abort); its text is base64 data. */
public interface SASLPacket extends Packet {
    String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-sasl";
    NSI NAME_SUCCESS = new NSI("success", NAMESPACE);
    NSI NAME_FAILURE = new NSI("failure", NAMESPACE);

    class Action extends Token {
        Action(String name) { super(name); }
    }

    Action AUTHENTICATE = new Action("authenticate");
    Action CHALLENGE = new Action("challenge");
    Action RESPONSE = new Action("response");
    Action SUCCESS = new Action("success");
    Action FAILURE = new Action("failure");
    Action ABORT = new Action("abort");

    Action getAction();
    /** The decoded data (empty when there is none), or null when it is not base64. */
    byte[] getData();
}
