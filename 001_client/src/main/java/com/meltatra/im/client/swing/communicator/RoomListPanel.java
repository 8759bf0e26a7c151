/*
 * Shows the user's subscribed rooms in a list and enters one on a double click. The list starts
 * empty; refresh fills it from RoomManager's favorites, so it must be called after the panel is
 * made and whenever subscriptions change.
 */
package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.sun.im.service.Conference;
import com.sun.im.service.util.StringUtility;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The rooms the user subscribed to (RoomManager's favorites); a double click enters one.
 */
public class RoomListPanel extends JPanel {

    private JList _list = new JList();
    /**
     * The model is tied to the list and also handed to the renderer, so both work from the same
     * rooms.
     */
    private iIMListModel _model = new iIMListModel(_list, null);

    public RoomListPanel() {
        super(new BorderLayout());
        _list.setName("rooms");
        _list.setModel(_model);
        _list.setCellRenderer(new iIMListRenderer(_model));
        add(new JScrollPane(_list), BorderLayout.CENTER);
        _list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The cast relies on the model holding only Conference objects; with no selection
                // the value is null and nothing happens.
                Conference c = (Conference) _list.getSelectedValue();
                if (e.getClickCount() == 2 && c != null) {
                    iIM._client.getChat().enterRoom(c);
                }
            }
        });
    }

    /**
     * Shows the rooms as RoomManager now holds them, by name.
     */
    public void refresh() {
        _model.changed(StringUtility.sort(RoomManager.getFavorites()));
    }
}
