package com.sun.im.service;

import java.io.InputStream;

/**
 * One part of a message, with a MIME content type.
 */
public interface ReadOnlyMessagePart {

    public String getContentType();

    /**
     * The content as text.
     */
    public String getContent() throws CollaborationException;

    /**
     * The content as text in the given encoding or format, or null when the part has no such
     * form.
     */
    public String getContent(String encoding) throws CollaborationException;

    public InputStream getInputStream() throws CollaborationException;
}
