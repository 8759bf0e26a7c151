package com.sun.im.provider;

/**
 * The access one subject has to a resource.
 */
public class AccessControlItem {

  public int access;

  public String subjectUID;

  public String subjectDistinguishedName;
}
