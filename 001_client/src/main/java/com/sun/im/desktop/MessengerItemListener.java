package com.sun.im.desktop;

import java.awt.event.ItemListener;

/**
 * A plug-in bean's listener for its toggle button, which starts selected or not.
 */
public interface MessengerItemListener extends MessengerEventListener, ItemListener {

    public boolean isSelected();
}
