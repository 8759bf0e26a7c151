/*
 * Reads one process stream on its own thread into a buffer while the process runs; Command starts
 * one reader per stream, waits for the process, then calls getCmdOutput, which waits up to 3200 ms
 * for reading to finish.
 */
package com.sun.im.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Process Stream Reader for reading the process's output and error stream
 */
public class ProcessStreamReader extends Thread {
    BufferedReader bReader = null;
    String input = null;
    StringBuffer cmdOutput = new StringBuffer();
    /**
     * Cleared in finally whether reading hit end of stream or an IOException; volatile so the
     * caller's polling thread sees the change.
     */
    private volatile boolean inputLoop = true;
    
    public ProcessStreamReader(InputStream in) {
        bReader = new BufferedReader(new InputStreamReader(in));
    }
    
    public void run() {
        try {
            char[] chars = new char[1024];
            int count;
            
            while((count = bReader.read(chars)) != -1) {
                cmdOutput.append(chars, 0, count);
            }
        } catch(IOException ioe) {
        } finally {
            inputLoop = false;
        }
    }
    
    public StringBuffer getCmdOutput() {
        long currTime = System.currentTimeMillis();
        long endTime = currTime + 3200;
        
        while(inputLoop) {
            try {
                Thread.currentThread().sleep(1);
            } catch(InterruptedException iEx) {}
            
            // Once 3200 ms pass, the reader thread is interrupted and the text gathered so far is
            // returned, which may be incomplete.
            if (System.currentTimeMillis() < endTime) {
                continue;
            }
            
            try {
                interrupt();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            
            break;
        }
        
        return cmdOutput;
    }
}
