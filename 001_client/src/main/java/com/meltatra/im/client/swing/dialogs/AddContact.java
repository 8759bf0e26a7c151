/*
 * Shows a fixed set of users read-only with a group chooser, and on OK adds all of them to the
 * chosen group through the buddy list; any button ends the dialog.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationPrincipal;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Adds the users shown to a group of the contact list.
 */
public class AddContact extends AutoOrientationJDialog implements ActionListener {

    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");

    private Vector _users;
    /**
     * Groups are read once when the dialog is built; groups added while it is open do not appear.
     */
    private JComboBox _group = new JComboBox(BuddyListManager.getBuddyListGroups());

    public AddContact(Frame parent, Vector users, boolean modal) {
        super(parent);
        _users = users;
        setModal(modal);
        setTitle(bundle.getString("AddContact_title"));
        JList list = new JList();
        iIMListModel model = new iIMListModel(list, users);
        list.setModel(model);
        list.setCellRenderer(new iIMListRenderer(model));
        // Disabled because the list only displays: every user in it is added, not just selected
        // ones.
        list.setEnabled(false);
        getContentPane().setLayout(new BorderLayout(5, 5));
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(_group, BorderLayout.NORTH);
        // The panel reports its buttons to this dialog's actionPerformed.
        DialogButtonsPanel buttons = new DialogButtonsPanel(this, DialogButtonsPanel.OK | DialogButtonsPanel.CANCEL);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        buttons.setDefaultButton(DialogButtonsPanel.OK);
        setSize(300, 260);
        setLocationRelativeTo(parent);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand() == "ok") {
            // All users go in one call to the group selected in the combo; the vector must hold
            // only CollaborationPrincipal objects or the array copy fails.
            CollaborationPrincipal[] p = (CollaborationPrincipal[]) _users.toArray(new CollaborationPrincipal[_users.size()]);
            iIM._client.getBuddyList().addUsersToBuddyListGroup(p, (String) _group.getSelectedItem());
        }
        // OK and cancel both end here, hiding and releasing the dialog.
        setVisible(false);
        dispose();
    }
}
