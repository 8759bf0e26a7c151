package com.sun.im.provider;

import java.util.Map;
import java.util.Set;

/**
 * Checks single sign-on tokens in place of passwords.
 */
public interface SSOProvider {

  /**
   * Whether token is a valid session of uid; on success the attributes named in
   * attributeNames are put in attributes.
   */
  public boolean verify(String uid, String token, Map attributes, Set attributeNames);

  /**
   * Keeps the session of uid alive; false when it has ended.
   */
  public boolean refresh(String uid);

  public void open() throws Exception;

  public void close();
}
