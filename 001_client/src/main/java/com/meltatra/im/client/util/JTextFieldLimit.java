package com.meltatra.im.client.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that holds at most limit characters; text beyond it is not inserted.
 */
public class JTextFieldLimit extends PlainDocument {

    private int _limit;

    public JTextFieldLimit(int limit) {
        _limit = limit;
    }

    public void insertString(int offset, String s, AttributeSet a) throws BadLocationException {
        if (s == null) {
            return;
        }
        int room = _limit - getLength();
        if (room <= 0) {
            return;
        }
        super.insertString(offset, (s.length() > room) ? s.substring(0, room) : s, a);
    }
}
