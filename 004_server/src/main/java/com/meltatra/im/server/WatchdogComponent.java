/*
 * Tracks one supervised process through its pid file and keeps a rolling window of per-cycle
 * pass/fail results. check decides whether the process is running and operational: it reads the
 * pid from the file and probes it with ps. It then records the result in the window and refreshes
 * the failure count. watchRV and watch add a restart through the administrative start/stop script
 * when check fails. checkOperational is the hook subclasses override with a real liveness test;
 * here operational simply means running.
 */
package com.meltatra.im.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class WatchdogComponent {

    /**
     * Status flags from the latest checks; reset clears them, and getPid sets _up when this
     * component's pid file exists.
     */
    protected boolean _up;
    protected boolean _running;
    protected boolean _operational;

    private String _pidFileName;
    private File _pidFile;
    private int _pid;
    private String _module;
    /**
     * One Boolean per cycle, oldest first, trimmed to at most _numberOfCycles entries.
     */
    private ArrayList _failuresList;
    private int _numberOfFailures;
    private int _numberOfCycles;

    private int _defaultNbOfCycles = 10;

    private String _configFile;

    WatchdogComponent(String configFile, String pidFileName, String module, Integer numberOfCycles){
        _configFile = configFile;
        _pidFileName = pidFileName;
        try{
            _pidFile = new File(pidFileName);
        }
        catch (Exception e){
            Log.printStackTrace(e);
        }
        _module = module;
        // The window defaults to 10 cycles when null is passed.
        _numberOfCycles = (numberOfCycles != null) ? numberOfCycles.intValue(): _defaultNbOfCycles;
        init();
    }

    WatchdogComponent(String configFile, String pidFileName, String module){
        this(configFile, pidFileName, module, null); // null number of cycles
    }
    
    private void reset(){
        _up = false;
        _running = false;
        _operational = false;
        _pid = 0;
        _numberOfFailures = 0;
    }

    private void init(){
        _failuresList = new ArrayList();
        reset();
    }
    
    /**
     * Returns how many cycles are recorded so far, which grows up to the window size rather than
     * reporting the configured size.
     */
    public int getNumberOfCycles(){
        return _failuresList.size();
    }

    /**
     * Counts false entries, for example a window of [true, false, true, false] gives 2.
     */
    private void failuresCountRefresh(){
        int rv = 0;
        boolean tmp;
        for(int i = 0; i < _failuresList.size(); i++){
            tmp = ((Boolean)_failuresList.get(i)).booleanValue();
            if(! tmp){
                rv++;
            }
        }
        _numberOfFailures = rv;
    }
    
    public int failuresCount(){
        return _numberOfFailures;
    }

    /**
     * Appends the newest result and drops the oldest once the window is over its size; with size
     * 10, the eleventh entry evicts the first.
     */
    private void addCycleStatus(boolean cycleStatus){
        _failuresList.add(new Boolean (cycleStatus));
        // TODO  lossy, look for something more appropriate: fixed size list
        if(_failuresList.size() > _numberOfCycles){
            _failuresList.remove(0);
        }
        failuresCountRefresh();
    }

    /**
     * Parses the first line of the pid file as an integer. A missing file, an empty file or
     * unparseable content gives 0. The _up and reset side effects apply only when the file is this
     * component's own pid file.
     */
    private int getPid(File myFile){
        int myPid = 0;
        String tmp = "0";

        try{
            if(myFile.exists()){
                if(myFile.toString().equals( _pidFileName)){
                    _up = true;
                }
                BufferedReader reader = new BufferedReader(new FileReader(myFile));
                tmp = reader.readLine();
                reader.close();
            }
            else{
                Log.error("pid file not found: " + myFile.getAbsolutePath());
                if(myFile.toString().equals( _pidFileName)){
                    reset();
                }
            }
            try{
                myPid = Integer.parseInt(tmp.trim());
            }
            catch (Exception e){
                Log.printStackTrace(e);
            }
        }
        catch (Exception e){
            Log.printStackTrace(e);
        }
        return myPid;
    }

    private int getPid(){
        return getPid( _pidFile);
    }

    protected int getPid(String myFileName){
        return getPid( new File(myFileName));
    }


    protected String getModule(){
        return _module;
    }

    private boolean checkRunning(){
        _running = false;
        try{
            // TODO implement some more portable method
            _pid = getPid();
            // Pids 0 and 1 are never probed, so a missing or unreadable pid file means not
            // running.
            if(_pid > 1){
                // The process counts as running only when ps exits with 0; its output is not
                // echoed.
                _running = (runCmd("/bin/ps -p" + _pid, false) == 0);
            }
        }
        catch (Exception e){
            ;
        }
        return _running;
    }

    protected boolean checkOperational(){
        // Default implementation: the process is operational if it is running
        // Override me!
        _operational = checkRunning();
        return _operational;
    }

    public boolean isOperational(){
        return _operational;
    }


    /**
     * Returns the command's exit code, or -1 if starting or waiting fails, including for an empty
     * command string. Runtime.exec splits the string on whitespace. When output is true, stdout
     * and stderr are drained on two threads that echo lines to System.out.
     */
    protected int runCmd(String myCmd, boolean output){
        int rv = -1;
        try{
            Process p = Runtime.getRuntime().exec(myCmd);
            if(output){
                BufferedReader stdInput = new BufferedReader(new
                                                             InputStreamReader(p.getInputStream()));
                new Thread(new ConsoleOutputRunnable(stdInput)).start();
                
                // read the error from the command
                BufferedReader stdErr = new BufferedReader(new
                                                           InputStreamReader(p.getErrorStream()));
                new Thread(new ConsoleOutputRunnable(stdErr)).start();
            }
            rv = p.waitFor();
        }
        catch (Exception e){
        }
        return rv;
    }

    protected int runCmd(String myCmd){
        return runCmd(myCmd, true);
    }
    /**
     * Runs stop only if the pid file still exists, then returns the exit code of start.
     */
    public int restart(){
        // TODO IMPLEMENT ME and do not depend on imadmin
        if(_pidFile.exists()){
            runCmd(getCommandString(_module, "stop", _configFile));
        }
        return runCmd(getCommandString(_module, "start", _configFile));
    }

    public boolean check(){
        // Check if the process is running AND operational
        boolean cycleStatus = false;

        // When the process is already known to be running, only operation is retested. If that
        // fails, the pid and ps probe are refreshed before the cycle counts as failed. Either way
        // exactly one result is added per call.
        if(_running && checkOperational()){
            cycleStatus = true;
        }
        else if(checkRunning() && checkOperational()){
            cycleStatus = true;
        }
        addCycleStatus( cycleStatus);

        return cycleStatus;
    }

    /**
     * -1 means the check passed; any other value is the restart result, which is also -1 when the
     * command could not be launched.
     */
    public int watchRV(){
        // @return -1 if the check passed and no restart was done,
        // restart returnValue otherwise
        int rv = -1;
        if(! check()){
            rv = restart();
        }
        return rv;
    }

    public boolean watch(){
        // True only when a restart command was launched and returned an exit code; a pass or a
        // failed launch gives false.
        return ( watchRV() >= 0);
    }

    /**
     * Maps a module and action to a script command line, for example ("mux", "stop",
     * "/etc/im.conf") gives "sh imadmin -c /etc/im.conf stop multiplexor". "restart" maps to
     * "refresh" and module "all" to "legacy". An unknown module or action gives an empty string.
     */
    private static String getCommandString(String module, String action, String configFile){
        String rv;
        String _administrativeBin="sh imadmin -c ";
        String _adminStartCmd ="start";
        String _adminStopCmd ="stop";
        String _adminRestartCmd ="refresh";
        
        String _adminServerSuffix = "server";
        String _adminMuxSuffix = "multiplexor";
        String _adminCalBotSuffix = "agent-calendar";
        String _adminAllSuffix="legacy";
        
        String _serverLabel = "server";
        String _muxLabel = "mux";
        String _calbotLabel = "calbot";
        
        String _startLabel = "start";
        String _stopLabel = "stop";
        String _restartLabel = "restart";
        
        rv = _administrativeBin + configFile;
        if((module.equalsIgnoreCase( "all") || module.equalsIgnoreCase( _serverLabel) || module.equalsIgnoreCase( _muxLabel) || module.equalsIgnoreCase( _calbotLabel)) &&
           (action.equalsIgnoreCase( _startLabel) || action.equalsIgnoreCase( _stopLabel) || action.equalsIgnoreCase( _restartLabel))){
            
            rv = rv + " ";
            
            // Adding the action
            if (action.equalsIgnoreCase(_startLabel)){
                rv = rv +  _adminStartCmd;
            }
            else if (action.equalsIgnoreCase(_stopLabel)){
                rv = rv +  _adminStopCmd;
            }
            else {
                rv = rv +  _adminRestartCmd;
            }
            
            rv = rv + " ";
            
            // Adding the module
            if (module.equalsIgnoreCase(_serverLabel)){
                rv = rv + _adminServerSuffix;
            }
            else if (module.equalsIgnoreCase(_muxLabel)){
                rv = rv + _adminMuxSuffix;
            }
            else if (module.equalsIgnoreCase(_calbotLabel)){
                rv = rv + _adminCalBotSuffix;
            }
            else {
                rv = rv + _adminAllSuffix;
            }

            
        }
        else{
            rv = "";
        }
        return rv;
    }

    /**
     * Copies each line of one process stream to standard output until end of stream; a read error
     * silently ends the thread.
     */
    static class ConsoleOutputRunnable implements Runnable {
        BufferedReader stdInput;

        ConsoleOutputRunnable(BufferedReader stdInput) {
            this.stdInput = stdInput;
        }

        public void run() {
            String s = null;
            try {
                while ((s = stdInput.readLine()) != null) {
                    System.out.println(s);
                }
            } catch (Exception e) {
                // ignored;
            }
        }
    }
    
}
