package com.sun.im.service.util;

import java.util.LinkedList;

/**
 * A pool of threads that run queued jobs in the order they were added. It keeps at least
 * minThreads threads, starts more up to maxThreads while jobs wait and no thread is idle, and
 * lets the extra threads end after a minute without work.
 */
public class Worker {

    private static final long IDLE_TIMEOUT = 60 * 1000L;
    private static int _count = 0;

    private final LinkedList _jobs = new LinkedList();
    private final int _min;
    private final int _max;
    private final String _name;
    private int _threads = 0;
    private int _idle = 0;
    private boolean _stopped = false;

    public Worker(int minThreads, int maxThreads) {
        _min = Math.max(0, minThreads);
        _max = Math.max(1, Math.max(minThreads, maxThreads));
        synchronized (Worker.class) {
            _name = "worker-" + (++_count);
        }
        synchronized (this) {
            for (int i = 0; i < _min; i++) startThread();
        }
    }

    /**
     * Queues r and returns the number of jobs waiting after it was added. Jobs added after
     * stop() are dropped.
     */
    public synchronized int addRunnable(Runnable r) {
        if (_stopped) return 0;
        _jobs.addLast(r);
        if (_idle == 0 && _threads < _max) {
            startThread();
        } else {
            notify();
        }
        return _jobs.size();
    }

    /**
     * True when every thread is busy and jobs are waiting.
     */
    public synchronized boolean isFull() {
        return _threads >= _max && _idle == 0 && !_jobs.isEmpty();
    }

    /**
     * The number of jobs waiting for a thread.
     */
    public synchronized int backlog() {
        return _jobs.size();
    }

    /**
     * Drops the waiting jobs; the threads end once their current job returns.
     */
    public synchronized void stop() {
        _stopped = true;
        _jobs.clear();
        notifyAll();
    }

    private void startThread() {
        _threads++;
        Thread t = new Thread(new Runnable() {
            public void run() {
                loop();
            }
        }, _name + "-" + _threads);
        t.start();
    }

    private void loop() {
        while (true) {
            Runnable job;
            synchronized (this) {
                long since = System.currentTimeMillis();
                while (_jobs.isEmpty() && !_stopped) {
                    long left = IDLE_TIMEOUT - (System.currentTimeMillis() - since);
                    if (left <= 0 && _threads > _min) {
                        _threads--;
                        return;
                    }
                    _idle++;
                    try {
                        wait(Math.max(left, 1));
                    } catch (InterruptedException e) {
                        // keep waiting
                    } finally {
                        _idle--;
                    }
                    if (left <= 0) since = System.currentTimeMillis();
                }
                if (_stopped) {
                    _threads--;
                    return;
                }
                job = (Runnable) _jobs.removeFirst();
            }
            try {
                job.run();
            } catch (Throwable t) {
                // a failing job must not take its thread with it
                t.printStackTrace();
            }
        }
    }
}
