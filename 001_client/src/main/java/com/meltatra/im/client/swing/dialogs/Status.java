/*
 * Lets the user choose between an away and an online presence and enter a free-text status message
 * of at most 1024 characters. The constructor seeds the radio buttons from the current status
 * string and the text field from the given message. Button commands go either to an outside
 * listener or to actionPerformed here. actionPerformed refuses an all-blank message with a warning
 * and otherwise calls ok. ok records OK and the status "AWAY" or "OPEN" in public fields before
 * close hides and disposes the dialog. Closing the window counts as cancel.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.JTextFieldLimit;
import com.meltatra.im.client.util.SafeResourceBundle;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class Status extends AutoOrientationJDialog implements ActionListener {

    /**
     * Set to true only by ok; a caller checks it after the dialog closes to tell acceptance from
     * cancel.
     */
    public boolean OK = false;

    /**
     * Holds the status passed to the constructor until ok overwrites it with "AWAY" or "OPEN";
     * cancel and Escape leave it as it was.
     */
    public String STATUS = "NOSTATUS";

    public static final int INDEX_AWAY = 0;

    public static final int INDEX_ON = 1;

    private DialogButtonsPanel pnlButtons;

    private JRadioButton chkAway;

    private JRadioButton chkOnline;

    private JFixedTextField txtStatus;

    public Status(Frame parent, String cur_stat, String msg, ActionListener listener) {
        super(parent);
        STATUS = cur_stat;
        initComponents(listener);
        pack();
        initStatus(msg);
    }

    private void initComponents(ActionListener listener) {
        // Buttons report to the given listener when there is one
        pnlButtons = new DialogButtonsPanel((listener != null) ? listener : this, DialogButtonsPanel.OK | DialogButtonsPanel.CANCEL);
        JPanel pnlStatus = new JPanel();
        ButtonGroup statusGroup = new ButtonGroup();
        chkAway = new JRadioButton();
        chkOnline = new JRadioButton();
        txtStatus = new JFixedTextField(30);

        String acc_status = statusBundle.getString("acc_txtStatus");
        // The accessible name is set only when the bundle yields non-empty text.
        if (acc_status != null && !("".equals(acc_status))) {
            txtStatus.getAccessibleContext().setAccessibleName(acc_status);
        }

        setTitle(statusBundle.getString("Status_title"));
        getContentPane().setLayout(new GridBagLayout());

        pnlStatus.setLayout(new GridLayout(1, 0, 5, 0));

        chkAway.setText(statusBundle.getString("chkAway_text"));
        statusGroup.add(chkAway);
        pnlStatus.add(chkAway);

        chkOnline.setText(statusBundle.getString("chkOnline_text"));
        statusGroup.add(chkOnline);
        pnlStatus.add(chkOnline);

        // The left inset is reduced by the radio button's own margin so its visible circle lines
        // up with the 12-pixel edge of the text field below; a margin of 2 gives an inset of 10.
        int rdbMargin = chkAway.getMargin().left;
        GridBagConstraints gbConstraints = new GridBagConstraints();
        gbConstraints.weightx = 1.0;
        gbConstraints.anchor = GridBagConstraints.WEST;
        gbConstraints.insets = new Insets(12, 12 - rdbMargin, 0, 0);
        getContentPane().add(pnlStatus, gbConstraints);

        txtStatus.setDocument(new JTextFieldLimit(MAX_STATUS_LENGTH));
        // The same constraints object is reused, so weightx 1.0 and WEST anchor carry into every
        // row, and fill HORIZONTAL set here also applies to the buttons row.
        gbConstraints.gridy = 1;
        gbConstraints.fill = GridBagConstraints.HORIZONTAL;
        gbConstraints.insets = new Insets(11, 12, 0, 12);
        getContentPane().add(txtStatus, gbConstraints);

        gbConstraints.gridy = 2;
        gbConstraints.insets = new Insets(17, 12, 12, 12);
        getContentPane().add(pnlButtons, gbConstraints);

        /**
         * Set up default button.
         */
        pnlButtons.setDefaultButton(DialogButtonsPanel.OK);

        setResizable(false);

        // Closing the window goes through cancel, so OK stays false.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                cancel();
            }
        });
    }

    private final void initStatus(String reason) {
        // Only the exact string "AWAY" selects away; "OPEN" or any other value selects online. The
        // exact match means a null current status would throw here.
        if (STATUS.equals("AWAY")) {
            chkAway.setSelected(true);
        }
        else {
            chkOnline.setSelected(true);
        }
        txtStatus.setText(reason);
    }

    public final void close() {
        // delete listener attached to radio buttons
        chkAway.removeActionListener(this);
        chkOnline.removeActionListener(this);
        setVisible(false);
        dispose();
    }

    public String getMessage() {
        return txtStatus.getText();
    }

    public String getStatus() {
        // Reads the current radio choice without changing OK or STATUS.
        return (chkAway.isSelected()) ? "AWAY" : "OPEN";
    }

    public void ok() {
        OK = true;
        STATUS = (chkAway.isSelected()) ? "AWAY" : "OPEN";
        close();

    }

    public void cancel() {
        close();
    }

    /**
     * Performs the same check that actionPerformed makes on ok, for callers that supply their own
     * listener. A message of only whitespace counts as empty; the user is warned and false is
     * returned.
     */
    public boolean validateEmptyMessage() {
        String msg = statusBundle.getString("custom_status_title");
        if (getMessage().trim().equals("")) {
            JOptionPane.showMessageDialog(this, msg, null, JOptionPane.WARNING_MESSAGE, SwingImageManager.getIcon(
                    "/com/meltatra/im/client/images/warning.png", this));
            return false;
        }
        return true;
    }

    public void setEnableComponents(boolean v) {
        chkAway.setEnabled(v);
        chkOnline.setEnabled(v);
        txtStatus.setEnabled(v);
        // The flag is passed to disableButtons unchanged, along with every input.
        pnlButtons.disableButtons(v);
    }

    public void actionPerformed(ActionEvent event) {
        String actionCommand = event.getActionCommand();

        if (actionCommand == "ok") {
            String msg = statusBundle.getString("custom_status_title");
            // After the warning the dialog stays open so the user can type a message.
            if (getMessage().trim().equals("")) {
                JOptionPane.showMessageDialog(this, msg, null, JOptionPane.WARNING_MESSAGE, SwingImageManager.getIcon(
                        "/com/meltatra/im/client/images/warning.png", this));
            }
            else {
                ok();
            }

        }
        else if (actionCommand == "cancel") {
            cancel();
        }
    }

    static SafeResourceBundle statusBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");

    private static final int MAX_STATUS_LENGTH = 1024;

    /**
     * JDialog calls this while constructing itself, so the Escape binding is in place before
     * initComponents runs. Escape only hides the dialog, so ok and cancel are not called, OK stays
     * false and STATUS is unchanged.
     */
    protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                Status.this.setVisible(false);
            }
        };

        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
