// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.StreamElement;

/** query xmlns="jabber:iq:roster". */
public interface RosterQuery extends StreamElement {
    /** Appends and returns a new item for jid. */
    RosterItem createItem(JID jid);
}
