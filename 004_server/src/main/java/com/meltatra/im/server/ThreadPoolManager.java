package com.meltatra.im.server;

import com.sun.im.service.util.Worker;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The threads the server shares: the worker pool for inbound jobs and a timer for jobs that
 * run again and again.
 */
class ThreadPoolManager {

    private static Timer _timer = new Timer("ThreadPoolManager", true);

    static Worker getWorker() {
        return NMS.get().getInWorker();
    }

    static void schedule(TimerTask task, long delay) {
        _timer.schedule(task, delay);
    }

    static void schedule(TimerTask task, long delay, long period) {
        _timer.schedule(task, delay, period);
    }
}
