// Stand-in for the monitoring framework: what its status class shows over JMX.
package com.sun.mfwk.util.instrum;

public interface MfStatusMBean {
    int getOperationalState();
}
