/*
 * Defines a fixed set of three proxy kinds, each a single shared instance, so instances can be
 * compared with ==. getProxyType maps a name, ignoring case, to its instance. toString gives the
 * display label, and getType returns the lower-case name the instance was built with.
 */
package com.meltatra.im.client.swing.login;

public class ProxyType {

    private String type = null;

    public static final ProxyType TYPE_HTTP_PROXY = new ProxyType("http");

    public static final ProxyType TYPE_HTTPS_PROXY = new ProxyType("https");

    public static final ProxyType TYPE_SOCKS_PROXY = new ProxyType("socks");

    private ProxyType(String type) {
        this.type = type;
    }

    public String toString() {
        if (this == TYPE_HTTP_PROXY) {
            return "HTTP";
        }
        else if (this == TYPE_HTTPS_PROXY) {
            return "HTTPS";
        }
        else if (this == TYPE_SOCKS_PROXY) {
            return "SOCKS v5";
        }
        return null;
    }

    /**
     * "HTTP" and "http" both yield TYPE_HTTP_PROXY. Null or any other name returns null, since
     * equalsIgnoreCase(null) is false.
     */
    public static ProxyType getProxyType(String proxy) {
        if ("http".equalsIgnoreCase(proxy)) {
            return TYPE_HTTP_PROXY;
        }
        else if ("https".equalsIgnoreCase(proxy)) {
            return TYPE_HTTPS_PROXY;
        }
        else if ("socks".equalsIgnoreCase(proxy)) {
            return TYPE_SOCKS_PROXY;
        }
        else
            return null;
    }

    public String getType() {
        return type;
    }

}
