package com.sun.im.service.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

/**
 * String helpers shared by the client and the server. Addresses have the form
 * local@domain/resource: the resource starts at the first '/', and the domain follows the last
 * '@' before it, so a local part may itself hold an '@'.
 */
public final class StringUtility {

    /**
     * Characters a JID node may not hold, and the escapes that stand for them (the JID escaping
     * of the XMPP protocol). The backslash comes first so that it is quoted before the others.
     */
    private static final String SPECIAL = "\\ \"&'/:<>@";
    private static final String[] QUOTED = {
        "\\5c", "\\20", "\\22", "\\26", "\\27", "\\2f", "\\3a", "\\3c", "\\3e", "\\40"
    };

    private StringUtility() {
    }

    /**
     * "true", "yes" and "on" are true, "false", "no" and "off" are false, in any case and
     * around blanks. Anything else, null included, throws IllegalArgumentException.
     */
    public static boolean getBoolean(String s) {
        if (s != null) {
            String v = s.trim();
            if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on"))
                return true;
            if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("off"))
                return false;
        }
        throw new IllegalArgumentException("not a boolean: " + s);
    }

    /**
     * As getBoolean(String), but a value that is not a boolean gives defaultValue.
     */
    public static boolean getBoolean(String s, boolean defaultValue) {
        try {
            return getBoolean(s);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Replaces every occurrence of macro in s with value (a null value counts as "").
     */
    public static String substitute(String s, String macro, String value) {
        if (s == null || macro == null || macro.length() == 0) return s;
        return s.replace(macro, (value != null) ? value : "");
    }

    /**
     * Replaces every occurrence of pattern in s with replacement. Note the order: the text
     * comes last.
     */
    public static String replaceString(String pattern, String replacement, String s) {
        return substitute(s, pattern, replacement);
    }

    private static int resourceStart(String address) {
        int i = address.indexOf('/');
        return (i < 0) ? address.length() : i;
    }

    /**
     * Whether the address names a domain, i.e. holds an '@' before its resource.
     */
    public static boolean hasDomain(String address) {
        return address.lastIndexOf('@', resourceStart(address) - 1) >= 0;
    }

    /**
     * local@domain/resource gives local; an address without domain gives its part before any
     * resource.
     */
    public static String getLocalPartFromAddress(String address) {
        if (address == null) return null;
        int r = resourceStart(address);
        int at = address.lastIndexOf('@', r - 1);
        return address.substring(0, (at < 0) ? r : at);
    }

    /**
     * local@domain/resource gives domain; an address without domain gives defaultDomain.
     */
    public static String getDomainFromAddress(String address, String defaultDomain) {
        if (address == null) return defaultDomain;
        int r = resourceStart(address);
        int at = address.lastIndexOf('@', r - 1);
        return (at < 0) ? defaultDomain : address.substring(at + 1, r);
    }

    /**
     * Adds "@domain" to an address that has no domain yet, before its resource if any.
     */
    public static String appendDomainToAddress(String address, String domain) {
        if (address == null || domain == null || hasDomain(address)) return address;
        int r = resourceStart(address);
        return address.substring(0, r) + "@" + domain + address.substring(r);
    }

    /**
     * Drops the "/resource" part of an address.
     */
    public static String removeResource(String address) {
        if (address == null) return null;
        return address.substring(0, resourceStart(address));
    }

    /**
     * Escapes the characters a JID node may not hold, so that "a@b" can stand as a local part:
     * it becomes "a\40b".
     */
    public static String quoteSpecialCharacters(String s) {
        if (s == null) return null;
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int k = SPECIAL.indexOf(c);
            if (k < 0) {
                b.append(c);
            } else {
                b.append(QUOTED[k]);
            }
        }
        return b.toString();
    }

    /**
     * Reverses quoteSpecialCharacters; a backslash that starts no known escape stays.
     */
    public static String unquoteSpecialCharacters(String s) {
        if (s == null || s.indexOf('\\') < 0) return s;
        StringBuffer b = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            int k = -1;
            if (s.charAt(i) == '\\' && i + 3 <= s.length()) {
                String esc = s.substring(i, i + 3).toLowerCase();
                for (int j = 0; j < QUOTED.length; j++) {
                    if (QUOTED[j].equals(esc)) {
                        k = j;
                        break;
                    }
                }
            }
            if (k < 0) {
                b.append(s.charAt(i++));
            } else {
                b.append(SPECIAL.charAt(k));
                i += 3;
            }
        }
        return b.toString();
    }

    /**
     * The first value of a multi-valued attribute (a Collection or an array), the value itself
     * if it is single, or null.
     */
    public static String getFirstAttr(Object attr) {
        if (attr instanceof Collection) {
            Iterator i = ((Collection) attr).iterator();
            return i.hasNext() ? String.valueOf(i.next()) : null;
        }
        if (attr instanceof Object[]) {
            Object[] a = (Object[]) attr;
            return (a.length > 0) ? String.valueOf(a[0]) : null;
        }
        return (attr != null) ? attr.toString() : null;
    }

    /**
     * A new Vector with the elements of v in the order of their string forms, ignoring case.
     */
    public static Vector sort(Vector v) {
        Vector ret = new Vector(v);
        Collections.sort(ret, new Comparator() {
            public int compare(Object a, Object b) {
                return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
            }
        });
        return ret;
    }
}
