package com.sun.im.provider;

/**
 * The store of a realm that holds conference rooms, as the realm hands it out.
 */
public interface ConferenceStore {
}
