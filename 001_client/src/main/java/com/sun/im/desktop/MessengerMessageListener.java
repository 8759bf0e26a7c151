package com.sun.im.desktop;

import com.sun.im.service.ReadOnlyMessage;

/**
 * Hears messages of a content type (MessengerAppContext.addMessageListener).
 */
public interface MessengerMessageListener {

    public void onMessage(ReadOnlyMessage message);
}
