/*
 * Each test starts a fresh in-memory directory that checks its standard schema and holds the
 * example users, runs ImportSchema, AddObjectClass or RemoveObjectClass as a separate java process
 * against it, and asserts on the exit code, the combined output and the directory's schema and
 * entries afterwards. run keeps the output of the latest run in a field, used in assertion
 * messages and overwritten by each run. Tests that touch users or remove classes import the IM
 * schema first, since the standard schema lacks the IM classes.
 */
package com.sun.im.identity.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.schema.Schema;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The directory tools run as the README does, in a JVM of their own, against a directory that
 * checks its schema: the in-memory LDAP server with its standard schema and the example users,
 * on loopback.
 */
public class SchemaToolsTest {
    private InMemoryDirectoryServer directory;
    /**
     * Combined stdout and stderr of the latest run; empty until a run.
     */
    private String output;

    @Before
    public void startDirectory() throws Exception {
        // Unlike TestDirectory, no setSchema(null): the default standard schema stays, so entries
        // and schema changes are checked.
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        cfg.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        directory = new InMemoryDirectoryServer(cfg);
        // true clears the directory before the import; the path is relative to the working folder.
        directory.importFromLDIF(true, "007_util/config/example-users.ldif");
        directory.startListening();
    }

    @After
    public void stopDirectory() {
        directory.shutDown(true);
    }

    /** Runs the tool with the directory's address and the manager's password before the arguments. */
    private int run(Class<?> tool, String password, String... args) throws Exception {
        // Host, port, bind DN and password come before the test's own arguments.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), tool.getName(), "-h", "localhost",
                "-p", String.valueOf(directory.getListenPort()), "-D", "cn=Directory Manager", "-w", password));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        output = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    private int importSchema() throws Exception {
        return run(ImportSchema.class, "secret", "-f", "007_util/config/im-schema.ldif", "-v");
    }

    @Test
    public void importSchemaAddsTheSchemaThenFindsItUpToDate() throws Exception {
        // a dry run (-n) tells what it would add and changes nothing
        assertEquals(output, 0, run(ImportSchema.class, "secret", "-f", "007_util/config/im-schema.ldif", "-n", "-v"));
        assertTrue(output, output.contains("Object Class sunIMUser added"));
        // The dry run left the schema without sunIMUser.
        assertNull(directory.getSchema().getObjectClass("sunIMUser"));
        assertEquals(output, 0, importSchema());
        Schema schema = directory.getSchema();
        assertNotNull(schema.getObjectClass("sunIMUser"));
        assertNotNull(schema.getAttributeType("sunIMUserRoster"));
        assertTrue(output, output.contains("Object Class sunPresenceUser added"));
        // A second real import finds everything present and still exits with 0.
        assertEquals(output, 0, importSchema());
        assertTrue(output, output.contains("Attribute sunIMUserRoster is already up to date"));
        assertTrue(output, output.contains("Object Class sunIMUser is already up to date"));
        assertFalse(output, output.contains("added"));
    }

    @Test
    public void addObjectClassGivesTheUsersTheClasses() throws Exception {
        // The classes must be in the schema before the checking directory accepts them on entries.
        importSchema();
        assertEquals(output, 0, run(AddObjectClass.class, "secret", "-b", "dc=example,dc=com",
                "-O", "sunIMUser", "-O", "sunPresenceUser", "-f", "(objectclass=inetOrgPerson)"));
        for (String uid : new String[] { "alice", "bob" }) {
            String dn = "uid=" + uid + ",ou=People,dc=example,dc=com";
            assertTrue(uid, directory.getEntry(dn).hasObjectClass("sunIMUser"));
            assertTrue(uid, directory.getEntry(dn).hasObjectClass("sunPresenceUser"));
        }
        // The filter matches only inetOrgPerson entries, so the organizational unit is left as it
        // was.
        assertFalse(directory.getEntry("ou=People,dc=example,dc=com").hasObjectClass("sunIMUser"));
    }

    @Test
    public void removeObjectClassDropsTheClassAndWithDashAItsAttributes() throws Exception {
        importSchema();
        // Without -a the class goes but its attributes stay.
        assertEquals(output, 0, run(RemoveObjectClass.class, "secret", "-O", "sunIMNews"));
        assertNull(directory.getSchema().getObjectClass("sunIMNews"));
        assertNotNull(directory.getSchema().getAttributeType("sunIMNewsAffiliations"));
        // With -a the attributes of the class go too, while other classes' attributes, such as
        // sunIMUserRoster, remain.
        assertEquals(output, 0, run(RemoveObjectClass.class, "secret", "-O", "sunPresenceUser", "-a"));
        assertNull(directory.getSchema().getObjectClass("sunPresenceUser"));
        assertNull(directory.getSchema().getAttributeType("sunPresenceUserPrivacy"));
        assertNotNull(directory.getSchema().getAttributeType("sunIMUserRoster"));
    }

    @Test
    public void aMissingArgumentOrAWrongPasswordFails() throws Exception {
        // Without a filter (-f) the tool prints its usage and exits with 1.
        assertEquals(1, run(AddObjectClass.class, "secret", "-b", "dc=example,dc=com", "-O", "sunIMUser"));
        assertTrue(output, output.contains("Usage: AddObjectClass"));
        // Without an object class (-O) it fails the same way.
        assertEquals(1, run(RemoveObjectClass.class, "secret", "-a"));
        assertTrue(output, output.contains("Usage: RemoveObjectClass"));
        // A wrong bind password gives exit code 1, and the schema stays without sunIMUser.
        assertEquals(1, run(ImportSchema.class, "wrong", "-f", "007_util/config/im-schema.ldif"));
        assertNull(directory.getSchema().getObjectClass("sunIMUser"));
    }
}
