// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.event;

import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamFeatureset;

public class StreamFeaturesEvent extends java.util.EventObject {
    private final StreamFeatureset features;
    private final PacketEvent.Type type;

    public StreamFeaturesEvent(Stream source, StreamFeatureset features, PacketEvent.Type type) {
        super(source);
        this.features = features;
        this.type = type;
    }

    public StreamFeatureset getFeatureset() { return features; }
    public PacketEvent.Type getType() { return type; }
}
