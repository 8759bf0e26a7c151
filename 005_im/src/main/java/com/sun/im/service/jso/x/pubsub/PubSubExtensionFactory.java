/*
 * Builds the map from element name and namespace to the typed pubsub classes of this package. The
 * pubsub, entities, affiliations and entity names are registered twice, in the base namespace and
 * in its #owner form; retract goes in the base namespace only, and event and items only in #event.
 */
package com.sun.im.service.jso.x.pubsub;

import java.util.HashMap;
import java.util.Map;
import org.jabberstudio.jso.ElementFactory;
import org.jabberstudio.jso.NSI;

/** Makes the typed pubsub elements, in the pubsub, pubsub#owner and pubsub#event namespaces. */
public class PubSubExtensionFactory implements ElementFactory {
    static final String NS = "http://jabber.org/protocol/pubsub";

    public Map<NSI, Class<?>> getElementClasses() {
        Map<NSI, Class<?>> m = new HashMap<>();
        // On the second pass, for example, ("entity", NS + "#owner") maps to EntityElement.
        for (String ns : new String[] {NS, NS + "#owner"}) {
            m.put(new NSI("pubsub", ns), PubSubQueryNode.class);
            m.put(new NSI("entities", ns), PubSubQueryNode.EntityContainerElement.class);
            m.put(new NSI("affiliations", ns), PubSubQueryNode.EntityContainerElement.class);
            m.put(new NSI("entity", ns), PubSubQueryNode.EntityElement.class);
        }
        m.put(new NSI("retract", NS), PubSubQueryNode.PubSubRetractElement.class);
        m.put(new NSI("event", NS + "#event"), PubSubEventNode.class);
        m.put(new NSI("items", NS + "#event"), PubSubEventNode.ItemsElement.class);
        return m;
    }
}
