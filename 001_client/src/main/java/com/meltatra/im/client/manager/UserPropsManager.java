/*
 * Reads and writes each user's preferences as a properties file in the user cache. After each save
 * it notifies the registered listeners, using the uid as the property name and the saved
 * Properties as the new value.
 */
package com.meltatra.im.client.manager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The users' client preferences, kept in the user cache (USER_CACHE/uid.properties).
 */
public class UserPropsManager {

    private static PropertyChangeSupport _listeners = new PropertyChangeSupport(UserPropsManager.class);

    public static void addPropertyChangeListener(PropertyChangeListener l) {
        _listeners.addPropertyChangeListener(l);
    }

    private static File file(String uid) {
        // A slash in the uid becomes an underscore, so "a/b" maps to the file a_b.properties in
        // the cache directory.
        return new File(StorageManager.USER_CACHE, uid.replace('/', '_') + ".properties");
    }

    /**
     * The user's preferences; none when the user has saved none.
     */
    public static Properties loadUserProperties(String uid) {
        Properties p = new Properties();
        File f = file(uid);
        if (f.isFile()) {
            try {
                InputStream in = new FileInputStream(f);
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A read failure is logged even with debugging off, and the caller gets whatever
                // was loaded, which is empty when nothing was.
                Manager.Out("Cannot read " + f + ": " + e, true);
            }
        }
        return p;
    }

    /**
     * Stores the user's preferences and tells the listeners.
     */
    public static void saveUserProperties(String uid, Properties p) throws IOException {
        OutputStream out = new FileOutputStream(file(uid));
        try {
            p.store(out, "client preferences of " + uid);
        } finally {
            out.close();
        }
        // Fires only after the file is closed. Because the old value is null, the event always
        // reaches the listeners.
        _listeners.firePropertyChange(uid, null, p);
    }
}
