// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestHash {
    public static final DigestHash SHA1 = new DigestHash("SHA-1");

    private final String algorithm;

    private DigestHash(String algorithm) { this.algorithm = algorithm; }

    /** The digest of the UTF-8 bytes of s, as lower-case hex. */
    public String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
            return new ByteCodec.HexCodec().encode(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
