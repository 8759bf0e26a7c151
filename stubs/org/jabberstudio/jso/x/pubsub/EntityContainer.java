// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.pubsub;

import org.jabberstudio.jso.StreamElement;

/** entities or affiliations. */
public interface EntityContainer extends StreamElement {
    void addPubSubEntity(PubSubEntityElement entity);
}
