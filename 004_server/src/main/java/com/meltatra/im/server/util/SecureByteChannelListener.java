package com.meltatra.im.server.util;

/**
 * Told how a TLS handshake started with SecureByteChannel.startTLS ended.
 */
public interface SecureByteChannelListener {

    public void securityHandshakeComplete();

    public void securityHandshakeFailed();
}
