// Stand-in for the monitoring framework: the kinds of relations between managed elements.
package com.sun.mfwk.instrum.server;

public enum MfRelationType {
    CMM_ASSOCIATED_APPSYSTEM_OVERVIEW_STATISTICS, CMM_HOSTED_SERVICE, CMM_ELEMENT_STATISTICAL_DATA
}
