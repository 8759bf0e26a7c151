// Stand-in for the voice bridge (com.sun.voip), which can't be had here: its log. Lines go to
// the file given to init, or to standard output before init.
package com.sun.voip;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public final class Logger {
    private static PrintWriter out = new PrintWriter(System.out, true);

    private Logger() {
    }

    /** Writes from now on to file, after what it holds when append is true. */
    public static synchronized void init(String file, boolean append) {
        try {
            out = new PrintWriter(new FileWriter(file, append), true);
        } catch (IOException e) {
            System.err.println("Cannot open the voice bridge log " + file + ": " + e);
        }
    }

    public static synchronized void println(String line) {
        out.println(new Date() + " " + line);
    }
}
