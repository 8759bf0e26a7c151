package com.sun.im.tools.cli;

import com.sun.im.util.Command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Intarface for invoking OS specific functionalities in a library independent manner
 */
public class CliUtil implements CliConstants {
    private static final String PASSWORD_LIBRARY = "getpass";
    
    private static final boolean getpassLibraryLoaded;
    
    private static BufferedReader stdinReader;
    
    //Exception Message mapping
    private static final Map exceptionMessageMapping = new HashMap();
    
    static {
        // A failed load only prints to stderr. getPassword then falls back to reading a line from
        // standard input.
        boolean loadSucess = false;
        
        try {
            System.loadLibrary(PASSWORD_LIBRARY);
            loadSucess = true;
        } catch(Throwable th) {
            System.err.println("Error loading native library : " + th);
        }
        
        getpassLibraryLoaded = loadSucess;
        
        // English fallbacks keyed by the same codes used in the coded exception messages.
        exceptionMessageMapping.put(INVALID_INPUT, INVALID_INPUT_MESSAGE);
        exceptionMessageMapping.put(INCORRECT_OPTION_PARAMS, INCORRECT_OPTION_MESSAGE);
        exceptionMessageMapping.put(UNKNOWN_OPTION, UNKNOWN_OPTION_MESSAGE);
        exceptionMessageMapping.put(UNKNOWN_COMMAND, UNKNOWN_COMMAND_MESSAGE);
    }
    
    
    
    private static native String getPassword();
    
    /**
     * Get the specified option from the result of CLI parsing
     *
     * @param result CliResult instance
     * @param optionId Option Id
     * @return Option if the option is found
     * @throws IllegalArgumentException if Result is null or optionId is null / empty
     */
    public static Option getOption(CliResult result, String optionId) {
        // Returns the first option with this id, or null when it was not given on the command
        // line.
        if ((null == result) || (null == optionId) || (null == result.getOptions())) {
            throw new IllegalArgumentException(INVALID_INPUT);
        }
        
        Iterator iter = result.getOptions().iterator();
        
        while(iter.hasNext()) {
            Option opt = (Option)iter.next();
            
            if (opt.getOptionId().equals(optionId)) {
                return opt;
            }
        }
        
        return null;
    }
    
    /**
     * Get the specified options parameters from the result of CLI parsing
     *
     * @param result CliResult instance
     * @param optionId Option Id
     * @return List of parameters if the option is found
     * @throws IllegalArgumentException if Result is null or optionId is null / empty
     */
    public static List getOptionParams(CliResult result, String optionId) {
        Option option = getOption(result, optionId);
        // Null means the option was absent. An empty list means it was present with no parameters.
        return (null != option ? option.getParams() : null);
    }
    
    /**
     * Get password from the user with the specified prompt
     *
     * @param prompt Text to be displayed to the user to make him enter the password
     * @param verbose If true, errors while reading the password are printed
     * @return String instance if the password could be read. Otherwise null
     */
    public static String getPassword(String prompt, boolean verbose) {
         // Flushed before reading so the prompt shows before input blocks.
         System.out.print(prompt);
         System.out.flush();

        String password = null;
        
        if (getpassLibraryLoaded) {
            //Use the native library
            try {
                // Only Exception is caught, so an Error from the native call propagates.
                password = getPassword();
            } catch(Exception ex) {
                if (verbose) {
                    System.out.println("Error obtaining password from user");
                    ex.printStackTrace();
                }
            }
        } else {
            //Use Buffered Reader
            if (null == stdinReader) {
                stdinReader = new BufferedReader(new InputStreamReader(System.in));
            }
            BufferedReader br = stdinReader;
            
            try {
                // One reader is shared across calls. readLine returns null at end of stream, and
                // that null is returned as the password.
                password = br.readLine();
            } catch(IOException ioEx) {
                if (verbose) {
                    System.out.println("Error obtaining password from user");
                    ioEx.printStackTrace();
                }
            }
        }
        
        return password;
    }
    
    /**
     * Get localized message for the code
     *
     * @param resources Resource bundle. If null, no localized message is looked up
     * @param codedMessage Coded message
     * @return Localized message if possible or the English message
     */
    public static String getExceptionMessage(ResourceBundle resources, String codedMessage) {
        // A null code gives an empty message rather than an exception.
        if (null == codedMessage) {
            return "";
        }
        
        // "|" splits the code from its arguments, and empty tokens are skipped. "UnknownOption|-x"
        // gives key "UnknownOption" and parameter "-x", formatted as "Unknown option specified :
        // -x.".
        StringTokenizer st = new StringTokenizer(codedMessage, MESSAGE_SEPERATOR);
        String key = st.nextToken();
        Object[] param = null;
        
        List paramList = new ArrayList();
        
        while(st.hasMoreTokens()) {
            paramList.add(st.nextToken());
        }
        
        if (paramList.size() > 0) {
            param = paramList.toArray(new Object[0]);
        }
        
        String localizedMessage = null;
        
        if (null != resources) {
            // ResourceBundle.getString throws MissingResourceException for an absent key; that
            // is treated as no localized message, so the English fallback below applies.
            try {
                localizedMessage = resources.getString(key);
            } catch(MissingResourceException mrEx) {
                localizedMessage = null;
            }
        }
        
        if (null == localizedMessage) {
            localizedMessage = (String)exceptionMessageMapping.get(key);
            
            if (null == localizedMessage) {
                //Return the code itself
                return codedMessage;
            }
        }
        
        // Without parameters the template is returned unformatted, so a "{0}" placeholder stays
        // literal.
        if (null == param) {
            return localizedMessage;
        }
        
        return MessageFormat.format(localizedMessage, param);
    }
    
    /**
     * Get localized message for the code
     *
     * @param resources Resource bundle. If null, no localized message is looked up
     * @param key message key
     * @param def default message
     * @param params object parameters for format
     * @return Localized message if possible or the English message
     */
    public static String getI18NMessage(ResourceBundle resources, String key, String def, Object[] params) {
        String value = null;
        
        if (null != resources) {
            // The same getString rule applies here: an absent key throws, and def is then used.
            try {
                value = resources.getString(key);
            } catch(MissingResourceException mrEx) {
                value = null;
            }
        }
        
        value = (null == value ? def : value);
        
        // A null params array skips MessageFormat, so quotes and braces in the text are left as
        // they are.
        if ((null != params) && (null != value)) {
            value = MessageFormat.format(value, params);
        }
        
        return value;
    }
    
    /**
     * Execute the specified command
     *
     * @param command Command to be executed
     */
    public static int executeCommand(String command) {
        return executeCommand(false, command, 0, false);
    }
    
    /**
     * Execute the specified command
     *
     * @param verbose Currently unused
     * @param command Command to be executed
     */
    public static int executeCommand(boolean verbose, String command) {
        return executeCommand(verbose, command, 0, false);
    }
    
    /**
     * Execute the specified command
     *
     * @param verbose Currently unused
     * @param command Command to be executed
     * @param timeout Currently unused
     * @param destroyAllowed Currently unused
     */
    public static int executeCommand(boolean verbose, String command, long timeout, boolean destroyAllowed) {
        if (null == command) {
            throw new NullPointerException("command == null");
        }
        
        // The single-string form is split on whitespace by Runtime.exec with no shell, so quoted
        // arguments are not kept together. The result is the exit code, or -1 if the command could
        // not be run.
        Command cmd = new Command(command);
        return cmd.execute(null, null);
    }
}
