// Stand-in for the monitoring framework: the instrumentation of an application system.
package com.sun.mfwk.instrum.me;

import com.sun.cmm.cim.Distribution;

import java.util.Set;

public interface CMM_ApplicationSystemInstrum {
    void setOperationalStatus(Set status);

    void setDistribution(Distribution distribution);

    void setCaption(String caption);

    void setDescription(String description);

    void setElementName(String name);
}
