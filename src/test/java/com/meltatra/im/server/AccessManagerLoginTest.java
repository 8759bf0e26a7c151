/*
 * Runs the server with the identity policy module and DSAMESSOProvider as the SSO provider, over a
 * test directory and a copy of the session store, once for all tests. It then checks that a
 * session token and a plain password each log alice in. An unknown token, a wrong password and a
 * user the tests expect to lack the IM services are refused, and a valid token of another user
 * does not count for alice.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.im.identity.util.Auth;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Access Manager sign-on: the identity realm (iim.policy.modules=identity) with the SSO provider,
 * an in-memory directory and the Access Manager stand-in's store, a copy of the README's.
 */
public class AccessManagerLoginTest {
    static final String ORG = "dc=example,dc=com";

    @BeforeClass
    public static void startServer() throws Exception {
        TestDirectory.start();
        TestDirectory.addUser("alice", "alice");
        // The remaining settings go into the object configure returns, and all of them must be set
        // before TestServer.start at the end of this method reads it.
        Properties conf = TestDirectory.configure(TestServer.config(), false);
        File store = new File(TestServer.dir, "am.properties");
        Files.copy(new File("004_server/config/am.properties").toPath(), store.toPath());
        // Set before the server starts, so the code reading com.meltatra.am.store gets the copy in
        // the test directory and not the file under 004_server/config.
        System.setProperty("com.meltatra.am.store", store.getPath());
        conf.setProperty("iim.policy.modules", "identity");
        conf.setProperty("iim.sso.provider", DSAMESSOProvider.class.getName());
        TestServer.start(conf);
    }

    @AfterClass
    public static void stopDirectory() {
        TestDirectory.stop();
    }

    /** The session id of a login to Access Manager, as a portal would get it. */
    static String token(String uid, String password) throws Exception {
        // Only called with right passwords: for a wrong one getSSOToken returns null, as the
        // refusal test checks, and getTokenID would then fail. The token's id string is what the
        // client sends as its password.
        return Auth.getSSOToken(ORG, uid, password).getTokenID().toString();
    }

    @Test
    public void loginWithASessionToken() throws Exception {
        try (XmppTestClient alice = TestServer.connect()) {
            assertEquals("alice@localhost/sso", alice.login("alice", token("alice", "alice"), "sso"));
        }
    }

    @Test
    public void unknownTokenAndWrongLoginRefused() throws Exception {
        try (XmppTestClient alice = TestServer.connect()) {
            alice.openStream();
            // openStream followed by saslPlain stops at authentication, so the refusal shows as a
            // SASL not-authorized reply instead of a failed login.
            assertTrue(alice.saslPlain("alice", "0123456789abcdef0123456789abcdef").contains("<not-authorized/>"));
        }
        assertEquals(null, Auth.getSSOToken(ORG, "alice", "wrong"));
    }

    @Test
    public void passwordLoginThroughTheIdentityRealm() throws Exception {
        try (XmppTestClient alice = TestServer.connect()) {
            assertEquals("alice@localhost/desk", alice.login("alice", "alice", "desk"));
        }
    }

    @Test
    public void userWithoutTheImServicesRefused() throws Exception {
        // Made before connecting, and it succeeds, so bob's token is genuine and the refusal must
        // come from the server's own check.
        String token = token("bob", "bob");
        try (XmppTestClient bob = TestServer.connect()) {
            bob.openStream();
            assertTrue(bob.saslPlain("bob", token).contains("<not-authorized/>"));
        }
    }

    /** A valid token of another user, claimed for alice, leaves no session of alice behind. */
    @Test
    public void anotherUsersTokenIsNotKeptForTheClaimedUser() throws Exception {
        DSAMESSOProvider sso = new DSAMESSOProvider();
        // verify must reject bob's token claimed for alice, and the refresh after it must find no
        // session for alice@localhost, showing the failed verify stored nothing under the claimed
        // name.
        assertFalse(sso.verify("alice", token("bob", "bob"), new HashMap(), new HashSet()));
        assertFalse(sso.refresh("alice@localhost"));
    }
}
