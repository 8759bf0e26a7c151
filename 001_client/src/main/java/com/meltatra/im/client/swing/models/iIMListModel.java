package com.meltatra.im.client.swing.models;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JList;

/**
 * A list model over a Vector of the client's objects (conferences, principals, ...).
 */
public class iIMListModel extends AbstractListModel {

    private JList _list;
    private Vector _items;

    public iIMListModel(JList list, Vector items) {
        _list = list;
        _items = (items != null) ? items : new Vector();
    }

    /**
     * Shows the items now in v; the selection is cleared.
     */
    public void changed(Vector v) {
        int old = _items.size();
        _items = (v != null) ? v : new Vector();
        _list.clearSelection();
        if (old > 0) {
            fireIntervalRemoved(this, 0, old - 1);
        }
        if (_items.size() > 0) {
            fireIntervalAdded(this, 0, _items.size() - 1);
        }
    }

    public int getSize() {
        return _items.size();
    }

    public Object getElementAt(int index) {
        return _items.elementAt(index);
    }
}
