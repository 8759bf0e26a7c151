/*
 * Wraps the transcript bean and turns its pane's focus and caret events into RoomMsgUIEvents for
 * registered listeners. It also builds localized join, leave and subject notices from bundle
 * templates. Registration and firing share the container's lock. Listeners are called on a copy
 * taken under that lock, so one may register or unregister during a callback.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.swing.Chat;
import com.sun.im.service.util.HtmlUtility;
import com.sun.im.service.util.StringUtility;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * The message part of a room view (RoomMsgViewBean), with the notices of users joining and
 * leaving and of subject changes.
 */
public class RoomMsgViewContainer extends JPanel {

    private RoomMsgViewBean _bean;
    private LinkedList _listeners = new LinkedList();

    public RoomMsgViewContainer(JFrame frame) {
        super(new BorderLayout());
        _bean = new RoomMsgViewBean(frame);
        add(_bean, BorderLayout.CENTER);
        // Gaining focus fires type 1. Every caret move, selection changes included, fires type 2.
        _bean.getPane().addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                fire(1);
            }
        });
        _bean.getPane().addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                fire(2);
            }
        });
    }

    public RoomMsgViewBean getBean() {
        return _bean;
    }

    public synchronized void addRoomMsgUIListener(RoomMsgUIListener l) {
        // A listener added twice is kept once, so it hears each event once.
        if (!_listeners.contains(l)) {
            _listeners.add(l);
        }
    }

    public synchronized void removeRoomMsgUIListener(RoomMsgUIListener l) {
        _listeners.remove(l);
    }

    private void fire(int type) {
        RoomMsgUIEvent e = new RoomMsgUIEvent(this, type);
        LinkedList l;
        synchronized (this) {
            // The copy lets listeners run outside the lock, so they neither block registration nor
            // fail when the list changes mid-loop.
            l = new LinkedList(_listeners);
        }
        for (Iterator i = l.iterator(); i.hasNext();) {
            ((RoomMsgUIListener) i.next()).newRoomMsgEvent(e);
        }
    }

    private static String format(String key, String name) {
        // Replaces __MACRO__ in the bundle text for key with the escaped name.
        return StringUtility.substitute(Chat.chatPanelBundle.getString(key), "__MACRO__", HtmlUtility.escape(name));
    }

    public void displayUserJoinedMsg(String name) {
        _bean.displayMessage(format("ChatPanel_userjoined", name));
    }

    public void displayUserLeftMsg(String name) {
        _bean.displayMessage(format("ChatPanel_userleft", name));
    }

    public void displaySubjectChanged(String name, String subject) {
        // Two passes: format fills __MACRO__ with the escaped name, then __MACRO1__ is filled with
        // the escaped subject.
        _bean.displayMessage(StringUtility.substitute(format("ChatPanel_subjectchanged", name), "__MACRO1__", HtmlUtility.escape(subject)));
    }

    public void displayMessage(boolean isMe, String html, String name) {
        _bean.displayMessage(isMe, html, name);
    }

    public void displayMessage(String html) {
        _bean.displayMessage(html);
    }

    /**
     * A message shown within a notice: format holds __MACRO__ for the message.
     */
    public void displayMessage(String html, String format) {
        // Unlike the notices above, html goes into the template unescaped.
        _bean.displayMessage(StringUtility.substitute(format, "__MACRO__", html));
    }

    public void close() {
        synchronized (this) {
            // Only registered listeners are dropped. The pane keeps its focus and caret listeners,
            // so later events are fired to no one.
            _listeners.clear();
        }
    }
}
