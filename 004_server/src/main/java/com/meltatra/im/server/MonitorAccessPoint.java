package com.meltatra.im.server;

/**
 * A monitored access point (MonitorImpl.getAccessPoint); the framework here monitors none.
 */
public interface MonitorAccessPoint {
}
