// Stand-in for the monitoring framework: its status class, which the server and the watchdog
// look for to tell whether the framework is installed. The managed-element server serves one over
// JMX as MfInstrum:type=MfStatus: its OperationalState is the application system's status.
package com.sun.mfwk.util.instrum;

public class MfStatus implements MfStatusMBean {
    private volatile int operationalState;

    public int getOperationalState() {
        return operationalState;
    }

    public void setOperationalState(int operationalState) {
        this.operationalState = operationalState;
    }
}
