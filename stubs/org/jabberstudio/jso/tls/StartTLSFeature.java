// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.tls;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

public interface StartTLSFeature extends StreamElement {
    NSI NAME = StartTLSPacket.NAME_STARTTLS;

    /** True when the feature has a required child. */
    boolean isRequired();
}
