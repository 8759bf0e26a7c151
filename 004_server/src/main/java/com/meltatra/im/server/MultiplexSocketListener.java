/*
 * Accepts multiplexor connections on its own thread and keeps one MultiplexSocketManager per live
 * connection in a shared list. Managers report their end through close(manager), and each new peer
 * server is passed on to every manager. close() stops the accept loop, closes the listening socket
 * and closes each manager.
 */
package com.meltatra.im.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * The listener for multiplexor connections (iim_server.usemuxport, port iim_mux.serverport). Each
 * multiplexor that connects gets a MultiplexSocketManager, which carries the client sessions of
 * that multiplexor over its one connection.
 */
public class MultiplexSocketListener implements Runnable {

    private NetworkAccessPoint _nap;
    /**
     * A Vector, because the accept thread adds to it while managers remove themselves and other
     * threads iterate over it.
     */
    private Vector _managers = new Vector();
    /**
     * volatile so the accept thread sees the value that close() sets.
     */
    private volatile boolean _closed = false;
    private String logPrefix;

    /**
     * socket must have a channel (ServerSocketChannel.socket()).
     */
    public MultiplexSocketListener(ServerSocket socket, NMS nms) {
        _nap = new NetworkAccessPoint(socket);
        logPrefix = "[Multiplexor][" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "] ";
    }

    public void start() {
        new Thread(this, "MultiplexSocketListener").start();
    }

    public void run() {
        Log.info(logPrefix + "waiting for multiplexors");
        while (!_closed) {
            try {
                SocketChannel channel = _nap.accept();
                Log.info(logPrefix + "multiplexor connected from " + channel.socket().getInetAddress());
                // The manager gets the channel and the access point, and it is recorded before the
                // next accept.
                _managers.add(new MultiplexSocketManager(channel, _nap, this));
            } catch (ClosedChannelException e) {
                // Closing the listening socket makes the blocked accept throw a
                // ClosedChannelException, which ends the loop.
                break;
            } catch (Exception e) {
                // Other errors are logged and accepting continues.
                Log.printStackTrace(e);
                Log.error(logPrefix + "accept error: " + e);
            }
        }
    }

    /**
     * Called by a manager whose multiplexor has gone.
     */
    void close(MultiplexSocketManager manager) {
        _managers.remove(manager);
        Log.info(logPrefix + "multiplexor disconnected");
    }

    void addNewPeer(PeerServer ps) {
        // Walks a snapshot, so a manager that removes itself meanwhile does not disturb the
        // iteration.
        for (Iterator i = new ArrayList(_managers).iterator(); i.hasNext();) {
            ((MultiplexSocketManager) i.next()).addNewPeer(ps);
        }
    }

    public void close() {
        _closed = true;
        try {
            _nap.close();
        } catch (IOException e) {
            Log.printStackTrace(e);
        }
        // A snapshot is walked here as well, since each manager's close may call close(manager)
        // and remove itself from the list.
        for (Iterator i = new ArrayList(_managers).iterator(); i.hasNext();) {
            ((MultiplexSocketManager) i.next()).close();
        }
    }
}
