/*
 * Parses each POSTed httpbind body, hands it to the manager and blocks the request thread until
 * the session answers or its wait time runs out, then writes the response. The manager is built in
 * init from the configFile context parameter and ended in destroy.
 */
package com.sun.im.gateway.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The HTTP-binding gateway's servlet (named by the WAR's web.xml): each POST carries one
 * httpbind body. Its config file is the context parameter configFile. A request that is not
 * an httpbind body with a numeric rid gets HTTP status 400.
 */
public class HTTPBindServlet extends HttpServlet {

    static final String HTTPBIND = "http://jabber.org/protocol/httpbind";

    private HTTPBindManager manager;

    public void init() throws ServletException {
        String configFile = getServletContext().getInitParameter("configFile");
        try {
            manager = new HTTPBindManager(configFile);
        } catch (IOException e) {
            throw new ServletException("Cannot read the gateway's config file " + configFile, e);
        }
    }

    public void destroy() {
        manager.terminate();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // A body containing a DOCTYPE fails to parse and gets status 400.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            body = f.newDocumentBuilder().parse(req.getInputStream()).getDocumentElement();
            // Only checks that rid is numeric; an absent rid is an empty string and fails. The
            // value is parsed again later.
            Long.parseLong(body.getAttribute(ManagerConstants.RID_TAG_NAME));
        } catch (Exception e) {
            resp.sendError(ErrorHandler.BAD_REQUEST_HTTP_STATUS);
            return;
        }
        if (!"body".equals(body.getLocalName()) || !HTTPBIND.equals(body.getNamespaceURI())) {
            resp.sendError(ErrorHandler.BAD_REQUEST_HTTP_STATUS);
            return;
        }
        PollingRequest request = new PollingRequest();
        manager.handleRequest(body, request);
        HTTPBindSession session = request.getSession();
        try {
            // Without a session the wait is 0, so await returns the done flag at once; a request
            // still not done after wait seconds is taken off the held list and answered empty.
            if (!request.await((session == null) ? 0 : session.getWait() * 1000L)) {
                session.expire(request);
            }
        } catch (InterruptedException e) {
            // An interrupted wait is handled like a timeout.
            session.expire(request);
        }
        // Writes whichever header, content and status the request ended with.
        request.write(resp);
    }
}
