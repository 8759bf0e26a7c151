/*
 * Brings an LDAP server's schema up to date from an LDIF schema file, or replays an LDIF file as
 * plain directory changes. The upgrade path, used by main, reads the server's subschema entry once
 * and pulls the file's attributeTypes and then objectClasses values through getAttribute. For each
 * element, compareVersion decides from the OIDs whether to modify the server's definition, add it
 * or leave it. doImport instead sends every record as written through doit, and isOcOidExist
 * checks for one object class. Connection settings are static fields, set by parseCommand or by
 * the arguments of doImport and isOcOidExist.
 */
package com.sun.im.identity.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSchema;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPObjectClassSchema;
import netscape.ldap.LDAPSchema;
import netscape.ldap.LDAPSchemaElement;
import netscape.ldap.util.LDIF;
import netscape.ldap.util.LDIFAddContent;
import netscape.ldap.util.LDIFAttributeContent;
import netscape.ldap.util.LDIFContent;
import netscape.ldap.util.LDIFDeleteContent;
import netscape.ldap.util.LDIFModifyContent;
import netscape.ldap.util.LDIFRecord;

/**
 * importSchema 
 * imports a schema to LDAP host
 */
public class ImportSchema {
    static String binddn  = "cn=Directory Manager";
    static String password = null;
    static String ldaphost = "localhost";
    static int    port = LDAPConnection.DEFAULT_PORT;
    static String filename = null;
    /**
     * dryrun (-n) makes upgrade report without writing to the server, and verbose (-v) turns on
     * the blurt messages.
     */
    static boolean dryrun = false;
    static boolean verbose = false;
    /**
     * The subschema attributes, asked for by name: LDAPSchema.fetchSchema asks for "*", for
     * which current servers leave them out, and so reads an empty schema.
     */
    static final String[] SCHEMA_ATTRS =
        { "objectclasses", "attributetypes", "ldapsyntaxes", "matchingrules" };

    public static void main(String arg[]) {
        try {
            parseCommand(arg, 0);
            // main always upgrades against the cn=schema entry, so the plain record replay of
            // doImport is not reachable from the command line.
            upgrade(ldaphost, port, binddn, password, "cn=schema", filename);
            System.exit(0);
        } catch ( Exception e ) {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    public static void blurt(String s) {
        if (verbose) System.out.println(s);
    }
    
    public static void parseCommand(String arg[], int index) {
        try {
            // Each value flag consumes the next argument and unknown arguments are ignored. A
            // value flag given last raises an index error and a non-numeric -p raises a
            // NumberFormatException; both are caught below and give the usage message and exit 1.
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
                } else if ( arg[j].equalsIgnoreCase("-f")) {
                    j++;
                    filename = arg[j];
                } else if ( arg[j].equalsIgnoreCase("-n")) {
                    dryrun = true;
                } else if ( arg[j].equalsIgnoreCase("-v")) {
                    verbose = true;
                }
            }
        } catch ( Exception e ) {
            System.out.println("Usage: ImportSchema [ -h ldaphost ] [ -p port ]"+
                            " [ -D binddn ] [ -w password ]"+
                            " [ -f filename ]");
            System.exit(1);
        }
    }
    /**
     * Unlike main, this applies the file's records as they are, with no version comparison and no
     * dry run. Any failure, including a non-numeric port, gives false with nothing printed.
     */
    public static boolean doImport(String host, String p, String dn, 
                                   String pw, String fn) {
        try {
            binddn = dn;
            password = pw;
            ldaphost = host;
            port = Integer.parseInt(p);
            filename = fn;
            doit();
            return true;
        } catch ( Exception e ) {
            return false;
        }
    }
    /**
     * Returns true only when the schema read from entry sch yields an object class for oid. It
     * also overwrites the static connection fields, and any exception is printed and gives false.
     */
    public static boolean isOcOidExist(String host, String p, String dn, 
                                       String pw, String sch, String oid) {
        try {
            binddn = dn;
            password = pw;
            ldaphost = host;
            port = Integer.parseInt(p);
            
            LDAPConnection ld = new LDAPConnection();
            try {
            ld.connect(3, ldaphost, port, binddn, password);

            LDAPSchema schema = new LDAPSchema(ld.read(sch, SCHEMA_ATTRS));
            
            LDAPObjectClassSchema ocs = schema.getObjectClass(oid);
            if (ocs != null) {
                return true;
            }
            } finally {
                if (ld.isConnected()) ld.disconnect();
            }
        } catch ( Exception e ) {
            System.out.println("isOcOidExist Exception: "+e.getMessage());
            return false;
        }
        return false;
    }
    private static void doit()
    throws LDAPException, IOException {
        LDAPConnection ld = new LDAPConnection();
        try {
        ld.connect(3, ldaphost, port, binddn, password);
        LDIF l = new LDIF(filename);
        LDIFRecord rec = null;
        // Records are applied in file order. The first one the server rejects throws out of the
        // loop, so later records are not sent, while the finally still disconnects.
        while ((rec = l.nextRecord()) != null) {
            String dn = rec.getDN();
            switch (rec.getContent().getType()) {
            case LDIFContent.ADD_CONTENT:
                LDIFAddContent add = (LDIFAddContent) rec.getContent();
                LDAPAttribute[] attrs = add.getAttributes();
                LDAPAttributeSet as = new LDAPAttributeSet(attrs);
                LDAPEntry entry = new LDAPEntry(dn, as);
                ld.add(entry);
                break;
            // Records that carry plain attributes and no change type cause no server call.
            case LDIFContent.ATTRIBUTE_CONTENT:
                LDIFAttributeContent attr = 
                    (LDIFAttributeContent) rec.getContent();
                break;
            case LDIFContent.DELETE_CONTENT:
                LDIFDeleteContent del = (LDIFDeleteContent) rec.getContent();
                ld.delete(dn);
                break;
            case LDIFContent.MODIFICATION_CONTENT:
                LDIFModifyContent mod = (LDIFModifyContent) rec.getContent();
                ld.modify(dn, mod.getModifications());
                break;
            }
        }
        } finally {
            if (ld.isConnected()) ld.disconnect();
        }
    }

    /**
     * Returns the named attribute from one record, or null. For a modify record only ADD changes
     * count, and the first whose name matches without regard to case wins. Add records and
     * attribute-only records look the name up in their attribute set, and delete records give
     * null.
     */
    private static LDAPAttribute getAttribute(LDIFRecord dnRecord,
                                              String attributeName) {
        LDAPAttribute dnAttr = null;
        switch (dnRecord.getContent().getType()) {
            case LDIFContent.MODIFICATION_CONTENT:
                LDIFModifyContent dnModify = 
                                (LDIFModifyContent) dnRecord.getContent();
                // Only "ADD" modifications are considered
                LDAPModification[] changes = dnModify.getModifications();
                for (int i = 0; i < changes.length; i++) {
                    if ((changes[i].getOp() == LDAPModification.ADD) && 
                         (attributeName.equalsIgnoreCase(
                                changes[i].getAttribute().getName()))) {
                        dnAttr = changes[i].getAttribute();
                        return dnAttr;
                    }
                }
                break;

            case LDIFContent.ADD_CONTENT:
                LDIFAddContent dnAdd = (LDIFAddContent) dnRecord.getContent();
                LDAPAttributeSet dnSet = new 
                          LDAPAttributeSet(dnAdd.getAttributes());
                dnAttr = dnSet.getAttribute(attributeName);
                break;
       
            case LDIFContent.ATTRIBUTE_CONTENT:
                LDIFAttributeContent dnAttributeContent = 
                             (LDIFAttributeContent) dnRecord.getContent();
                LDAPAttributeSet dnAttrSet = new 
                             LDAPAttributeSet(dnAttributeContent.getAttributes());
                dnAttr = dnAttrSet.getAttribute(attributeName);
                break;
        }

        return dnAttr;
    }

    /**
     * Parses every objectClasses value in the file, in file order, into schema objects. A value
     * that fails to parse is printed and skipped, so one bad definition does not stop the rest.
     */
    public static List listObjectClasses(String file) throws Exception {
        LDIF l = new LDIF(file);
        LDIFRecord rec = null;
        LDAPObjectClassSchema oc = null;
        List ocList = new LinkedList();
        while ((rec = l.nextRecord()) != null) {
            String dn = rec.getDN();
            LDAPAttribute attr = getAttribute(rec, "objectClasses");
            if ( attr != null ) {
                String[] strings = attr.getStringValueArray();
                for ( int i = 0; i < strings.length; i++ ) {
                    if ( strings[i] == null ) continue;
                    try {
                        oc = new LDAPObjectClassSchema(strings[i]);
                        ocList.add(oc);
                    } catch ( Exception e ) { e.printStackTrace(); }
                }
            }
        }
        return ocList;
    }

    /**
     * Works like listObjectClasses but for attributeTypes values; each call reads the file afresh.
     */
    public static List listAttributes(String file) throws Exception {
        LDIF l = new LDIF(file);
        LDIFRecord rec = null;
        LDAPAttributeSchema as = null;
        List attrList = new LinkedList();
        while ((rec = l.nextRecord()) != null) {
            String dn = rec.getDN();
            LDAPAttribute attr = getAttribute(rec, "attributeTypes");
            if ( attr != null ) {
                String[] strings = attr.getStringValueArray();
                for ( int i = 0; i < strings.length; i++ ) {
                    if ( strings[i] == null ) continue;
                    try {
                        as = new LDAPAttributeSchema(strings[i]);
                        attrList.add(as);
                    } catch ( Exception e ) { e.printStackTrace(); }
                }
            }
        }
        return attrList;
    }

    /**
     * compareVersion
     *
     * Compares the versions of 2 elements.
     * @param old The old (current) version
     * @param newelt The new version of the element in the schema file being imported.
     * @return true if the old version should be replaced by the new version
     * @exception IllegalArgumentException thrown if the elements are different and cannot be compared
     */
    public static boolean compareVersion (LDAPSchemaElement old, LDAPSchemaElement newelt)
      throws IllegalArgumentException
    {
      if (old == null)
        return true;
      if (newelt == null)
        return false;
      if (!old.getName().equalsIgnoreCase(newelt.getName()))
        throw new IllegalArgumentException ("Trying to compare 2 different attributes: "+old.getName()+" and "+newelt.getName());
      
      blurt("Comparing versions "+old.getID()+" and "+newelt.getID()+" for "+old.getName());
      
      // The OIDs are compared arc by arc as numbers, not strings. Old 1.2.3 against new 1.2.10
      // gives true at the third arc, and old 1.2.4 against new 1.2.3 gives false.
      String arr1[] = old.getID().split("\\.");
      String arr2[] = newelt.getID().split("\\.");
      
      for (int i=0; i < arr2.length; i++)
      {
        // Reached only when all earlier arcs matched, so old 1.2 against new 1.2.1 gives true.
        if (i >= arr1.length)
          return true;  // The new ID has more components, therefore the new version is newer than the old one
 
        // A non-numeric new component means no replacement; a non-numeric old component counts as 0
        int j=0;
        int num1 = 0;   // Old
        int num2 = 0;   // New
        try
        {
          // An arc larger than an int also fails to parse and takes the non-numeric paths.
          num2 = Integer.parseInt (arr2[i]);
        }
        catch (Exception ex)
        {
          return false;
        }

        try
        {
          num1 = Integer.parseInt (arr1[i]);
        }
        catch (Exception ex) {}
        
        if (num1 == num2)
          continue;
        if (num2 > num1)
          return true; // New version is newer, replace
        return false; // New version is not newer, no replacement
      }
      
      return false;  // Old is equal or newer than new version, no replacement
    }
    
    /**
     * The schema is read once before any change, so later lookups in oldSchema see the server as
     * it was at the start. Attribute types are processed before object classes, so an attribute
     * that a new class names is already present when the class is added. The first failed add or
     * modify throws and leaves the remaining elements unprocessed, and main then prints the trace
     * and exits 1.
     */
    public static void upgrade(String host, int port, String binddn, String pwd, String basedn, String schemafile) throws Exception {
      LDAPConnection ld = new LDAPConnection ();
      try {
      ld.connect(3, host, port, binddn, pwd);
      
      LDAPSchema oldSchema = new LDAPSchema (ld.read(basedn, SCHEMA_ATTRS));
      
      List newAttr = listAttributes(schemafile);
      boolean replace = false;
      
      for (Iterator i = newAttr.iterator (); i.hasNext (); ) {
        LDAPAttributeSchema newAttribute = (LDAPAttributeSchema) i.next ();

        // Check if the replace must be done
        replace = compareVersion (oldSchema.getAttribute(newAttribute.getName()), newAttribute);
        if (replace)
        {
          LDAPAttributeSchema old = oldSchema.getAttribute(newAttribute.getName());
          if (old != null) {
            // Replaces the old definition with the new one on the server, unless this is a dry run.
            if (!dryrun) old.modify(ld, newAttribute);
            blurt("Attribute "+newAttribute.getName()+" modified");
          } else {
            // In a dry run the message is still printed, so the verbose report lists what would
            // change.
            if (!dryrun) newAttribute.add (ld);
            blurt("Attribute "+newAttribute.getName()+" added");
          }
        }
        else
          blurt("Attribute "+newAttribute.getName()+" is already up to date");
      }
      
      List newOC = listObjectClasses (schemafile);
      
      for (Iterator i = newOC.iterator (); i.hasNext (); ) {
        LDAPObjectClassSchema newObjectClass = (LDAPObjectClassSchema) i.next ();

        // Check if the replace must be done
        replace = compareVersion (oldSchema.getObjectClass(newObjectClass.getName()), newObjectClass);
        if (replace)
        {
          LDAPObjectClassSchema old = oldSchema.getObjectClass(newObjectClass.getName());
          if (old != null) {
            if (!dryrun) old.modify(ld, newObjectClass);
            blurt("Object Class "+newObjectClass.getName()+" modified");
          } else {
            if (!dryrun) newObjectClass.add (ld);
            blurt("Object Class "+newObjectClass.getName()+" added");
          }
        }
        else
          blurt("Object Class "+newObjectClass.getName()+" is already up to date");
      }
      } finally {
        // Checking isConnected first covers a connect that failed before any connection existed.
        if (ld.isConnected ()) ld.disconnect ();
      }
    }
}
