package com.meltatra.im.server;

/**
 * One monitored request, from start to its outcome.
 */
public interface MonitorTransaction {

    public void start();

    public void stop(boolean success);

    /**
     * Ends with a status code of the framework.
     */
    public void stop(int status);
}
