package com.selsaza.psnext.util;

import java.util.LinkedList;

//	 The pool of worker threads
public class ThreadPool {

   public ThreadPool() {
      this( 5 );
   }

   public ThreadPool( int size ) {
      if ( size < 1 ) {
         throw new IllegalArgumentException( "Size must be >= 1" );
      }
      queue = new WorkQueue();
      workers = new Thread[size];
      for ( int i = 0; i < workers.length; ++i ) {
         // Workers are non-daemon threads that start at once and block forever on the queue, so an
         // idle pool keeps the JVM alive.
         workers[i] = new Thread( new WorkerThread() );
         workers[i].start();
      }
   }

   public void execute( Runnable runnable ) {
      queue.enqueue( runnable );
   }

   /**
    * Ten threads are started when this class loads, even if the pool is never used.
    */
   public final static ThreadPool shared = new ThreadPool( 10 );

//	 A class for queuing executable pieces
   private class WorkQueue {

      public WorkQueue() {
         tasks = new LinkedList();
      }

      public synchronized void enqueue( Runnable runnable ) {
         tasks.add( runnable );
         // One wake-up per task; a single waiting worker takes it.
         notify(); // wake up a waiting thread if any
      }

      public synchronized Object dequeue() throws InterruptedException {
         // A loop rather than an if, so spurious wakeups and races with other workers are handled.
         while ( tasks.isEmpty() ) {
            try {
               wait();
            }
            catch ( InterruptedException e ) {
               throw e;
            }
         }
         return tasks.remove( 0 );
      }
      private java.util.LinkedList tasks;
   }

//   	 A worker thread that will run a piece
   private class WorkerThread implements Runnable {

      public void run() {
         while ( running ) {
            try {
               Runnable r = ( Runnable )getQueue( ThreadPool.this ).dequeue();
               // A runtime exception thrown by a task is caught below, so this worker thread
               // carries on and the pool keeps its size.
               r.run();
            }
            catch ( InterruptedException e ) {
               running = false;
            }
            catch ( RuntimeException e ) {
               e.printStackTrace();
            }
         }
      }
      private volatile boolean running = true;
   }

	public static WorkQueue getQueue( ThreadPool tp ) {
		return tp.queue;
	}

   private Thread workers[];
   private WorkQueue queue;
}
