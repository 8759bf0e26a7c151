package com.sun.im.service.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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

    public static String getOSName() {
        return System.getProperty("os.name");
    }

    public static String getOSVersion() {
        return System.getProperty("os.version");
    }

    public static String getVMVersion() {
        return System.getProperty("java.vm.version");
    }

    public static boolean isJDK1_3() {
        return System.getProperty("java.version", "").startsWith("1.3");
    }

    public static boolean isJDK1_4() {
        return System.getProperty("java.version", "").startsWith("1.4");
    }

    public static boolean isJDK1_5() {
        return System.getProperty("java.version", "").startsWith("1.5");
    }

    /**
     * The file to write before it replaces f: f's name with ".tmp" added, in f's directory, so
     * that the rename stays on one file system.
     */
    public static File getTempFile(File f) {
        return new File(f.getAbsoluteFile().getParentFile(), f.getName() + ".tmp");
    }

    /**
     * Puts temp in the place of target, replacing target. Returns false when that fails.
     */
    public static boolean renameTempFile(File temp, File target) {
        try {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ioEx) {
            return false;
        }
    }
}
