package com.meltatra.im.server.redirect;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is a generic class to maintain a history of key-value pairs.
 *
 *
 * On every half <code> cleanupTime </code> interval , a seperate daemon thread will
 * remove all the key - value pairs that have a timestamp older than
 * <code> cleanupTime : current_time - timestamp >= cleanupTime </code>.
 * 
 * @see #cleanupTime
 *
 *
 * All the methods in this class are thread-safe.
 */
public class HistoryList implements Runnable {
    private long cleanupTime;
    /**
     * Public so callers can make a get-then-update sequence atomic against the sweeper and other
     * callers. Entries' count field is changed by callers under this lock.
     */
    public final Object synchLock = new Object();

    private final Map enteries = new HashMap();

    /**
     * Create a HistoryList
     * @param cleanupTime {@link #cleanupTime}, <code> cleanupTime </code> should be > 0
     */
    public HistoryList(long cleanupTime) {
        // Checked before the thread is created, so no sweeper starts for a rejected value.
        if( cleanupTime  <= 0)
            throw new IllegalArgumentException("cleanupTime : " + cleanupTime + " should be > 0");
        this.cleanupTime = cleanupTime;
        // One daemon sweeper per instance. Its loop never exits, so it lives as long as the
        // process but never keeps the JVM alive.
        Thread th = new Thread(this);
        th.setDaemon(true);
        th.start();
    }

    /**
     * Find the list of all the entries whose timestamp is  <code> current_time - timestamp >= cleanupTime </code> and remove. The check is made on half the <code> cleanupTime </code> duration
     *
     */
    public void run() {
        boolean done = false;
        while( !done) {
            try {
                long startTime = System.currentTimeMillis();
                boolean sleepCheck = true;
                while( sleepCheck) {
                    // Remaining time is measured from startTime, so an interrupted sleep waits
                    // only for the rest. For example, cleanupTime 60000 gives a sweep every 30000
                    // ms. An entry therefore lasts between about 60000 and 90000 ms.
                    long timeleft = (cleanupTime/2) - (System.currentTimeMillis() - startTime);
                    if( timeleft <= 0) break;
                    try {
                        Thread.currentThread().sleep(timeleft);
                    } catch( InterruptedException iEx) {
                    }
                }

                // Held for the whole sweep, so a caller holding synchLock never sees an entry
                // vanish partway through its sequence.
                synchronized(synchLock) {
                    Iterator iter = enteries.keySet().iterator();
                    long currentTime = System.currentTimeMillis();
                    while( iter.hasNext()) {
                        Object key = iter.next();
                        HistoryListEntry value = (HistoryListEntry)enteries.get(key);
                        // Age counts from creation only. Incrementing count does not extend it;
                        // put replaces the entry, resetting the timestamp and count to 1.
                        if( (currentTime - value.timestamp) >= cleanupTime) {
                            iter.remove();
                        }
                    }
                }
            } catch( Exception ex) {
                System.err.println("Unexcepted exception : " + ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Return true, if <code> entry </code> is present in the map
     * @param entry the key of the entry
     * @return true, if the key is present in the map, false otherwise
     */
    public boolean contains(Object entry) {
        synchronized(synchLock) {
            return enteries.containsKey(entry);
        }
    }

    /**
     * Find and return the entry corresponding to the key <code> entry </code> or null if not found, in the map.
     * @param entry the key of the entry
     * @return HistoryListEntry the entry with key as <code> entry </code> or null if not found
     */
    public HistoryListEntry get(Object entry) {
        synchronized(synchLock) {
            return (HistoryListEntry)enteries.get(entry);
        }
    }

    /**
     * Remove the entry corresponding to the key <code> entry </code> from the map.
     * @param entry the key of the entry to be removed
     */
    public Object remove(Object entry) {
        synchronized(synchLock) {
            return enteries.remove( entry);
        }
    }

    /**
     * Add an entry corresponding to key <code> entry </code> in the map. If there is already an entry with the key <code> entry </code>, it is replaced.
     * @param entry the key of the entry
     * @param payload the payload of the entry to be added or <code> null </code>
     */
    public void put(Object entry, Object payload) {
        // The timestamp is taken when the entry is built here, just before it is stored.
        HistoryListEntry value = new HistoryListEntry();
        value.payload = payload;
        synchronized(synchLock) {
            enteries.put(entry, value);
        }
    }
    
    /**
     * A entry object in the history
     *
     */
    public class HistoryListEntry {
        /**
         * The timestamp of this entry
         */
        public long timestamp = System.currentTimeMillis();
        /**
         * The history count of this entry
         */
        public int count = 1;

        /*The payload of this entry */
        public Object payload;
    }
}
