package com.meltatra.im.client.jni;

import java.awt.event.ActionEvent;

/**
 * Hears the mouse on a desktop indicator: the event's command is "Left" or "Right" for the
 * button; a popup menu item by its index.
 */
public interface DesktopIndicatorListener {

    public void onDesktopIndicatorMousePressed(ActionEvent event);

    public void onDesktopIndicatorMouseDblClicked(ActionEvent event);

    public void onDesktopIndicatorPopupClicked(int menuItemID);
}
