// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.info;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

public interface OutOfBandExtension extends StreamElement {
    NSI X_NAME = new NSI("x", "jabber:x:oob");

    void setURL(java.net.URL url);
}
