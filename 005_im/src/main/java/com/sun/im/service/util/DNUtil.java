package com.sun.im.service.util;

/**
 * Helpers for LDAP distinguished names.
 */
public final class DNUtil {

    private DNUtil() {
    }

    /**
     * Escapes a value for use in an RDN, as the LDAP string form of DNs asks: a backslash
     * before , + " \ < > ; and =, before a leading space or '#', and before a trailing space.
     */
    public static String escapeDNChars(String value) {
        if (value == null) return null;
        StringBuffer b = new StringBuffer(value.length() + 8);
        int last = value.length() - 1;
        for (int i = 0; i <= last; i++) {
            char c = value.charAt(i);
            if (",+\"\\<>;=".indexOf(c) >= 0
                    || (i == 0 && (c == ' ' || c == '#'))
                    || (i == last && c == ' ')) {
                b.append('\\');
            }
            b.append(c);
        }
        return b.toString();
    }
}
