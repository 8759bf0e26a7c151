// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.event;

import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamContext;

/** The status of one half (its context) changed. */
public class StreamStatusEvent extends java.util.EventObject {
    private final StreamContext context;
    private final Stream.Status previous, next;

    public StreamStatusEvent(Stream source, StreamContext context, Stream.Status previous, Stream.Status next) {
        super(source);
        this.context = context;
        this.previous = previous;
        this.next = next;
    }

    public Stream getStream() { return (Stream) getSource(); }
    public StreamContext getContext() { return context; }
    public Stream.Status getPreviousStatus() { return previous; }
    public Stream.Status getNextStatus() { return next; }
}
