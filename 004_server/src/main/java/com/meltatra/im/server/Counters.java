package com.meltatra.im.server;

import java.util.Hashtable;

/**
 * Named counters of server activity. A counter exists once add() has named it.
 */
public final class Counters {

    public static final String CNT_SESSIONS = "sessions";
    public static final String CNT_MESSAGES = "messages";
    public static final String CNT_PRESENCE = "presence";
    public static final String CNT_CHAT_ROOMS = "chatrooms";
    public static final String CNT_CHAT_SUBSCRIPTIONS = "chatsubscriptions";

    private static final Hashtable _counters = new Hashtable();

    private Counters() {
    }

    /**
     * Creates the counter name, at zero, unless it exists already.
     */
    public static void add(String name) {
        synchronized (_counters) {
            if (!_counters.containsKey(name)) {
                _counters.put(name, new long[1]);
            }
        }
    }
}
