// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

/** The stream:error element; its condition is a child in the xmpp-streams namespace. */
public interface StreamError extends Packet {
}
