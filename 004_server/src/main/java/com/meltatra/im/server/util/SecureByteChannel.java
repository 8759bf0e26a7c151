package com.meltatra.im.server.util;

import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

/**
 * A ByteChannel that can be switched to TLS in place. The outcome is reported to the listener.
 */
public interface SecureByteChannel extends ByteChannel {

    /**
     * Initiates startTLS on this channel; the given
     * <code>SecureByteChannelListener</code> is used to report on it.
     */
    public boolean startTLS(ByteBuffer buffer, SecureByteChannelListener listener);    

    /**
     * Whether the channel has been switched to TLS.
     */
    public boolean usingTLS();
}
