/*
 * Read-write lock built on this object's monitor: many threads may hold read locks while no writer
 * exists, and a writer waits until there is neither a writer nor any reader. Readers are stored as
 * list entries, one per grant, so a thread that reads twice must release twice. A thread holding
 * either lock must not call getWriteLock before releasing, since the wait loop would then wait on
 * itself.
 */
package com.meltatra.im.server.util;

import com.meltatra.im.server.Log;

import java.util.LinkedList;

/**
 * The class implements a Read-Write lock
 */
public class RWLock
{
    /**
     * The single writer, or null when no write lock is held.
     */
    Thread      rwThread = null;
    /**
     * One entry per granted read lock; duplicates are allowed.
     */
    LinkedList  roThreads = new LinkedList();

    public synchronized void assertWriteLocked()
    {
        assert rwThread == Thread.currentThread() ;
    }

    public synchronized void assertLocked()
    {
        assert rwThread == Thread.currentThread() ||
            roThreads.contains(Thread.currentThread());
    }

    public synchronized void getReadLock()
    {
        while (rwThread!=null)
        {
            if (Log.dbgon()) Log.debug("[RWLock:"+this.hashCode()+"] waiting on rwlock held by "+rwThread.getName());
            try
            {
                // Interruptions are swallowed and the loop rechecks its condition, so the lock is
                // only taken once free.
                wait();
            }
            catch (Exception e){}
        }

        roThreads.add(Thread.currentThread());
        if (Log.dbgon()) Log.debug("[RWLock:"+this.hashCode()+"] rolock obtained by "+Thread.currentThread().getName());
    }

    public synchronized void getWriteLock()
    {
        while (rwThread!=null ||
                roThreads.size()>0)
        {
            if (Log.dbgon())
                if (rwThread!=null)
                    Log.debug("[RWLock:"+this.hashCode()+"] waiting on rw lock held by "+rwThread.getName());
                else
                    Log.debug("[RWLock:"+this.hashCode()+"] waiting on "+roThreads.size()+" ro locks.");
            try
            {
                wait();
            }
            catch (Exception e){}
        }
        // Reached only with no writer and no readers, making this thread the sole holder.
        rwThread = Thread.currentThread();
        if (Log.dbgon())
            Log.debug("[RWLock:"+this.hashCode()+"] rwlock obtained by "+rwThread.getName());
    }


    public synchronized void releaseReadLock()
    {
        // Removes a single entry, so one of several reads by this thread stays held.
        roThreads.remove(Thread.currentThread());
        notify();
    }

    private String rwThreadName(){
        return ((rwThread!=null) ? rwThread.getName() : "null");
    }
    public synchronized void releaseWriteLock()
    {
        if (Log.dbgon()) Log.debug("[RWLock:"+this.hashCode()+"] rwlock released by "+rwThreadName());
        rwThread = null;
        // Wakes every waiter, so all blocked readers can enter together and writers recheck.
        notifyAll();
    }

    /**
     * Releases the write lock if this thread holds it, else one of its read entries; if another
     * thread is the writer, only an error is logged and nothing changes.
     */
    public synchronized void release()
    {
        Thread curThread = Thread.currentThread();
        if (rwThread!=null)
        {
            if (!rwThread.equals(curThread))
                Log.error("[RWLock] releasing lock from a different thread!");
            else
            {
                if (Log.dbgon()) Log.debug("[RWLock:"+this.hashCode()+"] rwlock released by "+rwThread.getName());
                rwThread = null;
                notifyAll();
            }
        }
        else
        {
            if (roThreads.size()>0 && roThreads.contains(curThread))
            {
                if (Log.dbgon()) Log.debug("[RWLock:"+this.hashCode()+"] rolock released by "+curThread.getName());
                roThreads.remove(curThread);
                notify();
            }
        }
    }

    /**
     * Counts read entries, so repeated reads by one thread count separately.
     */
    public synchronized int getRefCount()
    {
        return roThreads.size();
    }

}
