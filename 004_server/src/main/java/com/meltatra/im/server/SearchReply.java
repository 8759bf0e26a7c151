package com.meltatra.im.server;

import com.sun.im.provider.RealmSearchResults;
import com.sun.im.service.CollaborationPrincipal;

/**
 * The outcome of a directory search: a status (1 more matches than the limit, 2 done, 3 bad
 * filter, 4 search disabled, 5 failed) and the principals found.
 */
public class SearchReply implements RealmSearchResults {

    private int _status;
    private IMPrincipal[] _principals;

    public SearchReply(int status, IMPrincipal[] principals) {
        _status = status;
        _principals = principals;
    }

    public IMPrincipal[] getPrincipals() {
        return _principals;
    }

    public CollaborationPrincipal[] get() {
        return (_principals == null) ? new CollaborationPrincipal[0] : _principals;
    }

    public int getSearchStatus() {
        return _status;
    }
}
