// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.io.src;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import org.jabberstudio.jso.io.StreamSource;

/** A stream over a (blocking) socket, such as an SSLSocket after its handshake. */
public class SocketStreamSource implements StreamSource {
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    public SocketStreamSource(Socket socket) throws IOException {
        this.socket = socket;
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    public int read(ByteBuffer dst, long waitMillis) throws IOException {
        socket.setSoTimeout((int) Math.max(1, Math.min(waitMillis, Integer.MAX_VALUE)));
        try {
            int n = in.read(dst.array(), dst.arrayOffset() + dst.position(), dst.remaining());
            if (n > 0) dst.position(dst.position() + n);
            return n;
        } catch (SocketTimeoutException e) {
            return 0;
        }
    }

    public void write(ByteBuffer src) throws IOException {
        out.write(src.array(), src.arrayOffset() + src.position(), src.remaining());
        out.flush();
        src.position(src.limit());
    }

    public void close() throws IOException { socket.close(); }
}
