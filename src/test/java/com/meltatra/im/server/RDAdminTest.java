/*
 * Tests the rdadmin tool by running it as a separate process and checking its exit code and
 * printed text. Each test works from a config whose hosts file names two partition hosts, and
 * config rewrites that file before every test. The static helper rdadmin starts RDAdmin with the
 * running JVM and class path and leaves the merged output in the static field output, which the
 * next call replaces. So each test reads output right after the call it concerns. assertPartitions
 * reads export lines and checks that two pairs of users land in two different partitions.
 * RedirectTest reuses rdadmin, write, output and assertPartitions.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.im.tools.redirect.RDAdmin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/** rdadmin run as the README does, in a JVM of its own, on a database in a temporary folder. */
public class RDAdminTest {
    /**
     * Shared by every caller, including other test classes; each rdadmin call overwrites it, so it
     * only ever holds the most recent run's text.
     */
    static String output;
    private String conf;

    /** Runs rdadmin with the arguments; returns its exit code and keeps what it printed in output. */
    static int rdadmin(String... args) throws Exception {
        // The current JVM's java binary and class path are used so the child loads the same
        // RDAdmin and dependencies the test itself sees.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), RDAdmin.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout so refusal messages, such as the ones
        // unknownCommandOrMissingOptionIsRefused checks, also end up in output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Closing stdin right away means the tool sees end of input if it ever reads from it,
        // instead of waiting.
        p.getOutputStream().close();
        // All output is read to its end before waitFor, so the child cannot block on a full pipe
        // while the test waits for it to exit.
        output = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    /** Writes conf into dir as iim.conf, with two partition hosts; returns its path. */
    static String write(Properties conf, File dir) throws Exception {
        File hosts = new File(dir, "redirect.hosts");
        // Line order sets partition numbers: east is partition 0 and west is partition 1, which
        // the get -h and export -h assertions rely on.
        Files.write(hosts.toPath(), "# partition 0, 1\neast.example.com:5222\nwest.example.com:5222\n".getBytes());
        conf.setProperty("iim_server.redirect.db.hosts", hosts.getPath());
        File file = new File(dir, "iim.conf");
        try (OutputStream out = new FileOutputStream(file)) {
            conf.store(out, null);
        }
        return file.getPath();
    }

    @Before
    public void config() throws Exception {
        // Runs before every test, rewriting iim.conf in the shared TestServer.dir; mkdirs simply
        // returns false when db already exists.
        conf = write(TestServer.config(), TestServer.dir);
        new File(TestServer.dir, "db").mkdirs();
    }

    @Test
    public void putStoresThePartitionThatGetPrints() throws Exception {
        assertEquals(output, 0, rdadmin("-c", conf, "put", "-u", "alice", "-p", "1"));
        rdadmin("-c", conf, "get", "-u", "alice");
        assertTrue(output, output.contains("alice 1\n"));
        rdadmin("-c", conf, "get", "-u", "alice", "-h");
        // With -h the host of the user's partition is appended; partition 1 is the second host
        // line, west.example.com:5222.
        assertTrue(output, output.contains("alice 1 west.example.com:5222\n"));
    }

    @Test
    public void importPutsAndRemovesUsersExportWritesThemWithTheirHosts() throws Exception {
        File in = new File(TestServer.dir, "in.dat");
        // Each import line is a user and a partition number.
        Files.write(in.toPath(), "bob 0\ncarol 1\ndave 1\n".getBytes());
        assertEquals(output, 0, rdadmin("-c", conf, "import", "-f", in.getPath()));
        // A line with a user and no partition removes that user: after this import dave is gone,
        // while bob and carol stay.
        Files.write(in.toPath(), "dave\n".getBytes());
        rdadmin("-c", conf, "import", "-f", in.getPath());
        File out = new File(TestServer.dir, "out.dat");
        assertEquals(output, 0, rdadmin("-c", conf, "export", "-f", out.getPath(), "-h"));
        List<String> lines = Files.readAllLines(out.toPath());
        // Sorting makes the check independent of export order; natural order puts bob before
        // carol.
        lines.sort(null);
        assertEquals(Arrays.asList("bob 0 east.example.com:5222", "carol 1 west.example.com:5222"), lines);
    }

    @Test
    public void deleteRemovesTheUser() throws Exception {
        rdadmin("-c", conf, "put", "-u", "bob", "-p", "0");
        assertEquals(output, 0, rdadmin("-c", conf, "delete", "-u", "bob"));
        rdadmin("-c", conf, "get", "-u", "bob");
        // A deleted user is reported the same way as one never stored.
        assertTrue(output, output.contains("bob Not found"));
    }

    @Test
    public void getOfAnUnknownUserSaysNotFound() throws Exception {
        // With one user stored, the lookup runs against a database that exists; a miss still exits
        // 0 and is only reported in the text.
        rdadmin("-c", conf, "put", "-u", "alice", "-p", "0");
        assertEquals(output, 0, rdadmin("-c", conf, "get", "-u", "nobody"));
        assertTrue(output, output.contains("nobody Not found"));
    }

    @Test
    public void unknownCommandOrMissingOptionIsRefused() throws Exception {
        assertEquals(1, rdadmin("-c", conf, "frob"));
        assertTrue(output, output.contains("Unknown command specified : frob."));
        // put needs a partition as well as a user; without -p the tool exits 1.
        assertEquals(1, rdadmin("-c", conf, "put", "-u", "alice"));
        assertTrue(output, output.contains("No partition id specified."));
    }

    /** Users linked by their rosters share a partition; with room for two, two networks make two. */
    @Test
    public void generateFromTheDirectoryRosters() throws Exception {
        TestDirectory.start();
        try {
            // amy lists ben and cat lists dan, with no link between the pairs, so the rosters form
            // two separate groups of two.
            TestDirectory.addUser("amy", "x", "sunimuserroster: <query xmlns='jabber:iq:roster'><item jid='ben@localhost'/></query>");
            TestDirectory.addUser("cat", "x", "sunimuserroster: <query xmlns='jabber:iq:roster'><item jid='dan@localhost'/></query>");
            Properties props = TestDirectory.configure(TestServer.config(), true);
            props.setProperty("iim_server.redirect.db.partitionsize", "2");
            // This overwrites the same iim.conf that config writes, so the next test's config call
            // puts the plain setup back.
            String ldapConf = write(props, TestServer.dir);
            File db = new File(TestServer.dir, "generated");
            assertEquals(output, 0, rdadmin("-c", ldapConf, "generate", "-d", db.getPath()));
            File out = new File(TestServer.dir, "out.dat");
            rdadmin("-c", ldapConf, "export", "-d", db.getPath(), "-f", out.getPath());
            // Only the pairing is checked, not which partition number each pair receives.
            assertPartitions(Files.readAllLines(out.toPath()), "amy", "ben", "cat", "dan");
        } finally {
            TestDirectory.stop();
        }
    }

    /** Export lines "jid partition": a and b share one partition, c and d the other. */
    static void assertPartitions(List<String> lines, String a, String b, String c, String d) {
        // Maps each jid to its partition; a duplicated jid collapses into one entry, so the size
        // check below catches it.
        Properties p = new Properties();
        for (String line : lines) {
            // A line without a space would make f[1] throw ArrayIndexOutOfBoundsException.
            String[] f = line.split(" ");
            p.setProperty(f[0], f[1]);
        }
        assertEquals(lines.toString(), 4, p.size());
        // Export lines carry full jids, while callers pass bare user names.
        String first = p.getProperty(a + "@localhost");
        String second = p.getProperty(c + "@localhost");
        assertEquals(lines.toString(), first, p.getProperty(b + "@localhost"));
        assertEquals(lines.toString(), second, p.getProperty(d + "@localhost"));
        assertTrue(lines.toString(), !first.equals(second));
    }
}
