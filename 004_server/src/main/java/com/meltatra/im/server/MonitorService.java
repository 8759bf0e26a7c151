package com.meltatra.im.server;

import com.sun.mfwk.instrum.me.CMM_ServiceInstrum;
import com.sun.mfwk.instrum.me.statistics.CMM_ServiceStatsInstrum;
import com.sun.mfwk.instrum.me.statistics.MfTransactionInstrum;

/**
 * A monitored service, which makes the transactions of its requests; they are counted in the
 * service's statistics element.
 */
public class MonitorService implements MonitorTransactionFactory {

    private CMM_ServiceStatsInstrum stats;

    public MonitorService(CMM_ServiceInstrum service, CMM_ServiceStatsInstrum stats) {
        this.stats = stats;
    }

    public MonitorTransaction createTransaction() {
        return new MonitorTransactionImpl(new MfTransactionInstrum(stats));
    }

    public MonitorTransaction startTransaction() {
        MonitorTransaction t = createTransaction();
        t.start();
        return t;
    }
}
