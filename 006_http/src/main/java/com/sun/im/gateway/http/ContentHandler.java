package com.sun.im.gateway.http;

/**
 * <code>ContentHandler</code> processes the content of a polling client
 * (The content is just the body of the HTTP packet i.e. plain xmpp XML instead of any wrappers). <br>
 * Timeout management of holding the polling client is handled by this class
 */
public interface ContentHandler {

    /**
    * Sets the initial response content if any of the body
    */
    public void setHeader(String header);

    /**
     * Returns the initial response content if any of the body
     * required for handling authentication information
     */
    public String getHeader();

    /**
    * Sets the final response content if any of the body
    */
    public void setFooter(String footer);

    /**
     * Returns the final response content if any of the body
     * required for handling authentication information
     */
    public String getFooter();

    /**
     * This only applies before done(). After done() has sent the response, the instance is to be
     * discarded.
     */
    public void clearContent();

    /**
     * Appends the content to the existing content which will be sent
     * back to the polling client
     */
    public void appendContent(String content);

    /**
     * Like the other content methods, this is only meaningful while content can still be appended,
     * which means before done().
     */
    public int getLength();

    /**
     * Set latest httpbindsession
     * set httpbindsession
     */
    public void setSession(HTTPBindSession session);

    /**
     * Set latest rid from the request
     */
    public void setRid(long rid);


    /**
    * Sets the latest key from the request, used only when requests are
    * handled in multiple threads
    */
    public void setKey(String key);
    
    /**
     * Sends response to the polling client, any appended or initial content
     * is sent to the user, this also resets the initial content and disables
     * the appending of new content. (This instance of ContentHandler should now
     * be discarded)
     * <strong>Starts the final round-trip timeout for this client
     * This takes the responsibility of sending empty response [hold time] after
     * a period of no activity with the polling client</strong>
     */
    public void done() throws IllegalStateException;
}
