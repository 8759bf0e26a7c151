// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.dialback;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;

/** db:result; the key is the element's text. A missing type marks a request. */
public interface DialbackResult extends Packet {
    String NAMESPACE = "jabber:server:dialback";
    NSI NAME = new NSI("result", NAMESPACE);

    class Type extends Packet.Type {
        Type(String name) { super(name); }
    }

    Type VALID = new Type("valid");
    Type INVALID = new Type("invalid");

    String getKey();
    void setKey(String key);
}
