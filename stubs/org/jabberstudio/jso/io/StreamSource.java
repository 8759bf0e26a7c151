// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/** The byte transport under a stream. */
public interface StreamSource {
    /**
     * Reads what is waiting into dst, waiting at most waitMillis for something to arrive (a
     * non-blocking channel never waits). Returns the count (0: nothing yet), or -1 at end of input.
     */
    int read(ByteBuffer dst, long waitMillis) throws IOException;
    /** Writes all of src. */
    void write(ByteBuffer src) throws IOException;
    void close() throws IOException;
}
