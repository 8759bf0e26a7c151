/*
 * Lets many threads read at once, but lets only one thread write, and only when no readers hold
 * the lock, using this object's monitor. Readers are kept as a list of threads, so a thread that
 * takes the read lock twice is listed twice and must release it twice.
 */
package com.meltatra.im.server.util;

import com.meltatra.im.server.Log;

import java.util.LinkedList;

public class RWLock {
    Thread rwThread = null;
    LinkedList roThreads = new LinkedList();
    

    public synchronized void getReadLock() {
        while (rwThread != null) {
            Log.debug("[RWLock:" + hashCode() + "] waiting on rwlock held by " + rwThread.getName());
            try {
                wait();
            } catch (Exception e) {
            }
        }
        roThreads.add(Thread.currentThread());
    }

    public synchronized void getWriteLock()  {
        // A thread that still holds a read lock waits here forever, because its own entry keeps
        // the reader count above zero.
        while (rwThread != null || roThreads.size()  > 0) {
            Log.debug("[RWLock:" + hashCode() + "] waiting on rw lock held by " + rwThreadName());
            try {
                wait();
            } catch (Exception e) {
            }
        }
        rwThread = Thread.currentThread();
        Log.debug("[RWLock:" + hashCode() + "] rwlock obtained by " + rwThread.getName());
    }

    public synchronized void releaseReadLock()  {
        roThreads.remove(Thread.currentThread());
        notify();
    }

    private String rwThreadName() {
        return rwThread != null?rwThread.getName():"null"; 
    }
    
    public synchronized void releaseWriteLock() {
        Log.debug("[RWLock:" + hashCode() + "] rwlock released by " + rwThreadName());
        rwThread = null;
        notifyAll();
    }

    /**
     * Releases whichever lock the caller holds: the write lock if it owns it, otherwise one of its
     * read entries. A call from a non-owner while a writer holds the lock only logs an error.
     */
    public synchronized void release() {
        if (rwThread != null) {
            if (!rwThread.equals(Thread.currentThread())) {
                // unlock from a wrong thread.
                Log.error("[RWLock] releasing lock from a different thread!");
            } else {
                Log.debug("[RWLock:" + hashCode() + "] rwlock released by " + rwThread.getName());
                rwThread = null;
            }
        } else {
            if (roThreads.size() > 0) {
                roThreads.remove(Thread.currentThread());
            }
        }
        notifyAll();
    }

    public synchronized int getRefCount() {
        return roThreads.size();
    }
}
