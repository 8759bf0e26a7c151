package com.meltatra.im.client.manager;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Keeps the client's open windows and shows messages over them.
 */
public class ApplicationManager {

    private static List _active = new ArrayList();

    public static synchronized void addActiveObject(Object o) {
        if (!_active.contains(o)) {
            _active.add(o);
        }
    }

    public static synchronized void removeActiveObject(Object o) {
        _active.remove(o);
    }

    /**
     * The open windows, the latest last.
     */
    public static synchronized List getActiveObjects() {
        return new ArrayList(_active);
    }

    /**
     * Shows the message over the window opened last.
     */
    public static void showMessageBox(String msg) {
        List l = getActiveObjects();
        Component parent = l.isEmpty() ? null : (Component) l.get(l.size() - 1);
        JOptionPane.showMessageDialog(parent, msg);
    }

    /**
     * Shows the frame, minimized or not, and raises it when asked.
     */
    public static void refreshFrame(Frame f, boolean minimized, boolean toFront) {
        f.setExtendedState(minimized ? Frame.ICONIFIED : Frame.NORMAL);
        f.setVisible(true);
        if (toFront && !minimized) {
            f.toFront();
        }
    }
}
