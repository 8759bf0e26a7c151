package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.ImageDirectory;

import java.awt.Component;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Loads the client's images from its resources, once each.
 */
public class SwingImageManager {

    private static Map _icons = new HashMap();

    /**
     * The application's icon: the brand's, else the default brand's.
     */
    public static ImageIcon getAppIcon(Component c) {
        return getIcon(ImageDirectory.ID_ICON, ImageDirectory.ID_ICON_Default, c);
    }

    /**
     * The image at the resource path, or null when there is none.
     */
    public static synchronized ImageIcon getIcon(String path, Component c) {
        ImageIcon icon = (ImageIcon) _icons.get(path);
        if (icon == null) {
            URL u = SwingImageManager.class.getResource(path);
            if (u == null) {
                return null;
            }
            icon = new ImageIcon(u);
            _icons.put(path, icon);
        }
        return icon;
    }

    /**
     * The image at path, else the one at fallbackPath.
     */
    public static ImageIcon getIcon(String path, String fallbackPath, Component c) {
        ImageIcon icon = getIcon(path, c);
        return (icon != null) ? icon : getIcon(fallbackPath, c);
    }
}
