package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Login against the LDAP realm (iim.policy.modules=iim_ldap), with an in-memory directory. */
public class LdapRealmLoginTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TestDirectory.start();
        TestDirectory.addUser("carol", "carolpw");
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
            assertTrue(carol.saslPlain("carol", "wrong").contains("<not-authorized/>"));
            assertTrue(carol.saslPlain("nobody", "carolpw").contains("<not-authorized/>"));
        }
        try (XmppTestClient carol = TestServer.connect()) {
            assertEquals("carol@localhost/desk", carol.login("carol", "carolpw", "desk"));
        }
    }

    @Test
    public void iqAuthLogin() throws Exception {
        try (XmppTestClient carol = TestServer.connect()) {
            carol.openStream();
            carol.send("<iq type='set' id='a1'><query xmlns='jabber:iq:auth'><username>carol</username>"
                    + "<password>carolpw</password><resource>old</resource></query></iq>");
            assertTrue(carol.await("<iq[^>]*id=\"a1\"[^>]*>").contains("type=\"result\""));
        }
    }
}
