package com.sun.im.provider;

/**
 * A realm or one of its stores failed.
 */
public class RealmException extends Exception {

  public RealmException(String message) {
    super(message);
  }

  public RealmException(Throwable cause) {
    super(cause);
  }
}
