// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.event;

public interface StreamStatusListener extends java.util.EventListener {
    void statusChanged(StreamStatusEvent event);
}
