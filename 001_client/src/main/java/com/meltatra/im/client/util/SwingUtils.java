package com.meltatra.im.client.util;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.nio.charset.StandardCharsets;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Swing and text helpers.
 */
public final class SwingUtils {

    private SwingUtils() {
    }

    /**
     * The string as NUL-terminated UTF-16LE bytes, the wide strings of native calls.
     */
    public static byte[] stringToByteArray(String s) {
        if (s == null) {
            return null;
        }
        return (s + "\0").getBytes(StandardCharsets.UTF_16LE);
    }

    /**
     * Reads back what stringToByteArray writes, up to the terminating NUL; null gives null.
     */
    public static String byteArrayToString(byte[] b) {
        if (b == null) {
            return null;
        }
        String s = new String(b, StandardCharsets.UTF_16LE);
        int nul = s.indexOf('\0');
        return (nul >= 0) ? s.substring(0, nul) : s;
    }

    /**
     * The size of the component for the given columns and rows of its font's text.
     */
    public static Dimension getComponentSize(JComponent c, int cols, int rows) {
        FontMetrics fm = c.getFontMetrics(c.getFont());
        Insets in = c.getInsets();
        return new Dimension(cols * fm.charWidth('m') + in.left + in.right,
                rows * fm.getHeight() + in.top + in.bottom);
    }

    /**
     * A label with the bundle's text for key and mnemonic for mnemonicKey, labelling c.
     */
    public static JLabel makeLabelItem(SafeResourceBundle bundle, String key, String mnemonicKey, JComponent c) {
        JLabel label = new JLabel(bundle.getString(key));
        String mnemonic = bundle.getString(mnemonicKey);
        if (mnemonic != null && mnemonic.length() > 0) {
            label.setDisplayedMnemonic(mnemonic.charAt(0));
        }
        label.setLabelFor(c);
        return label;
    }
}
