// Stand-in for the portal search server's SOIF SDK: reads SOIF objects in the text form that
// SOIF.toByteArray writes.
package com.sun.portal.search.soif;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class SOIFInputStream extends FilterInputStream {

    public SOIFInputStream(InputStream in) {
        super(new BufferedInputStream(in));
    }

    public SOIFInputStream(String file) throws IOException {
        this(new FileInputStream(file));
    }

    /**
     * The next SOIF object, or null at the end of the stream.
     */
    public SOIF readSOIF() throws IOException {
        int c;
        while ((c = in.read()) != '@') {
            if (c == -1) {
                return null;
            }
        }
        String head = readUntil('\n');
        int brace = head.indexOf('{');
        if (brace < 0) {
            throw new IOException("bad SOIF header: " + head);
        }
        SOIF soif = new SOIF(head.substring(0, brace).trim(), head.substring(brace + 1).trim());
        while (true) {
            String name = readUntil('{').trim();
            if (name.startsWith("}")) {
                return soif;
            }
            int length = Integer.parseInt(readUntil('}').trim());
            if (in.read() != ':' || in.read() != '\t') {
                throw new IOException("bad SOIF attribute " + name);
            }
            byte[] value = in.readNBytes(length);
            if (value.length < length) {
                throw new IOException("SOIF value of " + name + " cut short");
            }
            int dash = name.lastIndexOf('-');
            int index = 0;
            if (dash > 0 && name.substring(dash + 1).matches("[0-9]+")) {
                index = Integer.parseInt(name.substring(dash + 1));
                name = name.substring(0, dash);
            }
            soif.insert(name, new String(value, StandardCharsets.UTF_8), index);
        }
    }

    /**
     * The bytes up to the stop character (dropped), or to the end; a closing "}" line ends an
     * attribute name at once.
     */
    private String readUntil(char stop) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != stop) {
            if (c == '}' && stop == '{' && b.toString(StandardCharsets.UTF_8).trim().isEmpty()) {
                return "}";
            }
            b.write(c);
        }
        if (c == -1) {
            throw new IOException("SOIF cut short");
        }
        return b.toString(StandardCharsets.UTF_8);
    }
}
