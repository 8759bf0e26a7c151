// Stand-in for the monitoring framework: the kinds of managed elements.
package com.sun.mfwk.instrum.server;

public enum MfManagedElementType {
    CMM_APPLICATION_SYSTEM, CMM_STATISTICAL_RUNTIME_OVERVIEW, CMM_SERVICE, CMM_SERVICE_STATS
}
