// Stand-in for the monitoring framework: one measured transaction of a service. Its statistics
// count it as started, then as good (status 0), aborted (1) or failed (2) when it stops. A call
// out of turn returns -1 and sets an error code.
package com.sun.mfwk.instrum.me.statistics;

public class MfTransactionInstrum {
    private static final String[] ERRORS = { "no error", "no statistics for the transaction",
        "transaction not started", "transaction already started", "unknown status" };
    private static final String[] STATUS = { "good", "aborted", "failed" };

    private final CMM_ServiceStatsInstrum stats;
    private boolean started;
    private boolean stopped;
    private int error;

    public MfTransactionInstrum(CMM_ServiceStatsInstrum stats) {
        this.stats = stats;
    }

    private int fail(int code) {
        error = code;
        return -1;
    }

    public synchronized int start() {
        if (stats == null) return fail(1);
        if (started) return fail(3);
        started = true;
        stats.count("started");
        return 0;
    }

    public synchronized int stop(int status) {
        if (stats == null) return fail(1);
        if (!started || stopped) return fail(2);
        if (status < 0 || status >= STATUS.length) return fail(4);
        stopped = true;
        stats.count(STATUS[status]);
        return 0;
    }

    public synchronized int block() {
        return (started && !stopped) ? 0 : fail(stats == null ? 1 : 2);
    }

    public synchronized int unblock() {
        return block();
    }

    public int getErrorCode() {
        return error;
    }

    public String getErrorMessage(int code) {
        return ERRORS[code];
    }
}
