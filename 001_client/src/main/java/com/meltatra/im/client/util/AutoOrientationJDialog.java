package com.meltatra.im.client.util;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A dialog laid out in the orientation of the default locale.
 */
public class AutoOrientationJDialog extends JDialog {

    public AutoOrientationJDialog(Frame parent) {
        super(parent);
        getRootPane().setComponentOrientation(Orientation.get());
    }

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
