package com.sun.im.tools.cli;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Parser for the Command Line Interface
 */
public class CliParser implements CliConstants {
    private Map commands;
    private List options;
    
    /**
     * Null lists are treated as empty. A command must be non-null and must not start with "-", or
     * IllegalArgumentException is thrown. Duplicate commands collapse into one map entry.
     */
    public CliParser(List commands, List options) {
        this.options = (null == options) ? (new LinkedList()) : options;
        commands = (null == commands) ? (new LinkedList()) : commands;
        
        this.commands = new HashMap();
        //validate commands
        Iterator iter = commands.iterator();
        
        while(iter.hasNext()) {
            String command = (String)iter.next();
            
            if ((null == command) || (command.startsWith("-")) || (command.startsWith("--"))) {
                throw new IllegalArgumentException("Invalid command specified : " + command);
            }
            
            this.commands.put(command, command);
        }
    }
    
    /**
     * Process the Command Line options specified by the user
     *
     * @throws IllegalArgumentException if the specified options / arguments are invalid
     * @param args command line arguments
     */
    public CliResult process(String[] args) throws IllegalArgumentException {
        // A null args array fails on args.length, and null elements are skipped. Errors are thrown
        // as coded "CODE|argument" messages for CliUtil.getExceptionMessage.
        int count = 0;
        CliResult result = new CliResult();
        String command = null;
        
        while(count < args.length) {
            String opt = args[count];
            count++;
            
            if (null == opt) {
                continue;
            }
            
            // Any argument starting with "-" is treated as an option, so a command or command
            // parameter can never begin with "-".
            if ((opt.startsWith(Option.shortOptionPrefix)) || (opt.startsWith(Option.longOptionPrefix))) {
                //Check if a valid option
                Iterator iter = options.iterator();
                boolean found = false;
                
                while(iter.hasNext()) {
                    Option option = (Option)iter.next();
                    
                    // Options are tried in list order, and the first one that matches wins.
                    if (!option.matchOption(opt)) {
                        continue;
                    }
                    
                    // An inline "=value" counts as the first parameter, for example "-f=a.txt"
                    // supplies one of the option's parameters itself.
                    int indx = opt.indexOf('=');
                    String firstParam = null;
                    
                    if (-1 != indx) {
                        firstParam = opt.substring(indx + 1).trim();
                    }
                    
                    //Valid option. Now check if correct number of parameters provided
                    int numParams = option.getNumParams();
                    
                    // count already points past the option. For args {"-f","a","b"} with two
                    // parameters, count is 1 and 1+2=3 is not above 3, so it passes. With "-f=a",
                    // one fewer following argument is needed.
                    if (((count + numParams) - ((null != firstParam ? 1 : 0))) > args.length) {
                        //Incorrect number of parameters
                        throw new IllegalArgumentException(INCORRECT_OPTION_PARAMS + MESSAGE_SEPERATOR + opt);
                    }
                    
                    // A zero-parameter option may not carry "=value".
                    if ((0 == numParams) && (null != firstParam)) {
                        //Illegal parameter specified for a zero parametrized option
                        throw new IllegalArgumentException(INCORRECT_OPTION_PARAMS + MESSAGE_SEPERATOR + opt);
                    }
                    
                    //Valid parameter count. Now process the parameters
                    //Right shift one parameter if first param found. Reduce count of params accordingly
                    Option matchedOption = new Option(option.getOptionId(), option.getShortOption(), option.getLongOption(), option.getNumParams());
                    // A fresh Option holds the parsed parameters, so the template in the options
                    // list is not changed between calls. For a zero-parameter option this list
                    // stays empty, not null.
                    List params = new LinkedList();
                    
                    if (null != firstParam) {
                        numParams--;
                        params.add(firstParam);
                    }
                    
                    for(; numParams > 0; numParams--) {
                        // Following arguments are taken verbatim, even if they start with "-" or
                        // are null.
                        params.add(args[count]);
                        count++;
                    }
                    
                    matchedOption.setParams(params);
                    result.addOption(matchedOption);
                    found = true;
                    break;
                }
                
                if (!found) {
                    //Invalid option specified
                    throw new IllegalArgumentException(UNKNOWN_OPTION + MESSAGE_SEPERATOR + opt);
                }
            } else {
                //A command or a command parameter
                //if command is already set, then add a command parameter
                if (null != command) {
                    // The first non-option argument is the command. Every later one is a command
                    // parameter, and options may appear before, between or after them.
                    result.addCommandParam(opt);
                } else {
                    //Check if valid command is specified
                    if (!commands.containsKey(opt)) {
                        throw new IllegalArgumentException(UNKNOWN_COMMAND + MESSAGE_SEPERATOR + opt);
                    }
                    
                    command = opt;
                }
                
                continue;
            }
        }
        
        // The command stays null when no non-option argument was given.
        result.setCommand(command);
        return result;
    }
}
