package com.meltatra.im.server;

import java.util.LinkedList;
import java.util.List;

/**
 * What IMPSArchive gathers for one resource description (RD) before it submits it to the portal
 * search server: a message, or the running record of a chat, conference, poll or news address.
 */
class ArchiveData {

    /**
     * 0 alert, 1 chat, 2 conference, 3 poll, 4 news, 5 poll answer.
     */
    int TYPE;

    private static final String[] TYPES = { "alert", "chat", "conference", "poll", "news", "poll" };

    private static int _count;

    /**
     * The RD's address in the search database, its own for each RD; back and next are the
     * addresses of the RDs before and after it for the same conference.
     */
    String URL, back, next;

    /**
     * "imrd:" and the address.
     */
    String id;

    String address, access, category;

    StringBuffer title = new StringBuffer();
    StringBuffer description = new StringBuffer();
    StringBuffer full_text = new StringBuffer();
    String keywords;

    /**
     * The DNs of the users who may read the RD.
     */
    List readacl = new LinkedList();

    boolean dirty, remove, has_data, deny_access, renew_access;

    long lastModified, startTime;

    int numParticipants;

    ArchiveData(String address, int type) {
        this.address = address;
        TYPE = type;
        id = "imrd:" + address;
        startTime = lastModified = System.currentTimeMillis();
        synchronized (ArchiveData.class) {
            URL = IMPSArchive.SEARCH_SERVLET + "&scope=" + id + "&rd=" + startTime + "." + (++_count);
        }
        keywords = TYPES[type];
        switch (type) {
        case 0: category = IMPSArchive.ALERT_CATEGORYNAME; break;
        case 1: category = IMPSArchive.CHAT_CATEGORYNAME; break;
        case 2: category = IMPSArchive.CONFERENCE_CATEGORYNAME; break;
        case 4: category = IMPSArchive.NEWS_CATEGORYNAME; break;
        default: category = IMPSArchive.POLL_CATEGORYNAME;
        }
    }
}
