// Stand-in for the monitoring framework: a relation between two managed elements.
package com.sun.mfwk.instrum.relations;

public interface MfRelationInstrum {
    Object getDestination();
}
