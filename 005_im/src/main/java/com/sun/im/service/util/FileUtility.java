package com.sun.im.service.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Map;

/**
 * File helpers shared by the tools and the server.
 */
public final class FileUtility {

    private FileUtility() {
    }

    /**
     * Copies src over dest. Returns false when the copy fails.
     */
    public static boolean copyFile(File src, File dest) {
        try {
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ioEx) {
            return false;
        }
    }

    /**
     * Writes src to dest in the encoding enc, with every token (a key of tokens enclosed in
     * delim) replaced by its value. Tokens whose value is null are left as they are.
     */
    public static void findReplace(File src, File dest, Map tokens, String delim, String enc)
            throws IOException {
        String text = new String(Files.readAllBytes(src.toPath()), enc);
        for (Iterator i = tokens.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry token = (Map.Entry) i.next();
            if (null != token.getValue()) {
                text = text.replace(delim + token.getKey() + delim, token.getValue().toString());
            }
        }
        Files.write(dest.toPath(), text.getBytes(enc));
    }

    /**
     * Deletes dir with everything below it. Returns false when something is left.
     */
    public static boolean deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (null != children) {
            for (int i = 0; i < children.length; i++) {
                deleteDirectory(children[i]);
            }
        }
        return dir.delete();
    }

    /**
     * The whole content of the file at path, or null when it cannot be read.
     */
    public static byte[] readByte(String path) {
        if (null == path) {
            return null;
        }
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException ioEx) {
            return null;
        }
    }

    /**
     * Writes data to the file at path, after its content when append is true and in its place
     * otherwise. Returns false when the write fails.
     */
    public static boolean writeByte(String path, byte[] data, boolean append) {
        if (null == path || null == data) {
            return false;
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(path, append);
            os.write(data);
            return true;
        } catch (IOException ioEx) {
            return false;
        } finally {
            if (null != os) {
                try {
                    os.close();
                } catch (IOException ioEx) {
                    // nothing left to do
                }
            }
        }
    }

    /**
     * Writes data to f in place of its content, creating the parent directories if needed.
     * Returns false when the write fails.
     */
    public static boolean save(File f, byte[] data) {
        File parent = f.getAbsoluteFile().getParentFile();
        if (null != parent) {
            parent.mkdirs();
        }
        return writeByte(f.getPath(), data, false);
    }
}
