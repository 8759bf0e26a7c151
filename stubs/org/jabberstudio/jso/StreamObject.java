// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

/** A node of the XML tree: an element or a text. */
public interface StreamObject extends Cloneable {
    /** Deep copy without a parent. */
    StreamObject copy();
    /** Deep copy, added to the given parent when it is not null. */
    StreamObject copy(StreamElement parent);
    void detach();
    Object clone();
}
