// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.xdata;

import net.outer_planes.jso.Token;
import org.jabberstudio.jso.StreamElement;

public interface XDataField extends StreamElement {
    class Type extends Token {
        Type(String name) { super(name); }
    }

    Type BOOLEAN = new Type("boolean");
    Type LIST_SINGLE = new Type("list-single");

    void setLabel(String label);
    void addValue(String value);
    void addOption(String value);
    /** Replaces the values with 1 or 0. */
    void setBooleanValue(boolean value);
}
