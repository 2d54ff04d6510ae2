package com.selsaza.psnext.util;

/**
 * Counting semaphore whose acquire waits at most the timeout for a permit.
 */
public class Semaphore {

  private int permits;

  public Semaphore(int availablePermits) {
    permits = availablePermits;
  }

  public synchronized void acquire(long timeout) throws InterruptedException {
    if (permits == 0) {
      // After the wait ends, whether by notify or by timeout, a permit is taken anyway, so permits
      // can become negative.
      wait(timeout);
    }
    permits--;
  }

  public synchronized void release() {
    permits++;
    notify();
  }

}
