package com.meltatra.im.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Network helpers.
 */
public final class NetUtility {

    private NetUtility() {
    }

    /**
     * The bytes at the URL, or null when they cannot be read.
     * @param useCaches whether a cached copy may be used
     */
    public static byte[] loadUrlBytes(URL u, boolean useCaches) {
        if (u == null) {
            return null;
        }
        try {
            URLConnection c = u.openConnection();
            c.setUseCaches(useCaches);
            InputStream in = c.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            System.err.println("Cannot read " + u + ": " + e);
            return null;
        }
    }
}
