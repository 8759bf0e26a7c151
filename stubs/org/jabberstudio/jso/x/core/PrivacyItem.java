// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.core;

import net.outer_planes.jso.Token;
import org.jabberstudio.jso.StreamElement;

/** item of a privacy list: type, value, action, order, and the message/iq/presence-in/presence-out flags. */
public interface PrivacyItem extends StreamElement {
    class Type extends Token {
        Type(String name) { super(name); }
    }

    class Action extends Token {
        Action(String name) { super(name); }
    }

    Type JID = new Type("jid");
    Type GROUP = new Type("group");
    Type SUBSCRIPTION = new Type("subscription");
    Action ALLOW = new Action("allow");
    Action DENY = new Action("deny");

    /** null when the item has no type (it then applies to everything). */
    Type getType();
    void setType(Type type);
    Action getAction();
    String getValue();
    void setValue(String value);
    int getOrder();
    void setOrder(int order);
    org.jabberstudio.jso.JID getJIDValue();
    String getGroupValue();
    RosterItem.SubscriptionType getSubscriptionValue();
    boolean isAppliedToMessage();
    void setAppliedToMessage(boolean on);
    boolean isAppliedToIQ();
    void setAppliedToIQ(boolean on);
    boolean isAppliedToPresenceIn();
    void setAppliedToPresenceIn(boolean on);
    boolean isAppliedToPresenceOut();
    void setAppliedToPresenceOut(boolean on);
}
