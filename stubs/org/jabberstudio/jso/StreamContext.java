// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

/** The header of one half of a stream: its attributes and namespace declarations. */
public interface StreamContext {
    boolean isInbound();
    String getAttributeValue(String name);
    void setAttributeValue(String name, String value);
    JID getTo();
    void setTo(JID to);
    JID getFrom();
    void setFrom(JID from);
    String getID();
    void setID(String id);
    void setVersion(String version);
    /** Declares a namespace; a null prefix is the default namespace. */
    void addNamespace(String prefix, String uri);
    /** Removes the declaration when it maps to uri (any uri when null). */
    void removeNamespace(String prefix, String uri);
    /** The namespace declared for the prefix (null: the default namespace), or null. */
    String getNamespaceURI(String prefix);
}
