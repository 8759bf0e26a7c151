package com.sun.im.provider;

/**
 * One block of data of a byte stream.
 */
public interface ByteStreamBlock {

  public byte[] getBytes();
}
