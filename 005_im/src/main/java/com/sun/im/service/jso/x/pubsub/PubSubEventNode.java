package com.sun.im.service.jso.x.pubsub;

import net.outer_planes.jso.ElementNode;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.pubsub.PubSubEvent;
import org.jabberstudio.jso.x.pubsub.PubSubItems;

/** The event element of a pubsub notification. */
public class PubSubEventNode extends ElementNode implements PubSubEvent {
    /** A new items node="..." element; the caller adds it. */
    public PubSubItems createPubSubItemsElement(String node) {
        ItemsElement e = newChild(new ItemsElement(), "items");
        e.setAttributeValue("node", node);
        return e;
    }

    /** A new delete node="..." element; the caller adds it. */
    public StreamElement createDeleteElement(String node) {
        ElementNode e = newChild(new ElementNode(), "delete");
        e.setAttributeValue("node", node);
        return e;
    }

    /** items node="...": published or retracted item ids. */
    public static class ItemsElement extends ElementNode implements PubSubItems {
        public StreamElement addPubSubItem(String id) {
            StreamElement item = addChild(new ElementNode(), "item");
            item.setID(id);
            return item;
        }

        public StreamElement addPubSubItem(String id, String payload) {
            StreamElement item = addPubSubItem(id);
            item.addText(payload);
            return item;
        }

        public StreamElement addPubSubRetractItem(String id) {
            StreamElement item = addChild(new ElementNode(), "retract");
            item.setID(id);
            return item;
        }
    }
}
