package com.meltatra.im.client.util;

import java.awt.Frame;
import java.awt.print.PrinterException;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;

/**
 * Client helpers.
 */
public final class iIMUtility {

    private iIMUtility() {
    }

    /**
     * Prints the document of the pane with the title as header, after the print dialog.
     */
    public static void printDoc(Frame parent, String title, JTextPane pane) {
        try {
            pane.print(new MessageFormat(title == null ? "" : title.replace("'", "''")), null);
        } catch (PrinterException e) {
            JOptionPane.showMessageDialog(parent, e.getMessage());
        }
    }
}
