// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.event;

public interface StreamStatusSetListener extends java.util.EventListener {
    void statusSet(StreamStatusEvent event);
}
