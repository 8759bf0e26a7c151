// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.sasl;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

public interface SASLMechanismsFeature extends StreamElement {
    NSI NAME = new NSI("mechanisms", SASLPacket.NAMESPACE);

    void addMechanismName(String mechanism);
}
