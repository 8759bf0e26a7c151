// Stand-in for the module container, a host program that can't be had here:
//   java com.sun.cacao.Container CONTAINER.properties
// It makes each module its file names (module.NAME.class=CLASS) from its descriptor and starts
// it, runs the monitoring framework's discovery service, and stops the modules when it ends.
// The discovery service reads the records of the product instances that the file names
// (discovery.PRODUCT=RECORD, as written by the monitoring stand-in) every discovery.period
// seconds, and announces each published instance with a notification of type PRODUCT.
package com.sun.cacao;

import com.sun.mfwk.discovery.MfDiscoveryInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;

public class Container {
    static final String DISCOVERY = "com.sun.mfwk.mfwk_module:type=mfDiscoveryService,name=mfDiscoveryService";

    private final Properties config = new Properties();
    private final List<Module> modules = new ArrayList<>();
    private final NotificationBroadcasterSupport discovery = new NotificationBroadcasterSupport();
    private long sequence;

    public Container(String file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            config.load(in);
        }
    }

    /** Registers the discovery service, then makes and starts the modules. */
    public void start() throws Exception {
        ObjectName name = new ObjectName(DISCOVERY);
        Runnable service = this::discover;
        ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardEmitterMBean(service, Runnable.class, discovery), name);
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith("module.") && key.endsWith(".class")) {
                DeploymentDescriptor d = new DeploymentDescriptor(key.substring(7, key.length() - 6), config.getProperty(key));
                Module m = (Module) Class.forName(d.moduleClass).getConstructor(DeploymentDescriptor.class).newInstance(d);
                m.start();
                modules.add(m);
                System.out.println("module " + d.name + " started");
            }
        }
    }

    /** Announces each published instance once; the modules tell re-sends by the start time. */
    public synchronized void discover() {
        for (String key : config.stringPropertyNames()) {
            if (!key.startsWith("discovery.") || key.equals("discovery.period")) continue;
            File record = new File(config.getProperty(key));
            Properties r = new Properties();
            try (InputStream in = new FileInputStream(record)) {
                r.load(in);
            } catch (Exception e) {
                continue; // no instance yet
            }
            if (!"published".equals(r.getProperty("mfwk.state"))) continue;
            String product = key.substring(10);
            MfDiscoveryInfo info = new MfDiscoveryInfo(product, r.getProperty("mfwk.instance"), record.toURI().toString(),
                    r.getProperty("mfwk.product"), Long.parseLong(r.getProperty("mfwk.started", "-1")));
            Notification n = new Notification(product, DISCOVERY, ++sequence, "discovered " + info.getProductInstance());
            n.setUserData(info);
            discovery.sendNotification(n);
        }
    }

    /** Stops the modules, the last started first, and the discovery service. */
    public void stop() throws Exception {
        for (int i = modules.size() - 1; i >= 0; i--) {
            modules.get(i).stop();
        }
        modules.clear();
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(DISCOVERY));
    }

    public static void main(String[] args) throws Exception {
        Container container = new Container(args[0]);
        container.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                container.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        long period = Long.parseLong(container.config.getProperty("discovery.period", "10")) * 1000;
        while (true) {
            container.discover();
            Thread.sleep(period);
        }
    }
}
