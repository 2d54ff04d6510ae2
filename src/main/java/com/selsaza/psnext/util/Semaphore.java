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
    long deadline = System.currentTimeMillis() + timeout;
    while (permits <= 0) {
      // A permit is only taken once one is free; if the timeout passes first, no permit is taken.
      long remaining = timeout == 0 ? 0 : deadline - System.currentTimeMillis();
      if (timeout != 0 && remaining <= 0) {
        throw new InterruptedException("Timed out waiting for a permit");
      }
      wait(remaining);
    }
    permits--;
  }

  public synchronized void release() {
    permits++;
    notify();
  }

}
