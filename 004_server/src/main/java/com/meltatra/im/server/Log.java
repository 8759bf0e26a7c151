package com.meltatra.im.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The server log. Lines go to <iim.instancevardir>/log/<name>.log, where name is "xmppd" for
 * init() and the program name given to init(String). Only messages at or above the level set
 * by iim_server.loglevel (default INFO) are written. Before init, or when the file cannot be
 * opened, lines go to standard error.
 */
public final class Log {

    static final String LOGLEVEL = "iim_server.loglevel";
    static final String INSTANCEVARDIR = "iim.instancevardir";

    // levels, most severe first
    static final int FATAL = 0;
    static final int ERROR = 1;
    static final int WARNING = 2;
    static final int NOTICE = 3;
    static final int INFO = 4;
    static final int DEBUG = 5;
    static final int XFER = 6;
    static final int SNOOP = 7;

    static final String[] NAMES = {
        "FATAL", "ERROR", "WARNING", "NOTICE", "INFO", "DEBUG", "XFER", "SNOOP"
    };

    private static int _level = INFO;
    private static PrintWriter _out = null;
    private static final PrintWriter _err = new PrintWriter(System.err, true);
    private static final SimpleDateFormat _fmt =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

    private Log() {
    }

    /**
     * Opens the server log, xmppd.log.
     */
    public static void init() {
        init("xmppd");
    }

    /**
     * Opens <name>.log in the log directory, creating the directory if needed, and reads the
     * level. A second call closes the previous file first.
     */
    public static synchronized void init(String name) {
        ServerConfig sc = ServerConfig.getServerConfig();
        _level = parseLevel(sc.getSetting(LOGLEVEL, "INFO"));
        if (_out != null) {
            _out.close();
            _out = null;
        }
        File dir = new File(sc.getSetting(INSTANCEVARDIR, "."), "log");
        File f = new File(dir, name + ".log");
        try {
            dir.mkdirs();
            _out = new PrintWriter(new FileWriter(f, true), true);
        } catch (IOException e) {
            System.err.println("Cannot open log file " + f.getPath() + ": " + e);
        }
    }

    /**
     * An unknown level name falls back to INFO.
     */
    static int parseLevel(String s) {
        if (s != null) {
            s = s.trim().toUpperCase();
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equals(s)) return i;
            }
        }
        return INFO;
    }

    public static boolean dbgon() {
        return _level >= DEBUG;
    }

    public static boolean xferon() {
        return _level >= XFER;
    }

    public static boolean snoop() {
        return _level >= SNOOP;
    }

    public static void fatal(String msg) {
        log(FATAL, msg);
    }

    public static void error(String msg) {
        log(ERROR, msg);
    }

    public static void warning(String msg) {
        log(WARNING, msg);
    }

    public static void notice(String msg) {
        log(NOTICE, msg);
    }

    public static void info(String msg) {
        log(INFO, msg);
    }

    public static void debug(String msg) {
        log(DEBUG, msg);
    }

    public static void xfer(String msg) {
        log(XFER, msg);
    }

    /**
     * Stack traces are written at ERROR level.
     */
    public static void printStackTrace(Throwable t) {
        printStackTrace(null, t);
    }

    public static synchronized void printStackTrace(String msg, Throwable t) {
        if (_level < ERROR) return;
        PrintWriter out = writer();
        out.println(header(ERROR) + (msg != null ? msg : String.valueOf(t)));
        if (t != null) t.printStackTrace(out);
        out.flush();
    }

    private static synchronized void log(int level, String msg) {
        if (level > _level) return;
        PrintWriter out = writer();
        out.println(header(level) + msg);
        out.flush();
    }

    private static PrintWriter writer() {
        return (_out != null) ? _out : _err;
    }

    private static String header(int level) {
        return "[" + _fmt.format(new Date()) + "] " + NAMES[level]
            + " (" + Thread.currentThread().getName() + "): ";
    }
}
