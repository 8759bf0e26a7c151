// Stand-in for the monitoring framework: the instrumentation of a service.
package com.sun.mfwk.instrum.me;

import java.util.Set;

public interface CMM_ServiceInstrum {
    /** The statuses, of com.sun.cmm.cim.OperationalStatus. */
    void setOperationalStatus(Set status);
}
