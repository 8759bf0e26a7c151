package com.sun.im.gateway.http;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
* Sample implementation of <code>SIDGenerator</code> using
* <code>SecureRandom</code> class to generate a random number as string.
*/
public class SimpleSIDGenerator implements SIDGenerator {

    /**
     * If this algorithm is unavailable, the constructor falls back to the default SecureRandom.
     */
    public static final String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";

    private Random random;

    /** Creates a new instance of SimpleSIDGenerator */
    public SimpleSIDGenerator() {
        try {
            random = SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM);
        } catch (NoSuchAlgorithmException ex) {
            random = new SecureRandom();
        }
    }

    /**
     * Generates a SID value using <code>SecureRandom</code>. A typical XCP
     * handler like to use a SID value, that ties an authentication session
     * with a SID, in this case the generated SID must be non null.
     */
    public String generateSID() {
        long val = random.nextLong();
        // This gives a non-negative decimal string of up to 19 digits. Negating Long.MIN_VALUE
        // overflows back to itself, so that one value keeps its minus sign.
        if (val < 0) {
            val = -val;
        }
        return "" + val;
    }
}
