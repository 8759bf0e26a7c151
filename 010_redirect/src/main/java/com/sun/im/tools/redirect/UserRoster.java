package com.sun.im.tools.redirect;

/**
 * A user's JID with the JIDs of the user's roster.
 */
public class UserRoster {
    private String _jid;
    private String[] _roster;

    public UserRoster(String jid, String[] roster) {
        _jid = jid;
        _roster = roster;
    }

    public String getJID() {
        return _jid;
    }

    public String[] getRoster() {
        return _roster;
    }
}
