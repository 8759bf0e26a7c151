package com.meltatra.im.client.util;

import javax.swing.JTextField;

/**
 * A text field that keeps the width of its columns, whatever its text.
 */
public class JFixedTextField extends JTextField {

    public JFixedTextField(int columns) {
        super(columns);
    }

    public java.awt.Dimension getPreferredSize() {
        java.awt.Dimension d = super.getPreferredSize();
        if (getColumns() > 0) {
            java.awt.Insets in = getInsets();
            d.width = getColumns() * getColumnWidth() + in.left + in.right;
        }
        return d;
    }
}
