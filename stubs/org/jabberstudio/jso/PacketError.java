// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

import net.outer_planes.jso.Token;

/** The error child of a stanza: error type="..." with a condition element in the stanzas namespace. */
public interface PacketError extends StreamElement {

    class Type extends Token {
        Type(String name) { super(name); }
    }

    Type AUTH = new Type("auth");
    Type CANCEL = new Type("cancel");
    Type MODIFY = new Type("modify");

    void setText(String text);
}
