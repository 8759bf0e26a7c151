// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

public interface StreamText extends StreamObject {
    String getValue();
}
