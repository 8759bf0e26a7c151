/*
 * Runs the server with BatchByteStreamFilter and a shell script as the external converter. For all
 * tests it keeps one logged-in client for alice and one for bob, and sends in-band byte streams
 * from alice to bob. Text with CRLF line ends must arrive with LF. LF text must arrive unchanged,
 * in blocks no larger than the sender's block size. Content the converter refuses must never be
 * forwarded, and its close gets a not-acceptable error.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In-band byte streams through the BatchByteStreamFilter, with the README's sample converter
 * (004_server/config/crlf2lf.sh) as the external document converter.
 */
public class ByteStreamFilterTest {

    private static XmppTestClient alice, bob;

    @BeforeClass
    public static void startServer() throws Exception {
        Properties conf = TestServer.config();
        conf.setProperty("iim_server.bytestream.filter", "com.meltatra.im.server.BatchByteStreamFilter");
        // The %i, %o and %c markers are left in the command line for the server to fill in when it
        // runs the script.
        conf.setProperty("iim_server.conversion.external.command", "sh 004_server/config/crlf2lf.sh %i %o %c");
        TestServer.start(conf);
        alice = TestServer.connect();
        alice.login("alice", "alice", "home");
        alice.available();
        bob = TestServer.connect();
        bob.login("bob", "bob", "home");
        bob.available();
    }

    @AfterClass
    public static void disconnect() throws Exception {
        alice.close();
        bob.close();
    }

    private static String lines(String end) {
        StringBuilder text = new StringBuilder();
        // 800 numbered lines make a text of 7090 bytes with LF ends and 7890 with CRLF. Each is
        // two blocks at 4096 bytes, and the LF text is eight blocks at 1000.
        for (int i = 0; i < 800; i++) {
            text.append("line ").append(i).append(end);
        }
        return text.toString();
    }

    private static String transfer(String sid, String text) throws Exception {
        // Sent in 4096-byte blocks. Once bob has the whole stream, alice waits for the result of
        // the close iq with id sid-close, so the next transfer starts after this one is finished.
        alice.sendInBand("bob@localhost/home", sid, text.getBytes(StandardCharsets.UTF_8), 4096);
        String received = new String(bob.receiveInBand(), StandardCharsets.UTF_8);
        alice.result(sid + "-close");
        return received;
    }

    @Test
    public void theConverterChangesTheFileOnItsWay() throws Exception {
        assertEquals(lines("\n"), transfer("crlf", lines("\r\n")));
    }

    @Test
    public void aFileTheConverterLeavesAsItIsArrivesWhole() throws Exception {
        assertEquals(lines("\n"), transfer("lf", lines("\n")));
        // in blocks no longer than the stream's block size
        alice.sendInBand("bob@localhost/home", "small", lines("\n").getBytes(StandardCharsets.UTF_8), 1000);
        List<String> blocks = new ArrayList<String>();
        assertEquals(lines("\n"), new String(bob.receiveInBand(blocks), StandardCharsets.UTF_8));
        alice.result("small-close");
        // Each block bob received must be no longer than 1000 characters, the block size alice
        // chose, not just the total being right.
        for (String block : blocks) {
            assertTrue("block of " + block.length(), block.length() <= 1000);
        }
    }

    @Test
    public void aFileTheConverterRefusesIsNotSentOn() throws Exception {
        alice.sendInBand("bob@localhost/home", "elf", "\177ELF, a program".getBytes(StandardCharsets.UTF_8), 4096);
        // bob sees the open of stream elf but no further stanza with that sid within 2000 ms, so
        // none of its data was forwarded.
        bob.await("<open[^>]*sid=\"elf\"");
        assertFalse(bob.arrives("sid=\"elf\"", 2000));
        // the close is answered, as a refused message part is
        assertTrue(alice.reply("elf-close").matches("(?s).*type=\"error\".*<not-acceptable.*"));
    }
}
