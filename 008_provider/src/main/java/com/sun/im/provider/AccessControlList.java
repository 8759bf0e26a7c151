package com.sun.im.provider;

import java.util.Enumeration;

/**
 * The access rules of a resource: a default access and an AccessControlItem per subject.
 */
public interface AccessControlList {

  public int getDefaultAccess();

  /**
   * The AccessControlItem entries.
   */
  public Enumeration getAccessControlItems();
}
