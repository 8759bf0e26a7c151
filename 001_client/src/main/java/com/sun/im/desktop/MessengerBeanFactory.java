package com.sun.im.desktop;

/**
 * A plug-in bean, named by its class in the messenger's bean lists: init is called once the
 * messenger runs, getEventListener for each conference window.
 */
public class MessengerBeanFactory {

    public void init() {
    }

    /**
     * The bean's listener for a component in the window, or null for none.
     */
    public MessengerEventListener getEventListener(MessengerConferenceContainer container) {
        return null;
    }
}
