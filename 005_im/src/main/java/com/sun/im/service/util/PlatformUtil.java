package com.sun.im.service.util;

import java.io.File;

/**
 * Questions about the platform the program runs on.
 */
public final class PlatformUtil {

    private PlatformUtil() {
    }

    public static boolean isWin() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    public static boolean isUnix() {
        return File.separatorChar == '/';
    }
}
