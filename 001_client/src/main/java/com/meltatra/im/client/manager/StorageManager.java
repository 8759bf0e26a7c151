package com.meltatra.im.client.manager;

import java.io.File;

/**
 * Where the client keeps its files: the user cache, .iim in the user's home directory.
 */
public class StorageManager {

    public static String USER_CACHE;

    static {
        File f = new File(System.getProperty("user.home"), ".iim");
        f.mkdirs();
        USER_CACHE = f.getPath();
    }
}
