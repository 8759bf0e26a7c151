/*
 * Carries one logical client connection over a shared multiplexed socket, exposed both as a
 * blocking InputStream and as a ByteChannel. Incoming bytes arrive through stripHeader or
 * addBuffer and are queued as Buffer slices in a list; readers consume them through current, and
 * while a mark is set, consumed slices are kept so reset can replay them. Each queued slice wakes
 * a blocked reader and schedules the ClientSession on the manager, so the session is fed from this
 * stream. Outgoing bytes go straight to the manager tagged with the channel id. start must run
 * before data is queued, because addBuffer schedules the session it creates.
 */
package com.meltatra.im.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.Iterator;
import java.util.LinkedList;

import org.jabberstudio.jso.StreamException;

public class MultiplexChannel extends InputStream
    implements ByteChannel {
    MultiplexSocketManager msMgr;
    Integer id;
    String ip;

    NMSSocketCallback callback;

    /**
     * Big-endian length prefix of the frame being parsed, gathered one byte at a time across
     * chunks.
     */
    private int[] header = new int[4]; // 4 bytes for length
    /**
     * Payload length of the current frame, decoded from header.
     */
    int cmdlen;
    /**
     * Bytes consumed so far in the current state: header bytes while state is 0, payload bytes
     * while state is 1.
     */
    int readin;
    /**
     * 0 means stripHeader is reading a length prefix; 1 means it is copying payload.
     */
    int state;
    
    boolean _alive;
    private LinkedList buffers = new LinkedList();

    private MultiplexChannelOutputStream os;

    ClientSession session;
    
           /**
            * Copies queued bytes into dst until dst is full or the queue is empty, without
            * blocking, and may return 0.
            */
           public synchronized int read(ByteBuffer dst) throws IOException {
        int len = dst.remaining();
        int l = 0;
        while (_alive && l < len && current!=null) {
            Buffer buffer = current;
            // If the slice holds fewer bytes than dst still needs, the whole slice is taken and
            // the next slice becomes current; otherwise only the needed part is copied.
            if (buffer.len - buffer.offset < len - l) {
                dst.put(buffer.b, buffer.offset, buffer.len - buffer.offset);
                l += buffer.len - buffer.offset;
                buffer.offset = buffer.len;
                advance();
            }
            else {
                dst.put(buffer.b, buffer.offset, len - l);
                buffer.offset += len - l;
                if (buffer.offset >= buffer.len) 
                   advance();
                l = len;
                break;
            }
        } 
        if (_alive) {
          if (Log.snoop()) Log.debug("mxchnl[" + id + "] read " + l + " bytes: " + dst.toString()); 
          return l; 
        }
        else
          return l;
    }

    /**
     * Sends from the buffer's backing array, starting at its position, then moves the position
     * forward by the count the manager reports as sent.
     */
    public synchronized int write(ByteBuffer dst)
          throws IOException {
        byte[] dstBytes = dst.array();
        int len = send(dstBytes, dst.position(), dst.limit() - dst.position());
        try {
           dst.position(dst.position() + len);
        }
        catch (IllegalArgumentException iae) { // should never throw this
           Log.printStackTrace(iae);
        }
        return len; 
    }

    public boolean isOpen() {
        return _alive;
    }

    // ********************************************
    // * OutputStream
    // ********************************************
    class MultiplexChannelOutputStream extends java.io.OutputStream {
        /**
         * Closing this stream leaves the channel open; all writes go through send.
         */
        MultiplexChannel channel;

        MultiplexChannelOutputStream(MultiplexChannel channel) {
            this.channel = channel;
        }

        public void write(int c) throws IOException {
            byte[] b = new byte[1];
            b[0] = (byte) c;
            write(b, 0, 1);
        }

        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            channel.send(b, off, len);
        }

        public void close() {
        // Closing the output stream does not close the channel
        }
    }

    // ********************************************
    // * MultiplexChannel
    // ********************************************
    class Buffer {
        /**
         * Shared array the slice reads from; several slices from one stripHeader call can point
         * into the same array.
         */
        byte[] b;
        /**
         * End index within b, exclusive, not a byte count; unread bytes are len - offset.
         */
        int len;
        int offset = 0;
        /**
         * Offset saved by mark, restored by reset.
         */
        int mark = -1;
        /**
         * First index of the slice, used by reset to rewind slices after the marked one.
         */
        int start;
        

        Buffer(byte[] b, int offset, int len) {
            this.b = b;
            this.len = len;
            this.offset = offset;
            this.start = offset;
        }
    }

    public MultiplexChannel(MultiplexSocketManager msMgr, Integer id, String ip) {
        this.id = id;
        this.msMgr = msMgr;
        this.ip = ip;
        this.os = new MultiplexChannelOutputStream(this);
        Log.debug("mxchnl[" + id + "] created");
    }

    /**
     * The channel is marked alive before the session exists, so data queued from here on has a
     * session to schedule. If session.start fails, the session is disconnected on the manager's
     * worker.
     */
    public void start() throws Exception {
        _alive = true; 
        session = new ClientSession(this);
        msMgr.addRunnable(new Runnable() {
            public void run() {
                try {
                    session.start();
                    Log.debug("mxchnl[" + id + "] started");
                }
                catch (org.jabberstudio.jso.StreamException se) {
                    Log.warning("mxchnl[" + id +
                        "] failed to start - invalid data, closing the connection");
                    Log.printStackTrace(se);
                    if (session != null)
                        session.disconnected();
                }
                catch (Exception e) {
                    Log.warning("mxchnl[" + id + "] failed to start: " + e);
                    Log.printStackTrace(e);
                    if (session != null)
                        session.disconnected();
                }
            }
        });
    }

    /**
     * If the manager send fails, the channel is closed before the error is rethrown, so any later
     * send throws at once.
     */
    public int send(byte[] b, int off, int len) throws IOException {
        if (!_alive) {
            Log.debug("mxchnl[" + id + "] not sending - already closed ");
            throw new IOException("mxchnl[" + id + "] already closed.");
        } 
        else {
           if (Log.snoop()) Log.debug("mxchnl[" + id + "] sending: " +
                new String(b, off, len));
           try {
                return msMgr.send(id, b, off, len); 
           }
           catch (IOException ioe) {
               System.out.println ("Closed while sending the packet");
               close(); 
               throw ioe;
           }
        }
    }

    public InputStream getInputStream() {
        return this;
    }

    public OutputStream getOutputStream() {
        return os;
    }

    /**
     * Queues a whole chunk as payload without length framing and puts the parser into payload
     * state.
     */
    public void addBuffer(byte[] b, int len) {
        if (Log.snoop()) Log.debug("mxchnl[" + id + "] received " + len +
            " bytes: <" + new String(b) + ">");
        state=1;
        addBuffer(b, 0, len);
    }

    private Buffer current;
    private Buffer marked;

    private synchronized void addBuffer(byte[] b, int offset, int len) {
        if (Log.snoop()) Log.debug("mxchnl[" + id + "] new buffer: " +
            new String(b, offset, len));
        Buffer buffer = new Buffer(b, offset, offset + len);
        // Without a mark, current is always the head of the list, so a slice becomes current only
        // when nothing is left to read.
        if (buffers.size() == 0 || current==null)
            current = buffer;
        buffers.add(buffer);
        // Wakes a reader blocked in read while current was null.
        notify();
        msMgr.addRunnable(session);
    }

    /**
     * Clearing _alive and notifying releases a blocked reader, which then sees the channel as
     * dead.
     */
    public synchronized void close() throws IOException {
        Log.debug("mxchnl[" + id + "] closing");
        msMgr.close(id);
        _alive = false;
        notify();
    }

    /**
     * Called when the peer closes. Nulling session makes repeated calls a no-op.
     */
    public synchronized void onClose() {
        Log.debug("mxchnl[" + id + "] closed by client.");
        if (session != null) {
            _alive = false;
            session.disconnected();
            session = null;
        }
    }

    //****************************************
    //* InputStream
    //****************************************
    public synchronized int available() {
        if (buffers.size() > 0) {
            int len = 0;
            Iterator i = buffers.iterator();
            while (i.hasNext()) {
                Buffer b = (Buffer) i.next();
                len += b.len - b.offset;
            }
            return len;
        }
        return 0;
    }

    /**
     * Blocks until a byte is queued; close() wakes it, and -1 is returned once the channel is dead.
     */
    public synchronized int read() throws IOException {
        while (_alive) {
            if (current!=null) {
                int c = current.b[current.offset] & 0xFF;
                current.offset++;
                if (current.offset >= current.len) {
                    advance();
                }
                return c;
            }

            try {
                wait();
            } catch (Exception e) {
            }
        }
        return -1;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * With a mark set, slices stay in the list so reset can return to them, and current moves by
     * index. Without a mark, the head, which is current, is dropped.
     */
    private void advance() {
        if (marked != null) {
            int newIndex = buffers.indexOf(current) + 1;
            if (newIndex < buffers.size())
                current = (Buffer) buffers.get(newIndex);
            else
                current = null;
        }
        else {
            buffers.remove(0);
            if (buffers.size() > 0)
                current = (Buffer) buffers.get(0);
            else
                current = null;
        }
    }

    /**
     * Blocks only while nothing has been copied; once some bytes are copied and the queue empties,
     * it returns a short count. For example, with slices holding 3 and 5 unread bytes and len 6,
     * it takes all 3, advances, then takes 3 of the 5 and leaves offset 3 in the second slice.
     */
    public synchronized int read(byte[] b, int off, int len)
        throws IOException {
        int l = 0;

        int offset = off;

        while (_alive && l < len) {
            if (current == null) {
                if (l != 0)
                    break;
                try {
                    wait();
                } catch (Exception e) {
                }
                continue;
            }

            Buffer buffer = current;

            if (buffer.len - buffer.offset < len - l) {
                System.arraycopy(buffer.b, buffer.offset, b, offset,
                    buffer.len - buffer.offset);
                l += buffer.len - buffer.offset;
                // The destination index is recomputed from the running total, so each copy lands
                // right after the previous one.
                offset = l + off;
                buffer.offset = buffer.len;
                advance();
            }
            else {
                System.arraycopy(buffer.b, buffer.offset, b, offset,
                    len - l);
                buffer.offset += len - l;
                if (buffer.offset >= buffer.len) {
                    advance();
                }
                l = len;
                break;
            }
        }
        if (_alive) return l;
        else
            throw new IOException("Out of stream");
    }

    /**
     * Rewinds current to the marked offset and every later slice to its start, so all bytes read
     * since mark are read again. It clears the mark, so a second reset fails until mark is called
     * again.
     */
    public synchronized void reset() throws IOException {
        if (marked != null) {
            current = marked;
            current.offset = current.mark;
            for (int i = buffers.indexOf(marked) + 1; i < buffers.size(); i++) {
                Buffer later = (Buffer) buffers.get(i);
                later.offset = later.start;
            }
            marked = null;
        }
        else
            throw new IOException("reset to what?");
    }

    public synchronized long skip(long n) throws IOException {
        long skipped = 0;

        // Stops early when no unread data remains, returning less than n.
        while (_alive && skipped < n && current != null) {
            Buffer buffer = current;
            if (n - skipped >= buffer.len - buffer.offset) {
                skipped += (buffer.len - buffer.offset);
                buffer.offset = buffer.len;
                advance();
            }
            else {
                buffer.offset += (n - skipped);
                skipped = n;
            }
        }
        if (_alive) return skipped;
        else
            throw new IOException("Out of stream");
    }

    /**
     * A new mark first drops the slices fully read under the old mark, so the list again starts at
     * current. If nothing is queued, no mark is set. readlimit is not used.
     */
    public synchronized void mark(int readlimit) {
        Log.debug("mxchnl[" + id + "] mark called");
        if (marked != null) {
            Buffer b;
            while (buffers.size() > 0 && (b = (Buffer) buffers.get(0)) != current) {
                buffers.remove(0);
            }
            marked = null;
        }
        if (buffers.size() > 0) {
            current.mark = current.offset;
            marked = current;

        }
    }

    public boolean markSupported() {
        return true;
    }

    
    /**
     * Splits a raw chunk into frames, each a 4-byte big-endian length followed by that many
     * payload bytes. State persists between calls, so a prefix or payload may span chunks. For
     * example, prefix bytes 0,0,1,4 give cmdlen 260; if the chunk then holds 100 payload bytes,
     * one 100-byte slice is queued with readin 100, and the next chunk supplies the remaining 160.
     */
    public void stripHeader(byte[] b, int len) {
        
        int offset=0;
        
        while(offset < len) {
            switch(state) {
            case 0:
                // read in four bytes
                header[readin] = b[offset] & 0xFF;
                readin++;
                offset++;                   
                if(readin == 4) {
                    cmdlen = (header[0] << 24)
                    + (header[1] << 16)
                    + (header[2] << 8)
                    +  header[3];
                    // next scan data
                    state = 1;
                    readin = 0;
                    }
                break;
                
            case 1:
                    // Takes whichever is smaller: what is left of the chunk or what is left of the
                    // frame, so bytes belonging to the next frame's prefix are never queued as
                    // payload.
                    int buflen = Math.min(len - offset, cmdlen - readin);
                    // The rest of this frame in the chunk becomes one buffer. State returns to 0 only when
                    // the running payload count equals cmdlen exactly.
                    addBuffer(b, offset, buflen);
                    readin += buflen;
                    offset += buflen;
                    
                    if(readin == cmdlen) {                      
                        //restart to scan the next stream
                            state = 0;
                            readin = 0;
                    }              
                    break;
            default:                 
            }
        }
    }//end of stripHeader(bytes[], len )
}
