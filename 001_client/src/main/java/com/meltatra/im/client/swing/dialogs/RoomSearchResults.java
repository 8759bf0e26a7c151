/*
 * Shows a sorted list of conference rooms in a dialog and lets the user select any number of them.
 * The constructor sorts the given vector once and builds the list model over it, so the row
 * indices the list reports map directly onto vector positions in getSelectedRooms. The OK and
 * Cancel commands and a double click on the list all end in close, which hides and disposes the
 * dialog. The caller reads the outcome afterwards through getSelectedRooms or
 * getUserSelectionList.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.Conference;
import com.sun.im.service.util.StringUtility;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Search results dialog
 */

public class RoomSearchResults extends AutoOrientationJDialog implements ActionListener, MouseListener {
    /**
     * Shared resource bundle for the dialogs package; only the title key is read here.
     */
    static SafeResourceBundle searchResultsBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");

    private Frame _parentFrame;

    /**
     * Rooms as returned by StringUtility.sort; both getters cast or copy the elements into
     * Conference arrays, so every entry must be a Conference.
     */
    private Vector _recipientList;

    private String _label1 = null;
    private String _label2 = null;

    private iIMListModel recptModel;

    private iIMListRenderer recptRenderer;

    /**
     * Taken from the constructor and read only by getSelectedRooms.
     */
    private boolean _expandGroupsOnAdd = false;

    /** Creates new form RoomSearchResults */
    public RoomSearchResults(Frame parent, Vector recipientList, boolean expandGroupsOnAdd, String label1, String label2) {
        super(parent);
        this._parentFrame = parent;
        this._label1 = label1;
        this._label2 = label2;
        // The list is sorted once, here. The model and getSelectedRooms both index this same
        // sorted vector, so list positions and vector positions always match.
        _recipientList = StringUtility.sort(recipientList);
        _expandGroupsOnAdd = expandGroupsOnAdd;
        initComponents();
    }

    private void initComponents() {

        // The panel is handed this dialog, whose actionPerformed handles the ok, cancel and help
        // commands.
        pnlButtons = new DialogButtonsPanel(this);
        setTitle(searchResultsBundle.getString("RoomSearchResults_title"));
        getContentPane().setLayout(new GridBagLayout());

        setSize(380, 350);
        // The dialog is built hidden, so the caller decides when to show it.
        setVisible(false);
        pnlTop.setLayout(new GridBagLayout());

        // The top panel gets all extra space (weights 1.0 and 1.0) plus 383 by 203 pixels of
        // internal padding; the button row has weighty 0, so it only stretches sideways.
        getContentPane().add(pnlTop,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 383,
                        203));
        getContentPane().add(pnlButtons,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        /**
         * Set up default button.
         */
        pnlButtons.setDefaultButton(DialogButtonsPanel.OK);

        lblRecipients.setText(_label1);
        // gridx -1 is GridBagConstraints.RELATIVE and gridwidth 0 is REMAINDER, so each label
        // occupies a full row of its own.
        pnlTop.add(lblRecipients,
                new GridBagConstraints(-1, 0, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

        lblRecipients2.setText(_label2);
        // Ties this label to the list for accessibility, so the label names the list.
        lblRecipients2.setLabelFor(lstRecipients);
        pnlTop.add(lblRecipients2,
                new GridBagConstraints(-1, 1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

        pnlTop.add(scrRecipients, new GridBagConstraints(0, 2, 2, 3, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5,
                2, 5), 216, 168));

        scrRecipients.setViewportView(lstRecipients);
        lstRecipients.addMouseListener(this);

        // The model and renderer wrap the same sorted vector that getSelectedRooms indexes.
        recptModel = new iIMListModel(lstRecipients, _recipientList);
        recptRenderer = new iIMListRenderer(recptModel);

        lstRecipients.setCellRenderer(recptRenderer);
        lstRecipients.setModel(recptModel);

        recptModel.changed(_recipientList);
    }

    /**
     * getSelectedIndices returns indices in ascending order, so rooms come back in sorted order.
     * For example, selecting rows 2 and 0 of [a, b, c] yields {a, c}. With no selection the method
     * returns null rather than an empty array.
     */
    public Conference[] getSelectedRooms() {
        String[] uids = null;
        int[] sel = lstRecipients.getSelectedIndices();
        Vector tmp = new Vector();

        if (sel.length > 0) {
            for (int n = 0; n < sel.length; n++) {
                Conference ip = (Conference) _recipientList.elementAt(sel[n]);
                if (!_expandGroupsOnAdd) {
                    tmp.addElement(ip);
                }
                else {
                    tmp.addElement(ip);
                }
            }
            Conference[] ret = new Conference[tmp.size()];
            tmp.copyInto(ret);
            return ret;
        }
        return null;
    }

    /**
     * Returns every room in sorted order, whatever is selected; copyInto throws
     * ArrayStoreException if any element is not a Conference.
     */
    public Conference[] getUserSelectionList() {
        Conference[] ret = new Conference[_recipientList.size()];
        _recipientList.copyInto(ret);
        System.out.println(_recipientList);
        return ret;
    }

    public void close() {
        setVisible(false);
        dispose();
    }

    JPanel pnlTop = new JPanel();

    DialogButtonsPanel pnlButtons;

    JLabel lblRecipients = new JLabel();

    JLabel lblRecipients2 = new JLabel();

    JScrollPane scrRecipients = new JScrollPane();

    JList lstRecipients = new JList();

    /**
     * A double click closes without touching the selection, so the row that was clicked stays
     * selected and getSelectedRooms returns it.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() > 1) {
            close();
        }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void actionPerformed(ActionEvent event) {

        // The wait cursor is shown for the whole handler and reset at the end, including when the
        // command matches none of the branches.
        setCursor(new Cursor(Cursor.WAIT_CURSOR));

        Object source = event.getSource();
        String actionCommand = event.getActionCommand();

        if (actionCommand == "ok") {
            close();
        }
        else if (actionCommand == "cancel") {
            // The selection is cleared before closing, so getSelectedRooms returns null after a
            // cancel.
            lstRecipients.clearSelection();
            close();
        }
        else if (actionCommand == "help") {
            // Help opens its topic and leaves the dialog open with the selection unchanged.
            HelpManager.showHelp("subscriberoom");
        }

        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

}
