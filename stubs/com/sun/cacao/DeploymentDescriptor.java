// Stand-in for the module container: the descriptor of a module, its name and class, as the
// container's file gives them (module.NAME.class=CLASS).
package com.sun.cacao;

public class DeploymentDescriptor {
    final String name;
    final String moduleClass;

    DeploymentDescriptor(String name, String moduleClass) {
        this.name = name;
        this.moduleClass = moduleClass;
    }
}
