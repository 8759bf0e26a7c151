package com.meltatra.im.client.util;

import javax.swing.JFrame;

/**
 * A frame laid out in the orientation of the default locale.
 */
public class AutoOrientationJFrame extends JFrame {

    public AutoOrientationJFrame() {
        getRootPane().setComponentOrientation(Orientation.get());
    }

    /**
     * Its contents take the orientation as they are laid out and shown.
     */
    public void pack() {
        Orientation.apply(this);
        super.pack();
    }

    public void setVisible(boolean visible) {
        if (visible) {
            Orientation.apply(this);
        }
        super.setVisible(visible);
    }
}
