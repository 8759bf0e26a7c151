package com.meltatra.im.server.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * Reads the attributes of an LDIF entry template, leniently: comments, blank lines and lines
 * without a colon are skipped, the space after the colon is optional, and a repeated attribute
 * gathers all its values. "name:: value" is base64 as LDIF defines it, and a line starting
 * with a space continues the previous one. The dn and changetype lines are left out, since
 * the template is not tied to one entry.
 */
public class RenegadeLDIF {

    private final Attributes _attrs = new BasicAttributes(true);

    /**
     * Reads the whole stream, as UTF-8, and closes it.
     */
    public RenegadeLDIF(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            List lines = new ArrayList();
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith(" ") && !lines.isEmpty()) {
                    int last = lines.size() - 1;
                    lines.set(last, lines.get(last) + line.substring(1));
                } else {
                    lines.add(line);
                }
            }
            for (int i = 0; i < lines.size(); i++) {
                parse((String) lines.get(i));
            }
        } finally {
            r.close();
        }
    }

    private void parse(String line) {
        if (line.trim().length() == 0 || line.startsWith("#")) return;
        int c = line.indexOf(':');
        if (c <= 0) return;
        String name = line.substring(0, c).trim();
        String value = line.substring(c + 1);
        boolean base64 = value.startsWith(":");
        if (base64) value = value.substring(1);
        value = value.trim();
        if (name.equalsIgnoreCase("dn") || name.equalsIgnoreCase("changetype")) return;
        if (base64) {
            try {
                value = new String(Base64.getMimeDecoder().decode(value), "UTF-8");
            } catch (Exception e) {
                return;
            }
        }
        Attribute a = _attrs.get(name);
        if (a == null) {
            a = new BasicAttribute(name);
            _attrs.put(a);
        }
        a.add(value);
    }

    public Attributes attributes() {
        return _attrs;
    }
}
