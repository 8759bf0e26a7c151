// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.pubsub;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

/** pubsub (also in the #owner namespace). The create methods do not append what they make. */
public interface PubSubQuery extends StreamElement {
    NSI NAME = new NSI("pubsub", "http://jabber.org/protocol/pubsub");

    /** The retract child, or null. */
    StreamElement getPubSubRetractElement();
    EntityContainer createEntitiesElement(String node);
    EntityContainer createAffiliationsElement();
}
