/*
 * Gathers each byte stream's data into its own temporary file, then rewrites it through the
 * content converters when the stream closes. openStream registers a Batch under the stream id in
 * _batches, and processData appends each block to it. closeStream removes the batch and passes it
 * to the converters as a MessagePartImpl. processConvertedMessage then sends the result as base64
 * data packets followed by the close packet. Blocks for an id with no batch are dropped, so
 * openStream has to run before any data arrives.
 */
package com.meltatra.im.server;

import com.sun.im.provider.ByteStream;
import com.sun.im.provider.ByteStreamBlock;
import com.sun.im.provider.ByteStreamFilter;
import com.sun.im.provider.MessageConverter;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.MessagePart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.util.ByteCodec;

/**
 * Gathers the bytes of a byte stream in a temporary file, runs the content
 * converters over them when the stream is closed and sends the result on
 * as in-band data.
 */
public class BatchByteStreamFilter extends ByteStreamFilter {
    /**
     * Set in the static initializer at the end of the class, before any Batch can create its file.
     */
    static File _tmpDir;
    static ByteCodec.Base64Codec base64 = new ByteCodec.Base64Codec();
    /**
     * Looked up once when the class loads; every outgoing data packet, close and abort goes
     * through it.
     */
    private static IBBHandler ibbHandler = NMS.get().getClientPacketDispatcher().getIBBHandler();
    /**
     * Owns one temporary file per stream. fos stays open while bytes are gathered and is closed by
     * the first getInputStream, so any later append writes nothing.
     */
    class Batch {
        FileOutputStream fos;
        File f;
        Packet packet;
    
        XMPPByteStream stream;
        
        /**
         * The cast fails for any stream that is not an XMPPByteStream; openStream then logs the
         * error and registers no batch. deleteOnExit covers files that delete() never reaches.
         */
        Batch(ByteStream stream) throws IOException {
            f = File.createTempFile("bbsf", null, _tmpDir);
            f.deleteOnExit();
            fos = new FileOutputStream(f);
            this.stream = (XMPPByteStream)stream; 
        }
        
        /**
         * Counts the gathered bytes, not converted content, so MessagePartImpl.getSize keeps
         * reporting the original length after setContent.
         */
        long size() {
            return f.length();
        }
        
        void append(ByteStreamBlock block) throws IOException {
            byte[] b = block.getBytes();
            if (fos != null)
                fos.write(b, 0, b.length);
        }
        
        /**
         * Closing fos first leaves the file complete before it is read; each call opens a fresh
         * stream from the first byte.
         */
        InputStream getInputStream() throws IOException {
            if (fos != null) {
                fos.close();
                fos = null;
            }
            return new FileInputStream(f);
        }
        
        /**
         * Failures are ignored because the batch is being discarded anyway.
         */
        void delete() {
            try {
                if (fos != null)
                    fos.close();
                f.delete();
            }
            catch (Exception e) {
                // noop
            }
        }
        
        /**
         * Only the first block's packet is kept; it becomes the template for every outgoing data
         * packet.
         */
        void setPacket(Packet p) {
            if (packet == null)
                packet = p;
        }
        
        Packet getPacket() {
            return packet;
        }
        
        XMPPByteStream getStream() {
            return stream;
        }
    }

    /**
     * _modified holds the current content and _read holds the stream last handed out. A converter
     * either reads the content or replaces it with setContent.
     */
    class MessagePartImpl implements MessagePart {
        Batch _batch;
        InputStream _modified;
        InputStream _read;
        
        MessagePartImpl(Batch batch) throws IOException {
            _batch = batch;
            _modified = _batch.getInputStream();
        }
        
        public int getSize() {
            return (int)_batch.size();
        }
        
        public String getContentID() {
            return null;
        }
        
        public String getContentEncoding() {
            return null;
        }
        
        public String getContentName() {
            return null;
        }
        
        public InputStream getInputStream() throws CollaborationException {
            // A reader that left the content as it was has used up its stream: the next
            // reader gets the gathered bytes again.
            try {
                if (_modified == _read)
                    _modified = _batch.getInputStream();
            } catch (IOException e) {
                throw new CollaborationException(e.toString());
            }
            return _read = _modified;
        }
        
        public String getContent() throws CollaborationException {
            throw new CollaborationException("binary content - use getInputStream");
        }
        
        public String getContent(String encoding) throws CollaborationException {
            throw new CollaborationException("binary content - use getInputStream");
        }
        
        /**
         * The enc argument is ignored. The content is copied through a second temp file and the
         * returned array becomes the new content, so later readers see the same bytes. Returns
         * null on an IOException.
         */
        public byte[] getBytes(String enc) throws CollaborationException {
            try {
                File f;
                FileOutputStream fos;
                
                f = File.createTempFile("bbsf", null, _tmpDir);
                f.deleteOnExit();
                fos = new FileOutputStream(f);

                byte[] b = new byte[1024];
                int len = 0;
                
                // Read through getInputStream, which reopens content a reader left unchanged;
                // reading consumes it, so it is replaced below by the bytes that were read.
                InputStream in = getInputStream();
                while (( len = in.read(b)) != -1) {
                    if (fos != null)
                        fos.write(b, 0, len);
                }
                fos.close();
                in.close();
                
                // The array is sized from the copied file's length and filled with a single read
                // call.
                byte[] ret =  new byte[(int)f.length()];
                
                FileInputStream stream = new FileInputStream(f);
                stream.read(ret);
                stream.close();
                f.delete();
                _modified = new ByteArrayInputStream(ret);
                return ret;
            }
            catch (IOException e) {
                return null;
            }
        }
        
        public String getContentType() {
            return "application/octet-stream";
        }
        
        public void setContent(byte[] content, String enc) throws CollaborationException {
            _modified = new ByteArrayInputStream(content);
        }
        
        public void setContent(InputStream is, String enc)  throws CollaborationException {
            _modified = is;
        }
        
        public void setContent(String content) throws CollaborationException {
            throw new CollaborationException("binary content - use setContent(byte[]) or  setContent(InputStream)");
        }
        
        public void setContent(String content, String type) throws CollaborationException {
            throw new CollaborationException("binary content - use setContent(byte[]) or  setContent(InputStream)");
        }
        
        /**
         * Skips only as many bytes as available() reports, leaving the stream at its end as far as
         * that count goes.
         */
        public void clearContent() throws CollaborationException{
            try {
                _modified.skip(_modified.available());
            } catch (IOException ioe) {
                throw new CollaborationException(ioe.toString());
            }
        }
        
        public void setContentType(String type) throws CollaborationException {
            
        }
        
        public void setContentName(String name) throws CollaborationException {
        }
    }
    
    public BatchByteStreamFilter() {
        
    }
        
    /**
     * A block whose stream id has no batch is dropped, for example after a failed open or after
     * close.
     */
    public void processData(ByteStream stream, ByteStreamBlock block) {
        Batch batch;
        
        batch = (Batch)_batches.get(stream.getID());
        
        try {
            if (batch != null) {
                batch.append(block);
                batch.setPacket(((XMPPByteStreamBlock)block).getPacket());
            }
        }
        catch (Exception e) {
            Log.printStackTrace(e);
            // After a failure the batch is discarded, so later blocks of the stream are ignored.
            if (batch != null) {
                batch.delete();
                _batches.remove(stream.getID());
            }
        }
    }

    /**
     * If the temp file or the cast fails, nothing is registered, and the stream's data and close
     * are silently ignored.
     */
    public void openStream(String from, String to, ByteStream stream) {
        try {
            Batch batch = new Batch(stream);
            _batches.put(stream.getID(), batch);
        }
        catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    public void closeStream(ByteStream stream) {
        Batch batch;

        // Removing the batch first means a repeated close or a late block finds nothing.
        batch = (Batch)_batches.remove(stream.getID());

        try {
            if (batch != null) {
                MessagePartImpl mp = new MessagePartImpl(batch);

                // Converters run in iterator order on the same part; each sees whatever content
                // the previous one left.
                for (Iterator i = ContentFilters.conversionIterator(); i.hasNext(); )
                    ((MessageConverter)i.next()).convert(mp);

                InputStream is = mp.getInputStream();
                processConvertedMessage(batch, is);
                is.close();
                batch.delete();
            }
        }
        catch (Exception e) {
            Log.printStackTrace(e);
            if (batch != null)
                batch.delete();
            // a refused stream: its close gets not-acceptable, as a refused message part does
            if (batch != null && batch.getStream().getClosePacket() != null)
                ibbHandler.abortDelivery(batch.getStream().getSession(), batch.getStream().getClosePacket(), e, null);
        }
    }
    
    /*
     * Re-encode the converted bytes as base64 and send them in data packets
     * of at most the stream's block size, then close the stream.
     */
    private void processConvertedMessage(Batch batch, InputStream is) {
        // Falls back to 4096 when block-size is missing, unparsable or not positive.
        int IBB_MESSAGE_SIZE = 4096;
        XMPPByteStream s = batch.getStream();
        
        try {
            IBB_MESSAGE_SIZE = Integer.parseInt(s.getOpenElement().getAttributeValue("block-size"));
        }
        catch (Exception e) {
            IBB_MESSAGE_SIZE = 4096;
        }
        if (IBB_MESSAGE_SIZE <= 0) {
            IBB_MESSAGE_SIZE = 4096;
        }
        StringBuffer buf = new StringBuffer();
        // 1023 is a multiple of 3, so each full chunk encodes to exactly 1364 base64 characters
        // with no padding.
        byte[] b = new byte[1023];
        int i=0;
        int len = 0;

        // Example with block-size 4096 and 3000 input bytes: chunks of 1023, 1023 and 954 bytes
        // give 1364+1364+1272 = 4000 characters. The next read returns nothing, maxsize becomes
        // 4000, one packet with seq 0 is sent, and the empty buffer then ends the loop.
        while (len != -1 || buf.length() > 0) {
            // Reading only while less than one block is buffered keeps the buffer to about one
            // block plus one encoded chunk.
            if (len != -1 && buf.length() < IBB_MESSAGE_SIZE) {
                try {
                    int n = 0;
                    len = 0;
                    // The whole chunk is filled, so only the last one can carry padding.
                    while (n < b.length && (len = is.read(b, n, b.length - n)) != -1)
                        n += len;
                    len = (n == 0) ? -1 : n;
                }catch (IOException e) {
                    Log.printStackTrace(e);
                    len = -1;
                }
                if (len != -1)
                    buf.append(base64.encode(b, 0, len));
            }
            int maxsize = IBB_MESSAGE_SIZE;
            if (len == -1) {
                // At end of input the remainder goes out in packets of at most block-size, the
                // last one shorter; an empty buffer sends nothing.
                maxsize = Math.min(buf.length(), IBB_MESSAGE_SIZE);
                if (maxsize == 0)
                    break;
            }
            if (buf.length() < maxsize) 
                continue;
            // If the template has no data element, no further data is sent, but the close packet
            // below still goes out.
            Packet p = (Packet) batch.getPacket().copy();
            StreamElement data = p.getFirstElement(IBBHandler.DATA_NAME);
            if (data == null)
                break;
            // Sequence numbers start at 0 for each stream.
            data.setAttributeValue("seq", Integer.toString(i++));
            data.clearText();
            data.addText(buf.substring(0, maxsize));
            buf.replace(0, maxsize, "");
            // Each copy gets a fresh id so the data packets are not sent with the same id.
            p.setID(EndPoint.getUniqueID("message"));
            ibbHandler.sendMessage(s.getSession(), p);
            }
        // Sent after the loop in every case, including when it stopped because the template had no
        // data element.
        ibbHandler.sendIQ(s.getSession(), s.getClosePacket());
    }
    
    /**
     * Keyed by stream id; closeStream removes each entry, and a failure in processData removes it
     * too.
     */
    private Hashtable _batches = new Hashtable();
    
    static {
        // The directory is created when the class loads; the result of mkdirs is not checked.
        String dirname = NMS.getInstanceVarDir() + File.separator + "tmp";
        
        _tmpDir = new File(dirname);
        _tmpDir.mkdirs();
    }
}
