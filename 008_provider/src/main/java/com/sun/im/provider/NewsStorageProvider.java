package com.sun.im.provider;

/**
 * Stores news channels: the room data of a conference store, plus the messages posted to each
 * channel, as XML by message id.
 */
public interface NewsStorageProvider extends ConferenceStorageProvider {

  public void saveMessage(String id, String msgId, String xml) throws Exception;

  public void deleteMessage(String id, String msgId) throws Exception;

  public void deleteMessages(String id) throws Exception;

  public String getMessage(String id, String msgId) throws Exception;

  public String[] getMessageIds(String id) throws Exception;
}
