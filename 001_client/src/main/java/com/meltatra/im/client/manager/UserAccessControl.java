package com.meltatra.im.client.manager;

import com.sun.im.service.Conference;

/**
 * The current user's rights in rooms and to send alerts.
 */
public class UserAccessControl {

    /**
     * Whether the user's access level in the room holds the privilege (Conference.READ 2,
     * WRITE 4, INVITE 8, MANAGE 16: each level holds those below it).
     */
    public static boolean hasPrivilege(Conference c, int privilege) {
        return c != null && c.getAccessLevel() >= privilege;
    }

    /**
     * The server does not tell its clients who administers it; an administrator's rights in a
     * room show in the room's access level (hasPrivilege).
     */
    public static boolean isAdmin() {
        return false;
    }

    public static boolean canSendAlerts() {
        return Manager.ALLOW_SEND_ALERTS;
    }
}
