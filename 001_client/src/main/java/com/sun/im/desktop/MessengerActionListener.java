package com.sun.im.desktop;

import java.awt.event.ActionListener;

/**
 * A plug-in bean's listener for its button.
 */
public interface MessengerActionListener extends MessengerEventListener, ActionListener {
}
