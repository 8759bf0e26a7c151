// Stand-in for the monitoring framework: makes the MBeans of the container's information base
// (CIB) in the module's MBean server, named com.sun.mfwk.cib:type=CIBProduct,name=PRODUCT,
// type=CIBApplication,name=INSTANCE and type=CIBApplicationService,application=INSTANCE,name=S.
// The attributes of an application and its services are read, when asked for, from the
// instance's monitoring record, which the provider handler of its discovery points to: the
// record's INSTANCE.* lines, and S.* lines with the S_stats.* counters as stats.*.
package com.sun.mfwk.cib.sdk.util;

import com.sun.cacao.Module;
import com.sun.mfwk.cib.CIBApplication;
import com.sun.mfwk.cib.CIBProduct;
import com.sun.mfwk.discovery.MfDiscoveryInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class CIBMBeansFactory {
    static final String DOMAIN = "com.sun.mfwk.cib:";

    private final MBeanServer mbs;
    private final Map<String, File> providers = new HashMap<>();
    private final List<ObjectName> made = new ArrayList<>();

    public CIBMBeansFactory(Module module) {
        mbs = module.getMbs();
    }

    private Bean register(Bean bean, String name) throws Exception {
        ObjectName n = new ObjectName(DOMAIN + name);
        mbs.registerMBean(bean, n);
        made.add(n);
        return bean;
    }

    public CIBProduct createCIBProduct(String name, String version, String uuid, int objectId, String vendor)
            throws Exception {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("Name", name);
        a.put("Version", version);
        a.put("UUID", uuid);
        a.put("ObjectId", String.valueOf(objectId));
        a.put("Vendor", vendor);
        return register(new Bean(null, () -> a), "type=CIBProduct,name=" + name);
    }

    /** Removes the product with all that this factory made. */
    public void removeCIBProduct(String name) throws Exception {
        for (ObjectName n : made) {
            if (mbs.isRegistered(n)) mbs.unregisterMBean(n);
        }
        made.clear();
    }

    public void createCIBProviderHandler(MfDiscoveryInfo info) {
        providers.put(info.getProductInstance(), new File(URI.create(info.getUri())));
    }

    public CIBApplication newCIBApplication(String instance, boolean a, boolean b, boolean c) throws Exception {
        return register(new Bean(instance, () -> record(instance, instance + ".", "")), "type=CIBApplication,name=" + instance);
    }

    public void newCIBApplicationService(String service, CIBApplication application, boolean a, boolean b, boolean c)
            throws Exception {
        String instance = ((Bean) application).instance;
        register(new Bean(instance, () -> {
            Map<String, String> m = record(instance, service + ".", "");
            m.putAll(record(instance, service + "_stats.", "stats."));
            return m;
        }), "type=CIBApplicationService,application=" + instance + ",name=" + service);
    }

    /** Removes the application instance and its services. */
    public void removeCIBApplication(String instance) throws Exception {
        for (ObjectName n : new ArrayList<>(made)) {
            if (instance.equals(n.getKeyProperty("application"))
                    || ("CIBApplication".equals(n.getKeyProperty("type")) && instance.equals(n.getKeyProperty("name")))) {
                mbs.unregisterMBean(n);
                made.remove(n);
            }
        }
    }

    /** The record lines of instance that start with prefix, the prefix replaced by as. */
    private Map<String, String> record(String instance, String prefix, String as) {
        Map<String, String> m = new LinkedHashMap<>();
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(providers.get(instance))) {
            p.load(in);
        } catch (Exception e) {
            return m;
        }
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith(prefix)) m.put(as + k.substring(prefix.length()), p.getProperty(k));
        }
        return m;
    }

    /** A read-only MBean whose String attributes are given by attributes. */
    private static class Bean implements DynamicMBean, CIBProduct, CIBApplication {
        final String instance;
        final Supplier<Map<String, String>> attributes;

        Bean(String instance, Supplier<Map<String, String>> attributes) {
            this.instance = instance;
            this.attributes = attributes;
        }

        public Object getAttribute(String name) throws AttributeNotFoundException {
            String v = attributes.get().get(name);
            if (v == null) throw new AttributeNotFoundException(name);
            return v;
        }

        public AttributeList getAttributes(String[] names) {
            AttributeList l = new AttributeList();
            Map<String, String> m = attributes.get();
            for (String n : names) {
                if (m.containsKey(n)) l.add(new Attribute(n, m.get(n)));
            }
            return l;
        }

        public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
            throw new AttributeNotFoundException("read-only: " + attribute.getName());
        }

        public AttributeList setAttributes(AttributeList list) {
            return new AttributeList();
        }

        public Object invoke(String action, Object[] params, String[] signature) throws ReflectionException {
            throw new ReflectionException(new NoSuchMethodException(action));
        }

        public MBeanInfo getMBeanInfo() {
            List<MBeanAttributeInfo> a = new ArrayList<>();
            for (String n : attributes.get().keySet()) {
                a.add(new MBeanAttributeInfo(n, "java.lang.String", n, true, false, false));
            }
            return new MBeanInfo(getClass().getName(), "CIB object", a.toArray(new MBeanAttributeInfo[0]), null, null, null);
        }
    }
}
