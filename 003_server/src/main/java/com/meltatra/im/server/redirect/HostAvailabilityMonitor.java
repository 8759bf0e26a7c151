package com.meltatra.im.server.redirect;

import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An instance of this class is a monitor (running on its own thread), that will <b>keep poking</b> at the specified host and port indifinitely until the host is live.
 *
 * <p> A new instance of this class is instantiated whenever a host status is changed from live to down. Whenever the host is live, a callback method in the registered {@link HostAvailabilityListener} will be called and this monitor will be terminated.
 *
 * <p> Registering a {@link HostAvailabilityListener} after the monitor
 * has terminated throws an {@link IllegalStateException}. */
public class HostAvailabilityMonitor implements Runnable {
    private HostInfo hostInfo = null;
    private boolean started = false;
    /**
     * Guarded by listenerList. Once it is set, no listener can be added, so run can iterate the
     * list without the lock.
     */
    private boolean moniterTerminated = false;
    private final List listenerList = new LinkedList();

    /**
     * Create a monitor for this particular node
     * @param hostInfo the node for which this monitor will be maintaining the status */
    public HostAvailabilityMonitor(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }

    /**
     * Register a interested entity of the particular host's status
     * @param listener the object that is interested in receving the callbacks listed in the interface. */
    public void addHostAvailabilityListener(HostAvailabilityListener listener) {
        // A null listener is ignored rather than rejected.
        if( null == listener) return;
        synchronized(listenerList) {
            if( moniterTerminated) throw new IllegalStateException("Monitor already terminated !");
            listenerList.add( listener);
        }
    }

    /**
     * start the monitor
     * @throws IllegalStateException if you try to start when already started. */
    synchronized public void start() {
        if( started) throw new IllegalStateException("Already started !");
        Thread th = new Thread( this);
        th.setDaemon(true);
        // Set under this method's lock before the thread runs, so a second start, even a
        // concurrent one, throws.
        started = true;
        th.start();
    }

    /**
     * This method is called by the monitor when it has a chance to poke the host. Result of poking the host is determined by the success or failure of the method.
     * <p><i> The default implementation just closes the socket. But any extension of
     * this class should override this to provide a pluggable mechanism to poke different types of nodes
     * @param sock the socket
     * @throws IOException if an IOException is thrown, the host is considered unavailable */
    protected void handleConnection(Socket sock) throws IOException {
        sock.close();
    }


    /**
     * Find if the host is alive by calling the method {@link #handleConnection}
     *
     * @return true, if the server is available , false otherwise
     */
    public boolean pingHost() {
        Socket sock = null;
        boolean alive = false;
        try {
            // A plain TCP connect. A refused connection or an IOException from handleConnection
            // both count as down.
            sock = new Socket( hostInfo.getHost(), hostInfo.getPort());
            handleConnection( sock);
            alive = true;
        } catch( IOException ioEx) {
        } finally {
            if( null != sock) {
                try {
                    // Closing again after handleConnection has already closed the socket has no
                    // effect.
                    sock.close();
                } catch( IOException ioEx) {
                }
                sock = null;
            }
        }
        return alive;
    }

    /**
     * The main method for this monitor, which pokes the host indifinitely, until the host is live.
     * */
    public void run() {
        boolean done = false;
        // Exits only after a successful ping, so listeners are always told the host is available.
        while( !done) {
            done = pingHost();
        }

        // Set before the callbacks run; any later addHostAvailabilityListener throws instead of
        // registering a listener that would never be called.
        synchronized(listenerList) {
            moniterTerminated = true;
        }

        // host available
        Iterator iter = listenerList.iterator();
        while( iter.hasNext()) {
            HostAvailabilityListener listener = (HostAvailabilityListener)iter.next();
            try {
                listener.hostAvailable(getHostInfo(), true);
            } catch( Exception ex) {
                // ignore
                ex.printStackTrace();
            }
        }
    }

    /**
     * return the host info
     * @return HostInfo the host whose availablity this monitor is poking
     */
    public HostInfo getHostInfo() {
        return hostInfo;
    }
}
