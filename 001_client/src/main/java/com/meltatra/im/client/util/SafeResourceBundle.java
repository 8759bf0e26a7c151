package com.meltatra.im.client.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A resource bundle whose getString answers null for a key it does not hold, instead of
 * throwing.
 */
public class SafeResourceBundle {

    private ResourceBundle _bundle;

    /**
     * A bundle that cannot be loaded answers null for every key.
     */
    public SafeResourceBundle(String baseName) {
        try {
            _bundle = ResourceBundle.getBundle(baseName);
        } catch (MissingResourceException e) {
            System.err.println("Missing resource bundle " + baseName);
        }
    }

    /**
     * Loads baseName, or fallbackBaseName when there is no baseName; throws
     * MissingResourceException when neither can be loaded.
     */
    public SafeResourceBundle(String baseName, String fallbackBaseName) {
        try {
            _bundle = ResourceBundle.getBundle(baseName);
        } catch (MissingResourceException e) {
            _bundle = ResourceBundle.getBundle(fallbackBaseName);
        }
    }

    public String getString(String key) {
        if (_bundle == null) {
            return null;
        }
        try {
            return _bundle.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
