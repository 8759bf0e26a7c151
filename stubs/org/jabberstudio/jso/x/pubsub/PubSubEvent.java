// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.pubsub;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

/** event xmlns=".../pubsub#event". The create methods do not append what they make. */
public interface PubSubEvent extends StreamElement {
    NSI NAME = new NSI("event", "http://jabber.org/protocol/pubsub#event");

    PubSubItems createPubSubItemsElement(String node);
    StreamElement createDeleteElement(String node);
}
