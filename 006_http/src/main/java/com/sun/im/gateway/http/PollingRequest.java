package com.sun.im.gateway.http;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

/**
 * One HTTP request of a polling client and the response it gets: the content and error handler
 * of the servlet. The servlet's thread waits on it until done() or sendError(), or until the
 * session's wait time is over, then writes the response.
 */
public class PollingRequest implements ContentHandler, ErrorHandler, ManagerConstants {

    private String header = PLAIN_BODY_START;
    private String footer = PLAIN_BODY_END;
    private StringBuffer content = new StringBuffer();
    private int status = NORMAL_HTTP_STATUS;
    private boolean done = false;
    private boolean noContent = false;
    private boolean messageServer = true;
    private String condition = UNDEFINED_CONDITION;
    private String uri;
    private String remoteError;
    private HTTPBindSession session;

    public void setHeader(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getFooter() {
        return footer;
    }

    public void clearContent() {
        content.setLength(0);
    }

    public void appendContent(String s) {
        content.append(s);
    }

    public int getLength() {
        return content.length();
    }

    public void setSession(HTTPBindSession session) {
        this.session = session;
    }

    public void setRid(long rid) {
    }

    public void setId(int rid) {
    }

    public void setKey(String key) {
    }

    public void setSid(String sid) {
    }

    public synchronized void done() {
        done = true;
        notifyAll();
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setRemoteError(String remoteError) {
        this.remoteError = remoteError;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setNoContent(boolean noContent) {
        this.noContent = noContent;
    }

    public void setMessageServerOnTermination(boolean terminate) {
        messageServer = terminate;
    }

    /**
     * Ends the session: the response says terminate and carries what was appended.
     */
    public void terminateConnection() {
        header = "<body type='" + ERROR_TYPE_TERMINATE + "' xmlns='http://jabber.org/protocol/httpbind'>";
        if (session != null) session.terminate(messageServer);
        done();
    }

    /**
     * Ends the session with the condition; an unknown session or request id (item-not-found)
     * also gets HTTP status 404.
     */
    public void sendError() {
        clearContent();
        if (SID_NOT_FOUND.equals(condition)) status = NOT_FOUND_HTTP_STATUS;
        header = "<body type='" + ERROR_TYPE_TERMINATE + "' condition='" + condition
            + "' xmlns='http://jabber.org/protocol/httpbind'>";
        if (uri != null) appendContent("<uri>" + uri + "</uri>");
        if (remoteError != null) appendContent(remoteError);
        if (session != null) session.terminate(messageServer);
        done();
    }

    /**
     * Waits until the response is done, at most the given time; true when it is.
     */
    synchronized boolean await(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        for (long left = millis; !done && left > 0; left = deadline - System.currentTimeMillis()) {
            wait(left);
        }
        return done;
    }

    HTTPBindSession getSession() {
        return session;
    }

    void write(HttpServletResponse response) throws IOException {
        response.setStatus(status);
        if (noContent) return;
        response.setContentType(DEFAULT_CONTENT_TYPE);
        Writer out = response.getWriter();
        out.write(header);
        out.write(content.toString());
        out.write(footer);
        out.flush();
    }
}
