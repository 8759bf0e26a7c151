package com.meltatra.im.server;

import java.net.InetAddress;
import java.util.Properties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * An in-memory LDAP directory on loopback (dc=example,dc=com, users below ou=People) for the
 * LDAP realm and the LDAP store. It checks no schema: the IM object classes aren't in its own.
 */
final class TestDirectory {
    static InMemoryDirectoryServer directory;

    static void start() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        cfg.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        cfg.setSchema(null);
        directory = new InMemoryDirectoryServer(cfg);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=People,dc=example,dc=com", "objectClass: organizationalUnit", "ou: People");
        directory.startListening();
    }

    static void stop() {
        directory.shutDown(true);
    }

    /** Adds an IM user whose password is password, with more attribute lines. */
    static void addUser(String uid, String password, String... more) throws Exception {
        String[] lines = { "dn: uid=" + uid + ",ou=People,dc=example,dc=com", "objectClass: top", "objectClass: person",
            "objectClass: organizationalPerson", "objectClass: inetOrgPerson", "objectClass: sunIMUser",
            "objectClass: sunPresenceUser", "uid: " + uid, "cn: " + uid, "sn: " + uid, "userPassword: " + password };
        String[] all = new String[lines.length + more.length];
        System.arraycopy(lines, 0, all, 0, lines.length);
        System.arraycopy(more, 0, all, lines.length, more.length);
        directory.add(all);
    }

    /** The values of an attribute of a user's entry, as one string. */
    static String stored(String uid, String attribute) throws Exception {
        String[] v = directory.getEntry("uid=" + uid + ",ou=People,dc=example,dc=com").getAttributeValues(attribute);
        return (v == null) ? "" : String.join("\n", v);
    }

    /** Points the server's realm at the directory and, with ldapStore, keeps user data there too. */
    static Properties configure(Properties conf, boolean ldapStore) {
        conf.setProperty("iim.policy.modules", "iim_ldap");
        conf.setProperty("iim_ldap.host", "localhost:" + directory.getListenPort());
        conf.setProperty("iim_ldap.searchbase", "dc=example,dc=com");
        conf.setProperty("iim_ldap.usergroupbinddn", "cn=Directory Manager");
        conf.setProperty("iim_ldap.usergroupbindcred", "secret");
        if (ldapStore) {
            conf.setProperty("iim.userprops.store", "ldap");
            conf.setProperty("iim_ldap.user.attributes", "sunimuserroster,sunimuserprivatesettings,sunimusernewsroster,"
                    + "sunpresenceuserprivacy,sunimuserproperties,sunimuserconferenceroster");
        }
        return conf;
    }
}
