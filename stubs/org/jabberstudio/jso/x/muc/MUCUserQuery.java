// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.muc;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

public interface MUCUserQuery extends StreamElement {
    NSI NAME = new NSI("x", "http://jabber.org/protocol/muc#user");
}
