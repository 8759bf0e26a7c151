/*
 * Typed form of the jabber:x:event element, whose events are empty children and whose message id
 * is the text of an id child. The Factory maps the x/jabber:x:event name to this class so that
 * matching elements come out as MessageEventNode.
 */
package com.sun.im.service.xmpp.jso.impl.x.event;

import com.sun.im.service.xmpp.jso.iface.x.event.MessageEventExtension;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.outer_planes.jso.ElementNode;
import org.jabberstudio.jso.ElementFactory;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

/**
 * x xmlns="jabber:x:event": one empty child per event and an id child.
 */
public class MessageEventNode extends ElementNode implements MessageEventExtension {

    public Set getEvents() {
        Set s = new LinkedHashSet();
        for (Iterator i = listElements().iterator(); i.hasNext();) {
            String name = ((StreamElement) i.next()).getLocalName();
            // Every child other than id counts as an event, whatever its namespace. The set is new
            // on each call, keeps document order and drops repeated names.
            if (!name.equals("id")) s.add(name);
        }
        return s;
    }

    public void addEvent(String event) {
        setFlag(event, true);
    }

    public void setMessageID(String id) {
        setChildText("id", id);
    }

    /** Makes the element typed when it is read or created. */
    public static class Factory implements ElementFactory {
        public Map<NSI, Class<?>> getElementClasses() {
            // Registers only this one element name and namespace.
            return Collections.<NSI, Class<?>>singletonMap(new NSI("x", NAMESPACE), MessageEventNode.class);
        }
    }
}
