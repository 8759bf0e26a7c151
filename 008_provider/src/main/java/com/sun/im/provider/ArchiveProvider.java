package com.sun.im.provider;

import com.sun.im.service.ReadOnlyMessage;

import java.util.List;

/**
 * Receives the events the server archives: conference life, messages, logins.
 */
public abstract class ArchiveProvider {

  public abstract void open() throws Exception;

  public abstract void onSetup(String conferenceAddress, String uid);

  public abstract void onJoin(String conferenceAddress, String uid);

  public abstract void onLeave(String conferenceAddress, String uid);

  public abstract void onClose(String conferenceAddress, String uid);

  public abstract void onInvite(String conferenceAddress, ReadOnlyMessage message);

  public abstract void onConferenceMessage(String conferenceAddress, ReadOnlyMessage message);

  public abstract void onMessage(ReadOnlyMessage message);

  /**
   * A message whose readers are given by accessList rather than by its recipients.
   */
  public abstract void onMessage(List accessList, ReadOnlyMessage message);

  public abstract void onLogin(String uid);

  public abstract void onLogout(String uid);
}
