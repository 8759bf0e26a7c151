// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.sasl;

public interface SASLAuthPacket extends SASLPacket {
    String getMechanismName();
}
