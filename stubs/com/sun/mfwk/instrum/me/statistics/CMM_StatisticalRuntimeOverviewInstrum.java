// Stand-in for the monitoring framework: the runtime statistics overview of an application system.
package com.sun.mfwk.instrum.me.statistics;

public interface CMM_StatisticalRuntimeOverviewInstrum {
}
