/*
 * Builds a window that holds a container of room views, with Chat, Edit and Tools menus acting on
 * whichever room view is current. Plain menu items report to the frame's own actionPerformed,
 * which dispatches by source. Send and Attach are actions that also serve the compose area, so
 * their enabled state is shared. Callers toggle items through the setter methods as rights and
 * selection change. Closing the window, or choosing Close with no room, leaves all rooms through
 * the container.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.iIMFrame;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.text.DefaultEditorKit;

/**
 * A window of chats and rooms, one tab each (RoomViewContainer), with their menus.
 */
public class RoomFrame extends iIMFrame {

    /**
     * Shared by all frames and read by the inner actions' constructors for their names.
     */
    static SafeResourceBundle bundle = Chat.chatPanelBundle;

    private RoomViewContainer _container;
    private SendAction _sendAction = new SendAction();
    private AttachAction _attachAction = new AttachAction();
    private JMenu _chatMenu;
    private JMenuItem _miSend;
    private JMenuItem _miInvite;
    private JMenuItem _miSubject;
    private JMenuItem _miModerate;
    private JMenuItem _miSave;
    private JMenuItem _miPrint;
    private JMenuItem _miClose;
    private JMenuItem _miCut;
    private JMenuItem _miCopy;
    private JMenuItem _miPaste;
    private JMenuItem _miSideChat;
    private JMenuItem _miAddContacts;

    public RoomFrame() {
        _container = new RoomViewContainer(this);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(_container, BorderLayout.CENTER);

        JMenuBar bar = new JMenuBar();
        _chatMenu = new JMenu(bundle.getString("RoomFrame_menu_chat"));
        // Adding the action makes a menu item bound to it, so the item's name and enabled state
        // follow the action.
        _miSend = _chatMenu.add(_sendAction);
        _chatMenu.add(_attachAction);
        _miInvite = item(_chatMenu, "RoomFrame_mi_invite");
        _miSubject = item(_chatMenu, "RoomFrame_mi_subject");
        _miModerate = item(_chatMenu, "ChatPanel_moderate");
        _chatMenu.addSeparator();
        _miSave = item(_chatMenu, "RoomFrame_mi_save");
        _miPrint = item(_chatMenu, "Print");
        _miClose = item(_chatMenu, "RoomFrame_mi_close");
        JMenu edit = new JMenu(bundle.getString("RoomFrame_menu_edit"));
        // The editor kit actions work on the focused text component; their default names are
        // replaced with the bundle's texts.
        _miCut = edit.add(new DefaultEditorKit.CutAction());
        _miCut.setText(bundle.getString("Cut"));
        _miCopy = edit.add(new DefaultEditorKit.CopyAction());
        _miCopy.setText(bundle.getString("Copy"));
        _miPaste = edit.add(new DefaultEditorKit.PasteAction());
        _miPaste.setText(bundle.getString("Paste"));
        JMenu tools = new JMenu(bundle.getString("RoomFrame_menu_tools"));
        _miSideChat = item(tools, "ChatPanel_sidechat___new_JMenuItem");
        _miAddContacts = item(tools, "RoomFrame_mi_addcontacts");
        bar.add(_chatMenu);
        bar.add(edit);
        bar.add(tools);
        setJMenuBar(bar);
        // No participants are selected yet, so Side chat and Add contacts start disabled.
        setToolsMenu(false);
        setSize(480, 420);
    }

    private JMenuItem item(JMenu menu, String key) {
        JMenuItem mi = new JMenuItem(bundle.getString(key));
        // Every item built here reports to this frame, which tells them apart by source in
        // actionPerformed.
        mi.addActionListener(this);
        menu.add(mi);
        return mi;
    }

    public RoomViewContainer getRoomViewContainer() {
        return _container;
    }

    public SendAction getSendAction() {
        return _sendAction;
    }

    public AttachAction getAttachAction() {
        return _attachAction;
    }

    public void actionPerformed(ActionEvent e) {
        RoomView rv = _container.getCurrentRoomView();
        Object src = e.getSource();
        // With no current room, only Close does anything; windowClosing does not read its event,
        // so null is passed.
        if (rv == null) {
            if (src == _miClose) {
                windowClosing(null);
            }
        } else if (src == _miClose) {
            // leaves the room shown; the window closes with its last room
            rv.exit();
        } else if (src == _miInvite) {
            try {
                rv.showInviteDialog();
            } catch (CollaborationException ex) {
                Manager.Out(ex);
            }
        } else if (src == _miSubject) {
            if (rv.canSetSubject()) {
                rv.setSubject();
            } else {
                // Without the right to set the subject, the user gets a message instead of the
                // dialog.
                ApplicationManager.showMessageBox(Chat.chatBundle.getString("You_do_not_have_access_privilege_to_that"));
            }
        } else if (src == _miModerate) {
            rv.moderate();
        } else if (src == _miSave) {
            rv.save();
        } else if (src == _miPrint) {
            rv.print();
        } else if (src == _miSideChat) {
            rv.handleChat();
        } else if (src == _miAddContacts) {
            rv.addContacts();
        }
    }

    /**
     * Leaves every room of the window and closes it.
     */
    public void windowClosing(WindowEvent event) {
        _container.close(true);
    }

    public void setPasteItemEnabled(boolean b) {
        _miPaste.setEnabled(b);
    }

    public void setCopyItemEnabled(boolean b) {
        _miCopy.setEnabled(b);
    }

    public void setCutItemEnabled(boolean b) {
        _miCut.setEnabled(b);
    }

    public void setEditItemsEnabled(boolean b) {
        setCutItemEnabled(b);
        setCopyItemEnabled(b);
        setPasteItemEnabled(b);
    }

    public void setModeratedMenuItemEnabled(boolean b) {
        _miModerate.setEnabled(b);
    }

    public void setModeratedMenuItemText(String text) {
        _miModerate.setText(text);
    }

    public void setSubjectMenuItemEnabled(boolean b) {
        _miSubject.setEnabled(b);
    }

    /**
     * Whether the user can write here: Send, Attach and Invite.
     */
    public void setSendMenu(boolean b) {
        // Send is hidden rather than disabled, while Attach and Invite are disabled and also need
        // their policy flags. With b true but ALLOW_ATTACHMENTS false, Attach stays disabled both
        // in the menu and on the tool bar button that shares the action.
        _miSend.setVisible(b);
        _attachAction.setEnabled(b && Manager.ALLOW_ATTACHMENTS);
        _miInvite.setEnabled(b && Manager.ALLOW_INVITE_OTHERS);
    }

    /**
     * Whether users are selected in the participant list, for the Tools menu.
     */
    public void setToolsMenu(boolean b) {
        // Each item needs both a selection and its policy flag; with ALLOW_CHAT false, Side chat
        // stays disabled whatever is selected.
        _miSideChat.setEnabled(b && Manager.ALLOW_CHAT);
        _miAddContacts.setEnabled(b && Manager.ALLOW_CONTACT_MANAGEMENT);
    }

    /**
     * Sends what is typed in the current room.
     */
    public class SendAction extends AbstractAction {
        SendAction() {
            super(bundle.getString("Send"));
        }

        public void actionPerformed(ActionEvent e) {
            // The room is looked up when the action fires, not when it was made, so one action
            // serves every tab; with no room it does nothing.
            RoomView rv = _container.getCurrentRoomView();
            if (rv != null) {
                rv.sendMessage();
            }
        }
    }

    /**
     * Chooses a file to send with the next message of the current room.
     */
    public class AttachAction extends AbstractAction {
        AttachAction() {
            super(bundle.getString("RoomFrame_mi_attach"));
        }

        public void actionPerformed(ActionEvent e) {
            RoomView rv = _container.getCurrentRoomView();
            // Uses the same lookup as SendAction, so the attachment goes to the room shown at the
            // time.
            if (rv != null) {
                rv.attach();
            }
        }
    }
}
