package com.sun.im.service;

import java.util.Collection;

/**
 * The user's own data kept by the server: contacts and subscribed conferences (the roster) and
 * the profile.
 */
public interface PersonalStoreService {

    public static final String CONTACT = "contact";
    public static final String CONFERENCE = "conference";

    /** search types: where the filter's text stands in the name ('*' matches anything) */
    public static final int SEARCHTYPE_CONTAINS = 0;
    public static final int SEARCHTYPE_STARTSWITH = 1;
    public static final int SEARCHTYPE_ENDSWITH = 2;
    public static final int SEARCHTYPE_EQUALS = 3;

    /**
     * The stored entry of that type and id (an address), or null.
     */
    public PersonalStoreEntry getEntry(String type, String id) throws CollaborationException;

    public Collection getEntries(String type) throws CollaborationException;

    /**
     * A new entry, stored once it is saved.
     */
    public PersonalStoreEntry createEntry(String type, String id) throws CollaborationException;

    /**
     * Entries of the type found on the server (conferences: its rooms), stored or not.
     */
    public PersonalStoreEntry[] search(int searchType, String filter, String type) throws CollaborationException;

    public PersonalProfile getProfile() throws CollaborationException;
}
