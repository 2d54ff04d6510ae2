package com.selsaza.psnext.framework;

import java.util.concurrent.locks.ReentrantLock;

import com.selsaza.psnext.dbinterface.LockablePO;
import com.selsaza.psnext.util.ExtException;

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

    /** Set by finish(true): the edit being committed changes the setup, so update(Sandbox) writes this row. */
    private transient boolean written;

    /**
     * Closes the setup edit held on this row before the sandbox commits it: write tells whether
     * the edit is committed (true) or dropped (false).
     */
    public void finish(boolean write) {
        written = write;
    }

    /**
     * After the sandbox committed a written edit, updates this row remotely so that its internal
     * version moves on and the other sessions of the sandbox see that the setup changed
     * (see Sandbox.getVersionInfo()). A dropped edit leaves the row as it is.
     */
    public void update(Sandbox sandbox) throws ExtException {
        if (!written || sandbox.getLock() != this)
            return;
        written = false;
        simpleRemoteUpdate();
    }
}
