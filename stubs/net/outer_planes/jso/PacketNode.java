// Stand-in for the outside XMPP stream library.
package net.outer_planes.jso;

import java.util.List;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/** The generic packet (stanza); typed packets extend it. */
public class PacketNode extends ElementNode implements Packet {
    public JID getTo() { return jidAttribute("to"); }
    public void setTo(JID to) { setAttributeValue("to", to == null ? null : to.toString()); }
    public JID getFrom() { return jidAttribute("from"); }
    public void setFrom(JID from) { setAttributeValue("from", from == null ? null : from.toString()); }
    public Packet.Type getType() { return Packet.Type.valueOf(getAttributeValue("type")); }
    public void setType(Packet.Type type) { setAttributeValue("type", type == null ? null : type.toString()); }
    public StreamElement getExtension(String uri) { return getFirstElement(null, uri); }
    public List listExtensions() { return listElements(); }
    public List listExtensions(String uri) { return listElements(new org.jabberstudio.jso.NSI(null, uri)); }
    public void addExtension(StreamElement extension) { add(extension); }
}
