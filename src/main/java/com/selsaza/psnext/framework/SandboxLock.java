package com.selsaza.psnext.framework;

import java.util.concurrent.locks.ReentrantLock;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.LockablePO;

/**
 * The lock of a sandbox: the hold a setup editor of this session takes on the setup (as a LockablePO
 * without a row of its own: the setup lists it covers are locked and unlocked as their own records) and
 * the plain mutex that keeps the sandbox's loading by one session thread at a time (lock()/unlock()).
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

    /** The internal id of the user whose setup editor holds the sandbox, 0 when none. */
    private transient long holder;

    @Override
    public long getInternalLock() {
        return holder;
    }

    @Override
    public void setInternalLock(long id) {
        holder = id;
    }

    /** Takes (lock) or lets go the hold of this session's setup editor; there is no row to send. */
    @Override
    public void setMyLock(boolean lock) {
        setInternalLock(lock ? Client.getUser().getInternalId() : 0);
        setSessionID(lock ? Client.getSessionData().getSessionID() : 0);
    }

    /** Set by finish(true) while a committed setup edit is open; update(Sandbox) closes it. */
    private transient boolean written;

    /**
     * Closes the setup edit held by this lock before the sandbox commits it: write tells whether
     * the edit is committed (true) or dropped (false).
     */
    public void finish(boolean write) {
        written = write;
    }

    /**
     * After the sandbox committed the edit, closes it: the written setup lists moved their own rows'
     * versions when the sandbox saved them, so this hold has nothing left to write.
     */
    public void update(Sandbox sandbox) {
        if (sandbox.getLock() == this)
            written = false;
    }
}
