/*
 * Holds, for one plug-in bean in one conference window, the bean, its container and the button
 * made for it, along with the label and icon shown on that button. All five are set once in the
 * constructor and never change.
 */
package com.meltatra.im.client.manager;

import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerConferenceContainer;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * A plug-in bean's button in a conference window, with its label and icon.
 */
public class MBeanRecord {

    final MessengerConferenceContainer container;
    final MessengerBeanFactory bean;
    final AbstractButton button;
    private final String _label;
    private final Icon _icon;

    MBeanRecord(MessengerConferenceContainer container, MessengerBeanFactory bean, AbstractButton button, String label, Icon icon) {
        this.container = container;
        this.bean = bean;
        this.button = button;
        _label = label;
        _icon = icon;
    }

    public String getLabel() {
        return _label;
    }

    public Icon getIcon() {
        return _icon;
    }
}
