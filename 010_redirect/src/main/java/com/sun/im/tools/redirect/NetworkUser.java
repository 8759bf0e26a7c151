package com.sun.im.tools.redirect;

import java.io.Serializable;

/**
 * A user while networks are formed and split: the roster, the network the user belongs to
 * (0 while in none), and the out-degree, the number of roster contacts on the other side of a
 * split. The contacts on the user's own side make the in-degree. Kept in the generator's
 * JDBM stores, hence serializable.
 */
public class NetworkUser implements Serializable {
    private String _jid;
    private String[] _roster;
    private int _networkID;
    private int _outDegree;

    public NetworkUser(String jid, String[] roster) {
        _jid = jid;
        _roster = roster;
    }

    public String getJID() {
        return _jid;
    }

    public String[] getRoster() {
        return _roster;
    }

    public void setRoster(String[] roster) {
        _roster = roster;
    }

    public int getNetworkID() {
        return _networkID;
    }

    public void setNetworkID(int networkID) {
        _networkID = networkID;
    }

    public int getOutDegree() {
        return _outDegree;
    }

    public void setOutDegree(int outDegree) {
        _outDegree = outDegree;
    }

    public int getInDegree() {
        return (_roster == null ? 0 : _roster.length) - _outDegree;
    }
}
