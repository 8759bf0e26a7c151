/*
 * Demultiplexes many client sessions carried over one blocking socket channel. A dedicated reader
 * thread decodes framed commands (hello, open, close, data, bye) and routes each to a
 * MultiplexChannel, which it keeps in a slot array indexed by channel id modulo the array length.
 * Outbound frames from send, close, sendHello and sendBye go through one shared direct buffer
 * under the manager's monitor. A timer task runs each minute and closes unauthenticated sessions
 * past the setup timeout and tickles idle ones, while a one-shot task pushes the presence of
 * available sessions to a newly joined peer. When the read loop ends, the manager sends BYE,
 * closes the socket, notifies every remaining channel and hands itself back to its parent
 * listener.
 */
package com.meltatra.im.server;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.TimerTask;

import com.sun.im.service.util.Worker;

/**
 * Each instance owns one accepted socket channel and the reader thread started in its constructor,
 * and is returned to the parent through close(this) once that thread finishes.
 */
class MultiplexSocketManager extends ServerSocketListener implements Runnable {
    /**
     * Command bytes that open every frame in both directions; any other byte read at a frame start
     * ends the connection.
     */
    private static final byte CMD_NEW = 1;
    private static final byte CMD_CLOSE = 2;
    private static final byte CMD_DATA = 3;
    private static final byte CMD_HELLO = 4;
    private static final byte CMD_BYE = 5;
    
    private SocketChannel socketChannel;
    private InStream is;
    /**
     * Read buffer wrapped by InStream; its capacity also caps the first array that readPayload
     * allocates.
     */
    private ByteBuffer in = ByteBuffer.allocateDirect(32768); /* TODO: move to some config*/
    private OutStream os;
    /**
     * Write buffer wrapped by OutStream; a frame larger than its capacity leaves in several socket
     * writes.
     */
    private ByteBuffer out = ByteBuffer.allocateDirect(32768); /* TODO: move to some config*/
    /**
     * Slot table that stays null until a HELLO is read, so NEW, CLOSE or DATA arriving earlier is
     * treated as a fatal read error. Its length is _maxChannels + 2, and a channel id lives at
     * slot id % length, so two live ids that differ by a multiple of the length share a slot.
     */
    private MultiplexChannel[] channels = null;    
    /**
     * Starts at the configured cap; a protocol 4+ HELLO may lower it to the peer's announced
     * maximum but never raises it above the cap.
     */
    private int _maxChannels = _configuredMaxChannels;
    private static int _configuredMaxChannels = 5000;
    /**
     * Both are set from the peer's HELLO; majorVersion picks the layout of incoming NEW, CLOSE and
     * HELLO frames, and both are echoed back in our own HELLO.
     */
    private int minorVersion;
    private int majorVersion;    
    private MultiplexSocketListener parent;

    /**
     * Pool worker obtained once per manager; addRunnable queues the task, and the count it returns
     * is only logged.
     */
    Worker _worker = ThreadPoolManager.getWorker();
    
    protected void addRunnable(Runnable r) {
        int n = _worker.addRunnable(r);
        if (Log.dbgon()) {
            Log.debug("MultiplexManager#" + hashCode() + " addRunnable: " + n);
        }
    }
    
    /**
     * Payload bytes handed to channels and not yet reported consumed: the reader adds each DATA
     * length, bytesConsumed subtracts, and the loop logs a warning while the total is above
     * 500000.
     */
    private volatile long _bufferedBytes = 0;

    /**
     * Called with the number of bytes a channel has processed, lowering the buffered total.
     */
    protected void bytesConsumed(long l) {
        _bufferedBytes -= l; 
    }
    
    private static byte[] tic;

    static {
        ServerConfig sc = ServerConfig.getServerConfig();
        _configuredMaxChannels = sc.getIntegerConfigValue("iim_mux.maxsessions", 5000);
        tic = new byte[]{32, 32};
    }

    /**
     * Reads exactly len bytes, starting with an array no larger than the input buffer and doubling
     * it, capped at len, each time it fills, so a large announced length is not allocated up
     * front. Example: len 100000 with capacity 32768 grows 32768, then 65536, then 100000. End of
     * stream surfaces as EOFException from InStream.read; for len 0 the loop is skipped and an
     * empty array is returned.
     */
    private byte[] readPayload(int len) throws IOException {
        byte[] ba = new byte[Math.min(len, in.capacity())];
        int read = 0;
        while (read < len) {
            if (read == ba.length) {
                ba = Arrays.copyOf(ba, (int)Math.min((long)len, 2L * ba.length));
            }
            // InStream.read returns at most what the buffer holds after a single fill, so several
            // calls may be needed per array.
            read += is.read(ba, read, ba.length - read);
        }
        return ba;
    }
    
    protected Socket socket() {
        return socketChannel.socket();
    }
    
    /**
     * Stores the access point, socket and parent, wraps the buffers in streams, starts the reader
     * thread and schedules the activity check. The streams reject a non-blocking channel; that
     * failure is only logged, and then no reader thread starts and no check is scheduled.
     */
    protected MultiplexSocketManager(SocketChannel  socketChannel, NetworkAccessPoint nap,MultiplexSocketListener parent) throws Exception {
        this._nap = nap; 
        this.socketChannel = socketChannel;
        this.parent = parent;
        initialize();
        _nap.initSocket(socketChannel);
        if (!socketChannel.isBlocking()) {
            Log.warning("Non blocking socket in MultiplexSocketManager - could result in errors");
        }
        try {
            this.is = new InStream(in, socketChannel);  
            this.in.limit(0); /* so the first read triggers a fill of the input buffer */
            this.os = new OutStream(out, socketChannel);
            Thread t = new Thread(this);
            t.start();            
            
            // First activity check after one minute, then every 60000 ms.
            ThreadPoolManager.schedule(new TickleTask(), 1000*60, 1000*60);

        } catch (Exception e) {
            Log.error("Cannot open multiplex socket streams");
        }
    }
    
    public void start() {
        /* Not used for this socket listener */
        assert false;
    }
    
    /**
     * Frames len bytes as DATA (command byte, channel id, length, payload) and flushes at once.
     * The id must match the channel now in its slot; an empty slot or one holding another id
     * raises IOException, as does a manager whose reader has already nulled the socket. Returns
     * len because the whole payload is written before returning.
     */
    public int send(int id, byte[] b, int offset, int len) throws IOException {
        if (socketChannel == null) {
            Log.debug("MultiplexManager#" + hashCode() + " is closed - cannot write");
            throw new IOException("Multiplexor connection closed.");
        }
        
        // Same slot formula as the reader: with 5000 channels the table has 5002 slots, and id
        // 5003 maps to slot 1.
        int index = id % (_maxChannels + 2);
        MultiplexChannel session = channels[index];
        if ((session == null) || (session.id != id)) {
            Log.info("MultiplexManager#" + hashCode() + " Sending to a non existant multiplex channel " + id);
            throw new IOException("No such channel: " + id);
        }
        
        // Locking the manager keeps header and payload of one frame contiguous while other threads
        // write their own frames.
        synchronized(this) {
            os.writeByte(CMD_DATA);
            os.writeInt(id);
            os.writeInt(len);
            os.write(b, offset, len);  
            os.flush(); 
        }
        return len;
    }
    
    /**
     * Objects that are not MultiplexChannel instances are ignored.
     */
    public void closeChannel(Object o) {
        if (o instanceof MultiplexChannel) {
            close((MultiplexChannel)o);
        }
        
    }
    
    /**
     * Sends a CLOSE frame (command byte and id) without touching the slot table; write errors are
     * logged, not thrown, and nothing is sent once the socket is gone.
     */
    public void close(int id) {
        try {
            if (socketChannel != null) {
                synchronized(this) {
                    os.writeByte(CMD_CLOSE);
                    os.writeInt(id);
                    os.flush();                
                }
            }                    
        } catch (Exception e) {
            Log.error("MultiplexManager#" + hashCode() + " error closing channel " + id + " : " + e.toString());
        }
        if (Log.dbgon()) {
            Log.debug("MultiplexManager#" + hashCode() + " channel " + id + " terminated.");
        }        
    }
    
    /**
     * Frees the slot only when it still holds this channel's id, so a stale or already-closed
     * channel neither clears a newer occupant nor sends a second CLOSE.
     */
    public void close(MultiplexChannel c) {
        int index = c.id % (_maxChannels + 2);
        MultiplexChannel channel = channels[index];
        if ((channel != null) && (channel.id == c.id)) {
            channels[index] = null;
            close(c.id);
        }
    }
    
    /**
     * Echoes the peer's version numbers, adding a trailing zero byte when the minor version is
     * above 3. The reader calls it only for peers whose major version is 3 or lower.
     */
    public void sendHello() {
        try {
            if (socketChannel != null) {
                synchronized(this) {
                    os.writeByte(CMD_HELLO);
                    os.writeByte((byte)majorVersion);
                    os.writeByte((byte)minorVersion);
                    if (minorVersion > 3)
                        os.writeByte((byte)0); // No tokens for now 
                    os.flush();                
                }
            }            
        } catch (Exception e) {
            Log.error("MultiplexManager#" + hashCode() + " error sending HELLO: " + e.toString());
        }        
    }
    
    /**
     * BYE is a one-byte frame; errors are logged and otherwise ignored.
     */
    public void sendBye() {
        try {
            if (socketChannel != null) {
                synchronized(this) {
                    os.writeByte(CMD_BYE);
                    os.flush();                
                }                
            }
        } catch (Exception e) {
            Log.error("MultiplexManager#" + hashCode() + " error sending BYE");
        }        
    }
    
    /**
     * Handles one frame per iteration until the server stops, a command read fails, BYE arrives or
     * a malformed frame sets error. A break inside a case leaves only the switch, so the error
     * flag is what ends the loop there.
     */
    public void run() {
        
        boolean error = false;
        while (NMS.get().isRunning() && !error) {
            // Buffered bytes show how far channels lag behind the socket; the threshold decides
            // between a warning and a debug line.
            if (_bufferedBytes > 500000) {
                Log.warning("MultiplexManager#" + hashCode() + " buffered bytes: " + _bufferedBytes);
            } else {
                if (Log.dbgon()) {
                    Log.debug("MultiplexManager#" + hashCode() + " buffered bytes: " + _bufferedBytes);
                }
            }
            byte cmd;
            try {
                // Any failure here, end of stream included, leaves the loop directly and goes to
                // teardown.
                cmd = is.readByte();                
            } catch (Exception e) {
                Log.error("MultiplexManager#" + hashCode() + " read error " + e);
                break;
            }
            switch(cmd) {
                case CMD_NEW:
                    int id;
                    InetAddress clientAddress = null;
                    try {
                        // Protocol 3 and below: NEW carries the id followed by a 4-byte IPv4
                        // address.
                        if (majorVersion <= 3) {
                            id = is.readInt();
                            byte b[] = new byte[4];
                           
                            is.readBytes(b,0,4); //TODO opt needed. 
                            clientAddress = InetAddress.getByAddress(b);

                        } else {
                            int len;
                            byte protVersion = is.readByte();
                            int len0 = is.readByte();
                            int len1 = is.readByte();
                            // Two bytes combine high byte first: bytes 0 and 20 give 20, leaving
                            // 16 bytes after the id, which with version byte 6 become an IPv6
                            // address.
                            len = (len0 << 8) + len1;
                            if (Log.dbgon()) {
                                Log.debug("MultiplexManager#" + hashCode() + " OPEN Payload len=" + len);
                            }
                            id = is.readInt();
                            len = len - 4;
                            byte b[] = new byte[len];
                            is.readBytes(b,0,len);
                            if ((protVersion == 4) && (len >= 4))
                                clientAddress = InetAddress.getByAddress(Arrays.copyOf(b, 4));
                            else if ((protVersion == 6) && (len >= 16))
                                clientAddress = InetAddress.getByAddress(Arrays.copyOf(b, 16));
                            else
                                clientAddress = null;
                        }
                        // A negative id, or a NEW before any HELLO, is fatal for the whole
                        // connection.
                        if ((id < 0) || (channels == null)) throw new IOException("Invalid channel id: " + id);
                    } catch (Exception e) {
                        error = true;
                        Log.error("MultiplexManager#" + hashCode() + " Error reading NEW: " + e);
                        // This break leaves only the switch; the error flag stops the loop.
                        break;                        
                    }
                    
                    int index = id % (_maxChannels + 2);
                    if (index < channels.length) {
                        MultiplexChannel s = channels[index];
                        // Free slot: a channel is created there with the peer's client address,
                        // which may be null. If creation throws, the slot stays empty and the
                        // connection keeps running.
                        if (s == null) {
                            try {
                                MultiplexChannel ms = new MultiplexChannel(this, id, clientAddress);
                                channels[index] = ms;
                                if (Log.dbgon()) {
                                    Log.debug("MultiplexManager#" + hashCode() + " New channel " + id + " client address:" + clientAddress);
                                }
                            } catch (Exception e) {
                                Log.printStackTrace(e);
                                channels[index] = null;
                                Log.error("MultiplexManager#" + hashCode() + " Error creating new channel: " + e);
                            }
                        } else {
                            // Occupied slot, whether by the same id or a different id mapping to
                            // it: the existing channel is closed locally and a CLOSE goes out for
                            // the new id. No channel is created for the new id, and this code does
                            // not clear the slot itself.
                            Log.error("MultiplexManager#" + hashCode() + " duplicate channel id " + id + " isopen=" + s.isOpen());
                            try {
                                s.onClose();
                            } catch (Exception e) {
                                Log.printStackTrace(e);
                                if (Log.dbgon()) {
                                    Log.debug("MultiplexManager#" + hashCode() + " Error received onClose " + e);
                                }
                            }
                            close(id);
                        }
                    } else {
                        Log.error("MultiplexManager#" + hashCode() + " channel id out of bounds: " + id);
                    }
                    break;
                
                case CMD_CLOSE:
                    
                    try {
                        int length = 4; // To bypass payload len (reserved) for Close in Protocol 4.
                        // Protocol 4+ prefixes the id with a version byte and two length bytes;
                        // the length counts the id, so bytes beyond 4 are read and dropped. For
                        // older protocols length stays 4 and nothing extra is read.
                        if (majorVersion > 3) {                           
                            byte protVersion = is.readByte();
                            
                            int len0 = is.readByte();
                            int len1 = is.readByte();
                            
                            length = (len0 << 8) + len1;
                        }

                        id = is.readInt();
                        if ((id < 0) || (channels == null)) throw new IOException("Invalid channel id: " + id);

                    
                        index = id % (_maxChannels + 2);
                        length = length - 4;
                        if (length > 0) {
                            byte b[] = new byte[length];
                            is.readBytes(b,0,length);
                             
                            
                        }                            
                    } catch (Exception e) {
                        error = true;
                        Log.error("MultiplexManager#" + hashCode() + " Read error " + e);
                        break;
                    }
                    // Only a channel whose id matches is removed and notified; a CLOSE for an
                    // unknown id is ignored without reply.
                    MultiplexChannel connection = channels[index];
                    if ((connection != null) && (connection.id == id)) {
                        channels[index] = null;
                        if (Log.dbgon()) {
                            Log.debug("MultiplexManager#" + hashCode() + " channel " + id + " closed.");
                        }
                        try {
                            connection.onClose();
                        } catch (Exception e) {
                            Log.printStackTrace(e);
                            if (Log.dbgon()) {
                                Log.debug("MultiplexManager#" + hashCode() + " Error received onClose " + e);
                            }                            
                        }
                    } else {
                        if (Log.dbgon()) {
                            Log.debug("MultiplexManager#" + hashCode() + " received CLOSE for non existant channel " + id);
                        }
                    }
                    break;
                    
                // DATA frame layout: 4-byte id, 4-byte length, payload.
                case CMD_DATA:
                        
                    try {
                        id = is.readInt();
                        if ((id < 0) || (channels == null)) throw new IOException("Invalid channel id: " + id);
                        index = id % (_maxChannels + 2);
                    } catch (Exception e) {
                        error = true;                            
                        Log.error("MultiplexManager#" + hashCode() + " Read error " + e);
                        break;
                    }
                    
                    // Reached only when the try above set index, because its catch breaks out of
                    // the switch.
                    MultiplexChannel channel = channels[index];
                    if (Log.dbgon()) {
                        Log.debug("MultiplexManager#" + hashCode() + " data received for channel " + id + " " + channel);
                    }
                        
                    try {
                        int len = is.readInt();
                        if (len < 0) {
                            throw new IOException("Invalid data length: " + len);
                        }
                        // For a live channel the payload is copied into a fresh array, passed on
                        // with its length and added to the buffered total. For an unknown id the
                        // bytes are skipped so the stream stays aligned on the next frame.
                        if ((channel != null) && (channel.id == id)) {

                            byte[] ba = readPayload(len);
                            channel.addBuffer(ba, len);
                            _bufferedBytes += len;
                        } else {
                            Log.info("MultiplexManager#" + hashCode() + " DATA received for non existant channel " + id + " - skipping " + len + " bytes.");
                            // skipBytes either skips all len bytes or throws EOFException.
                            int skipped = is.skipBytes(len);
                            Log.info("MultiplexManager#" + hashCode() + " " + skipped + "/" + len + " bytes skipped for non-existant channel " + id);
                            if (len > skipped) {
                                Log.error("MultiplexManager#" + hashCode() + " skipped less than required: " + skipped + "/");
                            }
                        }
                    } catch (Exception e) {
                        Log.printStackTrace(e);
                        Log.error("MultiplexManager#" + hashCode() + " Read error " + e);
                        error = true;
                    }
                    break;
                
                // HELLO starts with major and minor version bytes. Major 3 or lower: we answer
                // with our own HELLO and allocate the default-size table. Later versions: a length
                // byte and the peer's channel count follow; the table takes the lower of that
                // count and the cap, plus 2, e.g. 8000 against 5000 gives 5002 slots, and bytes
                // beyond the 4-byte count are dropped.
                case CMD_HELLO:
                    try {
                        majorVersion = is.readByte();
                        minorVersion = is.readByte();
                        int length = 0;
                        if (majorVersion <= 3) {
                            // answer with our own hello
                            sendHello();                                                                                      
                            channels = new MultiplexChannel[_maxChannels + 2];
                        } else {
                            length = is.readByte(); // len
                            int maxChannels = is.readInt(); // maxchan
                            if (maxChannels < 0) {
                                throw new IOException("Invalid channel count: " + maxChannels);
                            }
                            _maxChannels = Math.min(maxChannels, _configuredMaxChannels);
                            channels = new MultiplexChannel[_maxChannels + 2];
                            
                            length = length - 4;
                        }
                        
                        if (length > 0) {
                            byte b[] = new byte[length];
                            is.readBytes(b, 0, length);
                            //TODO. skip if Hello is Client role.
                            
                        }
                        Log.info("MultiplexManager#" + hashCode() + " HELLO received version=" + majorVersion + "." + minorVersion + " maxchannels=" + channels.length);
                        // Leaves the switch after a successful HELLO.
                        break;
                        
                         // TODO : check token len and number of channels.                                               
                    } catch (Exception e) {
                        error = true;
                        Log.error("MultiplexManager#" + hashCode() + " Read error " + e);
                    }
                    break;
                    
                // A peer BYE ends the loop; teardown still sends our own BYE.
                case CMD_BYE:
                    Log.notice("MultiplexManager#" + hashCode() + " closing");
                    error = true;
                    break;
                    
                default:
                    Log.error("MultiplexManager#" + hashCode() + " Unknown Command " + cmd);
                    error = true;
                    break;
            }
        }
        // sendBye runs while socketChannel is still set. Once it is nulled, send throws and close,
        // sendHello and sendBye write nothing.
        sendBye();
        try {
            socketChannel.close();
            os.close();
            is.close();
        } catch (Exception e) {}
        socketChannel = null;
        
        // Every remaining channel is notified; exceptions are swallowed so one failing channel
        // does not stop the others.
        if (channels != null) {
            for (int i=0;i<channels.length;i++) {
                if (channels[i] != null) {
                    try {
                        channels[i].onClose();
                    } catch (Exception e) {}
                }
            }
        }
        parent.close(this);
    }
    
    /**
     * Only closes the socket. A reader blocked on the channel then gets an exception, and run
     * performs the full teardown.
     */
    public void close() {
        try {
            socketChannel.close();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        
    }
    
    /**
     * Schedules a PeerUpdater to run at once on the pool.
     */
    void addNewPeer(PeerServer ps) {
        if (Log.dbgon()) {
            Log.debug("MultiplexManager#" + hashCode() + " new peer: " + ps.getPeerID());
        }
        ThreadPoolManager.schedule(new PeerUpdater(ps), 0);
    }
    
    /**
     * For each available session in the table, mirrors its distributed memberships to the new peer
     * and sends its presence. It runs on a pool thread while the reader may change slots, so each
     * slot is read once into a local.
     */
    class PeerUpdater extends TimerTask {
        private PeerServer _peer;
        
        PeerUpdater(PeerServer peer) {
            _peer = peer;
        }
        
        public void run() {
            Log.info("MultiplexManager#" + hashCode() + " updating new peer: " + _peer.getPeerID());
            int i = 0;
            if (MultiplexSocketManager.this.channels != null) {
                if (Log.dbgon()) {
                    Log.debug("MultiplexManager#" + hashCode() + " Starting activity check at.");
                }
                for (i = 0; i < MultiplexSocketManager.this.channels.length; i++) {
                    MultiplexChannel ch = MultiplexSocketManager.this.channels[i];
                    if ((ch != null) && ch.session.isAvailable()) {
                        ch.session.mirrorDistributedMemberships(_peer);
                        _peer.send(ch.session.getPresence());
                    } 
                }
            }
            Log.info("MultiplexManager#" + hashCode() + " new peer updated: " + _peer.getPeerID());
        }
        
    }
    
    /**
     * Each run does nothing once the server has stopped or the reader has cleared the socket.
     */
    class TickleTask extends TimerTask {
        public void run() {
            if (!NMS.get().isRunning() || MultiplexSocketManager.this.socketChannel == null) {
                return;
            }
            
            // The scheduled time, not the current clock, serves as now for every session in this
            // pass.
            long now = scheduledExecutionTime();
            
            // Check for inactive sessions
            if (null != MultiplexSocketManager.this.channels &&
                    (MultiplexSocketManager.this._inactivityTimeout > 0 ||
                    MultiplexSocketManager.this._setupTimeout > 0)) {
                try {
                    int i = 0;
                    if (Log.dbgon()) {
                        Log.debug("MultiplexManager#" + hashCode() + " Starting activity check at " + now);
                    }
                    for (i = 0; i < MultiplexSocketManager.this.channels.length; i++) {
                        MultiplexChannel ch = MultiplexSocketManager.this.channels[i];
                        if (ch != null) {
                            ClientSession session = ch.session;
                            if (null != session) {
                                long inactivity = now - session.getLastActivity();
                                if (Log.dbgon()) {
                                    Log.debug("session : " + session +
                                            " , " + inactivity +
                                            " , _inactivityTimeout : " + MultiplexSocketManager.this._inactivityTimeout +
                                            " , isauth ? " + session.authenticated());
                                }
                                // An unauthenticated session idle longer than the setup timeout is
                                // closed; e.g. setup 30000 ms and 45000 ms since last activity
                                // closes it. An authenticated one idle beyond the inactivity
                                // timeout is tickled instead.
                                if (inactivity > MultiplexSocketManager.this._setupTimeout && !session.authenticated()) {
                                    ch.onClose();
                                } else if (inactivity > MultiplexSocketManager.this._inactivityTimeout) {
                                    // Inactive session, have to check whether dead
                                    if (Log.dbgon()) {
                                        Log.debug("MultiplexManager#" + hashCode() + " Testing inactive connection from " + ch.session.getJID());
                                    }
                                    session.tickle(now);
                                }
                            }
                        }
                    }
                    if (Log.dbgon()) {
                        Log.debug("MultiplexManager#" + hashCode() + " Completed activity check");
                    }
                } catch (Exception e) {
                    if (Log.dbgon()) {
                        Log.debug("MultiplexManager#" + hashCode() + " Activity check was interrupted: " + e);
                    }
                    Log.printStackTrace(e);
                }
            }
        }
        
    }
    
    /**
     * Buffered writer over a blocking channel; bytes accumulate until a full buffer or an explicit
     * flush pushes them out.
     */
    class OutStream {
        
        private ByteBuffer _buf;
        private SocketChannel _soc;
        
        public OutStream(ByteBuffer buf, SocketChannel soc)
        throws IllegalArgumentException {
            
            // At least 4 bytes of capacity lets an int fit after a flush; a non-blocking channel
            // is refused.
            if(buf.capacity() < 4) {
                throw new IllegalArgumentException("Buffer capacity is too small");
            }
            
            if(!soc.isBlocking()) {
                throw new IllegalArgumentException("Socket channel is non blocking");
            }
            _buf = buf;
            _soc = soc;
        }
        
        public void writeByte(byte v) throws IOException {
            if(_buf.remaining() == 0) {
                flush();
            }
            _buf.put(v);
        }
        
        public void writeInt(int v) throws IOException {
            if(_buf.remaining() < 4) {
                flush();
            }
            _buf.putInt(v);
        }
        
        /**
         * Copies the array in chunks that fit the remaining space, flushing whenever the buffer is
         * full, so any length passes through the fixed buffer.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            
            int written = 0;
            while(written < len) {
                int remain = _buf.remaining();
                if(remain == 0) {
                    flush();
                    remain = _buf.capacity();
                }
                
                int space = (len-written) > remain ? remain : (len-written);
                _buf.put(b, off, space);
                off += space;
                written += space;
            }
        }
        
        /**
         * Flip exposes the pending bytes, the write sends them, and clear readies the buffer for
         * new data; this depends on the blocking write sending every remaining byte, because
         * nothing is kept after clear.
         */
        public void flush() throws IOException {
            
            _buf.flip();
            _soc.write(_buf);
            _buf.clear();
        }
        
        public void close()  {
        }
        
        private void ensureEnoughSpace(int size) throws IOException {
            if(_buf.remaining() < size) {
                flush();
            }
        }
    }
    
    /**
     * The buffer is kept in read mode, with position to limit holding unread bytes; fill compacts,
     * reads more from the socket and flips back.
     */
    class InStream  {
        
        private ByteBuffer _buf;
        private SocketChannel _soc;
        
        public InStream(ByteBuffer buf, SocketChannel soc)
        throws IllegalArgumentException {
            
            if(buf.capacity() < 4) {
                throw new IllegalArgumentException("Buffer capacity is too small");
            }
            
            if(!soc.isBlocking()) {
                throw new IllegalArgumentException("Socket channel is non blocking");
            }
            _buf = buf;
            _soc = soc;
        }
        
        public byte readByte() throws EOFException, IOException {
            if(_buf.remaining() == 0 && !fill()) {
                throw new EOFException();
            }
            return _buf.get();
        }
        
        /**
         * Loops on fill because one socket read may bring fewer than 4 bytes; the int is
         * big-endian, the ByteBuffer default.
         */
        public int readInt() throws EOFException, IOException {
            while(_buf.remaining() < 4) {
                if(!fill()) {
                    throw new EOFException();
                }
            }
            
            return _buf.getInt();
        }
        
        /**
         * Fills as often as needed to copy exactly len bytes; end of stream before then throws
         * EOFException.
         */
        public ByteBuffer readBytes(byte[] b, int offset, int len)
        throws EOFException, IOException {
            
            int read = 0;
            while(read < len) {
                
                int remain = _buf.remaining();
                if(remain == 0) {
                    if(!fill()) {
                        throw new EOFException();
                    }
                    remain = _buf.remaining();
                }
                
                int bytesToRead = (len-read) > remain ? remain : (len-read);
                _buf.get(b, offset, bytesToRead);
                offset += bytesToRead;
                read += bytesToRead;
            }
            return _buf;
        }
        
        /**
         * Returns at most what is buffered, filling once only when empty, so callers must loop for
         * a full count.
         */
        public int read(byte[] b,int off,int len) throws EOFException, IOException {
            int remain = _buf.remaining();
            if(remain == 0) {
                if(!fill()) {
                    throw new EOFException();
                }
                remain = _buf.remaining();
            }
            
            int req = len > remain ? remain : len;
            _buf.get(b, off, req);
            return req;
        }
        
        /**
         * Advances the position instead of copying, filling as needed; returns n or throws
         * EOFException.
         */
        public int skipBytes(int n)
        throws EOFException, IOException {
            
            int skipped = 0;
            while(skipped < n) {
                int remain = _buf.remaining();
                if(remain == 0) {
                    if(!fill()) {
                        throw new EOFException();
                    }
                    remain = _buf.remaining();
                }
                
                if((n-skipped) > remain) {
                    _buf.position(_buf.limit());
                    skipped += remain;
                } else {
                    _buf.position(_buf.position() + (n-skipped));
                    skipped = n;
                }
            }
            
            return n;
        }
        
        public void close() {
        }
        
        /**
         * compact moves unread bytes to the front before the socket read appends more; a read of
         * -1 means end of stream and gives false.
         */
        private boolean fill() throws IOException {
            
            _buf.compact();
            int read = _soc.read(_buf);
            if(read == -1) {
                return false;
            }
            _buf.flip();
            return true;
        }
        
        private boolean ensureEnoughData(int size) throws IOException {
            if(size > _buf.capacity()) {
                size = _buf.capacity();
            }
            
            while(_buf.remaining() < size) {
                if(!fill()) {
                    return false;
                }
            }
            return true;
        }
    }
}
