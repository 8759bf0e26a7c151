// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

public interface StreamNode extends StreamObject {
    String getLocalName();
    /** The element's namespace; an element made without one has its parent's default namespace. */
    String getNamespaceURI();
    NSI getNSI();
}
