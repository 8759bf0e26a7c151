/*
 * Adapts an MfTransactionInstrum to MonitorTransaction, forwarding start, stop, hold and resume to
 * it. When the instrument returns -1 and debug logging is on, it logs the instrument's error
 * message. A state field records whether stop was called, so finalize can note transactions
 * dropped unstopped.
 */
package com.meltatra.im.server;

import com.sun.mfwk.instrum.me.statistics.MfTransactionInstrum;

public class MonitorTransactionImpl implements MonitorTransaction
{
    private MfTransactionInstrum transaction = null;
    
    /**
     * 0 created, 1 started, 2 stopped; set before calling the instrument, so a stop that fails
     * still counts as stopped.
     */
    private int state;
    
    public MonitorTransactionImpl(MfTransactionInstrum transInstrum)
    {
        transaction = transInstrum;
        state = 0;
    }
    
    public void start()
    {
        state = 1;
      
        int status = transaction.start();
        if(status == -1 && Log.dbgon())
            Log.debug("Transaction could not be started:" + 
                    transaction.getErrorMessage(transaction.getErrorCode())) ;
    }
    
    public void stop(int status)
    {
        state = 2;

        int result = -1;
        // Only statuses 0, 1 and 2 reach the instrument; any other value leaves result at -1 and
        // logs a stop failure.
        if(status == 0)
            result = transaction.stop(0);
        else if(status == 1)
            result = transaction.stop(1);
        else if(status == 2)
            result = transaction.stop(2);
        
        if(result == -1 && Log.dbgon())
            Log.debug("Transaction could not be stopped:" + 
                    transaction.getErrorMessage(transaction.getErrorCode())) ;
    }
    
    /**
     * Success ends the transaction as good (0), else as failed (2).
     */
    public void stop(boolean success)
    {
        stop(success ? 0 : 2);
    }
    
    public void hold()
    {
        int status = transaction.block();
        
        if(status == -1 && Log.dbgon())
            Log.debug("Transaction could not be put on hold:" + 
                    transaction.getErrorMessage(transaction.getErrorCode())) ;
    }
    
    public void resume()
    {
        int status = transaction.unblock();
        
        if(status == -1 && Log.dbgon())
            Log.debug("Transaction could not be resumed:" + 
                    transaction.getErrorMessage(transaction.getErrorCode())) ;      
    }
    
    /**
     * Only logs when stop was never called; nothing is released.
     */
    public void finalize()
    {
        //warn if the client hasn't stopped the transaction.
        if(state != 2)
        {
            if(Log.dbgon())
                Log.debug("Transaction is being finalized but not stopped.");
        }
    }

   
}
