package com.sun.im.tools.cli;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Represents command line options
 */
public class Option {
    /**
     * CliParser treats any argument starting with "-" as an option, which covers "--" too.
     */
    public static final String shortOptionPrefix = "-";
    public static final String longOptionPrefix = "--";
    
    private String shortOption;
    private String longOption;
    
    private Pattern shortOptionPattern;
    private Pattern longOptionPattern;
    
    private int numParams;
    private String optionId;
    
    //Option parameters. This parameter is set only in an matched option instance. 
    private List params = null;
    
    /**
     * optionId is trimmed and must be non-empty. Short and long names are trimmed, and blank names
     * become null.
     */
    public Option(String optionId, String shortOption, String longOption, int numParams) {
        if ((null == optionId) || (0 == (optionId = optionId.trim()).length())) {
            throw new IllegalArgumentException("Invalid optionId specified");
        }
        
        this.optionId = optionId;
        shortOption = (null != shortOption ? shortOption.trim() : shortOption);
        longOption = (null != longOption ? longOption.trim() : longOption);
        shortOption = ((null != shortOption) && (0 == shortOption.length()) ? null : shortOption);
        longOption = ((null != longOption) && (0 == longOption.length()) ? null : longOption);
        
        // A short name may not start with "--" or contain "=". A long name may not start with a
        // single "-" or with "---", and may not contain "=". "=" is reserved for inline values.
        if (((null != shortOption) && (shortOption.startsWith(Option.longOptionPrefix) || (-1 != shortOption.indexOf('=')))) ||
                ((null != longOption) && (longOption.startsWith(Option.shortOptionPrefix) && (!longOption.startsWith(Option.longOptionPrefix) || longOption.startsWith("---")) || (-1 != longOption.indexOf('=')))) ) {
            throw new IllegalArgumentException("Invalid option specified");
        }
        
        // A negative count is rejected, so CliParser never consumes a negative number of
        // arguments.
        if (numParams < 0) {
            throw new IllegalArgumentException("Invalid number of expected parameters");
        }
        
        // If both names are null, both patterns stay null and the option never matches.
        this.shortOption = this.longOption = null;
        shortOptionPattern = longOptionPattern = null;
        
        if (null != shortOption) {
            // The prefix is added when missing, so "v" is stored as "-v".
            this.shortOption = shortOption.startsWith(Option.shortOptionPrefix) ? shortOption : Option.shortOptionPrefix + shortOption;
            // \Q..\E makes the name literal. Exact text matches, optionally followed by whitespace
            // or "=value": "-f" and "-f=a" match, "-fa" does not.
            shortOptionPattern = Pattern.compile("^\\Q" + this.shortOption + "\\E(([\\s]*)|(=.*))$");
        }
        
        if (null != longOption) {
            this.longOption = longOption.startsWith(Option.longOptionPrefix) ? longOption : Option.longOptionPrefix + longOption;
            longOptionPattern = Pattern.compile("^\\Q" + this.longOption + "\\E(([\\s]*)|(=.*))$");
        }
        
        this.numParams = numParams;
    }
    
    /**
     * Checks if this option matches the specified option
     *
     * @param option Option to be checked for match
     * @return true if this option matches the specified option
     */
    public boolean matchOption(String option) {
        if (null == option) {
            return false;
        }
        
        // Trimmed first, so surrounding spaces in an argument do not prevent a match.
        option = option.trim();
        
        if ((null != shortOptionPattern) && (shortOptionPattern.matcher(option).matches())) {
            return true;
        }
        
        if ((null != longOptionPattern) && (longOptionPattern.matcher(option).matches())) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Get the long option
     *
     * @return Long option
     */
    public String getLongOption() {
        return this.longOption;
    }
    
    /**
     * Get the short option
     *
     * @return short option
     */
    public String getShortOption() {
        return this.shortOption;
    }
    
    /**
     * Get the number of parameters this option expects
     *
     * @return number of parameters the option expects
     */
    public int getNumParams() {
        return this.numParams;
    }
    
    /**
     * Get the option Id
     *
     * @return Option Id
     */
    public String getOptionId() {
        return optionId;
    }
    
    /**
     * Get the option parameters
     *
     * @return params Option parameters
     */
    public List getParams() {
        return params;
    }
    
    /**
     * Set the option parameters
     *
     * @param params Option parameters
     */
    public void setParams(List params) {
        this.params = params;
    }
    
    /**
     * Equality and hash use only optionId, so parsed copies with different parameters still equal
     * their template.
     */
    public int hashCode() {
        return getOptionId().hashCode();
    }

    public boolean equals(Object obj) {
        return ((this == obj) || ((obj instanceof Option) && getOptionId().equals(((Option)obj).getOptionId())));
    }
}
