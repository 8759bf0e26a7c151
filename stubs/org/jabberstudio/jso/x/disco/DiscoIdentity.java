// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.disco;

import org.jabberstudio.jso.StreamElement;

public interface DiscoIdentity extends StreamElement {
    String getCategory();
    String getType();
    String getName();
}
