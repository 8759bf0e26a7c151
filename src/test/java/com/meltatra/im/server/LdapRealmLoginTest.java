/*
 * Starts an in-memory directory with carol, dave and a Dev Team group holding both, then runs the
 * server with the LDAP realm pointed at it. The tests check that SASL PLAIN and legacy iq:auth
 * logins are checked against directory passwords, and that a group found through the search
 * service is described by disco info and items.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Login and groups with the LDAP realm (iim.policy.modules=iim_ldap), with an in-memory directory. */
public class LdapRealmLoginTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // The directory starts and is filled before the server, whose configuration points at it.
        TestDirectory.start();
        TestDirectory.addUser("carol", "carolpw");
        TestDirectory.addUser("dave", "davepw");
        // The Groups unit is added before the group, because a directory entry needs its parent to
        // exist.
        TestDirectory.directory.add("dn: ou=Groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: Groups");
        TestDirectory.directory.add("dn: cn=Dev Team,ou=Groups,dc=example,dc=com", "objectClass: groupOfUniqueNames", "cn: Dev Team",
                "uniqueMember: uid=carol,ou=People,dc=example,dc=com", "uniqueMember: uid=dave,ou=People,dc=example,dc=com");
        // Passes false where LdapStoreTest passes true.
        TestServer.start(TestDirectory.configure(TestServer.config(), false));
    }

    @AfterClass
    public static void stopDirectory() {
        TestDirectory.stop();
    }

    @Test
    public void saslPlainLoginChecksTheDirectoryPassword() throws Exception {
        try (XmppTestClient carol = TestServer.connect()) {
            carol.openStream();
            // A wrong password and an unknown user both get not-authorized, and both attempts run
            // on the same stream.
            assertTrue(carol.saslPlain("carol", "wrong").contains("<not-authorized/>"));
            assertTrue(carol.saslPlain("nobody", "carolpw").contains("<not-authorized/>"));
        }
        // A fresh connection for the successful login, since the first stream already had failed
        // attempts.
        try (XmppTestClient carol = TestServer.connect()) {
            assertEquals("carol@localhost/desk", carol.login("carol", "carolpw", "desk"));
        }
    }

    @Test
    public void aGroupFoundBySearchIsDescribedByDisco() throws Exception {
        try (XmppTestClient carol = TestServer.connect()) {
            carol.login("carol", "carolpw", "groups");
            // Searches with the lowercase word team, which the group named Dev Team is expected to
            // match.
            carol.send("<iq type='set' id='g1' to='search.localhost'><query xmlns='jabber:iq:search'><first>team</first></query></iq>");
            // The group's JID is the domain with the group's DN as resource; the space is written
            // as \20 in the JID escaping of XEP-0106.
            String group = "localhost/cn=Dev\\20Team,ou=Groups,dc=example,dc=com";
            assertTrue(carol.result("g1").contains("jid=\"" + group + "\""));
            carol.send("<iq type='get' id='g2' to='search.localhost'><query xmlns='http://jabber.org/protocol/disco#info' node='" + group + "'/></iq>");
            // The lookahead finds category x-entry anywhere in the identity tag, so the check
            // holds whatever the order of its category and type attributes.
            assertTrue(carol.result("g2").matches("(?s).*<identity(?=[^>]*category=\"x-entry\")[^>]*type=\"group\".*"));
            carol.send("<iq type='get' id='g3' to='search.localhost'><query xmlns='http://jabber.org/protocol/disco#items' node='" + group + "'/></iq>");
            String items = carol.result("g3");
            // The group's items are its members' bare JIDs, derived from the uniqueMember DNs.
            assertTrue(items, items.contains("jid=\"carol@localhost\"") && items.contains("jid=\"dave@localhost\""));
        }
    }

    @Test
    public void iqAuthLogin() throws Exception {
        try (XmppTestClient carol = TestServer.connect()) {
            carol.openStream();
            carol.send("<iq type='set' id='a1'><query xmlns='jabber:iq:auth'><username>carol</username>"
                    + "<password>carolpw</password><resource>old</resource></query></iq>");
            // Legacy login straight after the stream opens; the pattern picks the a1 reply
            // whatever its attribute order.
            assertTrue(carol.await("<iq[^>]*id=\"a1\"[^>]*>").contains("type=\"result\""));
        }
    }
}
