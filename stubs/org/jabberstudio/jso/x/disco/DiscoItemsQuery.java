// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.disco;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

public interface DiscoItemsQuery extends StreamElement {
    NSI NAME = new NSI("query", "http://jabber.org/protocol/disco#items");

    String getNode();
    /** Appends an item; node and name may be null. */
    StreamElement addItem(JID jid, String node, String name);
}
