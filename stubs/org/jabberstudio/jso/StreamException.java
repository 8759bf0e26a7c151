// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

public class StreamException extends Exception {
    public StreamException(String msg) { super(msg); }
    public StreamException(String msg, Throwable cause) { super(msg, cause); }
    public StreamException(Throwable cause) { super(cause); }
}
