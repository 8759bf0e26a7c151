/*
 * Starts the test server once, then has alice send 10,000 seeded random bytes to bob over an
 * in-band byte stream and checks that bob reads them back unchanged. Once the bytes have arrived,
 * alice must receive results for the stream's open and close requests.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertArrayEquals;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In-band byte streams (XEP-0047) between two users of the shipped configuration, which names
 * no byte stream filter.
 */
public class InBandTransferTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start(TestServer.config());
    }

    @Test
    public void aFileSentInBandArrivesWhole() throws Exception {
        byte[] file = new byte[10000];
        // A fixed seed gives the same bytes on every run, so a failure can be reproduced.
        new Random(9).nextBytes(file);
        try (XmppTestClient alice = TestServer.connect(); XmppTestClient bob = TestServer.connect()) {
            alice.login("alice", "alice", "home");
            alice.available();
            bob.login("bob", "bob", "home");
            bob.available();
            alice.sendInBand("bob@localhost/home", "s1", file, 4096);
            assertArrayEquals(file, bob.receiveInBand());
            // Checked only after bob has read the whole stream, so these results are read from
            // alice's connection afterwards.
            alice.result("s1-open");
            alice.result("s1-close");
        }
    }
}
