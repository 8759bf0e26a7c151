/*
 * Collects what CliParser.process finds: matched options in order, the single command, and the
 * later words as command parameters; the getters return the internal lists themselves.
 */
package com.sun.im.tools.cli;

import java.util.LinkedList;
import java.util.List;

/**
 * Results of the CLI parsing
 */
public class CliResult {
    private List options;

    private List commandParams;
    private String command;

    public CliResult() {
        options = new LinkedList();
        commandParams = new LinkedList();
    }
    
    public void addOption(Option option) {
        if (null == option) {
            throw new NullPointerException("invalid option == null");
        }
        
        options.add(option);
    }
    
    public List getOptions() {
        return options;
    }
    
    public void addCommandParam(String param) {
        commandParams.add(param);
    }
    
    public List getCommandParams() {
        return commandParams;
    }
    
    public String getCommand() {
        return command;
    }
    
    /**
     * process calls this once at the end, and the command stays null when no argument named a
     * known command.
     */
    public void setCommand(String command) {
        this.command = command;
    }
}
