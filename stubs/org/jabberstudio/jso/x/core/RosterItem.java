// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.core;

import net.outer_planes.jso.Token;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.StreamElement;

/** item of a roster query. */
public interface RosterItem extends StreamElement {
    class SubscriptionType extends Token {
        SubscriptionType(String name) { super(name); }
    }

    SubscriptionType NONE = new SubscriptionType("none");
    SubscriptionType TO = new SubscriptionType("to");
    SubscriptionType FROM = new SubscriptionType("from");
    SubscriptionType BOTH = new SubscriptionType("both");
    SubscriptionType REMOVE = new SubscriptionType("remove");

    JID getJID();
    String getDisplayName();
    void setDisplayName(String name);
    /** The subscription attribute; NONE when it is absent or unknown. */
    SubscriptionType getSubscription();
    void setSubscription(SubscriptionType type);
}
