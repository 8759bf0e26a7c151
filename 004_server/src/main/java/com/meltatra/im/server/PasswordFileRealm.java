/*
 * Serves users and passwords from a text file and hands out LDAP-backed or file-backed stores for
 * conferences, news and user settings, chosen once in the constructor. users() parses the file
 * into a map keyed by lower-case uid and parses it again only when the file's last-modified time
 * differs from _loaded. lookup reduces an address to that key, and the read-only methods answer
 * from the map. createUser appends to the file and rewrite copies it through a temporary file;
 * both set _loaded to -1 so the next users() call reads the result.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.util.WildCardPattern;
import com.sun.im.provider.ConferenceStore;
import com.sun.im.provider.NewsStorageProvider;
import com.sun.im.provider.PolicyProvider;
import com.sun.im.provider.Realm;
import com.sun.im.provider.RealmException;
import com.sun.im.provider.RealmSearchResults;
import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The iim_text realm: the users of this server and their passwords, read from a text file
 * (iim_text.passwordfile, by default <iim.instancedir>/config/passwd) with one "uid:password"
 * per line; blank lines and lines starting with '#' are skipped. The file is read again
 * whenever it changes. There are no groups and no mail addresses.
 */
public class PasswordFileRealm implements Realm {

    /**
     * Name of the configuration setting that holds the file path, not the file name itself.
     */
    private static final String passwordFileName = "iim_text.passwordfile";

    /** Cached policy provider */
    private static PolicyProvider _policyProvider = null;

    /**
     * Resolved once in the constructor, so a later change to the setting does not move the file.
     */
    private File _file;
    /** lower-case uid -> {uid, password} */
    private Map _users = new LinkedHashMap();
    /** last-modified time of the file when it was read; -1 forces a read */
    private long _loaded = -1;

    private ConferenceStore _conferenceStore;
    private NewsStorageProvider _newsChannelStore;
    private UserSettingsStorageProvider _userStore;

    public PasswordFileRealm() {
        ServerConfig sc = ServerConfig.getServerConfig();
        // Without the setting, the path is <instancedir>/config/passwd, and with the instance
        // directory unset too it becomes ./config/passwd, relative to the working directory.
        _file = new File(sc.getSetting(passwordFileName, sc.getSetting(NMS.INSTANCEDIR, ".")
            + File.separator + "config" + File.separator + "passwd"));
        Log.info("[PasswordFileRealm] password file " + _file.getAbsolutePath());

        try {
            // A property store of 1 selects the LDAP classes; any other value selects the file
            // classes.
            if (NMS.getPropStore() == 1) {
                _conferenceStore = new LDAPGroupChatStorage();
                _newsChannelStore = new LDAPNewsStorage();
                _userStore = new LDAPUserSettings();
            } else {
                _newsChannelStore = new FileNewsStorage();
                _conferenceStore = new FileGroupChatStorage();
                _userStore = new FileUserSettings();
            }
        } catch (Exception e) {
            // The constructor does not fail, and any store not built before the exception stays
            // null and is returned as null by its getter.
            Log.printStackTrace(e);
        }
    }

    /**
     * Synchronized so that the time check and the swap of _users and _loaded happen together;
     * callers get the shared map and only read it.
     */
    private synchronized Map users() {
        // lastModified is 0 for a missing file, which still differs from the initial -1, so the
        // first call always tries to parse.
        long modified = _file.lastModified();
        if (modified != _loaded) {
            Map users = new LinkedHashMap();
            BufferedReader r = null;
            try {
                r = new BufferedReader(new InputStreamReader(new FileInputStream(_file), "UTF-8"));
                String line;
                while ((line = r.readLine()) != null) {
                    int i = line.indexOf(':');
                    // Comment lines count even when indented, and lines without a colon are
                    // skipped. The password is everything after the first colon, untrimmed: "bob:
                    // a:b" gives uid "bob" and password " a:b".
                    if (line.trim().startsWith("#") || i < 0) continue;
                    String uid = line.substring(0, i).trim();
                    // A later line with the same uid in another case replaces the earlier one, and
                    // the uid keeps the case it was written in.
                    if (uid.length() > 0) users.put(uid.toLowerCase(), new String[] { uid, line.substring(i + 1) });
                }
            } catch (IOException e) {
                Log.error("[PasswordFileRealm] cannot read " + _file + ": " + e);
                // If the file exists but cannot be read, the old map and _loaded are kept, so the
                // next call retries. If it is missing, an empty map is installed under time 0.
                if (_file.exists()) return _users;
            } finally {
                try {
                    if (r != null) r.close();
                } catch (IOException e) { }
            }
            _users = users;
            _loaded = modified;
        }
        return _users;
    }

    /**
     * The file entry {uid, password} of a uid of this server, with or without domain.
     */
    private String[] lookup(String uid) {
        // A bare uid takes the server's name as its domain. Addresses in any other domain are not
        // users here.
        uid = StringUtility.removeResource(uid);
        if (!StringUtility.getDomainFromAddress(uid, NMS.getName()).equalsIgnoreCase(NMS.getName()))
            return null;
        // Unquoted and then lower-cased so that it matches the keys built in users().
        uid = StringUtility.unquoteSpecialCharacters(StringUtility.getLocalPartFromAddress(uid));
        return (String[]) users().get(uid.toLowerCase());
    }

    private LocalUser createUser(String uid) {
        // The quoted uid is passed first and the uid as written third.
        return new LocalUser(StringUtility.quoteSpecialCharacters(uid), NMS.getName(), uid, null);
    }

    /**
     * Whether uid and password can stand as a line of the file.
     */
    private static boolean isWritable(String uid, String password) {
        // Rejects uids that would not read back the same, such as " ann" (trimmed on read), "#ann"
        // (read as a comment) or "a:b" (split at the colon), and passwords with line breaks.
        if (uid == null || password == null || uid.length() == 0 || !uid.equals(uid.trim())
            || uid.startsWith("#") || password.indexOf('\n') >= 0 || password.indexOf('\r') >= 0)
            return false;
        for (int i = 0; i < uid.length(); i++)
            if (":@/\r\n".indexOf(uid.charAt(i)) >= 0) return false;
        return true;
    }

    /**
     * Writes the file again, with the password of uid replaced, or its line dropped when
     * password is null. False when uid has no line.
     */
    private synchronized boolean rewrite(String uid, String password) throws RealmException {
        // entry[0] is the uid as written in the file. Every line matching it in any case is
        // replaced or dropped, duplicates included, and all other lines are copied with "\n"
        // endings.
        String[] entry = lookup(uid);
        if (entry == null) return false;
        // Writing to a temporary file and renaming it leaves the original intact if copying fails
        // partway.
        File tmp = PlatformUtil.getTempFile(_file);
        BufferedReader r = null;
        Writer w = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(_file), "UTF-8"));
            w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            String line;
            while ((line = r.readLine()) != null) {
                int i = line.indexOf(':');
                if (!line.trim().startsWith("#") && i >= 0 && line.substring(0, i).trim().equalsIgnoreCase(entry[0])) {
                    if (password == null) continue;
                    line = entry[0] + ":" + password;
                }
                w.write(line + "\n");
            }
            // Closed before the rename so that the content is complete. Setting w to null keeps
            // the finally block from closing it again.
            w.close();
            w = null;
            if (!PlatformUtil.renameTempFile(tmp, _file))
                throw new IOException("cannot replace " + _file);
        } catch (IOException e) {
            throw new RealmException(e);
        } finally {
            try {
                if (r != null) r.close();
                if (w != null) w.close();
            } catch (IOException e) { }
            // Set even on failure, so the next read reflects whatever is now on disk.
            _loaded = -1;
        }
        return true;
    }

    /**
     * The user when the password is right; null when it is wrong. An unknown user is a
     * RealmException, as in the LDAP realm.
     */
    public CollaborationPrincipal authenticate(String uid, String password) throws RealmException {
        // Checked before lookup, so an empty password gives null rather than an exception even for
        // an unknown user.
        if (password == null || password.equals("")) return null;
        String[] entry = lookup(uid);
        if (entry == null) throw new RealmException("[PasswordFileRealm] " + uid + " not found.");
        // Plain, case-sensitive comparison with the stored text.
        if (!entry[1].equals(password)) return null;
        return createUser(entry[0]);
    }

    public CollaborationPrincipal getPrincipal(CollaborationPrincipal principal, String uid) throws RealmException {
        // The principal argument plays no part.
        return getPrincipal((String) null, uid);
    }

    public CollaborationPrincipal getPrincipal(String searchBase, String uid) throws RealmException {
        String[] entry = lookup(uid);
        // Null both for an unknown uid and for a uid of another domain.
        return (entry == null) ? null : createUser(entry[0]);
    }

    public CollaborationGroup getGroup(CollaborationPrincipal principal, String dn) {
        // There are no groups, so no dn resolves to one.
        return null;
    }

    public CollaborationPrincipal[] expandGroup(CollaborationPrincipal principal, CollaborationGroup group) {
        return null;
    }

    public boolean isMemberOfGroup(CollaborationPrincipal principal, CollaborationGroup group) {
        return false;
    }

    public RealmSearchResults search(CollaborationPrincipal principal, String pattern, int attributeType, String filter) {
        // The principal argument plays no part.
        return search((String) null, pattern, attributeType, filter);
    }

    /**
     * Users whose uid (attributeType 2) or name, which is the uid here, matches pattern; none
     * by mail (4).
     */
    public RealmSearchResults search(String base, String pattern, int attributeType, String filter) {
        List found = new ArrayList();
        // Mail searches (4) return an empty result, and any other attribute type matches the
        // pattern against the uid of each entry, ignoring case.
        if (attributeType != 4) {
            WildCardPattern wcp = new WildCardPattern(pattern);
            for (Iterator i = users().values().iterator(); i.hasNext(); ) {
                String uid = ((String[]) i.next())[0];
                if (wcp.matchIgnoreCase(uid)) found.add(createUser(uid));
            }
        }
        return new SearchReply(2, (IMPrincipal[]) found.toArray(new IMPrincipal[found.size()]));
    }

    /**
     * LDAP filters mean nothing to a password file: searching by filter is off.
     */
    public RealmSearchResults search(String filter, String baseDN) {
        return new SearchReply(4, null);
    }

    public String getSearchBase(String domainName) {
        // The realm has a single domain, so both mappings return the server name whatever the
        // argument.
        return NMS.getName();
    }

    public String getDomainName(String searchBase) {
        return NMS.getName();
    }

    /**
     * Appends "uid:password" to the file; null when uid is taken or cannot stand in the file.
     */
    public synchronized CollaborationPrincipal createUser(String uid, String password, Map attributes) throws RealmException {
        // Because lookup lower-cases, "Ann" is refused when "ann" exists; isWritable already rules
        // out '@' and '/', so uid is bare.
        if (!isWritable(uid, password) || lookup(uid) != null) return null;
        RandomAccessFile f = null;
        try {
            // Lets the first user be created when the config directory does not exist yet; "rw"
            // creates the file itself.
            if (_file.getParentFile() != null) _file.getParentFile().mkdirs();
            f = new RandomAccessFile(_file, "rw");
            long length = f.length();
            String line = uid + ":" + password + "\n";
            if (length > 0) {
                // Keeps the new entry off an unterminated last line: for a file ending "bob:pw"
                // the byte read is 'w', so "\nann:x\n" is written.
                f.seek(length - 1);
                if (f.read() != '\n') line = "\n" + line;
            }
            f.seek(length);
            f.write(line.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new RealmException(e);
        } finally {
            try {
                if (f != null) f.close();
            } catch (IOException e) { }
            // Forces users() to read the appended line.
            _loaded = -1;
        }
        // Built from the uid as passed, which isWritable has already checked.
        return createUser(uid);
    }

    public void removeUser(String uid) throws RealmException {
        // The result of rewrite is ignored, so removing an unknown uid does nothing and reports
        // nothing.
        rewrite(uid, null);
    }

    public boolean changeUserPassword(String uid, String password) throws RealmException {
        // The placeholder "x" passes the uid checks, so only the password rules (not null, no line
        // breaks) apply; a rejected password or unknown uid returns false with the file untouched.
        return isWritable("x", password) && rewrite(uid, password);
    }

    public String getUserPassword(CollaborationPrincipal p) {
        // The stored text as it appears after the colon, or null for a user not found here.
        String[] entry = lookup(p.getUID());
        return (entry == null) ? null : entry[1];
    }

    public UserSettingsStorageProvider getUserSettingsStorageProvider() {
        return _userStore;
    }

    public ConferenceStore getConferenceStore() {
        return _conferenceStore;
    }

    public NewsStorageProvider getNewsStorageProvider() {
        return _newsChannelStore;
    }

    public PolicyProvider getPolicyProvider() {
        // Created on first use and kept in a static field, so every instance of the realm shares
        // it.
        if (_policyProvider == null) {
            _policyProvider = new IMPolicy(false);
        }
        return _policyProvider;
    }

    /**
     * Nothing is held open.
     */
    public void stop() {
    }
}
