package com.sun.im.service.xmpp.jso.iface.x.event;

import java.util.Set;

import org.jabberstudio.jso.StreamElement;

/**
 * Message events (jabber:x:event): the events a sender asks for, or the event reported for a
 * message, named by its id.
 */
public interface MessageEventExtension extends StreamElement {

    public static final String NAMESPACE = "jabber:x:event";

    /** The message was stored for a recipient who is offline. */
    public static final String OFFLINE = "offline";

    /** The names of the events present. */
    public Set getEvents();

    public void addEvent(String event);

    public void setMessageID(String id);
}
