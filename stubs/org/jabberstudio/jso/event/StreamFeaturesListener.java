// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.event;

public interface StreamFeaturesListener extends java.util.EventListener {
    default void featuresReported(StreamFeaturesEvent event) {}
}
