package com.sun.im.tools.redirect;

import com.meltatra.im.server.Log;
import com.meltatra.im.server.ServerConfig;
import java.util.PriorityQueue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jdbm.RecordManager;
import jdbm.helper.FastIterator;
import jdbm.helper.IterationException;
import jdbm.helper.MRU;
import jdbm.htree.HTree;
import jdbm.recman.CacheRecordManager;
import jdbm.recman.Provider;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The RedirectTableGenerator class builds the final table
 * used for resolving which jids reside in which server. It accepts
 * two optional parameters:
 * <pre><code>
 * java com.sun.im.tools.redirect.RedirectTableGenerator 
 *      -c config.properties
 *      -d target_table_name
 * </code></pre>
 * If target table is not specified, it is taken from the
 * iim_server.redirect.db.users setting, defaulting to
 * {db_path}/redirect.new
 *
 * The first step in the processing is building a table of all users
 * and their corresponding rosters.
 *
 * The second step is forming the networks. 
 * Networks are a set of jids such that for any jid
 * in the set each jids's roster is included in that set. In summary,
 * the union of all rosters in a set is equal to that set.
 *
 * The networks formed are stored in persistent store, in this tool we use
 * <a href="http://jdbm.sourceforge.net">JDBM</a>.
 *
 * The third step is the notion of partitions.
 * Networks larger than the partition size are split, and the networks
 * are then bin packed into partitions of that size. A partition may
 * contain many networks. Each jid is finally mapped to the id of the
 * partition holding its network.
 */
public class RedirectTableGenerator {

    /**
     * User Table to facilitate creation of networks
     */
    private Hash _usersTable = null;

    /**
     * Maps each network id to the list of network ids merged with it,
     * and later to the hash holding the users of that network
     */
    private Hashtable _networks = null;

    /**
     * This a temporary DB on disk to cache the networks formed
     */ 
    private static RecordManager _networksTableRecMan = null;

    /**
     * Roster Provider
     */
    private RosterProvider _provider = null;
    
    
    /**
     * Scratch list used in repetative code
     */
    private ArrayList _scratchList = new ArrayList();

    /**
     * Instance var directory
     */
    private String _instanceVarDir = null;

    /**
     * Database directory
     */
    private String _dbDir = null;

    /**
     * Network id
     */
    private int networkID = 0;
    
    /**
     * Property naming the user properties store, and its supported values.
     */
    private static final String PROPSTORE = "iim.userprops.store";
    private static final String PROPSTORE_FILE = "file";
    private static final String PROPSTORE_LDAP = "ldap";
    
    /**
     * Number of jids to support per server machine.
     */
    private static final String PARTITIONSIZE = 
        "iim_server.redirect.db.partitionsize";
    private static final int PARTITIONSIZE_DEFAULT = 5000;
    private static final String SERVER_DOMAIN_NAME = "iim_server.domainname";    
    
    /**
     * InstanceVarDir attribute for the server. See
     * {@link com.meltatra.im.server.ServerConfig ServerConfig}.
     */
    static final String INSTANCEVARDIR = "iim.instancevardir";
    
    /**
     * Server wide database root.
     * The redirect subsystem uses this location as well.
     */
    static final String DBDIR = "iim_server.db_path";

    /**
     * Directory used as scratch area, this directory is located under the
     * database directory.
     */
    private static final String TMPDIR = "tmp";

    /**
     * Filename of the 'users' db (without the file extension).
     * The users db is stored in the tmp dir.
     */
    private static final String USERS_DB_NAME = "users";
    
    /**
     * Filename of the 'networks' db (without the file extension).
     * The networks db is stored in the tmp dir.
     */
    private static final String NETWORKS_DB_NAME = "networks";
    
    /**
     * Filename of the redirect data.
     */
    private static final String REDIRECT_DB_NEW_NAME = "redirect.new";
    
    /**
     * Filename of the redirect data.
     */
    static final String REDIRECT_DB_NAME = "redirect";
    
    /**
     * Database file extension.
     */
    static final String DB_EXT = ".db";
    
    /**
     * Logging file extension
     */
    private static final String DB_LOG_EXT = ".lg";
    
    /**
     * Key for the naming lookup table.
     */
    static final String NAME_LOOKUP_TABLE = "redirect_table";
    
    private static final String ROSTER_PROVIDER = 
	"iim_server.redirect.db.RosterProvider";
    
    /**
     * db name for storing key-values pairs.
     */
    private static final String DB_KEY = 
	"iim_server.redirect.db.users";
        
    // DOM document factory
    private static DocumentBuilderFactory _domFactory;

    private static DocumentBuilder _builder = null;

    /**
     * Redirect User DB
     */
    private static File newRedirectDb = null;
    
    static {
        // Init the document factory
        _domFactory = DocumentBuilderFactory.newInstance();
        _domFactory.setValidating(false);
        _domFactory.setNamespaceAware(false);
        _domFactory.setIgnoringElementContentWhitespace(true);
        _domFactory.setIgnoringComments(true);
        // Special case: coalesce all attached CDATA nodes into a single
        // text node.
        _domFactory.setCoalescing(true);
        // Do not resolve external entities or load external DTDs
        try {
            // If a feature is unsupported, the exception is swallowed and any later setFeature
            // calls in this block are skipped.
            _domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            _domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            _domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
        }
    }
  
    /**
     * Creates a new instance of RedirectTableGenerator
     */
    public RedirectTableGenerator(RosterProvider provider)
        throws IOException {
        _provider = provider;
        _instanceVarDir = ServerConfig.getServerConfig().
            getConfigValue(INSTANCEVARDIR, ".");
        _dbDir = ServerConfig.getServerConfig().
            getConfigValue(DBDIR, _instanceVarDir + File.separator + "db");
        // newRedirectDb is static, so a -d value set by initArgs before construction takes
        // precedence over the config. With no settings, instancevardir "." gives db_path "./db"
        // and the target "./db/redirect.new".
        if(null == newRedirectDb) {
            String defDb = 
            ServerConfig.getServerConfig().
            getConfigValue(DB_KEY,  
            _dbDir + File.separator + REDIRECT_DB_NEW_NAME);
            newRedirectDb = new File(defDb);
        }
    }

    /**
     * Creates and configures the record manager, disabling transactions,
     * auto commit and using a normal cache mode. The cache size is configured
     * with the passed value.
     */
    private RecordManager createRecordManager(String dbName, int size)
    throws IOException {
        // With transactions disabled and auto commit off, the callers commit explicitly before
        // reading back or closing.
        Properties props = new Properties();
        props.setProperty("jdbm.disableTransactions", "true");
        props.setProperty("jdbm.autoCommit", "false");
        props.setProperty("jdbm.threadSafe", "true");
        props.setProperty("jdbm.cache.type", "normal");
        props.setProperty("jdbm.cache.size", "" + size);
        Provider provider = new Provider();
        return provider.createRecordManager(dbName, props);
    }

    /**
     * Creates a fresh record manager in the target directory, deleting
     * any existing db and log files first.
     */
    private RecordManager createRecMan(String targetDir, String dbName, int size)
    throws IOException {
        File file = new File(targetDir);
        file.mkdirs();
        // delete existing log file
        file = new File(targetDir, dbName + DB_LOG_EXT);
        // Existing files are removed first so each run starts from an empty store rather than
        // reopening old records.
        if (file.exists()) {
	    file.delete();
	}
        // delete existing db file        
        file = new File(targetDir, dbName + DB_EXT);
        if (file.exists()) {
	    file.delete();
	}
        
        // Here file is the .db file. If it survived deletion, creation is refused with an
        // IOException.
        if (!file.exists()) {
            return createRecordManager(targetDir + File.separator + dbName, size);
        }else {
            Log.error("Unable to delete" +  file);
	    throw new IOException("Unable to delete" +  file);
	}
        
    }

    /**
     * Returns user
     */
    private NetworkUser getUser(String jid) throws IOException {
        return (NetworkUser) _usersTable.get(jid);
    }
    
    /**
     * Creates user
     */
    private NetworkUser createUser(String jid, String[] roster) 
    throws IOException {
        NetworkUser user = new NetworkUser(jid, roster);
        _usersTable.put(jid, user);    
        return user;
    }
    
    /**
     * Updates user
     */
    private void updateUser(NetworkUser user) 
    throws IOException {
        _usersTable.put(user.getJID(), user);    
    }    
    
    /**
     * Returns an array of networks 
     */
    ArrayList formNetworks() throws IOException {

        RecordManager recman = createRecMan(_dbDir + 
            File.separator + TMPDIR, USERS_DB_NAME, 
            100); 
        
        _usersTable = new Hash(HTree.createInstance(recman));
        _networks = new Hashtable();
        Enumeration e = _provider.userRosters();
        int rosters = 0;
        while(e.hasMoreElements()) {
            UserRoster roster = (UserRoster) e.nextElement();
            rosters++;
            // A user may already exist because an earlier roster named it. It was created then
            // without a roster, which is filled in here.
            NetworkUser usr = getUser(roster.getJID());
            if (usr == null) {
                usr = createUser(roster.getJID(), roster.getRoster());
            } else {
                usr.setRoster(roster.getRoster());
                updateUser(usr);
            }
            addUserToNetwork(usr);

        }
        // Committed before createNetworks iterates the users table.
        recman.commit();
        assert assertValidityOfMaps();
        Log.debug("Total no. of rosters " + rosters);
        ArrayList tmp = createNetworks();
        // Closed only after createNetworks has copied every user into a network hash.
        recman.close();
        Log.debug("Total no. of networks formed " +  tmp.size());
        for (int i=0; i<tmp.size(); i++) {
            Log.debug("Size of network : "  + (i+1) + " is "
                + ((Hash)tmp.get(i)).size());
        }
        return tmp;
    }

    private void print(Hash hash) throws IOException {
        FastIterator iter = hash.values(); 
        Object obj = null;
        boolean done = false;  
        try {
            while (!done) {
                obj = iter.next();
                // FastIterator signals the end of the values with null.
                if (null == obj) break;
                System.out.print(((NetworkUser)obj).getJID() + ',');
            }
        } catch (IterationException iEx) {}
        System.out.println();
    
    }

    private ArrayList createNetworks() throws IOException {     
        RecordManager recman = 
           createRecMan(_dbDir + File.separator + TMPDIR, 
                NETWORKS_DB_NAME, 5000);

	// Create all the subtable for the HTree
        int networkCount = _networks.size();
        Object obj = null;
        // Relies on every id from 1 to the table size being a key. The first id of a merged group
        // maps every id in its list to one shared Hash, so the later ids of that group are no
        // longer ArrayLists and are skipped; each group gets exactly one Hash.
        for (int i =1; i<=networkCount; i++) {
            obj = _networks.get(new Integer(i));
            if (obj instanceof ArrayList) {
                Hash tmp = null;

                ArrayList idsList = (ArrayList) obj;
                // Each network hash shares the networks record manager through its own MRU cache
                // of 1000 entries.
                tmp = new Hash(HTree.createInstance(
                    new CacheRecordManager(recman, new MRU(1000)))); 
                
		// Populates the _networks table with the hashtables
                int size = idsList.size();
                for (int j=0; j <size; j++) {
                    _networks.put(idsList.get(j), tmp);
                }
            }
        }
        
	// populates the hashtables with the entries from _usersTable
        FastIterator iter = _usersTable.values();
        Object obj1 = null;
        int uniqueJIDs = 0;
        try {
            boolean done = false;  
            while (!done) {
                obj1 = iter.next();
                if (null == obj1) break;
                uniqueJIDs++;
                NetworkUser user = (NetworkUser)obj1;
                
                // The stored id may be an older id of a merged group; the mapping still leads to
                // that group's Hash.
                Hash tmp = (Hash) _networks.get(new Integer(user.getNetworkID()));
                tmp.put(user.getJID(), user);
            }
        } catch (IterationException iEx) {}

        Log.debug("Total no. Unique JID's " +  uniqueJIDs);
        recman.commit();
        _networksTableRecMan = recman;

        // collect the hashtables
        ArrayList list = new ArrayList();
        // Several ids map to the same Hash, so duplicates are dropped. Hash does not override
        // equals, so contains compares by identity.
        Iterator itr = _networks.values().iterator();
        while(itr.hasNext()) {
            obj = itr.next();
            if (!list.contains(obj))
                list.add(obj);
        }
        
        // verify that the networks are closed over their rosters
        for (int i=0; i<list.size(); i++) {
            Hash hash = (Hash)list.get(i);
            assert assertValidityOfNetworks(hash);
            assert hash.size() == hash.getCalculatedSize();
        }
        return list;
    }

    /**
     * Creates a new hash backed by the networks record manager, or
     * returns null if that record manager does not exist yet
     */
    static Hash createNetworksHash() throws IOException {
        // Returns null until createNetworks has created the networks record manager.
        if (_networksTableRecMan != null) {
            return new Hash(HTree.createInstance(
            new CacheRecordManager(_networksTableRecMan,
            new MRU(100))));
        }
        return null;
    }
    
    private boolean assertValidityOfMaps() {
        Object obj = null;
        int networkCount = _networks.size();

        for (int i =1; i<=networkCount; i++) {
            obj = _networks.get(new Integer(i));
            ArrayList idsList = (ArrayList) obj;
            int size = idsList.size();
            for (int j=0; j <size; j++) {
                // Each id in a list must map back to that very list object, not to an equal copy.
                if (_networks.get(idsList.get(j)) != idsList)
                    return false;
            }
        }
        return true;    
    }
    
    private boolean assertValidityOfNetworks(Hash hash) 
        throws IOException {
        FastIterator iter = hash.values(); 
        boolean done = false;  
        NetworkUser user =  null;
        while (!done) {
            user = (NetworkUser) iter.next();
            if (null == user) break;
            String[] roster = user.getRoster();
            if (roster == null)
                continue;
            for (int i =0; i< roster.length; i++) {
                if (hash.get(roster[i]) == null)
                    return false;
            }
        }
        return true;
    }
    
    /**
     * Merges the user and its roster into one network. The network ids already held by the user or
     * by known roster members are collected: none means a new network, one means that network is
     * reused, and several are merged into the first. Stored ids are not rewritten on a merge, so a
     * user may keep an older id that _networks maps to the shared list.
     */
    private void addUserToNetwork(NetworkUser usr) 
        throws IOException {
    
        String[] roster = usr.getRoster();
        _scratchList.clear();

        // Add the user network id to the list 
        int id = usr.getNetworkID();
        // An id of 0 means the user has not been placed in any network yet.
        if (id != 0) {
            _scratchList.add(new Integer(id));
        }

        // Add the user roster ids to the list
        if (roster != null) {      
            for (int i=0; i<roster.length; i++) {
                NetworkUser user;
                if ((user=getUser(roster[i])) != null) {
                    if(((id=user.getNetworkID()) != 0) && 
                                !_scratchList.contains(new Integer(id))) {
                        _scratchList.add(new Integer(id));
                    }
                }
            }
        }
        
        int size = _scratchList.size();
        Hashtable dest = null;
        if (size == 0) {
            // New Network is required
            id = ++networkID;
            // Pre-increment starts ids at 1, so 0 stays free to mean "no network". Ids stay
            // consecutive, which the loops from 1 to the table size depend on.
            ArrayList idsList = new ArrayList();
            Integer idObj = new Integer(id);
            idsList.add(idObj);
            _networks.put(idObj, idsList);            
        } else if (size == 1) { 
            id = ((Integer) _scratchList.get(0)).intValue();
        } else {
            // Every id of every other collected list is added to the first list and remapped to
            // that same list object, so merged ids share one list by identity. For example,
            // collecting ids 2 and 5 leaves both 2 and 5 mapped to the list [2, 5].
            Integer idObj = (Integer) _scratchList.get(0);
            ArrayList idsList = (ArrayList)_networks.get(idObj);
            id = idObj.intValue();
            for (int i=1; i < size; i++) {
                idObj = (Integer) _scratchList.get(i);
                ArrayList temp = (ArrayList) _networks.get(idObj);
                
                // merge the ids of temp into idsList and remap them to idsList
                for (int j=0; j< temp.size(); j++) {
                    if (!idsList.contains(temp.get(j)))
                        idsList.add(temp.get(j));
                    _networks.put(temp.get(j), idsList);
                }
            }
        }

        // Roster members get the resolved id too. Jids first seen here are created with no roster
        // until their own roster arrives.
        addRosterToNetwork(id, roster);
        usr.setNetworkID(id);
        updateUser(usr);    
    }

    private void addRosterToNetwork(int networkID, String[] users) 
    throws IOException {
        if (users == null) {
            return;
        }
        for (int i=0; i< users.length; i++) {
            NetworkUser user = getUser(users[i]);
            if (user == null) {
                user = createUser(users[i], null);
            }
            user.setNetworkID(networkID);    
            updateUser(user);
        }
    }

    
    /** 
     * Inits program with arguments.
     */
    private static void initArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            // A flag without a following value only prints usage; parsing continues and the
            // default applies.
            if (args[i].equals("-c")) {
                if (i + 1 < args.length) {
                    ServerConfig.init(args[++i]);
                } else {
                    System.out.println("Usage : -c <config file>");                
                }
            } else if(args[i].equals("-d")) {
               if (i + 1 < args.length) {
                   newRedirectDb = new File(args[++i]).getAbsoluteFile();
               } else {
                   System.out.println("Usage : -d <database>");                
               } 
            }
        }
    }
    
    private static RosterProvider getRosterProvider() {
	
	String propStore = ServerConfig.getServerConfig().getConfigValue(
	    PROPSTORE, PROPSTORE_FILE);
	RosterProvider provider = null;
	
	// Matching is case-insensitive; any other value falls back to the file provider with a
	// warning.
	if (PROPSTORE_FILE.equalsIgnoreCase(propStore)) {
	    // Use file as the userprops db.
	    provider = new FileRosterProvider();
	} else if (PROPSTORE_LDAP.equalsIgnoreCase(propStore)) {
	    // Use LDAP as the userprops db.
	    provider = new LDAPRosterProvider();
	}
	
	else {
	    Log.warning("Using default RosterProvider");
	    provider = new FileRosterProvider();
	}
	Log.debug("Using " + provider);
	return provider;
    }

    private static int getPartitionSize() {
        String size = 
            ServerConfig.getServerConfig()
	    .getConfigValue(PARTITIONSIZE);
        
        // A missing setting keeps the default of 5000; an unparsable one is logged and also keeps
        // 5000.
        int partitionSize = PARTITIONSIZE_DEFAULT;
        if(size != null) {
            try {
                partitionSize = Integer.parseInt(size);        
            } catch (NumberFormatException e) {
                Log.warning("Illeagl value for " + PARTITIONSIZE);
            }
        }
        Log.debug("Using partition size : " +  partitionSize);
        return partitionSize;
    }
    
    
    /** 
     * main method
     */
    public static void main( String[] args) throws Exception {
        // Arguments are processed first so a -c config is loaded before the constructor and the
        // provider read settings.
        initArgs(args);
        Log.init("genredirect"); 

        RedirectTableGenerator rtg = 
            new RedirectTableGenerator(getRosterProvider());
        Log.debug("Starting network formation");
        ArrayList networkList = rtg.formNetworks(); 
        Log.debug("Ending network formation"); 

        Log.debug("Starting partitioning");
        int count = networkList.size();
        int partitionSize = getPartitionSize();
        ArrayList list = new ArrayList();
        for (int i=0; i<count; i++) {
            Hash temp = (Hash) networkList.get(i);
            // Each original network and any parts split from it are gathered in list for cost
            // logging. The annealer moves users out of temp into the returned part, and splitting
            // repeats until temp fits in a partition. Only the first count entries are visited, so
            // appended parts are not split again here.
            list.add(temp);
            // Partition the network till the partition size is small than 
            // the maximum capacity of the physical server.
            while (temp.size() > partitionSize) {
                Log.debug("size before partioning " + temp.size());
                Hash part = NetworkPartitioner.simulatedAnnealer
                    (temp, partitionSize); 
                // Appended parts get their networkList index as their Network id for bin packing
                // and for the lookup in writeRedirect.
                networkList.add(part);
                list.add(part);
                /**
                 * This a temporary DB on disk to cache the partitions 
                 * formed
                 */ 
                _networksTableRecMan.commit();
                Log.debug("size after partioning " + temp.size());
                Log.debug("New partition size  " + part.size());
            }
            if (list.size()>1) {
                calculateOuLinkCost(list);
            }
            list.clear();
        }
	
        Log.debug("Total no. of networks after partitioning : " + 
	    networkList.size());
	
        Log.debug("Ending partitioning");

        Log.debug("Starting Bin Packing");
        count = networkList.size();
        Network[] nws = new Network[count];
        for (int i=0; i<count;i++) {
            // The id is the index into networkList; writeRedirect uses it to fetch the users back.
            nws[i] = new Network(i, ((Hash)networkList.get(i)).size());
        }
        
        Partition[] partitions = binPackNetworks(nws, partitionSize);
        Log.debug("Ending Bin Packing");
	
        rtg.writeRedirect(partitions, networkList);
        
        _networksTableRecMan.close();
        
        // Removes the scratch dbs
        rtg.cleanupDBs();
    }

    private void cleanupDBs() {

       Log.debug("Cleaning up dbs in scratch area"); 
       // Only the scratch stores and the redirect db's log file are removed; the redirect db
       // itself is kept.
       String scratch = _dbDir + File.separator + TMPDIR + File.separator;

       // data file 
       File f = new File(scratch + USERS_DB_NAME + DB_EXT);
       f.delete();

       // log file
       f = new File(scratch + USERS_DB_NAME + DB_LOG_EXT);
       f.delete();

       // data file
       f = new File(scratch + NETWORKS_DB_NAME + DB_EXT);
       f.delete();

       // log file
       f = new File(scratch + NETWORKS_DB_NAME + DB_LOG_EXT);
       f.delete();
       
       //log file
       f = new File(newRedirectDb.getAbsolutePath() + DB_LOG_EXT);
       f.delete();
    }    
    
    /**
     * Creates a redirect table in the given dbName.
     */
    private void writeRedirect(Partition[] partitions, ArrayList networkList) 
    throws IOException {
        String dbName = newRedirectDb.getAbsolutePath();
        RecordManager recman = createRecMan(newRedirectDb.getParent(), 
		       newRedirectDb.getName(), 1000);
        
        Hash hash = new Hash(HTree.createInstance(recman));
        Log.debug("Writing to " + dbName);
        // The HTree's record id is stored under NAME_LOOKUP_TABLE so readers of the redirect db
        // can find the table by name.
        recman.setNamedObject(NAME_LOOKUP_TABLE, hash.getRecid());

        Integer partitonID = null;
        for (int i=0; i<partitions.length; i++) {
            partitonID = new Integer(i);
            Network[] pnws = partitions[i].getNetworks();
            for(int j=0; j<pnws.length; j++) {
                // Network ids are indices into networkList, assigned when nws was built in main.
                Object obj = networkList.get(pnws[j].getNetworkID());
                Hash tmp = (Hash)obj;
                
		FastIterator iter = tmp.values(); 
                boolean done = false;  
                NetworkUser user =  null;
                while (!done) {
                    user = (NetworkUser) iter.next();
                    if (null == user) break;
                    // Every jid maps to the partition's array index, starting at 0.
                    hash.put(user.getJID(), partitonID);
                }
            }
        }
	
        recman.commit();
        recman.close();
        Log.notice("NO OF PARTITIONS FORMED "+partitions.length);
        Log.debug("Write to " + dbName + " Completed");
    }

   /**
    * Logs the consolidated link cost of each network in the list
    * against the other networks in the list
    */
    private static void calculateOuLinkCost(ArrayList list)
        throws IOException { 
        // The matrix is symmetric with a zero diagonal. Each logged row sum is that network's
        // total cost against the others in the list.
        int size = list.size();
        int [][] costs = new int[size][size];
        for (int i=0; i<size; i++) {
            for (int j=i+1; j<size; j++) {
                costs[i][j] = NetworkPartitioner.calculateCost((Hash)list.get(i),
                (Hash)list.get(j));
                costs[j][i] = costs[i][j];
            }
        }

        int cost = 0;
        for (int i=0; i<size; i++) {
            for (int j=0; j<size; j++) {
                cost += costs[i][j];
            }
            Log.debug("Consolidated cost of network " + cost);
            cost = 0;
        }
    }
    
    /***************************************************************************
    ********************************* DOM methods ******************************
    **************************************************************************/
        
    public static String[] parseRoster(String xml)
        throws ParserConfigurationException,
               SAXException,
               IOException
    {
        // The builder is created once and reused for every call.
        if (_builder == null) {
            _builder = _domFactory.newDocumentBuilder();
        }
        StringReader strReader = new StringReader(xml);
        InputSource inputSrc = new InputSource(strReader);
        Document doc = _builder.parse(inputSrc);
    
        // Get the document's root XML node
        Element elem = doc.getDocumentElement();
        // Collects the jid attribute of every item element at any depth below the root; a roster
        // with no items yields an empty array.
        NodeList list = elem.getElementsByTagName("item");
        int listLength = list.getLength();
        String[] roster = new String[listLength];
        for (int k = 0; k < listLength; k++) {
            roster[k] = ((Element) list.item(k)).getAttribute("jid");
        }
        return roster;
    }

    /**
     * bin packing algorithm
     */
    static Partition[] binPackNetworks(Network[] networks, int partitionSize) {
        // Networks sort largest first, so large networks are placed while partitions still have
        // room.
        Arrays.sort(networks);
        PriorityQueue partitions = new PriorityQueue();
    
        int name = 0;
        // Partition names run "1", "2", and so on in creation order; they appear only in debug
        // output.
        partitions.offer(new Partition(new StringBuffer().append("").append(++name).toString(), partitionSize));
    
        for(int i=0; i<networks.length; i++) {
            // check if the network can fit 
            Partition part = (Partition)partitions.peek(); 
            // The head is the first partition as ordered by Partition.compareTo. When it cannot
            // take the network, a new partition is opened and the head stays queued. Otherwise the
            // head is removed before it is filled, so the queue orders it afresh when it is
            // offered back.
            if (part.getRemaining() < networks[i].getUsersCount()) {
                part = new Partition(new StringBuffer().append("").append(++name).toString(), partitionSize);
            }
            else {
                partitions.poll();
            }
    
            part.addNetwork(networks[i]);
            partitions.offer(part);
        }
        int count = partitions.size();
        Partition[] pts = new Partition[count];
        Log.debug((new StringBuilder()).append("No. of partitions formed ").append(count).toString());
        
        // Partitions leave the queue in its order. That array position, not the name, becomes the
        // partition id that writeRedirect stores.
        for (int i=0; i<count; i++) {
            Partition part = (Partition) partitions.poll();
            pts[i] = part;
        if(Log.dbgon()){
            String debugMsg = (new StringBuilder()).append("Partition : ")
                .append(part).append(" : Network : ").toString();
            Network[] nws = part.getNetworks();
            for (int j=0; j<nws.length; j++) {
                debugMsg = (new StringBuilder()).append(debugMsg).
                append(nws[j]).append(";").toString();
            }
            Log.debug(debugMsg);
        }
            
        }
        
        return pts;
    }

    /**
     * Looks up a server name from the configuration. If 
     * the value is not set use the local hostname for this machine.
     */
    public static String getServerDomainName() {
        String domainName = ServerConfig.getServerConfig().
            getSetting( SERVER_DOMAIN_NAME);
        
        // Falls back to the local hostname, and to "localhost" if that cannot be resolved.
        if (domainName == null) {
            // Use the local hostname.
            try {
                domainName = 
                    java.net.InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                domainName = "localhost";
            }
        }
        
        Log.debug("Server domain name " + domainName);

        return domainName;
    }    

    static class Hash {
 	private HTree delegate;
  	private int _size;
  
  	Hash(HTree htree) throws IOException {
  	    delegate = htree;
  	}

  	/**
  	 * Size grows only when a non-null value is stored under a key that had none; overwriting a key
  	 * leaves it unchanged. The running count avoids iterating the HTree, and getCalculatedSize
  	 * checks it.
  	 */
  	public void put(Object key, Object value) throws IOException {
    	    int temp =0;
    	    if (value != null && delegate.get(key) == null) {
      		temp = 1;
    	    }
    	    delegate.put(key, value);
    	    _size+=temp;
  	}

  	/**
  	 * Size shrinks only when the key was present, so removing an absent key leaves the count
  	 * unchanged.
  	 */
  	public void remove(Object key) throws IOException {
    	    int temp =0;
    	    if (delegate.get(key) != null) {
      		temp = -1;
    	    }
    	    delegate.remove(key);
    	    _size+=temp;
  	}
    
  	public Object get(Object key) throws IOException { 
    	    return delegate.get(key);
  	}
    
  	public synchronized FastIterator keys() throws IOException {
    	    return delegate.keys(); 
  	}
    
  	public synchronized FastIterator values() throws IOException {
    	    return delegate.values();
  	}

  	public long getRecid() {
    	    return delegate.getRecid();
  	}  

  	public int size() {
    	    return _size;
  	}    

  	public int getCalculatedSize() throws IOException {
            FastIterator iter = delegate.keys();

            int size = 0;
            boolean done = false;  
            try { 
            // FastIterator returns null once the keys are exhausted.
            while (!done && null != iter.next()) {
                size++;
            }
            } catch (IterationException iEx) {}
            return size;
  	}    
    }

    static class NetworkUserOutDegreeComparator implements Comparator {
        public int compare( Object o1, Object o2 ) {
            NetworkUser u1 = ( NetworkUser )o1;
            NetworkUser u2 = ( NetworkUser )o2;
            // Orders by out-degree minus in-degree, largest first. A user with 10 out and 2 in (8)
            // sorts ahead of one with 5 out and 1 in (4).
            return u2.getOutDegree() - u2.getInDegree()  
                 - (u1.getOutDegree() - u1.getInDegree());
        }
    } 

    public static class NetworkUserRosterComparator implements Comparator {
        public int compare( Object o1, Object o2 ) {
            NetworkUser u1 = ( NetworkUser )o1;
            NetworkUser u2 = ( NetworkUser )o2;
            // A user with no roster sorts before one with a roster; otherwise shorter rosters come
            // first.
            if (u1.getRoster() == null) {
                return (u2.getRoster() == null) ? 0 : -1;
            } else if (u2.getRoster() == null) {
                return 1;
            } else 
                return u1.getRoster().length - u2.getRoster().length;
        }
    }

    private static class Partition implements Comparable {
        private ArrayList _networks = new ArrayList();
        private int _capacity = 0;
        private String _name;
        
        public Partition (String name, int capacity) {
            _capacity = capacity;
            _name = name;
        }
        
        /**
         * A network larger than the remaining capacity is refused. The remaining room is
         * recomputed on every call by summing member counts.
         */
        public boolean addNetwork(Network network) {
            if (getRemaining() >= network.getUsersCount()) {
                return _networks.add(network);
            } else {
                return false;
            }
        }
        
        public int getRemaining() {
            return _capacity - getOccupancy();
        }

        private int getOccupancy() {
            int occupancy = 0;
            int count = _networks.size();
            for (int i=0; i<count; i++) {
                Network network = (Network) _networks.get(i);
                occupancy += network.getUsersCount(); 
            }
            return occupancy;
        }
        
        /**
         * The partition with more remaining room sorts first. For example, comparing one with 300
         * remaining against one with 1000 gives 1000 - 300 = 700, so the 1000 one sorts ahead.
         */
        public int compareTo(Object o) {
            if (o == null) {
                throw new NullPointerException();
            }
            Partition other = (Partition)o;
            return other.getRemaining() - getRemaining();
        }
        
        public Network[] getNetworks() {
            return (Network[]) 
                _networks.toArray(new Network[_networks.size()]);
        }
        
        public String toString() {
            return (new StringBuilder()).append("PartitionName ").append(
            _name).append(" Remaining ").append(getRemaining()).toString();
        }
    }

    static class Network implements Comparable {
        private int _networkID = 0;
        private int _usersCount = 0;
        
        public Network (int networkID, int usersCount) {
            _networkID = networkID;
            _usersCount = usersCount;
        }
        
        public int getUsersCount() {
            return _usersCount;
        }
        
        public int getNetworkID() {
            return _networkID;
        }
        
        /**
         * Reversed so that an ascending sort puts larger networks first. Comparing a count of 40
         * against 900 gives 900 - 40 = 860, placing 900 ahead.
         */
        public int compareTo(Object o) {
            if (o == null) {
                throw new NullPointerException();
            }
            Network other = (Network)o;
            return other._usersCount - _usersCount;
        }
        
        public String toString() {
            return (new StringBuilder()).append("NetworkID ").append(
            _networkID).append(" Count ").append(_usersCount).toString();
        }
    }
}
