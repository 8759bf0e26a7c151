package com.sun.im.service;

import java.io.InputStream;

/**
 * A message part whose content can be replaced.
 */
public interface MessagePart extends ReadOnlyMessagePart {

    /**
     * The file name of an attachment, or null.
     */
    public String getContentName();

    /**
     * Sets text content of the given MIME type.
     */
    public void setContent(String content, String contentType) throws CollaborationException;

    /**
     * Sets the content from a stream; a null encoding leaves the type to be found from the
     * content.
     */
    public void setContent(InputStream in, String encoding) throws CollaborationException;

    public void clearContent() throws CollaborationException;
}
