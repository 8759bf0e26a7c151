package com.sun.im.service;

import java.util.Collection;

/**
 * A contact: its entry id is the contact's address; it belongs to named groups.
 */
public interface PersonalContact extends PersonalStoreEntry {

    public Collection getGroups();

    public void addToGroup(String group);

    public void removeFromGroup(String group);
}
