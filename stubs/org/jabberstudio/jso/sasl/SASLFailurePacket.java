// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.sasl;

import org.jabberstudio.jso.NSI;

public interface SASLFailurePacket extends SASLPacket {
    NSI NAME = NAME_FAILURE;

    void setCondition(String condition);
}
