// Stand-in for the monitoring framework: the kind of a relation to create.
package com.sun.mfwk.instrum.server;

public class MfRelationInfo {
    MfRelationType type;

    public void setType(MfRelationType type) {
        this.type = type;
    }
}
