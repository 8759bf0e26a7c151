/*
 * Adds one or more object classes to each entry under a base DN that matches an LDAP filter,
 * skipping entries that already hold any class given with -O. The settings live in static fields,
 * which parseCommand fills from command-line flags or doAdd fills from its arguments. doit then
 * reads those fields: it binds, checks that the base entry exists, runs a subtree search and sends
 * one shared modification set to each matching entry in turn.
 */
package com.sun.im.identity.util;

import java.util.HashSet;
import java.util.Iterator;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPv3;

/**
 * Process objectclass and search filter to find applicable entries. 
 * 
 * Adds requested objectclass.
 */
public class AddObjectClass {
    static String binddn  = "cn=Directory Manager";
    static String password = null;
    static String ldaphost = "localhost";
    static int    port = LDAPConnection.DEFAULT_PORT;
    static String[] oc = null;
    static String basedn = null;
    static String[] attrs = new String[] { "dn", "objectclass" };
    static String filter = null;
    /**
     * objclass keeps the -O values as typed, for the modification, and lcObjclass keeps them
     * lowercased so doit can match existing values without regard to case; being sets, a class
     * given twice is added once.
     */
    static HashSet objclass = new HashSet();
    static HashSet lcObjclass = new HashSet();

    /**
     * Entry point
     * @param arg command line arguments
     *      -h host for LDAP
     *      -p port in LDAP
     *      -D admin DN 
     *      -w password
     *      -b basedn 
     *      -O objectclass
     *      -f filter
     */
    public static void main(String arg[]) {
        try {
            parseCommand(arg, 0);
            doit();
            System.exit(0);
        } catch ( Exception e ) {
            System.out.println("Exception - " + e.getMessage());
            System.exit(1);
        }
    }
    public static void parseCommand(String arg[], int index) {
        try {
            // Each flag consumes the next argument, flag matching ignores case, and unknown
            // arguments are skipped. A flag given last with no value raises an index error, which
            // the catch below turns into the usage message.
            for ( int j = index; j < arg.length; j++ ) {
                if ( arg[j].equalsIgnoreCase("-h")) {
                    j++;
                    ldaphost = arg[j];
                } else if ( arg[j].equalsIgnoreCase("-p")) {
                    j++;
                    port = Integer.parseInt(arg[j]);
                } else if ( arg[j].equalsIgnoreCase("-D")) {
                    j++;
                    binddn = arg[j];
                } else if ( arg[j].equalsIgnoreCase("-w")) {
                    j++;
                    password = arg[j];
                } else if ( arg[j].equalsIgnoreCase("-b")) {
                    j++;
                    basedn = arg[j];
                } else if ( arg[j].equalsIgnoreCase("-O")) {
                    j++;
                    objclass.add(arg[j]);
                    lcObjclass.add(arg[j].toLowerCase());
                } else if ( arg[j].equalsIgnoreCase("-f")) {
                    j++;
                    filter = arg[j];
                }
            }
            if ( objclass.size() == 0 ) {
                throw new Exception("Object class to added not specified");
            }
            oc = new String[objclass.size()];
            int i = 0;
            for ( Iterator it = objclass.iterator(); it.hasNext(); ) {
                 oc[i++] = (String) it.next();
            }
            if ( filter == null ) {
                throw new Exception("Filter not specified");
            }
        } catch ( Exception e ) {
            // A missing -O or -f and a non-numeric -p also end here, and the process exits 1
            // without connecting.
            System.out.println("Usage: AddObjectClass [ -h ldaphost ] [ -p port ]"+
                            " [ -D binddn ] [ -w password ]"+
                            " [ -b basedn ]");
            System.exit(1);
        }
    }
    /**
     * Overwrites the static fields that parseCommand fills and runs doit, leaving lcObjclass as it
     * is. A non-numeric port or any LDAP error prints a message and gives false instead of
     * exiting.
     */
    public static boolean doAdd(String ocl[], String host, String p, 
                                String dn, String pw, String base, String flt) {
        try {
            binddn = dn;
            password = pw;
            ldaphost = host;
            port = Integer.parseInt(p);
            oc = ocl;
            basedn = base;
            filter = flt;

            doit();
            return true;
        } catch ( Exception e ) {
            System.out.println("AddObjectClass exception: "+e.getMessage());
            return false;
        }
    }
    private static void doit()
    throws LDAPException {
        LDAPConnection ld = new LDAPConnection();
        ld.connect(3, ldaphost, port, binddn, password);
        try {
            // Reading the base entry first confirms that it exists. On failure the cause is
            // printed and doit returns normally, so main still exits 0 and doAdd returns true.
            LDAPEntry entry = ld.read(basedn);
        } catch ( LDAPException e ) {
            if ( e.getLDAPResultCode() == e.NO_SUCH_OBJECT ) {
                System.out.println("AddObjectClass failed -"+
                                   " no such basedn");
            } else {
                System.out.println("AddObjectClass failed with"+
                                    " error number: "+
                                    e.getLDAPResultCode());
            }
            ld.disconnect();
            return;
        }
        LDAPModificationSet set = new LDAPModificationSet();
        for ( int i = 0; i < oc.length; i++ ) {
            set.add(LDAPModification.ADD, 
                    new LDAPAttribute("objectclass", oc[i]));
        }
        LDAPSearchConstraints cons1 = 
                new LDAPSearchConstraints();
        // A limit of 0 means no client-side maximum, so every match in the subtree is returned.
        cons1.setMaxResults(0);

        try {
        LDAPSearchResults res = 
             ld.search(basedn, LDAPv3.SCOPE_SUB, 
                   filter, attrs, false, cons1);
        LDAPEntry entry = null;
        while ( res.hasMoreElements() ) { 
            entry = res.next();
            String dn = entry.getDN();
            boolean found = false;
            LDAPAttribute oattr = entry.getAttribute("objectclass");
            String[] vals = oattr.getStringValueArray();
            for ( int i = 0; i < vals.length; i++ ) {
                // A match on any one requested class skips the whole entry, so asking for A and B
                // leaves an entry that already holds class a unchanged, even though B is absent.
                if ( lcObjclass.contains(vals[i].toLowerCase()) ) {
                    found = true;
                    break;
                }
            }
            if ( found ) {
                continue;
            }
            try {
                // A rejected modify is printed and the loop goes on, so one failing entry does not
                // stop the rest.
                ld.modify(dn, set);

            } catch ( Exception e ) {
                System.out.println("addObjectClass exception - "+
                                    e.getMessage());
            }
        }
        } finally {
            ld.disconnect();
        }
    }
}
