package com.meltatra.im.server;

/**
 * Starts monitored transactions of one request kind.
 */
public interface MonitorTransactionFactory {

    public MonitorTransaction startTransaction();
}
