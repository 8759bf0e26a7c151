package com.sun.im.gateway.http;

/**
* System specific <code>ErrorHandler</code>
*/
public interface ErrorHandler {

    /**
     * These are HTTP status codes for the response to the polling client.
     */
    public static final int NORMAL_HTTP_STATUS = 200;
    public static final int BAD_REQUEST_HTTP_STATUS = 400;
    public static final int FORBIDDEN_HTTP_STATUS = 403;
    public static final int NOT_FOUND_HTTP_STATUS = 404;

    /**
     * The condition values are passed to setCondition. SID_NOT_FOUND sends "item-not-found", not a
     * string based on its name.
     */
    public static final String IMPROPER_ADDRESSING = "improper-addressing";
    public static final String HOST_UNKNOWN = "host-unknown";
    /**
     * This is the same string as ServerResponse.REMOTE_CONNECTION_FAILED_CONDITION.
     */
    public static final String REMOTE_CONNECTION_FAILED = "remote-connection-failed";
    public static final String SID_NOT_FOUND = "item-not-found";
    public static final String UNDEFINED_CONDITION = "undefined-condition";

    /**
     * The error type strings are used in error responses. "terminate" matches
     * ServerResponse.TERMINATE_TYPE.
     */
    public static final String ERROR_TYPE_TERMINATE = "terminate";
    public static final String ERROR_TYPE_ERROR = "error";
    
    /**
    * Terminate active connection to the client.
    * When <code>terminateConnection()</code> is called,
    * then <code>sendError()</code> need not be called.
    */
    public void terminateConnection();

    /**
     * Method to send system specific error to the polling client.
     * All appended contents if any are ignored. This method also sends
     * an empty response holding the client in the polling loop for a
     * period of time(hold). This method also takes care of terminating
     * current connection the client if and only if the connection should
     * be terminated.
     */
    public void sendError();
    
    /**
    * Sets a URI that must be included in the error packet.
    */
    public void setUri(String uri);
    
    /**
     * Sets a remote error from the http response content
     */
    public void setRemoteError(String remoteError);

    /**
     * The error condition that must be sent to the client
     */
    public void setCondition(String condition);

    /**
     * rid to be included in the error response
     */
    public void setId(int rid);

    /**
     * No content client must not be contacted
     */
    public void setNoContent(boolean noContent);

    /**
    * Sets if the client emulates session termination(reset)
    * or if this is an error(soft)
    */
    public void setMessageServerOnTermination(boolean terminate);

    /**
     * Sets the sid for which the ErrorHandler is being used
     */
    public void setSid(String sid);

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
}
