package com.sun.im.desktop;

import java.awt.Component;

/**
 * A conference window as a plug-in bean sees it.
 */
public interface MessengerConferenceContainer {

    /**
     * Sends the text to the conference.
     */
    public void addTextMessage(String text) throws MessengerException;

    public void addConferenceListener(MessengerConferenceListener listener);

    public void removeConferenceListener(MessengerConferenceListener listener);

    public Component getComponent();

    public MessengerAppContext getAppContext();

    public void outputError(String errorText);

    public void setServerArchive(boolean archive);

    public boolean isSomeoneTyping(boolean includingMe);
}
