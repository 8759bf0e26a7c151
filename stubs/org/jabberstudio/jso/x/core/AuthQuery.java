// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.StreamElement;

/** query xmlns="jabber:iq:auth". */
public interface AuthQuery extends StreamElement {
    String getUsername();
    void setPassword(String password);
    String getResource();
    void setResource(String resource);
    /** The text of the named child, or null. */
    String getField(String name);
}
