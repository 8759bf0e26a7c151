package com.meltatra.im.server;

/**
 * Names of the monitored services.
 */
public final class MonitorElementName {

    public static final String MESSAGE_SERVICE = "message";

    private MonitorElementName() {
    }
}
