/*
 * Handles SASL auth packets on a client session and supports only the PLAIN mechanism. For an
 * AUTHENTICATE action it splits the PLAIN payload into authzid, username and password. It may then
 * hand the login to a redirect; otherwise it checks the credentials against the realm and replies
 * with success or a not-authorized failure, while any other mechanism gets invalid-mechanism. The
 * session's SASL-authenticating flag is raised while the exchange runs and cleared after this
 * handler sends its reply. When AuthHandler has a transaction factory, the transaction is stopped
 * as successful only if the session ends up with a user.
 */
package com.meltatra.im.server;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.sasl.SASLAuthPacket;
import org.jabberstudio.jso.sasl.SASLFailurePacket;
import org.jabberstudio.jso.sasl.SASLPacket;

public class SaslHandler extends AbstractHandler {

    public void process(StreamEndPoint ep, Packet packet) {
        ClientSession session = (ClientSession)ep;
        StreamDataFactory sdf = session.getDataFactory();

        String errorText = null;
        String errorCondition = "forbidden";

        SASLPacket saslPkt = (SASLPacket)packet;
        Log.debug("[Sasl] new packet");

        Packet.Type type = packet.getType();
        Log.debug("[Sasl] ptype="+type);

        SASLPacket.Action act = saslPkt.getAction();
        Log.debug("[Sasl] act = "+act);

        byte data[] = saslPkt.getData();
        Log.debug("[Sasl] data = "+data);

        List elemLst = packet.listExtensions();
        Log.debug("[Sasl] elemLst size = "+elemLst.size());

        // Only SASLAuthPacket instances are acted on; any other SASL packet goes to the else
        // branch and is only logged.
        if (packet instanceof SASLAuthPacket) {
            MonitorTransaction transaction = null;
            // With no factory the transaction stays null, and the stop at the end is skipped.
            if (AuthHandler.tranFactory != null)
                transaction = AuthHandler.tranFactory.startTransaction();

            Log.debug("[Sasl] IS SASLAuthPacket");
            SASLAuthPacket saslAuthPkt = (SASLAuthPacket)packet;
            String mechanismName = saslAuthPkt.getMechanismName();
            Log.debug("[Sasl] mechanism "+mechanismName);

            if (act == SASLPacket.AUTHENTICATE) {
                session.setSASLAuthenticating(true);
                Log.debug("[Sasl] action is AUTHENTICATE");

                if (mechanismName.equals("PLAIN")) {
                    String authzid = "";
                    String uname = "";
                    String password = "";

                    Log.debug("[Sasl] PLAIN mechanism requested");

                    // PLAIN data layout: [authzid] NUL username NUL password
                    int i=0;
                    int i1=1;
                    // Null or empty data counts as malformed. That skips parsing, the redirect and
                    // the realm check, and leads to a not-authorized failure.
                    boolean malformed = (data == null || data.length == 0);
                    // A first byte that is not NUL means an authzid is present, and the loop stops
                    // at the first NUL. For "a\0bob\0pw", i stops at 1, authzid is "a" and i1
                    // becomes 2. With a leading NUL, i stays 0 and i1 stays 1.
                    if (!malformed && data[i] != 0) {
                        while (++i < data.length && data[i] != 0);
                        i1=i+1;
                        try {
                            authzid = new String(data, 0, i, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        	e.printStackTrace();
                        }
                        Log.debug("[Sasl] authzid = "+authzid);
                    }

                    // Scans on from i to the NUL that ends the username; if there is no second
                    // NUL, i reaches data.length and the payload is malformed. In "a\0bob\0pw", i
                    // stops at 5, so the username is bytes 2 to 4, "bob".
                    if (!malformed) {
                        while (++i < data.length && data[i] != 0);
                        malformed = (i >= data.length);
                    }
                    try {
                        if (!malformed)
                            uname = new String(data, i1, i-i1, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The password runs from after the second NUL to the end. ++i is evaluated
                    // before data.length-i, so for "a\0bob\0pw" the offset is 6 and the length is
                    // 2, giving "pw".
                    try {
                        if (!malformed)
                            password = new String(data, ++i, data.length-i, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // If the redirect manager accepts this user, the handler returns without
                    // replying or authenticating.
                    if (!malformed && RedirectManager.redirected(session, uname, packet.getID())) {
                        return;
                    }

                    BaseUser u = null;

                    try {
                        // Any exception from the realm becomes a failed login, and its message is
                        // kept in errorText.
                        if (!malformed)
                            u = RealmManager.auth(uname, password);
                    } catch (Exception e) {
                        Log.debug("[Sasl] authentication failed");
                        u = null;
                        errorText = e.getMessage();
                        Log.printStackTrace(e);
                    }

                    try {
                        SASLPacket p;

                        // A non-null user means success. The user is bound to the session before
                        // the success packet is sent, and the session is reset after it.
                        if (u != null) {
                            Log.debug("[Sasl] authentication passed");
                            p = (SASLPacket)sdf.createPacketNode(SASLPacket.NAME_SUCCESS,SASLPacket.class);
                            session.setUser(u);
                            session.sendNow(p);
                            session.resetSession();
                        } else {
                            Log.debug("[Sasl] authentication failed");
                            // Bad credentials, malformed PLAIN data and realm exceptions all reach
                            // this branch and get the same not-authorized condition.
                            p = (SASLPacket)sdf.createPacketNode(SASLPacket.NAME_FAILURE,SASLPacket.class);
                            ((SASLFailurePacket)p).setCondition("not-authorized");
                            session.sendNow(p);
                        }
                    }
                    catch (StreamException e) {
                        Log.printStackTrace(e);
                    }
                    session.setSASLAuthenticating(false);
                }
                else {
                    // Any mechanism other than PLAIN is refused with invalid-mechanism.
                    Log.debug("[Sasl] unsupported mechanism "+mechanismName);
                    try {
                        SASLPacket p = (SASLPacket)sdf.createPacketNode(SASLPacket.NAME_FAILURE,SASLPacket.class);
                        ((SASLFailurePacket)p).setCondition("invalid-mechanism");
                        session.sendNow(p);
                    } catch (StreamException e) {
                        Log.printStackTrace(e);
                    }
                    session.setSASLAuthenticating(false);
                }
            }
            else
                Log.debug("[Sasl] action unknown and unsupported");

            // Success is judged by whether the session now has a user, not by which branch ran.
            if (transaction != null) {
                if (session.getUser() != null)
                    transaction.stop(true);
                else
                    transaction.stop(false);
            }
        }
        else {
            Log.debug("[Sasl] is NOT SASLAuthPacket");
        }

    }
    
}
