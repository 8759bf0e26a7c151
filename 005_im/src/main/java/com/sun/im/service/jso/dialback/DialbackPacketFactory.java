/*
 * Gives the element factory a map from the dialback result and verify names to two packet classes;
 * both extend KeyNode, so each reads and writes its key as the element's own text.
 */
package com.sun.im.service.jso.dialback;

import java.util.HashMap;
import java.util.Map;
import net.outer_planes.jso.PacketNode;
import org.jabberstudio.jso.ElementFactory;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.dialback.DialbackResult;
import org.jabberstudio.jso.dialback.DialbackVerify;

/** Makes db:result and db:verify (jabber:server:dialback) typed packets; the key is their text. */
public class DialbackPacketFactory implements ElementFactory {
    /**
     * A new map is built on each call, so a caller may change it without touching later results.
     */
    public Map<NSI, Class<?>> getElementClasses() {
        Map<NSI, Class<?>> m = new HashMap<>();
        m.put(DialbackResult.NAME, ResultNode.class);
        m.put(DialbackVerify.NAME, VerifyNode.class);
        return m;
    }

    public abstract static class KeyNode extends PacketNode {
        public String getKey() { return normalizeTrimText(); }

        public void setKey(String key) {
            // The old text is cleared before the new key is added, so setting a key twice keeps
            // only the latest one.
            clearText();
            addText(key);
        }
    }

    public static class ResultNode extends KeyNode implements DialbackResult {}

    public static class VerifyNode extends KeyNode implements DialbackVerify {}
}
