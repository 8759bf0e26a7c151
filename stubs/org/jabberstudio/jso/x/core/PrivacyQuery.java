// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.core;

import java.util.List;
import org.jabberstudio.jso.StreamElement;

/** query xmlns="jabber:iq:privacy" with active, default and list children. */
public interface PrivacyQuery extends StreamElement {
    boolean hasActive();
    /** The name of the active child, or null. */
    String getActive();
    void setActive(String name);
    boolean hasDefault();
    /** The name of the default list, "" when there is none. */
    String getDefault();
    void setDefault(String name);
    void removeDefault();
    List listPrivacyLists();
    PrivacyList getPrivacyList(String name);
    /** Appends and returns a new list. */
    PrivacyList addPrivacyList(String name);
}
