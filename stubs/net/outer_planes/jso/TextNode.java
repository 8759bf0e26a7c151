// Stand-in for the outside XMPP stream library.
package net.outer_planes.jso;

import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamObject;
import org.jabberstudio.jso.StreamText;

public class TextNode implements StreamText {
    private final String value;
    ElementNode parent;

    public TextNode(String value) { this.value = value; }

    public String getValue() { return value; }

    public StreamObject copy() { return new TextNode(value); }

    public StreamObject copy(StreamElement newParent) {
        StreamObject c = copy();
        if (newParent != null) newParent.add(c);
        return c;
    }

    public Object clone() { return copy(); }

    public void detach() {
        if (parent == null) return;
        for (int i = 0; i < parent.kids.size(); i++) if (parent.kids.get(i) == this) { parent.kids.remove(i); break; }
        parent = null;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        ElementNode.escape(sb, value, false);
        return sb.toString();
    }
}
