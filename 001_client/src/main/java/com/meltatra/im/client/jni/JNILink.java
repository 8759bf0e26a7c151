package com.meltatra.im.client.jni;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Taskbar;

/**
 * The client's link to the desktop: flashing, raising and keeping windows on top, done by the
 * JDK wherever there is a display. The Windows native library (registry and shortcuts, see
 * WindowsNativeHandler) is not part of this client, so USE_WIN_JNI is false.
 */
public final class JNILink {

    /** the Windows native library is loaded */
    public static final boolean USE_WIN_JNI = false;

    /** the desktop calls below are available */
    public static final boolean JNI_LOADED = !GraphicsEnvironment.isHeadless();

    private JNILink() {
    }

    /**
     * Asks the desktop to draw the user's attention to the frame, where it can.
     */
    public static void flashWindow(Frame f) {
        if (Taskbar.isTaskbarSupported()
                && Taskbar.getTaskbar().isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW)) {
            Taskbar.getTaskbar().requestWindowUserAttention(f);
        }
    }

    public static void alwaysOnTop(Frame f, boolean onTop) {
        f.setAlwaysOnTop(onTop);
    }

    public static void toFront(Frame f) {
        f.toFront();
    }
}
