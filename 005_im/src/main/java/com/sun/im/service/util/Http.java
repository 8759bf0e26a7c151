/*
 * Runs file servers on the JDK's com.sun.net.httpserver and keeps each one in a shared map keyed
 * by host and port, so stopServ can find it later. Each request passes from the server's handler
 * to serve, which resolves the path against the canonical root and answers 405, 404 or 200 with a
 * content type guessed from the file name.
 */
package com.sun.im.service.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP server that serves the files below a document root with GET and HEAD, one
 * server per address. A directory is served through its index.html.
 */
public final class Http {

    /**
     * Holds the running servers under key(hp); every access is synchronized on the map itself.
     */
    private static final Map _servers = new HashMap();

    private Http() {
    }

    public static void startServ(String docRoot, HostPort hp) throws IOException {
        final File root = new File(docRoot).getCanonicalFile();
        // The backlog is 20; a null host from hp binds every local address.
        HttpServer server = HttpServer.create(new InetSocketAddress(hp.getHost(), hp.getPort()), 20);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(root, ex);
                } finally {
                    // Closing in finally ends the exchange even when serve throws or returns
                    // early.
                    ex.close();
                }
            }
        });
        server.start();
        synchronized (_servers) {
            _servers.put(key(hp), server);
        }
    }

    public static void stopServ(HostPort hp) {
        HttpServer server;
        synchronized (_servers) {
            server = (HttpServer) _servers.remove(key(hp));
        }
        if (server != null) server.stop(0);
    }

    private static String key(HostPort hp) {
        // A host that is null gives a key such as "null:8080", so such a server still gets one
        // fixed key.
        return hp.getHost() + ":" + hp.getPort();
    }

    private static void serve(File root, HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            ex.sendResponseHeaders(405, -1);
            return;
        }
        // Canonicalising resolves ".." and links before the root check below, so a path such as
        // /../x ends up outside root and is refused.
        File f = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
        if (f.isDirectory()) f = new File(f, "index.html");
        // nothing outside the document root
        if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        ex.getResponseHeaders().set("Content-Type", (type != null) ? type : "application/octet-stream");
        if ("HEAD".equals(method)) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        // HEAD above sends -1 for no body; GET sends the exact file length, then the bytes.
        ex.sendResponseHeaders(200, f.length());
        OutputStream os = ex.getResponseBody();
        Files.copy(f.toPath(), os);
        os.close();
    }
}
