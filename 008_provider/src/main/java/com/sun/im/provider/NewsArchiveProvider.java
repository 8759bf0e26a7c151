package com.sun.im.provider;

import com.sun.im.service.ReadOnlyMessage;

/**
 * An archive provider that also archives news channels.
 */
public interface NewsArchiveProvider {

  public void onNewsMessage(String address, ReadOnlyMessage message);

  public void onSubscribe(String address, String uid);

  public void onUnsubscribe(String address, String uid);
}
