// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.util;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/** Makes ids that are unique in this process and hard to guess. */
public class IdentityGenerator {
    private static final AtomicLong COUNT = new AtomicLong();
    private final SecureRandom random = new SecureRandom();

    public String generate(String prefix) {
        return (prefix == null ? "" : prefix) + Long.toString(COUNT.incrementAndGet(), 36)
            + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }
}
