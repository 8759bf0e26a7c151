package com.meltatra.im.client.manager;

import com.meltatra.im.client.swing.communicator.RoomListPanel;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Class implementing support for rooms
 */
public class RoomManager extends Manager {
    /*
     * rooms kept in memory, keyed by destination
     */
    private static Hashtable htRooms = new Hashtable(5);

    /*
     * addresses of stored rooms that were not found on the server
     */
    private static LinkedList _deleted = new LinkedList();

    /**
     * Support for auto Invite
     */
    private static LinkedList _autoInvite = new LinkedList();

    /**
     * Each element is a whole List, so this is a list of lists.
     */
    public static void addAutoInvite(List l) {
        _autoInvite.add(l);
    }

    /**
     * Returns the live list rather than a copy, so callers' changes alter the shared state.
     */
    public static List getAutoInvite() {
        return _autoInvite;
    }

    /**
     * Support for auto join incase of conference
     */
    private static LinkedList _autoJoin = new LinkedList();

    public static void addAutoJoin(String uid) {
        _autoJoin.add(uid);
    }

    /**
     * @return List of destination Strings.
     */
    public static List getAutoJoin() {
        // Also the live list, not a copy.
        return _autoJoin;
    }

    private static Hashtable htParticipants = new Hashtable();

    /**
     * Starts at 0, so the first refreshRoomParticipants(false) always runs.
     */
    private static long lastParticipantUpdationTime;

    static {
        // Static initialisers run in textual order. This block must stay after the htRooms
        // declaration, or htRooms would still be null here.
        clearCache();
    }

    /**
     * Refresh room list from the server
     */
    public static void refreshRooms() {
        // Locks the cache only against other refreshRooms calls. Other methods rely on Hashtable's
        // per-call locking and may interleave with this one.
        synchronized (htRooms) {
            try {
                /*
                 * get all entries corresponding to conference from store
                 */
                Collection c = _personalStoreSession.getEntries("conference");

                // One slot per stored entry. A slot stays null when the server no longer has that
                // room, and addRooms skips nulls.
                Conference[] rooms = new Conference[c.size()];
                int j = 0;
                /* for each stored conference */
                for (Iterator i = c.iterator(); i.hasNext();) {
                    PersonalConference pc = (PersonalConference) i.next();

                    rooms[j] = _conferenceSession.getPublicConference(pc.getAddress());

                    // Each missing room is recorded once. Nothing here ever removes entries from
                    // _deleted.
                    if (rooms[j] == null && !_deleted.contains(pc.getAddress())) {
                        _deleted.add(pc.getAddress());
                    }
                    j++;
                }

                // The cache is cleared only after every lookup succeeded, so an exception part-way
                // leaves the previous cache intact.
                htRooms.clear();
                addRooms(rooms);
                // Forced, because the two-minute guard would otherwise keep counts for rooms that
                // were just replaced.
                refreshRoomParticipants(true);
            } catch (CollaborationException ne) {
                ne.printStackTrace();
                debug("refreshRooms:" + ne.getMessage());
            }
        }
    }

    public static Conference getRoom(String id) {
        return (Conference) htRooms.get(id);
    }

    public static Conference createConferenceRoom(String id, String name, int access, ConferenceListener listener)
            throws Exception {
        return createConferenceRoomAndUpdate(id, name, access, listener, null);
    }

    public static Conference createConferenceRoomAndUpdate(String id, String name, int access,
            ConferenceListener listener, RoomListPanel panel) throws Exception {
        if (htRooms.containsKey(name)) {
            throw new Exception("Room name already in use");
        }
        // save() runs before subscribe(), which writes the personal store entry and caches the
        // room. If subscribe() throws, the room still exists on the server.
        Conference c = _conferenceSession.setupPublicConference(id, listener, access);
        c.setDisplayName(name);
        c.save();
        subscribe(c);
        // Rebuilding from the store also refreshes participant counts before the panel redraws.
        if (panel != null) {
            refreshRooms();
            panel.refresh();
        }
        return c;
    }

    /**
     * Create an transient room
     */
    public static Conference createPrivateRoom(ConferenceListener l) {
        try {
            // Returns null on failure, so callers must check. The room is never added to the
            // cache.
            Conference c = _conferenceSession.setupConference(l, Conference.MANAGE);
            Out("[RoomManager] Added Room: " + c.getDestination());
            return c;
        } catch (CollaborationException e) {
            Out("Exception: " + e);
            return null;
        }
    }

    /**
     * Adds the specified rooms
     */
    private static void addRooms(Conference[] r) {
        if (r == null) {
            return;
        }
        for (int i = 0; i < r.length; i++) {
            if (r[i] != null) {
                addRoom(r[i]);
            }
        }
    }

    private static void addRoom(Conference r) {
        htRooms.put(r.getDestination(), r);
    }

    public static void clearCache() {
        htRooms.clear();
    }

    /**
     * Searches for all rooms, caches them and returns the corresponding
     * array of Conferences.
     * 
     * @return Array of rooms
     */
    public static Conference[] getRoomsFromServer(String server) {
        Conference[] conf = null;
        // Results are merged into the cache without clearing it.
        conf = searchRooms("*", PersonalStoreService.SEARCHTYPE_CONTAINS);
        addRooms(conf);
        return conf;
    }

    /**
     * Checks whether a room name has already been taken or not.
     * 
     * @param str
     *            is of the form <muc-id>@<server>
     * 
     * @return boolean true if a room with name specified exists, else false.
     */
    public static boolean roomExists(String str) {
        try {
            if (_conferenceSession.getPublicConference(str) != null) {
                return true;
            }
        } catch (CollaborationException ce) {
            ce.printStackTrace();
        }
        return false;
    }

    /**
     * Searches the room for the filter specified. It makes a call to server and
     * fetches the room.
     * 
     * @param filter
     *            Search filter. For eg. "*" for all rooms.
     * 
     * @param search_type
     *            Indicates what part of the roomname should contain the letters
     *            specified. For eg. starting with specified letters or ending
     *            with those letters.
     * 
     * @return Conference[] array of conferences
     */
    public static Conference[] searchRooms(String filter, int search_type) {
        Out("[RoomManager] searchRooms, filter: " + filter);
        try {
            PersonalStoreEntry[] pse = _personalStoreSession.search(search_type, filter, "conference");
            // Null means the store returned nothing or the search failed. An empty array means
            // nothing matched.
            if (pse == null) {
                return null;
            }

            List c = new ArrayList();
            for (int i = 0; i < pse.length; i++) {
                // to get real conference objs
                Conference conf = _conferenceSession.getPublicConference(pse[i].getEntryId());

                // Entries whose conference is no longer on the server are dropped, so the result
                // can be shorter than pse.
                if (conf != null) {
                    c.add(conf);
                }
            }
            return (Conference[]) c.toArray(new Conference[c.size()]);
        } catch (CollaborationException ne) {
            System.out.println("[RoomManager] searchRooms:" + ne.getMessage());
            return null;
        }
    }

    public static Conference[] getManagedRooms(String filter) {
        try {
            return _conferenceSession.listConference(Conference.MANAGE);
        } catch (CollaborationException ne) {
            ne.printStackTrace();
        }
        return null;
    }

    /**
     * Returns favorite rooms.
     */
    public static Vector getFavorites() {
        return getVectorFromEnumeration(htRooms.elements());
    }

    /**
     * 
     * Checks whether the current room is a likely a private room or not
     * 
     */
    public static boolean isLikelyPrivate(Conference r) {
        return !r.isPublic();
    }

    /**
     * Delete the Room immediately
     */
    public static void deleteRoomNow(Conference c) {
        // Removed from the cache before close(), so the room leaves the cache even if close()
        // fails. The personal store entry is kept, unlike in unsubscribe().
        htRooms.remove(c.getDestination());
        try {
            c.close();
        } catch (CollaborationException e) {
            System.out.println("deleteRoomNow:" + e);
        }
    }

    /**
     * Delete a room promptly.
     */
    public static void deleteManagedRoom(Conference r) {
        deleteRoomNow(r);
    }

    /*
     * Caches the participant count of each cached room, keyed by destination.
     * Skipped if the last refresh is less than two minutes old, unless
     * ignoreTime is set.
     */
    public static void refreshRoomParticipants(boolean ignoreTime) {
        if (!ignoreTime && (System.currentTimeMillis() - lastParticipantUpdationTime) < 120000)
            return;
        htParticipants.clear();

        for (Iterator itr = htRooms.values().iterator(); itr.hasNext();) {
            Conference c = (Conference) itr.next();
            int size;
            try {
                size = c.getParticipants().size();
            } catch (CollaborationException e) {
                // A room whose participants cannot be fetched gets no entry, so getParticipants()
                // returns -1 for it.
                continue;
            }
            htParticipants.put(c.getDestination(), new Integer(size));

        }
        // Stamped after the loop, so the two-minute window starts when the refresh finishes.
        lastParticipantUpdationTime = System.currentTimeMillis();
    }

    /**
     * -1 means no cached count, which is distinct from an empty room's 0.
     */
    public static int getParticipants(String conf) {
        Integer i = (Integer) htParticipants.get(conf);
        if (i != null)
            return i.intValue();
        return -1;
    }

    public static int getParticipantsFromServer(Conference c) {
        try {
            return c.getParticipants().size();
        } catch (CollaborationException e) {
            // Failure reports 0, which cannot be told apart from an empty room.
            return 0;
        }
    }

    /**
     * Subscribes user to the room specified.
     */
    public static void subscribe(Conference conf) throws CollaborationException {
        // create PersonalRoom in store with destination of conference
        PersonalConference pc = (PersonalConference) _personalStoreSession.createEntry("conference",
                conf.getDestination());
        // The destination serves as both entry id and address, and those are what refreshRooms()
        // and unsubscribe() look up.
        pc.setAddress(conf.getDestination());
        pc.save();

        // Cached only after the store entry is saved, so a save failure leaves the cache
        // unchanged.
        addRoom(conf);
    }

    /**
     * Unsubscribes users from a room.
     */
    public static void unsubscribe(Conference conf) throws CollaborationException {
        // The cache entry is removed first. A missing store entry is tolerated.
        htRooms.remove(conf.getDestination());
        PersonalStoreEntry pc = _personalStoreSession.getEntry("conference", conf.getDestination());
        if (pc != null) {
            pc.remove();
        }
    }
}
