package com.meltatra.im.client.util;

import javax.swing.JPanel;

/**
 * A panel laid out in the orientation of the default locale.
 */
public class AutoOrientationJPanel extends JPanel {

    public AutoOrientationJPanel() {
        setComponentOrientation(Orientation.get());
    }

    /**
     * Components added later take the orientation too.
     */
    public void addNotify() {
        super.addNotify();
        Orientation.apply(this);
    }
}
