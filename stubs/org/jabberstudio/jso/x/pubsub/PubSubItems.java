// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.pubsub;

import org.jabberstudio.jso.StreamElement;

/** items node="..."; each method appends and returns the new child. */
public interface PubSubItems extends StreamElement {
    StreamElement addPubSubItem(String id);
    StreamElement addPubSubItem(String id, String payload);
    StreamElement addPubSubRetractItem(String id);
}
