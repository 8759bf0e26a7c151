package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.util.Worker;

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

    /**
     * Which resources of the user are online is known to the home server only: every packet
     * goes there.
     */
    public int send(Packet packet, BaseUser sender, String resource,
            MonitorTransaction transaction, Worker worker) throws StreamException {
        int status = forward(packet, sender);
        if (transaction != null) transaction.stop(status != 2);
        return status;
    }

    /**
     * The home server hands the packet to the user's resources, so it is sent there once.
     */
    public void broadcast(Packet packet, StreamEndPoint except) {
        forward(packet, null);
    }

    S2SSession getHomeServer() {
        return s2s;
    }
}
