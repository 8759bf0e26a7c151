/*
 * Command-line tool that exports, imports, reads, writes and deletes entries of a JDBM hash table
 * mapping user ids to integer partition numbers, stored under the name redirect_table. main parses
 * the command and options into instance fields, initialises ServerConfig from the -c file, and
 * resolves the database path when -d was not given. It then dispatches on _cmd. Each command opens
 * the store through openDB, which keeps the RecordManager in _recman, and on normal completion
 * calls closeDB to commit and close it. Import and put both go through insert, which first creates
 * an empty store when none exists.
 */
package com.sun.im.tools.redirect;

import com.meltatra.im.server.RedirectHostPartitionMapper;
import com.meltatra.im.server.ServerConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Properties;

import jdbm.RecordManager;
import jdbm.helper.FastIterator;
import jdbm.helper.IterationException;
import jdbm.htree.HTree;
import jdbm.recman.Provider;

public class JDBMDBCLI {
    private static final String OUTPUT_FILE_DEFAULT = "redirect.dat";
    private static final String DB_USERS_FILE = "iim_server.redirect.db.users";
    private static final String DEF_DB_USERS = "redirect";
    private String _configFileName;
    private String _dbFileName;
    private String _dataFileName;
    private String _uid;
    private String _host;
    private String _partition;
    /**
     * Used only by put; it is parsed from the -p text, and -1 marks a missing or unparsable value.
     */
    private int _partitionID;
    private boolean _printHost;
    private RecordManager _recman;
    /**
     * Stays -1 until parseCommand recognises a command; main only dispatches when parseCommand
     * returned true, so a command is always set by then.
     */
    private int _cmd = -1;
    private static final int CMD_EXPORT = 0;
    private static final int CMD_IMPORT = 1;
    private static final int CMD_GET    = 2;
    private static final int CMD_PUT    = 3;
    private static final int CMD_DELETE = 4;
    
    public static void main(String[] args) {
        JDBMDBCLI reader = new JDBMDBCLI();
        if (!reader.parseCommand(args)) {
            return;
        }
        ServerConfig.init(reader._configFileName);
        ServerConfig config = ServerConfig.getServerConfig();
        if (null == reader._dbFileName) {
            // The base name comes from iim_server.redirect.db.users if set, otherwise it is
            // <iim_server.db_path or instancevardir/db>/redirect. For example, with only
            // iim.instancevardir=/var/im set, the base name is /var/im/db/redirect and openDB
            // checks for /var/im/db/redirect.db.
            String defDBDir = config.getSetting("iim_server.db_path",
            config.getSetting("iim.instancevardir",".") + File.separator + "db");
            reader._dbFileName = config.getSetting(DB_USERS_FILE,
            defDBDir + File.separator + DEF_DB_USERS);
        }
        try {
            switch (reader._cmd) {
                case CMD_EXPORT:
                    reader.writeOut();
                    break;
                case CMD_IMPORT: {
                    // Import streams the -f file through insert, so it accepts the same line
                    // forms, including one-field lines that delete a user.
                    LineNumberReader lr1 = new LineNumberReader(new FileReader(reader._dataFileName));
                    try {
                        reader.insert(lr1);
                    } finally {
                        lr1.close();
                    }
                    break;
                }
                case CMD_GET:
                    reader.lookup(reader._uid);
                    break;
                case CMD_PUT: {
                    // A put is expressed as a one-line import "uid partition", which reuses
                    // insert's parsing and its creation of an empty store.
                    LineNumberReader lr2 = new LineNumberReader(new StringReader(reader._uid + 
                    " " + 
                    reader._partitionID+"\n"));
                    reader.insert(lr2);
                    break;
                }
                case CMD_DELETE:
                    reader.remove(reader._uid);
                    break;
                default:
                    assert(false) : "Invalid case";
                    break;
            }
        } catch (Exception e) {
            System.out.println("Error occurred : " + e.getMessage());
        }
    }
    
    /**
     * Selects the command from the first argument, ignoring case, then parses the remaining
     * options and checks the ones that command needs; -c is required by every command. It returns
     * false after printing the reason, and main then does nothing.
     */
    public boolean parseCommand(String args[]) {
        int length = args.length;
        boolean ret = true;
        if (length < 1) {
            System.out.println("Insufficient number of arguments");
            ret = false;
        } else if ("export".equalsIgnoreCase(args[0])) {
            _cmd = CMD_EXPORT;
            ret = parseArgs(args, 1);
            if (ret && null == _dataFileName) {
                // Export writes to redirect.dat, relative to the working directory, when no -f is
                // given.
                _dataFileName = OUTPUT_FILE_DEFAULT;
            }
        } else if ("import".equalsIgnoreCase(args[0])) {
            _cmd = CMD_IMPORT;
            ret = parseArgs(args, 1);
            if (ret && null == _dataFileName) {
                System.out.println("-f datafile required");
                ret = false;
            }
        } else if ("get".equalsIgnoreCase(args[0])) {
            _cmd = CMD_GET;
            ret = parseArgs(args, 1);
            if (ret && null == _uid) {
                System.out.println("-u uid required");
                ret = false;
            }
        } else if ("put".equalsIgnoreCase(args[0])) {
            _cmd = CMD_PUT;
            ret = parseArgs(args, 1);
            if (ret) {
                if (null == _uid) {
                    System.out.println("-u uid required");
                    ret = false;
                }
                if (ret) {
                    // The partition must parse as an int of 0 or more; text like abc leaves it at
                    // -1 and -2 makes it negative, and either way the command is refused.
                    _partitionID = -1;
                    if (_partition != null) {
                        try {
                            _partitionID = Integer.parseInt(_partition);
                        } catch ( NumberFormatException  n) {
                        }
                    }
                    if (_partitionID < 0) {
                        System.out.println("-p partitionID positive Integer required ");
                        ret = false;
                    }
                }
            }
        } else if ("delete".equalsIgnoreCase(args[0])) {
            _cmd = CMD_DELETE;
            ret = parseArgs(args, 1);
            if (ret && null == _uid) {
                System.out.println("-u uid required");
                ret = false;
            }
        } else {
            System.out.println("Invalid command");
            ret = false;
        }
        if (ret && null == _configFileName) {
            System.out.println("-c configfile required");
            ret = false;
        }
        return ret;
    }
    
    /**
     * Options may appear in any order from index on. -c, -f, -u, -p and -d consume the next
     * argument, -h sets a flag and -v is accepted and ignored. A value option at the end of the
     * array, or any unknown token, returns false without a message.
     */
    public boolean parseArgs(String args[], int index) {
        int i = index;
        for (; i < args.length; i++) {
            if ("-c".equals(args[i])) {
                if (args.length <= (i+1)) {
                    return false;
                }
                i++;
                _configFileName = args[i];
            } else if ("-f".equals(args[i])) {
                if (args.length <= (i+1)) {
                    return false;
                }
                i++;
                _dataFileName = args[i];
            }  else if ("-h".equals(args[i])) {
                _printHost = true;
            } else if ("-u".equals(args[i])) {
                if (args.length <= (i+1)) {
                    return false;
                }
                i++;
                _uid = args[i];
            } else if ("-p".equals(args[i])) {
                if (args.length <= (i+1)) {
                    return false;
                }
                i++;
                _partition = args[i];
            }  else if ("-d".equals(args[i])) {
                if (args.length <= (i+1)) {
                    return false;
                }
                i++;
                _dbFileName = args[i];
            }  else if ("-v".equals(args[i])) {
            } else {
                return false;
            }
        }
        return true;
    }
    
    public void writeOut()  throws Exception {
        HTree userLookup = openDB();
        RedirectHostPartitionMapper mapper = null;
        if (_printHost) {
            mapper = new RedirectHostPartitionMapper();
        }
        // Keys are walked with a JDBM FastIterator whose next returns null after the last key;
        // that ends the loop through return, so the finally block still flushes, closes and
        // commits.
        FastIterator e = userLookup.keys();
        BufferedWriter bw = null;
        try {
            FileWriter fw = new FileWriter(_dataFileName);
            bw = new BufferedWriter(fw);
            boolean done = false;
            while (!done) {
                Object uid = e.next();
                if (null == uid) {
                    return;
                }
                Integer partition = (Integer)userLookup.get(uid);
                if (mapper == null) {
                    // One line per user, with uid and partition separated by a space, e.g. alice
                    // 3; without -h this is the two-field form insert reads back, and with -h the
                    // mapped host is appended as a third field.
                    bw.write(uid+" " + partition +"\n");
                } else {
                    bw.write(uid+" " + partition +" "+mapper.getHost(partition)+"\n");
                }
            }
        } catch (IterationException iEx) {
        } finally {
            if (null != bw) {
                bw.flush();
                bw.close();
            }
            closeDB();
        }
    }
    
    /**
     * Prints the uid and partition, plus the mapped host with -h, or the uid followed by Not found
     * when there is no entry.
     */
    private void lookup(String uid) throws Exception {
        HTree userLookup = openDB();
        Integer partition = (Integer)userLookup.get(uid);
        if (null != partition) {
            if (_printHost) {
                RedirectHostPartitionMapper mapper = new RedirectHostPartitionMapper();
                System.out.println(uid+" "+ partition + " "+mapper.getHost(partition));
            } else {
                System.out.println(uid+" "+ partition);
            }
        } else {
            System.out.println(uid+" Not found");
        }
        closeDB();
    }
    
        /**
         * Reads lines until end of input and splits each on single spaces. Two fields put uid
         * mapped to an Integer partition (e.g. bob 7 stores bob -> 7), one field removes that uid,
         * and any other count is printed and skipped. A non-numeric second field throws
         * NumberFormatException out of the loop.
         */
        private void insert(LineNumberReader lr) throws IOException {
        String name = _dbFileName + ".db";
        File f = new File(name);
        if ( !f.exists()) {
            // The store file is the base name plus .db, the same name openDB checks, so a first
            // import or put creates it here.
            createEmptyDB(_dbFileName);
        }
        HTree userLookup = openDB();
        String data = null;
        String[] split = null; 
        while ( (data = lr.readLine()) != null) {
            split = data.split(" ");
            if (split.length == 2) {
                 userLookup.put(split[0], Integer.valueOf(split[1]));
            } else if (split.length ==1) {
                userLookup.remove(split[0]);
            } else 
                System.out.println("Ignoring " + data);
        }
        closeDB();
    } 
    
    private void remove(String uid) throws IOException {
        HTree userLookup = openDB();
        userLookup.remove(uid);
        closeDB();
    }
    
    /**
     * Transactions are disabled and autoCommit is off, so changes are written when commit is
     * called; closeDB and createEmptyDB both commit before closing. size is the JDBM cache size,
     * and every caller passes 100.
     */
    private RecordManager createRecordManager(String dbName, int size) throws IOException {
            Properties props = new Properties() ;
            props.setProperty("jdbm.disableTransactions","true");
            props.setProperty("jdbm.autoCommit","false");
            props.setProperty("jdbm.threadSafe","true");
            props.setProperty("jdbm.cache.type", "normal");
            props.setProperty("jdbm.cache.size", ""+size);
            Provider provider = new Provider();
            return provider.createRecordManager(dbName, props);
    }
    
    private void createEmptyDB(String dbName) throws IOException {
        
        RecordManager recman = createRecordManager(dbName, 100);
        HTree userLookup = HTree.createInstance(recman);
        // Registers the new table's record id under redirect_table, the name openDB uses to load
        // it again.
        recman.setNamedObject("redirect_table", userLookup.getRecid());
        recman.commit();
        recman.close();
        
    }
    
    private HTree openDB() throws IOException {
        String name = _dbFileName + ".db";
        File f = new File(name);
        if ( !f.exists()) {
            throw new FileNotFoundException(_dbFileName +".db" + " does not exist");
        }
        
        // Kept in _recman so that closeDB can commit and close it; each openDB must be followed by
        // one closeDB before the next openDB.
        _recman = createRecordManager(_dbFileName, 100);
        return HTree.load(_recman, _recman.getNamedObject("redirect_table"));
    }
    
    private void closeDB() throws IOException {
        _recman.commit();
        _recman.close();
    }
    
}
