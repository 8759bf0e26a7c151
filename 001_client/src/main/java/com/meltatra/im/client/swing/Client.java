package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.Manager;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerMessageListener;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.NotificationServiceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The running client: its contact list window (BuddyList) and its chat windows (Chat). It
 * hears the messages that reach the user outside conferences and hands them on by content
 * type: moderated messages to their rooms, attachments (messages of more than one part) to the
 * chats and rooms of their sender, the others to the plug-in beans' listeners.
 */
public class Client extends MessengerAppContext implements NotificationServiceListener {

    private static volatile boolean _connected = false;

    private BuddyList _buddyList;
    private Chat _chat;
    private Map _messageListeners = new HashMap();

    public Client() {
        _buddyList = new BuddyList(this);
        _chat = new Chat(this);
    }

    public static boolean isConnected() {
        return _connected;
    }

    public static void setConnected(boolean connected) {
        _connected = connected;
    }

    public BuddyList getBuddyList() {
        return _buddyList;
    }

    public Chat getChat() {
        return _chat;
    }

    public synchronized void addMessageListener(String contentType, MessengerMessageListener listener) {
        List l = (List) _messageListeners.get(contentType);
        if (l == null) {
            l = new ArrayList();
            _messageListeners.put(contentType, l);
        }
        l.add(listener);
    }

    /**
     * Shows the alert, its body HTML, in a dialog titled with its subject.
     */
    public void displayBotAlert(final String originator, final String subject, final String body) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane pane = new JOptionPane("<html>" + body + "</html>", JOptionPane.INFORMATION_MESSAGE);
                String title = (subject != null) ? subject : originator;
                pane.createDialog(_buddyList.getCommunicator(), title).setVisible(true);
            }
        });
    }

    public void onMessage(final Message message) {
        if ("application/x-iim-moderated".equals(message.getContentType())) {
            try {
                _chat.attachModeratedMessageToConference(message);
            } catch (CollaborationException e) {
                Manager.Out(e);
            }
            return;
        }
        if (message.getParts().length > 1) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Chat.attachMessageToRoomViews(message);
                }
            });
            return;
        }
        List l;
        synchronized (this) {
            l = (List) _messageListeners.get(message.getContentType());
            l = (l == null) ? new ArrayList() : new ArrayList(l);
        }
        for (Iterator i = l.iterator(); i.hasNext();) {
            ((MessengerMessageListener) i.next()).onMessage(message);
        }
    }
}
