// Stand-in for the multiplexor, the separate program that takes the clients' connections and
// carries them to the server over one connection to its multiplexor port, in the frames that
// com.meltatra.im.server.MultiplexSocketManager reads and writes. It relays plain sockets only.
package com.meltatra.im.multiplexor;

import com.sun.im.service.util.HostPort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Frames, all numbers big-endian. To the server: HELLO (4, major 4, minor 0, length 4, the most
 * channels), NEW (1, 4 or 6, length of id and address, id, the client's address), DATA (3, id,
 * length, bytes), CLOSE (2, 4, length 4, id). From the server: DATA, CLOSE (2, id), BYE (5).
 */
public class Multiplexor {
    private static final byte NEW = 1, CLOSE = 2, DATA = 3, HELLO = 4, BYE = 5;

    private final ServerSocket listener;
    private final Socket server;
    private final DataOutputStream out;
    private final Map<Integer, Socket> clients = new HashMap<>();
    private final int maxChannels;

    /** Connects to the server's multiplexor port and opens the clients' port. */
    public Multiplexor(HostPort listen, HostPort serverPort, int maxChannels) throws IOException {
        this.maxChannels = maxChannels;
        InetAddress host = serverPort.getHost() != null ? serverPort.getHost() : InetAddress.getLoopbackAddress();
        server = new Socket(host, serverPort.getPort());
        server.setTcpNoDelay(true);
        out = new DataOutputStream(new BufferedOutputStream(server.getOutputStream()));
        synchronized (out) {
            out.writeByte(HELLO);
            out.writeByte(4);
            out.writeByte(0);
            out.writeByte(4);
            out.writeInt(maxChannels);
            out.flush();
        }
        listener = new ServerSocket();
        listener.bind(new InetSocketAddress(listen.getHost(), listen.getPort()), 50);
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Starts relaying, on threads of its own. */
    public void start() {
        new Thread(this::fromServer, "multiplexor-server").start();
        new Thread(this::accept, "multiplexor-accept").start();
    }

    public void close() throws IOException {
        listener.close();
        server.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = listener.accept();
                int id;
                synchronized (clients) {
                    for (id = 1; clients.containsKey(id); id++) { }
                    if (clients.size() >= maxChannels) {
                        client.close();
                        continue;
                    }
                    clients.put(id, client);
                }
                byte[] address = client.getInetAddress().getAddress();
                synchronized (out) {
                    out.writeByte(NEW);
                    out.writeByte(address.length == 4 ? 4 : 6);
                    out.writeShort(4 + address.length);
                    out.writeInt(id);
                    out.write(address);
                    out.flush();
                }
                int channel = id;
                new Thread(() -> fromClient(channel, client), "multiplexor-client-" + id).start();
            }
        } catch (IOException e) {
            // the port was closed
        }
    }

    private void fromClient(int id, Socket client) {
        byte[] buf = new byte[8192];
        try (InputStream in = client.getInputStream()) {
            for (int n; (n = in.read(buf)) > 0; ) {
                synchronized (out) {
                    out.writeByte(DATA);
                    out.writeInt(id);
                    out.writeInt(n);
                    out.write(buf, 0, n);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client or the server has gone
        }
        // the id is free again only once CLOSE is out, so a NEW that reuses it comes after
        synchronized (out) {
            boolean open;
            synchronized (clients) {
                open = clients.remove(id, client);
            }
            try {
                if (open) {
                    out.writeByte(CLOSE);
                    out.writeByte(4);
                    out.writeShort(4);
                    out.writeInt(id);
                    out.flush();
                }
            } catch (IOException e) {
                // the server has gone
            }
        }
    }

    private void fromServer() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(server.getInputStream()))) {
            while (true) {
                byte cmd = in.readByte();
                if (cmd == DATA) {
                    Socket client = client(in.readInt());
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    try {
                        if (client != null) client.getOutputStream().write(b);
                    } catch (IOException e) {
                        client.close();
                    }
                } else if (cmd == CLOSE) {
                    int id = in.readInt();
                    Socket client;
                    synchronized (clients) {
                        client = clients.remove(id);
                    }
                    if (client != null) client.close();
                } else if (cmd == HELLO) {
                    in.readByte();
                    in.readByte();
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            // the server has gone
        }
        try {
            close();
            synchronized (clients) {
                for (Socket s : clients.values()) s.close();
                clients.clear();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    private Socket client(int id) {
        synchronized (clients) {
            return clients.get(id);
        }
    }

    /** Multiplexor -c iim.conf: the clients' port is iim_mux.listenport, the server's iim_mux.serverport. */
    public static void main(String[] args) throws IOException {
        Properties conf = new Properties();
        if (args.length == 2 && args[0].equals("-c")) {
            try (InputStream in = new FileInputStream(args[1])) {
                conf.load(in);
            }
        } else {
            System.err.println("usage: Multiplexor -c iim.conf");
            System.exit(1);
        }
        Multiplexor mux = new Multiplexor(new HostPort(conf.getProperty("iim_mux.listenport", "5222"), 5222),
                new HostPort(conf.getProperty("iim_mux.serverport", "45222"), 45222),
                Integer.parseInt(conf.getProperty("iim_mux.maxsessions", "5000").trim()));
        mux.start();
        System.out.println("multiplexor: clients on port " + mux.getPort());
    }
}
