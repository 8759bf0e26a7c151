/*
 * Holds the names under which the server's services and their request kinds are looked up in the
 * monitoring framework, one string constant per kind of request. The class only carries constants.
 */
package com.meltatra.im.server;

/**
 * Names of the monitored services; each is also the name of the transactions that the handlers
 * ask the monitor for (MonitorInterface.getTransactionFactory).
 */
public final class MonitorElementName {

    /**
     * These values are the keys passed to MonitorInterface.getTransactionFactory and getService,
     * so changing one changes which monitored element a handler's transactions are counted under.
     */
    public static final String AUTHENTICATION_SERVICE = "auth";
    public static final String SEARCH_SERVICE = "search";
    public static final String DISCOVERY_SERVICE = "disco";
    public static final String MESSAGE_SERVICE = "message";
    public static final String PRESENCE_UPDATE_SERVICE = "presence";
    public static final String PRESENCE_SUBSCRIPTION_SERVICE = "presence-subscribe";
    public static final String PRESENCE_PROBE_SERVICE = "presence-probe";
    public static final String PRESENCE_AUTHORIZATION_SERVICE = "presence-authorize";
    /**
     * The roster, privacy and private-properties kinds each come in pairs, one for reads and one
     * for writes.
     */
    public static final String ROSTER_RETRIEVAL_SERVICE = "roster-get";
    public static final String ROSTER_UPDATE_SERVICE = "roster-set";
    public static final String PRIVACY_RETRIEVAL_SERVICE = "privacy-get";
    public static final String PRIVACY_UPDATE_SERVICE = "privacy-set";
    public static final String PROPERTIES_RETRIEVAL_SERVICE = "private-get";
    public static final String PROPERTIES_UPDATE_SERVICE = "private-set";
    public static final String CONFERENCE_ADMIN_SERVICE = "muc-admin";
    public static final String CONFERENCE_MEMBERSHIP_SERVICE = "muc-presence";
    public static final String CONFERENCE_MESSAGE_SERVICE = "muc-message";
    public static final String REGISTRATION_SERVICE = "register";

    /**
     * Private so that the class is used only for its constants.
     */
    private MonitorElementName() {
    }
}
