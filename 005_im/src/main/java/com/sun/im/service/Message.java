package com.sun.im.service;

import java.util.Date;

/**
 * A message that can be built and changed before it is sent.
 */
public interface Message extends ReadOnlyMessage {

    public String getContentType();

    public MessagePart[] getParts();

    /**
     * A new empty part, not yet added to the message.
     */
    public MessagePart newPart() throws CollaborationException;

    public void addPart(MessagePart part) throws CollaborationException;

    public void setHeader(String name, String value) throws CollaborationException;

    /**
     * After this date the message is no longer delivered.
     */
    public void setExpirationDate(Date date) throws CollaborationException;
}
