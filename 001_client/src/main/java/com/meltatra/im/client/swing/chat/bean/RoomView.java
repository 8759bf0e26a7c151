/*
 * Swing panel for one chat or conference room. It lays out the message view, the compose editor
 * and the participant list in split panes, joins the room, and turns conference callbacks into UI
 * updates. Most callbacks arrive through ConferenceListenerImpl and are posted to the event
 * dispatch thread. There, handleNewMsg shows messages and UserStatusChangeThread applies join,
 * leave, typing, access and moderation events. The constructor must run before init(); until init
 * runs, messages are buffered in _initialChatMsgs and events are retried for a few seconds. Editor
 * events drive sending, with a pending _invitees list turning a send into an invitation, and
 * outward notifications go to RoomViewUIListeners as numbered event types.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.Sound;
import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.MBeanManager;
import com.meltatra.im.client.manager.MBeanRecord;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.ServerGroupManager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.manager.UserStatusManager;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.dialogs.AddContact;
import com.meltatra.im.client.swing.dialogs.InviteUsers;
import com.meltatra.im.client.util.AutoOrientationJPanel;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.Orientation;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SmartJPopupMenu;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.desktop.MessengerActionListener;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerConferenceContainer;
import com.sun.im.desktop.MessengerConferenceListener;
import com.sun.im.desktop.MessengerEventListener;
import com.sun.im.desktop.MessengerException;
import com.sun.im.desktop.MessengerItemListener;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceEventHelper;
import com.sun.im.service.ConferenceEventTuple;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.InviteMessageStatusListener;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.util.StringUtility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.SwingUtilities;

/**
 * UI Container for Group View
 */
public class RoomView extends AutoOrientationJPanel implements RoomEditorUIListener,
        RoomMsgUIListener, MouseListener, MessengerConferenceContainer,
        InviteMessageStatusListener {

    /**
     * Forwards each conference callback to the owning RoomView. Only onEvent passes along the
     * stored conference, so the event handler can tell the main room apart from a conference
     * joined through attachConference.
     */
    class ConferenceListenerImpl implements ConferenceListener {
        Conference _conference;
        RoomView _rv;
        
        ConferenceListenerImpl(Conference c, RoomView rv) {
            _conference = c;
            _rv = rv;
        }
        
        /**
         * Used when the listener has to exist before its conference does, as in the constructor's
         * createPrivateRoom call. setConference must then be called, or onEvent forwards a null
         * conference.
         */
        ConferenceListenerImpl(RoomView rv) {
            _rv = rv;
        }
        
        public void setConference(Conference c) {
            _conference = c;
        }

        public void onMessageAdded(Message message) {
            _rv.onMessageAdded(message);
        }

        public void onModeratedMessageAdded(Message message) {
            _rv.onModeratedMessageAdded(message);

        }

        public void onModeratedMessageStatus(Message message, int status,
                String reason) {
            _rv.onModeratedMessageStatus(message, status, reason);
        }

        public void onEvent(String event) {
            _rv.onEvent(_conference, event);
        }

        public void onError(CollaborationException e) {
            _rv.onError(e);
        }
    }

    /**
     * Shared with Chat; every user-visible string and mnemonic in this view is looked up by key in
     * this bundle.
     */
    static SafeResourceBundle chatPanelBundle = Chat.chatPanelBundle; 

    private RoomViewContainer _roomViewContainer;

    private RoomUserListContainer userContainer;

    private RoomMsgViewContainer msgContainer;

    private RoomEditorViewContainer editContainer;

    private RoomModeratedContainer modContainer;

    private SmartJPopupMenu popup;

    private JMenuItem sidechat;

    private JMenuItem alert;

    /**
     * Set true once a text message is received or a message is sent from the editor; reported by
     * isActive.
     */
    private boolean active = false;

    private JFrame _parentFrame;

    private SymAction lSymAction = new SymAction();

    /**
     * How many names getRoomTitle lists before cutting off with a "(+n)" count; a mutable static,
     * so one change affects every view.
     */
    public static int USER_TITLE_LENGTH = 3;

    private boolean _isConferenceRoom = false;

    private boolean pListVisible = false;

    /**
     * Messages that arrived before init() ran, plus any invite message given to the constructor.
     * init replays them in arrival order through handleNewMsg and then drops the list.
     */
    private List _initialChatMsgs;

    /**
     * RoomViewUIListeners notified by fireRoomViewUIListeners; addRoomViewUIListener keeps the
     * list free of duplicates.
     */
    private LinkedList roomListeners = new LinkedList();

    /**
     * While non-null, the next send from the editor goes out as an invitation to these principals
     * instead of a plain message; sendConferenceInvite clears it after a successful send.
     */
    private CollaborationPrincipal[] _invitees;
    /**
     * Accumulates every principal passed to setInviteList across calls; _invitees is rebuilt from
     * the whole list each time.
     */
    private LinkedList _inviteList = null;

    /**
     * True while at least one principal in moderators has switched moderation on for the room,
     * whoever that is.
     */
    private boolean isModerated = false;

    /**
     * True only between startModerating and stopModerating, that is, while the current user
     * moderates. It picks the menu text and decides whether moderated submissions are queued or
     * simply displayed.
     */
    private boolean moderate = false;

    // Status Label
    JLabel label = new JLabel();

    private boolean firstTime = true;

    /**
     * Whether messages go straight to the room. roomStarted sets it from the WRITE privilege, or
     * for any non-conference room, and the event handler sets it for private rooms and MANAGE
     * holders.
     */
    private boolean canSpeak = false;

    /**
     * READ privilege on a non-private room. Together with isModerated, it lets a user without
     * write access submit messages for moderation.
     */
    private boolean userHasReadAccess = false;

    /**
     * Principals that turned moderation on. An off event removes the first entry with the same
     * UID, and moderation ends for this view only when the vector is empty.
     */
    private Vector moderators = new Vector(1);

    /**
     * Chooses whether verSplitPane (messages plus user list) or horSplitPane alone is the
     * displayed pane, in the constructor and in start/stopModerating.
     */
    private boolean _showUserList = true;
    
    private boolean showPopup = true;

    // holds the room for this instance of the RoomView
    private Conference conf;

    /**
     * UID from the latest typing-started event. It is cleared by typing-stopped, by that user's
     * next message, or by that user leaving.
     */
    private String typingUserID = null;

    /**
     * In one-to-one mode, a third participant joining or the other party leaving is handled by
     * handing conferences off through _attachedConferences, not by editing this view's list.
     */
    private boolean _isOnetoOneChat = false;
    private CollaborationPrincipal _recipient = null;
    /**
     * Extra conferences joined through attachConference. The join and leave handlers take entries
     * out, and close() leaves whatever remains.
     */
    private LinkedList _attachedConferences = new LinkedList();
    
    /**
     * Target of print and viewSource. It is set when the editor reports event type 4 or the
     * message view reports type 1, and stays null before either happens.
     */
    private RoomViewBean _activeRoomBean = null;

    JPanel test = new JPanel();

    JPanel pnlEdit = new JPanel();

    JPanel pnlOptions = new JPanel();

    JButton btnOptions = new JButton();

    JButton btnModerate = new JButton();

    JSplitPane horSplitPane;

    JSplitPane verSplitPane;

    JSplitPane modSplitPane;

    /**
     * Set once by init under this object's lock. Until then handleNewMsg buffers and
     * UserStatusChangeThread retries.
     */
    private boolean isInitialized = false;

    /**
     * Last room subject seen in an incoming message; used by getRoomFrameTitle and as the default
     * answer in setSubject's prompt.
     */
    private String subject = null;

    /**
     * Join time in milliseconds. Join notices within 5000 ms of it are not shown, and it drops to
     * 0 after the first notice that is shown.
     */
    private long _joinTime = 0;
    
    /**
     * Created on the first addConferenceListener call.
     */
    private LinkedList _listeners;
    
    /**
     * Builds the view and joins the room; a null conf creates a new private room. parentFrame must
     * be a RoomFrame, since the constructor casts it at the end. Components must be built before
     * roomStarted runs, because roomStarted can call showCompose, which uses pnlEdit, horSplitPane
     * and the room frame.
     */
    public RoomView(JFrame parentFrame, RoomViewContainer rv, Conference conf,
            boolean is_conf, Message inviteMsg) throws CollaborationException {
        _isConferenceRoom = is_conf;
        _parentFrame = parentFrame;
        
        // The invite message goes into the pre-init buffer, so init shows it first, before
        // anything buffered later.
        if(inviteMsg != null) {
            if(_initialChatMsgs == null) {
                _initialChatMsgs = new ArrayList();
            }
            _initialChatMsgs.add(inviteMsg);
        }
        
        // The listener is created first because createPrivateRoom needs it, and is told its
        // conference once the room exists.
        if(conf == null) {
            ConferenceListenerImpl cl = new ConferenceListenerImpl(this);
            
            conf = RoomManager.createPrivateRoom(cl);
            
            cl.setConference(conf);
        } 
        
        this.conf = conf;
        
        _roomViewContainer = rv; // store away the caller

        msgContainer = new RoomMsgViewContainer(parentFrame);
        msgContainer.addRoomMsgUIListener(this);

        userContainer = new RoomUserListContainer(this);
        // The current user is listed as a participant right away, before any join event arrives.
        userContainer.addRoomUser(CurrentUserManager.getCurrentUserID(),
                CurrentUserManager.getCurrentUserDisplayName());

        editContainer = new RoomEditorViewContainer(_parentFrame, this);
        editContainer.addRoomEditorUIListener(this);

        setLayout(new GridBagLayout());
        Manager.Out("Trying to join the conference Room ");
        // Joins with a second listener that already knows conf. From here on, callbacks can
        // arrive; they are queued to the event dispatch thread, where handleNewMsg buffers
        // messages until init.
        conf.join(new ConferenceListenerImpl(conf, this));
        
        // Starts the 5000 ms window that the join handler checks before showing join notices.
        _joinTime = System.currentTimeMillis();
        
        
        // When the room manager holds a copy of the room, it replaces the local reference conf for
        // the rest of the constructor.
        Conference updatedRoom = RoomManager.getRoom(conf.getDestination());
            
        if(updatedRoom != null) {
            conf = updatedRoom;
            
            _showUserList = true;
        }
        
        pnlEdit.setLayout(new GridBagLayout());
        test.setLayout(new FlowLayout(FlowLayout.LEFT));

        // Messages on top, editor panel below. A resize weight of 1.0 gives all extra height to
        // the messages until showCompose sets it to 0.75.
        horSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                                    msgContainer, pnlEdit);

        horSplitPane.setResizeWeight(1.0D);
        
        // A zero minimum size lets the divider collapse the user list completely, as
        // showParticipantList(false) does.
        userContainer.setMinimumSize(new Dimension(0, 0));
        // The user list sits on the trailing side: on the right in left-to-right locales, on the
        // left otherwise.
        if (Orientation.isLeftToRight()) {
	        verSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
	                horSplitPane, userContainer);
        } else {
	        verSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
	                userContainer, horSplitPane);
        }

        // A weight of 0.5 shares extra width evenly; the one-touch arrows let the user collapse
        // either side.
        verSplitPane.setResizeWeight(0.5D);

        verSplitPane.setOneTouchExpandable(true);
        verSplitPane.setDividerSize(10);

        // gridwidth 0 is GridBagConstraints.REMAINDER, so the pane spans the rest of the row, and
        // weights of 1.0 give it all spare space.
        if (_showUserList) {
            add(verSplitPane, new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
        } else {
            add(horSplitPane, new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
        }

        // ipady 12 adds 12 pixels to the editor's minimum height in the edit panel.
        pnlEdit.add(editContainer, new GridBagConstraints(0, 1, 1, 1, 1.0,
                0.2, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 12));

        pnlOptions.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pnlOptions.add(label);
        label.setVisible(true);

        // sets the label blank.
        label.setText(" ");
        // Status row under the room area; weighty 0 keeps it at its preferred height. The label
        // holds a single space rather than an empty string so the row keeps one line of height,
        // and removeStatus restores the same space.
        add(pnlOptions, new GridBagConstraints(0, 1, 0, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        btnModerate.setText(chatPanelBundle.getString("ChatPanel_moderate"));
        btnModerate.setMnemonic(chatPanelBundle.getString("ChatPanel_moderate_M").charAt(0));

        // Each bean factory registered under the conference or chat key may supply a listener for
        // this view. Action listeners get a labelled icon button in the options panel. Item
        // listeners get a 25x25 toggle button in the editor's bean panel, pre-selected from the
        // listener's state. Null and other listener types are skipped.
        List l = MBeanManager
                .getBeans(is_conf ? "mbean.conference" : "mbean.chat");
        int xOptions = 4;
        int xEditorView = 0;
        if (l != null) {
            Manager.Out("RoomView.Constructor: loading beans: " + l.size());
            Iterator i = l.iterator();
            while (i.hasNext()) {
                MessengerBeanFactory f = (MessengerBeanFactory) i.next();
                MessengerEventListener eventListener = f
                        .getEventListener(this);
                if (eventListener != null) {
                    if (eventListener instanceof MessengerActionListener) {
                        Manager.Out("RoomView.Constructor: Adding button");
                        JButton btn = new JButton();
                        MBeanRecord rec = MBeanManager.addComponent(this, f,
                                btn);
                        btn.setText(rec.getLabel());
                        btn.setIcon(rec.getIcon());
                        pnlOptions
                                .add(
                                        btn,
                                        new GridBagConstraints(xOptions++, 0,
                                                1, 1, 0.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(1, 1, 1, 1), 0, 0));
                    } else if (eventListener instanceof MessengerItemListener) {
                        Manager
                                .Out("RoomView.Constructor: Adding ToggleButton in Chat Panel");
                        JToggleButton btn = new JToggleButton();
                        MBeanRecord rec = MBeanManager.addComponent(this, f,
                                btn);
                        btn
                                .setSelected(((MessengerItemListener) eventListener)
                                        .isSelected());
                        btn.setIcon(rec.getIcon());
                        btn.setPreferredSize(new Dimension(25, 25));
                        editContainer.pnlBeans.add(btn);
                    }
                }
            }
        }

        // A conference room starts with the compose area hidden; roomStarted below shows it again
        // when the user may write.
        if(_isConferenceRoom) {
            showCompose(false);
        }
        
        roomStarted(); // determine if user can create a conference and other
        // things.

        btnOptions.addActionListener(lSymAction);
        btnModerate.addActionListener(lSymAction);

        // Started only after every bean component above has been added.
        MBeanManager.startActionListeners(this);

        ((RoomFrame) _parentFrame).setModeratedMenuItemEnabled(isModerateEnabled());
        ((RoomFrame) _parentFrame).setSubjectMenuItemEnabled(!RoomManager.isLikelyPrivate(conf));
    }

    /**
     * Works out write access and shows or hides the compose area; it runs again when an
     * access-changed event (status 20) arrives. For example, a user in a public conference with
     * READ but not WRITE, in an unmoderated room, ends with canSpeak false, no compose area and a
     * read-only notice. With WRITE, canSpeak is true and the compose area is shown. Private rooms
     * skip the READ check and the final block.
     */
    public void roomStarted() {
        Manager.Out("roomStarted called");
        editContainer.setAttachmentEnabled(false); // start out not allowing
        // any atachments
        if (!RoomManager.isLikelyPrivate(conf)) {
            userHasReadAccess = UserAccessControl.hasPrivilege(conf, Conference.READ);
            Manager.Out("**** userHasReadAccess: " + userHasReadAccess);
            if (userHasReadAccess) {
                canSpeak = false;
            }
        }
        // Admins and MANAGE holders in a conference get attachments and the moderate button even
        // without write access, provided moderation is allowed globally.
        if (_isConferenceRoom
                && Manager.ALLOW_MODERATE
                && (UserAccessControl.isAdmin() || UserAccessControl
                        .hasPrivilege(conf, Conference.MANAGE))) {
            editContainer.setAttachmentEnabled(true);
            btnModerate.setVisible(true);
        }
        Manager.Out("roomStarted: at 2");
        // Any non-conference room counts as writable.
        if (!_isConferenceRoom
                || UserAccessControl.hasPrivilege(conf, Conference.WRITE)) {
            editContainer.setAttachmentEnabled(true); // allow attaching files
            Manager.Out("RoomView.java: canSpeak: true");
            canSpeak = true;
        }

        // determine if the user should show the bottom part of the editor
        // in other words, does the user have write access to the
        // current conference. But for private conferences we always
        // give the user write access.
        if (!RoomManager.isLikelyPrivate(conf)) {
            // A reader without write access keeps the compose area only in a moderated room, where
            // messages can be submitted for approval.
            if (!canSpeak && !isModerated) {
                showCompose(false);
                displayMessage(chatPanelBundle.getString("ChatPanel_readonlymsg"));
            } else if (UserAccessControl.hasPrivilege(conf, Conference.WRITE)
                    || (userHasReadAccess && isModerated)) {
                editContainer.setAttachmentEnabled(true);
                showCompose(true);
            }
        }

    }

    /**
     * Shows or hides the editor panel and keeps the frame's send menu and default button in step.
     * Hiding clears the root pane's default button, so Enter no longer triggers the editor's
     * button. Showing reattaches pnlEdit, restores that button and gives 75% of extra height to
     * the messages. Focus then goes to the editor when it is visible, otherwise to this panel.
     */
    private void showCompose(boolean bShow) {
        pnlEdit.setVisible(bShow);
        Manager.Out("in showCompose(): "+bShow);
        _roomViewContainer.getRoomFrame().setSendMenu(bShow);
        
        showPopup = bShow;
        
        if(!bShow) {
            _parentFrame.getRootPane().setDefaultButton(null);
            
            horSplitPane.revalidate();
        } else {
            horSplitPane.setBottomComponent(pnlEdit);
            
            _parentFrame.getRootPane().setDefaultButton(
                    editContainer.getDefaultButton());

            horSplitPane.setResizeWeight(0.75);
            
            horSplitPane.resetToPreferredSizes();
            
            horSplitPane.repaint();
            
            pnlEdit.repaint();
            
            repaint();
        }
        
        requestDefaultFocus();
    }

    /**
     * Moves the displayed pane into the bottom of modSplitPane, under the moderation queue. The
     * container and split pane are created on first use and reused later. The event handler calls
     * this when a moderation-on event names the current user.
     */
    public void startModerating() {
        moderate = true;

        // Must match the pane the constructor added, so that removing and re-parenting it swaps
        // the layout rather than duplicating it.
        JSplitPane displayedPane = _showUserList ? verSplitPane : horSplitPane;

        displayedPane.setVisible(false);
        remove(displayedPane);

        _parentFrame.getRootPane().setDefaultButton(editContainer.getDefaultButton());

        if (modContainer == null)
            modContainer = new RoomModeratedContainer(this, _parentFrame);

        if (modSplitPane == null)
            modSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

            modSplitPane.setTopComponent(modContainer);
            
            displayedPane.setVisible(true);
            
            modSplitPane.setBottomComponent(displayedPane);

            // The divider starts at 30% of the height, and a resize weight of 0.3 keeps giving the
            // queue 30% of later size changes.
            modSplitPane.setDividerLocation(0.3D);
            modSplitPane.setResizeWeight(0.3D);

            add(modSplitPane, new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));

            // set text of menu item -- "Start Moderating" or "Stop Moderating"
            ((RoomFrame) _parentFrame).setModeratedMenuItemText(getModeratedText());

            // make sure the frame is at least 500 pixels high
            Dimension psize = _parentFrame.getSize();
            // For example, an 800x400 frame grows to 800x500, while an 800x600 frame is left
            // alone.
            if (psize.height < 500) {
                Dimension nsize = new Dimension(psize.width, 500);  
                _parentFrame.setSize(nsize);
            }

            modContainer.setVisible(true);
            displayedPane.setVisible(true);
            modSplitPane.setVisible(true);

            requestDefaultFocus();

            Manager
            .Out("  DEBUG: RoomView.startModerating(): Starting moderated connection");
    }

    /**
     * Undoes startModerating: removes modSplitPane and puts the displayed pane back at full size.
     * modSplitPane must already exist, so an earlier startModerating call is required. The queue
     * container is kept for reuse.
     */
    public void stopModerating() {
        moderate = false;
        modSplitPane.setVisible(false);
        remove(modSplitPane);

        _parentFrame.getRootPane().setDefaultButton(editContainer.getDefaultButton());

        // The same choice of pane as in startModerating, so the pane that was wrapped is the one
        // restored.
        JSplitPane displayedPane = _showUserList ? verSplitPane : horSplitPane;

            add(displayedPane, new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));

            displayedPane.setVisible(true);

        // set text of menu item -- "Start Moderating" or "Stop Moderating"
        ((RoomFrame) _parentFrame).setModeratedMenuItemText(getModeratedText());

        requestDefaultFocus();

        Manager
                .Out("  DEBUG: RoomView.startModerating(): Start unmoderated connection");

    }

    /**
     * Label for the moderation menu item: the unmoderate text while this user moderates, the
     * moderate text otherwise.
     */
    public String getModeratedText() {
        if (moderate == true)
            return chatPanelBundle.getString("ChatPanel_unmoderate");
        return  chatPanelBundle.getString("ChatPanel_moderate");
    }

    /**
     * Applies the user's saved preferences for the participant list, toolbar and timestamps, then
     * marks the view ready and replays buffered messages. The flag and the drain share one lock
     * with handleNewMsg, so no message can be buffered after the drain.
     */
    public void init() {
        boolean bParticipant = iIMPropsUtil.getParticipantList(CurrentUserManager.getCurrentUserProperties());
        boolean bToolbar = iIMPropsUtil.getToolBarVisible(CurrentUserManager.getCurrentUserProperties());
        boolean bTimeStamp = iIMPropsUtil.getTimeStampVisible(CurrentUserManager.getCurrentUserProperties());

        editContainer.showToolBar(bToolbar);

        horSplitPane.resetToPreferredSizes();

        showParticipantList(bParticipant);

        setShowTimeStamp(bTimeStamp);

        synchronized(this) {
            isInitialized = true;

            // handleNewMsg is called while this lock is held. Java locks are reentrant, and
            // because the flag is already true, each message is displayed instead of being
            // buffered again.
            if (_initialChatMsgs != null) {
                Iterator i = _initialChatMsgs.iterator();
                while (i.hasNext()) {
                    Message m = (Message) i.next();
                    handleNewMsg(m);
                }
                _initialChatMsgs = null;
            }
        }
    }

    /**
     * Reads the toolbar height and divider position before toggling. Example: with the divider at
     * 300 and a 28-pixel toolbar, showing it while the editor is visible moves the divider to 272.
     * Every other case, including showing it while the editor is hidden, moves the divider to 328.
     */
    public void showToolBar(boolean b) {
        int height = editContainer.getToolBarHeight();
        int divLoc = horSplitPane.getDividerLocation();
        editContainer.showToolBar(b);

        if (b && editContainer.isVisible()) {
            horSplitPane.setDividerLocation(divLoc - height);
        }
        else horSplitPane.setDividerLocation(divLoc + height);
    }

    /**
     * Hides the list by pushing the divider to its maximum instead of removing the component, so
     * showing it again only needs resetToPreferredSizes.
     */
    public void showParticipantList(boolean b) {
        if (b) {
    		verSplitPane.resetToPreferredSizes();
        }
        else verSplitPane.setDividerLocation(verSplitPane
                .getMaximumDividerLocation());
    }

    public boolean isToolBarVisible() {
        return editContainer.isToolBarVisible();
    }

    /**
     * Moderation is offered only in non-private rooms, and only to admins or holders of MANAGE on
     * this room.
     */
    public boolean isModerateEnabled() {
        return !RoomManager.isLikelyPrivate(conf)
                && (UserAccessControl.isAdmin() || UserAccessControl
                        .hasPrivilege(conf, Conference.MANAGE));
    }

    public RoomEditorViewContainer getRoomEditorViewContainer() {
        return editContainer;
    }

    public boolean isConference() {
        return _isConferenceRoom;
    }

    public void clearText() {
        msgContainer.getBean().clearText();
    }

    public void sendMessage() {
        editContainer.getBean().sendMessage();
    }

    public void save() {
        msgContainer.getBean().saveChat2File();
    }

    /**
     * Prints whichever bean last reported activity; _activeRoomBean stays null until the editor or
     * message view reports an event.
     */
    public void print() {
        _activeRoomBean.print();
    }

    public void viewSource() {
        _activeRoomBean.viewSource();
    }

    public void attach() {
        editContainer.attachFile();
    }

    /**
     * Returns canSpeak, so a reader in a moderated room gets false here even though
     * sendConferenceMsg can still submit that reader's messages for moderation.
     */
    public boolean hasWriteAccess() {
        return canSpeak;
    }

    public boolean isModetared() {
        return isModerated;
    }

    public void setShowTimeStamp(boolean b) {
        msgContainer.getBean().setShowTimeStamp(b);
    }

    private final void displayModeratedOn() {
        displayMessage(chatPanelBundle.getString("ChatPanel_roomhasbeenModerated"));
    }

    private final void displayModeratedOff() {
        displayMessage(chatPanelBundle.getString("ChatPanel_roomnotModerated"));
    }

    public final void displayMessage(String body) {
        msgContainer.getBean().displayMessage(body);
    }

    public final void displayMessage(boolean is_me, String body, String name) {
        msgContainer.getBean().displayMessage(is_me, body, name);
    }

    /**
     * Shows the first message part as HTML under the sender's display name, with the resource
     * removed from the originator. Blink and sound happen only for invitations from someone else.
     * Event type 7 carries the message to listeners.
     */
    public void showInviteMsg(Message message) throws CollaborationException {
        if (message == null) {
            return;
        }

        String inviteMsg = ClientMessageFactory.getHTMLContent(message.getParts()[0]);
        String originator = StringUtility.removeResource(message.getOriginator());

        msgContainer.getBean().displayMessage(false, inviteMsg, UserCache.getDisplayName(originator));

        if (! CurrentUserManager.isCurrentUserID(originator)) {
            setBlink(true);
            Sound.play(4);
        }

        fireRoomViewUIListeners(this, 7, conf
                .getDestination(), null, message);
    }

    /**
     * sets the users that will be composed to the conference
     */
    public void setInviteList(CollaborationPrincipal[] invitees) {
        // Groups are expanded from the server and their members fed back in recursively. Plain
        // principals are appended and listed as not yet entered, and null entries are skipped.
        // Example: [alice, groupX holding bob and carol] yields alice, bob, carol and an _invitees
        // array of length 3. A principal passed twice appears twice.
        if (invitees != null) {
            if (_inviteList == null) {
                _inviteList = new LinkedList();
            }

            int i;
            for (i = 0; i < invitees.length; i++) {
                if (invitees[i] != null) {
                    if (invitees[i] instanceof CollaborationGroup) {
                        CollaborationPrincipal[] usersInGroup = ServerGroupManager
                                .getCollaborationPrincipalsInGroupFromServer(invitees[i]
                                        .getUID());
                        if (usersInGroup != null) {
                            setInviteList(usersInGroup);
                        }
                    } else if (invitees[i] instanceof CollaborationPrincipal) {
                        _inviteList.add(invitees[i]);
                        userContainer.getBean().addRoomUserNotEntered(invitees[i].getUID(),
                                invitees[i].getDisplayName());
                    }
                }
            }

            // Rebuilt from the whole accumulated list, so after a recursive call the outer call
            // rebuilds it again with its later entries.
            _invitees = new CollaborationPrincipal[_inviteList.size()];
            i = 0;
            for (Iterator iter = _inviteList.iterator(); iter.hasNext();) {
                _invitees[i++] = (CollaborationPrincipal) iter.next();
            }
        }
    }

    /**
     * Private rooms, or a null conference, get the participant title. Public rooms use the display
     * name, merged with the subject through the format string when one is known, plus the
     * moderated suffix. Example: name "Lobby" and subject "Release" fill __MACRO__ and __MACRO1__
     * of the format in that order.
     */
    public String getRoomFrameTitle() throws CollaborationException {
        
        if (conf == null || RoomManager.isLikelyPrivate(conf)) {
            return getRoomTitle();
        } else {
            String title = conf.getDisplayName();
            if (subject != null) {
		        title = StringUtility.substitute(
		                chatPanelBundle.getString("public_conference_title_format"), "__MACRO__", title);
		        title = StringUtility.substitute(title, "__MACRO1__", subject);
            }
            if (isModerated)
                return title + chatPanelBundle.getString("ChatFrame_Moderated");
            return title;
        }
    }

    /**
     * Builds a title from the participant list for private rooms, or from the display name for
     * public rooms.
     */
    public String getRoomTitle() throws CollaborationException {
        
        // The list includes the current user, who is skipped in the loop and subtracted from
        // userLength, so the "(+n)" counts only others.
        String[] uids = userContainer.getBean().getUserList();
        
        CollaborationPrincipal[] users = UserCache.getPrincipal(uids);
        
        int userLength = users.length;
        int f = 0; // counter user count

        if (conf == null || RoomManager.isLikelyPrivate(conf)) {
            // One entry or none means nobody but the current user, so the "none" text is returned.
            if (uids.length <= 1) {
                return chatPanelBundle.getString("ChatFrame_None");
            }
            StringBuffer title = new StringBuffer();
            
            for (int d = 0; d < users.length; d++) {
                if(CurrentUserManager.isCurrentUserID(users[d].getUID())) {
                    userLength--;
                    
                    continue;
                }
                
                String displayName = users[d].getDisplayName();
                
                // Only the first word is kept, so "Alice Smith" becomes "Alice"; single-word names
                // and names beginning with a space stay whole.
                int fn = displayName.indexOf(" ");
                
                if (fn > 0) {
                    displayName = displayName.substring(0, fn).trim();
                }

                if (f++ > 0) {
                    title.append(", ");
                }
                
                title.append(displayName);
                
                // Example: [me, Alice, Bob, Carol, Dave, Eve] gives userLength 5 after skipping
                // me. At d=4 f is 4, and 5-4 = 1, so the title is "Alice, Bob, Carol, Dave (+1)".
                if (f > USER_TITLE_LENGTH && (userLength - d) > 0) {
                    // indicate there are more users although not shown in tab
                    // string
                    title.append(" (+");
                    
                    title.append(userLength - d);
                    
                    title.append(")");
                    break;
                }
            }
            
            return title.toString();
            
        } else {
            // Public rooms show the display name plus the moderated suffix; the subject is not
            // used here.
            StringBuffer title = new StringBuffer(conf.getDisplayName());
            
            if(isModerated) {
                title.append(chatPanelBundle.getString("ChatFrame_Moderated"));
            }
            
            return title.toString();
        }
    }

    /**
     * Editor and message listeners are removed before the room and the conferences attached to it are left.
     */
    public void close() {
        // Popup listeners are detached first. Then the main conference and each attached
        // conference are left, ending every join made by the constructor and attachConference; the
        // attached list itself is not emptied.
        removeMenu();

        editContainer.close();

        userContainer.close();

        msgContainer.close();

        editContainer.removeRoomEditorUIListener(this);
        msgContainer.removeRoomMsgUIListener(this);

        conf.leave();
        for (Iterator i = _attachedConferences.iterator(); i.hasNext();) {
            ((Conference) i.next()).leave();
        }
    }

    /**
     * Hides and empties the popup so showPopup can refill it; does nothing before the popup has
     * been built.
     */
    public final void validatePopup() {
        if (popup == null) {
            return;
        }
        popup.setVisible(false);
        popup.removeAll();
        popup.invalidate();
        popup.validate();
    }

    /**
     * The alert item exists only when the user may send alerts. Otherwise alert stays null, which
     * showPopup and removeMenu check.
     */
    private void createMenu() {
        popup = new SmartJPopupMenu();
        sidechat = new JMenuItem(chatPanelBundle.getString("ChatPanel_sidechat___new_JMenuItem"));
        sidechat.addActionListener(lSymAction);

        if (UserAccessControl.canSendAlerts()) {
            alert = new JMenuItem(chatPanelBundle.getString("ChatPanel_alert___new_JMenuItem"));
            alert.addActionListener(lSymAction);
        }

    }

    /**
     * Builds the menu on first use and empties it on later calls. Only btnOptions gets items,
     * shown 100 pixels left of and 50 above the button's origin.
     */
    private final void showPopup(Component c) {
        if (popup == null) {
            createMenu();
        } else {
            validatePopup();
        }
        if (c == btnOptions) {
            popup.add(sidechat);

            if (alert != null)
                popup.add(alert);

            popup.show(btnOptions, -100, -50);
        }
    }

    /**
     * Detaches this view's action listener from the menu items; does nothing if the popup was
     * never built.
     */
    private void removeMenu() {
        if (popup != null) {
            sidechat.removeActionListener(lSymAction);
            if (alert != null)
                alert.removeActionListener(lSymAction);
        }
    }

    /**
     * Opens a modal picker over the online watched users, then asks for invitation text. Cancel,
     * an empty selection or blank text stop here with nothing sent. Principals not yet in the room
     * are marked not entered and handed to sendConferenceInvite through _invitees.
     */
    public final void showInviteDialog() throws CollaborationException {

        CollaborationPrincipal[] nu = new CollaborationPrincipal[0];

        InviteUsers us = new InviteUsers(
                _parentFrame,
                Manager.getVectorFromArray(nu), UserCache
                        .getPrincipalVectorFromUids(UserStatusManager
                                .getOnlineWatchedUsers()), true);
        
        us.setTitle(chatPanelBundle.getString("ChatPanel_usTitle"));

        us.setModal(true);
        
        us.setVisible(true);
        
        nu = (CollaborationPrincipal[]) us.getUserSelectionList();
        
        if (nu == null || nu.length == 0) {
            return;
        }

        String msg = JOptionPane.showInputDialog(this, chatPanelBundle
                .getString("Enter_Invite_Msg_2"));

        if (msg == null || msg.trim().equals("")) {
            return;
        }

        Vector users = new Vector();

        // This first check runs for every selected principal, groups included, before a group's
        // members are expanded below.
        for (int i = 0; i < nu.length; i++) {
            if(!userContainer.getBean().isRoomUser(nu[i].getUID())) {
                userContainer.getBean()
                        .addRoomUserNotEntered(nu[i].getUID(), nu[i].getDisplayName());
                
                users.addElement(nu[i]);
            }
            // A group's members are fetched from the server, and each one not already listed is
            // added to the room and the invitation.
            if (nu[i] instanceof CollaborationGroup) {
                CollaborationPrincipal[] tmp = ServerGroupManager
                        .getCollaborationPrincipalsInGroupFromServer(nu[i]
                                .getUID());
                if (tmp != null) {
                    for (int n = 0; n < tmp.length; n++) {
                        if (!userContainer.getBean().isRoomUser(tmp[n].getUID())) {
                            userContainer.getBean().addRoomUserNotEntered(tmp[n].getUID(),
                                    tmp[n].getDisplayName());
                            
                            users.addElement(tmp[n]);
                        }
                    }
                }
            } else {
                if (!userContainer.getBean().isRoomUser(nu[i].getUID())) {
                    userContainer.getBean()
                            .addRoomUserNotEntered(nu[i].getUID(), nu[i].getDisplayName());
                    
                    users.addElement(nu[i]);
                }
            }
        }
        // Everyone selected is already in the room, so no invitation is sent.
        if (users.size() == 0) {
            return;
        }
        nu = new CollaborationPrincipal[users.size()];
        users.copyInto(nu);
        // Replaces any pending invitee list; sendConferenceInvite clears it once the invitation is
        // sent.
        _invitees = nu;

        sendConferenceInvite(msg);
    }

    /**
     * The prompt is pre-filled with the known subject. Cancel returns, but an empty answer is
     * still sent. The subject travels as a subject field on an HTML room message with no body. The
     * subject field is not changed here; handleNewMsg updates it when a message with a non-empty
     * subject arrives.
     */
    public void setSubject() {
        String msg = chatPanelBundle.getString("set_subject_msg");
        String newSubject = JOptionPane.showInputDialog(
                                             _parentFrame, 
                                             msg, 
                                             subject);
        if(newSubject == null) {
            return;
        }
        
        Message m = ClientMessageFactory.createRoomMsg(
                "text/html", 
                null, 
                conf);
        
        ClientMessageFactory.addSubject(m, newSubject);
        
        ClientMessageFactory.sendConferenceMsg(m, conf);
    }
    
    public final boolean isSelected() {
        return (userContainer.getBean().usersHaveBeenSelected());
    }

    /**
     * Shows the composing text with the display name of uid. Any exception, including one from the
     * getRoomTitle call whose result is discarded, leaves the label unchanged.
     */
    public void addStatus(String uid) {
        try {
            getRoomTitle().toString();
            String msg = StringUtility.substitute(chatPanelBundle
                    .getString("Chat_Composing"), "__MACRO__", UserCache
                    .getDisplayName(uid));

            label.setText(msg);
            pnlOptions.updateUI();
            pnlOptions.repaint();
        } catch (Exception e) {
        }
    }

    public void removeStatus() {
        label.setText(" ");
    }

    public String[] getParticipantList() {
        return userContainer.getBean().getUserList();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Opens a modal AddContact dialog for the selected participants; does nothing without a
     * selection.
     */
    public final void addContacts() {
        String[] uids = userContainer.getBean().getSelectedUIDs();
        if (uids == null || uids.length < 1) {
            return;
        }

        CollaborationPrincipal[] users = UserCache
                .getPrincipal(uids);
        Vector uv = Manager.getVectorFromArray(users);
        AddContact ac = new AddContact(_parentFrame, uv, false);
        ac.setModal(true);
        ac.setVisible(true);
    }

    /**
     * Fires event type 5 with the selected UIDs, but only when at least one participant is
     * selected.
     */
    public final void handleChat() {
        String[] uids = userContainer.getBean().getSelectedUIDs();
        if (uids == null || uids.length < 1) {
            return;
        }
        fireRoomViewUIListeners(this, 5, conf
                .getDestination(), uids, null);
    }

    /**
     * Fires event type 6 with the selection as it is, without the empty check that handleChat
     * makes.
     */
    public final void handleAlert() {
        fireRoomViewUIListeners(this, 6, conf
                .getDestination(), userContainer.getBean().getSelectedUIDs(),
                null);
    }

    /**
     * Answers a moderated submission with status 34 and the ack text when accepted, or 40 and the
     * nack text when not. These are the codes onModeratedMessageStatus maps to its pending and
     * rejected texts.
     */
    private void sendAckMessage(Message message, boolean accept) {
        String text;
        if (accept) {
            text = chatPanelBundle.getString("ChatPanel_ackBody");

            ClientMessageFactory.sendModeratedConferenceMsg(message, conf,
                    34, text);
        } else {
            text = chatPanelBundle.getString("ChatPanel_nackBody");

            ClientMessageFactory.sendModeratedConferenceMsg(message, conf,
                    40, text);
        }
    }

    /**
     * Called directly from onModeratedMessageStatus, not through invokeLater. It marks the sender
     * as chatting. When the current user is not moderating, it shows the first part's HTML, or
     * nothing if that is null. When the user is moderating, a queue already holding
     * MAX_MODERATED_TABLE_ITEMS entries gets the message rejected; otherwise the message is
     * acknowledged and queued.
     */
    private final void newModeratedMessageAdded(Message m) {
        ClientMessageFactory.printMessage(m);

        String uid = StringUtility.removeResource(m.getOriginator());

        Manager.Out("Message Originator = " + uid);
        CollaborationPrincipal cp = UserCache.getPrincipal(uid);
        boolean is_me = CurrentUserManager.isCurrentUserID(uid);

        userContainer.setUserStatusChatting(uid);

        Manager.Out("RoomView.java: newModeratedMessageAdded(), moderate: "
                + moderate);

        if (!moderate) {
            MessagePart[] parts = m.getParts();

            String msg = ClientMessageFactory.getHTMLContent(parts[0]);

            if (msg == null) {
                return;
            }
            msgContainer.getBean().displayMessage(is_me, msg, null);
        } else {
            if (modContainer.getBean().getMessageQueueSize() >= Manager.MAX_MODERATED_TABLE_ITEMS) {
                sendAckMessage(m, false);
            } else {
                sendAckMessage(m, true);
                modContainer.getBean().addQuestion(cp, m);
            }
        }
        // Blink and sound for submissions from others in both modes.
        if (!is_me) {
            setBlink(true);
            Sound.play(4);
        }
    }
    
    public boolean isInitialized() { return isInitialized; }

    /**
     * Applies one conference event on the event dispatch thread. It reads and changes RoomView's
     * state through the outer instance, and uses rv for calls that must reach the view the event
     * belongs to.
     */
    private class UserStatusChangeThread implements Runnable {
        private String event;

        private RoomView rv;
        private Conference conference;
        private int attempt = 0;

        public UserStatusChangeThread(Conference c, String event, RoomView rv) {
            this.event = event;
            this.rv = rv;
            conference = c;
        }

        /**
         * Posted through invokeLater. It allows init() four one-second retries, each scheduled
         * with a timer so the event dispatch thread stays free. If the view is still not
         * initialized after that, the event is logged and dropped, not retried.
         */
        public void run() {
            try {
                if (!rv.isInitialized() && attempt < 4) {
                    Manager.Out("Waiting for RoomView to get intialized. Attempt - " + attempt);
                    attempt++;
                    Timer retry = new Timer(1000, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            UserStatusChangeThread.this.run();
                        }
                    });
                    retry.setRepeats(false);
                    retry.start();
                    return;
                }

                if (!rv.isInitialized()) {
                    Manager.Out("Room View is not intialized so cannot process the conference event");
                } else {
                    // Only the last tuple's status and destination survive the loop, so an event
                    // with several tuples is applied to its last user only.
                    ConferenceEventHelper ch = new ConferenceEventHelper(event);
                    ArrayList tuples = (ArrayList) ch.getTuples();
                    int status = -1;
                    String uid = null;
                    Iterator i = tuples.iterator();
                    while (i.hasNext()) {
                        ConferenceEventTuple tuple = (ConferenceEventTuple) i.next();
                        status = Integer.parseInt(tuple.status);
                        uid = tuple.destination;
                    }

                    CollaborationPrincipal nu = UserCache.getPrincipal(uid);

                    if (nu == null) {
                        return;
                    }

                    String note = null;
                    
                    // Private rooms and MANAGE holders are granted canSpeak before the status is
                    // dispatched.
                    if (RoomManager.isLikelyPrivate(rv.getConference())
                        || UserAccessControl.hasPrivilege(rv.getConference(), Conference.MANAGE)) {
                        canSpeak = true;                        
                    }

                    // The moderation layout is switched on only when the event names the current
                    // user. The notice and tab title change only when moderation was off before.
                    if (status == 32) {
                        // moderation switched on
                        Manager.Out("RoomView.UserStatusChangeThread.run(): moderation is ON");

                        if (CurrentUserManager.isCurrentUserID(uid)) {
                            startModerating();
                        }

                        if (isModerated == false) {
                            rv.displayModeratedOn();

                            _roomViewContainer.changeModeratedTabTitleOn(rv);
                        }

                        isModerated = true;

                        moderators.add(UserCache.getPrincipal(uid));

                        // A user without direct write access gets the compose area back, because
                        // in a moderated room messages can go through the moderators.
                        if(!canSpeak)
                            showCompose(true);
                    } else if (status == 33) {
                        // moderation switched off
                        Manager.Out("RoomView.UserStatusChangeThread.run(): moderation is OFF");

                        if (CurrentUserManager.isCurrentUserID(uid)) {

                            stopModerating();

                        }

                        // Removes the first principal with the same UID; moderation ends for this
                        // view only when no moderator remains.
                        for (int i1 = 0; i1 < moderators.size(); i1++) {
                            CollaborationPrincipal u = ((CollaborationPrincipal) moderators
                                    .elementAt(i1));
                            if (uid.equals(u.getUID())) {
                                moderators.remove(i1);

                                break;
                            }
                        }

                        if (moderators.size() == 0) {
                            isModerated = false;

                            _roomViewContainer.changeModeratedTabTitleOff(
                                    conf, rv);

                            // Users without direct write access lose the compose area again once
                            // moderation ends.
                            if(!canSpeak)
                                showCompose(false);

                            rv.displayModeratedOff();
                        }
                    } else if (status == 12) {
                        // user joined
                        if (userContainer.getBean().getModel()
                                .getUserStatus(nu.getUID()) != RoomUserListModel.PRESENT) {
                            // Reached only for users not already PRESENT in the list, so a
                            // repeated join for someone already shown present does nothing. In
                            // one-to-one mode, a third person joining triggers the hand-off.
                            // Example: list [me, bob] and carol joins, so the length is 2 and
                            // carol is not listed. A list that already holds three entries also
                            // triggers it.
                            if (isOnetoOneChat()) {
                                String[] userList = userContainer.getBean().getUserList();
                                if (userList.length > 2 ||
                                        (userList.length == 2 && !userContainer.getBean().isRoomUser(nu.getUID()))) {
                                    if(_attachedConferences.size() > 0) {
                                        // The event's conference is taken out of the attached
                                        // list. If it was not attached but shares conf's
                                        // destination, the main conference is handed off instead
                                        // and the first attached one becomes conf. The handed-off
                                        // conference then gets its own room view, receives this
                                        // event plus a made-up status 12 join for _recipient, and
                                        // this view returns without listing the newcomer.
                                        Conference c = _attachedConferences.remove(conference) ? conference : null;
                                        if(c == null && conf.getDestination().equals(conference.getDestination())) {
                                            c = conf;
                                            conf = (Conference) _attachedConferences.removeFirst();
                                        }
                                    
                                        if(c != null) {
                                            Chat.createNewRoom(c, null); 
                                            // need to add the new user
                                            RoomView rv = Chat.getRoomViewFor(c.getDestination(), false);
                                            rv.onEvent(c, event);
                                            ConferenceEventTuple cet = new ConferenceEventTuple(_recipient.getUID());
                                            cet.status = Integer.toString(12);
                                            ConferenceEventHelper ceh = new ConferenceEventHelper();
                                            ceh.addTuple(cet);
                                            rv.onEvent(c, ceh.toString());
                                            return;
                                        }
                                    } else {
                                        // With no attached conferences, the view stops being
                                        // one-to-one and lists the newcomer as in any group room.
                                        setOnetoOneChat(false);
                                    }
                                    
                                }
                            }
                            userContainer.addRoomUser(nu.getUID(), nu.getDisplayName());
                            // Example of the timing check: joined at 10000 ms, a join at 13000 ms
                            // shows no notice, while one at 16000 ms shows it and clears the
                            // window for all later joins.
                            if ((canSpeak || ! _isConferenceRoom) &&
                                    ! CurrentUserManager.isCurrentUserID(nu.getUID()) &&
                                    (_joinTime == 0 || System.currentTimeMillis() - _joinTime > 5000) && ! isOnetoOneChat()) {
                                // do not show joined msg for self, assuming the
                                // user has not changed room status
                                // so that we do not see those msgs when we get the notification when 
                                //user actually joined.
                                _joinTime = 0;
                                msgContainer.displayUserJoinedMsg(nu.getDisplayName());
                            }
                            // Private rooms, whose titles come from the participant list, fire
                            // event type 3 when someone joins.
                            if (RoomManager.isLikelyPrivate(conf)) {
                                fireRoomViewUIListeners(this,
                                        3, conf.getDestination());
                            } 
                        }
                        
                    } else if (status == 99) {
                        // Status 99 lists the user without the PRESENT check or a join notice.
                        userContainer.addRoomUser(nu.getUID(), nu.getDisplayName());
                    } else if(status == 11) {
                        // user left
                        if(isOnetoOneChat()) {
                            if(_attachedConferences.size() > 0) {
                                Conference c = _attachedConferences.remove(conference) ? conference : null;
                                if(c == null && conf.getDestination().equals(conference.getDestination())) {
                                    c = conf;
                                    conf = (Conference) _attachedConferences.removeFirst();
                                }
                                if(c != null) {
                                    c.leave();
                                }
                                return;
                            }
                            _invitees = new CollaborationPrincipal[]{_recipient};
                        } else {
                            // The user is first marked as not entered and then removed from the
                            // bean's list.
                            userContainer.addRoomUserNotEntered(nu.getUID(), nu.getDisplayName());
                            
                            userContainer.getBean().removeRoomUser(nu.getUID(), false);
                            
                            msgContainer
                                    .displayUserLeftMsg(nu.getDisplayName());
                            
                            if (RoomManager.isLikelyPrivate(conf)) {
                                fireRoomViewUIListeners(this,
                                        3, conf.getDestination());
                            }
                            
                            if (nu.getUID().equals(typingUserID)) {
                                typingUserID = null;
                                removeStatus();
                            }
                            // The current user leaving loses the compose area.
                            if (CurrentUserManager.isCurrentUserID(nu.getUID())) {
                                showCompose(false);
                            }
                        }
                    } else if (status == 9) {
                        Manager
                                .Out("RoomView.UserStatusChange(): Received event user input started for uid: "
                                        + nu.getUID());

                        // The list marks the typist. The status label shows only when someone
                        // other than the current user is typing.
                        userContainer.setUserStatusTypingOn(nu.getUID());
                        typingUserID = nu.getUID();
                        if (!CurrentUserManager.isCurrentUserID(typingUserID)) {
                            addStatus(typingUserID);
                        }
                    } else if (status == 10) {
                        Manager
                                .Out("RoomView.UserStatusChange(): Received event user input stoped for uid: "
                                        + nu.getUID());

                        userContainer.setUserStatusTypingOff(nu.getUID());
                        typingUserID = null;

                        removeStatus();
                    } else if (status == 20) {
                        Manager
                                .Out("RoomView.UserStatusChange(): Received event user access modified");
                        // Re-running roomStarted makes canSpeak and the compose area follow the
                        // changed privileges.
                        roomStarted();
                    } else if (status == 30) {
                        Manager
                                .Out("RoomView.UserStatusChange(): Received event room closed");
                        
                        // The room-closed notice replaces the compose area, and the room
                        // notification subscription is dropped.
                        rv.displayMessage(chatPanelBundle
                                .getString("ChatPanel_roomdeleted"));

                        rv.showCompose(false);
                        /* notification list */RoomManager.unsubscribe(conf);
                    } else {
                        Manager.Out(".... UNKNOWN USER STATUS!" + status,
                                true);
                    }
                }
            } catch (Exception e) {
                // The exception is printed and logged, and the event is dropped.
                e.printStackTrace();
                Manager.Out("Exception e:" + e);
            }
        }
    }

    /**
     * Shows one incoming room message, or buffers it until init runs. Single-part messages are
     * text and may carry a subject; multi-part messages are announced as attachments. Failures are
     * printed, not thrown.
     */
    public void handleNewMsg(Message m) {

        try {
            ClientMessageFactory.printMessage(m);
            
            synchronized(this) {
                // Checked under the same lock init uses, so a message either lands in the buffer
                // before the drain or is shown directly.
                if(! isInitialized) {
                    if (_initialChatMsgs == null) {
                        _initialChatMsgs = new ArrayList();
                    }
                    _initialChatMsgs.add(m);
                    return;
                }
            }

            String uid = StringUtility.removeResource(m.getOriginator());
            Manager.Out("Message Originator = " + uid);
            CollaborationPrincipal cp = UserCache.getPrincipal(uid);

            boolean is_me = CurrentUserManager.isCurrentUserID(uid);
            // A message from the user who was typing ends their typing state. The label stays
            // until a typing-stopped or leave event clears it.
            if (typingUserID != null && typingUserID.equals(uid)) {
                typingUserID = null;
            }

            String type = m.getContentType();
            // Only plain text and HTML are handled; other content types are dropped without
            // notice.
            if (!"text/plain".equals(type)
                    && !"text/html".equals(type)) {
            /* skip message! */
            } else {
                userContainer.setUserStatusChatting(uid);

                MessagePart[] parts = m.getParts();
                active = true;

                if (parts.length == 1) {
                    String content = ClientMessageFactory
                            .getHTMLContent(parts[0]);
                    String sub = ClientMessageFactory.getSubject(m);
                    // A message with neither subject nor content shows nothing and does not blink.
                    // A subject is ignored in private rooms.
                    if ("".equals(sub) && "".equals(content)) {
                        // do nothing
                    } else {
                        if(! "".equals(sub) && ! RoomManager.isLikelyPrivate(conf)) {
                            msgContainer.displaySubjectChanged(cp.getDisplayName(), sub);
                            
                            subject = sub;
                            
                            fireRoomViewUIListeners(this,
                                    3, conf.getDestination());                            
                        }
                        
                        if(! "".equals(content)) {
                            msgContainer.displayMessage(is_me, content, cp.getDisplayName());
                        }                        

                        if (!is_me) {
                            setBlink(true);
                            Sound.play(4);
                        }
                    }
                } else {
                    
                    // Attachments are announced only when they come from someone else. Event type
                    // 7 hands the whole message to listeners; the current user's own attachments
                    // show nothing.
                    if (!CurrentUserManager.isCurrentUserID(cp.getUID())) {
                        String msg = StringUtility.substitute(
                                chatPanelBundle
                                        .getString("Attachment_received_from_"),
                                "__MACRO__", cp.getDisplayName());
                        msgContainer.displayMessage(msg);
                        fireRoomViewUIListeners(this,
                                7, conf
                                        .getDestination(), null, m);
                        if (!is_me) { // do not blink if it is me who sent the
                                        // attachment.
                            setBlink(true);
                        }
                    }
                }//end of attachment processing
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries one message to the event dispatch thread for handleNewMsg; any exception is printed
     * and logged.
     */
    private class NewRoomMessageRunnable implements Runnable {
        private Message message;

        public NewRoomMessageRunnable(Message message) {
            this.message = message;
        }
        
        public void run() {
            try {
                handleNewMsg(message);
            } catch (Exception e) {
              e.printStackTrace();
              Manager.Out("Could not post the new Chat Message " + e.toString());
            } 
        }
    }
    
    /**
     * Enables the frame's tools menu only while participants are selected in the list.
     */
    public void mouseClicked(MouseEvent e) {
        boolean enable = isSelected();
        
        // Toggle status' for SEND, HISTORY, COPY EVENT
        _roomViewContainer.getRoomFrame().setToolsMenu(enable);
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * One listener for the moderate and options buttons and both popup items, dispatched by event
     * source. Popup items hide and empty the menu before acting.
     */
    class SymAction implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();

            if (object == btnModerate) {
                RoomView.this.btnModerate_actionPerformed(event);
            } else if (object == btnOptions) {
                RoomView.this.btnOptions_actionPerformed(event);
            } else if (object == alert) {
                validatePopup();
                handleAlert();

            } else if (object == sidechat) {
                validatePopup();
                handleChat();
            }
        }
    }

    /**
     * Fires event type 2 for this room; the view does not close itself here.
     */
    public void exit() {
        fireRoomViewUIListeners(this, 2, conf.getDestination());
    }

    void btnOptions_actionPerformed(ActionEvent event) {
        showPopup(btnOptions);
    }

    void btnModerate_actionPerformed(ActionEvent event) {
    }

    /**
     * Asks the server for the opposite of this user's current moderation state. The layout changes
     * only when a status 32 or 33 event naming the current user is handled.
     */
    public void moderate() {

        try {
            conf.moderate(!moderate);
        } catch (CollaborationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires event type 1 to start blinking or 0 to stop, for this room's destination.
     */
    public void setBlink(boolean b) {
        if (b)
            fireRoomViewUIListeners(this, 1, conf
                    .getDestination());
        else
            fireRoomViewUIListeners(this, 0, conf
                    .getDestination());
    }

    /**
     * A pending attachment is sent first, even when the text is empty. The text then goes straight
     * to the room if canSpeak; as a status 32 submission if the room is moderated and the user has
     * read access; and otherwise nowhere. Example: a reader in a moderated room submits for
     * moderation, while the same reader in an unmoderated room sends nothing.
     */
    public void sendConferenceMsg(String msg) throws Exception {
        Manager.Out("RoomView.java / sendRoomMsg");
        Manager.Out("RoomView.java: canSpeak: " + canSpeak);
        Manager.Out("RoomView.java: isModerated: " + isModerated);
        if (editContainer.attach_file != null) {
            sendAttachment();
        }
        if (msg == null || msg.equals("")) {
            return;
        }
        Message m = ClientMessageFactory.createRoomMsg(
                "text/html", msg, conf);

        if (canSpeak) {
            ClientMessageFactory.sendConferenceMsg(m, conf);
        } else if (isModerated && userHasReadAccess) // must have user access
                                                        // in order to WRITE to
                                                        // the moderated room.
        {
            ClientMessageFactory.sendModeratedConferenceMsg(m, conf,
                    32, null);
        }
    }

    /**
     * Sends the attached file to every UID in the participant list, archived on the server.
     */
    private void sendAttachment() {
        if (editContainer.attach_file != null) {
            List files = new ArrayList(1);
            files.add(editContainer.attach_file);
            ClientMessageFactory.sendAttachments(userContainer.getBean()
                    .getUserList(), files, true /* archive on the server */);
        }
    }

    /**
     * _invitees is cleared only after a successful send. On failure the error is logged and the
     * list is kept, so the next editor send tries the invitation again.
     */
    public void sendConferenceInvite(String msg) {
        boolean removeMe = true;

        try {

            ClientMessageFactory.sendInviteMsg(_invitees, msg, conf, removeMe,
                    this);

            _invitees = null;

        } catch (CollaborationException e) {
            Manager.Out("Unable to send Invite Msg to the invitees "
                    + e.toString());
        }
    }
    
    public void sendConferenceTypingMsg(boolean on) {
        System.out.println("Send Room TYPING " + on);
        ClientMessageFactory.sendTypingMsg(conf, on);
    }

    /**
     * Dispatches editor events by numeric type; any exception is logged and swallowed.
     */
    public void newRoomEditorEvent(RoomEditorUIEvent evt) {
        try {
            _roomViewContainer.getRoomFrame();

            switch (evt.getType()) {
            case 0: /* send chat text */
                active = true;

                // With no pending invitees the text is a normal room message; otherwise it becomes
                // the invitation text.
                if (_invitees == null) {
                    Manager.Out("Invitee list is null");
                    sendConferenceMsg(evt.getMessageText());
                    setBlink(false);
                    editContainer.validateView();
                } else {
                    Manager.Out("Sending an invite message");
                    if (editContainer.attach_file != null) {
                        sendAttachment();
                    }

                    String msg = evt.getMessageText();
                    // Blank text becomes a single space so the invitation still carries a message;
                    // the local echo shows the original text.
                    if (msg == null || msg.trim().equals("")) {
                        msg = " ";
                    }

                    sendConferenceInvite(msg);
                    msgContainer.displayMessage(true, evt.getMessageText(),
                            CurrentUserManager.getCurrentUserDisplayName());
                    setBlink(false);
                    editContainer.validateView();
                }
                break;
            case 3: /* format change */
                System.out
                        .println(" New RoomEditorUIEvent:   EV_FORMAT_CHANGE "
                                + evt.getType());
                break;
            case 1: /* typing off */
                System.out.println(" New RoomEditorUIEvent:   EV_TYPING_OFF "
                        + evt.getType());
                sendConferenceTypingMsg(false);
                break;
            // Type 4 makes the editor the active bean for print and viewSource, and stops
            // blinking.
            case 4:
                setBlink(false);
                _activeRoomBean = editContainer.getBean();
                break;
            case 2: /* typing on */
                Manager
                        .Out("RoomView.newRoomEditorEvent: received: RoomEditorUIEvent.EV_TYPING_ON");
                setBlink(false);
                // Typing notices are not sent while an invitation is pending.
                if (_invitees != null && _invitees.length != 0) {

                } else {
                    sendConferenceTypingMsg(true);
                }
                break;
            case 5:
                break;
            }

        } catch (Exception e) {
            Manager.Out("Exception e:" + e);
        }
    }

    public void newRoomMsgEvent(RoomMsgUIEvent evt) {
        RoomFrame rf = _roomViewContainer.getRoomFrame();

        switch (evt.getType()) {
        // Type 2 updates the Copy item. Type 1 also makes the message view the active bean and
        // disables the edit items.
        case 2:
            rf.setCopyItemEnabled(msgContainer.getBean().isCopyItemSelected());
            rf.validate();
            break;

        case 1:
            _activeRoomBean = msgContainer.getBean();
            rf.setEditItemsEnabled(false);
            rf.setCopyItemEnabled(msgContainer.getBean().isCopyItemSelected());
            rf.validate();
            break;
        }
    }

    /**
     * Adding a listener that is already registered has no effect.
     */
    public final void addRoomViewUIListener(RoomViewUIListener l) {
        if (!roomListeners.contains(l)) {
            roomListeners.add(l);
        }
    }

    public final void removeRoomViewUIListener(RoomViewUIListener l) {
        roomListeners.remove(l);
    }

    public final void fireRoomViewUIListeners(Object src, int type,
            String room_id) {
        fireRoomViewUIListeners(src, type, room_id, null, null);
    }

    /**
     * Builds one event shared by all listeners and calls them in registration order on the
     * caller's thread.
     */
    public final void fireRoomViewUIListeners(Object src, int type,
            String room_id, String[] uids, Object msg_obj) {
        RoomViewUIEvent event = new RoomViewUIEvent(src, type, room_id, uids,
                msg_obj);
        Iterator i = roomListeners.iterator();
        while (i.hasNext()) {
            RoomViewUIListener listener = (RoomViewUIListener) i.next();
            listener.newRoomViewEvent(event);
        }
    }

    /**
     * Entry point for beans: the text is sent as if typed in the editor, including any pending
     * attachment and the moderation rules. Failures are logged, not thrown.
     */
    public void addTextMessage(String text) throws MessengerException {
        try {
            sendConferenceMsg(text);
        } catch (Exception e) {
            Manager.Out("Exception e:" + e);
        }
    }

    public synchronized void addConferenceListener(MessengerConferenceListener listener) {
        if(_listeners == null) _listeners = new LinkedList();
        
        _listeners.add(listener);
    }

    public synchronized void removeConferenceListener(MessengerConferenceListener listener) {
        _listeners.remove(listener);
    }

    public Component getComponent() {
        return this;
    }

    public MessengerAppContext getAppContext() {
        return iIM._client;
    }

    public void outputError(String errorText) {
        JOptionPane.showMessageDialog(this, errorText);
    }

    public void setServerArchive(boolean b) {

    }

    /**
     * Example: if typingUserID is the current user, the result is true with includingMe and false
     * without it.
     */
    public boolean isSomeoneTyping(boolean includingMe) {
        Manager.Out("RoomView.isSomeoneTyping(): typingUserID: " + typingUserID);
        if (includingMe) {
            return (typingUserID != null);
        } else {
            return (typingUserID != null) && !typingUserID.equals(CurrentUserManager.getCurrentUserID());
        }
    }

    public boolean isSomeoneElseThanMeTyping() {
        return isSomeoneTyping(false);
    }

    /**
     * Focus goes to the editor while the compose area is visible, and to this panel otherwise.
     */
    public boolean requestDefaultFocus() {
        if (pnlEdit.isVisible()) {
            return editContainer.requestDefaultFocus();
        }

        return super.requestDefaultFocus();
    }

    public void onError(CollaborationException e) {
        Manager.Out("Implement the onError listener method in the RoomView class later");
    }

    /**
     * Each event is handled on the event dispatch thread by a new UserStatusChangeThread that
     * knows which conference sent it.
     */
    public void onEvent(Conference c, String event) {
        SwingUtilities.invokeLater(new UserStatusChangeThread(c, event, this));
    }

    /**
     * Moved to the event dispatch thread for handleNewMsg; attachConference also uses it to
     * deliver a conference's first message.
     */
    public void onMessageAdded(Message message) {
        Manager.Out("OnMessage added called");
        SwingUtilities.invokeLater(new NewRoomMessageRunnable(message));
    }

    public void onRsvp(String destination, Message message, boolean accepted) {
        Manager.Out("onRSvp is called");
        ClientMessageFactory.printMessage(message);
    }

    public void onRsvp(String destination, boolean accepted) {
        Manager.Out("onRSVP called, accepted = " + accepted);
    }

    public Conference getConference() {
        return conf;
    }

    /**
     * Moderated messages are shown through the same path as normal ones.
     */
    public void onModeratedMessageAdded(Message message) {
        Manager.Out("OnMessage added called");
        SwingUtilities.invokeLater(new NewRoomMessageRunnable(message));
    }

    /**
     * Runs on the calling thread. Status 32 is handled as a new submission. Codes 36, 38, 40 and
     * 34 pick a format string, with the reason placed in __MACRO1__, shown beside the first part's
     * content. Any other status is logged and ignored.
     */
    public void onModeratedMessageStatus(Message message, int status,
            String reason) {
        if (status == 32) {
            newModeratedMessageAdded(message);
        } else {

            String format = null;
            MessagePart[] parts = message.getParts();

            if (status == 36) {
                format = chatPanelBundle.getString("moderated_message_approved");
            } else if (status == 38) {
                format = chatPanelBundle.getString("moderated_message_modified");
            } else if (status == 40) {
                format = chatPanelBundle.getString("moderated_message_rejected");
            } else if (status == 34) {
                format = chatPanelBundle.getString("moderated_message_pending");
            } else {
                Manager.debug("Unknown status");
                return;
            }

            format = StringUtility.substitute(format, "__MACRO1__", reason);
            msgContainer.displayMessage(ClientMessageFactory.getHTMLContent(parts[0]), format);

        }
    }

    /**
     * Admins and MANAGE holders may always set the subject; other users may only when the room
     * property muc#roomconfig_changesubject is exactly "1".
     */
    public boolean canSetSubject() {
        if(UserAccessControl.isAdmin() || UserAccessControl.hasPrivilege(conf, Conference.MANAGE)) {
            return true;
        } else {
            if("1".equals(conf.getProperty("muc#roomconfig_changesubject"))) {
                return true;
            } 
            return false;
        }
    }

    public boolean isOnetoOneChat() {
        return _isOnetoOneChat;
    }
    
    public void setOnetoOneChat(boolean b) {
        _isOnetoOneChat = b;
    }
    
    public CollaborationPrincipal getRecipient() {
        return _recipient;
    }
    
    public void setRecipient(CollaborationPrincipal cp) {
        _recipient = cp;
    }
    
    /**
     * Joins c with its own listener, queues m for handleNewMsg, and records c for close() and the
     * one-to-one handlers. The message is handled later on the event dispatch thread, after c has
     * been recorded.
     */
    public void attachConference(Conference c, Message m) throws CollaborationException {
        c.join(new ConferenceListenerImpl(c, this));
        onMessageAdded(m);
        _attachedConferences.add(c);
    }
} // RoomView
