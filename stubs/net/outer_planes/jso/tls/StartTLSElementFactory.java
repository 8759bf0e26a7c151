// Stand-in for the outside XMPP stream library.
package net.outer_planes.jso.tls;

import java.util.HashMap;
import java.util.Map;
import net.outer_planes.jso.PacketNode;
import org.jabberstudio.jso.ElementFactory;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.tls.StartTLSFeature;
import org.jabberstudio.jso.tls.StartTLSPacket;

/** Registers the xmpp-tls elements: starttls (as packet and as feature), proceed, failure. */
public class StartTLSElementFactory implements ElementFactory {
    public Map<NSI, Class<?>> getElementClasses() {
        Map<NSI, Class<?>> m = new HashMap<>();
        m.put(StartTLSPacket.NAME_STARTTLS, StartTLSNode.class);
        m.put(StartTLSPacket.NAME_PROCEED, StartTLSNode.class);
        m.put(StartTLSPacket.NAME_FAILURE, StartTLSNode.class);
        return m;
    }

    public static class StartTLSNode extends PacketNode implements StartTLSPacket, StartTLSFeature {
        public boolean isRequired() { return getFirstElement("required") != null; }
    }
}
