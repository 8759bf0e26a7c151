package com.sun.im.service.jso.x.pubsub;

import java.util.List;
import net.outer_planes.jso.ElementNode;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.x.pubsub.EntityContainer;
import org.jabberstudio.jso.x.pubsub.PubSubEntityElement;
import org.jabberstudio.jso.x.pubsub.PubSubQuery;

/** The pubsub element of a request (pubsub or pubsub#owner namespace). */
public class PubSubQueryNode extends ElementNode implements PubSubQuery {
    public StreamElement getPubSubRetractElement() { return getFirstElement("retract"); }

    /** A new entities node="..." element; the caller adds it. */
    public EntityContainer createEntitiesElement(String node) {
        EntityContainer c = newChild(new EntityContainerElement(), "entities");
        c.setAttributeValue("node", node);
        return c;
    }

    /** A new affiliations element; the caller adds it. */
    public EntityContainer createAffiliationsElement() { return newChild(new EntityContainerElement(), "affiliations"); }

    /** retract node="...": the items to delete. */
    public static class PubSubRetractElement extends ElementNode {
        public List listPubSubItems() { return listElements("item"); }
    }

    /** entities or affiliations. */
    public static class EntityContainerElement extends ElementNode implements EntityContainer {
        public void addPubSubEntity(PubSubEntityElement entity) { add(entity); }
    }

    /** entity jid="..." affiliation="..." subscription="...". */
    public static class EntityElement extends ElementNode implements PubSubEntityElement {}
}
