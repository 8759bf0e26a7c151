// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.dialback;

import java.security.SecureRandom;
import java.util.Objects;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.util.DigestHash;

public final class DialbackUtilities {
    private static final String SECRET = Long.toHexString(new SecureRandom().nextLong());

    private DialbackUtilities() {}

    /** A key for the stream id, from a secret of this process. */
    public static String generateDialbackKey(String streamID) {
        return DigestHash.SHA1.hash(SECRET + streamID);
    }

    /**
     * True when test (a db:verify from the peer) answers ref (the db:result sent to it): the same
     * key, test from = ref to and test to = ref from.
     */
    public static boolean validate(DialbackResult ref, Packet test) {
        if (ref == null || test == null || ref.getKey() == null) return false;
        String key = test instanceof DialbackVerify ? ((DialbackVerify) test).getKey() : test.normalizeTrimText();
        return ref.getKey().equals(key) && Objects.equals(ref.getTo(), test.getFrom())
            && Objects.equals(ref.getFrom(), test.getTo());
    }
}
