/*
 * Loads image files into a static table keyed by integer handles and shows one of them as a tray
 * icon whose mouse presses, double clicks and popup menu items are passed to registered listeners.
 * loadImage tries ImageIO, then a PNG inside an .ico file, then the AWT toolkit, and stores the
 * first image that loads. The constructor looks the handle up, so an image must be loaded before
 * an indicator is built and must not be freed before that. Where the tray is unsupported or
 * refuses the icon, _icon stays null and setPopupMenu and hide do nothing.
 */
package com.meltatra.im.client.jni;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * An icon in the desktop's notification area (the JDK's system tray), with a tooltip and a
 * popup menu. Where the desktop has no system tray, nothing is shown.
 */
public class DesktopIndicator {

    /**
     * Maps each handle to its Image and is shared by all indicators; it is guarded by the class
     * lock, taken by the synchronized static methods and by the constructor's block.
     */
    private static final Map _images = new HashMap();
    /**
     * The next handle to give out; handles start at 0 and only grow, so a freed handle is not
     * given out again.
     */
    private static int _nextImage = 0;

    /**
     * Guarded by this object's lock; the mouse and menu callbacks iterate over a copy from
     * listeners(), so listeners can be added or removed while an event is being delivered.
     */
    private final List _listeners = new ArrayList();
    /**
     * Null whenever no icon is shown: the handle was unknown, there is no tray, the add was
     * refused, or hide ran.
     */
    private TrayIcon _icon;

    /**
     * Loads an image file (an .ico file is read as the desktop reads it) and returns its
     * handle, or -1 when it cannot be read.
     */
    public static synchronized int loadImage(String path) {
        Image img = null;
        File f = new File(path);
        try {
            if (f.isFile()) {
                img = ImageIO.read(f);
                if (img == null) {
                    // an .ico file: the image of its first entry, where that is a PNG
                    byte[] b = Files.readAllBytes(f.toPath());
                    // At least 22 bytes are needed so that bytes 18 to 21 exist; the first four
                    // bytes must be 0, 0, 1, 0.
                    if (b.length >= 22 && b[0] == 0 && b[1] == 0 && b[2] == 1 && b[3] == 0) {
                        // The offset is assembled little-endian, so bytes 0x16, 0x00, 0x00, 0x00
                        // give 22; a set top bit makes it negative, which the next check refuses.
                        int off = (b[18] & 0xff) | (b[19] & 0xff) << 8 | (b[20] & 0xff) << 16 | (b[21] & 0xff) << 24;
                        if (off > 0 && off < b.length) img = ImageIO.read(new ByteArrayInputStream(b, off, b.length - off));
                    }
                }
                // The toolkit loads asynchronously, so ImageIcon waits for the image, and anything
                // short of COMPLETE counts as unreadable.
                if (img == null) {
                    img = Toolkit.getDefaultToolkit().createImage(path);
                    if (new ImageIcon(img).getImageLoadStatus() != MediaTracker.COMPLETE) {
                        img = null;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including an I/O error on a file that exists, also ends in -1.
            img = null;
        }
        if (img == null) {
            return -1;
        }
        // For example, the first two successful loads return 0 and 1; a failed load in between
        // uses up no handle.
        _images.put(Integer.valueOf(_nextImage), img);
        return _nextImage++;
    }

    public static synchronized void freeImage(int image) {
        _images.remove(Integer.valueOf(image));
    }

    public DesktopIndicator(int image, String tooltip) {
        Image img;
        synchronized (DesktopIndicator.class) {
            img = (Image) _images.get(Integer.valueOf(image));
        }
        // An unknown or freed handle, or a desktop without a tray, leaves the indicator without an
        // icon; no exception is thrown.
        if (img == null || !SystemTray.isSupported()) {
            return;
        }
        _icon = new TrayIcon(img, tooltip);
        _icon.setImageAutoSize(true);
        _icon.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                ActionEvent a = event(e);
                for (Iterator i = listeners().iterator(); i.hasNext();) {
                    ((DesktopIndicatorListener) i.next()).onDesktopIndicatorMousePressed(a);
                }
            }

            public void mouseClicked(MouseEvent e) {
                // Only a click count of exactly 2 is reported, so the third click of a triple
                // click is ignored.
                if (e.getClickCount() != 2) {
                    return;
                }
                ActionEvent a = event(e);
                for (Iterator i = listeners().iterator(); i.hasNext();) {
                    ((DesktopIndicatorListener) i.next()).onDesktopIndicatorMouseDblClicked(a);
                }
            }
        });
        try {
            SystemTray.getSystemTray().add(_icon);
        } catch (AWTException e) {
            // The add can fail even where the tray is supported; the indicator then acts as if
            // there were no tray.
            _icon = null;
        }
    }

    private ActionEvent event(MouseEvent e) {
        // Any button other than the first, the middle one included, is reported as "Right".
        return new ActionEvent(this, ActionEvent.ACTION_PERFORMED, (e.getButton() == MouseEvent.BUTTON1) ? "Left" : "Right");
    }

    private synchronized List listeners() {
        return new ArrayList(_listeners);
    }

    public synchronized void addDesktopIndicatorListener(DesktopIndicatorListener l) {
        _listeners.add(l);
    }

    public synchronized void removeDesktopIndicatorListener(DesktopIndicatorListener l) {
        _listeners.remove(l);
    }

    /**
     * The popup menu: labels[i] is item i, of type 1 (an item) or 2 (a separator).
     * @param defaultItem the item a double click stands for (not shown differently here)
     */
    public void setPopupMenu(String[] labels, int[] types, int defaultItem) {
        if (_icon == null) {
            return;
        }
        PopupMenu menu = new PopupMenu();
        for (int i = 0; i < labels.length; i++) {
            // Any type other than 2 becomes an item, and ids are indexes into labels with
            // separators counted: labels {"Open","-","Exit"} with types {1,2,1} report 0 for Open
            // and 2 for Exit; types shorter than labels throws.
            if (types[i] == 2) {
                menu.addSeparator();
                continue;
            }
            final int id = i;
            MenuItem item = new MenuItem(labels[i]);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    for (Iterator l = listeners().iterator(); l.hasNext();) {
                        ((DesktopIndicatorListener) l.next()).onDesktopIndicatorPopupClicked(id);
                    }
                }
            });
            menu.add(item);
        }
        _icon.setPopupMenu(menu);
    }

    public void hide() {
        if (_icon != null) {
            // After hide, the icon is not shown again and setPopupMenu is ignored.
            SystemTray.getSystemTray().remove(_icon);
            _icon = null;
        }
    }
}
