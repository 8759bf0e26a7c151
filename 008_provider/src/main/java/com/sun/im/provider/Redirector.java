package com.sun.im.provider;

import java.net.InetAddress;

public interface Redirector {

  /**
   * A lone hyphen is not a valid host name, so it cannot collide with one.
   */
  public static final String REJECTED = "-";

  /**
   * Returns the host to use for a client at <code>address</code>.
   * @param address address of the client
   * @param sid the IM Server domain that the user belongs to
   * @param uid id of the user, might be null
   * @return the other host
   */
  public String getOtherHost(InetAddress address, String sid, String uid);
}
