/*
 * Removes a named object class from an LDAP directory's schema entry and, when asked, the
 * attribute types that class lists as optional or required. Settings live in static fields shared
 * by every entry point: main fills them through parseCommand, while doRemove sets them from its
 * arguments. Both then call doit, which reads and edits the schema over one connection. Because
 * the fields are static, each call overwrites the settings left by an earlier one.
 */
package com.sun.im.identity.util;

import java.util.Enumeration;

import netscape.ldap.LDAPAttributeSchema;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPObjectClassSchema;
import netscape.ldap.LDAPSchema;

public class RemoveObjectClass {

    /**
     * These defaults apply to any flag not given on the command line; oc has no default and must
     * be set.
     */
    static String binddn = "cn=Directory Manager";
    static String password = null;
    static String ldaphost = "localhost";
    static int port = LDAPConnection.DEFAULT_PORT;
    static String oc = null;
    static String schemadn = "cn=schema";
    static boolean removeAttributes = false;

    /**
     * Run RemoveObjectClass from the command line. Exits with 0 on success
     * and 1 on failure.
     *
     * @param  argv  command line arguments.
     */
    public static void main(String[] argv) {
        try {
            parseCommand(argv, 0);
            doit();
            System.exit(0);
        } catch (Exception e) {
            System.exit(1);
        }
    }

    public static void parseCommand(String[] argv, int offset) {
        try {
            // Each value flag advances i to consume its value, and unknown arguments are skipped.
            // A flag at the end with no value, or a non-numeric port, throws and lands in the
            // usage branch.
            for (int i = offset; i < argv.length; i++) {

                if (argv[i].equalsIgnoreCase("-h")) {
                    i++;
                    ldaphost = argv[i];
                } else if (argv[i].equalsIgnoreCase("-p")) {
                    i++;
                    port = Integer.parseInt(argv[i]);
                } else if (argv[i].equalsIgnoreCase("-D")) {
                    i++;
                    binddn = argv[i];
                } else if (argv[i].equalsIgnoreCase("-w")) {
                    i++;
                    password = argv[i];
                } else if (argv[i].equalsIgnoreCase("-O")) {
                    i++;
                    oc = argv[i];
                } else if (argv[i].equalsIgnoreCase("-b")) {
                    i++;
                    schemadn = argv[i];
                } else if (argv[i].equalsIgnoreCase("-a")) {
                    removeAttributes = true;
                }
            }
            if (oc == null) {
                throw (new Exception("Object class not specified"));
            }
        } catch (Exception e) {
            System.out.println(
              "Usage: RemoveObjectClass " +
              "-O name " +
              "[ -h ldaphost ] " +
              "[ -p port ] " +
              "[ -D binddn ] " +
              "[ -w password ] " +
              "[ -b schemadn ] " +
              "[ -a ]");
            // The process exits here, so main never reaches doit after bad arguments.
            System.exit(1);
        }
    }

    public static boolean doRemove(
        String name,
        String host,
        String port,
        String dn,
        String pw,
        String sdn,
        boolean attr) {
        try {
            binddn = dn;
            password = pw;
            ldaphost = host;
            // A non-numeric port throws NumberFormatException, which is reported as false like any
            // LDAP failure.
            RemoveObjectClass.port = Integer.parseInt(port);
            oc = name;
            schemadn = sdn;
            removeAttributes = attr;
            doit();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Removes the object class from the schema and, if requested, the
     * optional and required attributes it references.
     */
    private static void doit() throws LDAPException {
        LDAPConnection ld = new LDAPConnection();
        // LDAP protocol version 3
        ld.connect(3, ldaphost, port, binddn, password);
        try {
        // The schema is read once, before anything is removed, so the attribute lookups below
        // still resolve names after the class entry is gone.
        LDAPSchema schema = new LDAPSchema(ld.read(schemadn, ImportSchema.SCHEMA_ATTRS));
        LDAPObjectClassSchema oc_class = schema.getObjectClass(oc);
        // An unknown class removes nothing and still counts as success.
        if (oc_class != null) {
            oc_class.remove(ld, schemadn);
            if (removeAttributes) {
                Enumeration e = oc_class.getOptionalAttributes();
                if (e != null) {
                    while (e.hasMoreElements()) {
                        LDAPAttributeSchema as =
                            schema.getAttribute((String) e.nextElement());
                        // Names with no matching attribute type in the schema read earlier are
                        // skipped.
                        if (as != null) {
                            as.remove(ld, schemadn);
                        }
                    }
                }
                e = oc_class.getRequiredAttributes();
                if (e != null) {
                    while (e.hasMoreElements()) {
                        LDAPAttributeSchema as =
                            schema.getAttribute((String) e.nextElement());
                        if (as != null) {
                            as.remove(ld, schemadn);
                        }
                    }
                }
            }
        }
        } finally {
            // This runs even if a removal throws, so the connection is closed on every path once
            // connect has succeeded.
            ld.disconnect();
        }
    }
}
