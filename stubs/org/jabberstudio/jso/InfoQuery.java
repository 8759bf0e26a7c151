// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

public interface InfoQuery extends Packet {
    Packet.Type GET = new Packet.Type("get");
    Packet.Type SET = new Packet.Type("set");
    Packet.Type RESULT = new Packet.Type("result");
}
