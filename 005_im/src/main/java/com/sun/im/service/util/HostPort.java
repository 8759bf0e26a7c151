package com.sun.im.service.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A host and port read from a setting of the form "host:port", "host" or "port". A missing
 * port takes the default; a missing host means every local address for a listener and the
 * local host for a client.
 */
public class HostPort {

    private String _host;
    private int _port;

    public HostPort(String hostPort, int defaultPort) {
        _port = defaultPort;
        if (hostPort == null) return;
        String s = hostPort.trim();
        String port = null;
        if (s.startsWith("[")) {
            // bracketed IPv6 literal: [::1]:5222
            int e = s.indexOf(']');
            if (e > 0) {
                _host = s.substring(1, e);
                if (s.startsWith(":", e + 1)) port = s.substring(e + 2);
            }
        } else {
            int c = s.indexOf(':');
            if (c >= 0 && c == s.lastIndexOf(':')) {
                _host = s.substring(0, c);
                port = s.substring(c + 1);
            } else if (c < 0 && isNumber(s)) {
                port = s;
            } else {
                _host = s;
            }
        }
        if (_host != null && _host.length() == 0) _host = null;
        if (port != null && isNumber(port.trim())) _port = Integer.parseInt(port.trim());
    }

    private static boolean isNumber(String s) {
        if (s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    /**
     * The address of the host, or null when no host was given or it cannot be resolved (a
     * listener then binds every local address).
     */
    public InetAddress getHost() {
        if (_host == null) return null;
        try {
            return InetAddress.getByName(_host);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * The host as given, or the name of the local host when none was given.
     */
    public String getHostName() {
        if (_host != null) return _host;
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public int getPort() {
        return _port;
    }

    public String toString() {
        return ((_host != null) ? _host + ":" : "") + _port;
    }
}
