// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

/** query xmlns="jabber:iq:register"; the fields are child elements. */
public interface RegisterQuery extends StreamElement {
    NSI NAME = new NSI("query", "jabber:iq:register");

    String getUsername();
    void setUsername(String username);
    String getPassword();
    /** null removes the password child. */
    void setPassword(String password);
    String getFullName();
    String getFirstName();
    String getLastName();
    String getEMail();
    boolean isRemove();
    void setRegistered(boolean registered);
}
