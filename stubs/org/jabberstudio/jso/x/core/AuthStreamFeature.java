// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamElement;

public interface AuthStreamFeature extends StreamElement {
    NSI NAME = new NSI("auth", "http://jabber.org/features/iq-auth");
}
