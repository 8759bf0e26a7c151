/*
 * Runs the watchdog as a java process of its own for each test, handing it a configuration written
 * by TestServer and, through CLASSPATH, the class path for the services it launches, then follows
 * the pid files those services write under the instance folder. Three tests kill a started server
 * or multiplexor and wait for a new pid on the same port, and clean up the watchdog and services
 * in finally. The last one gives the services a class path naming only the temporary folder, so
 * the server cannot start, and checks that the watchdog exits after its retry limit.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The watchdog started as the README does, from the repository root: it starts the server (and
 * the multiplexor, with iim_mux.enable) with imadmin, restarts them when they stop answering, and
 * gives up after iim_wd.maxretries failures.
 */
public class WatchdogTest {
    /**
     * The test JVM's own JDK, passed on to the watchdog as JAVA_HOME.
     */
    static final String JAVA_HOME = System.getProperty("java.home");

    /**
     * serverClasspath goes only into the CLASSPATH variable, apart from the watchdog's own -cp, so
     * a test can break the server's start without breaking the watchdog.
     */
    static Process watchdog(Properties conf, String serverClasspath) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(JAVA_HOME, "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), Watchdog.class.getName(), "-c", TestServer.write(conf));
        pb.environment().put("CLASSPATH", serverClasspath);
        pb.environment().put("JAVA_HOME", JAVA_HOME);
        // Output goes to a file in the test folder, so the child never blocks on an unread pipe.
        return pb.redirectErrorStream(true).redirectOutput(new File(TestServer.dir, "watchdog.out")).start();
    }

    /** The pid of the server once it answers, when it is not the one given. */
    static long newServer(File pidFile, long old) throws Exception {
        return started(pidFile, TestServer.port, old);
    }

    /** The pid in pidFile once port answers, when it is not the one given. */
    static long started(File pidFile, int port, long old) throws Exception {
        // Up to 600 probes 100 ms apart, about a minute; the sleep sits in the update clause, so
        // the first probe is immediate.
        for (int i = 0; i < 600; i++, Thread.sleep(100)) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                // The pid is read only once the port answers; the file can still hold the killed
                // process's pid, hence the comparison with old. An empty or half-written file
                // raises NumberFormatException and is retried.
                long pid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath())).trim());
                if (pid != old) return pid;
            } catch (IOException | NumberFormatException notYet) {
                // not (re)started yet
            }
        }
        throw new AssertionError("nothing started on port " + port);
    }

    @Test
    public void restartsAServerThatWasStopped() throws Exception {
        Properties conf = TestServer.config();
        conf.setProperty("iim_wd.period", "8");
        Process watchdog = watchdog(conf, System.getProperty("java.class.path"));
        File pidFile = new File(TestServer.dir, "log/xmppd.pid");
        // Stays 0 when no restart is seen, so finally has no restarted pid to stop.
        long second = 0;
        try {
            long first = newServer(pidFile, 0);
            // get throws if the process has already gone.
            ProcessHandle server = ProcessHandle.of(first).get();
            server.destroyForcibly();
            // Waiting for the exit keeps the next probes from reaching the dying process.
            server.onExit().get();
            second = newServer(pidFile, first);
            assertNotEquals(first, second);
            try (XmppTestClient alice = TestServer.connect()) {
                // A login through the restarted server shows it serves users, not just that its
                // port is open.
                assertEquals("alice@localhost/desk", alice.login("alice", "alice", "desk"));
            }
        } finally {
            // The watchdog is stopped first so it cannot start a replacement for the server
            // stopped next.
            watchdog.destroy();
            ProcessHandle.of(second).ifPresent(ProcessHandle::destroy);
        }
    }

    /** With monitoring on, the watchdog asks the server's status over JMX (WatchdogComponentMFWK). */
    @Test
    public void withMonitoringLeavesARunningServerAloneAndRestartsAStoppedOne() throws Exception {
        Properties conf = TestServer.config();
        conf.setProperty("iim_wd.period", "10");
        conf.setProperty("iim_server.monitor.enable", "true");
        Process watchdog = watchdog(conf, System.getProperty("java.class.path"));
        File pidFile = new File(TestServer.dir, "log/xmppd.pid");
        Path log = new File(TestServer.dir, "log/iim_wd.log").toPath();
        try {
            long first = newServer(pidFile, 0);
            // Polls the watchdog log up to 300 times, 100 ms apart, leaving early once a second
            // monitoring cycle has been logged.
            for (int i = 0; i < 300 && !new String(Files.readAllBytes(log)).contains("in the last 2 cycles"); i++) {
                Thread.sleep(100);
            }
            String checked = new String(Files.readAllBytes(log));
            assertTrue(checked, checked.contains("Monitoring framework found")
                    && checked.contains("Server failed 1 times in the last 2 cycles"));
            // With old 0 this returns the current pid; equal to first, it shows the counted
            // failure did not lead to a restart.
            assertEquals(first, newServer(pidFile, 0));
            ProcessHandle server = ProcessHandle.of(first).get();
            server.destroyForcibly();
            server.onExit().get();
            newServer(pidFile, first);
        } finally {
            watchdog.destroy();
            // Waiting for the watchdog's exit means the pid read next is the last server it
            // started.
            watchdog.waitFor();
            try {
                ProcessHandle.of(Long.parseLong(new String(Files.readAllBytes(pidFile.toPath())).trim())).ifPresent(ProcessHandle::destroy);
            } catch (IOException gone) {
                // not started
            }
        }
    }

    @Test
    public void restartsAMultiplexorThatWasStopped() throws Exception {
        Properties conf = TestServer.config();
        // Clients connect here; TestServer.port is not used for logins in this test.
        int muxPort = TestServer.freePort();
        conf.setProperty("iim_wd.period", "2");
        conf.setProperty("iim_server.usemuxport", "true");
        conf.setProperty("iim_mux.serverport", "localhost:" + TestServer.freePort());
        conf.setProperty("iim_mux.listenport", "localhost:" + muxPort);
        conf.setProperty("iim_mux.enable", "true");
        Process watchdog = watchdog(conf, System.getProperty("java.class.path"));
        File muxPid = new File(TestServer.dir, "log/mux.pid");
        try {
            // The multiplexor is followed through its own pid file and port.
            long first = started(muxPid, muxPort, 0);
            ProcessHandle mux = ProcessHandle.of(first).get();
            mux.destroyForcibly();
            mux.onExit().get();
            started(muxPid, muxPort, first);
            // A login through the new multiplexor shows it reaches the server again.
            try (XmppTestClient alice = new XmppTestClient(muxPort)) {
                assertEquals("alice@localhost/mux", alice.login("alice", "alice", "mux"));
            }
        } finally {
            watchdog.destroy();
            watchdog.waitFor();
            // Both services may be running, and either pid file may be missing if its service
            // never started.
            for (String pidFile : new String[] {"log/mux.pid", "log/xmppd.pid"}) {
                try {
                    long pid = Long.parseLong(new String(Files.readAllBytes(new File(TestServer.dir, pidFile).toPath())).trim());
                    ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
                } catch (IOException gone) {
                    // not started
                }
            }
        }
    }

    @Test
    public void givesUpWhenTheServerDoesNotStart() throws Exception {
        Properties conf = TestServer.config();
        conf.setProperty("iim_wd.period", "1");
        conf.setProperty("iim_wd.maxretries", "1");
        // CLASSPATH names only the temporary folder, which holds no server classes, so each start
        // fails.
        Process watchdog = watchdog(conf, TestServer.dir.getPath());
        // waitFor returns false after 60 seconds if the watchdog keeps running, which fails the
        // test.
        assertTrue(watchdog.waitFor(60, TimeUnit.SECONDS));
        String log = new String(Files.readAllBytes(new File(TestServer.dir, "log/iim_wd.log").toPath()));
        assertTrue(log, log.contains("Failing over as watchdog restarted services 1 times"));
    }
}
