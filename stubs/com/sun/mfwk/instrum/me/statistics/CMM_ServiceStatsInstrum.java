// Stand-in for the monitoring framework: the statistics of a service, which its transactions
// (MfTransactionInstrum) count in.
package com.sun.mfwk.instrum.me.statistics;

public interface CMM_ServiceStatsInstrum {
    /** Adds one to the named counter. */
    void count(String counter);
}
