package com.meltatra.im.client.util;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.InviteMessageStatusListener;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.NotificationService;
import com.sun.im.service.util.HtmlUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Makes and sends the client's messages: to rooms, moderated, invitations, typing notices and
 * attachments. Failures are logged.
 */
public class ClientMessageFactory extends Manager {

    /**
     * The part's content as HTML (plain text is escaped), or null when it cannot be read.
     */
    public static String getHTMLContent(MessagePart part) {
        try {
            String s = part.getContent();
            if (s == null) {
                return "";
            }
            return "text/html".equals(part.getContentType()) ? s : HtmlUtility.escape(s).replace("\n", "<br>");
        } catch (CollaborationException e) {
            Out(e);
            return null;
        }
    }

    /**
     * The subject of the message, "" when it has none.
     */
    public static String getSubject(Message m) {
        String s = m.getHeader("subject");
        return (s == null) ? "" : s;
    }

    public static void printMessage(Message m) {
        if (m == null || !debugEnabled()) {
            return;
        }
        StringBuffer b = new StringBuffer("Message from ").append(m.getOriginator()).append(" (").append(m.getContentType()).append(')');
        MessagePart[] parts = m.getParts();
        for (int i = 0; i < parts.length; i++) {
            b.append("\n  part ").append(i).append(": ").append(getHTMLContent(parts[i]));
        }
        Out(b.toString());
    }

    /**
     * A message to the room with one part of the content type holding body (no part when body
     * is null), or null when the room makes none.
     */
    public static Message createRoomMsg(String contentType, String body, Conference c) {
        try {
            Message m = c.createMessage();
            if (body != null) {
                MessagePart p = m.newPart();
                p.setContent(body, contentType);
                m.addPart(p);
            }
            return m;
        } catch (CollaborationException e) {
            Out(e);
            return null;
        }
    }

    public static void addSubject(Message m, String subject) {
        try {
            m.setHeader("subject", subject);
        } catch (CollaborationException e) {
            Out(e);
        }
    }

    public static void sendConferenceMsg(Message m, Conference c) {
        try {
            c.addMessage(m);
        } catch (CollaborationException e) {
            Out(e);
        }
    }

    /**
     * See Conference.sendModeratedMessage for the statuses.
     */
    public static void sendModeratedConferenceMsg(Message m, Conference c, int status, String text) {
        try {
            c.sendModeratedMessage(m, status, text);
        } catch (CollaborationException e) {
            Out(e);
        }
    }

    /**
     * Invites the users into the room with the text.
     * @param removeMe leave the current user out of the invitees
     */
    public static void sendInviteMsg(CollaborationPrincipal[] users, String text, Conference c, boolean removeMe,
            InviteMessageStatusListener listener) throws CollaborationException {
        List uids = new ArrayList();
        for (int i = 0; users != null && i < users.length; i++) {
            if (users[i] != null && !(removeMe && CurrentUserManager.isCurrentUserID(users[i].getUID()))) {
                uids.add(users[i].getUID());
            }
        }
        if (uids.isEmpty()) {
            return;
        }
        Message m = c.createMessage();
        MessagePart p = m.newPart();
        p.setContent(text, "text/html");
        m.addPart(p);
        c.invite((String[]) uids.toArray(new String[uids.size()]), m, listener);
    }

    public static void sendTypingMsg(Conference c, boolean on) {
        try {
            c.setTyping(on);
        } catch (CollaborationException e) {
            Out(e);
        }
    }

    /**
     * Sends each file to each of the users but the current one as a message of two parts, the
     * file's name and its bytes.
     * @param archive whether the server may archive it (the server decides)
     */
    public static void sendAttachments(String[] uids, List files, boolean archive) {
        try {
            NotificationService ns = _session.getNotificationService();
            for (int u = 0; u < uids.length; u++) {
                if (CurrentUserManager.isCurrentUserID(uids[u])) {
                    continue;
                }
                for (Iterator i = files.iterator(); i.hasNext();) {
                    File f = (File) i.next();
                    Message m = ns.createMessage(uids[u]);
                    MessagePart name = m.newPart();
                    name.setContent(f.getName(), "text/plain");
                    m.addPart(name);
                    MessagePart content = m.newPart();
                    InputStream in = new FileInputStream(f);
                    try {
                        content.setContent(in, null);
                    } finally {
                        in.close();
                    }
                    m.addPart(content);
                    ns.sendMessage(m, null);
                }
            }
        } catch (CollaborationException | IOException e) {
            Out(e);
        }
    }
}
