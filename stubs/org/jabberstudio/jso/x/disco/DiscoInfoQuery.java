// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.disco;

import java.util.List;
import java.util.Set;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

public interface DiscoInfoQuery extends StreamElement {
    NSI NAME = new NSI("query", "http://jabber.org/protocol/disco#info");

    String getNode();
    void setNode(String node);
    DiscoIdentity addIdentity(String category, String type, String name);
    void addFeature(String var);
    List listIdentities();
    /** The var of each feature. */
    Set getFeatures();
}
