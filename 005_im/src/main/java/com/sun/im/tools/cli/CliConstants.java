package com.sun.im.tools.cli;

/**
 * Constants for generic Command Line Interface Parsing
 */
public interface CliConstants {
    //Seperator for coded messages
    public static final String MESSAGE_SEPERATOR = "|";
    
    //Invalid Input
    public static final String INVALID_INPUT = "InvalidInput";
    /**
     * Each code constant is a lookup key, and the matching _MESSAGE constant is the English text
     * CliUtil.getExceptionMessage falls back to when no resource bundle is given.
     */
    public static final String INVALID_INPUT_MESSAGE = "Invalid Input";
    
    //Incorrect number of parameters for option
    public static final String INCORRECT_OPTION_PARAMS = "IncorrectOptionParams";
    /**
     * {0} is filled by MessageFormat with the token after the separator in a coded message, for
     * example "IncorrectOptionParams|-f" gives "... for option -f.".
     */
    public static final String INCORRECT_OPTION_MESSAGE = "Incorrect number of parameters for option {0}.";
    
    //Unknown option specified
    public static final String UNKNOWN_OPTION = "UnknownOption";
    public static final String UNKNOWN_OPTION_MESSAGE = "Unknown option specified : {0}.";
    
    //Unknown command specified
    public static final String UNKNOWN_COMMAND = "UnknownCommand";
    public static final String UNKNOWN_COMMAND_MESSAGE = "Unknown command specified : {0}.";
}
