package com.sun.im.provider;

import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;

/**
 * Converts the content of messages as they pass the server, part by part.
 */
public abstract class MessageConverter {

  /**
   * Converts one part in place: the part may be given new content, or be cleared.
   */
  public abstract void convert(MessagePart part) throws Exception;

  /**
   * Converts every part of message in turn.
   */
  public void convert(Message message) throws Exception {
    MessagePart[] parts = message.getParts();
    for (int i = 0; parts != null && i < parts.length; i++) {
      convert(parts[i]);
    }
  }
}
