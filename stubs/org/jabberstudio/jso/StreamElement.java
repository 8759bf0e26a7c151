// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

import java.util.List;

/** An XML element; toString() gives its XML. Lists hold child elements only, in document order. */
public interface StreamElement extends StreamNode {
    String getAttributeValue(String name);
    /** A null value removes the attribute. */
    void setAttributeValue(String name, String value);
    String getID();
    void setID(String id);
    /** Declares a namespace prefix on this element; a null prefix sets the element's namespace. */
    void addNamespace(String prefix, String uri);
    /** Appends a child, moving it from its old parent. */
    void add(StreamObject child);
    void remove(StreamObject child);
    List listElements();
    List listElements(String localName);
    /** A null namespace in the NSI matches any namespace. */
    List listElements(NSI name);
    StreamElement getFirstElement();
    StreamElement getFirstElement(String localName);
    StreamElement getFirstElement(NSI name);
    /** Either argument may be null to match anything. */
    StreamElement getFirstElement(String localName, String namespaceURI);
    void clearElements();
    void clearElements(String localName);
    void clearElements(NSI name);
    List listText();
    void addText(String text);
    void clearText();
    /** The text children joined together. */
    String normalizeText();
    String normalizeTrimText();
}
