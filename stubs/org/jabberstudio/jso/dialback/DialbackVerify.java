// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.dialback;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;

/** db:verify; the id is the stream id being checked, the key is the element's text. */
public interface DialbackVerify extends Packet {
    NSI NAME = new NSI("verify", DialbackResult.NAMESPACE);
    DialbackResult.Type VALID = DialbackResult.VALID;
    DialbackResult.Type INVALID = DialbackResult.INVALID;

    String getKey();
    void setKey(String key);
}
