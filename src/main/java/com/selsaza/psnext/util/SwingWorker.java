package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.StaticContainer;

import javax.swing.SwingUtilities;

public abstract class SwingWorker {

   // Storage for the resulting data
   private Object result;
   private Semaphore semaphore;
   
   // Threads execution variables
   private ThreadVar threadVar;
   
   
   // Constructor
   
   /**
    * Standard Constructor
    */
   public SwingWorker( Semaphore s ) {
	  // The semaphore is released only after doInBackground succeeds; on an exception it is never
	  // released.
	  semaphore = s;
      final Runnable doFinished = new Runnable() {
         public void run() { done(); }
      };
      Runnable doConstruct = new Runnable() {
         public void run() {
            try {
               assignResult( SwingWorker.this, doInBackground() );
               // The release happens before done() is queued and before the thread is cleared, so
               // a waiter can wake before get() stops blocking.
               SwingWorker.getSemaphore (SwingWorker.this).release();
               return;
            } catch (Throwable e) {
               Verify.reportException( e, "Uncaught Exception during thread execution." );
            } finally {
               // Clearing the thread is what lets get() return; it runs even on failure, leaving
               // result unset.
               getThreadVar ( SwingWorker.this).clearThread();
               SwingUtilities.invokeLater( doFinished );
            }
         }
      };

      // Creates a thread for this run and associate it to the GUI
      Thread t = new Thread( doConstruct );
      // The thread is created here but only runs once execute() is called.
      StaticContainer.associateThreadWithGuiContainer( t );
      threadVar = new ThreadVar( t );
   }

   
   /**
    * Returns the result produced by the worker thread.
    */
   public synchronized Object getResult() {
      return result;
   }
   private synchronized void setResult( Object x ) { 
      result = x;
   }
   

   // Override methods

   /**
    * Compute the value to be returned by the <code>get</code> method.
    */
   abstract public Object doInBackground();

   public void done() { /*Nothing to do*/ }
  

   /**
    * Interrupts the worker thread. When the flag is false the thread is also
    * forgotten, so that <code>get</code> no longer waits for it.
    */
   public void cancel( boolean interrupt ) {
      Thread t = threadVar.getThread();
      if ( t != null ) {
         t.interrupt();
      }
      // cancel(true) interrupts but keeps the thread, so get() still joins it; false makes get()
      // return at once.
      if ( !interrupt ) {
    	  getThreadVar ( this ).clearThread();
      }
   }


   /**
    * Wait for the worker thread to complete and then
    * return the "result" object retrieved from the helper 
    * thread
    *
    * This call is blocking. It will wait for the Thread to end.
    *
    * @return the Object retrieved from finished operation the helper thread
    */
   public Object get() {
      // Loops because join can end while the thread is still recorded; it only returns once
      // clearThread has run.
      while ( true ) {
         Thread t = threadVar.getThread();
         if ( t == null ) {
            return getResult();
         }
         try {
            t.join();
         }
         catch ( InterruptedException e ) {
            // propagate this exception up (set interrupt bit again).
            Thread.currentThread().interrupt();
            return null;
         }
      }
   }

   
   /**
    * Start the worker thread.
    */
   public void execute() {
      Thread t = threadVar.getThread();
      // After clearThread, or a second execute() once finished, t is null and this is a no-op;
      // calling it twice while running throws IllegalThreadStateException.
      if ( t != null ) {
         t.start();
      }
   }
   

   public static void assignResult( SwingWorker inst, Object _result ) {
	   inst.setResult( _result );
   }
	public static Semaphore getSemaphore( SwingWorker inst ) {
		return inst.semaphore;
	}
	
	public static ThreadVar getThreadVar( SwingWorker inst ) {
		return inst.threadVar;
	}

   
   private static class ThreadVar {
	   
	  private Thread thread;
	   
      public ThreadVar( Thread t ) {
         thread = t;
      }

      public synchronized Thread getThread() {
         return thread;
      }

      public synchronized void clearThread() {
         thread = null;
      }
   }
}
