// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

/** An element name: local name and namespace URI (null: the default namespace, or any when matching). */
public final class NSI {
    private final String localName, namespaceURI;

    public NSI(String localName, String namespaceURI) {
        this.localName = localName;
        this.namespaceURI = namespaceURI;
    }

    public String getLocalName() { return localName; }
    public String getNamespaceURI() { return namespaceURI; }

    public boolean equals(Object o) {
        if (!(o instanceof NSI)) return false;
        NSI n = (NSI) o;
        return java.util.Objects.equals(localName, n.localName) && java.util.Objects.equals(namespaceURI, n.namespaceURI);
    }

    public int hashCode() { return java.util.Objects.hash(localName, namespaceURI); }

    public String toString() { return namespaceURI == null ? localName : "{" + namespaceURI + "}" + localName; }
}
