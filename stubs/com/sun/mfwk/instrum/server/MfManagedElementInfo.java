// Stand-in for the monitoring framework: the kind and name of a managed element to create.
package com.sun.mfwk.instrum.server;

public class MfManagedElementInfo {
    MfManagedElementType type;
    String name;

    public void setType(MfManagedElementType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }
}
