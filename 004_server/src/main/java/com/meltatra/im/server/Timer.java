package com.meltatra.im.server;

/**
 * Submits what IMPSArchive has gathered to the portal search server every
 * iim_arch.submit_timer seconds.
 */
class Timer extends Thread {

    Timer() {
        super("IMPSArchive-submit");
        setDaemon(true);
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(IMPSArchive.SUBMIT_TIMER);
            } catch (InterruptedException e) {
                return;
            }
            IMPSArchive.submitRD();
        }
    }
}
