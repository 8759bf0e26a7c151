package com.meltatra.im.server;

/**
 * A monitored service, which makes the transactions of its requests.
 */
public interface MonitorService {

    public MonitorTransaction createTransaction();
}
