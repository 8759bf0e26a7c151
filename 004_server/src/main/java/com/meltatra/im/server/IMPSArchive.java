package com.meltatra.im.server;

import com.meltatra.am.util.SystemProperties;
import com.sun.im.provider.AccessControlItem;
import com.sun.im.provider.AccessControlList;
import com.sun.im.provider.ArchiveProvider;
import com.sun.im.provider.NewsArchiveProvider;
import com.sun.im.provider.PollArchiveProvider;
import com.sun.im.provider.RealmException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Poll;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.ReadOnlyMessagePart;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.HtmlUtility;
import com.sun.im.service.util.StringUtility;
import com.sun.portal.search.soif.SOIF;
import com.sun.portal.search.soif.SOIFInputStream;
import com.sun.portal.search.soif.SOIFOutputStream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Archives Messages and Conferences to the RD Server
 *
 */
public class IMPSArchive
    extends ArchiveProvider
    implements PollArchiveProvider, NewsArchiveProvider {



    /**
     * Format used for displaying time like 18:02:21.
     */
    private SimpleDateFormat _dateFormat = new SimpleDateFormat("HH:mm:ss");


    /**
     * Format used for displaying day like [2001/04/12].
     */
    private SimpleDateFormat _dayFormat = new SimpleDateFormat("[yyyy/MM/dd]");


    /**
     * String to use when substituting names.
     */
    private static final String NAME_SEPARATOR = ", ";

    /**
     * Unique key used to reference details of properties stored in the
     * configuration file or an LDAP directory.
     */
    private static final String PROVIDER_KEY = "impsarch";

    /**
     * Conference event that signifies that a user has joined at a newly
     * created conference.
     */
    private static final int JOIN = 1;

    /**
     * Conference event that signifies that an existing conference has
     * been closed.
     */
    private static final int CLOSE = 2;

    /**
     * Conference event that signifies that a user has left an existing
     * conference.
     */
    private static final int LEFT = 3;

    /**
     * Conference event that signifies that a new conference has been
     * opened.
     */
    private static final int OPEN = 4;

    /**
     * Conference event of type that signifies a new message for
     * an existing conference.
     */
    private static final int MESSAGE = 5;

    /**
     * Conference event that signifies that a user has logged in.
     */
    private static final int LOGIN = 6;

    /**
     * Conference event that signifies that a user has logged out.
     */
    private static final int LOGOUT = 7;


    /**
     * Property name in the portal search response that maps to the
     * description property.
     */
    private static String DESCRIPTION;
    /**
     * Property name in the portal search response that maps to the
     * full text property.
     */
    private static String FULLTEXT;

    /**
     * Property name in the portal search response that maps to the title
     * property.
     */
    private static String TITLE;


    /**
     * Property name in the portal search response that maps to the keywords
     * property.
     */
    private static String KEYWORDS;

    /**
     * Property name in the portal search response that maps to the readable
     * access control list property.
     */
    private static String READACL;

    /**
     * String containing semicolon separated list of admin's DN. These users
     * will get read permissions for all the messages and conferences
     */
    private static String ADMIN;

    /**
     * set this flag to true if you want to archive only the admin's data
     */
    public static boolean ADMIN_ONLY = false;

    /**
     * Property name in the portal search response that maps to the category
     * property.
     */
    private static String CLASSIFICATION;

    /**
     * Default category name used when no category is set for a type
     * of RD's.
     */
    public static String CATEGORYNAME = "";

    /**
     * Category name that identifies the group of RD's where alert data
     * is stored.
     */
    public static String ALERT_CATEGORYNAME;

    /**
     * Category name that identifies the group of RD's where chat data
     * is stored.
     */
    public static String CHAT_CATEGORYNAME;

    /**
     * Category name that identifies the group of RD's where conference
     * data is stored.
     */
    public static String CONFERENCE_CATEGORYNAME;

    /**
     * Category name that identifies the group of RD's where poll data
     * is stored.
     */
    public static String POLL_CATEGORYNAME;

    /**
     * Category name that identifies the group of RD's where news data
     * is stored.
     */
    public static String NEWS_CATEGORYNAME;

    /**
     * Interval time for periodic submission of RD's
     */
    public static long SUBMIT_TIMER;


    /**
     * time interval for consecutive conference events that will generate
     * a new RD
     */
    public static long QUIET_TIME;

    /**
     * maximum duration for a pending poll
     */
    public static long MAX_WAIT_TIME;

    /**
     * set this flag to true if you want to archive alerts
     */
    public static boolean ARCHIVE_ALERT = true;

    /**
     * set this flag to true if you want to archive chats
     */
    public static boolean ARCHIVE_CHAT = true;

    /**
     * set this flag to true if you want to archive conferences
     */
    public static boolean ARCHIVE_CONFERENCE = true;

    /**
     * set this flag to true if you want to archive polls
     */
    public static boolean ARCHIVE_POLL = true;

    /**
     * set this flag to true if you want to archive news
     */
    public static boolean ARCHIVE_NEWS = true;

    /**
     * set this flag to true if you want to generate a warning but need not
     * to stop archiving
     */
    public static boolean IGNORE_EXPLICIT_DENY = true;

    /**
     * set this flag to true to print the RD as a string
     */
    public static boolean TEST = false;

    /**
     * print stream to print the test data
     */
    public static PrintStream psTest = System.out;

    /**
     * hashtable which contains the archived messages until they are
     * submitted to RD servlet. The key would be moderator/session address
     * and the data would be of type ArchiveData
     */
    static Hashtable htArchiveData = new Hashtable();

    /**
     * linked list which contains the soif objects which are required
     * to be updated. The id in the soif object will specify the RD
     * which needs to be updated. The acl property in the soif will
     * specify the new aclList for this RD
     */
    static LinkedList removeaclList = new LinkedList();

    /**
     * linked list which contains the soif objects which are required
     * to be deleted. The id in the soif object will specify the RD
     * which needs to be deleted
     */
    static LinkedList deleteList = new LinkedList();

    /**
     * this string is used to identify the search results which
     * are created when the filter property is used.
     */
    public static String SEARCH_SERVLET = "dt?provider=IMChannel&" +
        "display=true&last=false";

    /**
     * servlet used for submitting RD's
     */
    public static String SUBMIT_SERVLET = "search";

    /** SUBMIT_SERVLET URL */
    private static String SUBMIT_SERVLET_URL;

    /**
     * Operation get considers only the id properties and returns all the
     * properties of the RD
     */
    private static final String GET = "get";

    /**
     * Operation removeacl will cause the specified ACL/user to be
     * removed from the acl-list defined by the admin
     */
    private static final String REMOVE_ACL = "removeacl";

    /**
     * This will cause the specified RD to be deleted.
     */
    private static final String DELETE = "delete";

    /**
     * Operation runrdmgr will cause the rdmgr operations to be done
     * for the subcribed query
     */
    private static final String RUN_RDMGR = "runrdmgr";

    /**
     * URL used for cgi call
     */
    private static final String CGI_URL = "cgiurl";

    /**
     * Time stamp used to mark the location of a poster and its time
     */
    private static final String TIMESTAMP = "TIMESTAMP-";

    /**
     * Separator to use when outputting http SSV messages
     */
    private static String BOUNDARY = "---------------------------soimsoif";

    /**
     * Boolean value to indicate if last submission to portal server
     * was successful or not.
     */
    private static boolean SUCCESSFUL_SUBMISSION = false;

    /**
     * Object used to synchronize file operations.
     */
    private static Object lock = new Object();

    /**
     * File in which not yet submitted RD's are backed up. If it exists,
     * it contains data that still needs to be submitted.
     */
    private static String BACKUP_FILE;

    /**
     * Temporary file in which the current backup file is saved when the
     * submission is being made.
     */
    private static String BACKUP_FILE_TMP = null;

    /**
     * The DN and password of the admin used when submitting to the
     * servlet.
     */
    private static String ADMIN_DN;

    private static String ADMIN_PASSWORD;

    private static String MSGTYPE_HTML = "text/html";

    public IMPSArchive() {
        _dateFormat = new SimpleDateFormat("HH:mm:ss");
    }

    /**
     * Calls the servlet with the specified soif List and returns
     * the soif List received in return
     * @param soifList List of the soif objects to be submitted.
     * May be null if the servlet needs to return data for one or
     * more RD's (eg. in case of search operation).
     * @param op Operation to be done by the servlet.
     * @return List of the soif objects returned by the servlet, or
     * null if the servlet reported an error.
     */
    public synchronized static List callServlet(List soifList, String op) {
        LinkedList retList = new LinkedList();
        try {
            URL url = new URL(SUBMIT_SERVLET_URL);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            DataOutputStream outStream = null;
            if (soifList != null){
                SOIFOutputStream sos =
                    new SOIFOutputStream(conn.getOutputStream());
                conn.connect();
                // construct and write ardm package header
                SOIF hdr = new SOIF("RDMHEADER", "-");
                hdr.insert("rdm-type", "rd-submit-request");
                if (!ADMIN_DN.equals("")
                    && !ADMIN_PASSWORD.equals("")) {
                    hdr.insert("rdm-user", ADMIN_DN);
                    hdr.insert("rdm-password", ADMIN_PASSWORD);
                }
                sos.write(hdr);
                // the header may carry credentials, so it is not logged
                Log.info("[IMPSArchive] Written RDMHEADER");

                // construct and write ardm package request
                SOIF req = new SOIF("Request", "-");
                req.insert("submit-type", "nonpersistent");   // nonpersistent
                // construct submit-operation
                if (op != null && op.equals("delete")) {
                    req.insert("submit-operation", "delete");
                } else {
                    req.insert("submit-operation", "update");
                }
                sos.write(req);
                Log.info("[IMPSArchive] Written " + req);
                if (SUCCESSFUL_SUBMISSION == false && BACKUP_FILE != null && op == null) {
                    // a submission after a failed one reads the
                    // data from backup file instead of param
                    Log.info("[IMPSArchive] Submitting the data from " +
                             "backup file " + BACKUP_FILE);
                    SOIFInputStream sis = new SOIFInputStream(BACKUP_FILE_TMP);
                    SOIF soif;
                    while ((soif = sis.readSOIF()) != null) {
                        // write the soif
                        sos.write(soif);
                        Log.info("[IMPSArchive] Written " + soif);
                    }
                } else {
                    // write the soif's
                    Iterator iter = soifList.iterator();
                    while (iter.hasNext()) {
                        SOIF soif = (SOIF)iter.next();
                        // write the soif
                        sos.write(soif);
                        Log.info("[IMPSArchive] Written " + soif);
                    }
                }
                sos.close();
            }
            if (outStream != null) {
                outStream.close();
            }
            outStream = null;
            SOIFInputStream sis =
                new SOIFInputStream(conn.getInputStream());
            // now read the response from the RD servlet.
            // Verify RDMHEADER data to see if the operation was succesful
            // and also see the data if any
            SOIF s;
            while ((s = sis.readSOIF()) != null) {
                if (s.getSchemaName().equalsIgnoreCase("RDMHEADER")
                    && (s.contains("rdm-error-message"))){
                    Log.error("[IMPSArchive] Submit RD failed");
                    SUCCESSFUL_SUBMISSION = false;
                    if (BACKUP_FILE != null) {
                        restoreBackup();
                    }
                    return null;
                }
                SUCCESSFUL_SUBMISSION = true;
                if (BACKUP_FILE != null) {
                    File f = new File(BACKUP_FILE_TMP);
                    if (f.exists()) {
                        f.delete();
                    }
                }
                retList.add(s);
            }
            sis.close();
            sis = null;
        } catch (ConnectException e) {
            Log.printStackTrace(e);
            SUCCESSFUL_SUBMISSION = false;
            restoreBackup();
        } catch (Exception e) {
            Log.printStackTrace(e);
            SUCCESSFUL_SUBMISSION = false;
            restoreBackup();
        }
        return retList;
    }

    /**
     * Submits the data to one centralized RM server
     */
    public synchronized static void submitRD(){
        PrintWriter os = null;
        long StartTime = System.currentTimeMillis();
        LinkedList soifList = new LinkedList();
        Vector v = new Vector();
        try {
            Enumeration e = htArchiveData.keys();
            while (e.hasMoreElements()){
                String key = (String)e.nextElement();
                ArchiveData ad = (ArchiveData)htArchiveData.get(key);
                if (ad.TYPE == 1 && !ARCHIVE_CHAT || 
                    ad.TYPE == 2 && !ARCHIVE_CONFERENCE) {
                    // Even though we were archiving earlier,
                    // but now it is turned off, so continue
                    continue;
                }
                if ((!ad.dirty) && (ad.TYPE == 3) && 
                System.currentTimeMillis() - ad.startTime > MAX_WAIT_TIME) {
                    // This poll has not been submitted for a long time
                    // And due to some reason we have not been able to get 
                    // the Poll data
                    htArchiveData.remove(ad.id.substring(5));
                    Log.info("[IMPSArchive] Removing the Poll data " +
                             "from the global buffer");
                }
                if (!ad.dirty) {
                    // No need to submit the data
                    continue;
                }

                if (ad.remove == true) {
                    // append the back and forward links
                    ad.full_text.append("<center>");
                    if (ad.back != null) {
                        ad.full_text.append("<a href=");
                        ad.full_text.append(ad.back);
                        ad.full_text.append("> ");
                        ad.full_text.append("%back%");
                        ad.full_text.append("</a>");
                    }
                    if (ad.next != null) {
                        ad.full_text.append("<a href=");
                        ad.full_text.append(ad.next);
                        ad.full_text.append("> ");
                        ad.full_text.append("%next%");
                        ad.full_text.append("</a>");
                    }
                    ad.full_text.append("</center>");
                }
                SOIF soif = toSOIF(ad);
                if (soif == null) {
                    // if an error occurs in toSOIF
                    continue;
                }
                soifList.add(soif);
                backup(soif);
                v.add(key);
            }
            // Decide on whether some data needs to be submitted or not
            if (!soifList.isEmpty()) {
                synchronized (lock) {
                    if (BACKUP_FILE != null) {
                        byte[] b = FileUtility.readByte(BACKUP_FILE);
                        BACKUP_FILE_TMP =
                            File.createTempFile("soif", null).getAbsolutePath();
                        FileUtility.writeByte(BACKUP_FILE_TMP, b, false);
                        new File(BACKUP_FILE).delete();
                    }
                }
                callServlet(soifList, null);
                if (SUCCESSFUL_SUBMISSION == true) {
                    for (int i = 0; i < v.size(); i++) {
                        String id = (String)v.get(i);
                        ArchiveData temp = 
                            (ArchiveData)htArchiveData.get(id);
                        temp.dirty = false;
                        if (temp.remove == true) {
                            htArchiveData.remove(id);
                        }
                    }
                }

                if (removeaclList.size() > 0){
                    Log.debug("[IMPSArchive] Calling servlet with "
                              + "removeacl command");
                    callServlet(removeaclList, REMOVE_ACL);
                    if (SUCCESSFUL_SUBMISSION == true){
                        removeaclList = new LinkedList();
                    }
                }
                if (deleteList.size() > 0){
                    Log.debug("[IMPSArchive] Calling servlet with "
                              + "delete command");
                    callServlet(deleteList, DELETE);
                    if (SUCCESSFUL_SUBMISSION == true){
                        deleteList = new LinkedList();
                    }
                }
            }
        } catch (Exception e) {
            Log.warning("[IMPSArchive] Failed to archive message "
                        + e);
            Log.printStackTrace(e);
        }
        Log.info("[IMPSArchive] Total time required for submitting RD's " +
                 "is " + (System.currentTimeMillis() - StartTime) + " msec");
        return;
    }

    /**
     * The data stored in the configuration file contains mappings
     * from the RD Server properties to other properties. The primary
     * reason for indirection here is for customization. Some sites may
     * wish to use Title to display the description or tag data differently.
     */
    private void readConfig() {
        ServerConfig sc = ServerConfig.getServerConfig();
        // read the property names from the config file
        DESCRIPTION = sc.getSetting("iim_arch.description.attr",
                                    "Description");
        FULLTEXT = sc.getSetting("iim_arch.full-text.attr",
                                 "Full-Text");
        KEYWORDS = sc.getSetting("iim_arch.keywords.attr",
                                 "Keywords");
        TITLE = sc.getSetting("iim_arch.title.attr",
                              "Title");
        READACL = sc.getSetting("iim_arch.readacl.attr",
                                "ReadACL");
        ADMIN = sc.getSetting("iim_arch.readacl.admin",
                              "");
        try {
            ADMIN_ONLY = StringUtility.getBoolean(sc.getSetting(
                              "iim_arch.readacl.adminonly","false"));
        }catch (IllegalArgumentException e) {
            Log.error("[IMPSArchive] iim_arch.readacl.adminonly contains " +
                     "invalid value");
        }
        try {
            IGNORE_EXPLICIT_DENY = StringUtility.getBoolean(
                       sc.getSetting("iim_arch.ignoreexplicitdeny","false"));
        }catch (IllegalArgumentException e) {
            Log.error("[IMPSArchive] iim_arch.ignoreexplicitdeny contains " +
                      "invalid value");
        }

        String categories =  sc.getSetting("iim_arch.categories", "");

        if (!categories.equals("")) {
            ARCHIVE_ALERT = false;
            ARCHIVE_CHAT = false;
            ARCHIVE_POLL = false;
            ARCHIVE_CONFERENCE = false;
            ARCHIVE_NEWS = false;
            StringTokenizer st = new StringTokenizer(categories, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.equalsIgnoreCase("alert")) {
                    ARCHIVE_ALERT = true;
                } else if (token.equalsIgnoreCase("chat")) {
                    ARCHIVE_CHAT = true;
                } else if (token.equalsIgnoreCase("conference")) {
                    ARCHIVE_CONFERENCE = true;
                } else if (token.equalsIgnoreCase("news")) {
                    ARCHIVE_NEWS = true;
                } else if (token.equalsIgnoreCase("poll")) {
                    ARCHIVE_POLL = true;
                } else {
                    Log.error("[IMPSArchive] iim_arch.categories contains " +
                               "invalid value");
                }
            }
        }

        CLASSIFICATION = sc.getSetting("iim_arch.category.attr",
                                 "Classification");
        CATEGORYNAME = sc.getSetting("iim_arch.categoryname", "");
        ALERT_CATEGORYNAME = sc.getSetting("iim_arch.alert.categoryname",
                                             CATEGORYNAME);
        CHAT_CATEGORYNAME = sc.getSetting("iim_arch.chat.categoryname",
                                            CATEGORYNAME);
        CONFERENCE_CATEGORYNAME =
            sc.getSetting("iim_arch.conference.categoryname", CATEGORYNAME);
        POLL_CATEGORYNAME =
            sc.getSetting("iim_arch.poll.categoryname", CATEGORYNAME);
        NEWS_CATEGORYNAME =
            sc.getSetting("iim_arch.news.categoryname", CATEGORYNAME);
        // convert the string format of time into long
        QUIET_TIME =
            Long.parseLong(sc.getSetting("iim_arch.conference.quiettime",
                                         "10")) * 60 * 1000;
        MAX_WAIT_TIME =
            Long.parseLong(sc.getSetting("iim_arch.poll.maxwaittime",
                                         "10")) * 60 * 1000;
        SUBMIT_TIMER =
            Long.parseLong(sc.getSetting("iim_arch.submit_timer",
                              "120")) *1000;
        if (MAX_WAIT_TIME < SUBMIT_TIMER) {
            Log.notice("[IMPSArchive] iim_arch.poll.maxwaittime should be " +
                       "greater  than (iim_arch.submit_timer. " +
                       "Resetting the value to " +
                       ((SUBMIT_TIMER/(1000)) + 1) + " sec.");
            MAX_WAIT_TIME = SUBMIT_TIMER + 1000;
        }
        SUBMIT_SERVLET_URL =
            sc.getSetting("iim_arch.portal.search", "");
        if (SUBMIT_SERVLET_URL.equals("")) {
            // Construct the SUBMIT_SERVLET_URL using the deployment uri
            // and platform host name and port.
            String protocol =
                SystemProperties.get(
                    "com.meltatra.am.server.protocol");
            String host = SystemProperties.get(
                "com.meltatra.am.server.host");
            String port = SystemProperties.get(
                "com.meltatra.am.server.port");
            String uri = sc.getSetting("iim_arch.portal.deployuri",
                                       "/portal");
            SUBMIT_SERVLET_URL = protocol + "://" + host
                + ":" + port + uri + "/" + SUBMIT_SERVLET;
        }
        ADMIN_DN =
            sc.getSetting("iim_arch.portal.admindn", "");
        ADMIN_PASSWORD =
            sc.getSetting("iim_arch.portal.adminpassword", "");

        // parse the provider name in query to determine
        // the query string for this channel
        String provider =
            sc.getSetting("iim_arch.portal.channelname",
                          "IMChannel");
        if (!provider.equals("IMChannel")){
            SEARCH_SERVLET = "dt?provider=" + provider +
                "&display=true&last=false";
        }
        try {
            TEST = StringUtility.getBoolean(sc.getSetting("iim_arch.test",
                                                          "false"));
        }catch (IllegalArgumentException e) {
            Log.error("[IMPSArchive] iim_arch.test contains invalid value");
        }
        BACKUP_FILE = 
            sc.getSetting("iim_arch.backup_file",
                          "");
        if (BACKUP_FILE.equals("")) {
            // backup_file property is not set so no backup is made
            BACKUP_FILE = null;
        } else if (new File(BACKUP_FILE).exists()){
            // some data is present in the backup file so need to be submitted
            SUCCESSFUL_SUBMISSION = false;
        } else {
            // Nothing in the backup file so need to submit the data received
            SUCCESSFUL_SUBMISSION = true;
        }

        String test_file =
            sc.getSetting("iim_arch.test_file", "");
        if (!test_file.equals("")) {
            try {
                psTest = new PrintStream(new FileOutputStream(test_file, true));
            } catch (FileNotFoundException e) {
                Log.info("[IMPSArchive] Test file not found");
                psTest = System.out;
            }
        }
    }

    /**
     * Looks up directory provider for name of the supplied user at
     * the supplied tree location. If not found, then returns the
     * supplied user name.
     *
     * @param uid User name including at sign and resource.
     *
     * @return Display name or user name if none found.
     */
    private String getDisplayName(String uid){
        try {
            uid = StringUtility.removeResource(uid);
            CollaborationPrincipal u = RealmManager.getUser(uid, false);
            if (u == null){
                return uid;
            }
            return u.getDisplayName();
        }
        catch (RealmException e){
            Log.printStackTrace(e);
            return uid;
        }
    }

    /**
     * Removes HTML tags from string.
     * @param str string containing html tags and atleast one body tag
     * @return string without html tags
     */
    private String removeHTML(String str){
        try{
            return NMS.convertHTMLtoText(str);
        }
        catch (Exception e){
            Log.error(e.toString());
            return str;
        }
    }

    /**
     * Remove all uses of portal tags syntax from string
     * and properly handle HTML tags.
     *
     * @param str string to remove syntax from
     * @return string without portal tags syntax
     */
    private StringBuffer removeTags(String str){
        // remove HTML tags from string
        str = removeHTML(str);

        StringBuffer ret = new StringBuffer();
        boolean found = false;

        for (int i = 0; i < str.length(); i++){

            // if we find % check for double %
            if (str.charAt(i) == '%' && i < (str.length() - 1)){
                if (str.charAt(i + 1) != '%'){
                    // found a % check to see if we are in tags
                    if (found){
                        found = false;
                        // skip next character which will be % as well
                        i = i + 1;
                    }
                    else{
                        found = true;
                    }
                }
                else {
                    // found double % append % to output string
                    i = i + 1;
                    ret.append(str.charAt(i));
                }
            }
            // if not in tags then print character
            if (!found){
                ret.append(str.charAt(i));
            }
        }

        return ret;
    }

    /**
     * Convert string which may include macros into string that is
     * fully expanded.
     *
     * @param macro string which may include macros
     *
     * @return string with macros resolved
     */
    private static String expandMacro(String macro){

        char[] source = macro.toCharArray();
        StringBuffer dest = new StringBuffer();
        int j = 0;
        for (int i = 0; i < source.length; i++){
            if (source[i] != '%'){
                // if this character is not special just copy it
                // and continue with next character
                dest.append(source[i]);
                continue;
            }
            // if next character is out side of bounds
            // exit immediately
            if (++i >= source.length){
                break;
            }

            // check to see if character matches macros
            switch (source[i]){
            case'Y':
            case'y':
                // insert current year
                dest.append(Calendar.getInstance().get(Calendar.YEAR));
                break;
            case'M':
            case'm':
                // insert current month starts a 0
                dest.append(Calendar.getInstance().get(Calendar.MONTH) + 1);
                break;
            case'D':
            case'd':
                // insert current date
                dest.append(Calendar.getInstance().get(Calendar.DATE));
                break;
            case'%':
                // insert percent sign
                dest.append('%');
                break;
            default:
                // append non-special characters to string buffer
                dest.append("%");
                dest.append(source[i]);
            }
        }
        return dest.toString();
    }

    /**
     * Adds another set of % for every % found in the string.
     * This is because % is used to signify markup or attribute data.
     *
     * @param str string without additional escape characters
     * @return string where all % characters are replaced by %%'s
     */
    private String addEscapeChar(String str){
        return StringUtility.replaceString("%", "%%", str);
    }

    /**
     * Retrieves distinguished name of supplied user name. The
     * distiguished name or DN is uniquely defined in the directory.
     *
     * @param uid UID including at sign and resource
     *
     * @return string containing DN
     */
    private String getDN(String uid){
        try{
            return NMS.getDistinguishedName(uid);
        }
        catch (Exception e){
            Log.printStackTrace(e);
        }
        return uid;
    }

    /**
     * Requests the conference data object for the given address
     * and creates one if not in hashtable.
     *
     * @param address Address to store the data for.
     * @param type type of object associated with address
     *
     * @return ad object containing data needed to archive conference
     */
    private ArchiveData getArchiveData(String address, int type){
        return getArchiveData(address, type, true);

    }
    /**
     * Requests the conference data object for the given address.
     * Can optionally create one if not in hashtable.
     *
     * @param address Address to store the data for.
     * @param type type of object associated with address
     * @param create if true, creates new object, if false
     * returns null if not present in hashtable
     *
     * @return ad object containing data needed to archive conference
     */
    private ArchiveData getArchiveData(String address, int type,
                                       boolean create){

        if (address == null) {
            return null;
        }

        ArchiveData ad  = (ArchiveData)htArchiveData.get(address);
        if (ad == null){
            if (create == false) {
                return null;
            }
            ad = new ArchiveData(address, type);
            htArchiveData.put(address, ad);
        }

        return ad;
    }

    /**
     * Sets the readacl property to the supplied ad object. The
     * readacl is defined by the ACL on the supplied address.
     *
     * @param address Address that defines access rights and contains
     * owners dynamically added in readacl list.
     *
     * @param ad Object where read access is set to dn's of users
     * in acl
     */
    private void setReadacl(String address, ArchiveData ad){
        try{
            ad.deny_access = false;
            AccessControlList acl = NMS.getAccessControlList(address);
            if (acl == null){
                return;
            }

            int def = acl.getDefaultAccess();
            if (def != 1){
                // entries with access 1 explicitly deny access
                Enumeration e = acl.getAccessControlItems();
                while (e.hasMoreElements()){
                    AccessControlItem a =
                        (AccessControlItem)e.nextElement();
                    if (a.access == 1){
                        if (IGNORE_EXPLICIT_DENY) {
                            Log.warning("[IMPSArchive] An RD with " +
                                "explicit deny access to " +
                                a.subjectDistinguishedName +
                                " has been added");
                        } else {
                            // Explicit deny acl is specified so no need to 
                            // add this data
                            Log.warning("[IMPSArchive] Messages to room " +
                                        address + " will not be added");
                            ad.deny_access = true;
                        }
                    }
                }
            }
            else{
                // default access is 1, add users whose
                // explicit access differs from the default
                Enumeration e = acl.getAccessControlItems();
                while (e.hasMoreElements()){
                    AccessControlItem a =
                        (AccessControlItem)e.nextElement();
                    if (a.access != 1){
                        if (ad.readacl.contains(a.subjectDistinguishedName)
                            == false){
                            ad.readacl.add(a.subjectDistinguishedName);
                            Log.debug("[IMPSArchive] Adding " +
                                      a.subjectDistinguishedName +
                                      " to ReadAcl list for " +
                                      address);
                        }
                    }
                }
            }
        }
        catch (Exception e){
            Log.error("[IMPSArchive] " + e.toString());
        }
    }

    /**
     * Archives message to RD Server. This includes building the soif
     * file to handle the message.
     *
     * @param message Message to be archived
     * @param ad object containing conference data needed to submit
     * to RD Server.
     */
    private void submitMessage(ReadOnlyMessage message, ArchiveData ad) {
        submitMessage(message, ad, null);
    }
    private void submitMessage(ReadOnlyMessage message, ArchiveData ad,
                               List accessList){
        String subject = message.getHeader("subject");
        Date date = new Date();

        // append date and subject to title
        ad.title.append(_dayFormat.format(date));
        if (subject != null){
            ad.title.append(" ");
            ad.title.append(message.getHeader("subject"));
        }
        ad.title.append(" [");
        ad.title.append(getDisplayName(message.getOriginator()));
        ad.title.append("]");

        // generate from and date formated entry
        StringBuffer ret = new StringBuffer("%{0}");
        ret.append(addEscapeChar(getDisplayName(message.getOriginator())));
        addNonHTMLText(ad, getDisplayName(message.getOriginator()));
        ret.append("{0}from%");
        ret.append("<br>");
        if (!ADMIN_ONLY && ad.TYPE == 0 &&
            accessList == null) {
            // add sender to acl if not admin only and no accesslist,
            // because when an accessList is specified it
            // determines accessibility
            ad.readacl.add(getDN(message.getOriginator()));
        }

        try{
            if (accessList == null && !ADMIN_ONLY &&
                ad.TYPE == 0) {
                ad.readacl.add(getDN(message.getOriginator())); //add the originator
            }
            // retrive the recipients of the message
            String[] to = message.getRecipients();
            ret.append("%{0}");
            for (int i = 0; i < to.length; i++){
                ret.append(addEscapeChar(getDisplayName(to[i])));
                addNonHTMLText(ad, getDisplayName(to[i]));
                if (accessList != null || ADMIN_ONLY) {
                    // ignore if accesslist is specified or adminonly
                } else {
                    if (ad.TYPE == 0) {
                        // add to acl list of RD data object
                        ad.readacl.add(getDN(to[i]));
                     } else {
                        // in case of read ACL's which require direct
                        // lookup to Directory Server
                        setReadacl(to[i], ad);
                    }
                }
                ret.append(addEscapeChar(NAME_SEPARATOR));
            }
            if (accessList != null && !ADMIN_ONLY && 
                ad.TYPE == 0) {
                // Add the users specified in accessList to acllist
                // but only for alert messages
                Iterator i = accessList.iterator();
                while (i.hasNext()) {
                    ad.readacl.add(getDN(((String)i.next())));
                }
            }
            int nsLength = addEscapeChar(NAME_SEPARATOR).length();
            ret.delete(ret.length() - nsLength, ret.length());
            ret.append("{0}to%");
            ret.append("<br>");
            ret.append("%subject%");
            if (subject != null){
                ret.append(HtmlUtility.escape(addEscapeChar(subject)));
                addNonHTMLText(ad, subject);
            }
            ret.append("<br>");
            ret.append("%{0}");
            ret.append(TIMESTAMP);
            ret.append(date.getTime());
            ret.append("{0}date%");
            ret.append("<br>");
            ret.append(getHTMLContent(message));
            addNonHTMLText(ad,getNonHTMLContent(message));

            addHTMLText(ad,ret.toString());
            ad.dirty = true;
            ad.remove = true;
            backup(ad);
        }
        catch (Exception e){
            Log.warning("[IMPSArchive] Failed to archive message "
                        + e);
            Log.printStackTrace(e);
        }
    }

    /**
     * Archives message to RD Server from an Instant Messaging Conference.
     * Generates a new RD object if access has to be renewed or the
     * conference was quiet for longer than QUIET_TIME.
     *
     * @param message Message to be archived
     * @param ad object containing conference data needed to submit
     * to RD Server.
     */
    private void writeMessage(ReadOnlyMessage message, ArchiveData ad){
        if (ad.deny_access) {
            return;
        }
        // check to see if we should generate new next RD
        if (ad.renew_access ||
            ((System.currentTimeMillis() - ad.lastModified > QUIET_TIME) &&
             ad.has_data)) {
            // if last modification was greater than quiet time
            // generate new page and leave old one.
            ad = createNextRD(ad, ad.address);
            setReadacl(ad.address, ad);
            Log.info("[IMPSArchive] A new RD created for conference "
                     + ad.address);
        }

        try{
            Date date = new Date();
            StringBuffer ret = new StringBuffer("");

            // append time, sender name, and text to return string
            ret.append("<span class=eventTimestamp>");
            ret.append(addEscapeChar(getDisplayName(message.getOriginator())));
            addNonHTMLText(ad, getDisplayName(message.getOriginator()));
            ret.append(" ");
            ret.append(_dateFormat.format(date));
            ret.append("</span>");
            ret.append(getHTMLContent(message));
            addNonHTMLText(ad,getNonHTMLContent(message));
            if (ad.TYPE == 1 || ad.TYPE == 2) {
                ret.append("<br>");
            }
            if (!ad.has_data){
                // if this is the first data for this conference event then
                // setting has_data to true will cause a new rd object to be
                // submitted at the first possible chance of a page break.
                ad.has_data = true;
            }
            addHTMLText(ad, ret.toString());
            ad.dirty = true;
            ad.lastModified = System.currentTimeMillis();
            backup(ad);
        }
        catch (Exception e){
            Log.warning("[IMPSArchive] Failed to archive message "
                        + e);
            Log.printStackTrace(e);
        }
    }

    /**
     * Adds corresponding entries to RD object based on conference data
     * in ad object.
     *
     * @param conferenceAddress Address to identify conference
     * @param type type of event performed
     * @param uid user that performed access
     */
    private void writeConferenceEvent(String conferenceAddress, int type,
                                      String uid){

        ArchiveData ad = getArchiveData(conferenceAddress, 2);
        Date date = new Date();
        try{
            StringBuffer ret = new StringBuffer();

            // get display name of user and add to return string
            if (uid != null){
                ret.append("<span class=eventTimestamp>");
                ret.append(_dateFormat.format(date));
                ret.append("</span>");
                ret.append("%{0}");
                ret.append(addEscapeChar(getDisplayName(uid)));
                addNonHTMLText(ad, getDisplayName(uid));
                ret.append("{0}");
            }

            // add conference event to string buffer
            switch (type){
            case JOIN:
                ret.append("has_joined_the_room%");
                if (ad.numParticipants < 2) {
                    ad.has_data = false;
                }
                ++(ad.numParticipants);
                break;
            case CLOSE:
                ret.append("has_closed_the_room%");
                if (!ARCHIVE_CHAT) {
                    // Remove this data if we are not supposed to archive chat
                    htArchiveData.remove(conferenceAddress);
                    return;
                }
                break;
            case LEFT:
                ret.append("has_left_the_room%");
                --(ad.numParticipants);
                if (ad.numParticipants < 2) {
                    ad.has_data = false;
                }
                if (!ARCHIVE_CONFERENCE && (ad.TYPE == 2)
                     &&(ad.numParticipants == 0)) {
                    // Remove this data as we are not supposed 
                    // to archive conferences
                    htArchiveData.remove(conferenceAddress);
                    return;
                }
                break;
            case OPEN:
                ret.append("has_opened_the_room%");
                if (ad != null) {
                    // an opened room is archived as a chat
                    ad.TYPE = 1;
                    ad.category = CHAT_CATEGORYNAME;
                }
                break;
            case MESSAGE:
                break;
            case LOGIN:
                ret.append("has_logged_in%");
                break;
            case LOGOUT:
                ret.append("has_logged_out%");
                break;
            default:
                ret.append("unknown%");
            }

            // Update the data only if required
            if (ad == null) {
                return;
            }
            if  (!ARCHIVE_CHAT && (ad.TYPE == 1)) {
                return;
            }
            if  (!ARCHIVE_CONFERENCE && (ad.TYPE == 2)) {
                return;
            }
            // append the display name to the title unless it is
            // already present
            String displayName = getDisplayName(uid);
            if (ad.title.toString().indexOf(displayName) < 0) {
                if (ad.title.length() > 0) {
                    ad.title.append(NAME_SEPARATOR);
                    ad.title.append(displayName);
                } else {
                    ad.title = new StringBuffer(_dayFormat.format(date));
                    ad.title.append(" ");
                    ad.title.append(displayName);
                }
            }

            // append the data to the full text field to be submitted
            ad.full_text.append(ret.toString());
            ad.full_text.append("<br>");
            ad.dirty = true;
            if (!ADMIN_ONLY) {
                // add user to readacl if not adminonly
                if (((type == JOIN) && (ad.TYPE == 1))) {
                    if (ad.has_data) {
                        // the user has done join operation and there
                        // is already some data for the conference
                        // so its time to submit the old data and
                        // create new data object
                        Log.info("[IMPSArchive] " + uid +
                            " joining existing conference " +
                            conferenceAddress);
                        ad = createNextRD(ad, conferenceAddress);
                        setReadacl(conferenceAddress, ad);
                    } else {
                        // the user has done join operation
                        // and there is no data for the room
                        if (ad.readacl.contains(getDN(uid)) == false) {
                            ad.readacl.add(getDN(uid));
                        }
                    }
                }
                if ((type == LEFT) && (ad.TYPE == 1)) {
                    // Since there could be changes in the readacl of ad
                    // we need to submit the data created before
                    submitRD();
                    if (ad.readacl.size() > 2) {
                        ad.renew_access = true;
                    }
                }
            }
            if (type == CLOSE) {
                // remove this conference once it has been submitted
                ad.remove = true;
            }
            backup(ad);
        }
        catch (Exception e){
            Log.warning(
                "[IMPSArchive] Failed to archive conference event " + e);
            Log.printStackTrace(e);
        }
    }

    /**
     * Archives Instant Messaging conference messages to RD Server.
     * If not already a conference starts conference and writes
     * event to RD Server.
     *
     * @param conferenceAddress Address identifying conference
     * @param message Message to send to RD Server
     */
    public void onConferenceMessage(String conferenceAddress,
                                    ReadOnlyMessage message){
        ArchiveData ad = (ArchiveData)htArchiveData.get(conferenceAddress);
        if (ad == null){
            // create new chat room
            writeConferenceEvent(conferenceAddress,
                                 OPEN, message.getOriginator());
            // add originator of message to joined event
            writeConferenceEvent(conferenceAddress,
                                 JOIN, message.getOriginator());
            try {
                // simulate join for the first recipient
                String[] rcpt = message.getRecipients();
                writeConferenceEvent(conferenceAddress, JOIN, rcpt[0]);
            } catch (CollaborationException e) {
                Log.error("[IMPSArchive] Exception while retrieving " +
                          "recipient list");
                Log.printStackTrace(e);
            }

            ad = (ArchiveData) htArchiveData.get(conferenceAddress);
        }
        // Update the data only if required
        if  (!ARCHIVE_CHAT && (ad.TYPE == 1)) {
            return;
        }
        if  (!ARCHIVE_CONFERENCE && (ad.TYPE == 2)) {
            return;
        }
        // write the current message
        writeMessage(message, ad);
    }


    /**
     * Archives an open chat room event on RD Server. This includes
     * Instant Messaging conference events.
     *
     * @param conferenceAddress identifies conference from IMS
     * @param uid user name for current event
     */
    public void onSetup(String conferenceAddress, String uid){
        writeConferenceEvent(conferenceAddress, OPEN, uid);
    }

    /**
     * Reads the configuration and starts the timer that submits
     * the RD's periodically.
     */
    public void open()
        throws java.lang.Exception {
        readConfig();
        Timer t = new Timer();
        t.start();
    }

    /**
     * Login events are not archived.
     *
     * @param uid user name for current event
     */
    public void onLogin(String uid){
    }

    /**
     * Archives join conference event on RD Server.
     *
     * @param conferenceAddress identifies conference from IMS
     * @param uid user name for current event
     */
    public void onJoin(String conferenceAddress, String uid){
        writeConferenceEvent(conferenceAddress, JOIN, uid);
    }

    /**
     * Archives an alert/email message to RD Server.
     *
     * @param message Message to send to RD Server
     */
    public void onMessage(ReadOnlyMessage message){
        if (!ARCHIVE_ALERT) {
            return;
        }
        ArchiveData ad = getArchiveData(message.getMessageId(), 0);
        submitMessage(message, ad);
    }

    public void onMessage(List accessList, ReadOnlyMessage message) {
        if (!ARCHIVE_ALERT) {
            return;
        }
        ArchiveData ad = getArchiveData(message.getMessageId(), 0);
        submitMessage(message, ad, accessList);
    }

    /**
     * Logout events are not archived.
     *
     * @param uid user name for current event
     */
    public void onLogout(String uid){
    }

    /**
     * Nothing to release.
     */
    public void close(){
    }

    /**
     * Archives a close event of an Instant Messaging conference
     * on RD Server.
     *
     * @param conferenceAddress Address identifying conference
     * @param uid user name for current event
     */
    public void onClose(String conferenceAddress, String uid){
        writeConferenceEvent(conferenceAddress, CLOSE, uid);
    }

    /**
     * Archives a left chat event on RD Server.
     *
     * @param conferenceAddress identifies conference from IMS
     * @param uid user name for current event
     */
    public void onLeave(String conferenceAddress, String uid){
        writeConferenceEvent(conferenceAddress, LEFT, uid);
    }

    /**
     * ignore conference invites since a onJoin event will archive this
     */
    public void onInvite(String conferenceAddress, ReadOnlyMessage message){
    }

    /**
     * Archives an news/email message to RD Server.
     *
     * @param addr address to which the message belongs
     * @param message Message to send to RD Server
     */
    public void onNewsMessage(String addr, ReadOnlyMessage message){
        if (!ARCHIVE_NEWS) {
            return;
        }
        ArchiveData ad = getArchiveData(message.getMessageId(), 4);
        submitMessage(message, ad);
    }

    /**
     * no action since submission is done when message is received
     */
    public void onSubscribe(String addr, String uid){
    }

    /**
     * no action since submission is done when message is received
     */
    public void onUnsubscribe(String addr, String uid){
    }

    /**
     * write poll creation event to RD Server
     */
    public void newPoll(String originator, Poll pollData) {
        if (!ARCHIVE_POLL) {
            return;
        }
        if (ADMIN.length() < 1) {
            if (pollData.getAccess().equals("none")) {
                return;
            }
        }
        ArchiveData ad = getArchiveData(pollData.getPollID(), 3, false);
        Log.debug("[IMPSArchive] new poll: id=" + pollData.getPollID() +
                  " question=" + pollData.getQuestion());
        if (ad != null) {
            // if the ArchiveData is already present in HashTable then the
            // newPoll has been called before, since same poll has been
            // created again, no action is required
            return;
        }
        ad = getArchiveData(pollData.getPollID(), 3);

        Date date = new Date();

        // write question
        StringBuffer ret = new StringBuffer("");
        ret.append("%poll_question%");
        ret.append("<br>");
        ret.append(HtmlUtility.escape(addEscapeChar(pollData.getQuestion())));
        addNonHTMLText(ad, pollData.getQuestion());
        ad.title = new StringBuffer(_dayFormat.format(date));
        ad.title.append(" ");
        ad.title.append((new StringBuffer().append(pollData.getQuestion())).append(" [")
                         .append(getDisplayName(originator)).append("]").toString());
        addNonHTMLText(ad,getDisplayName(originator));

        ret.append("<br>");
        ret.append("%{0}");
        ret.append(TIMESTAMP);
        ret.append(date.getTime());
        ret.append("{0}date%");
        ret.append("<br>");

        // write each answer
        ret.append("%poll_answers%");
        for(int i=0; i<pollData.countAnswers(); ++i) {
            ret.append("<br>");
            ret.append("%{0}"); ret.append(i); ret.append("{0}");
            ret.append("{1}");
            ret.append(HtmlUtility.escape(addEscapeChar(pollData.getAnswer(i))));
            addNonHTMLText(ad,pollData.getAnswer(i));
            ret.append("{1}answer%");
        }

        addHTMLText(ad,ret.toString());
        ad.access = pollData.getAccess();
        if (!ADMIN_ONLY && !ad.access.equals("public")) {
            // Public polls are by default available to all
            // add user to readacl
            ad.readacl.add(getDN(originator));
        }
        ad.dirty = true;
        backup(ad);
    }

    /**
     * write poll answer to RD Server
     */
    public void pollAnswer(String originator, String pollId, String answer) {
        if (!ARCHIVE_POLL) {
            return;
        }
        // write sender and answer
        StringBuffer ret = new StringBuffer("");
        ret.append("<p>");
        ret.append("%{0}");
        ret.append(HtmlUtility.escape(addEscapeChar(getDisplayName(originator))));
        ret.append("{0}");
        ret.append("replied%");
        ret.append(HtmlUtility.escape(addEscapeChar(answer)));
        ret.append("</p>");
        Log.info("[IMPSArchive] Received poll answer from"
                 + getDisplayName(originator) + " answer = " + answer);
        boolean submit_now = false;
        ArchiveData ad = getArchiveData(pollId, 3, false);
        if (ad == null) {
            // if the ArchiveData is not present in Hashtable, it indicates that
            // the newpoll has not been called, Lets assume this is so because
            // the poll response occured after sometime
            // create the ArchiveData from the database
            Log.info("[IMPSArchive] Getting the Poll data " +
                     "from database.");

            try {
                SOIF s = new SOIF("DOCUMENT", SEARCH_SERVLET + "&scope="
                                  + "imrd:" + pollId);
                LinkedList list = new LinkedList();
                list.add(s);
                LinkedList soifList = 
                    (LinkedList) callServlet(list, GET);
                if (soifList == null) {
                    return;
                }
                for (int j = 0; j < soifList.size(); j++) {
                    SOIF soif = (SOIF) soifList.get(j);
                    if (soif.getSchemaName().
                        equalsIgnoreCase("DOCUMENT")) {
                        ad = new ArchiveData(pollId, 3);
                        htArchiveData.put(pollId,ad);
                        ad.full_text =
                            new StringBuffer(soif.getValue(FULLTEXT));
                        ad.description =
                            new StringBuffer(soif.getValue(DESCRIPTION));
                        ad.title =
                            new StringBuffer(soif.getValue(TITLE));
                        ad.category =
                            soif.getValue(CLASSIFICATION);
                        int i = 0;
                        String aclItem;
                        while ((aclItem = soif.getValue(READACL, i++))
                               != null){
                            ad.readacl.add(aclItem);
                        }
                        submit_now = true;
                        break;
                    }
                }
            }  catch (Exception e) {
                Log.warning("[IMPSArchive] Error parsing portal server " +
                            "search response: " + e.toString());
                Log.printStackTrace(e);
            }
        }

        if (ad == null) {
            // the poll data could not be retrieved
            return;
        }
        // write processed text to RD Server
        addHTMLText(ad,ret.toString());
        addNonHTMLText(ad,getDisplayName(originator));
        addNonHTMLText(ad,answer);
        backup(ad);
        if (submit_now) {
            ad.remove = true;
        }
        ad.dirty = true;
    }

    private String retrivePoll(String str) {
        // check if this sentence is about poll so need to take 
        // whole message
        int endTag = 0;
        int startTag = 0;
        do {
            endTag = str.indexOf("replied%", endTag + 1);
            if (endTag == -1) {
                return str;
            }
        } while (str.charAt(endTag + 8) == '%');

        String substr = str.substring(0, endTag);
        while (true) {
            startTag = substr.lastIndexOf('%');
            if (substr.charAt(startTag - 1) != '%') {
                break;
            } else {
                substr = substr.substring(0, startTag - 1);
            }
        }
        return str.substring(0, startTag);
    }

    private void addHTMLText(ArchiveData ad, String text) {
        ad.full_text.append(text);
        Log.debug("[IMPSArchive] Archived HTML text: " + text);
    }

    private void addNonHTMLText(ArchiveData ad, String text) {
        if ((ad.description.toString()).indexOf(text) >= 0) {
            // the data is already there so pls ignore it
            return;
        }
        ad.description.append(text.trim());
        ad.description.append(" ");
        Log.debug("[IMPSArchive] Archived Non HTML text: " + text);
    }

    private String getNonHTMLContent(ReadOnlyMessage message)
        throws CollaborationException{
        ReadOnlyMessagePart[] parts = message.getReadOnlyParts();
        if (parts.length > 0) {
            return parts[0].getContent();
        }
        return null;
    }

    private String getHTMLContent(ReadOnlyMessage message)
        throws CollaborationException{
        ReadOnlyMessagePart[] parts = message.getReadOnlyParts();
        if (parts.length > 0) {
            String ret = parts[0].getContent(MSGTYPE_HTML);
            if (ret == null) {
                // Not able to get the HTML version of content: the plain text is escaped for it
                ret = HtmlUtility.escape(parts[0].getContent());
            }
            return addEscapeChar(ret);
        }
        return null;
    }

    /**
     * Creates a type and links next of the current RD and back entry for
     * the next. This will also write the current RD to the server and start a
     * new RD with the same URL type and name as the last one.
     *
     *
     * @param ad RD object that provides details of old conference. New object
     * is created for the same conference.
     * @param key key in the hashtable for which the data is present
     */
    private ArchiveData createNextRD(ArchiveData ad, String key) {
        ArchiveData newad = new ArchiveData(ad.address, ad.TYPE);
        ad.next = newad.URL;
        newad.back = ad.URL;
        newad.title = ad.title;
        ad.dirty = true;
        ad.remove = true;
        submitRD();
        htArchiveData.put(key, newad);
        Log.debug("[IMPSArchive] created next RD: " + newad.URL);
        return newad;
    }

    /*
     * Creates an soif object using the given ArchiveData object
     *
     * @param ad Archivedata object containing conference information
     */
    private static SOIF toSOIF(ArchiveData ad) {
        SOIF soif;

        soif = new SOIF("DOCUMENT", ad.URL);
        soif.insert(TITLE, ad.title.toString());
        soif.insert(DESCRIPTION, ad.description.toString());
        soif.insert(FULLTEXT, ad.full_text.toString());
        String strKeyword =
            new StringBuffer().append(ad.keywords).append(NAME_SEPARATOR).
            append(ad.title.toString()).toString();
        soif.insert(KEYWORDS, strKeyword);
        if (ad.TYPE != 2 || ADMIN_ONLY || !ad.readacl.isEmpty()) {
            // a conference RD without any readacl entries gets no
            // ReadACL unless only admins may read
            StringTokenizer st = new StringTokenizer(ADMIN, ";");
            int count = 0;
            while (st.hasMoreTokens()) {
                String stracl = st.nextToken();
                soif.insert(READACL, stracl, count);
                count++;
            }
            if (!ADMIN_ONLY) {
                for (int i = 0; i < ad.readacl.size(); i++) {
                    String stracl = (String) ad.readacl.get(i);
                    soif.insert(READACL, stracl, i + count);
                }
            }
        }
        if (ad.category == null) {
            // the category may not have been set
            ad.category = "";
        }
        if (!ad.category.equals("")) {
            String str = expandMacro(ad.category);
            soif.insert(CLASSIFICATION, str);
        }
        return soif;
    }

    /**
     * Insert SOIF to back up file
     *
     * @param ad Object to be backed up
     */
    private static void backup(ArchiveData ad) {
        if (BACKUP_FILE == null) {
            return;
        }
        switch(ad.TYPE) {
        case 0:
            if (!ARCHIVE_ALERT){
                return;
            }
            break;
        case 1:
            if (!ARCHIVE_CHAT){
                return;
            }
            break;
        case 2:
            if (!ARCHIVE_CONFERENCE){
                return;
            }
            break;
        case 3:
            if (!ARCHIVE_POLL){
                return;
            }
            break;
        case 4:
            if (!ARCHIVE_NEWS){
                return;
            }
            break;
        case 5:
            if (!ARCHIVE_POLL){
                return;
            }
            break;
        default:
            break;
        }
        try {
            SOIF soif = toSOIF(ad);
            backup(soif);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Writes soif parameter specified to back up file
     *
     * @param soif Object to be backed up
     */
    private static void backup(SOIF soif) {
        if (BACKUP_FILE == null) {
            return;
        }
        synchronized (lock) {
            try {
                FileUtility.writeByte(BACKUP_FILE, soif.toByteArray(), true);
            } catch (IOException e) {
                Log.printStackTrace(e);
            }
        }
    }

    /**
     * Restore backup
     */
    public static void restoreBackup() {
        synchronized (lock) {
            byte[] b = FileUtility.readByte(BACKUP_FILE);
            if (b != null) {
                FileUtility.writeByte(BACKUP_FILE_TMP, b, true);
            }
            b = FileUtility.readByte(BACKUP_FILE_TMP);
            if (b != null) {
                FileUtility.writeByte(BACKUP_FILE, b, false);
            }
        }
    }

    /**
     * Removes a user from the acl list of the rd's specified.
     */
    private void removeacl(Hashtable list, String user){
        Enumeration e = list.keys();
        while (e.hasMoreElements()){
            // Get the id of the rd from the hashtable
            String id = (String)e.nextElement();
            // Get the current list of acl for this rd
            LinkedList acl = (LinkedList)list.get(id);
            Log.debug("[IMPSArchive] RD = " + id);
            if (acl.remove(user)){
                // Only if this removal is succesful
                Log.debug("[IMPSArchive] Removed user " + user + " from " +
                          "the acl list of " + id);
                // construct the soif object to be sent to servlet
                SOIF soif = new SOIF("DOCUMENT", SEARCH_SERVLET
                                     + "&scope=" + id);
                if (ADMIN.equals("") && acl.size() == 0) {
                    // There are no admins, so should the acl list of the
                    // rd become empty then we need to delete this rd
                    Log.debug("[IMPSArchive] ReadACL size is 0");
                    deleteList.add(soif);
                } else {
                    StringTokenizer st = new StringTokenizer(ADMIN, ";");
                    int count = 0;
                    while (st.hasMoreTokens()){
                        String stracl = st.nextToken();
                        soif.insert(READACL, stracl, count);
                        count++;
                    }
                    for (int i=0; i< acl.size(); i++) {
                        String stracl = (String)acl.get(i);
                        soif.insert(READACL, stracl, i+count);
                    }
                    removeaclList.add(soif);
                    Log.debug("[IMPSArchive] Added " + id + " to the "
                            + "removeacl list");
                }
            }
        }
        return;
    }

    private static void printTestData(String data, String op, String user){
        psTest.println("---START OP---");
        psTest.println(data);
        psTest.println("---END OP---");
        psTest.println("---START USER---");
        psTest.println(op);
        psTest.println("---END USER---");
        psTest.println("---START DATA---");
        psTest.println(user);
        psTest.println("---END DATA---");
    }

}
