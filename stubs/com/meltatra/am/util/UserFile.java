// Stand-in for the Access Manager SDK: the store of the Access Manager that is not run here, a
// properties file of this machine named by the system property com.meltatra.am.store. Lines
// user.UID.password, user.UID.dn, user.UID.services (comma-separated), user.UID.organization
// (else the line organization) and user.UID.ATTRIBUTE give the users; session.ID=UID lines are
// the sessions issued, each valid until its line is removed. Without the property there is no
// store: every login fails.
package com.meltatra.am.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Properties;

public class UserFile {
    private static final SecureRandom random = new SecureRandom();

    private static File file() {
        String name = SystemProperties.get("com.meltatra.am.store");
        return (name == null) ? null : new File(name);
    }

    /** The file's settings as they are now; empty when there is no file. */
    public static synchronized Properties read() {
        Properties p = new Properties();
        File f = file();
        if (f != null && f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                // no store
            }
        }
        return p;
    }

    /** The uid of the user whose setting key is value (e.g. dn), or null. */
    public static String find(Properties p, String key, String value) {
        for (String name : p.stringPropertyNames()) {
            if (name.startsWith("user.") && name.endsWith("." + key) && p.getProperty(name).equalsIgnoreCase(value)) {
                return name.substring(5, name.length() - key.length() - 1);
            }
        }
        return null;
    }

    /** The DN of the organization of uid. */
    public static String organization(Properties p, String uid) {
        return p.getProperty("user." + uid + ".organization", p.getProperty("organization"));
    }

    /** Issues a session of uid: adds its line to the file and returns its id. */
    public static synchronized String issue(String uid) throws IOException {
        File f = file();
        if (f == null) throw new IOException("no Access Manager store");
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b) id.append(String.format("%02x", x));
        try (Writer w = new FileWriter(f, StandardCharsets.ISO_8859_1, true)) {
            w.write("session." + id + "=" + uid + "\n");
        }
        return id.toString();
    }
}
