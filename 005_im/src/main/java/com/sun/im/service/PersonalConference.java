package com.sun.im.service;

/**
 * A conference the user subscribed to.
 */
public interface PersonalConference extends PersonalStoreEntry {

    public String getAddress();

    public void setAddress(String address);
}
