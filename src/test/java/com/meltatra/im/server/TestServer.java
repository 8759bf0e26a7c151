package com.meltatra.im.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Starts the server in this JVM as the README does (NMS -c iim.conf), with the shipped
 * configuration moved to a free loopback port and a temporary data folder. Each test class
 * runs in a JVM of its own (see the pom), so each starts one server.
 */
final class TestServer {
    static int port;
    static File dir;

    /** The shipped iim.conf with the port, folders and password file made private to the test. */
    static Properties config() throws Exception {
        return config("004_server/config/iim.conf");
    }

    /** A shipped configuration file, made private to the test as config() does. */
    static Properties config(String file) throws Exception {
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            conf.load(in);
        }
        dir = Files.createTempDirectory("iim").toFile();
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        File passwd = new File(dir, "passwd");
        Files.copy(new File(conf.getProperty("iim_text.passwordfile")).toPath(), passwd.toPath());
        conf.setProperty("iim_text.passwordfile", passwd.getPath());
        conf.setProperty("iim_server.port", "localhost:" + port);
        conf.setProperty("iim.instancevardir", dir.getPath());
        return conf;
    }

    static String write(Properties conf) throws Exception {
        File file = new File(dir, "iim.conf");
        try (OutputStream out = new FileOutputStream(file)) {
            conf.store(out, null);
        }
        return file.getPath();
    }

    static void start(Properties conf) throws Exception {
        // main returns once the listeners are open
        NMS.main(new String[] { "-c", write(conf) });
    }

    /** Starts the server as a program of its own, as the README's java command does. */
    static Process startProcess(Properties conf) throws Exception {
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), NMS.class.getName(), "-c", write(conf))
                .redirectErrorStream(true).redirectOutput(new File(dir, "server.out")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return server;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        server.destroy();
        throw new AssertionError("the server did not open port " + port);
    }

    /** A free port of the loopback address. */
    static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    /**
     * Makes a self-signed key store (PKCS12, password "secret") with the JDK's keytool, as the
     * README does, and names it in conf; returns it.
     */
    static File keystore(Properties conf) throws Exception {
        File ks = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "365", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret")
                .redirectErrorStream(true).redirectOutput(new File(dir, "keytool.out")).start();
        if (keytool.waitFor() != 0) {
            throw new AssertionError("keytool failed: " + new String(Files.readAllBytes(new File(dir, "keytool.out").toPath())));
        }
        conf.setProperty("iim_server.keystore", ks.getPath());
        conf.setProperty("iim_server.keystorepassword", "secret");
        return ks;
    }

    static XmppTestClient connect() throws Exception {
        return new XmppTestClient(port);
    }
}
