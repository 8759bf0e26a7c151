package com.meltatra.im.client.util;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The OK, Cancel and Help buttons of a dialog, trailing. Each fires its command ("ok",
 * "cancel", "help") to the listener.
 */
public class DialogButtonsPanel extends JPanel {

    public static final int HELP = 1;
    public static final int CANCEL = 2;
    public static final int OK = 4;

    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.util.util");

    private JButton _ok;
    private JButton _cancel;
    private JButton _help;

    public DialogButtonsPanel(ActionListener listener) {
        this(listener, OK | CANCEL | HELP);
    }

    /**
     * @param mask the buttons shown: OK, CANCEL and HELP added together
     */
    public DialogButtonsPanel(ActionListener listener, int mask) {
        super(new FlowLayout(FlowLayout.TRAILING, 5, 0));
        _ok = button(mask, OK, "ok", listener);
        _cancel = button(mask, CANCEL, "cancel", listener);
        _help = button(mask, HELP, "help", listener);
    }

    private JButton button(int mask, int which, String command, ActionListener listener) {
        if ((mask & which) == 0) {
            return null;
        }
        JButton b = new JButton(bundle.getString(command));
        String mnemonic = bundle.getString(command + "_M");
        if (mnemonic != null && mnemonic.length() > 0) {
            b.setMnemonic(mnemonic.charAt(0));
        }
        b.setActionCommand(command);
        b.addActionListener(listener);
        add(b);
        return b;
    }

    private JButton getButton(int which) {
        return (which == OK) ? _ok : (which == CANCEL) ? _cancel : (which == HELP) ? _help : null;
    }

    /**
     * Makes the button (OK, CANCEL or HELP) the default of the window's root pane, once the
     * panel is in a window.
     */
    public void setDefaultButton(final int which) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JButton b = getButton(which);
                if (b != null && getRootPane() != null) {
                    getRootPane().setDefaultButton(b);
                }
            }
        });
    }

    /**
     * Sets whether the buttons are enabled.
     */
    public void disableButtons(boolean enabled) {
        for (int i = 0; i < getComponentCount(); i++) {
            getComponent(i).setEnabled(enabled);
        }
    }
}
