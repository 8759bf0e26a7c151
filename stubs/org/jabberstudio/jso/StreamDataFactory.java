// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

/**
 * Makes typed nodes. The type is chosen by the Class when it is a concrete class; otherwise by the
 * name, through the registry that element factories fill; otherwise by the interface Class.
 */
public interface StreamDataFactory {
    Packet createPacketNode(NSI name);
    Packet createPacketNode(NSI name, Class type);
    StreamElement createElementNode(NSI name);
    StreamElement createElementNode(NSI name, Class type);
    StreamElement createExtensionNode(NSI name);
    StreamElement createExtensionNode(NSI name, Class type);
    StreamText createText(String text);
    /** stream:error with the condition element. */
    StreamError createStreamError(String condition);
    /** stream:error with a text (for see-other-host: the host, as the condition's content). */
    StreamError createStreamError(String condition, String text);
    PacketError createPacketError(PacketError.Type type, String condition);
    void registerElementFactory(ElementFactory factory);
    /** Parses an XML fragment into typed nodes; IllegalArgumentException when it is not well-formed. */
    StreamElement importElement(String xml);
    /** Imports a DOM element or document into typed nodes. */
    StreamElement importElement(org.w3c.dom.Node node);
}
