/*
 * Lists the candidates sorted, preselects those that also appear in selected, and lets the user
 * change the choice. OK copies the selected rows into _selection before the dialog closes; cancel
 * leaves it null, and getUserSelectionList returns whichever it holds.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.StringUtility;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Picks users to invite among the candidates; those given as selected start selected.
 * getUserSelectionList gives the users picked, or null after cancel.
 */
public class InviteUsers extends AutoOrientationJDialog implements ActionListener {

    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");

    private JList _list = new JList();
    /**
     * Stays null unless OK is pressed, so a null result means no choice was made.
     */
    private CollaborationPrincipal[] _selection = null;

    /**
     * @param expandGroups groups among the users stand for their members (the caller expands them)
     */
    public InviteUsers(Frame parent, Vector selected, Vector candidates, boolean expandGroups) {
        super(parent);
        // Candidates are sorted first so that the index used for preselection matches the row
        // shown.
        Vector all = StringUtility.sort(candidates);
        iIMListModel model = new iIMListModel(_list, all);
        _list.setModel(model);
        _list.setCellRenderer(new iIMListRenderer(model));
        for (int i = 0; i < all.size(); i++) {
            // Membership uses equals, so a selected user absent from the candidates is simply not
            // shown. Each match is added to the selection, keeping earlier ones.
            if (selected.contains(all.elementAt(i))) {
                _list.addSelectionInterval(i, i);
            }
        }
        getContentPane().setLayout(new BorderLayout(5, 5));
        getContentPane().add(new JLabel(bundle.getString("InviteUsers_label")), BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(_list), BorderLayout.CENTER);
        DialogButtonsPanel buttons = new DialogButtonsPanel(this, DialogButtonsPanel.OK | DialogButtonsPanel.CANCEL);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        buttons.setDefaultButton(DialogButtonsPanel.OK);
        setSize(300, 320);
        setLocationRelativeTo(parent);
    }

    public Object[] getUserSelectionList() {
        return _selection;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand() == "ok") {
            // Reads the rows selected at the moment of OK, in list order; with no rows the result
            // is an empty array, not null.
            List l = _list.getSelectedValuesList();
            _selection = (CollaborationPrincipal[]) l.toArray(new CollaborationPrincipal[l.size()]);
        }
        // Both buttons close the dialog the same way; only _selection differs.
        setVisible(false);
        dispose();
    }
}
