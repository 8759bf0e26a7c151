// Stand-in for the portal search server, which can't run here: it takes the resource
// descriptions (SOIF) that IMPSArchive posts to the server's search servlet and stores them
// instead of indexing them. Every SOIF of a request but its header (which may carry the admin
// password) is appended, as it came, to the store file; the answer is a header without error.
//   java -cp target/classes com.sun.portal.search.SubmitReceiver PORT STOREFILE
// listens on PORT of this machine (loopback) for any path, e.g. http://localhost:PORT/portal/search
package com.sun.portal.search;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.portal.search.soif.SOIF;
import com.sun.portal.search.soif.SOIFInputStream;
import com.sun.portal.search.soif.SOIFOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SubmitReceiver {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: SubmitReceiver PORT STOREFILE");
            System.exit(1);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("storing SOIF posted to http://localhost:" + server.getAddress().getPort()
                + "/ in " + args[1]);
    }

    /** Starts receiving on the loopback port (0: a free one); stops with the server's stop(). */
    public static HttpServer start(int port, final File store) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> receive(exchange, store));
        server.start();
        return server;
    }

    private static synchronized void receive(HttpExchange exchange, File store) throws IOException {
        try {
            SOIFInputStream in = new SOIFInputStream(exchange.getRequestBody());
            try (OutputStream out = new FileOutputStream(store, true)) {
                for (SOIF soif; (soif = in.readSOIF()) != null;) {
                    if (!soif.getSchemaName().equalsIgnoreCase("RDMHEADER")) {
                        out.write(soif.toByteArray());
                    }
                }
            }
            SOIF answer = new SOIF("RDMHEADER", "-");
            answer.insert("rdm-type", "rd-submit-response");
            exchange.sendResponseHeaders(200, 0);
            SOIFOutputStream sos = new SOIFOutputStream(exchange.getResponseBody());
            sos.write(answer);
            sos.close();
        } catch (IOException e) {
            System.err.println("bad submission: " + e);
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }
}
