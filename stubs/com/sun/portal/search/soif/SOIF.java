// Stand-in for the portal search server's SOIF SDK: one SOIF object (Summary Object Interchange
// Format), a schema name, a URL and attributes with one or more values. toByteArray writes the
// text form
//   @SCHEMA { URL
//   Name{length}:<tab>value        (length in bytes of the UTF-8 value)
//   Name-2{length}:<tab>value      (the value at index 2 of a multi-valued attribute)
//   }
package com.sun.portal.search.soif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class SOIF {
    private final String schemaName;
    private final String url;
    /** attribute name → (index → value) */
    private final Map attributes = new LinkedHashMap();

    public SOIF(String schemaName, String url) {
        this.schemaName = schemaName;
        this.url = url;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void insert(String attribute, String value) {
        insert(attribute, value, 0);
    }

    public void insert(String attribute, String value, int index) {
        TreeMap values = (TreeMap) attributes.get(attribute);
        if (values == null) {
            attributes.put(attribute, values = new TreeMap());
        }
        values.put(Integer.valueOf(index), value);
    }

    public boolean contains(String attribute) {
        return attributes.containsKey(attribute);
    }

    public String getValue(String attribute) {
        return getValue(attribute, 0);
    }

    public String getValue(String attribute, int index) {
        TreeMap values = (TreeMap) attributes.get(attribute);
        return (values == null) ? null : (String) values.get(Integer.valueOf(index));
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "@" + schemaName + " { " + url + "\n");
        for (Iterator a = attributes.entrySet().iterator(); a.hasNext();) {
            Map.Entry attribute = (Map.Entry) a.next();
            for (Iterator v = ((TreeMap) attribute.getValue()).entrySet().iterator(); v.hasNext();) {
                Map.Entry value = (Map.Entry) v.next();
                int index = ((Integer) value.getKey()).intValue();
                byte[] b = ((String) value.getValue()).getBytes(StandardCharsets.UTF_8);
                write(out, attribute.getKey() + (index == 0 ? "" : "-" + index) + "{" + b.length + "}:\t");
                out.write(b);
                write(out, "\n");
            }
        }
        write(out, "}\n\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    public String toString() {
        try {
            return new String(toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "@" + schemaName + " { " + url + " }";
        }
    }
}
