package com.sun.im.util;

import java.io.File;

/**
 * Represents a Command to be executed
 */
public class Command {
    private String cmd;
    private String[] cmdArr;
    private StringBuffer out;
    private StringBuffer err;
    
    /**
     * Each constructor sets only one form. execute uses the array form when it is set.
     */
    public Command(String command) {
        this.cmd = command;
    }
    
    public Command(String[] command) {
        this.cmdArr = command;
    }
    
    /**
     * Output and error stay null until an execute call has finished without an exception.
     */
    public StringBuffer getOutput() {
        return out;
    }
    
    public StringBuffer getError() {
        return err;
    }
    
    
    /**
     * Execute the command. All environment properties and also the
     * current directory is inherited by the child process
     *
     * @return exit code of the command
     */
    public int execute() {
        return execute(null, null);
    }
    
    /**
     * Execute the command with the specified environment and also
     * in the specified directory
     *
     * @param env Environment properties to be set in the child process
     * @param dir Directory in which the child process if run
     * @return exit code of the command
     */
    public int execute(String[] env, File dir) {
        Runtime r = Runtime.getRuntime();
        
        try {
            Process p = null;
            
            if (null != cmdArr) {
                p = r.exec(cmdArr, env, dir);
            } else {
                // The string form is split on whitespace without a shell, whereas the array form
                // keeps each element as one argument.
                p = r.exec(cmd, env, dir);
            }
            
            // Both pipes are drained on separate threads so the child cannot block on a full
            // output buffer while waitFor waits.
            ProcessStreamReader inpStreamReader = new ProcessStreamReader(p.getInputStream());
            ProcessStreamReader errStreamReader = new ProcessStreamReader(p.getErrorStream());
            
            inpStreamReader.start();
            errStreamReader.start();
            
            p.waitFor();
            
            // getCmdOutput waits up to about 3.2 s per stream for the reader to reach end of
            // stream.
            out = inpStreamReader.getCmdOutput();
            err = errStreamReader.getCmdOutput();
            
            return p.exitValue();
        } catch(Exception e) {
            System.out.println("Error in executing command : " + cmd);
            e.printStackTrace();
            // Any failure to start or wait gives -1, the same value a child could return as its
            // exit code.
            return -1;
        }
    }
}
