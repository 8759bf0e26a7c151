/*
 * Connects the server to an LDAP directory for lookups, searches, logins and optional
 * self-registration. The constructor reads all settings from ServerConfig, builds the attribute
 * lists to request and picks LDAP- or file-backed storage. Lookups borrow a DirContext from the
 * shared LDAPPool and hand it back in a finally block; most retry once after a
 * CommunicationException, closing the broken context instead of recycling it. Entries become
 * LocalUser or NMSGroup objects through createUser and createGroup, which both copy attributes
 * with setAttributes. SASL offers PLAIN only, and getSASLProvider needs getSupportedMechanisms
 * called first to fill its lookup map.
 */
package com.meltatra.im.server;

import com.meltatra.im.server.sasl.PlainSASLProvider;
import com.meltatra.im.server.util.RenegadeLDIF;
import com.sun.im.identity.util.Auth;
import com.sun.im.provider.ConferenceStore;
import com.sun.im.provider.NewsStorageProvider;
import com.sun.im.provider.PolicyProvider;
import com.sun.im.provider.Realm;
import com.sun.im.provider.RealmException;
import com.sun.im.provider.RealmSearchResults;
import com.sun.im.provider.SASLRealm;
import com.sun.im.provider.SASLServerProvider;
import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.LimitExceededException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import com.sun.im.service.util.StringUtility;

public class LDAPRealm implements Realm, SASLRealm {

    /**
     * Keys looked up in ServerConfig by the constructor; each matching constant ending in Def
     * below is the value used when a key is missing.
     */
    private static final String rootConfigName = "iim_ldap.searchbase";
    private static final String serverConfigName = "iim_ldap.host";
    private static final String usesslConfigName = "iim_ldap.usessl";
    private static final String groupSearchFilterName = "iim_ldap.groupbrowsefilter";
    private static final String userSearchFilterName = "iim_ldap.userbrowsefilter";
    private static final String searchByIDFilterName = "iim_ldap.usergroupbyidsearchfilter";
    private static final String searchByNameFilterName = "iim_ldap.usergroupbynamesearchfilter";
    private static final String searchByMailFilterName = "iim_ldap.usergroupbymailsearchfilter";
    private static final String allowWildCardInIdName = "iim_ldap.allowwildcardinuid";
    private static final String loginFilterName = "iim_ldap.loginfilter";
    private static final String userClassName = "iim_ldap.userclass";
    private static final String groupClassName = "iim_ldap.groupclass";
    private static final String groupDisplayAttrName = "iim_ldap.groupdisplay";
    private static final String userAttributesName = "iim_ldap.user.attributes";
    private static final String groupAttributesName = "iim_ldap.group.attributes";
    private static final String userDisplayAttrName = "iim_ldap.userdisplay";
    private static final String userUIDAttrName = "iim_ldap.useruidattr";
    private static final String groupMemberAttrName = "iim_ldap.groupmemberattr";
    private static final String userMailAttrName = "iim_ldap.usermailattr";
    private static final String userPasswordAttrName = "iim_ldap.userpasswordattr";
    private static final String groupMemberURLAttrName = "iim_ldap.groupmemberurlattr";
    private static final String roleFilterAttrName = "iim_ldap.rolefilterattr";
    private static final String roleDNAttrName = "iim_ldap.rolednattr";
    private static final String managedRoleObjectClassName =
            "iim_ldap.managedroleobjectclass";
    private static final String searchLimitName = "iim_ldap.searchlimit";
    private static final String ignoreDomainsName = "iim_ldap.ignoredomains";
    /**
     * In these filter templates {0} is the spot that StringUtility.replaceString fills with the
     * escaped value; the by-ID, by-mail and by-name filters match either a group entry or a person
     * entry.
     */
    private static final String groupSearchFilterDef =
            "(objectclass=groupofuniquenames)";
    private static final String userSearchFilterDef =
            "(objectclass=inetorgperson)";
    private static final String searchByIDFilterDef =
            "(|(&(objectclass=groupofuniquenames)(uid={0}))(&(objectclass=inetorgperson)(uid={0})))";
    private static final String searchByMailFilterDef =
            "(|(&(objectclass=groupofuniquenames)(mail={0}))(&(objectclass=inetorgperson)(mail={0})))";
    private static final String searchByNameFilterDef =
            "(|(&(objectclass=groupofuniquenames)(cn={0}))(&(objectclass=inetorgperson)(cn={0})))";
    private static final String loginFilterDef =
            "(&(objectclass=inetorgperson)(uid={0}))";
    private static final String userClassDef = "inetOrgPerson";
    private static final String groupClassDef = "groupOfUniqueNames";
    private static final String orgDepthName = "iim_ldap.orgdepth";
    private static final String groupDisplayAttrDef = "cn";
    private static final String userDisplayAttrDef = "cn";
    private static final String userUIDAttrDef = "uid";
    private static final String userMailAttrDef = "mail";
    private static final String userPasswordAttrDef = "userpassword";
    private static final String groupMemberAttrDef = "uniquemember";
    private static final String groupMemberURLAttrDef = "memberurl";
    private static final String managedRoleObjectClassDef = "nsManagedRoleDefinition";
    private static final String roleFilterAttrDef = "nsRoleFilter";
    private static final String roleDNAttrDef = "nsRoleDN";
    private static final String userDomainAttrDef = "sunPreferredDomain";
    /**
     * Number of DN components stripped from a user's DN to form that user's search base in
     * getSearchBase; 0 makes every user search from root. It is static, so each constructed realm
     * overwrites it for all instances when the setting is present.
     */
    private static int _orgDepth = 0;
    /**
     * Attribute names passed as returning attributes: this array for single-user reads, the group
     * array for group reads, and the combined array for generic searches whose results may be
     * either kind.
     */
    private String[] userAttributeArray = null;
    private String[] groupAttributeArray = null;
    private String[] userGroupAttributeArray = null;
    /**
     * Search base for all lookups, stored with each ", " collapsed to "," so that it concatenates
     * and compares consistently with DNs that also pass through removeSpaces.
     */
    String root = "";
    boolean _ignoreDomains = false;
    private String server = "";
    /**
     * Result cap for generic searches: -1 makes search return status 4 without querying, a
     * positive value is set as the JNDI count limit, and 0 or other negatives leave the
     * directory's own limit in force.
     */
    private int searchLimit = 40;
    protected String groupSearchFilter =
            "(objectclass=groupofuniquenames)";
    protected String userSearchFilter =
            "(objectclass=inetorgperson)";
    private String loginFilter =
            "(&(objectclass=inetorgperson)(uid={0}))";
    private String searchByNameFilter =
            "(|(&(objectclass=groupofuniquenames)(cn={0}))(&(objectclass=inetorgperson)(cn={0})))";
    private String searchByIDFilter =
            "(|(&(objectclass=groupofuniquenames)(uid={0}))(&(objectclass=inetorgperson)(uid={0})))";
    private String searchByMailFilter =
            "(|(&(objectclass=groupofuniquenames)(mail={0}))(&(objectclass=inetorgperson)(mail={0})))";
    /**
     * Lower-cased object class names; search compares lower-cased objectclass values against these
     * to decide whether an entry is a user or a group.
     */
    private ArrayList userClass = new ArrayList();
    private ArrayList groupClass = new ArrayList();
    private boolean allowWildCardInId = false;
    String groupDisplayAttr = "cn";
    String userDisplayAttr = "cn";
    String userUIDAttr = "uid";
    String userMailAttr = "mail";
    String userPasswordAttr = "userpassword";
    String groupMemberAttr = "uniquemember";
    String groupMemberURLAttr = "memberurl";
    String roleFilterAttr = "nsRoleFilter";
    String roleDNAttr = "nsRoleDN";
    private String managedRoleObjectClass = "nsManagedRoleDefinition";
    /**
     * Counts authenticate calls so that every thousandth one can force garbage collection.
     */
    int authcount;
    LDAPPool ldap = LDAPPool.getDefault();
    boolean _usessl = false;
    /**
     * Starts as the user attribute names; the constructor later adds schema and group names to it,
     * and the enlarged set is also what trySSO passes to SSO.verify.
     */
    HashSet userAttributeSet = new HashSet(7);
    HashSet groupAttributeSet = new HashSet(7);
    
    // for registration
    Attributes _regisAttributes;
    /**
     * True only after registration settings, the attribute template and regisBaseValid all succeed
     * in the constructor; createUser, removeUser and changeUserPassword stop early when it is
     * false.
     */
    boolean _regisEnabled = false;
    static String REGISTRATION_PROPERTIES = "registration.properties";
    static String REGISTRATION_LDIF = "registration.ldif";
    static final String regisEnableName = "iim.register.enable";
    static final String regisBaseName = "iim_ldap.register.basedn";
    static final String regisDomainName = "iim_ldap.register.domain";
    
    /**
     * Parsed registration DN; createUser clones it and appends the new user's RDN, so the stored
     * Name itself is never changed.
     */
    Name _regisBase;
    
    /**
     * Domain given to users created by self-registration; defaults to NMS.getName() when the
     * setting is missing or empty.
     */
    String _regisDomain;
    
    private ConferenceStore _conferenceStore;
    private NewsStorageProvider _newsChannelStore;
    private UserSettingsStorageProvider _userStore;
    
    /** Cached policy provider */
    private static PolicyProvider _policyProvider = null;

    /**
    * Construct an LDAP realm.
    * @exception RealmException
    * @exception FileNotFoundException
    * @exception IOException
    */
    public
    LDAPRealm()
        throws
            RealmException,
            FileNotFoundException,
            IOException
    {
        ServerConfig sc = ServerConfig.getServerConfig();
        
        // The search base is read first because the registration block below parses its base with
        // a parser obtained for root.
        root = removeSpaces(sc.getSetting(LDAPRealm.rootConfigName, ""));
        server = sc.getSetting(serverConfigName, "");
        groupSearchFilter = sc.getSetting(groupSearchFilterName, groupSearchFilterDef);
        userSearchFilter = sc.getSetting(userSearchFilterName, userSearchFilterDef);
        loginFilter = sc.getSetting(loginFilterName, loginFilterDef);
        searchByIDFilter = sc.getSetting(searchByIDFilterName, searchByIDFilterDef);
        searchByMailFilter = sc.getSetting(searchByMailFilterName, searchByMailFilterDef);
        searchByNameFilter = sc.getSetting(searchByNameFilterName, searchByNameFilterDef);
        
        try
        {
            _usessl = StringUtility.getBoolean(sc.getSetting(usesslConfigName, "false"));
        }
        catch(Exception se){};        

        // The class lists are comma-separated and lower-cased here because search lower-cases each
        // objectclass value before looking it up.
        String vals = sc.getSetting(userClassName, userClassDef);
        StringTokenizer st = new StringTokenizer(vals, ",");
        while(st.hasMoreTokens())
        {
            userClass.add(st.nextToken().toLowerCase());
        }

        vals = sc.getSetting(groupClassName, groupClassDef);
        st = new StringTokenizer(vals, ",");
        while(st.hasMoreTokens())
        {
            groupClass.add(st.nextToken().toLowerCase());
        }

        // Write position into userAttributeArray, carried across the three fill loops below.
        int index = 0;

        userDisplayAttr = sc.getSetting(userDisplayAttrName,
                    userDisplayAttrDef);
        userAttributeSet.add(userDisplayAttr);

        userUIDAttr = sc.getSetting(userUIDAttrName,
                    userUIDAttrDef);
        userAttributeSet.add(userUIDAttr);

        userMailAttr = sc.getSetting(userMailAttrName,
                    userMailAttrDef);
        userAttributeSet.add(userMailAttr);

        // The password attribute is read but not added to userAttributeSet, so lookups only fetch
        // it when it is also listed in the extra user attributes setting.
        userPasswordAttr = sc.getSetting(userPasswordAttrName,
                    userPasswordAttrDef);
        // objectclass is always requested so that checkRequiredClass can inspect a user's object
        // classes after login.
        userAttributeSet.add("objectclass");

        vals = sc.getSetting(userAttributesName, "");
        st = new StringTokenizer(vals, ",");
        while(st.hasMoreTokens())
        {
            // Extra user attributes from configuration are lower-cased before joining the set.
            userAttributeSet.add(st.nextToken().toLowerCase());
        }


        // add iPlanet IM attributes,
        // these attributes are optional. we want to ensure we try to add the below attibutes
        // only if the directory in which they will be added supports the schema elements.
        HashSet imAttr = new HashSet();
        HashSet presenceAttr = new HashSet();
        // A property store of 1 is the same condition that later selects the LDAP storage
        // providers; only then are the IM and presence object class definitions read from the
        // directory schema so their MAY and MUST attributes are requested too.
        if(NMS.getPropStore()==1)
        {
            DirContext dc = null;
            try
            {
                dc = ldap.getContext();

 				// The schema is read through a pooled context; the finally below returns it
 				// whether or not the reads succeed.
 				DirContext schema = dc.getSchema("");
		
				/* Get all the attributes for the class definition of
				* sunIMUser. */
				Attributes imAttrs = schema.getAttributes("ClassDefinition/sunimuser");
		
				/* Checking MAY attributes */
				Attribute imMay = imAttrs.get("MAY");
				// MAY and MUST lists are merged into one set, so an attribute named in both
				// appears once.
				if (imMay != null)
				{
                    NamingEnumeration values = imMay.getAll();
                    while (values.hasMore())
                    {
                        imAttr.add((String)values.next());
                    }
				}
		
				/* Checking MUST attributes */
				Attribute imMust = imAttrs.get("MUST");
				if (imMust != null)
				{
                    NamingEnumeration values = imMust.getAll();
                    while (values.hasMore())
                    {
                        imAttr.add((String)values.next());
                    }
				}

 				Attributes presenceAttrs = schema.getAttributes("ClassDefinition/sunpresenceuser");
		
				/* Checking MAY attributes */
				Attribute presenceMay = presenceAttrs.get("MAY");
				if (presenceMay != null)
				{
                    NamingEnumeration values = presenceMay.getAll();
                    while (values.hasMore())
                    {
                        presenceAttr.add((String)values.next());
                    }
				}
		
				/* Checking MUST attributes */
				Attribute presenceMust = presenceAttrs.get("MUST");
				if (presenceMust != null)
				{
                    NamingEnumeration values = presenceMust.getAll();
                    while (values.hasMore())
                    {
                        presenceAttr.add((String)values.next());
                    }
				}
            }
            catch (Exception e)
            {
                // A schema failure is only logged; construction continues with whatever the two
                // sets already hold, possibly nothing.
                Log.error("[LDAP] failed to get sunIMUser and sunPresenceUser attributes name: " + e.getMessage());
            }
            finally
            {
                ldap.recycleContext(dc);
            }
        }

        // finish fixing user attributes
        userAttributeArray = new String[userAttributeSet.size() + imAttr.size() + presenceAttr.size()];
        // The array is filled in order: configured user attributes, then IM schema attributes,
        // then presence schema attributes, with index running on across the three loops.
        Iterator userIterator = userAttributeSet.iterator();
        while(userIterator.hasNext())
            userAttributeArray[index++] = (String)userIterator.next();

        Iterator imIterator = imAttr.iterator();
        while(imIterator.hasNext())
            userAttributeArray[index++] = (String)imIterator.next();

        Iterator presenceIterator = presenceAttr.iterator();
        while(presenceIterator.hasNext())
            userAttributeArray[index++] = (String)presenceIterator.next();

        // finish user side, do groups

        groupMemberAttr = sc.getSetting(groupMemberAttrName,
                    groupMemberAttrDef);
        // The group side mirrors the user side: member, display and member-URL attributes are
        // requested for every group read.
        groupAttributeSet.add(groupMemberAttr);

        groupDisplayAttr = sc.getSetting(groupDisplayAttrName,
                    groupDisplayAttrDef);
        groupAttributeSet.add(groupDisplayAttr);

        groupMemberURLAttr = sc.getSetting(groupMemberURLAttrName,
                    groupMemberURLAttrDef);
        groupAttributeSet.add(groupMemberURLAttr);

        // Role filter, role DN and the managed role object class are used by createGroup to
        // recognise role-based dynamic groups; they are not added to groupAttributeSet here.
        roleFilterAttr = sc.getSetting(roleFilterAttrName,
                    roleFilterAttrDef);

        roleDNAttr = sc.getSetting(roleDNAttrName, roleDNAttrDef);
        managedRoleObjectClass = sc.getSetting(managedRoleObjectClassName,
                    managedRoleObjectClassDef);

        vals = sc.getSetting(groupAttributesName, "");
        st = new StringTokenizer(vals, ",");
        while(st.hasMoreTokens())
        {
            groupAttributeSet.add(st.nextToken().toLowerCase());
        }

        // finish group side
        groupAttributeArray = new String[groupAttributeSet.size()];
        // index is reset because the group array is filled from position 0.
        index =0;
        Iterator groupIterator = groupAttributeSet.iterator();
        while(groupIterator.hasNext())
            groupAttributeArray[index++] = (String)groupIterator.next();

        // union user and group attrs
        userAttributeSet.addAll(imAttr);
        // userAttributeSet becomes the union of user, schema and group attribute names plus
        // objectclass, which generic search needs to classify each entry; this changes the set
        // passed to SSO.verify as well.
        userAttributeSet.addAll(presenceAttr);
        userAttributeSet.addAll(groupAttributeSet);
        userAttributeSet.add("objectclass");
        userGroupAttributeArray = new String[userAttributeSet.size()];

        index = 0;
        Iterator userGroupIterator = userAttributeSet.iterator();
        while(userGroupIterator.hasNext())
            userGroupAttributeArray[index++] = (String)userGroupIterator.next();

        // A missing or empty limit keeps the default of 40; a non-numeric value throws
        // NumberFormatException out of the constructor.
        String tsearchLimit = sc.getSetting(searchLimitName);
        if ( (tsearchLimit != null) && (tsearchLimit.length() != 0) )
            searchLimit = Integer.parseInt(tsearchLimit);

        // Only the exact word true, in any case, enables wildcards in ID and mail searches.
        String t = sc.getSetting(allowWildCardInIdName, "false");
        if ( t.equalsIgnoreCase("true") )
            allowWildCardInId = true;

        vals = sc.getSetting(orgDepthName);

        // Same parsing as the search limit: empty keeps 0, non-numeric text fails construction.
        if((vals != null) && (vals.length() > 0)) _orgDepth = Integer.parseInt(vals);

        _ignoreDomains = StringUtility.getBoolean(sc.getSetting(ignoreDomainsName, "false"), false);

        try
        {
            // Storage providers follow the property store: LDAP-backed classes for 1, file-backed
            // ones otherwise. A failure is only printed, leaving the not yet assigned providers
            // null.
            if (NMS.getPropStore() == 1)
            {
                _conferenceStore = new LDAPGroupChatStorage();
                _newsChannelStore = new LDAPNewsStorage();
                _userStore = new LDAPUserSettings();
            } else {
                _newsChannelStore = new  FileNewsStorage();
                _conferenceStore = new FileGroupChatStorage();
                _userStore = new FileUserSettings();
            }
        } catch(Exception e) {
            Log.printStackTrace(e);
        }
                
        // Self-registration setup; any exception below is caught at the end and turns registration
        // off instead of failing construction.
        _regisEnabled = StringUtility.getBoolean(sc.getSetting(LDAPRealm.regisEnableName, "false"));
        if (_regisEnabled) {
            try {
                // The registration base is parsed with the name parser for root so it is a Name
                // that can later be cloned and extended in createUser.
                vals = sc.getSetting(regisBaseName, null);
                if((vals != null) && (vals.length() > 0)) {
                    DirContext rc = ldap.getContext();
                    try {
                        NameParser parser = rc.getNameParser(root);
                        _regisBase=parser.parse(vals);
                    } finally {
                        ldap.recycleContext(rc);
                    }
                } else {
                    Log.error("[LDAP] cannot initialize registration - missing registration base ("+
                        regisBaseName+")");
                    // Registration is switched off here, yet setup goes on; regisBaseValid later
                    // also returns false because _regisBase stays null.
                    _regisEnabled = false;
                }
                _regisDomain = sc.getSetting(regisDomainName, NMS.getName());
                // An empty domain setting is treated like a missing one.
                if ("".equals(_regisDomain)) _regisDomain = NMS.getName();
    
                // build map of attributes
                _regisAttributes = new BasicAttributes(true);
    
                // read LDIF attributes, if it exists
                String filename =NMS.getConfigDir()+File.separator+REGISTRATION_LDIF;
                // An LDIF file in the config directory takes precedence; without it the properties
                // file is read, and if that one is absent too FileInputStream throws
                // FileNotFoundException and registration is disabled.
                File f = new File(filename);
                if (f.exists()) {
                    FileInputStream is=new FileInputStream(filename);
                    RenegadeLDIF ldif = new RenegadeLDIF(is);
                    _regisAttributes = ldif.attributes();
                } else {
    
                    // read property file
                    Properties props=new Properties();
                    FileInputStream is=new FileInputStream(
                        NMS.getConfigDir()+File.separator+REGISTRATION_PROPERTIES);
                    try {
                        props.load(is);
                    } finally {
                        is.close();
                    }
    
                    // add attributes to map
                    Iterator propIterator = props.entrySet().iterator();
                    while(propIterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)propIterator.next();
    
                        // Each property key names an attribute and its value is split on commas
                        // with each part trimmed, so objectclass=top, person yields the values top
                        // and person.
                        Attribute a = new BasicAttribute((String)entry.getKey());
                        st = new StringTokenizer((String)entry.getValue(), ",");
                        while(st.hasMoreTokens()) {
                            a.add(st.nextToken().trim());
                        }
                        _regisAttributes.put(a);
                    }
                }
    
                // make sure objectclasses for IM are attached
                if (NMS.getPropStore()==1) {
                    Attribute a = _regisAttributes.get("objectclass");
                    if (a==null) a=new BasicAttribute("objectclass");
                    Vector v=new Vector();
                    for(int j=0 ; j < a.size() ; j++) {
                        v.add((String)a.get(j));
                    }
                    if (!v.contains("sunimuser")) {
                        a.add("sunimuser");
                    }
                    if (!v.contains("sunpresenceuser")) {
                        a.add("sunpresenceuser");
                    }
                    _regisAttributes.put(a);
                }
                
                // Disables registration when the base lies outside root or does not exist in the
                // directory.
                if(!regisBaseValid()) {
                    Log.error("[LDAP] registration parameter invalid, disable self registration");
                    _regisEnabled=false;
                }
            } catch(Exception e) {
                if (Log.dbgon()) Log.debug("[LDAP] failed to initialize registration: "+e.getMessage());
                Log.printStackTrace(e);
                _regisEnabled=false;
            }
        }
        
    }

    public void
    stop()
    {
        // Closes the pool obtained from LDAPPool.getDefault().
        ldap.close();
    }

    /**
     * Returns the static members of a group by reading its member attribute and resolving each
     * value through getPrincipal; the result is null when the group lists no members, and an
     * element is null when getPrincipal finds no entry. Unlike the other lookups there is no
     * retry: any failure is logged and thrown as RealmException.
     */
    public CollaborationPrincipal[]
    expandGroup(CollaborationPrincipal principal, CollaborationGroup nlg) throws RealmException
    {
        int retry = 0;
        String uid = ((NMSGroup) nlg).getDistinguishedName();
        // Normalised so the DN matches the form stored elsewhere by removeSpaces.
        uid = removeSpaces(uid);
        String errorMessage = null;
        CollaborationPrincipal res[] = null;
        DirContext dc = null;
        try {
            dc = ldap.getContext();
            Attributes attrs = dc.getAttributes(uid, groupAttributeArray);
            LinkedList v = new LinkedList();
            if(attrs != null) {
                Attribute attr = attrs.get(groupMemberAttr);
                if(attr != null) {
                    NamingEnumeration e = attr.getAll();
                    while(e != null && e.hasMore()) {
                        Object s = e.next();
                        // Member values are DNs, so getPrincipal takes its direct read path
                        // because they contain '='.
                        v.add(removeSpaces(s.toString()));
                    }
                }
            }
            // res stays null when no members were read, and the loop then has nothing to fill.
            if(v.size() > 0)
                res = new IMPrincipal[v.size()];
            int n = 0;
            for(Iterator i = v.iterator(); i.hasNext(); ) {
                CollaborationPrincipal u = getPrincipal(principal, (String)i.next());
                res[n++] = u;
            }
            return res;
        } catch (CommunicationException e) {
            Log.printStackTrace(e);
            errorMessage = "[LDAP] expandGroup("+uid+"):"+e.toString();
            try {
                // After a communication failure the context is closed and set to null, so the
                // finally does not hand it back to the pool.
                dc.close();
            } catch (Exception ce) {}
            // a broken context is not handed back to the pool
            dc = null;
        } catch (Exception e) {
            Log.printStackTrace(e);
            errorMessage = "[LDAP] expandGroup("+uid+"):"+e.toString();
        } finally {
            ldap.recycleContext(dc);
        }

        Log.error(errorMessage);
        throw new RealmException(errorMessage);


    }

    private NMSGroup
    createGroup(Attributes attrs, String name, String domain)
        throws
            NamingException,
            RealmException
    {
        String displayname = name;
        Attribute attr = attrs.get(groupDisplayAttr);
        if(attr != null)
            displayname = attr.get().toString();
        else
            Log.info("[LDAP] " + name + " has no value for " + groupDisplayAttr);
            
        String filter = null;
        // The default scope for a dynamic group is getSearchBase(domain), which returns root.
        String scope = getSearchBase(domain);

        // first check for memberurl
        attr = attrs.get(groupMemberURLAttr);
        if(attr != null)
        {
            filter = attr.get().toString();
            // A member URL not starting with ldap: is used as the filter text itself.
            if(filter.startsWith("ldap:"))
            {
                try {
                    String[] s = parseLDAPURL(filter, root);
                    scope = s[0];
                    filter = s[1];
                }
                catch(Exception e) {
                    Log.printStackTrace(e);
                    // A URL that cannot be parsed falls through to the role checks as if no member
                    // URL existed.
                    filter = null;
                }
            }
        }

        if(filter == null)
        {
            attr = attrs.get(roleFilterAttr);
            if(attr != null)
                filter = "(" + attr.get().toString() + ")";
        }

        if(filter == null)
        {
            attr = attrs.get("objectclass");
            if(attr != null && attr.contains(managedRoleObjectClass))
            {
                // For a managed role the members are entries whose roleDN attribute equals this
                // group's DN, for example (nsRoleDN=cn=staff,o=ex) with the defaults.
                filter = "(" + roleDNAttr + "=" + name + ")";
            }
        }
        NMSGroup g = null;
        if (filter != null)
        {
            // A non-empty filter lacking parentheses is wrapped so it can be nested; an empty one
            // leaves just the user filter inside (&...).
            if (filter.length() > 0)
            {
                if (!filter.startsWith("("))
                    filter = "(" + filter + ")";
            }
            // Every dynamic filter is ANDed with userSearchFilter so membership only ever matches
            // user entries.
            filter = "(&" + filter + userSearchFilter+ ")";
            if (Log.dbgon()) Log.debug("[LDAP] Found dynamic group: " + displayname + " <" + name + ">" + " " + filter);
            g = new NMSGroup(name, domain, displayname, filter, scope);
        }
        else
        {
            if (Log.dbgon()) Log.debug("[LDAP] Found static group: " + displayname + " <" + name + ">");
            g = new NMSGroup(name, domain, displayname);
        }
        // All returned attributes are copied onto the group, under both original and lower-case
        // names.
        setAttributes(g, attrs);
        return g;


    }

    /**
     * Builds a LocalUser from an entry. defaultUid is the entry's DN in every caller here; the uid
     * attribute replaces it as the user ID when present, and the DN is kept as both distinguished
     * name and "dn" attribute. Returns null only when neither gives a value.
     */
    private LocalUser
    createUser(Attributes attrs, String defaultUid, String domain)
        throws
            NamingException
    {
        String uid = defaultUid;
        Attribute attr = attrs.get(userUIDAttr);
        if(attr != null)
            uid = attr.get().toString();
        if(uid == null)
        {
            Log.error("[LDAP] Cannot find a UID attribute for user " + uid);
            return null;
        }
        String displayName = null;
        attr = attrs.get(userDisplayAttr);
        if(attr != null)
            displayName = attr.get().toString().trim();
        String mail = null;
        attr = attrs.get(userMailAttr);
        if(attr != null)
            mail = attr.get().toString().trim();
        // The ID passes through quoteSpecialCharacters, which getPrincipal and getDN reverse with
        // unquoteSpecialCharacters before filling the login filter.
        LocalUser u = new LocalUser(StringUtility.quoteSpecialCharacters(uid), domain, displayName, mail);
        u.setDistinguishedName(defaultUid);
        u.setAttribute("dn", defaultUid);
        setAttributes(u, attrs);
        return u;
    }

    public CollaborationGroup
    getGroup(CollaborationPrincipal principal, String dn)
        throws RealmException
    {
        // The principal only selects the search base, which the next method uses solely to derive
        // the domain.
        return getGroup(getSearchBase(principal), dn);
    }

    /**
     * Reads a group entry by DN; searchBase only supplies the domain. Two attempts are made after
     * communication failures with a 500 ms pause between them; any other error, a null attribute
     * set or two failed attempts give null.
     */
    CollaborationGroup
    getGroup(String searchBase, String dn)
        throws RealmException
    {
        int retry = 0;
        while(retry < 2)
        {
            if (Log.dbgon()) Log.debug("[LDAP] searching group : " + dn);
            DirContext dc = null;
            try {
                dc = ldap.getContext();
                Attributes attrs = dc.getAttributes(dn, groupAttributeArray);
                if(attrs == null)
                    return null;
                return createGroup(attrs, dn, getDomainName(searchBase));
            } catch (CommunicationException e) {
                Log.error("[LDAP] group get attributes failed: "+dn+" "+e);
                try {
                    dc.close();
                } catch (Exception ce) {}
                dc = null;
                retry++;
                try {
                    Thread.sleep(500);                          // Sleep 500 milliseconds
                } catch (Exception se) {}
                continue;
            } catch (Exception e) {
                Log.error("[LDAP] group get attributes failed: "+dn+" "+e );
                Log.printStackTrace(e);
                return null;
            } finally {
                ldap.recycleContext(dc);
            }
        }
        return null;
    }

    public CollaborationPrincipal
    getPrincipal(CollaborationPrincipal principal, String uid)
        throws RealmException
    {
        return getPrincipal(getSearchBase(principal), uid);
    }

    public CollaborationPrincipal
    getPrincipal(String searchBase, String uid)
        throws RealmException
    {

        int i = uid.indexOf('=');
        if(i == -1)
        {
            String domain = StringUtility.getDomainFromAddress(uid, null);
            if(domain != null && domain.equalsIgnoreCase(getDomainName(searchBase)))
                uid = StringUtility.getLocalPartFromAddress(uid);
            // Wildcards are escaped here too, so a '*' in the ID matches literally rather than
            // selecting any entry.
            String searchfor = StringUtility.replaceString("{0}", escapeFilterValue(StringUtility.unquoteSpecialCharacters(uid), true), loginFilter);
            int retry = 0;
            while(retry < 2) {
                DirContext dc = null;
                SearchControls con = new SearchControls();
                con.setSearchScope(SearchControls.SUBTREE_SCOPE);
                con.setReturningAttributes(userAttributeArray);
                try {
                    dc = ldap.getContext();
                    if (Log.dbgon()) Log.debug("[LDAP] Searching for user by uid: filter="+searchfor+" base="+root);
                    NamingEnumeration e = dc.search(searchBase, searchfor, con);
                    if (e==null||!e.hasMore()) {
                        return null;
                    }

                    // Only the first match is used; other entries matching the filter are ignored.
                    SearchResult si = (SearchResult)e.next();
                    Attributes attrs = si.getAttributes();
                    if(attrs == null) return null;
                    if (Log.dbgon()) Log.debug("[LDAP] User found, uid="+uid);
                    // Search results carry names relative to the base, so getAbsoluteName rebuilds
                    // the full DN stored on the user.
                    return createUser(attrs, getAbsoluteName(si, searchBase), getDomainName(searchBase));
                } catch (CommunicationException e) {
                    Log.error("[LDAP] UID search failed: "+uid+" "+e);
                    try {
                        dc.close();
                    } catch (Exception ce) {}
                    dc = null;
                    retry++;
                    try {
                        Thread.sleep(500);                          // Sleep 500 milliseconds
                    } catch (Exception se) {}
                    continue;
                } catch (Exception e) {
                    Log.error("UID search failed: "+uid+" "+e);
                    Log.printStackTrace(e);
                    return null;
                } finally {
                    ldap.recycleContext(dc);
                }
            }
        }
        else
        {
            int retry = 0;
            while(retry < 2)
            {
                DirContext dc = null;
                if (Log.dbgon()) Log.debug("[LDAP] Getting displayname for user : " + uid);
                try
                {
                    dc = ldap.getContext();
                    // The DN form reads the entry directly without a search, requesting the user
                    // attribute list.
                    Attributes attrs = dc.getAttributes(uid, userAttributeArray);
                    if(attrs == null)
                        return null;
                    return (createUser(attrs, uid, getDomainName(searchBase)));
                }
                catch(CommunicationException e)
                {
                    Log.error("[LDAP] UID get attributes failed: " + uid + " " + e);
                    try
                    {
                        dc.close();
                    }
                    catch(Exception ce) { }
                    dc = null;
                    retry++;
                    try
                    {
                        Thread.sleep(500); // Sleep 500 milliseconds
                    }
                    catch(Exception se) { }
                    continue;
                }
                catch(Exception e)
                {
                    Log.error("[LDAP] UID get attributes failed: " + uid + " " + e);
                    Log.printStackTrace(e);
                    return null;
                }
                finally
                {
                    ldap.recycleContext(dc);
                }
            }
        }
        return null;
    }

    /**
    * Perform a LDAP search.
    *
    * @param principal the user the search base is derived from
    * @param pattern the search pattern
    * @param attributeType the kind of attribute to search on
    * @param filter extra search criteria
    * @return the search status and a list of results
    */
    public RealmSearchResults
    search(CollaborationPrincipal principal, String pattern, int attributeType, String filter)
        throws RealmException
    {
        String base = getSearchBase(principal);
        return search( base, pattern, attributeType, filter );
    }
    
    /**
     * Builds a filter from a pattern and the kind of attribute: 2 searches by ID, 4 by mail,
     * anything else by name. The pattern is escaped except for '*', and for ID and mail every '*'
     * is then removed unless wildcards are allowed. Example: a*(b by ID gives a\28b in place of
     * {0}. A non-empty filter argument must be a complete parenthesised filter, since it is ANDed
     * by plain concatenation.
     */
    public RealmSearchResults
    search(String base, String pattern, int attributeType, String filter)
    {
        // A limit of -1 turns searching off and returns status 4 with no results.
        if (searchLimit == -1) return new SearchReply(4, null);
        pattern = escapeFilterValue(pattern, false);
        String searchfor;
        switch ( attributeType ) {
                case 2: // search by id
                    if ( !allowWildCardInId )
                        pattern = StringUtility.replaceString("*", "", pattern);
                    searchfor = StringUtility.replaceString("{0}", pattern, searchByIDFilter);
                    break;
                case 4: // search by mail
                    if ( !allowWildCardInId )
                        pattern = StringUtility.replaceString("*", "", pattern);
                    searchfor = StringUtility.replaceString("{0}", pattern, searchByMailFilter);
                    break;
                default:
                    searchfor = StringUtility.replaceString("{0}", pattern, searchByNameFilter);
                    break;
        }
            
        if ( filter != null && filter.length() > 0 ) {
                searchfor = "(&" + filter + searchfor + ")";
        }
        return search(searchfor, base);
    }
    
    
    /**
     * Perform a LDAP search.
     *
     * @param searchFilter the ldap search filter
     * @param baseDN the ldap search base
     * @return the search status and a list of results
     */
    public RealmSearchResults search(String searchFilter, String baseDN)
    {
        String base = baseDN;
        if(base == null)
        {
            base = root;
        }
        int retry = 0;
        while(retry < 2)
        {
            DirContext dc = null;
            Vector v = new Vector();
            try
            {
                dc = ldap.getContext();
                SearchControls con = new SearchControls();
                con.setSearchScope(SearchControls.SUBTREE_SCOPE);
                // The combined attribute list is requested because the entries can be users or
                // groups and both kinds are built from these attributes.
                con.setReturningAttributes(userGroupAttributeArray);
                // if the search limit is not set, it will default to the directory server's setting
                if ( searchLimit > 0 )
                    con.setCountLimit(searchLimit);
                if (Log.dbgon()) Log.debug("[LDAP] Search: filter="+searchFilter+" base="+baseDN);
                NamingEnumeration e = dc.search(base, searchFilter, con);
                while(e.hasMore())
                {
                                            
                    boolean userentry = false;
                    boolean groupentry = false;
                    SearchResult si = (SearchResult)e.next();
                    Attributes attrs = si.getAttributes();
                    Attribute objectclass = attrs.get("objectclass");
                    // Classify the entry as user or group; anything else is skipped.
                    NamingEnumeration values = objectclass.getAll();
                    while(values != null && values.hasMore())
                    {
                        // The loop stops at the first objectclass value that names a user or group
                        // class, so an entry carrying both is classified by whichever value comes
                        // first.
                        String attrvalue = values.next().toString().toLowerCase();
                        if(userClass.contains(attrvalue))
                        {
                            userentry = true;
                            break;
                        }
                        else if(groupClass.contains(attrvalue))
                        {
                            groupentry = true;
                                        break;
                        }
                    }
                    if(userentry)
                    {
                            v.add(createUser(attrs, getAbsoluteName(si, base), getDomainName(base)));
                        continue;
                    }
                    else if(groupentry)
                    {
                        String uid = getAbsoluteName(si, base);
                        v.add(createGroup(attrs, uid, getDomainName(base)));
                        continue;
                    }
                    else
                    {
                        // Entries matching neither class list are left out of the results.
                        continue;
                    }
                }
                IMPrincipal princ[] = new IMPrincipal[v.size()];
                v.copyInto(princ);
                return new SearchReply(2, princ);
            }
            catch(InvalidSearchFilterException e)
            {
                return new SearchReply(3, null);
            }
            catch(LimitExceededException e)
            {
                // JNDI reports the count limit while results are being read, so the Vector already
                // holds the entries seen before the limit and they are returned with status 1.
                IMPrincipal princ[] = new IMPrincipal[v.size()];
                v.copyInto(princ);
                return new SearchReply(1, princ);
            }
            catch(CommunicationException e)
            {
                Log.error("[LDAP] search failed: " + searchFilter + " " + e);
                try
                {
                    dc.close();
                }
                catch(Exception ce) { }
                dc = null;
                retry++;
                continue;
            }
            catch(Exception e)
            {
                Log.warning("[LDAP] search failed: " + searchFilter + " " + e);
                return new SearchReply(5, null);
            }
            finally
            {
                ldap.recycleContext(dc);
            }
        }
        return new SearchReply(5, null);
    }
    
    
    /**
     * Turns a search result name into a full DN. A relative name gets the base appended, for
     * example cn=bob under o=ex becomes cn=bob,o=ex. A name ending in a double quote has the base
     * put inside the quotes, so "cn=a/b" becomes "cn=a/b,o=ex". A null base means root.
     */
    private String
    getAbsoluteName(SearchResult si, String searchBase)
    {
        if(searchBase == null)
            searchBase = root;
        if(si.isRelative())
        {
            String relativeName = removeSpaces(si.getName());
            if(relativeName.endsWith("\""))
            {
                return relativeName.substring(0, relativeName.length() - 1) + "," + searchBase + "\"";
            }
            else
            {
                return relativeName + "," + searchBase;
            }
        }
        else
        {
            return removeSpaces(si.getName());
        }
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP filter value.
     * The wildcard is only escaped if escapeWildcard is set.
     */
    private static String
    escapeFilterValue(String value, boolean escapeWildcard)
    {
        if(value == null)
            return null;
        StringBuffer sb = new StringBuffer(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch(c)
            {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case 0:
                    sb.append("\\00");
                    break;
                case '*':
                    if(escapeWildcard)
                        sb.append("\\2a");
                    else
                        sb.append(c);
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Finds a user's DN by the login filter under root, giving the first match or null. A null
     * returning list means JNDI sends all attributes. Retries once after a communication failure
     * with a 500 ms pause.
     */
    private String
    getDN(String uid)
        throws RealmException
    {
        String searchfor = StringUtility.replaceString("{0}", escapeFilterValue(StringUtility.unquoteSpecialCharacters(uid), true), loginFilter);
        int retry = 0;
        while(retry < 2)
        {
            DirContext dc = null;
            SearchControls con = new SearchControls();
            con.setSearchScope(SearchControls.SUBTREE_SCOPE);
            con.setReturningAttributes(null);
            try
            {
                dc = ldap.getContext();
                if (Log.dbgon()) Log.debug("[LDAP] getDN: filter="+searchfor+" base="+root);
                NamingEnumeration e = dc.search(root, searchfor, con);
                if(e == null || !e.hasMore())
                    return null;
                return getAbsoluteName((SearchResult)e.next(), root);
            }
            catch(CommunicationException e)
            {
                Log.error("[LDAP] UID search failed: " + uid + " " + e);
                try
                {
                    dc.close();
                }
                catch(Exception ce) { }
                dc = null;
                retry++;
                try
                {
                    Thread.sleep(500); // Sleep 500 milliseconds
                }
                catch(Exception se) { }
                continue;
            }
            catch(Exception e)
            {
                Log.error("[LDAP] UID search failed: " + uid + " " + e);
                Log.printStackTrace(e);
                return null;
            }
            finally
            {
                ldap.recycleContext(dc);
            }
        }
        return null;
    }

    /** 
     * Bind user to LDAP using his DN and password.
     * Return true if the authentication is successful
     * else return false
     */
    private boolean
    LDAPSimpleBindAuth(String dn, String possiblePass)
    {
        Hashtable env = new Hashtable();
        if (_usessl)
        {
            env.put(Context.PROVIDER_URL, "ldaps://" + server);
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        else
            env.put(Context.PROVIDER_URL, "ldap://" + server);
        
        // Using the JNDI
        env.put(
            Context.INITIAL_CONTEXT_FACTORY,
            "com.sun.jndi.ldap.LdapCtxFactory");
        
        env.put(Context.SECURITY_PRINCIPAL, dn);
        env.put(Context.SECURITY_CREDENTIALS, possiblePass);
        int retry = 0;
        DirContext ctx = null;
        boolean ret = false;
        while(retry < 2)
        {
            try
            {
                ctx = new InitialDirContext(env);
                if (Log.dbgon()) Log.debug("[LDAP] Success Authenticating user " + dn);
                ret = true;
                break;
            }
            catch(CommunicationException e)
            {
                Log.error("[LDAP] Error Authenticating " + dn + " - CommunicationException - " + e.getMessage());
            }
            catch (Exception e)
            {
                Log.error("[LDAP] Error Authenticating " + dn + " - " + e.getMessage());
            }
            retry++;
            try
            {
                Thread.sleep(100L); // Sleep 100 milliseconds
            }
            catch (Exception e) {}
        }
        if (ctx != null)
        {
            try
            {
                ctx.close();
            }
            catch (Exception ce) {}
        }
        return ret;
    }

	// if write to ldap, make sure user has required objectclass
    boolean checkRequiredClass(LocalUser u, String uid) {
        Set objectClasses = ((IMPrincipal)u).getAttributeValues("objectclass");
        boolean hasIMUserOc = false;
        boolean hasPresenceUserOc = false;
        Iterator i = objectClasses.iterator();
        while (i.hasNext()) {
            String oc = (String)i.next();
            if ("sunimuser".equalsIgnoreCase(oc))
                 hasIMUserOc = true;
            if ("sunpresenceuser".equalsIgnoreCase(oc))
                 hasPresenceUserOc = true;
        }
        if (hasIMUserOc && hasPresenceUserOc)
            return true;
        else {
                Log.info("[LDAP] "+uid+" does not have required objectclass for storing to ldap");
                return false;
         }
    }

    /**
    * Authenticates a user.
    *
    * @param uid the prinicpal id
    * @param possiblePass possible password
    * @return a principal object, or null if the user cannot be authenticated.
    */
    public CollaborationPrincipal
    authenticate(String uid, String possiblePass)
        throws RealmException
    {
        // Empty passwords are refused before any bind, since an LDAP simple bind with a DN and an
        // empty password is an unauthenticated bind that the server can accept.
        if(possiblePass == null || possiblePass.equals("")) return null;

        // IDs containing '*' are rejected before any lookup is made.
        if ( uid.indexOf('*') >= 0 ) {
            Log.info("[LDAP] Invalid user Id: " + uid);
            return null;
        }

        if (Log.dbgon()) Log.debug("[LDAP] Authenticating user " + uid);

        // Every thousandth call forces garbage collection and finalization, for example on calls
        // 1000, 2000 and 3000.
        authcount++;
        if (authcount%1000==0)
        {
            System.gc();
            System.runFinalization();
        }
        
        LocalUser u = null;
        try {
            // Exceptions from SSO are ignored, leaving u null so the directory check below
            // decides.
            u = trySSO(uid, possiblePass);
        } catch(Exception e) {
        }
        // With SSO mode -1 a failed SSO attempt is final and null is returned; any other mode
        // falls back to finding the user and binding with the password.
        if (u==null && SSO.getMode()!=-1) {
            // no sso or sso failed
            u = (LocalUser)getPrincipal(root, uid);
            if (u == null) {
                throw new RealmException("[LDAP] " + uid + " not found.");
            }
            try {
                boolean r = LDAPSimpleBindAuth(u.getDistinguishedName(), possiblePass);
                if(!r) { return null; }
				if (NMS.getPropStore()==1 && !checkRequiredClass(u, uid)) {
					// does not have required objectclass
					return null;
				}
                return u;
            } catch (Exception e) {
                return null;
            }
        } else {
            // sso returned user
            return u;
        }
    }


    /**
     * Authenticates through SSO, returning null when SSO mode is 0, verification fails or anything
     * throws. SSO.verify fills the attribute map; display name and mail may arrive as a Set, of
     * which getFirstAttr takes one value, or as a String. In an IdentityRealm the domain comes
     * from the organization DN that Auth.getOrganizationDN gives for pass, otherwise from
     * NMS.getName().
     */
    public LocalUser trySSO(String uid, String pass) {
        if (SSO.getMode()==0) return null;
        try {
            HashMap attributes = new HashMap();
            // authenticate
            if (!SSO.verify(uid,pass,attributes,userAttributeSet)) return null;
            String domain=null;
            String orgDN=null;
            if (this instanceof IdentityRealm ) {
               orgDN = Auth.getOrganizationDN(pass);
               domain = getDomainName(orgDN);
            } else domain = NMS.getName();
            Object uda = attributes.get(userDisplayAttr);
            String str_uda;
            if (uda instanceof Set) {
                str_uda = StringUtility.getFirstAttr(uda);
            } 
            else 
                str_uda = (String)uda;
            Object uma = attributes.get(userMailAttr);
            String str_uma;
            if (uma instanceof Set) 
                str_uma = StringUtility.getFirstAttr(uma);
            else str_uma = (String)uma;
            LocalUser u = new LocalUser(uid, domain, str_uda, str_uma);
            u.setAttributes(attributes);

            return u;
        } catch(Exception e) {
            Log.printStackTrace(e);
            return null;
        }
    }

    /**
     * Replaces each comma followed by one space with a bare comma; only one space is removed per
     * comma. Example: cn=a, o=b,  c=d becomes cn=a,o=b, c=d. Input without ", " is returned
     * unchanged.
     */
    public static final String
    removeSpaces(String in)
    {
        int start = 0;
        int foundAt = in.indexOf(", ", start);
        if(foundAt < 0)
            return in;
        StringBuffer ret = new StringBuffer();
        do
        {
            ret.append(in.substring(start, foundAt));
            ret.append(",");
            start = foundAt + 2;
            foundAt = in.indexOf(", ", start);
        }
        while(foundAt >= 0);
        ret.append(in.substring(start));
        return ret.toString();
    }

    /**
     * Copies every attribute onto a principal under both its original ID and the lower-cased ID. A
     * single value is stored as a string, several values as a Set, and an attribute with no values
     * is skipped; a NamingException skips only that attribute.
     */
    static void
    setAttributes(IMPrincipal p, Attributes attrs)
    {
        Enumeration attrEnum = attrs.getAll();
        while(attrEnum.hasMoreElements())
        {
            Attribute attr = (Attribute)attrEnum.nextElement();
            String name = attr.getID();
            try
            {
                if(attr.size() == 1)
                {
                    String value = attr.get().toString();
                    if(value != null)
                    {
                        p.setAttribute(name, value);
                        p.setAttribute(name.toLowerCase(), value);
                    }
                }
                else if(attr.size() > 1)
                {
                    NamingEnumeration e = attr.getAll();
                    Set s = new HashSet();
                    while(e != null && e.hasMore())
                        s.add(e.next());
                    p.setAttributeValues(name, s);
                    p.setAttributeValues(name.toLowerCase(), s);
                }
            }
            catch(NamingException e) { }
        }
    }

    static String[]
    parseLDAPURL(String url, String root)
        throws Exception
    {
        String result[] = new String[2];
        result[0] = root;
        result[1] = "";
        int index = url.indexOf('/', 7);
        if(index >= 0)
        {
            int end = url.indexOf('?', index + 1);
            if(end >= 0)
            {
                result[0] = url.substring(index + 1, end);
                index = url.indexOf('?', end + 1);
                if(index >= 0)
                {
                    index = url.indexOf('?', index + 1);
                    if(index >= 0)
                    {
                        end = url.indexOf('?', index + 1);
                        if(end > 0)
                            result[1] = url.substring(index + 1, end);
                        else
                            result[1] = url.substring(index + 1);
                    }
                }
            }
            else
            {
                result[0] = url.substring(index + 1);
                if(result[0].length() < 3)
                    result[0] = root;
            }
        }
        return result;
    }

    /**
    * Return the search base for the user.
    * @param u the user
    * @return LDAP serach base
    */
    public String getSearchBase(CollaborationPrincipal u)
    throws RealmException {
    
        // With orgDepth set, the base is the user's DN minus its last orgDepth name components,
        // which for LDAP names are the leftmost RDNs: depth 2 turns uid=bob,ou=People,o=ex into
        // o=ex. A DN with no more components than the depth is returned whole. Any failure becomes
        // a RealmException.
        if((_orgDepth != 0) && (u != null)) {
            DirContext dc=null;
            try{
                dc = ldap.getContext();
                NameParser parser = dc.getNameParser(root);
                Name name = parser.parse(((IMPrincipal)u).getDistinguishedName());
                int nComponents=name.size();
                if(nComponents > _orgDepth) {
                    for(int i=1 ; i<=_orgDepth ; i++) name.remove(nComponents-i); // drop the last _orgDepth components
                }
                return name.toString();
            } catch (Exception e) {
                Log.printStackTrace(e);
                throw new RealmException(e.toString());
            } finally {
                ldap.recycleContext(dc);
            }
        } else {
            return root;
        }

    }

    /**
    * Return the search base for the given domain.
    * @param domainName the domain name
    * @return LDAP serach base
    */
    public String
    getSearchBase(String domainName)
        throws RealmException
    {
        // The domain name is ignored; every domain shares root.
        if ( Log.dbgon()) Log.debug("LDAPRealm:getSearchBase(String): "+root);
        return root;
    }

    /**
     * Tests membership. For a dynamic group an ID search on the local part of the user's ID runs
     * in the group's scope with its filter ANDed, and any hit means member. For a static group the
     * members are expanded and compared with equals; errors count as not a member.
     */
    public synchronized boolean isMemberOfGroup(CollaborationPrincipal p,  CollaborationGroup g)
        throws
            RealmException
    {
        NMSGroup nlg = (NMSGroup)g;
        if (Log.dbgon()) Log.debug("searching for " + p.getUID() + " in " + nlg.getUID());
        if (nlg.isDynamic()){
            String uid = StringUtility.getLocalPartFromAddress(p.getUID());
            RealmSearchResults reply = search(nlg.getScope(), uid, 2, nlg.getFilter());
            return (reply.get()).length > 0;
        }
        try {
            CollaborationPrincipal pa[] = expandGroup(p, g);
            if ( pa == null ) return false;
            for ( int i = 0; i < pa.length; i++ )
                if ( p.equals(pa[i]) ) return true;
            return false;
        } catch ( Exception e ) {
            Log.printStackTrace(e);
            return false;
        }
    }

    /**
    * Return the domain for the given search base.
    * @param searchBase the search base
    * @return domain
    */
    public String
    getDomainName(String searchBase)
        throws RealmException
    {
        // Every search base maps to the server's own name, so all users and groups share one
        // domain.
        if ( Log.dbgon() ) Log.debug("[LDAP] getDomainName = " + NMS.getName());
        return NMS.getName();
    }
    
    /**
     * Create a new principal in this realm.
     * @param uid String, the principals UID.
     * @param password String, the principals password.
     * @param attributes Map, the attributes to assign to this user
     * @exception RealmException, if an error occurrs
     * @return CollaborationPrincipal, the newly created principal
     */
    public CollaborationPrincipal createUser(String uid, String password, Map attributes) throws RealmException{
    
        if(!_regisEnabled) {
            if (Log.dbgon()) Log.debug("[LDAP] cannot create new user - self-registration is disabled");
            return null;
        }
        
        try {
            // The new DN is the registration base with uid=<escaped uid> appended; Rdn.escapeValue
            // turns a+b into a\+b so the value cannot split the RDN.
            Name dn=((Name)_regisBase.clone()).add(userUIDAttr+"="+Rdn.escapeValue(uid));

            // copy attributes
            Attributes attrs=(Attributes)_regisAttributes.clone();
            // The caller's attributes overwrite template attributes of the same name, and uid and
            // password are put afterwards so they always win.
            Iterator i=attributes.entrySet().iterator();
            while(i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                attrs.put((String)entry.getKey(), entry.getValue());
            }
            
            attrs.put(userUIDAttr,uid);
            attrs.put(userPasswordAttr, password);

            // add new user
            DirContext dc = ldap.getContext();
            try {
                // Binding a null object with attributes creates the directory entry at dn.
                dc.bind(dn, null, attrs);
            } finally {
                ldap.recycleContext(dc);
            }

            // get back user object and return it
            return createUser(attrs, dn.toString(), _regisDomain);
        } catch(Exception ne) {
            Log.printStackTrace(ne);
            throw new RealmException(ne);
        }
    }

    /**
    * Remove a principal from this realm.
    *
    * @param uid the principal to delete
    * @exception RealmException if an error occurrs
    */
    public void removeUser(String uid)
        throws
            RealmException
    {
        // When registration is enabled nothing is removed and no error is raised.
        if(!_regisEnabled) {
            if (Log.dbgon()) Log.debug("[LDAP] cannot remove user - self-registration is disabled");
            return;
        }
        
        // currently not supported
    }

    /**
    * Change a user's password.
    *
    * @param uid the users UID
    * @param password the new password
    * @return false if the user could not be found
    * @exception RealmException if an error occurrs
    */
    public boolean changeUserPassword(String uid, String password)
        throws
            RealmException
    {
        // Returns false both when registration is disabled and when it is enabled.
        if(!_regisEnabled) {
            if (Log.dbgon()) Log.debug("[LDAP] cannot modify user - self-registration is disabled");
            return false;
        }
        
        // currently not supported
        return false;
    }
    
    /**
     * Gets user password for a user.
     *
     * @param p CollaborationPrincipal, the user
     * @return password of a user
     */
    public String getUserPassword(CollaborationPrincipal p) {
        // Only present if the password attribute was among those fetched and copied onto the
        // principal.
        return p.getProperty(userPasswordAttr);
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

    
    /**
    * Returns the policy provider for this realm
    * @return PolicyProvider, the policy provider
    */
    public PolicyProvider
    getPolicyProvider()
    {
        // Created on first use and kept in a static field, so all realm instances share one policy
        // provider.
        if(_policyProvider == null) {
            _policyProvider=new IMPolicy(false);
        }
        
        return _policyProvider;
    }

    public boolean
    ignoreDomains()
    {
        return _ignoreDomains;
    }

    /**
     * Checks that the registration base lies under root and exists. Components are compared from
     * index 0, which for LDAP names is the rightmost RDN, so root must be a suffix:
     * ou=New,o=ex,dc=com is accepted under o=ex,dc=com. Any failure returns false.
     */
    protected boolean regisBaseValid() {

        // registration base disabled ?
        if(_regisBase==null) return false;
        
        boolean valid = true;
        DirContext dc=null;
        try {
            dc = ldap.getContext();

            // make sure registration base within searchbase
            NameParser parser = dc.getNameParser(root);
            Name rootBase = parser.parse(root);
            int nRootComp=rootBase.size();
            int nRegisComp=_regisBase.size();
            if (nRegisComp>=nRootComp) {
                for(int i=0 ; i < nRootComp ; i++) {
                    String rootName=rootBase.get(i);
                    String regisName=_regisBase.get(i);
                    if(!rootName.equalsIgnoreCase(regisName)) {
                        valid=false;
                        break;
                    }
                }
            } else valid = false;

            if(!valid) {
                Log.error("[LDAP] cannot initialize registration - registration base ("
                    +regisBaseName+": "+_regisBase+") not include in "+rootConfigName+" ("+root+")");
                 return false;
            }

            // make sure registration base exists
            try {
                dc.getAttributes(_regisBase);
            } catch(Exception e) {
                Log.error("[LDAP] cannot initialize registration - registration base ("
                    +regisBaseName+": "+_regisBase+") does not exist as a node in LDAP");
                return false;
            }
            
            
        } catch(Exception e) {
            return false;
        } finally {
            ldap.recycleContext(dc);
        }

        return true;
    }
    
    /**
     * A mechanism counts only when RealmManager enables it and the directory lists it, with exact
     * case, among its supportedSASLMechanisms; these are read through the server URL built from
     * the SSL flag. Any error returns false.
     */
    protected boolean isSASLMechanismSupportedImpl(String mechanism) {
        boolean enabled = RealmManager.isSASLMechanismEnabled(mechanism);
        if (!enabled) return false;

        DirContext ctx = null;
        
        if (Log.dbgon()) Log.debug("isSASLSupported : searching for - " + mechanism);
        try {
			ctx = ldap.getContext();
            String providerUrl = null;
            if (_usessl) {
                providerUrl = "ldaps://" + server;
			} else {
                providerUrl = "ldap://" + server;
			}
            if (Log.dbgon()) Log.debug("[LDAP] isSASLSupported - providerUrl : " + providerUrl);
			Attributes attrs = ctx.getAttributes(providerUrl, new String[]{"supportedSASLMechanisms"});
            if (Log.dbgon()) Log.debug("[LDAP] isSASLSupported - Attributes attrs : " + attrs);
            assert (null != attrs);
			Attribute attr = attrs.get("supportedSASLMechanisms");
            if (null != attr) {
                NamingEnumeration ne = attr.getAll();
                while (ne.hasMoreElements()) {
                    Object value = ne.next();
                    if (Log.dbgon()) Log.debug("[LDAP] isSASLSupported - Object obj : " + value.getClass() + " , " + value);
                    if ((null != value) && (value instanceof java.lang.String) && 
                        ((String)value).equals(mechanism)) {
                        return true;
                    }
                }
            }
		} catch (Exception ex) {
			if (Log.dbgon()) Log.printStackTrace("[LDAP] isSASLSupported : ", ex);
		} finally {
            if (null != ctx) ldap.recycleContext(ctx);
        }
        return false;
    }
    
    public CollaborationPrincipal getPrincipalUser(String uid) throws RealmException {
        return getPrincipal(root, uid);
    }

    /** Cached array of the mechanisms supported by this provider. */
    private String [] supportedMechanisms;
    private Map supportedMechanismsMap;

    /**
     * Only PLAIN can appear, and only when RealmManager has it enabled.
     */
    protected String [] findSupportedMechanisms()
    {
        List list = new ArrayList();

        if (RealmManager.isSASLMechanismEnabled(PLAIN_SASL_MECHANISM)) {
            list.add(PLAIN_SASL_MECHANISM);
        }

        return (String[])list.toArray(new String[0]);
    }

    /**
     * The list is computed once under the lock and then reused, so later changes to the enabled
     * mechanisms are not seen. It also fills the map that getSASLProvider checks.
     */
    public String [] getSupportedMechanisms()
    {
      // Cache the supported mechanisms to improve speed.
      // Keep a Map with the mechanisms as keys for O(1) lookup.
      synchronized (this) {
        if (null == supportedMechanisms) {
          supportedMechanisms = findSupportedMechanisms();
          Map map = new HashMap();

          // For faster checking store in a map as well...
          for (int count = 0; count < supportedMechanisms.length; ++count) {
            if (null != supportedMechanisms [count]) {
              map.put(supportedMechanisms [count], supportedMechanisms [count]);
            }
          } 

          supportedMechanismsMap = map;
        }
      }

      return supportedMechanisms;
    }
    
    /**
     * Null mechanisms throw NullPointerException and mechanisms missing from the cached map throw
     * IllegalArgumentException before a provider is built.
     */
    public SASLServerProvider getSASLProvider(String mechanism) {
        if (null == mechanism) {
            throw new NullPointerException("mechanism == null");
        }
        if (null == supportedMechanismsMap.get(mechanism)) {
            throw new IllegalArgumentException("mechanism not supported : " + mechanism);
        }
        return getSASLProviderImpl(mechanism);
    }

    /**
     * A new PlainSASLProvider is made on each call; any other name gives null.
     */
    protected SASLServerProvider getSASLProviderImpl(String mechanism) {
        if (mechanism.equals(PLAIN_SASL_MECHANISM)) {
            return new PlainSASLProvider();
        } else {
            return null;
        }
    }
    
    public static final String PLAIN_SASL_MECHANISM = "PLAIN";

    static Class class$com$iplanet$im$server$LDAPRealm;

    /**
     * Loads a class by name, rethrowing ClassNotFoundException as NoClassDefFoundError with the
     * original exception as its cause.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
