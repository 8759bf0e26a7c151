package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.format.DateTimeProfileFormat;

public class RemoteUser extends BaseUser {
    private static DateTimeProfileFormat _dateFormat =
            DateTimeProfileFormat.getInstance(3);

    static UserSettingsStorageProvider us =
            RealmManager.getUserSettingsStorageProvider();

    S2SSession s2s;

    /**
     * Creates a new instance of RemoteUser
     *
     * @param uid username
     * @param domain domain where he/she lives.
     * @param s2s the remote session where this user is coming from.
     */
    public RemoteUser(String uid, String domain, S2SSession s2s) {
        super(uid, domain);
        this.s2s=s2s;
    }

    /**
     * Returns 1 once the packet is handed to the home server session and 2 on a stream error. The
     * originator is not used.
     */
    public int forward(Packet packet, BaseUser originator) {
        try {
            s2s.send(null, packet);
            return 1;
        } catch(StreamException se) {
            return 2; //Stream error
        }
    }

    S2SSession getHomeServer() {
        return s2s;
    }
}
