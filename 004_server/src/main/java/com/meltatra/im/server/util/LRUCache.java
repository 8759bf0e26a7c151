package com.meltatra.im.server.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a fixed number of entries and drops the least recently used one to
 * make room. get, put and clear lock on the cache itself, so callers that group several calls
 * can lock on it too.
 */
public class LRUCache extends LinkedHashMap {

    private static final int MAX_SIZE = 128;

    public LRUCache() {
        super(16, 0.75f, true);
    }

    public synchronized Object get(Object key) {
        return super.get(key);
    }

    public synchronized Object put(Object key, Object value) {
        return super.put(key, value);
    }

    public synchronized void clear() {
        super.clear();
    }

    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > MAX_SIZE;
    }
}
