// Stand-in for the outside XMPP stream library.
package net.outer_planes.jso;

/** Base of the enum-like constants: shared instances that also equal their wire string. */
public class Token {
    private final String name;

    protected Token(String name) { this.name = name; }

    public String toString() { return name; }

    public boolean equals(Object o) {
        return o == this || (o instanceof String || o != null && o.getClass() == getClass()) && name.equals(o.toString());
    }

    public int hashCode() { return name.hashCode(); }

    /** The constant among all whose name is s, or null. */
    @SafeVarargs
    public static <T extends Token> T pick(String s, T... all) {
        if (s != null) for (T t : all) if (t.toString().equals(s)) return t;
        return null;
    }
}
