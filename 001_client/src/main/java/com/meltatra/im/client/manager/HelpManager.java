/*
 * Shows a topic's HTML help page from the class path in a resizable, non-modal dialog, or a
 * message naming the topic when the page is missing or cannot be read.
 */
package com.meltatra.im.client.manager;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Shows the help page of a topic (/com/meltatra/im/client/help/TOPIC.html).
 */
public class HelpManager {

    static com.meltatra.im.client.util.SafeResourceBundle bundle = new com.meltatra.im.client.util.SafeResourceBundle("com.meltatra.im.client.manager.manager");

    public static void showHelp(String topic) {
        URL u = HelpManager.class.getResource("/com/meltatra/im/client/help/" + topic + ".html");
        try {
            if (u == null) {
                // A missing resource is handled like a read error below, so both end in the same
                // message.
                throw new IOException(topic);
            }
            JEditorPane page = new JEditorPane(u);
            page.setEditable(false);
            JScrollPane scroll = new JScrollPane(page);
            scroll.setPreferredSize(new Dimension(420, 300));
            JDialog d = new JOptionPane(scroll, JOptionPane.PLAIN_MESSAGE).createDialog(bundle.getString("help_title"));
            // Non-modal, so the help stays open while the user keeps working in other windows.
            d.setModal(false);
            d.setResizable(true);
            d.setVisible(true);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, bundle.getString("help_missing") + " " + topic);
        }
    }
}
