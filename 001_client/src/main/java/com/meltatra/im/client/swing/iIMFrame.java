package com.meltatra.im.client.swing;

import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.SafeResourceBundle;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.SwingUtilities;

/*
 *  Extension of JFrame to add functionality: toFront() restores a minimized
 *  frame before bringing it to front, setFrameBlinking() makes the frame
 *  flash and bring itself to front.
 */

public class iIMFrame extends AutoOrientationJFrame implements
        ActionListener, ItemListener, WindowListener, FocusListener {

    /**
     * Flashes the frame once
     */
    private FlashRunnable _frameFlasher;

    /** Flag to indicate if the frame is is on top */
    protected boolean _isFrameOnTop = false;
    /** Flag to indicate if the frame is active */
    protected boolean _isActive = false;
    /** Flag to indicate if the frame has focus */
    protected boolean _hasFocus = false;

    /**
     * Pause in milliseconds between flashes of the blink thread, so a blinking frame flashes about
     * once every 1.5 seconds.
     */
    private static final int NOTIFY_BLINK_RATE = 1500;
    
    /** 
     * Flag to indicate if the frame is blinking
     */
    protected volatile boolean _isFrameBlinking = false;

    /**
     * Closing is left to subclasses through windowClosing, and the listeners registered here keep
     * the active and focus flags current.
     */
    public iIMFrame() {
        // don't close when user asks for 'Close', handle ourselves
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
 
        setIconImage(SwingImageManager.getAppIcon(this).getImage());
 
        addWindowListener(this);
        addFocusListener(this);
 
        setTitle(iIMFrameBundle.getString("iIMFrame_title"));
    }

    public void windowClosed(WindowEvent e)      {}

    public void windowIconified(WindowEvent e)   {}

    public void windowOpened(WindowEvent e)      {}

    public void windowDeiconified(WindowEvent e) {}

    public void windowActivated(WindowEvent e)   { _isActive = true; }

    public void windowDeactivated(WindowEvent e) { _isActive = false; }

    public void windowClosing(WindowEvent event) { }

    public void focusGained(FocusEvent e)        { _hasFocus = true; }

    public void focusLost(FocusEvent e)          { _hasFocus = false; }

    public void itemStateChanged(ItemEvent event) { } 
    
    public void actionPerformed(ActionEvent event) { }

    /**
     * Clearing the blink flag makes a running blink thread exit after its current sleep. The frame
     * is then unregistered from ApplicationManager, matching the registration in setVisible.
     */
    public void dispose() {

        _isFrameBlinking = false;

        removeFocusListener(this);
        removeWindowListener(this);

        ApplicationManager.removeActiveObject(this);
        super.dispose();
    }

    /**
     * One instance is created lazily and reused for every flash.
     */
    private final class FlashRunnable implements Runnable {
        public void run() {
            JNILink.flashWindow(iIMFrame.this);
        }
    }

    /**
     * Flashes the frame once in Swing thread.
     */
    public final void flashOnce() {

        if(_frameFlasher == null) {
            _frameFlasher = new FlashRunnable();
        }
        SwingUtilities.invokeLater(_frameFlasher);
    }

    /**
     * Set whether the frame is kept always on top (only when JNI is loaded)
     * @param onTop flag 
     */
    public final void setOnTop(boolean onTop) {

        // Does nothing if the state is unchanged or the native library is absent, so the flag only
        // changes when the native call is actually made.
        if(onTop == _isFrameOnTop || !JNILink.JNI_LOADED) return;

        _isFrameOnTop = onTop;

        Manager.Out("   DEBUG NLFrame: setOnTop() " + _isFrameOnTop);
        JNILink.alwaysOnTop(this, _isFrameOnTop);
        
        // bring the frame back to front after leaving always-on-top
        if(!onTop) {
            // Raised later on the Swing thread, after the native always-on-top change has been
            // queued.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                        iIMFrame.this.toFront();
                }
            });
        }
    }

    /** 
     * Bring the frame to front, taking focus. 
     */
    public void toFront() {
        toFront(true);
    }

    /**
     * A minimized frame is restored to NORMAL first so that raising it makes it visible. Only with
     * the Windows native link and stealFocus false is the native call used; every other case falls
     * back to the Swing call, even when stealFocus is false.
     */
    public void toFront(boolean stealFocus) {
        if (getExtendedState() == ICONIFIED) {
            // window is minimized
            setExtendedState(NORMAL);
        }
        if (!stealFocus && JNILink.USE_WIN_JNI) {
            JNILink.toFront(this);
        } else {
            super.toFront();
        }
    }

    /** Overridden so that we can manage the frames */
    public void setVisible(boolean visible) {

        // Registers only on a hidden-to-visible transition, so repeated setVisible(true) calls add
        // the frame once.
        if(visible && !isVisible()) ApplicationManager.addActiveObject(this);

        super.setVisible(visible);
    }
    
    /**
     * Overridden to keep the frame size valid for the screen
     */
    public void setSize(int width, int height) {
        Dimension d = Manager.getValidSize(this, width, height);
        super.setSize(d.width, d.height);
    } 

    /** 
     * Overridden to verify that frame is not placed on the desktop
     * outside of the screen area
     */
    public void setLocation(int x, int y) {

        Point p = Manager.getValidPoint(this, new Point(x, y));

        super.setLocation(p.x, p.y);
    } 

    /**
     * The Point overload is validated too, so both setLocation forms keep the frame on screen.
     */
    public void setLocation(Point p) {
        super.setLocation(Manager.getValidPoint(this, p));
    } 

    /**
     * Stopping only clears the flag; a running blink thread sees it after its current sleep of up
     * to 1500 ms.
     */
    public void setFrameBlinking(boolean blinking) { 
        if (blinking) {
            startBlinkThread();
        } else {
            _isFrameBlinking = false;
        }
    }

    /**
     * The flag guard keeps a second blink thread from starting. Without the Windows native link
     * the frame is only raised, now and again on the Swing thread, and the flag stays set until
     * setFrameBlinking(false).
     */
    public final void startBlinkThread() {
        if (_isFrameBlinking) {
            return;
        }
        _isFrameBlinking = true;
        if (!JNILink.USE_WIN_JNI) {
            this.toFront();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    iIMFrame.this.toFront();
                }
            });
        } else {
            Thread t = new Thread (new Runnable() {
                public void run() {    
                    Manager.Out("DEBUG: Frame blinker thread starting");
                    while (_isFrameBlinking) {
                        try {
                            Thread.sleep(NOTIFY_BLINK_RATE);
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                        // Checked again after sleeping so that a stop during the sleep suppresses
                        // one last flash.
                        if (_isFrameBlinking) {
                            flashOnce();
                        }
                    }
                    Manager.Out("DEBUG: Frame blinker thread terminating");
                }
            });
            t.start();
        }
    } 
    static SafeResourceBundle iIMFrameBundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");
}
