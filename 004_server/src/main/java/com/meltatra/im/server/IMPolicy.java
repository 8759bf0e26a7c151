package com.meltatra.im.server;

import com.sun.im.provider.PolicyProvider;
import com.sun.im.service.util.StringUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * The policy of the server's own realms. A right that has an ACL file (BooleanAcl: changing
 * settings, sending alerts, watching presence) follows that file. When built to use user
 * attributes, a user attribute named after the right (allow_chat, ...) with a false value
 * also takes it away. Every other right is granted.
 */
public class IMPolicy implements PolicyProvider {

    static final String CHAT = "allow_chat";
    static final String POLLS = "allow_polls";
    static final String RECEIVE_POLLS = "allow_receive_polls";
    static final String SEND_ALERTS = "allow_send_alerts";
    static final String RECEIVE_ALERTS = "allow_receive_alerts";
    static final String FILE_TRANSFER = "allow_file_transfer";
    static final String PRESENCE_PUBLISH = "allow_presence_publish";
    static final String PRESENCE_ACCESS = "allow_presence_access";
    static final String CONTACT_MANAGEMENT = "allow_contact_management";
    static final String NEWS_ACCESS = "allow_news_access";
    static final String SETTINGS_CHANGES = "allow_settings_changes";

    private static final String[] RIGHTS = { CHAT, POLLS, RECEIVE_POLLS, SEND_ALERTS,
        RECEIVE_ALERTS, FILE_TRANSFER, PRESENCE_PUBLISH, PRESENCE_ACCESS, CONTACT_MANAGEMENT,
        NEWS_ACCESS, SETTINGS_CHANGES };

    private boolean _useUserAttributes;

    public IMPolicy(boolean useUserAttributes) {
        _useUserAttributes = useUserAttributes;
    }

    boolean allows(BaseUser u, String right) {
        if (u instanceof LocalUser) {
            LocalUser lu = (LocalUser) u;
            if ((SETTINGS_CHANGES.equals(right) && !BooleanAcl.checkSaveUserSettings(lu))
                || (SEND_ALERTS.equals(right) && !BooleanAcl.checkSendAlerts(lu))
                || (PRESENCE_ACCESS.equals(right) && !BooleanAcl.checkWatch(lu)))
                return false;
        }
        return !_useUserAttributes || StringUtility.getBoolean(u.getProperty(right), true);
    }

    /**
     * Every right with "true" or "false" for u.
     */
    Map getPolicyAttrs(BaseUser u) {
        Map attrs = new HashMap();
        for (int i = 0; i < RIGHTS.length; i++)
            attrs.put(RIGHTS[i], String.valueOf(allows(u, RIGHTS[i])));
        return attrs;
    }
}
