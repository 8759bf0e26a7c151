package com.meltatra.im.server;

import com.sun.im.provider.PolicyProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers what a user may do, from the policy provider of the primary realm. Without an
 * IMPolicy every right is granted.
 */
public final class IMPolicyManager {

    private static IMPolicy _policy;

    private IMPolicyManager() {
    }

    public static void init(PolicyProvider provider) {
        _policy = (provider instanceof IMPolicy) ? (IMPolicy) provider : null;
    }

    private static boolean allows(BaseUser u, String right) {
        IMPolicy p = _policy;
        return p == null || p.allows(u, right);
    }

    public static boolean canChat(BaseUser u) {
        return allows(u, IMPolicy.CHAT);
    }

    public static boolean canPoll(BaseUser u) {
        return allows(u, IMPolicy.POLLS);
    }

    public static boolean canReceivePolls(BaseUser u) {
        return allows(u, IMPolicy.RECEIVE_POLLS);
    }

    public static boolean canSendAlerts(BaseUser u) {
        return allows(u, IMPolicy.SEND_ALERTS);
    }

    public static boolean canReceiveAlerts(BaseUser u) {
        return allows(u, IMPolicy.RECEIVE_ALERTS);
    }

    public static boolean canTransferFiles(BaseUser u) {
        return allows(u, IMPolicy.FILE_TRANSFER);
    }

    public static boolean canPublishPresence(BaseUser u) {
        return allows(u, IMPolicy.PRESENCE_PUBLISH);
    }

    /**
     * Whether u may ask to see the presence of others.
     */
    public static boolean canWatch(BaseUser u) {
        return allows(u, IMPolicy.PRESENCE_ACCESS);
    }

    public static boolean canManageRoster(BaseUser u) {
        return allows(u, IMPolicy.CONTACT_MANAGEMENT);
    }

    public static boolean canAccessNews(BaseUser u) {
        return allows(u, IMPolicy.NEWS_ACCESS);
    }

    public static boolean canChangeSettings(BaseUser u) {
        return allows(u, IMPolicy.SETTINGS_CHANGES);
    }

    /**
     * The rights of u by name, each "true" or "false"; empty without an IMPolicy.
     */
    public static Map getPolicyAttrs(BaseUser u) {
        IMPolicy p = _policy;
        return (p == null) ? new HashMap() : p.getPolicyAttrs(u);
    }
}
