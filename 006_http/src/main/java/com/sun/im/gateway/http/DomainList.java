package com.sun.im.gateway.http;

import com.sun.im.gateway.http.util.GatewayLog;

import java.util.List;

/**
* The Domain list for which a given session can handle packets.
*/
class DomainList {
    // Fields
    /**
    * The domainname for which the session can deliver packets.
    */
    private String domain;

    /**
    * componentjid of this component.
    */
    private String componentJid;

    /**
    * password used for authentication of this component.
    */
    private String password;

    /**
    * The list of servers for which the packets can be sent.
    */
    private List servers;

    /**
    * Property for domain.
    */
    public String getDomain() {
        return this.domain;
    }

    /**
    * Property for domain.
    */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
    * Property for servers.
    */
    public List getServers() {
        return this.servers;
    }

    /**
    * Property for servers.
    */
    public void setServers(List servers) {
        // The list is stored as given. ComponentSessionManager later adds sessions to that same
        // list.
        this.servers = servers;
    }

    public String getComponentJid() {
        return componentJid;
    }

    /**
     * A null jid is rejected and returns false without any change. A different jid returns false
     * but still overwrites the stored one. The method returns true when the jid was unset or
     * equal.
     */
    public boolean setComponentJid(String componentJid) {
        boolean retval = true;
         if (null == componentJid) return false;
        if (null != this.componentJid &&
            !this.componentJid.equals(componentJid)) {
            if (GatewayLog.isDebugOn()) {
                GatewayLog.debug("componentjid mismatch for different " +
                    "servers in same domain.");
            }
            retval = false;
        }
        this.componentJid = componentJid;
        return retval;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Unlike setComponentJid, a null password is ignored and returns true. A mismatch returns
     * false but still stores the new password.
     */
    public boolean setPassword(String password) {
        boolean retval = true;
        if (null == password) return retval;
        if (null != this.password &&
            !this.password.equals(password)) {
            if (GatewayLog.isDebugOn()) {
                GatewayLog.debug("password mismatch for different " +
                    "servers in same domain.");
            }
            retval = false;
        }
        this.password = password;
        return retval;
    }
}
