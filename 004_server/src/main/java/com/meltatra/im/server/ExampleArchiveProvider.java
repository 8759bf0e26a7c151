/*
 * Appends a plain-text audit trail of conference events, logins and logouts, chat, conference and
 * news messages, and poll notices to one log file, whose path comes from the ARCHIVE_URL setting
 * or defaults to msg.log under the NMS log directory. Every write goes through one shared
 * PrintWriter that getWriter opens lazily in append mode. After a failed write, closeWriter drops
 * it, so the next record reopens the file. Event records are a timestamped keyword line with the
 * user, conference and access list. Message records are mail-style headers followed by the part
 * contents. Both kinds end with a line holding a single dot.
 */
package com.meltatra.im.server;

import com.sun.im.provider.AccessControlItem;
import com.sun.im.provider.AccessControlList;
import com.sun.im.provider.ArchiveProvider;
import com.sun.im.provider.NewsArchiveProvider;
import com.sun.im.provider.PollArchiveProvider;
import com.sun.im.service.Poll;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.ReadOnlyMessagePart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class ExampleArchiveProvider extends ArchiveProvider
    implements PollArchiveProvider,
               NewsArchiveProvider

{
    // Examples for archive providers
    private String _msgLogUrl;
    /**
     * Shared by every writer method and guarded by the getWriter and closeWriter locks; null means
     * the file is not open yet or was dropped after an error.
     */
    private PrintWriter _pw;
    /**
     * SimpleDateFormat is not thread-safe, so writeConferenceEvent formats only while holding a
     * lock on this instance.
     */
    private SimpleDateFormat _dateFormat;

    /**
     * Event codes passed to writeConferenceEvent pick the keyword written in the record; any other
     * value is written as "????".
     */
    private final static int JOIN = 1;
    private final static int CLOSE = 2;
    private final static int LEFT = 3;
    private final static int OPEN = 4;
    private final static int MESSAGE = 5;
    private final static int LOGIN = 6;
    private final static int LOGOUT = 7;

    /**
     * If this setting is absent, the constructor falls back to msg.log inside the NMS log
     * directory.
     */
    public static final String ARCHIVE_URL = "iim_server.msg_archive.url";

    public ExampleArchiveProvider() {
        ServerConfig sc = ServerConfig.getServerConfig();

        _msgLogUrl =
            sc.getSetting(ARCHIVE_URL, NMS.getLogDir()+File.separator+"msg.log");
        // Four S letters pad the milliseconds to four digits, so 45 ms is written as "0045".
        _dateFormat = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss.SSSS");
    }

    public void onSetup(String conferenceAddress,
                        String initiatorAddress) {
        writeConferenceEvent(conferenceAddress,
                             OPEN,
                             initiatorAddress);
    }

    public void onJoin(String conferenceAddress,
                       String participantAddress) {
        writeConferenceEvent(conferenceAddress,
                             JOIN,
                             participantAddress);
    }

    public void onLeave(String conferenceAddress,
                        String participantAddress) {
        writeConferenceEvent(conferenceAddress,
                             LEFT,
                             participantAddress);
    }

    public void onClose(String conferenceAddress,
                        String initiatorAddress) {
        writeConferenceEvent(conferenceAddress,
                             CLOSE,
                             initiatorAddress);
    }

    public void onInvite(String conferenceAddress,
                         ReadOnlyMessage message) {
        writeMessage(message); 
    }

    public void onConferenceMessage(String conferenceAddress,
                                    ReadOnlyMessage message) {
        // The event record is written first, and its Date is reused so the message record carries
        // the same moment as the MESSAGE line.
        Date date = writeConferenceEvent(conferenceAddress,
                                         MESSAGE,
                                         message.getOriginator());

        writeMessage(message, date);
    }

    public void onMessage(ReadOnlyMessage message) {
        writeMessage(message);
    }

    /**
     * The access list is not used here; the message is archived exactly like a one-to-one message.
     */
    public void onMessage(List accessList, ReadOnlyMessage message) {
        onMessage(message);
    }

    private void writeMessage(ReadOnlyMessage message) {
        Date date = new Date();
        writeMessage(message, date);
    }

    /**
     * The whole record is built in memory and printed with one call, so an exception while
     * building it leaves no partial record in the file. Any exception then closes the writer so
     * the next call reopens it.
     */
    private void writeMessage(ReadOnlyMessage message, Date date) {
        PrintWriter os = null;
        try {
            os = getWriter();
            if (os == null) {
                return;
            }

            StringBuffer ret = new StringBuffer("From: ");
            ret.append(message.getOriginator());
            
            ret.append("\r\nTo: ");
            String[] to = message.getRecipients();
            for (int i = 0; i < to.length; i++) {
                ret.append(to[i]);
            }
            ret.append("\r\nMessage-Id: ");
            ret.append(message.getMessageId());
            ret.append("\r\nSubject: ");
            ret.append(message.getHeader("subject"));
            ret.append("\r\nDate: ");
            ret.append(date.toString());
            ret.append("\r\n\r\n");

            ReadOnlyMessagePart[] parts = message.getReadOnlyParts();
            
            for (int i = 0; i < parts.length; i++) {
                ret.append("Content-type: ");
                ret.append(parts[i].getContentType()); 
                ret.append("\r\n");
 
                // Each part has its own try, so a part whose stream cannot be read only loses its
                // content and the remaining parts are still archived. readLine strips line
                // terminators, so a part's lines are joined with no breaks.
                try {
                    InputStream is = parts[i].getInputStream();
                    if (is != null) {
                        try {
                            BufferedReader br = new BufferedReader(new InputStreamReader(is));
                            String str = null;
                            while ((str = br.readLine()) != null) {
                                ret.append(str);
                            }
                        } finally {
                            is.close();
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Ends the record with a line holding only a dot, the same terminator that conference
            // event records use.
            ret.append("\r\n.\r\n\r\n");

            os.print(ret.toString());
            os.flush();
        } catch (Exception e) {
            Log.warning("Failed to archive message " + e);
            closeWriter();
        }
    }

    private Date writeConferenceEvent(String conferenceAddress,
                                      int type,
                                      String uid) {
        // The date is created before any I/O, so callers such as onConferenceMessage get a
        // timestamp even when the writer could not be opened.
        Date date = new Date();
        PrintWriter os = null;
        try {
            os = getWriter();
            if (os == null) {
                return date;
            }

            StringBuffer ret = new StringBuffer();

            synchronized (_dateFormat) {
                ret.append(_dateFormat.format(date));
            }

            switch (type) {
                case OPEN:
                    ret.append(" OPEN(");
                    break;

                case JOIN:
                    ret.append(" JOIN(");
                    break;

                case LEFT:
                    ret.append(" LEFT(");
                    break;

                case CLOSE:
                    ret.append(" CLOSE(");
                    break;

                case MESSAGE:
                    ret.append(" MESSAGE(");
                    break;

                case LOGIN:
                    ret.append(" LOGIN(");
                    break;

                case LOGOUT:
                    ret.append(" LOGOUT(");
                    break;

                default:
                    ret.append(" ????(");
                    break;
            }

            // A null uid leaves the parentheses with no user. If the distinguished-name lookup
            // fails, the uid is still written, just without the angle-bracketed name.
            if (uid != null) {
                ret.append(uid);
                try {
                    String dn = NMS.getDistinguishedName(uid);
                    ret.append(" <");
                    ret.append(dn);
                    ret.append(">");
                } catch (Exception e) {
                    Log.printStackTrace(e);
                }
            }
            AccessControlList acl = null;

            // Login and logout pass a null conference address, so their records have no address
            // and no access list. For example, a login gives "timestamp LOGIN(uid <dn>)".
            if (conferenceAddress != null) {
                ret.append(",");            
                ret.append(conferenceAddress);

                acl = NMS.getAccessControlList(conferenceAddress);
            }
            ret.append(")");

            if (acl != null) {
                // Each access item then follows on its own indented line in the form "uid <dn>:
                // access".
                ret.append("\r\n Access list \n");
                ret.append("default access: ");
                ret.append(acl.getDefaultAccess());
                ret.append("\r\n");

                Enumeration e = acl.getAccessControlItems();
                while(e.hasMoreElements()) {
                    AccessControlItem aci = (AccessControlItem)e.nextElement();
                    ret.append("    " + 
                               aci.subjectUID + 
                               " <" + aci.subjectDistinguishedName + ">: " + 
                               aci.access + "\r\n");
                }
            }

            ret.append("\r\n.\r\n");

            os.print(ret.toString());
            os.flush();
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.warning("Failed to archive conference event " + e);
            closeWriter();
        }

        return date;
    }

    /**
     * Synchronized so concurrent writers cannot open the file twice. If opening fails it returns
     * null, and writeMessage and writeConferenceEvent then skip the record without error.
     */
    private synchronized PrintWriter getWriter() {
        if (_pw == null) {
            try {
                _pw = new PrintWriter(new FileWriter(_msgLogUrl, true));
            } catch (Exception e) {
                Log.error("[ExampleArchive] Failed to open archive writer " + e);
            }
        }
        return _pw;
    }

    /**
     * Errors while closing are ignored. _pw is still set to null, so the next getWriter call opens
     * a fresh writer.
     */
    private synchronized void closeWriter() {
        try {
            if (_pw != null) {
                _pw.close();
            }
        } catch (Exception e) {
        }
        _pw = null;
    }

    /**
     * Only the parent directories are created here; FileWriter creates the log file itself on the
     * first write.
     */
    public void open() throws Exception {
        File f = new File(_msgLogUrl);
        File dir = f.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }

    public void onLogin(String uid) {
        writeConferenceEvent(null, LOGIN, uid);
    }

    public void onLogout(String uid) {
        writeConferenceEvent(null, LOGOUT, uid);
    }

    public void newPoll(String originator, Poll pollData) {
        Log.warning("newPoll called: ");
        try {
            PrintWriter os = getWriter();
            StringBuffer ret = new StringBuffer();
            ret.append(" poll\n");
            ret.append(pollData.toString());
            os.print(ret.toString());
            os.flush();
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.warning("Failed to archive conference event " + e);
            closeWriter();
        }
    }
    public void pollAnswer(String originator, String pollId, String answer) {
        // Only a fixed " poll reply" marker is written to the archive; the answer text reaches
        // only the warning log.
        Log.warning("pollAnswer called: " + answer);
        try {
            PrintWriter os = getWriter();
            StringBuffer ret = new StringBuffer();
            ret.append(" poll reply\n");
            os.print(ret.toString());
            os.flush();
        } catch (Exception e) {
            Log.printStackTrace(e);
            Log.warning("Failed to archive conference event " + e);
            closeWriter();
        }
    }

    /**
     * The marker line is printed without a flush, so it reaches the file together with the record
     * that writeMessage flushes right after it.
     */
    public void onNewsMessage(String addr, ReadOnlyMessage message) {
        PrintWriter os = getWriter();
        if (os != null) {
            os.println("News Message Received");
        }
        
        writeMessage(message);
    }

    /**
     * Subscription changes are accepted but not recorded in the archive.
     */
    public void onSubscribe(String addr, String uid) {
    }

    public void onUnsubscribe(String addr, String uid) {
    }

}
