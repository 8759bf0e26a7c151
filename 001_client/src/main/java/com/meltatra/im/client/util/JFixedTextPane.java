package com.meltatra.im.client.util;

import javax.swing.JTextPane;

/**
 * A text pane that wraps its text to the width of its viewport.
 */
public class JFixedTextPane extends JTextPane {

    public boolean getScrollableTracksViewportWidth() {
        return true;
    }
}
