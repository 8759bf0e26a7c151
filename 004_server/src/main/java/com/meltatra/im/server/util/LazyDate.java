/*
 * Gives callers a Date that may be up to about a second old, instead of allocating one per call.
 * The first getDate call starts a daemon thread that replaces the shared value every second; until
 * it first does, getDate fills the value itself.
 */
package com.meltatra.im.server.util;

import java.util.Date;

/**
 * 
 * A lazy approximation of the current system date, refreshed about once a
 * second by a daemon thread.
 *
 */
public abstract class LazyDate {
    private static Date d;
    private static Thread t;

    public static Date getDate() {
        if (t == null) {
            t = new Thread(new Runnable() {
                public void run() {
                    if (Thread.currentThread() != t) {
                        return;
                    }
                    while(true) try {
                        Thread.sleep(1000L);
                        d = new Date();
                    } catch (Exception e)  {
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }
        if (d == null) {
            d = new Date();
        }
        return d;
    }

    public static long getTime() {
        return getDate().getTime();
    }
}
