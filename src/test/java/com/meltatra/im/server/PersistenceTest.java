/*
 * Checks that roster items, privacy lists and private XML survive a server restart, once with the
 * file store and once with the LDAP store backed by a test directory. The helper runs the server
 * as a separate process, stores the three kinds of data, destroys that process and waits for it,
 * then starts another from the same configuration and reads each item back.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/** What a user stores stays over a restart of the server. */
public class PersistenceTest {

    /** Stores a roster item, a privacy list and private XML, restarts, and reads them back. */
    private static void storeRestartAndRead(Properties conf, String user, String password) throws Exception {
        // A separate process, so destroying it is a real restart with nothing kept in memory.
        Process server = TestServer.startProcess(conf);
        try (XmppTestClient client = TestServer.connect()) {
            client.login(user, password, "home");
            client.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'>"
                    + "<item jid='bob@localhost' name='Bob'><group>Friends</group></item></query></iq>");
            // Each set is awaited, so all three are acknowledged before the server is stopped.
            client.result("r1");
            client.send("<iq type='set' id='v1'><query xmlns='jabber:iq:privacy'><list name='quiet'>"
                    + "<item type='jid' value='eve@localhost' action='deny' order='1'/></list></query></iq>");
            client.result("v1");
            client.send("<iq type='set' id='p1'><query xmlns='jabber:iq:private'>"
                    + "<note xmlns='test:notes'>remember</note></query></iq>");
            client.result("p1");
        } finally {
            // waitFor makes sure the old process has exited before a new one starts from the same
            // configuration.
            server.destroy();
            server.waitFor();
        }
        server = TestServer.startProcess(conf);
        try (XmppTestClient client = TestServer.connect()) {
            client.login(user, password, "home");
            client.send("<iq type='get' id='r2'><query xmlns='jabber:iq:roster'/></iq>");
            // The roster item comes back with its group.
            assertTrue(client.result("r2").matches("(?s).*jid=\"bob@localhost\".*<group>Friends</group>.*"));
            client.send("<iq type='get' id='v2'><query xmlns='jabber:iq:privacy'><list name='quiet'/></query></iq>");
            // The privacy list is read back by name.
            assertTrue(client.result("v2").contains("eve@localhost"));
            client.send("<iq type='get' id='p2'><query xmlns='jabber:iq:private'><note xmlns='test:notes'/></query></iq>");
            // The private element is returned with its stored text.
            assertTrue(client.result("p2").contains(">remember</note>"));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void fileStoreKeepsRosterPrivacyAndPrivateData() throws Exception {
        // alice comes from the shipped password file used by the file-store configuration.
        storeRestartAndRead(TestServer.config(), "alice", "alice");
    }

    @Test
    public void ldapStoreKeepsRosterPrivacyAndPrivateData() throws Exception {
        TestDirectory.start();
        try {
            // dave exists only in the directory, so the second run has to log in and store through
            // it.
            TestDirectory.addUser("dave", "davepw");
            storeRestartAndRead(TestDirectory.configure(TestServer.config(), true), "dave", "davepw");
        } finally {
            // The directory is stopped even when the test fails.
            TestDirectory.stop();
        }
    }
}
