/*
 * Keeps messages awaiting moderation in a list and lets the moderator act on the selected one.
 * addQuestion wraps each incoming message with its author and appends it on the event thread.
 * Approve and Reject share one handler. It removes the selected entry and sends that entry's
 * message to the room's conference, with a code that tells the two buttons apart.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The queue of messages waiting for the moderator of a room: each is approved (it goes to the
 * room) or rejected.
 */
public class RoomModeratedBean extends JPanel implements ActionListener {

    private RoomView _view;
    /**
     * Shared by the JList and getMessageQueueSize. Its entries are Question objects, which is why
     * the cast in actionPerformed holds.
     */
    private DefaultListModel _model = new DefaultListModel();
    private JList _list = new JList(_model);
    private JButton _approve = new JButton(Chat.chatPanelBundle.getString("RoomModerated_approve"));
    private JButton _reject = new JButton(Chat.chatPanelBundle.getString("RoomModerated_reject"));

    public RoomModeratedBean(RoomView rv) {
        super(new BorderLayout());
        _view = rv;
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(_approve);
        buttons.add(_reject);
        _approve.addActionListener(this);
        _reject.addActionListener(this);
        add(new JScrollPane(_list), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    public int getMessageQueueSize() {
        return _model.size();
    }

    /**
     * Queues the message (on the event thread, where the list is drawn).
     */
    public void addQuestion(CollaborationPrincipal from, Message m) {
        Question q = new Question(from, m);
        SwingUtilities.invokeLater(() -> _model.addElement(q));
    }

    public void actionPerformed(ActionEvent e) {
        Question q = (Question) _list.getSelectedValue();
        // With nothing selected, an empty queue included, neither button does anything.
        if (q == null) {
            return;
        }
        // The entry leaves the queue before the send, whichever button was pressed.
        _model.removeElement(q);
        // The code depends only on the event source: 36 for Approve, and 40 for any other source,
        // which here is Reject.
        ClientMessageFactory.sendModeratedConferenceMsg(q.message, _view.getConference(), (e.getSource() == _approve) ? 36 : 40, null);
    }

    /** A queued message, shown with its author. */
    private static class Question {
        final CollaborationPrincipal from;
        final Message message;

        Question(CollaborationPrincipal from, Message message) {
            this.from = from;
            this.message = message;
        }

        public String toString() {
            // Only the first part is shown, so a message with no parts shows just its author.
            String text = (message.getParts().length > 0) ? ClientMessageFactory.getHTMLContent(message.getParts()[0]) : "";
            return "<html><b>" + from.getDisplayName() + ":</b> " + text + "</html>";
        }
    }
}
