/*
 * Dialog that asks for a user ID and the buddy-list group to add that contact to. The caller
 * constructs it, shows it and, once it closes, reads getUID and getGroup. The buttons panel is
 * given this dialog, and actionPerformed handles its ok, cancel and help commands. OK stores the
 * typed ID only when the field is non-empty and then closes the dialog, so getUID stays null after
 * cancel or a window close. addToGroup fills the group combo box while the dialog is built and
 * picks which group starts selected.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class
AddContactByUID extends JDialog implements ActionListener{
    /**
     * Group name to preselect when the parent frame is not a Communicator.
     */
    String _group;
    private Frame _parentFrame;

    static SafeResourceBundle addContactByUID = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
    /** Creates new form AddContactByUID */
    public AddContactByUID(Frame parent, boolean modal,String group) {
        super(parent);
        _group = group;
        _parentFrame=parent;
        // initComponents applies the modal flag; when it is set, showing the dialog blocks the
        // caller until the dialog closes.
        initComponents(modal);
        pack();
    }
    private void initComponents(boolean model) {

        pnlButtons = new DialogButtonsPanel(this);
		centerPanel = new JPanel();
        String title = addContactByUID.getString("AddByUid_title");
		setTitle(title);

        lblUID = new JLabel();
        txtUID = new JTextField();
        lblContacts = new JLabel();
        cmbAddContact = new JComboBox();

        getContentPane().setLayout(new java.awt.GridBagLayout());

        setModal(model);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        // Clears the current focus owner and asks for focus on the ID field, so typing starts
        // there.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
        txtUID.requestFocus(); // set default focus for the dialog.

		centerPanel.setLayout(new GridBagLayout());

        // UID Label and Text
        lblUID = SwingUtils.makeLabelItem(addContactByUID, "User_ID", "User_ID_M", txtUID);
        GridBagConstraints w = new GridBagConstraints();
        w.insets=new Insets(12,10,0,0);
        w.anchor=GridBagConstraints.WEST;
        centerPanel.add(lblUID, w);

        w = new GridBagConstraints();
        w.fill=GridBagConstraints.HORIZONTAL;
        w.insets=new Insets(12,5,0,10);
        w.anchor=GridBagConstraints.WEST;
        w.weightx=1;
        centerPanel.add(txtUID, w);

		// Add Contact to Label and Combo Box
        lblContacts = SwingUtils.makeLabelItem(addContactByUID, "Add_Contact_to", "Add_Contact_to_M", cmbAddContact);
        w = new GridBagConstraints();
        w.gridy=1;
        w.insets=new Insets(5,10,5,0);
        w.anchor=GridBagConstraints.WEST;
        centerPanel.add(lblContacts, w);

        w = new GridBagConstraints();
        w.gridx=1;
        w.gridy=1;
        w.fill=GridBagConstraints.HORIZONTAL;
        w.insets=new Insets(5,5,2,10);
        w.anchor=GridBagConstraints.WEST;
        w.weightx=1;
		centerPanel.add(cmbAddContact,w);



        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;

        // Fills the combo box here, so the pack call in the constructor sizes it to its items.
        addToGroup();
		getContentPane().add(centerPanel, gridBagConstraints1);


		// Places the buttons in row 2, below the center panel; a gridwidth of 0 equals
		// GridBagConstraints.REMAINDER, so the buttons span the rest of the row.
		getContentPane().add(pnlButtons, new GridBagConstraints(0, 2, 0, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(17,12,12,12), 0, 0));

		pnlButtons.setDefaultButton(DialogButtonsPanel.OK);

    }

    public String
    getUID() {
        return UID;
    }


    /**
     * Reads the combo box when called, so it returns whichever group is selected at that moment,
     * whether or not OK was pressed.
     */
    public String
    getGroup() {
        return cmbAddContact.getSelectedItem().toString();
    }

    /** Closes the dialog */
    private void closeDialog(WindowEvent evt) {
        setVisible(false);
        dispose();
    }

    /**
     * Dispatches on the action command; any command other than ok, cancel or help does nothing.
     */
    public void actionPerformed(ActionEvent event){

        event.getSource();
        String actionCommand = event.getActionCommand();

        if(actionCommand == "ok") {
            OK();
        } else
            if(actionCommand == "cancel") {
                close();
            } else {
                if(actionCommand == "help") {
                    help();
                }
            }
    }

    private void help() {
        HelpManager.showHelp("addcontactbyid");
    }

    private void OK() {
        String msg = addContactByUID.getString("UID_Cannot_be_Null");

        group = cmbAddContact.getSelectedItem().toString();

        // Only an exactly empty field is refused: the message is shown and the dialog stays open
        // with UID unchanged, while text of only spaces is accepted as typed.
        if(txtUID.getText().toString().compareTo("")==0){
            JOptionPane.showMessageDialog(this,msg);
            return;
        }
        UID = txtUID.getText().toString();
		close();
    }

    private void close() {
        setVisible(false);
        dispose();
    }

    /**
     * Adds every group in order and records the index of the last one equal to _group, defaulting
     * to 0, so groups A, B with _group B give index 1. With a Communicator parent, that frame's
     * current group is selected instead; if nothing ends up selected, the first group is chosen.
     */
    private void addToGroup() {
        cmbAddContact.removeAllItems();
        String[] grps = BuddyListManager.getBuddyListGroups();
		int sel=0;
		for (int x=0; x<grps.length;x++) {
			if (grps[x].equals(_group)) sel=x;
            cmbAddContact.addItem(grps[x]);
		}
        if(_parentFrame instanceof Communicator)
            cmbAddContact.setSelectedItem(((Communicator)_parentFrame).getCurrentBuddyListGroup());
        else if (cmbAddContact.getItemCount() > 0)
            cmbAddContact.setSelectedIndex(sel);
        // If no group is selected, just select the first one
        if (cmbAddContact.getSelectedIndex() == -1 && cmbAddContact.getItemCount() > 0) {
            cmbAddContact.setSelectedIndex(0);
        }
    }

    /**
     * Null until OK accepts a non-empty ID.
     */
    private String UID = null;
    private String group = null;

	private DialogButtonsPanel pnlButtons;

	private JPanel centerPanel;

    private JLabel lblContacts;
    private JComboBox cmbAddContact;
    private JTextField txtUID;
    private JLabel lblUID;
}
