package com.selsaza.psnext.framework;

import java.util.concurrent.locks.ReentrantLock;

import com.selsaza.psnext.dbinterface.LockablePO;

/**
 * The lock of a sandbox: the setup lock row the sandbox's editors take (as a LockablePO) and the plain
 * mutex that keeps the sandbox's loading by one session thread at a time (lock()/unlock()).
 */
public class SandboxLock extends LockablePO {

    private final transient ReentrantLock mutex = new ReentrantLock();

    /** Waits until no other thread holds the sandbox, then holds it. */
    public void lock() {
        mutex.lock();
    }

    /** Lets the sandbox go (held by this thread). */
    public void unlock() {
        if (mutex.isHeldByCurrentThread())
            mutex.unlock();
    }
}
