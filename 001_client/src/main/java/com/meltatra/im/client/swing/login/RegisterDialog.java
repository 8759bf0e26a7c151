/*
 * Builds a registration form with one labelled row per field name the caller passes, masks the
 * field named "password", adds OK and Cancel buttons, and shows itself as the last step of the
 * constructor. When modal, the constructor returns only after actionPerformed hides and disposes
 * the dialog. After that, getValues holds the field-to-text map, or null if OK was not pressed.
 */
package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the fields a server wants to register a new user; it is shown as it is made.
 * getValues gives what the user typed, or null when the user cancelled.
 */
public class RegisterDialog extends AutoOrientationJDialog implements ActionListener {

    /**
     * Shared by all instances; the label code below treats a null lookup as a missing key.
     */
    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

    /**
     * The caller's field names, in order; index i here matches index i of _inputs and row i of the
     * form.
     */
    private List _fields;
    private List _inputs = new ArrayList();
    /**
     * Stays null unless OK is pressed, so cancel or closing the window leaves getValues returning
     * null.
     */
    private Map _values = null;

    public RegisterDialog(Frame parent, boolean modal, List fields, String server) {
        super(parent);
        _fields = fields;
        setModal(modal);
        // The register_title text with __MACRO__ replaced by the server name.
        setTitle(com.sun.im.service.util.StringUtility.substitute(bundle.getString("register_title"), "__MACRO__", server));
        JPanel form = new JPanel(new GridBagLayout());
        for (int i = 0; i < fields.size(); i++) {
            String name = (String) fields.get(i);
            // Only a field named exactly "password" is masked; every input is 20 columns wide.
            JTextField input = name.equals("password") ? new JPasswordField(20) : new JTextField(20);
            input.setName(name);
            // Label key is register_ plus the field name, e.g. register_email; without that key
            // the raw field name is shown.
            String label = bundle.getString("register_" + name);
            JLabel l = new JLabel((label != null) ? label : name);
            l.setLabelFor(input);
            // Row i puts the label in column 0 without stretching, and the input in column 1 with
            // weightx 1.0 so it takes the extra width.
            form.add(l, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
            form.add(input, new GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
            _inputs.add(input);
        }
        // OK | CANCEL is 4 | 2 = 6, so no Help button; this dialog is the listener, so both
        // buttons land in actionPerformed.
        DialogButtonsPanel buttons = new DialogButtonsPanel(this, DialogButtonsPanel.OK | DialogButtonsPanel.CANCEL);
        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(form, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(12, 12, 0, 12), 0, 0));
        getContentPane().add(buttons, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(17, 12, 12, 12), 0, 0));
        // Lets Enter press OK once the deferred call in DialogButtonsPanel runs.
        buttons.setDefaultButton(DialogButtonsPanel.OK);
        pack();
        setLocationRelativeTo(parent);
        // Must come last: for a modal dialog this call blocks until the dialog is hidden, so the
        // form has to be complete first.
        setVisible(true);
    }

    /**
     * Each field with what the user typed, or null after cancel.
     */
    public Map getValues() {
        return _values;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand() == "ok") {
            _values = new HashMap();
            // Reads inputs by index, relying on _inputs having been filled in the same order as
            // _fields; a repeated field name keeps only the later value.
            for (int i = 0; i < _fields.size(); i++) {
                JTextField input = (JTextField) _inputs.get(i);
                String value = (input instanceof JPasswordField) ? new String(((JPasswordField) input).getPassword()) : input.getText();
                _values.put(_fields.get(i), value);
            }
        }
        // Both OK and Cancel close and release the dialog, which ends the blocking setVisible call
        // in the constructor.
        setVisible(false);
        dispose();
    }
}
