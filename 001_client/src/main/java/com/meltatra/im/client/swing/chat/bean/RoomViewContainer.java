/*
 * Keeps one tab per room view in a frame and acts as each view's RoomViewUIListener. Views are
 * held in both _views and the tabbed pane. add and remove keep the two in step and hook or unhook
 * this container as the view's listener. Selecting a tab points the frame's default button, menus
 * and title at that view. View events drive blinking, titles, side chats, attachment saving and
 * leaving; removing the last view disposes the frame.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.Chat;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The tabs of a room window: a RoomView for each chat or room.
 */
public class RoomViewContainer extends JPanel implements RoomViewUIListener {

    private RoomFrame _frame;
    private JTabbedPane _tabs = new JTabbedPane();
    private Vector _views = new Vector();

    public RoomViewContainer(RoomFrame frame) {
        super(new BorderLayout());
        _frame = frame;
        add(_tabs, BorderLayout.CENTER);
        // Enter in the editor presses the Send button of the room shown; the menus are its
        _tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                RoomView rv = getCurrentRoomView();
                // Only a view with write access sets the default button; otherwise the root pane
                // keeps the one it had.
                if (rv != null && rv.hasWriteAccess()) {
                    _frame.getRootPane().setDefaultButton(rv.getRoomEditorViewContainer().getDefaultButton());
                }
                if (rv != null) {
                    // The send menu follows the visibility of the view's edit pane. The subject
                    // item is disabled for a room that RoomManager judges likely private.
                    _frame.setSendMenu(rv.pnlEdit.isVisible());
                    _frame.setModeratedMenuItemEnabled(rv.isModerateEnabled());
                    _frame.setModeratedMenuItemText(rv.getModeratedText());
                    _frame.setSubjectMenuItemEnabled(!RoomManager.isLikelyPrivate(rv.getConference()));
                    updateTitle(rv);
                }
            }
        });
    }

    public RoomFrame getRoomFrame() {
        return _frame;
    }

    public Vector getRoomViews() {
        return _views;
    }

    public RoomView getCurrentRoomView() {
        return (RoomView) _tabs.getSelectedComponent();
    }

    private RoomView find(String destination) {
        for (int i = 0; i < _views.size(); i++) {
            RoomView rv = (RoomView) _views.elementAt(i);
            // Exact equals match, and the first match wins. With no match, find returns null, and
            // every caller treats that as nothing to do.
            if (rv.getConference().getDestination().equals(destination)) {
                return rv;
            }
        }
        return null;
    }

    private void add(RoomView rv) throws CollaborationException {
        rv.addRoomViewUIListener(this);
        _views.addElement(rv);
        _tabs.addTab(rv.getRoomTitle(), rv);
        // Selecting the tab fires the change listener before init runs. updateTitle afterwards
        // refreshes the titles from the initialized view.
        _tabs.setSelectedComponent(rv);
        rv.init();
        updateTitle(rv);
    }

    /**
     * Joins the room in a new tab.
     * @param isConference a room, rather than a chat
     */
    public void addNewRoom(Conference conf, boolean isConference) throws CollaborationException {
        add(new RoomView(_frame, this, conf, isConference, null));
    }

    /**
     * Opens a new private room in a new tab and returns it.
     */
    public Conference addNewChatRoom(String server, boolean isConference) throws CollaborationException {
        RoomView rv = new RoomView(_frame, this, null, isConference, null);
        // Built with a null conference. If the view still has none, no tab is added and the
        // exception names the server.
        if (rv.getConference() == null) {
            throw new CollaborationException("no private room at " + server);
        }
        add(rv);
        return rv.getConference();
    }

    public void setRoomFocus(String destination) {
        RoomView rv = find(destination);
        if (rv != null) {
            _tabs.setSelectedComponent(rv);
            rv.requestDefaultFocus();
        }
    }

    /**
     * The users a chat is with; with one user it is a one-to-one chat.
     */
    public void setRoomProperties(String destination, CollaborationPrincipal[] users) {
        RoomView rv = find(destination);
        // Exactly one user makes a one-to-one chat with that user as recipient. Otherwise only the
        // titles are refreshed.
        if (rv != null && users != null && users.length == 1) {
            rv.setOnetoOneChat(true);
            rv.setRecipient(users[0]);
        }
        updateTitle(rv);
    }

    public void setInviteList(CollaborationPrincipal[] users, String destination) {
        RoomView rv = find(destination);
        if (rv != null) {
            rv.setInviteList(users);
            updateTitle(rv);
        }
    }

    public void showInviteMsg(String destination, InviteMessage message) throws CollaborationException {
        RoomView rv = find(destination);
        if (rv != null) {
            rv.showInviteMsg(message);
        }
    }

    public void localStatusMessage(String msg) {
        RoomView rv = getCurrentRoomView();
        if (rv != null) {
            rv.displayMessage(msg);
        }
    }

    public void changeModeratedTabTitleOn(RoomView rv) {
        updateTitle(rv);
    }

    public void changeModeratedTabTitleOff(Conference c, RoomView rv) {
        updateTitle(rv);
    }

    private void updateTitle(RoomView rv) {
        if (rv == null) {
            return;
        }
        try {
            int i = _tabs.indexOfComponent(rv);
            if (i >= 0) {
                _tabs.setTitleAt(i, rv.getRoomTitle());
            }
            // The frame title follows only the selected view, so updating a background tab leaves
            // it alone.
            if (rv == getCurrentRoomView()) {
                _frame.setTitle(rv.getRoomFrameTitle());
            }
        } catch (CollaborationException e) {
            Manager.Out(e);
        }
    }

    /**
     * Leaves the room of rv and drops its tab; the window closes with its last tab.
     */
    private void remove(RoomView rv) {
        rv.removeRoomViewUIListener(this);
        // The listener is removed first, so the closing view's events no longer reach this
        // container.
        _views.removeElement(rv);
        _tabs.remove(rv);
        rv.close();
        if (_views.isEmpty()) {
            Chat.removeFrame(_frame);
            _frame.dispose();
        }
    }

    /**
     * Leaves every room.
     * @param closeFrame close the window too
     */
    public void close(boolean closeFrame) {
        while (!_views.isEmpty()) {
            // Takes views from the end one by one and unhooks and closes each as remove does. The
            // frame is touched only after the loop, and only when closeFrame is set.
            RoomView rv = (RoomView) _views.lastElement();
            rv.removeRoomViewUIListener(this);
            _views.removeElement(rv);
            _tabs.remove(rv);
            rv.close();
        }
        if (closeFrame) {
            Chat.removeFrame(_frame);
            _frame.dispose();
        }
    }

    public void newRoomViewEvent(RoomViewUIEvent e) {
        // the source is the view, or a part of it: the room tells which view it is
        RoomView rv = (e.getSource() instanceof RoomView) ? (RoomView) e.getSource() : find(e.getRoomId());
        if (rv == null) {
            return;
        }
        switch (e.getType()) {
        case 0:
            _frame.setFrameBlinking(false);
            break;
        case 1:
            // Blinks only while the frame is not the active window.
            if (!_frame.isActive()) {
                _frame.setFrameBlinking(true);
            }
            break;
        case 2:
            remove(rv);
            break;
        case 3:
            updateTitle(rv);
            break;
        case 5:
            try {
                iIM._client.getChat().startNewChat(UserCache.getPrincipal(e.getUIDs()));
            } catch (CollaborationException ex) {
                Manager.Out(ex);
            }
            break;
        case 7:
            // Saves only messages with at least two parts, the name and the content. One-part
            // messages, type 6 and any other type do nothing here.
            if (e.getMessage() instanceof Message && ((Message) e.getMessage()).getParts().length > 1) {
                saveAttachment((Message) e.getMessage());
            }
            break;
        default:
            break;
        }
    }

    /**
     * Offers to save an attachment (ClientMessageFactory.sendAttachments: the file's name, then
     * its bytes) in a file.
     */
    private void saveAttachment(Message m) {
        try {
            MessagePart[] parts = m.getParts();
            JFileChooser fc = new JFileChooser();
            // Only the last path element of the sent name is offered, so "docs/a.txt" suggests
            // "a.txt".
            fc.setSelectedFile(new File(new File(parts[0].getContent()).getName()));
            if (fc.showSaveDialog(_frame) == JFileChooser.APPROVE_OPTION) {
                try (InputStream in = parts[1].getInputStream()) {
                    // Overwrites an existing file, and try-with-resources closes the stream either
                    // way.
                    Files.copy(in, fc.getSelectedFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (CollaborationException | IOException ex) {
            // Failures reading the parts or writing the file are shown in a message box.
            ApplicationManager.showMessageBox(ex.toString());
        }
    }
}
