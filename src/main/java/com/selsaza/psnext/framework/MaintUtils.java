package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.Log;

/**
 * Background thread that refreshes the server session time once every intervalMillis (about 18
 * minutes).
 */
public class MaintUtils extends Thread {
   
   public final static Log log = Log.getLoggerFor(MaintUtils.class);
   public MaintUtils() {
      super("MaintUtils");
   }
   
   public static MaintUtils instance = null;
   
   public static long intervalMillis = 1100088L;
   
   public volatile boolean stopRequested = false;

   public void run() {
      try {
         // stopRequested is volatile, but notify() wakes no one from sleep, so a stop request
         // is only seen after the current sleep ends; an interrupt stops the thread at once.
         while (!stopRequested) {
            SessionRecord.updateServerSessionTime();
            Thread.sleep(intervalMillis);
         }
      } catch (InterruptedException ie) {
         log.debug("MaintUtils: Caught interrupted exception (normal for applet exit).");
         requestStop();
      } catch (Throwable tw) {
         ErrorProcessing.reportWithContext(tw, "Error starting MaintUtils.");
         log.debug("MaintUtils caught in PhysicalMemoryHint.run(): " + tw);
         requestStop();
      }
      log.debug("MaintUtils terminating...");
   }

    public synchronized void requestStop() {
        stopRequested = true;
        notify();
    }

}
