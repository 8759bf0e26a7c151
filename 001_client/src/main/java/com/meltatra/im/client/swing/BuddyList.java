/*
 * Manages the main messenger window and, on Windows, a system tray icon. The Communicator window
 * is created the first time showBuddyList runs, and most other methods forward to it only once it
 * exists. initTrayIcon copies the branded icon into the user cache, loads it through the native
 * DesktopIndicator and builds a popup menu, while removeTrayIcon undoes this. The inner
 * TrayIconListener turns tray clicks into show, settings and exit actions on the Communicator.
 * Room creation and refresh go through RoomManager, and UI updates are queued on the Swing event
 * thread.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.Sound;
import com.meltatra.im.client.iIM;
import com.meltatra.im.client.jni.DesktopIndicator;
import com.meltatra.im.client.jni.DesktopIndicatorListener;
import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.StorageManager;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.util.NetUtility;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.PlatformUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class BuddyList {

    /**
     * Localized strings for dialogs, the tray menu labels and the fallback tray tooltip name.
     */
    static SafeResourceBundle buddyListBundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");


	/**
	 * Stays null if loading fails, in which case initTrayIcon takes its tooltip name from
	 * buddyListBundle instead.
	 */
	static SafeResourceBundle brandBundle = null;
	static {
        try {
			// The second name is the default brand bundle, used as the fallback for the first.
			brandBundle = new SafeResourceBundle("com.sun.im.desktop.brand.brand","com.sun.im.desktop.default.brand.brand");
        } catch (Exception e) {
		}
	}
    /**
     * Null until showBuddyList first runs, so most methods below check it before forwarding.
     */
    private Communicator communicator;
    private Client parent;
    
    private DesktopIndicator 		_trayIcon = null;
    /**
     * Handle returned by DesktopIndicator.loadImage, where -1 means no image was loaded;
     * removeTrayIcon passes it to freeImage.
     */
    private int 					_trayIconInage = -1;
    private TrayIconListener 		_trayIconListener = null;
    
    
    
    public BuddyList(Client c) {
         parent = c;
    }
    
    /**
     * When the window already exists it is reloaded and its status reset. The tray icon is added
     * only on Windows, only if the user's properties ask for it, and only if none is shown yet.
     */
    public void init() {
        if (communicator != null ) {
            Manager.Out("DEBUG: BuddyList.<init>: communicator is not null");
            communicator.reLoad();
            Manager.Out("in BuddyList/init()");
            communicator.resetLocalStatus();
        }
        if (_trayIcon == null  && PlatformUtil.isWin() &&
        		iIMPropsUtil.getShowTrayIcon(CurrentUserManager.getCurrentUserProperties())) {
        	initTrayIcon();
        }
    }
    
    /**
     * Called when a network connection is lost. Clears the buddy list and
     * switches the status to reconnecting.
     */
    public void connectionLost() {
        BuddyListManager.clear();
        // Swing components should be changed on the event thread, so the emptied list is redrawn
        // there rather than in the calling thread.
        SwingUtilities.invokeLater ( new Runnable() {
            public void run() {
                update(false);	
            }
        });
        if ( communicator != null ) {
            communicator.changeStatusReconnecting();
        }
    }
    
    public void updateReconnectStatusLabel(String countStr) {
        if (communicator != null ) {
            communicator.updateReconnectStatusLabel(countStr);
        }
    }
    
    public void revertPreviousStatus() {
        if (communicator != null ) {
            Manager.Out("in revertPreviousStatus");
            communicator.resetLocalStatus();
        }
    }

    
    public void changeFont() {
        if (communicator != null ) {
            communicator.changeFont();
        }
    }
    
    public void close() {
        // Settings are saved before the tray icon is removed and the window is closed.
        if ( communicator != null )
            communicator.saveBuddyListSettings();
        
        removeTrayIcon();
        
        if ( communicator != null ) {
            communicator.close();
        }
    }
        
    /**
     * Returns false when not connected or when creation throws. A CollaborationException is only
     * logged, while any other exception is reported to the user as an already existing room. On
     * success a room list refresh is queued on the event thread.
     */
    public final boolean addRoom(String id, String name, int access, boolean showUserList )
    {
        
        if (!com.meltatra.im.client.swing.Client.isConnected())
            return false;
        try {
            // only create the room
            RoomManager.createConferenceRoomAndUpdate(id, name, access, null, Communicator.getRoomListPanel());			
        }
        catch ( CollaborationException ce )
        {
            ce.printStackTrace();
        
                return false;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            
            ApplicationManager.showMessageBox(BuddyList.buddyListBundle.getString("BuddyList_Room_already_exists"));
            
            return false;
        }
        
        updateChatRoomModels();
        return true;
    }
    
    /**
     * Does nothing unless presence or room access is allowed. The first call creates the window
     * and plays sound 2; later calls only refresh the existing frame with the given minimized
     * flag.
     */
    public void showBuddyList( boolean min ) {
    	Manager.Out("   DEBUG: showBuddyList()");	
        if ( Manager.ALLOW_PRESENCE_ACCESS || Manager.ALLOW_ROOM_ACCESS ) {
            boolean play_sound = false;
        
            if ( communicator == null ) {
            	Manager.Out("   DEBUG: new Communicator()");
                communicator = new Communicator();
                play_sound = true;
            }

            ApplicationManager.refreshFrame(communicator, min, true);
        
            if ( play_sound ) {
                Sound.play(2);
            }
        }
    }
    
    /**
     * Runs on the event thread through updateChatRoomModels; does nothing if the window has not
     * been created yet.
     */
    private final class UpdateRoomRunnable implements Runnable {
        public void run () {
            if (communicator != null) 
            communicator.refresh();
        };
    }

    public final void updateChatRoomModels() {
        SwingUtilities.invokeLater(new UpdateRoomRunnable());   
    }
    
    /**
     * Needs showBuddyList to have created the window first, since the call is made without a null
     * check.
     */
    public void addUsersToBuddyListGroup(String[] ids, String group) {
        communicator.addElementsToBuddyListGroup(ids, group);
    }
    
    public void addUsersToBuddyListGroup(CollaborationPrincipal[] ids, String group) {
        communicator.addElementsToBuddyListGroup(ids, group);	
    }
    
    public void update(boolean b) {
        if (communicator != null)
            communicator.updateBuddylist(b);
    }
    
    public Communicator getCommunicator() {
        return communicator;
    }

    /**
     * Queued on Manager.worker by refreshRooms, so the room refresh runs off the event thread.
     */
    private static final class refreshRoomsRunnable implements Runnable
    {

        public void run ()
        {
            RoomManager.refreshRooms();
        };
    };
    
    public final void refreshRooms() {
        Manager.worker.addRunnable(new refreshRoomsRunnable());
    }
    
        
    //            *******************************************************************
    //                    Windows System Tray Icon Public Interface
    //            *******************************************************************
    
    public void initTrayIcon(){
    	// Returns at once if an icon already exists, when running as an applet, or when the native
    	// library did not load.
    	if ( _trayIcon != null || Manager._is_applet || !JNILink.JNI_LOADED) {
    		return;
    	}
    	// The branded icon is tried first, and the default brand copy is used if it is missing.
    	URL u = this.getClass().getResource("/com/sun/im/desktop/brand/tray_icon.ico");
    	if( u == null) {
    		u = this.getClass().getResource("/com/sun/im/desktop/default/brand/tray_icon.ico");
    	}
    	byte[] b = NetUtility.loadUrlBytes(u, false);
    	// The native loader takes a file path, so the icon bytes are first written to
    	// tray_icon.ico in the user cache folder.
    	File f = new File(StorageManager.USER_CACHE);
    	f = new File(f,"tray_icon.ico");
    	FileUtility.save(f,b);
    	Manager.Out("BuddyList.initTrayIcon(): tray icon absolute path: " + f.getAbsolutePath());
		_trayIconInage = DesktopIndicator.loadImage(f.getAbsolutePath());
    	// On failure _trayIcon stays null, so isTrayIconPresent reports false and a later call
    	// will try again.
    	if ( _trayIconInage == -1 ) {
    		System.err.println("Could not load the image file " + f.getAbsolutePath());
    		return;
    	}
    	Manager.Out("BuddyList.initTrayIcon(): image loaded: " + f.getAbsolutePath());
    		
       	String indicatorName;
        
        if ( brandBundle != null) {
        	indicatorName = brandBundle.getString("messenger.name");
        } else {
        	indicatorName = buddyListBundle.getString("IPlanet_Instant_Messenger");
        }

	   Manager.Out("BuddyList.initTrayIcon(): Creating _trayIcon");
	   _trayIcon = new DesktopIndicator(_trayIconInage, indicatorName);
       Manager.Out("BuddyList.initTrayIcon(): Adding _trayIcon");
	   _trayIconListener = new TrayIconListener();
       _trayIcon.addDesktopIndicatorListener(_trayIconListener);
       Manager.Out("BuddyList.initTrayIcon(): _trayIcon added");
        
       // Five slots, where only the three indexes set below get labels and slots 1 and 3 stay
       // empty.
       String menuLabels[] = {"", "", "", "", ""};
       menuLabels[TrayIconListener.MI_TRAYPOPUP_SHOWMESSENGER] = buddyListBundle.getString("mi_traypopup_ShowMessenger");
       menuLabels[TrayIconListener.MI_TRAYPOPUP_SETTINGS] = buddyListBundle.getString("mi_traypopup_Settings");
       menuLabels[TrayIconListener.MI_TRAYPOPUP_EXIT] = buddyListBundle.getString("mi_traypopup_Exit");
       
       // entries with a label get type 1, empty ones type 2
       int    menuTypes[]  = {0, 0, 0, 0, 0};
       int i;
       // With labels at 0, 2 and 4, the loop yields types {1, 2, 1, 2, 1}.
       for (i=0; i<menuTypes.length; i++) {
    	   if ( menuLabels[i].length() > 0 ) {
    		   menuTypes[i] = 1;
    	   } else {
    		   menuTypes[i] = 2;
    	   }
       }
       Manager.Out("BuddyList.initTrayIcon(): Calling setPopupMenu");
	   _trayIcon.setPopupMenu(menuLabels,menuTypes,0);
       Manager.Out("BuddyList.initTrayIcon(): setPopupMenu returned");
    }
    
    public final boolean isTrayIconPresent() {
    	return _trayIcon != null;
    }
    
    /**
     * Has no effect off Windows; showing creates the icon only if absent and hiding removes it
     * only if present.
     */
    public final void setTrayIconVisible(boolean b){
    	if ( PlatformUtil.isWin() ) {
    		if ( b ) {
    			if (_trayIcon == null) {
    				Manager.Out("BuddyList.setTrayIconVisible(): Try to show tray icon");
    				initTrayIcon();
    			}
    		} else {
    			if (_trayIcon != null) {
    				Manager.Out("BuddyList.setTrayIconVisible(): Try to hide tray icon");
    				removeTrayIcon();
    			}
    		}
    	}
    }
    
    /**
     * Frees the native image, hides the icon and detaches the listener, then clears the field so
     * initTrayIcon can build a new icon later.
     */
    public final void removeTrayIcon() {
    	
    	if ( _trayIcon != null ) {
    		DesktopIndicator.freeImage(_trayIconInage);
    		_trayIcon.hide();
    		_trayIcon.removeDesktopIndicatorListener(_trayIconListener);
    		_trayIcon = null;
    	}
    }

    //            *******************************************************************
    //                        
    //                                TrayIconListener 
    //            *******************************************************************

    
     public class TrayIconListener implements DesktopIndicatorListener   {
        
        /**
         * These values are both the slots filled in menuLabels and the item IDs passed to
         * onDesktopIndicatorPopupClicked, so they must match.
         */
        private static final int MI_TRAYPOPUP_SHOWMESSENGER = 0;
        private static final int MI_TRAYPOPUP_SETTINGS = 2;
        private static final int MI_TRAYPOPUP_EXIT = 4;
        // -- implementing DesktopIndicatorListener methods:
        public final void onDesktopIndicatorMousePressed(ActionEvent event){
        	// A right press does nothing here.
        	if (event.getActionCommand().equals("Right")) {
        	}
        }

        /**
         * A left double-click shows the window and restores it to its normal state.
         */
        public void onDesktopIndicatorMouseDblClicked(ActionEvent event) {
        	if ( event.getActionCommand().equals("Left") ) {
        		communicator.show();
        		// since minimized deiconify
                communicator.setExtendedState(JFrame.NORMAL);
        	}
        }

        public void onDesktopIndicatorPopupClicked(int menuItemID) {
        	// Both show and settings bring the window forward and de-iconify it only if it is
        	// minimized; settings then also opens the settings dialog for the current user.
        	if(  menuItemID == MI_TRAYPOPUP_SHOWMESSENGER) {
        		communicator.show();
  	           	if ( communicator.getExtendedState() == JFrame.ICONIFIED ) {
        			communicator.setExtendedState(JFrame.NORMAL);
        		}
        	} else if(  menuItemID == MI_TRAYPOPUP_SETTINGS) {
        		communicator.show();
  	           	if ( communicator.getExtendedState() == JFrame.ICONIFIED ) {
        			communicator.setExtendedState(JFrame.NORMAL);
        		}
  	           iIM.showSettings(CurrentUserManager.getCurrentPrincipal(), null);
   			} else if(  menuItemID == MI_TRAYPOPUP_EXIT && iIM.canExit(communicator)) {
        		// invoked by system menu Exit
        		communicator.close(false);
         		iIM.exit(communicator);
        	} 
        }
        
        
    }	
    
    
}
