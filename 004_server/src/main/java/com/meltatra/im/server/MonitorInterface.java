package com.meltatra.im.server;

/**
 * The monitoring framework as the server uses it. NMS holds none when monitoring is off; the
 * handlers then keep no transactions.
 */
public interface MonitorInterface {

    /**
     * The factory of transactions for a named request kind ("presence", "roster-get", ...).
     */
    public MonitorTransactionFactory getTransactionFactory(String name) throws Exception;

    /**
     * A monitored service (MonitorElementName).
     */
    public MonitorService getService(String name);

    public void starting();

    public void running();

    public void stopping();

    public void stopped();
}
