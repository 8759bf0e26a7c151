package com.sun.im.desktop;

/**
 * What a plug-in bean hears from the component the messenger gives it in a conference window:
 * a MessengerActionListener gets a button, a MessengerItemListener a toggle button.
 */
public interface MessengerEventListener {
}
