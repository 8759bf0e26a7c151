package com.meltatra.im.client;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * The client's sounds: 2 when the contact list is shown, 3 when a message is sent, 4 when a
 * message or an invitation arrives. Each is the desktop's beep.
 */
public final class Sound {

    private Sound() {
    }

    public static void play(int sound) {
        if (!GraphicsEnvironment.isHeadless()) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
