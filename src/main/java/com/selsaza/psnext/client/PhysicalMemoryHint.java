/*
 * Runs a background thread that calls System.gc, then sleeps for intervalMs, repeating until
 * stopped is set or the thread is interrupted. intervalMs is static, so any writer, including a
 * new instance, changes the period that the running loop uses on its next pass.
 */
package com.selsaza.psnext.client;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.Log;

public class PhysicalMemoryHint extends Thread {
    public final static Log log = Log.getLoggerFor(PhysicalMemoryHint.class);
    public static PhysicalMemoryHint instance = null;

    /**
     * Shared by every instance; each constructor overwrites it.
     */
    static public long intervalMs = 20 * 1000;	// default 20 seconds
    public long lastIntervalMs = 20 * 1000;

    public PhysicalMemoryHint( long intervalMs_ )
    {
        super("PhysicalMemoryHint");
        log.debug("Finished constructing PhysicalMemoryHint thread.");
        intervalMs = intervalMs_;
        lastIntervalMs = intervalMs_;
    }

    public boolean stopped = false;

    @Override
    public void run()
    {
        try
        {
            log.debug("PhysicalMemoryHint starting up [" + intervalMs + "]...");
            while( !stopped )
            {
                // lastIntervalMs is updated only while debug logging is on, and serves only to log
                // a change of period.
                if (log.isDebugEnabled()) {
                    if (intervalMs != lastIntervalMs) {
                        log.debug("PhysicalMemoryHint frequency updated, now " + intervalMs + " milliseconds.");
                    }
                    lastIntervalMs = intervalMs;
                }
                System.gc();
                Thread.sleep(intervalMs);
            }
        }
        catch( InterruptedException e )
        {
            // An interrupt during the sleep ends the loop and marks the hint stopped.
            log.debug("PhysicalMemoryHint: Caught interrupted exception (normal for applet exit).");
            shutdown();
        }
        catch( Throwable e )
        {
            ErrorProcessing.reportWithContext(e, "Error starting PhysicalMemoryHint.");
            log.debug("Exception caught in PhysicalMemoryHint.run(): " + e);
            shutdown();
        }
        log.debug("PhysicalMemoryHint terminating...");
    }
    /**
     * Sets stopped and notifies waiters on this object; the run loop sees stopped only after its
     * current sleep ends, unless the thread is interrupted.
     */
    synchronized public void shutdown()
    {
        stopped = true;
        this.notify();
    }
}
