// Stand-in for the Access Manager SDK: its settings, read from the Java system properties.
package com.meltatra.am.util;

public class SystemProperties {
    public static String get(String key) {
        return System.getProperty(key);
    }
}
