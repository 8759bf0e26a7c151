/*
 * Starts the server with monitoring enabled, then runs a Container from a copy of the module's
 * properties whose XMPP discovery entry points at the mfwk.properties file the server writes.
 * Through the platform MBean server it checks the order of calls the container needs: start
 * registers the product MBean, discover registers the application and its services with status OK,
 * a login updates the auth service's counter, and stop unregisters the product and the services.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.cacao.Container;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * The module container stand-in loads the XMPP module from the README's container file and
 * discovers the server, which runs with monitoring on; the module registers the server's
 * application and services, and removes them when the container stops it.
 */
public class ModuleContainerTest {
    @Test
    public void moduleRegistersTheMonitoredServer() throws Exception {
        Properties conf = TestServer.config();
        conf.setProperty("iim_server.monitor.enable", "true");
        TestServer.start(conf);

        Properties containerConf = new Properties();
        try (InputStream in = new FileInputStream("004_server/config/cacao.properties")) {
            containerConf.load(in);
        }
        // Directs discovery at the record this server writes in its own directory.
        containerConf.setProperty("discovery.XMPP", new File(TestServer.dir, "mfwk.properties").getPath());
        File file = new File(TestServer.dir, "cacao.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            containerConf.store(out, null);
        }
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName product = new ObjectName("com.sun.mfwk.cib:type=CIBProduct,name=XMPP");
        ObjectName application = new ObjectName("com.sun.mfwk.cib:type=CIBApplication,name=localhost");
        ObjectName auth = new ObjectName("com.sun.mfwk.cib:type=CIBApplicationService,application=localhost,name=auth");

        // The original configuration file is left as it is; the container reads the edited copy.
        Container container = new Container(file.getPath());
        container.start();
        assertTrue(mbs.isRegistered(product));
        // The application MBean is read only after discover, since start alone registers just the
        // product.
        container.discover();
        assertEquals("OK", mbs.getAttribute(application, "OperationalStatus"));
        try (XmppTestClient alice = TestServer.connect()) {
            alice.login("alice", "alice", "desk");
        }
        assertEquals("OK", mbs.getAttribute(auth, "OperationalStatus"));
        // Exactly one successful login so far, reported as the string 1.
        assertEquals("1", mbs.getAttribute(auth, "stats.good"));
        // Counts every service MBean registered under the CIB domain, across all applications, and
        // expects 19.
        assertEquals(19, mbs.queryNames(new ObjectName("com.sun.mfwk.cib:type=CIBApplicationService,*"), null).size());

        // Stopping the container must remove both the product and the service MBeans registered
        // through it.
        container.stop();
        assertFalse(mbs.isRegistered(product));
        assertFalse(mbs.isRegistered(auth));
    }
}
