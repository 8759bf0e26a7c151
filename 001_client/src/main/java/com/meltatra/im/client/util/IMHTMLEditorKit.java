/*
 * An HTMLEditorKit carrying a text action, named insert-break-br, that puts an HTML line break at
 * the caret of an HTML editor pane.
 */
package com.meltatra.im.client.util;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The HTML editor kit of the chat editor.
 */
public class IMHTMLEditorKit extends HTMLEditorKit {

    /**
     * Inserts a line break at the caret.
     */
    public static class InsertBreakAction extends TextAction {

        public InsertBreakAction() {
            super("insert-break-br");
        }

        public void actionPerformed(ActionEvent e) {
            JTextComponent c = getTextComponent(e);
            // Only an editor pane using an HTML kit is handled; any other text component is
            // ignored.
            if (!(c instanceof JEditorPane) || !(((JEditorPane) c).getEditorKit() instanceof HTMLEditorKit)) {
                return;
            }
            JEditorPane pane = (JEditorPane) c;
            try {
                ((HTMLEditorKit) pane.getEditorKit()).insertHTML((HTMLDocument) pane.getDocument(),
                        pane.getCaretPosition(), "<br>", 0, 0, HTML.Tag.BR);
            } catch (BadLocationException | java.io.IOException ex) {
                // If the HTML insert fails, a plain newline replaces the selection instead.
                pane.replaceSelection("\n");
            }
        }
    }
}
