// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.xdata;

import net.outer_planes.jso.Token;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

public interface XDataForm extends StreamElement {
    NSI NAME = new NSI("x", "jabber:x:data");

    class Type extends Token {
        Type(String name) { super(name); }
    }

    Type FORM = new Type("form");

    Type getType();
    void setType(Type type);
    /** Appends and returns a new field. */
    XDataField addField(String var, XDataField.Type type);
    /** The first value of the field, or null. */
    String getFieldValue(String var);
}
