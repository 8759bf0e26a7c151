/*
 * Matches strings against a simple pattern. A leading '*' means ends-with, a trailing '*' means
 * starts-with, both mean an ordered contains, and none means equality. The constructors fix
 * filterType and precompute the tokens plus a lower-cased copy, which match and matchIgnoreCase
 * use to compare case-sensitively or not.
 */
package com.meltatra.im.server.util;

public class WildCardPattern {
    private int filterType; 
    public static final int ANY = 0;
    public static final int STARTSWITH = 1;
    public static final int ENDSWITH = 2;
    public static final int CONTAINS = 7;
    public static final int EQUALS = 4; 
    private String[] tokens;
    private String[] lcTokens;  //lower case tokens

    public WildCardPattern(String pattern)  {
        String match = pattern;
        
        if (pattern == null || pattern.length() == 0 ||
            pattern.equals("*")) {
            filterType = ANY;
            return;
        }

        // The flags are combined by OR: "*abc" sets ENDSWITH, "abc*" sets STARTSWITH, and "*abc*"
        // sets both, which is turned into CONTAINS below.
        filterType = 0;

        if (match.startsWith("*")) {
            filterType |= ENDSWITH;
        }

        if (match.endsWith("*")) {
            filterType |= STARTSWITH;
        }

        if (filterType == 0) {
            filterType = EQUALS;
        }

        if ((filterType & ENDSWITH) != 0 && (filterType & STARTSWITH) != 0) {
            filterType = CONTAINS;
            // The pattern is split on '*' and whitespace: "*ab*cd*" gives "", "ab" and "cd". The
            // empty first token matches at index 0 and leaves the position unchanged.
            tokens = match.split("[*\\s]");
            lcTokens = pattern.toLowerCase().split("[*\\s]");
        }  else  {
            // the '*' itself is not part of the text to match
            if (filterType == STARTSWITH) match = match.substring(0, match.length() - 1);
            if (filterType == ENDSWITH) match = match.substring(1);
            tokens = new String[1];
            tokens[0] = match;
            lcTokens = new String[1];
            lcTokens[0] = match.toLowerCase();
        }
    }

    /**
     * The pattern is taken literally, with no '*' stripped. For ANY or any unlisted type the
     * tokens stay null, and both match methods return true for non-blank input.
     */
    public WildCardPattern(String pattern, int filterType) {
        this.filterType = filterType;
        switch (filterType)  {
        case STARTSWITH:
        case ENDSWITH:
        case EQUALS:
            tokens = new String[1];
            tokens[0] = pattern;
            lcTokens = new String[1];
            lcTokens[0] = pattern.toLowerCase();
            break;
                
        case CONTAINS:
            tokens = pattern.split("[*\\s]");
            lcTokens = pattern.toLowerCase().split("[*\\s]");
            break;
        }
    }

    public boolean match(String input) {
        // Null or blank input never matches, even for ANY.
        if (input == null || input.trim().length() == 0) return false;
        if (filterType == ANY) return true;

        switch (filterType) {
        case STARTSWITH:
            return input.startsWith(tokens[0]);
        case ENDSWITH:
            return input.endsWith(tokens[0]);
        case EQUALS:
            return input.equals(tokens[0]);
        case CONTAINS:
            return matchTokens(input, tokens);
        default:
            return true;
        }
    }

    /**
     * 
     * @return case insensitive match of the input string
     */
    public boolean matchIgnoreCase(String input) {
        if (input == null || input.trim().length() == 0) return false;
        if (filterType == ANY) return true;

        String lcInput = input.toLowerCase();
        
        switch (filterType) {
        case STARTSWITH:
            return lcInput.startsWith(lcTokens[0]);
        case ENDSWITH:
            return lcInput.endsWith(lcTokens[0]);
        case EQUALS:
            return lcInput.equals(lcTokens[0]);
        case CONTAINS:
            return matchTokens(lcInput, lcTokens);
        default:
            return true;
        }
    }


    /**
     * Each token must occur at or after the end of the previous one. With tokens "ab" and "cd",
     * "xxabyycd" finds "ab" at 2 and "cd" at 6, so it is true. "cdab" finds "ab" at 2 but no "cd"
     * from 4 on (-1), so it is false.
     */
    private boolean matchTokens(String pattern, String[] t) {
        int index = 0;
        for (int i = 0; i < t.length; i++) {
            int newIndex = pattern.indexOf(t[i], index);
            // match for the tokens should appear one after another in the search string.
            if (newIndex < index) {
                return false;
            }
            index = newIndex + t[i].length();
        }
        return true;
    }

    public int getFilterType() { return filterType;}
}
