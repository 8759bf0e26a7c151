// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

public interface BindQuery extends StreamElement {
    NSI NAME = new NSI("bind", "urn:ietf:params:xml:ns:xmpp-bind");

    /** The text of the resource child, or null. */
    String getResource();
}
