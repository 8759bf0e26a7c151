package com.meltatra.im.client.swing.chat.bean;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The moderation part of a room view, shown while the user moderates (RoomModeratedBean).
 */
public class RoomModeratedContainer extends JPanel {

    private RoomModeratedBean _bean;

    public RoomModeratedContainer(RoomView rv, JFrame frame) {
        super(new BorderLayout());
        _bean = new RoomModeratedBean(rv);
        add(_bean, BorderLayout.CENTER);
    }

    public RoomModeratedBean getBean() {
        return _bean;
    }
}
