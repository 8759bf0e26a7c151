package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.chat.bean.RoomFrame;
import com.meltatra.im.client.swing.chat.bean.RoomView;
import com.meltatra.im.client.swing.chat.bean.RoomViewContainer;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.util.StringUtility;

import java.awt.Frame;
import java.util.Arrays;
import java.util.Vector;

/**
 * Chat class
 *
 */
public class Chat  {
    public static SafeResourceBundle chatBundle =
        new SafeResourceBundle("com.meltatra.im.client.swing.swing");

        public static SafeResourceBundle chatPanelBundle =
            new SafeResourceBundle("com.meltatra.im.client.swing.chat.chat");
    /**
     * All state is static and shared by every Chat instance; each constructor call replaces
     * parent. roomFrame and roomView are the frame that new rooms are added to.
     */
    private static Client				parent;
    private static RoomFrame		roomFrame = null;
    private static RoomViewContainer		roomView = null;
    //Vector of RoomFrame
    private static Vector roomFrameVector = new Vector(2);
    //Vector of RoomViewContainer
    private static Vector roomViewVector = new Vector(2);

    public Chat(Client c) {
        parent = c;
        
    }


	/**
	 * The entry point to enter a room :
	 * if the room frame is not there, it creates one and gets into the room,else
	 * if not already in the room, it gets into the room and send the
	  available frame to front, else just send the frame to front
	 * @param conf the conference to enter
	 */


    public final void enterRoom(Conference conf) {
		// The log line tolerates a null conference, which is rejected just below.
		Manager.Out("   DEBUG EnterRoom() " + (conf != null ? conf.getDestination() : null));
		
        if (!com.meltatra.im.client.swing.Client.isConnected() ||
            conf == null)
            return;
		// Looks up the room by destination across all frames. If it is already joined, the frame
		// holding it is raised instead of joining again.
		RoomView rv = getRoomViewFor(conf.getDestination(), false);
		if (rv != null) {
			ApplicationManager.showMessageBox(chatBundle.getString("already_in_room"));
			RoomFrame rf = getRoomFrameFor(rv);
			if (rf != null) {
				rf.setState(Frame.NORMAL);
				rf.toFront();
			}
			return;
		}

        try {
        	// Ensures roomFrame and roomView are non-null before they are used below.
        	validateRoomView(true);
            // when joining a room, you are an occupant
            roomView.addNewRoom(conf, true);
            roomView.setRoomFocus(conf.getDestination());
            roomFrame.setVisible(true);
        }
        catch (CollaborationException e)
        {
            ApplicationManager.showMessageBox(chatBundle.getString("access_error"));
        }
    }

    public static final void handleInviteMsg(Conference conference, InviteMessage message) {

		StringBuffer l = new StringBuffer("handleInviteMsg - rcpts: ");
        // A CollaborationException from reading recipients or from handling the invite is logged
        // and not rethrown.
        try {
			String[] da = message.getRecipients();
			for (int i=0; i<da.length; i++)
				l.append(da[i] + " ");
		Manager.Out(l.toString());
            receiveChatInvite(conference, message);
		} catch (CollaborationException e) {
			Manager.Out("Exception " + e.toString());
		}

	}

    public static final void receiveChatInvite(Conference conference, InviteMessage message) throws CollaborationException {

         String orig = message.getOriginator();
         boolean isPublic = conference.isPublic();
         RoomView rv =  getRoomViewFor(orig,true);

         // The invite is always accepted before deciding where it is shown.
         message.rsvp(true);
         // Public rooms, and private invites with no open one-to-one chat with the originator, get
         // a new room. For a private one, the originator is recorded as the room's principal.
         if (isPublic || rv == null) {
             Chat.createNewRoom(conference, message);
             if (!isPublic)
                 roomView.setRoomProperties(conference.getDestination(),
                  new CollaborationPrincipal[] {UserCache.getPrincipal(orig)});
         } else {
            // if there is already an active room for one to one chat
             // then let it get the message
             rv.attachConference(conference, message);
         }
    }

    public static final void createNewRoom(Conference conference, InviteMessage message) throws CollaborationException{
    	// false keeps an incoming invite from taking focus.
    	validateRoomView(false);
        roomView.addNewRoom(conference, conference.isPublic());
    	roomView.showInviteMsg(conference.getDestination(), message);
        roomFrame.setVisible(true);
    }


	/**
	 * check if already started a one to one chat if yes, send that frame to front
	 * else create a new frame and connect to it.
	 */

    public final void startNewChat(CollaborationPrincipal[] users)
     throws CollaborationException {


        if (!com.meltatra.im.client.swing.Client.isConnected())
			return;

		// reuse the same frame if a one to one chat is already in progress.
		// Otherwise, create new room frame.
		if (!Manager.USE_CHAT_THREAD &&
        	users != null && users.length == 1) {
			RoomView rv = getRoomViewFor(users[0].getUID(), true);
			if (rv != null) {
					RoomFrame rf = getRoomFrameFor(rv);
					if (rf != null) {
						rf.setState(Frame.NORMAL);
						rf.toFront();
					}
				return;
			}
		}

        validateRoomView(true);
        // The new room is created on the current user's server before the invite list and
        // properties are set for its destination.
        Conference conf = roomView.addNewChatRoom(CurrentUserManager.getCurrentUserServer(), false);
		roomView.setInviteList(users,conf.getDestination());
        roomView.setRoomFocus(conf.getDestination());
		roomView.setRoomProperties(conf.getDestination(), users);
		roomFrame.setVisible(true);
    }

    /**
     * finds the room view for a one to one chat with the given user,
     * or for the conference with the given destination
     */


	public static final RoomView getRoomViewFor(String id, boolean isUser) {	
		// With no break, the last matching view across all containers wins. Returns null if
		// nothing matches.
		RoomView found = null;
		int sz = roomViewVector.size();
		RoomViewContainer rvc;
		for (int i =0; i < sz; i++) {
			rvc = (RoomViewContainer)roomViewVector.get(i);

			Vector rvs = rvc.getRoomViews();

			for (int x =0; x < rvs.size(); x++) {
				RoomView rv = (RoomView)rvs.elementAt(x);
				if (isUser) {
					// In user mode, only one-to-one chats are matched, by recipient UID; otherwise
					// the match is on conference destination.
					if (rv.isOnetoOneChat() && rv.getRecipient().getUID().
					 	equals(id))
						found = rv;
				} else {
					if (rv.getConference().getDestination().equals(id))
						found = rv;
				}
			}
		}
		return found;
	}

	private static RoomFrame getRoomFrameFor(RoomView rv) {
		for (int i = 0; i < roomFrameVector.size(); i++) {
			RoomFrame rf = (RoomFrame)roomFrameVector.get(i);
			if (rf.getRoomViewContainer().getRoomViews().contains(rv))
				return rf;
		}
		return roomFrame;
	}

	private static void validateRoomView(boolean focus) {
        // With chat tabs disabled, every call opens a new frame; with tabs enabled, the existing
        // frame is reused.
        if (!iIMPropsUtil.getChatTab(CurrentUserManager.getCurrentUserProperties()) ||
        	roomFrame == null) {
            roomFrame = new RoomFrame();
            roomView = roomFrame.getRoomViewContainer();

			// The contains check keeps a frame and its container from being registered twice.
			if (!roomFrameVector.contains(roomFrame)) {
				Manager.Out("[Chat] adding Frame");
				roomFrameVector.add(roomFrame);
				roomViewVector.add(roomView);
			} else
				Manager.Out("[Chat] Frame already added !!");

        }

        roomFrame.toFront(focus);
		if (focus)
		  roomFrame.requestFocus();

	}


	/**
	 * is the message from moderated conference?
	 */
     public void attachModeratedMessageToConference(Message m)
    	throws CollaborationException {
        // Only moderated messages carrying a room header are delivered. Every view whose
        // destination matches receives the message.
        if (m.getContentType().equals("application/x-iim-moderated")) {

            String roomUid = m.getHeader("room");
            if (roomUid == null)
                return;
			//find the room View with that roomUid
    		int sz = roomViewVector.size();
    		RoomViewContainer rvc;
    		for (int i =0; i < sz; i++) {
    			rvc = (RoomViewContainer)roomViewVector.get(i);

    			Vector rvs = rvc.getRoomViews();

    			for (int x =0; x < rvs.size(); x++) {
    				RoomView rv = (RoomView)rvs.elementAt(x);
    				if (rv.getConference().getDestination().equals(roomUid))
						rv.handleNewMsg(m);
    			}
            }

        }


    }

    /**
     * A message from a user outside the rooms (an attachment) goes to each chat and room view
     * the user takes part in.
     */
    public static final void attachMessageToRoomViews(Message m) {
        String uid = StringUtility.removeResource(m.getOriginator());
        for (int i = 0; i < roomViewVector.size(); i++) {
            Vector rvs = ((RoomViewContainer) roomViewVector.get(i)).getRoomViews();
            for (int x = 0; x < rvs.size(); x++) {
                RoomView rv = (RoomView) rvs.elementAt(x);
                if (Arrays.asList(rv.getParticipantList()).contains(uid))
                    rv.handleNewMsg(m);
            }
        }
    }

	 /**
	  * A removed current frame is no longer the one new rooms are added to.
	  */
	 public static final void removeFrame(RoomFrame frame) {
        roomViewVector.remove(frame.getRoomViewContainer());
        if (roomFrameVector.remove(frame))
		    Manager.Out("[Chat] Removing Frame");
        if (frame == roomFrame) {
            roomFrame = null;
            roomView = null;
        }
	 }

	public void close() {
		
		// removing and closing the roomViews
		int sz = roomViewVector.size();
		for (int i =0; i < sz; i++) {
                RoomViewContainer rv =
                (RoomViewContainer)roomViewVector.get(i);
			if (rv != null) {
                rv.close(false);
			}
		}
		roomViewVector.removeAllElements();

		//removing and closing the roomFrames
		sz = roomFrameVector.size();
		int x = 0;
		// Each non-null frame is removed as it is disposed, so i-x stays 0 and every pass takes
		// the new head of the vector.
		for (int i =0; i < sz; i++) {
			RoomFrame rf = (RoomFrame)roomFrameVector.get(i-x);
			if (rf != null) {

                rf.dispose();
				roomFrameVector.remove(i-x);
				x++;

			}

		}

		// The current frame is disposed separately as well, even if the loop above already handled
		// it.
		if (roomFrame != null) {
			roomFrame.dispose();
		}

        if (roomView != null)
            roomView.close(false);
		// Cleared so the next validateRoomView builds a fresh frame.
		roomFrame = null;
		roomView = null;
	}

	public void localStatusMessage(String msg) {
		// Only the current room view receives the status message.
		if (roomView != null) {
            roomView.localStatusMessage(msg);
		}
	}
 }
