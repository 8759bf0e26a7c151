/*
 * Shows a popup menu at a point of its invoker and moves it left, or flips it above the point, so
 * that it fits on the invoker's screen.
 */
package com.meltatra.im.client.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A popup menu that moves itself so that it stays on the screen.
 */
public class SmartJPopupMenu extends JPopupMenu {

    public void show(Component invoker, Point p) {
        Dimension size = getPreferredSize();
        Point s = new Point(p);
        SwingUtilities.convertPointToScreen(s, invoker);
        Rectangle screen = invoker.getGraphicsConfiguration().getBounds();
        int x = p.x;
        int y = p.y;
        // The overflow is measured in screen coordinates but subtracted from the invoker-relative
        // x. For example, with a screen spanning 0 to 1920, s.x at 1800 and a width of 200, x
        // moves left by 80.
        if (s.x + size.width > screen.x + screen.width) {
            x -= s.x + size.width - (screen.x + screen.width);
        }
        // Past the bottom edge, the whole menu height is subtracted, so the menu opens above the
        // point instead of being clamped to the edge.
        if (s.y + size.height > screen.y + screen.height) {
            y -= size.height;
        }
        show(invoker, x, y);
    }
}
