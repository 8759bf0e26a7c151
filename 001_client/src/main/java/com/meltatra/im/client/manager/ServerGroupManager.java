package com.meltatra.im.client.manager;

import com.sun.im.service.CollaborationPrincipal;

/**
 * The members of groups the server keeps.
 */
public class ServerGroupManager {

    /**
     * The members of the server's group gid, or null when they are not known: the collaboration
     * library offers no lookup of a server group's members, so the client knows none.
     */
    public static CollaborationPrincipal[] getCollaborationPrincipalsInGroupFromServer(String gid) {
        Manager.Out("No members known for the server group " + gid);
        return null;
    }
}
