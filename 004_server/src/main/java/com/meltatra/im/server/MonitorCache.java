package com.meltatra.im.server;

/**
 * A monitored cache (MonitorImpl.getCache); the framework here monitors none.
 */
public interface MonitorCache {
}
