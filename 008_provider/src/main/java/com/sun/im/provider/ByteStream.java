package com.sun.im.provider;

/**
 * A stream of bytes sent between two users, as the byte stream filters see it.
 */
public interface ByteStream {

  /**
   * The id of the stream, unique for its sender.
   */
  public String getID();
}
