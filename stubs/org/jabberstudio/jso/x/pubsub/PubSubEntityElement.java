// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.pubsub;

import org.jabberstudio.jso.StreamElement;

/** entity jid="..." affiliation="..." subscription="...". */
public interface PubSubEntityElement extends StreamElement {
}
