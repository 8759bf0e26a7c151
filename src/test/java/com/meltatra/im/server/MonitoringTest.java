/*
 * Runs the server with monitoring enabled and reads the properties record it writes to
 * mfwk.properties. The helper polls that file because the values may not be written yet when a
 * test checks them. The test performs one good SASL login, one failed SASL login and one failed
 * iq:auth login, and expects counts of 3 started, 1 good and 2 failed.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** Monitoring on (iim_server.monitor.enable): the framework stand-in's record of the server. */
public class MonitoringTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Properties conf = TestServer.config();
        conf.setProperty("iim_server.monitor.enable", "true");
        TestServer.start(conf);
    }

    /** Whether the record holds all the lines given, once the server has written them. */
    static boolean recorded(String... lines) throws Exception {
        // Rereads the file up to 50 times, 100 ms apart, about 5 seconds in all, before reporting
        // false.
        for (int i = 0; i < 50; i++) {
            String record = new String(Files.readAllBytes(new File(TestServer.dir, "mfwk.properties").toPath()), "ISO-8859-1");
            // Each line must be followed by a newline, so auth_stats.good=1 does not match a
            // stored value of 10.
            if (Arrays.stream(lines).allMatch(l -> record.contains(l + "\n"))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void loginsAreCountedInTheRecord() throws Exception {
        assertTrue(recorded("localhost.OperationalStatus=OK", "auth.OperationalStatus=OK"));
        try (XmppTestClient alice = TestServer.connect()) {
            alice.login("alice", "alice", "desk");
        }
        try (XmppTestClient bob = TestServer.connect()) {
            bob.openStream();
            bob.saslPlain("bob", "wrong");
        }
        try (XmppTestClient bob = TestServer.connect()) {
            bob.openStream();
            bob.send("<iq type='set' id='a2'><query xmlns='jabber:iq:auth'><username>bob</username><password>bad</password><resource>o</resource></query></iq>");
            // Waiting for the answer makes sure the failed attempt is counted before the
            // connection closes.
            bob.reply("a2");
        }
        assertTrue(recorded("auth_stats.started=3", "auth_stats.good=1", "auth_stats.failed=2"));
    }
}
