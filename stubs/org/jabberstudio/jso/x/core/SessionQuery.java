// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

public interface SessionQuery extends StreamElement {
    NSI NAME = new NSI("session", "urn:ietf:params:xml:ns:xmpp-session");
}
