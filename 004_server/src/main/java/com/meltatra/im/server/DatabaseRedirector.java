package com.meltatra.im.server;

import com.sun.im.provider.Redirector;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import jdbm.RecordManager;
import jdbm.htree.HTree;
import jdbm.recman.Provider;

/**
 * Redirects users by the user-to-partition database that rdadmin writes: a JDBM store
 * (<name>.db) whose HTree, named redirect_table, maps a uid or a JID to a partition number. The
 * partition's host comes from the hosts file (RedirectHostPartitionMapper). A user the
 * database doesn't hold is not redirected. The store is opened for each lookup, so changes
 * made by rdadmin while the server runs are seen.
 */
class DatabaseRedirector implements Redirector {

    private static final String DB_USERS_FILE = "iim_server.redirect.db.users";
    private static final String DEF_DB_USERS = "redirect";
    private static final String TABLE_NAME = "redirect_table";

    private String _dbName;
    private RedirectHostPartitionMapper _mapper;

    DatabaseRedirector() throws Exception {
        _dbName = ServerConfig.getServerConfig().getSetting(DB_USERS_FILE,
                NMS.getDBDir() + File.separator + DEF_DB_USERS);
        _mapper = new RedirectHostPartitionMapper();
    }

    public synchronized String getOtherHost(InetAddress client, String uid, String domain) {
        if (!new File(_dbName + ".db").exists()) {
            Log.warning("[DatabaseRedirector] no database " + _dbName + ".db");
            return null;
        }
        RecordManager recman = null;
        try {
            Properties props = new Properties();
            props.setProperty("jdbm.disableTransactions", "true");
            recman = new Provider().createRecordManager(_dbName, props);
            HTree table = HTree.load(recman, recman.getNamedObject(TABLE_NAME));
            // the generator keys users by JID, rdadmin put by uid
            Integer partition = (Integer) table.get(uid + "@" + domain);
            if (partition == null) partition = (Integer) table.get(uid);
            String host = _mapper.getHost(partition);
            Log.debug("[DatabaseRedirector] " + uid + "@" + domain + " partition " + partition + " host " + host);
            return host;
        } catch (IOException e) {
            Log.error("[DatabaseRedirector] cannot read " + _dbName + ".db: " + e);
            return null;
        } finally {
            if (recman != null) {
                try {
                    recman.close();
                } catch (IOException e) {
                    Log.printStackTrace(e);
                }
            }
        }
    }
}
