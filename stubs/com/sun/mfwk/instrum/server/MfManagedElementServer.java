// Stand-in for the monitoring framework: the server of an application's managed elements. No
// framework runs here to publish them, so it records each element it makes, with what it is
// told (statuses, names, relations, transaction counts), in the file mfwk.properties of the
// product collection folder (the context's ProductCollectionId), rewritten on each change. The
// record starts with the instance's name, product and start time, by which the module container
// stand-in (com.sun.cacao.Container) discovers it. Started, it serves the application system's
// status (MfStatus) over JMX at the configuration's PrivateConnectorServerUrl, and writes that
// port in log/xmppd.jmx of the same folder, where the server's watchdog reads it.
package com.sun.mfwk.instrum.server;

import com.sun.cmm.cim.Distribution;
import com.sun.mfwk.instrum.me.CMM_ApplicationSystemInstrum;
import com.sun.mfwk.instrum.me.CMM_ServiceInstrum;
import com.sun.mfwk.instrum.me.statistics.CMM_ServiceStatsInstrum;
import com.sun.mfwk.instrum.me.statistics.CMM_StatisticalRuntimeOverviewInstrum;
import com.sun.cmm.cim.OperationalStatus;
import com.sun.mfwk.instrum.relations.MfRelationInstrum;
import com.sun.mfwk.util.instrum.MfStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class MfManagedElementServer {
    private final List<Element> elements = new ArrayList<>();
    private Hashtable context = new Hashtable();
    private Properties config = new Properties();
    private final MfStatus status = new MfStatus();
    private JMXConnectorServer connector;
    private File record;
    private String state = "new";
    private long started;

    MfManagedElementServer() {
    }

    public void initialize(Properties config, Hashtable context) {
        this.config = config;
        this.context = context;
        record = new File((String) context.get("ProductCollectionId"), "mfwk.properties");
        state = "initialized";
    }

    public synchronized void start() {
        state = "started";
        started = System.currentTimeMillis();
        serve(config.getProperty("PrivateConnectorServerUrl"));
        write();
    }

    private void serve(String url) {
        if (url == null) return;
        try {
            MBeanServer mbs = MBeanServerFactory.newMBeanServer();
            mbs.registerMBean(status, new ObjectName("MfInstrum:type=MfStatus"));
            // on the URL's host alone (the library listens on every address by default)
            connector = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url),
                    Collections.singletonMap("jmx.remote.server.address.wildcard", "false"), mbs);
            connector.start();
            File port = new File(record.getParentFile(), "log" + File.separator + "xmppd.jmx");
            port.getParentFile().mkdirs();
            Files.write(port.toPath(), (connector.getAddress().getPort() + "\n").getBytes(StandardCharsets.ISO_8859_1));
        } catch (Exception ex) {
            System.err.println("mfwk: cannot serve " + url + ": " + ex);
        }
    }

    public synchronized void publish() {
        state = "published";
        write();
    }

    public synchronized void stop() {
        state = "stopped";
        try {
            if (connector != null) connector.stop();
        } catch (IOException ex) {
            System.err.println("mfwk: cannot stop " + connector.getAddress() + ": " + ex);
        }
        write();
    }

    public MfManagedElementInfo makeManagedElementInfo() {
        return new MfManagedElementInfo();
    }

    public MfRelationInfo makeRelationInfo() {
        return new MfRelationInfo();
    }

    public synchronized Object createManagedElement(MfManagedElementInfo info) {
        Element e = new Element(info.name, info.type);
        e.values.put("Type", String.valueOf(info.type));
        elements.add(e);
        return e;
    }

    /** Makes an element, related to source; the record names source under the relation's kind. */
    public synchronized MfRelationInstrum createRelationToNewManagedElement(Object source, MfRelationInfo relation,
            MfManagedElementInfo info) {
        Element e = (Element) createManagedElement(info);
        e.values.put(String.valueOf(relation.type), ((Element) source).name);
        return () -> e;
    }

    private synchronized void write() {
        if (record == null) return;
        StringBuilder s = new StringBuilder("# monitoring record\nmfwk.instance=" + context.get("ProductPrefix")
                + "\nmfwk.product=" + context.get("ProductName") + "\nmfwk.started=" + started + "\nmfwk.state=" + state + "\n");
        for (Element e : elements) {
            for (Map.Entry<String, String> v : e.values.entrySet()) {
                s.append(e.name).append('.').append(v.getKey()).append('=').append(v.getValue()).append('\n');
            }
        }
        try {
            record.getParentFile().mkdirs();
            File tmp = new File(record.getPath() + ".tmp");
            Files.write(tmp.toPath(), s.toString().getBytes(StandardCharsets.ISO_8859_1));
            Files.move(tmp.toPath(), record.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            System.err.println("mfwk: cannot write " + record + ": " + ex);
        }
    }

    private class Element implements CMM_ApplicationSystemInstrum, CMM_ServiceInstrum, CMM_ServiceStatsInstrum,
            CMM_StatisticalRuntimeOverviewInstrum {
        final String name;
        final MfManagedElementType type;
        final Map<String, String> values = new LinkedHashMap<>();

        Element(String name, MfManagedElementType type) {
            this.name = name;
            this.type = type;
        }

        private void set(String key, Object value) {
            synchronized (MfManagedElementServer.this) {
                values.put(key, String.valueOf(value));
                write();
            }
        }

        public void setOperationalStatus(Set status) {
            if (type == MfManagedElementType.CMM_APPLICATION_SYSTEM) {
                MfManagedElementServer.this.status.setOperationalState(((OperationalStatus) status.iterator().next()).getValue());
            }
            set("OperationalStatus", status.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }

        public void setDistribution(Distribution distribution) {
            set("Distribution", distribution);
        }

        public void setCaption(String caption) {
            set("Caption", caption);
        }

        public void setDescription(String description) {
            set("Description", description);
        }

        public void setElementName(String elementName) {
            set("ElementName", elementName);
        }

        public void count(String counter) {
            synchronized (MfManagedElementServer.this) {
                String n = values.get(counter);
                set(counter, (n == null) ? 1 : Long.parseLong(n) + 1);
            }
        }
    }
}
