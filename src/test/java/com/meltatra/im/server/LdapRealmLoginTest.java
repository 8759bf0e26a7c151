package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Login against the LDAP realm (iim.policy.modules=iim_ldap), with an in-memory directory. */
public class LdapRealmLoginTest {
    private static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void startServer() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(cfg);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=People,dc=example,dc=com", "objectClass: organizationalUnit", "ou: People");
        directory.add("dn: uid=carol,ou=People,dc=example,dc=com", "objectClass: inetOrgPerson",
                "uid: carol", "cn: Carol Example", "sn: Example", "userPassword: carolpw");
        directory.startListening();

        Properties conf = TestServer.config();
        conf.setProperty("iim.policy.modules", "iim_ldap");
        conf.setProperty("iim_ldap.host", "localhost:" + directory.getListenPort());
        conf.setProperty("iim_ldap.searchbase", "dc=example,dc=com");
        TestServer.start(conf);
    }

    @AfterClass
    public static void stopDirectory() {
        directory.shutDown(true);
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
