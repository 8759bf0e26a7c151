// Stand-in for the module container (com.sun.cacao.Container): the base of a module, which the
// container makes from its descriptor, starts and stops. Its MBeans go to the JVM's MBean server.
package com.sun.cacao;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

public abstract class Module {
    public Module(DeploymentDescriptor descriptor) {
    }

    protected abstract void start();

    protected abstract void stop();

    public MBeanServer getMbs() {
        return ManagementFactory.getPlatformMBeanServer();
    }
}
