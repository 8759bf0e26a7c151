package com.sun.im.service;

/**
 * A message as it is delivered or archived: originator, recipients, headers and parts.
 */
public interface ReadOnlyMessage {

    public String getMessageId();

    public String getOriginator();

    public String[] getRecipients() throws CollaborationException;

    /**
     * The value of a header such as "subject", or null.
     */
    public String getHeader(String name);

    /**
     * The text of the first part.
     */
    public String getContent() throws CollaborationException;

    public ReadOnlyMessagePart[] getReadOnlyParts() throws CollaborationException;
}
