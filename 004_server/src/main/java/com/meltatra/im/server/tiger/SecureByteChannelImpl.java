/*
 * Keeps three buffers that live across calls: encrypted bytes read but not yet unwrapped,
 * plaintext unwrapped but not yet handed out, and records wrapped but not yet written. startTLS
 * sets up the engine and its buffers, and from then on read() and write() go through the engine.
 * read() serves any plaintext it already holds first; otherwise it runs the engine's handshake
 * steps, unwraps, and reads more from the channel beneath when the engine asks for it. write() and
 * close() go through wrap(), which sends each record in full. Reads and writes take separate
 * locks, and the handshake outcome is reported at most once.
 */
package com.meltatra.im.server.tiger;

import com.meltatra.im.server.util.SecureByteChannel;
import com.meltatra.im.server.util.SecureByteChannelListener;
import com.sun.im.service.util.Worker;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

/**
 * A byte channel that carries data in the clear until startTLS, and through TLS (the JDK's
 * SSLEngine, server side) after it. The handshake advances as read() is called: what the engine
 * has to send is written at once, and the end of the handshake is reported to the listener on
 * the worker. A read never waits longer than one of the channel beneath.
 */
public class SecureByteChannelImpl implements SecureByteChannel {

    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final ByteChannel _channel;
    private final SSLContext _context;
    private final Worker _worker;
    /**
     * Read without a lock by read(), write() and usingTLS(). Because it is volatile and assigned
     * last in startTLS, a thread that sees it non-null also sees the buffers and listener.
     */
    private volatile SSLEngine _engine;
    private SecureByteChannelListener _listener;
    /**
     * Set by startTLS and cleared by the first finished() or failed(), so the listener hears only
     * one outcome.
     */
    private boolean _handshaking;
    // received and not unwrapped yet, unwrapped and not read yet, wrapped and not written yet
    private ByteBuffer _netIn, _appIn, _netOut;
    private final Object _readLock = new Object();
    private final Object _writeLock = new Object();

    public SecureByteChannelImpl(ByteChannel channel, SSLContext context, Worker worker) {
        _channel = channel;
        _context = context;
        _worker = worker;
    }

    /**
     * Writes buffer (the answer that lets the peer begin) in the clear and switches to TLS; the
     * peer starts the handshake. False when the channel is already secure or TLS can't start.
     */
    public boolean startTLS(ByteBuffer buffer, SecureByteChannelListener listener) {
        // A second startTLS, or a channel made without a context, is refused and leaves the
        // channel as it is.
        if (_engine != null || _context == null) {
            return false;
        }
        try {
            SSLEngine engine = _context.createSSLEngine();
            engine.setUseClientMode(false);
            engine.beginHandshake();
            _netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
            _appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
            _netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
            _listener = listener;
            _handshaking = true;
            // The clear-text answer is written while _engine is still null, so write() keeps going
            // straight to the channel until it is out.
            if (buffer != null) {
                writeFully(buffer);
            }
            _engine = engine;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean usingTLS() {
        return _engine != null;
    }

    public int read(ByteBuffer dst) throws IOException {
        SSLEngine engine = _engine;
        if (engine == null) {
            return _channel.read(dst);
        }
        synchronized (_readLock) {
            while (true) {
                // _appIn stays in write mode, so its position is the count of unread plaintext.
                // With 10 bytes held and dst room for 4: flip, n = 4, copy 4, set position to 4,
                // and compact leaves 6 bytes with position 6.
                if (_appIn.position() > 0) {
                    _appIn.flip();
                    int n = Math.min(dst.remaining(), _appIn.remaining());
                    // The bounded duplicate copies only n bytes, because dst.put of the whole
                    // buffer would overflow a smaller dst.
                    ByteBuffer part = _appIn.duplicate();
                    part.limit(part.position() + n);
                    dst.put(part);
                    _appIn.position(_appIn.position() + n);
                    _appIn.compact();
                    return n;
                }
                HandshakeStatus hs = engine.getHandshakeStatus();
                // Reports the end of a handshake that no FINISHED result passed through here.
                if (_handshaking && hs == HandshakeStatus.NOT_HANDSHAKING) {
                    finished();
                }
                if (hs == HandshakeStatus.NEED_TASK) {
                    runTasks();
                    continue;
                }
                if (hs == HandshakeStatus.NEED_WRAP) {
                    // The engine's handshake messages are written from inside read, so the
                    // handshake only moves forward while someone calls read().
                    wrap(EMPTY);
                    continue;
                }
                SSLEngineResult r;
                // Flipped only for the unwrap; the compact in finally puts it back into write mode
                // even when unwrap throws.
                _netIn.flip();
                try {
                    r = engine.unwrap(_netIn, _appIn);
                } catch (SSLException e) {
                    failed();
                    throw e;
                } finally {
                    _netIn.compact();
                }
                if (r.getHandshakeStatus() == HandshakeStatus.FINISHED) {
                    finished();
                }
                switch (r.getStatus()) {
                case BUFFER_OVERFLOW:
                    // grow keeps the unread bytes. With a capacity of 16709 and a session size of
                    // 16709, the new capacity is 33418.
                    _appIn = grow(_appIn, engine.getSession().getApplicationBufferSize());
                    break;
                case BUFFER_UNDERFLOW:
                    // An underflow with _netIn already full means one record is larger than the
                    // buffer. Only then is it grown; otherwise the code just reads more.
                    if (!_netIn.hasRemaining()) {
                        _netIn = grow(_netIn, engine.getSession().getPacketBufferSize());
                    }
                    int n = _channel.read(_netIn);
                    // End of stream counts as a handshake failure if the handshake is still
                    // running. A zero count from a non-blocking channel returns 0 without waiting.
                    if (n < 0) {
                        failed();
                    }
                    if (n <= 0) {
                        return n;
                    }
                    break;
                case CLOSED:
                    // The peer's close_notify, or an engine that is already closed, ends the
                    // stream.
                    return -1;
                default:
                    break;
                }
            }
        }
    }

    public int write(ByteBuffer src) throws IOException {
        if (_engine == null) {
            return _channel.write(src);
        }
        // Can return 0 while the handshake still needs the peer's data.
        return wrap(src);
    }

    public boolean isOpen() {
        return _channel.isOpen();
    }

    /**
     * Sends TLS's close_notify first when TLS is on.
     */
    public void close() throws IOException {
        if (_engine != null && _channel.isOpen()) {
            try {
                // closeOutbound makes the next wrap produce close_notify. A failed write is
                // ignored so that the channel still gets closed.
                _engine.closeOutbound();
                wrap(EMPTY);
            } catch (IOException e) {
                // the peer is gone
            }
        }
        _channel.close();
    }

    /**
     * Wraps src and writes the records; the count of bytes of src taken. It takes none while the
     * engine waits for the peer's handshake data, which read() brings in.
     */
    private int wrap(ByteBuffer src) throws IOException {
        synchronized (_writeLock) {
            int taken = 0;
            while (true) {
                _netOut.clear();
                SSLEngineResult r;
                try {
                    r = _engine.wrap(src, _netOut);
                } catch (SSLException e) {
                    failed();
                    throw e;
                }
                if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                    // On overflow the engine takes nothing from src, so the same wrap is retried
                    // with double the room.
                    _netOut = ByteBuffer.allocate(_netOut.capacity() * 2);
                    continue;
                }
                _netOut.flip();
                writeFully(_netOut);
                taken += r.bytesConsumed();
                if (r.getHandshakeStatus() == HandshakeStatus.FINISHED) {
                    finished();
                } else if (r.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
                    runTasks();
                }
                // Data left in src after the engine has closed can no longer be sent, so it is
                // reported as an error.
                if (r.getStatus() == SSLEngineResult.Status.CLOSED && src.hasRemaining()) {
                    throw new IOException("TLS connection closed");
                }
                // A pass that produced nothing means the engine is waiting for input, so it
                // returns what was taken so far, which may be 0.
                if (!src.hasRemaining() || r.bytesProduced() == 0) {
                    return taken;
                }
            }
        }
    }

    private void writeFully(ByteBuffer b) throws IOException {
        while (b.hasRemaining()) {
            // A non-blocking channel that takes 0 bytes is retried every millisecond. An interrupt
            // turns into InterruptedIOException.
            if (_channel.write(b) == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }
    }

    private void runTasks() {
        Runnable task;
        // Delegated tasks run inline on the reading or writing thread.
        while ((task = _engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    private static ByteBuffer grow(ByteBuffer b, int size) {
        ByteBuffer n = ByteBuffer.allocate(Math.max(size, b.capacity()) + b.capacity());
        b.flip();
        n.put(b);
        return n;
    }

    /**
     * Synchronized on the instance because the read and write paths reach it under different
     * locks. The callback runs on the worker, outside those locks.
     */
    private synchronized void finished() {
        if (_handshaking) {
            _handshaking = false;
            if (_listener != null) {
                final SecureByteChannelListener l = _listener;
                _worker.addRunnable(new Runnable() {
                    public void run() {
                        l.securityHandshakeComplete();
                    }
                });
            }
        }
    }

    private synchronized void failed() {
        // Once the handshake has finished, later errors are not reported to the listener.
        if (_handshaking) {
            _handshaking = false;
            if (_listener != null) {
                final SecureByteChannelListener l = _listener;
                _worker.addRunnable(new Runnable() {
                    public void run() {
                        l.securityHandshakeFailed();
                    }
                });
            }
        }
    }
}
