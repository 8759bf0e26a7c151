// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

public class JIDFormatException extends IllegalArgumentException {
    public JIDFormatException(String msg) { super(msg); }
}
