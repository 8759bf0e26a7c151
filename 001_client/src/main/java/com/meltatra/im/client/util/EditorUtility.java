/*
 * Reads and changes character formatting in a JTextPane. Readers look at the pane's input
 * attributes, and setters merge a single attribute into the selection or into what is typed next.
 * Also binds Enter to the window's default button and shows HTML source in a read-only dialog.
 */
package com.meltatra.im.client.util;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Formatting of the text typed in a text pane: the attributes at the caret, and changes to
 * the selection (or to what is typed next, without a selection).
 */
public final class EditorUtility {

    private EditorUtility() {
    }

    /**
     * Input attributes are those the next typed character gets, which follow the caret position.
     */
    private static AttributeSet caret(JTextPane tp) {
        return tp.getInputAttributes();
    }

    public static boolean isCurrentCaretBold(JTextPane tp) {
        return StyleConstants.isBold(caret(tp));
    }

    public static boolean isCurrentCaretItalic(JTextPane tp) {
        return StyleConstants.isItalic(caret(tp));
    }

    public static boolean isCurrentCaretUnderline(JTextPane tp) {
        return StyleConstants.isUnderline(caret(tp));
    }

    /**
     * StyleConstants gives 12 when no size is set.
     */
    public static int getCurrentCaretFontSize(JTextPane tp) {
        return StyleConstants.getFontSize(caret(tp));
    }

    /**
     * StyleConstants gives black when no color is set.
     */
    public static Color getCurrentCaretFontColor(JTextPane tp) {
        return StyleConstants.getForeground(caret(tp));
    }

    private static void apply(JTextPane tp, MutableAttributeSet a) {
        // false merges instead of replacing, so e.g. setting bold keeps the italic, size and color
        // already there.
        tp.setCharacterAttributes(a, false);
    }

    /**
     * Each setter builds a set holding just one attribute, so apply changes only that attribute.
     */
    public static void setTextBold(JTextPane tp, boolean b) {
        MutableAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setBold(a, b);
        apply(tp, a);
    }

    public static void setTextItalic(JTextPane tp, boolean b) {
        MutableAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setItalic(a, b);
        apply(tp, a);
    }

    public static void setTextUnderline(JTextPane tp, boolean b) {
        MutableAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setUnderline(a, b);
        apply(tp, a);
    }

    public static void setFontSize(JTextPane tp, int size) {
        MutableAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setFontSize(a, size);
        apply(tp, a);
    }

    public static void setFontColor(JTextPane tp, Color c) {
        MutableAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setForeground(a, c);
        apply(tp, a);
    }

    /**
     * Enter presses the default button of the pane's window (its Send button).
     */
    public static void installEnterBinding(final JTextPane tp) {
        // Overrides the pane's own Enter binding, so Enter no longer inserts a line break here.
        tp.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "send-default");
        tp.getActionMap().put("send-default", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                JRootPane root = SwingUtilities.getRootPane(tp);
                // Outside a window, or with no default button, Enter does nothing.
                JButton b = (root == null) ? null : root.getDefaultButton();
                // A disabled default button is skipped, so Enter does nothing while it is
                // disabled.
                if (b != null && b.isEnabled()) {
                    b.doClick();
                }
            }
        });
    }

    /**
     * The pane's document as HTML.
     */
    public static String getHtmlDocumentText(JTextPane tp) {
        return tp.getText();
    }

    /**
     * Shows the HTML source in a dialog.
     */
    public static void viewSource(String html, String title) {
        // A 20-row by 60-column read-only area in a scroll pane, shown with no parent component.
        JTextArea text = new JTextArea(html, 20, 60);
        text.setEditable(false);
        JOptionPane.showMessageDialog(null, new JScrollPane(text), title, JOptionPane.PLAIN_MESSAGE);
    }
}
