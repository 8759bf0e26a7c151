package com.meltatra.im.server;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A user's connection to the server under test: raw XML over a loopback socket. */
class XmppTestClient implements Closeable {
    private final Socket socket;
    private final StringBuilder received = new StringBuilder();
    private int mark;
    private int rounds;
    private boolean eof;

    XmppTestClient(int port) throws IOException {
        this(new Socket(InetAddress.getLoopbackAddress(), port));
    }

    /** Over a socket already connected (an SSL socket, say). */
    XmppTestClient(Socket socket) {
        this.socket = socket;
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[8192];
            try (InputStream in = socket.getInputStream()) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    synchronized (this) {
                        received.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                // the socket was closed
            }
            synchronized (this) {
                eof = true;
                notifyAll();
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    void send(String xml) throws IOException {
        socket.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    /** Waits until what arrived after the last match matches regex; returns the match. */
    synchronized String await(String regex) throws Exception {
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Matcher m = p.matcher(received.substring(mark));
            if (m.find()) {
                mark += m.end();
                return m.group();
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 || eof) {
                throw new AssertionError("no " + regex + " in: " + received.substring(mark));
            }
            wait(left);
        }
    }

    /** Whether anything matching regex arrives within the given time. */
    synchronized boolean arrives(String regex, long millis) throws Exception {
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        long deadline = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = deadline - System.currentTimeMillis()) {
            if (p.matcher(received.substring(mark)).find()) {
                return true;
            }
            wait(left);
        }
        return p.matcher(received.substring(mark)).find();
    }

    void openStream() throws Exception {
        send("<?xml version='1.0'?><stream:stream to='localhost' xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        await("</stream:features>");
    }

    /** Sends a SASL PLAIN authentication and returns the server's answer element. */
    String saslPlain(String user, String password) throws Exception {
        String token = Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8));
        send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + token + "</auth>");
        return await("<success[^>]*/>|<success.*?</success>|<failure.*?</failure>");
    }

    /** Logs in with SASL PLAIN, binds the resource and starts the session; returns the full JID. */
    String login(String user, String password, String resource) throws Exception {
        openStream();
        String answer = saslPlain(user, password);
        if (!answer.startsWith("<success")) {
            throw new AssertionError("login of " + user + " failed: " + answer);
        }
        openStream();
        send("<iq type='set' id='bind1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>"
                + resource + "</resource></bind></iq>");
        String jid = await("<jid>[^<]+</jid>");
        send("<iq type='set' id='sess1'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
        await("id=['\"]sess1['\"]");
        return jid.substring(5, jid.length() - 6);
    }

    /**
     * Sends available presence and waits until the server has taken it (an iq round trip);
     * what arrived meanwhile is still there to await.
     */
    void available() throws Exception {
        String id = "available" + (++rounds);
        send("<presence/>");
        send("<iq type='get' id='" + id + "' to='localhost'><query xmlns='jabber:iq:version'/></iq>");
        int before;
        synchronized (this) {
            before = mark;
        }
        reply(id);
        synchronized (this) {
            mark = before;
        }
    }

    /** Waits for the answer (result or error) to the iq with the given id; returns it. */
    String reply(String id) throws Exception {
        return await("<iq(?=[^>]*type=\"(?:result|error)\")[^>]*id=\"" + id + "\"(?:[^>]*/>|.*?</iq>)");
    }

    /** Waits for the answer to the iq with the given id and checks that it is a result. */
    String result(String id) throws Exception {
        String iq = reply(id);
        if (!iq.contains("type=\"result\"")) {
            throw new AssertionError("not a result: " + iq);
        }
        return iq;
    }

    /** Whether xml holds a roster item for jid with the attribute given (e.g. subscription="to"). */
    static boolean hasItem(String xml, String jid, String attribute) {
        return Pattern.compile("<item(?=[^>]*jid=\"" + Pattern.quote(jid) + "\")(?=[^>]*" + Pattern.quote(attribute) + ")")
                .matcher(xml).find();
    }

    /**
     * Sends data as an in-band byte stream (XEP-0047) to the full JID to: the open (iq id
     * SID-open), a message of blockSize bytes each, the close (iq id SID-close).
     */
    void sendInBand(String to, String sid, byte[] data, int blockSize) throws IOException {
        String ibb = " xmlns='http://jabber.org/protocol/ibb' sid='" + sid + "'";
        send("<iq type='set' id='" + sid + "-open' to='" + to + "'><open" + ibb + " block-size='" + blockSize + "'/></iq>");
        for (int i = 0; i * blockSize < data.length; i++) {
            byte[] block = Arrays.copyOfRange(data, i * blockSize, Math.min(data.length, (i + 1) * blockSize));
            send("<message to='" + to + "' id='" + sid + "-" + i + "'><data" + ibb + " seq='" + i + "'>"
                    + Base64.getEncoder().encodeToString(block) + "</data></message>");
        }
        send("<iq type='set' id='" + sid + "-close' to='" + to + "'><close" + ibb + "/></iq>");
    }

    /**
     * Receives an in-band byte stream: answers its open, gathers the data blocks up to the
     * close, answers that and returns the bytes.
     */
    byte[] receiveInBand() throws Exception {
        return receiveInBand(new ArrayList<String>());
    }

    /** As receiveInBand(), keeping the text of each data block in blocks. */
    byte[] receiveInBand(List<String> blocks) throws Exception {
        answer(await("<iq[^>]*>\\s*<open"));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String e;
        while (!(e = await("<data[^>]*>[^<]*</data>|<iq[^>]*>\\s*<close")).contains("<close")) {
            blocks.add(e.replaceAll("<[^>]*>", ""));
            data.write(Base64.getMimeDecoder().decode(blocks.get(blocks.size() - 1)));
        }
        answer(e);
        return data.toByteArray();
    }

    /** Sends the result of the iq whose start tag begins xml. */
    private void answer(String xml) throws IOException {
        Matcher id = Pattern.compile("\\sid=\"([^\"]*)\"").matcher(xml);
        Matcher from = Pattern.compile("\\sfrom=\"([^\"]*)\"").matcher(xml);
        if (!id.find() || !from.find()) {
            throw new AssertionError("no id and from in " + xml);
        }
        send("<iq type='result' id='" + id.group(1) + "' to='" + from.group(1) + "'/>");
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
