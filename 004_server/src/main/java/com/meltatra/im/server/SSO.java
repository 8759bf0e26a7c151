package com.meltatra.im.server;

import com.sun.im.provider.SSOProvider;
import com.sun.im.service.util.StringUtility;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Single sign-on: the SSOProvider class named by iim.sso.provider checks session tokens given
 * in place of passwords. Mode 0: off (no provider); 1: a token is tried before the password;
 * -1: tokens only (iim.sso.only=true).
 */
public final class SSO {

    static final String PROVIDER = "iim.sso.provider";
    static final String ONLY = "iim.sso.only";

    private static SSOProvider _provider;
    private static int _mode = 0;
    /** uid@domain of the users signed on with a token */
    private static Set _tokenUsers = Collections.synchronizedSet(new HashSet());

    private SSO() {
    }

    public static synchronized void init() {
        if (_provider != null) _provider.close();
        _provider = null;
        _mode = 0;
        _tokenUsers.clear();
        ServerConfig sc = ServerConfig.getServerConfig();
        String name = sc.getSetting(PROVIDER, "");
        if (name.length() == 0) return;
        try {
            SSOProvider p = (SSOProvider) Class.forName(name).newInstance();
            p.open();
            _provider = p;
            _mode = sc.getBooleanValue(ONLY, false) ? -1 : 1;
            Log.info("[SSO] provider " + name + ", mode " + _mode);
        } catch (Exception e) {
            Log.error("[SSO] cannot start provider " + name + ": " + e);
        }
    }

    public static int getMode() {
        return _mode;
    }

    private static String key(String uid, String domain) {
        return StringUtility.appendDomainToAddress(StringUtility.removeResource(uid), domain);
    }

    /**
     * Whether token is a session of uid; on success the attributes named are put in attributes.
     */
    public static boolean verify(String uid, String token, Map attributes, Set attributeNames) {
        SSOProvider p = _provider;
        if (p == null || !p.verify(uid, token, attributes, attributeNames)) return false;
        _tokenUsers.add(key(uid, NMS.getName()));
        return true;
    }

    /**
     * False once the session of a user signed on with a token has ended; users signed on with
     * a password always pass.
     */
    public static boolean refresh(BaseUser u) {
        SSOProvider p = _provider;
        String uid = key(u.getUID(), u.getDomainName());
        if (p == null || !_tokenUsers.contains(uid)) return true;
        if (p.refresh(uid)) return true;
        _tokenUsers.remove(uid);
        return false;
    }
}
