// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.info;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

public interface VersionQuery extends StreamElement {
    NSI NAME = new NSI("query", "jabber:iq:version");

    void setName(String name);
    void setVersion(String version);
    void setOS(String os);
}
