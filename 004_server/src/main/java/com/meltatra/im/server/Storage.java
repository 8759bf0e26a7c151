package com.meltatra.im.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * The packets kept for users while they are offline: one file per user,
 * <db dir>/offline/<uid>.xml, read at the first use and then kept in memory.
 */
public class Storage {

    private static Hashtable _lists = new Hashtable();

    private static File file(String uid) throws IOException {
        return new File(new File(NMS.getDBDir(), "offline"), URLEncoder.encode(uid.toLowerCase(), "UTF-8") + ".xml");
    }

    /**
     * The live list of the user's packets; callers synchronize on it and save() after a change.
     */
    static synchronized List get(String uid) {
        List l = (List) _lists.get(uid.toLowerCase());
        if (l != null) return l;
        l = new LinkedList();
        File f = null;
        try {
            f = file(uid);
            if (f.exists()) {
                byte[] b = new byte[(int) f.length()];
                FileInputStream in = new FileInputStream(f);
                try {
                    for (int n = 0; n < b.length;) n += Math.max(0, in.read(b, n, b.length - n));
                } finally {
                    in.close();
                }
                StreamElement root = StreamEndPoint.importElement(new String(b, "UTF-8"));
                for (Iterator i = root.listElements().iterator(); i.hasNext();) {
                    Object o = i.next();
                    if (o instanceof Packet) l.add(o);
                }
            }
        } catch (Exception e) {
            Log.error("[Storage] cannot read the offline packets of " + uid + ": " + e);
            if (f != null && f.exists()) f.renameTo(new File(f.getPath() + "." + System.currentTimeMillis() + ".bad"));
        }
        _lists.put(uid.toLowerCase(), l);
        return l;
    }

    /**
     * Writes the list; an empty list removes the file.
     */
    static void save(String uid, List l) {
        try {
            File f = file(uid);
            if (l.isEmpty()) {
                f.delete();
                return;
            }
            StringBuffer sb = new StringBuffer("<offline xmlns=\"jabber:client\">");
            for (Iterator i = l.iterator(); i.hasNext();) sb.append(i.next());
            sb.append("</offline>");
            f.getParentFile().mkdirs();
            File tmp = new File(f.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(sb.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!tmp.renameTo(f)) {
                f.delete();
                tmp.renameTo(f);
            }
        } catch (IOException e) {
            Log.error("[Storage] cannot save the offline packets of " + uid + ": " + e);
        }
    }

    /**
     * Drops what is kept in memory; the files stay.
     */
    public static synchronized void removeAll() {
        _lists.clear();
    }
}
