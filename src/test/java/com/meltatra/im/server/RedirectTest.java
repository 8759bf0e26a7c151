/*
 * Checks that a server process set up for redirection answers a login attempt with a
 * see-other-host error naming another host, rather than opening a session. redirectedHost
 * authenticates with SASL PLAIN, waits for that error and the end of the stream, and returns the
 * host. One test uses the regex provider with a rules file. The other lets users store rosters on
 * the running server, builds the db provider's database from them with rdadmin generate, and then
 * checks where two users are sent. Each test stops its own server in finally.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/** A partitioned deployment: the server sends users to their partition's host instead of logging them in. */
public class RedirectTest {

    /**
     * Group 1 captures the host; the same pattern is used to wait for the element and to cut it
     * down to the host.
     */
    private static final String SEE_OTHER_HOST = "<see-other-host[^>]*>([^<]+)</see-other-host>";

    /** A connection of user that the server answers with see-other-host; returns the host. */
    private static String redirectedHost(String user) throws Exception {
        try (XmppTestClient client = TestServer.connect()) {
            client.openStream();
            // The PLAIN payload is authzid NUL authcid NUL password; here the authzid is empty and
            // the password equals the user name.
            client.send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                    + java.util.Base64.getEncoder().encodeToString(("\0" + user + "\0" + user).getBytes()) + "</auth>");
            String error = client.await(SEE_OTHER_HOST);
            // The server closes the stream after the redirect, and this waits for that.
            client.await("</stream:stream>");
            // await returns the matched text, and the $1 replacement reduces it to the captured
            // host.
            return error.replaceAll(SEE_OTHER_HOST, "$1");
        }
    }

    @Test
    public void regexRulesRedirectALogin() throws Exception {
        Properties conf = TestServer.config();
        File rules = new File(TestServer.dir, "redirect.rules");
        // The header names the columns as host, ip and user; the .* ip pattern accepts any client
        // address, so only eve@localhost is redirected.
        Files.write(rules.toPath(), "# host ip user\nwest.example.com:5222 .* eve@localhost\n".getBytes());
        conf.setProperty("iim_server.redirect.provider", "regex");
        conf.setProperty("iim_server.redirect.regex.rules", rules.getPath());
        Process server = TestServer.startProcess(conf);
        try {
            assertEquals("west.example.com:5222", redirectedHost("eve"));
            // alice matches no rule, so she logs in normally on this server.
            try (XmppTestClient alice = TestServer.connect()) {
                alice.login("alice", "alice", "home");
            }
        } finally {
            // waitFor after destroy makes sure the process is gone before the next test starts
            // another server.
            server.destroy();
            server.waitFor();
        }
    }

    /**
     * Users add contacts; rdadmin generate makes the database from the rosters the server wrote,
     * and the server then sends each user to the host of the user's partition.
     */
    @Test
    public void databaseFromTheServersRostersRedirectsLogins() throws Exception {
        Properties conf = TestServer.config();
        conf.setProperty("iim_server.redirect.provider", "db");
        conf.setProperty("iim_server.redirect.db.partitionsize", "2");
        // write also adds the hosts file setting to this same Properties object, so the server
        // started next sees the partition hosts too.
        String confFile = RDAdminTest.write(conf, TestServer.dir);
        Process server = TestServer.startProcess(conf);
        try {
            // alice adds carol and bob adds dave: two roster links that make two groups.
            for (String[] user : new String[][] { { "alice", "carol" }, { "bob", "dave" } }) {
                try (XmppTestClient client = TestServer.connect()) {
                    client.login(user[0], user[0], "home");
                    client.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='"
                            + user[1] + "@localhost'/></query></iq>");
                    // Waiting for the result means the roster set has been handled before the next
                    // step reads the rosters.
                    client.result("r1");
                }
            }
            // The export below gives no -d yet reads what generate writes here, and the running
            // server redirects by it, so this path has to match the database location the config
            // leads to.
            File db = new File(new File(TestServer.dir, "db"), "redirect");
            assertEquals(RDAdminTest.output, 0, RDAdminTest.rdadmin("-c", confFile, "generate", "-d", db.getPath()));
            File out = new File(TestServer.dir, "out.dat");
            RDAdminTest.rdadmin("-c", confFile, "export", "-f", out.getPath());
            RDAdminTest.assertPartitions(Files.readAllLines(out.toPath()), "alice", "carol", "bob", "dave");
            String alice = redirectedHost("alice");
            String bob = redirectedHost("bob");
            // Only checks that each user goes to one of the two configured hosts and that the two
            // differ; which pair gets east is not fixed.
            assertTrue(alice + " " + bob, alice.matches("(east|west)\\.example\\.com:5222") && !alice.equals(bob));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }
}
