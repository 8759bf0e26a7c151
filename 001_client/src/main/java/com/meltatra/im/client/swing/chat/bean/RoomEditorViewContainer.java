/*
 * Builds the compose area of a room view: a tool bar of style toggles, the frame's attach action
 * and a panel for plug-in bean buttons, above the editor bean that this panel creates. Style
 * clicks are passed to the editor and focus is returned to it. The chosen attachment is held in
 * attach_file until validateView clears it after a send. Listener, focus and close calls are
 * forwarded to the editor.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.Chat;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The compose part of a room view: a tool bar (bold, italic, underline, attach and the plug-in
 * beans' buttons) over the editor (RoomEditorViewBean).
 */
public class RoomEditorViewContainer extends JPanel implements ActionListener {

    /** the plug-in beans' toggle buttons */
    public JPanel pnlBeans = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 0));

    /** the file sent with the next message, or null */
    public File attach_file = null;

    private JFrame _frame;
    private RoomEditorViewBean _bean;
    private JToolBar _toolBar = new JToolBar();
    private JToggleButton _bold = new JToggleButton("B");
    private JToggleButton _italic = new JToggleButton("I");
    private JToggleButton _underline = new JToggleButton("U");
    private JButton _attach = new JButton();

    public RoomEditorViewContainer(JFrame frame, RoomView rv) {
        super(new BorderLayout());
        _frame = frame;
        _bean = new RoomEditorViewBean(frame, this, rv);
        _toolBar.setFloatable(false);
        _toolBar.add(_bold);
        _toolBar.add(_italic);
        _toolBar.add(_underline);
        _toolBar.addSeparator();
        // The frame must be a RoomFrame, or the cast throws. The button shares that frame's
        // AttachAction, so enabling or disabling the action there also affects this button.
        _attach.setAction(((RoomFrame) frame).getAttachAction());
        _toolBar.add(_attach);
        _toolBar.add(pnlBeans);
        _bold.addActionListener(this);
        _italic.addActionListener(this);
        _underline.addActionListener(this);
        add(_toolBar, BorderLayout.NORTH);
        add(_bean, BorderLayout.CENTER);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == _bold) {
            _bean.setBold(_bold.isSelected());
        } else if (e.getSource() == _italic) {
            _bean.setItalic(_italic.isSelected());
        } else if (e.getSource() == _underline) {
            _bean.setUnderline(_underline.isSelected());
        }
        // Focus goes back to the editor after any toggle, so typing resumes without clicking into
        // the text.
        _bean.requestDefaultFocus();
    }

    public RoomEditorViewBean getBean() {
        return _bean;
    }

    public void addRoomEditorUIListener(RoomEditorUIListener l) {
        _bean.addRoomEditorUIListener(l);
    }

    public void removeRoomEditorUIListener(RoomEditorUIListener l) {
        _bean.removeRoomEditorUIListener(l);
    }

    public void setAttachmentEnabled(boolean b) {
        // Shown only when both the caller and the ALLOW_ATTACHMENTS policy allow it, so
        // setAttachmentEnabled(true) still hides the button when the policy denies attachments.
        _attach.setVisible(b && Manager.ALLOW_ATTACHMENTS);
    }

    public JButton getDefaultButton() {
        return _bean.getDefaultButton();
    }

    public void showToolBar(boolean b) {
        _toolBar.setVisible(b);
    }

    public int getToolBarHeight() {
        return _toolBar.getPreferredSize().height;
    }

    public boolean isToolBarVisible() {
        return _toolBar.isVisible();
    }

    /**
     * Chooses the file to send with the next message.
     */
    public void attachFile() {
        JFileChooser fc = new JFileChooser();
        // On cancel, any earlier attachment stays as it was.
        if (fc.showOpenDialog(_frame) == JFileChooser.APPROVE_OPTION) {
            attach_file = fc.getSelectedFile();
            _attach.setToolTipText(attach_file.getName());
            _bean.resetSendButton();
        }
    }

    public boolean isNotAttached() {
        return attach_file == null;
    }

    /**
     * After a message was sent: the attachment went with it.
     */
    public void validateView() {
        attach_file = null;
        // The tool tip goes back to the Attach label, which uses the same bundle key that names
        // the AttachAction.
        _attach.setToolTipText(Chat.chatPanelBundle.getString("RoomFrame_mi_attach"));
        _bean.resetSendButton();
    }

    public boolean requestDefaultFocus() {
        return _bean.requestDefaultFocus();
    }

    public void close() {
        _bean.close();
    }
}
