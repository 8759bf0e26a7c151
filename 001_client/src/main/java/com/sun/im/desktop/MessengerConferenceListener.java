package com.sun.im.desktop;

/**
 * A plug-in bean's interest in a conference window (MessengerConferenceContainer).
 */
public interface MessengerConferenceListener {
}
