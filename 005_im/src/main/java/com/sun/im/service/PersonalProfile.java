package com.sun.im.service;

import java.util.Set;

/**
 * The user's profile: named attributes of one or more values, among them the policy
 * attributes the server grants the user.
 */
public interface PersonalProfile {

    /**
     * The values of the attribute, or null.
     */
    public Set getProperty(String name);
}
