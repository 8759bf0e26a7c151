/*
 * Each entry is named by an id and a type string; save and remove act on the store the server
 * keeps and may throw CollaborationException.
 */
package com.sun.im.service;

/**
 * One entry of the personal store.
 */
public interface PersonalStoreEntry {

    public String getEntryId();

    public String getType();

    public String getDisplayName();

    public void setDisplayName(String name);

    public void save() throws CollaborationException;

    public void remove() throws CollaborationException;
}
