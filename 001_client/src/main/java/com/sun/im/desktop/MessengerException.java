package com.sun.im.desktop;

/**
 * A failure of the messenger to do what a plug-in bean asked.
 */
public class MessengerException extends Exception {

    public MessengerException(String msg) {
        super(msg);
    }
}
