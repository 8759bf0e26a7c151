package com.meltatra.im.client.swing.models;

import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows each item of an iIMListModel by its name: a conference's display name (or address),
 * a principal's display name, else the item's text.
 */
public class iIMListRenderer extends DefaultListCellRenderer {

    private iIMListModel _model;

    public iIMListRenderer(iIMListModel model) {
        _model = model;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        String text;
        if (value instanceof Conference) {
            Conference c = (Conference) value;
            text = (c.getDisplayName() != null) ? c.getDisplayName() : c.getDestination();
        } else if (value instanceof CollaborationPrincipal) {
            text = ((CollaborationPrincipal) value).getDisplayName();
        } else {
            text = String.valueOf(value);
        }
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}
