package com.sun.im.desktop;

/**
 * What the running messenger offers its plug-in beans: the messages it receives, by content
 * type, and alerts shown to the user.
 */
public abstract class MessengerAppContext {

    private static MessengerAppContext _context;

    /**
     * The messenger made now is the one the beans get.
     */
    protected MessengerAppContext() {
        _context = this;
    }

    public static MessengerAppContext getAppContext() throws MessengerException {
        if (_context == null) {
            throw new MessengerException("the messenger is not running");
        }
        return _context;
    }

    /**
     * Hands the messages of the content type that reach the user to the listener.
     */
    public abstract void addMessageListener(String contentType, MessengerMessageListener listener);

    /**
     * Shows the user an alert from originator.
     */
    public abstract void displayBotAlert(String originator, String subject, String body);
}
