// Stand-in for the Access Manager SDK: reads a text resource from the class path.
package com.meltatra.am.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Resource {
    /** The UTF-8 text of the class path resource at path, or null when there is none. */
    public static String read(String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        try (InputStream in = Resource.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
