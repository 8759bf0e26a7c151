package com.sun.im.provider;

/**
 * Watches the byte streams that pass the server: it is told when a stream opens, gets each
 * block, and is told when the stream closes.
 */
public abstract class ByteStreamFilter {

  public abstract void openStream(String from, String to, ByteStream stream);

  public abstract void processData(ByteStream stream, ByteStreamBlock block);

  public abstract void closeStream(ByteStream stream);
}
