package com.sun.im.service.util;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Turns HTML into plain text: tags go, entities are resolved, and line breaks, paragraphs,
 * list items, table rows and headings start new lines. Text without any tag is returned as is.
 */
public class HTMLConverter {

    public String convertToText(String html) {
        if (html == null || html.indexOf('<') < 0) return html;
        final StringBuffer out = new StringBuffer(html.length());
        HTMLEditorKit.ParserCallback cb = new HTMLEditorKit.ParserCallback() {
            public void handleText(char[] data, int pos) {
                out.append(data);
            }

            public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                if (t == HTML.Tag.LI) {
                    newLine();
                    out.append("* ");
                } else if (t.breaksFlow()) {
                    newLine();
                }
            }

            public void handleEndTag(HTML.Tag t, int pos) {
                if (t.breaksFlow()) newLine();
            }

            public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                if (t == HTML.Tag.BR) {
                    out.append('\n');
                } else if (t.breaksFlow()) {
                    newLine();
                }
            }

            private void newLine() {
                if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
            }
        };
        try {
            new ParserDelegator().parse(new StringReader(html), cb, true);
        } catch (IOException e) {
            // a StringReader does not fail; keep what was parsed
        }
        return out.toString().trim();
    }
}
