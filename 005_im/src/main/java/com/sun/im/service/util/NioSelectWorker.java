package com.sun.im.service.util;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A selector loop for reads. Each registered channel has a handler; when the channel has input
 * the handler runs on a Worker pool, and the channel is not selected again until the handler
 * has returned. run() is the loop and is meant for a thread of its own.
 */
public class NioSelectWorker implements Runnable {

    private final Selector _selector;
    private final Worker _worker;
    private final Object _gate = new Object();
    private volatile boolean _closed = false;

    public NioSelectWorker(int minThreads, int maxThreads) throws IOException {
        _selector = Selector.open();
        _worker = new Worker(minThreads, maxThreads);
    }

    /**
     * Registers a non-blocking channel for reads; handler.run() is called whenever it has
     * input. Returns the key, for cancel().
     */
    public Object register(SocketChannel channel, Runnable handler) throws IOException {
        synchronized (_gate) {
            // the loop waits on _gate after select returns, so register does not block on it
            _selector.wakeup();
            return channel.register(_selector, SelectionKey.OP_READ, handler);
        }
    }

    /**
     * Cancels a registration, given by the key register() returned or by its channel, and
     * closes the channel.
     */
    public void cancel(Object o) {
        SelectionKey key = null;
        SelectableChannel ch = null;
        if (o instanceof SelectionKey) {
            key = (SelectionKey) o;
            ch = key.channel();
        } else if (o instanceof SelectableChannel) {
            ch = (SelectableChannel) o;
            key = ch.keyFor(_selector);
        }
        if (key != null) key.cancel();
        if (ch != null) {
            try {
                ch.close();
            } catch (IOException e) {
                // already gone
            }
        }
        _selector.wakeup();
    }

    public Object attachment(SelectionKey key) {
        return key.attachment();
    }

    public SelectableChannel getChannel(SelectionKey key) {
        return key.channel();
    }

    /**
     * A copy of the registered keys.
     */
    public Collection keys() {
        return new ArrayList(_selector.keys());
    }

    /**
     * Ends the loop and the pool, and closes every registered channel.
     */
    public void close() {
        _closed = true;
        _worker.stop();
        _selector.wakeup();
    }

    public void run() {
        try {
            while (!_closed) {
                _selector.select();
                synchronized (_gate) {
                    // lets a pending register() finish before the next select
                }
                Iterator i = _selector.selectedKeys().iterator();
                while (i.hasNext()) {
                    SelectionKey key = (SelectionKey) i.next();
                    i.remove();
                    try {
                        if (key.isValid() && key.isReadable()) {
                            // no more read events for this channel until the handler is done
                            key.interestOps(0);
                            _worker.addRunnable(new Dispatch(key));
                        }
                    } catch (CancelledKeyException e) {
                        // cancelled meanwhile
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                for (Iterator i = _selector.keys().iterator(); i.hasNext(); ) {
                    ((SelectionKey) i.next()).channel().close();
                }
                _selector.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    /**
     * Runs the handler of a key, then selects its channel for reads again.
     */
    private class Dispatch implements Runnable {
        private final SelectionKey _key;

        Dispatch(SelectionKey key) {
            _key = key;
        }

        public void run() {
            try {
                ((Runnable) _key.attachment()).run();
            } finally {
                try {
                    if (_key.isValid()) {
                        _key.interestOps(SelectionKey.OP_READ);
                        _selector.wakeup();
                    }
                } catch (CancelledKeyException e) {
                    // cancelled by the handler
                }
            }
        }
    }
}
