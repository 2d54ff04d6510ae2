package com.selsaza.psnext.framework;

/**
 * The locks a sandbox took through one kind of lock call (bits of its lock masks), recorded when
 * they are taken so that leaving a definition view gives them back through Sandbox.unlock(long).
 */
public class LockSet {
    private final Sandbox sandbox;
    private long heldMask;

    public LockSet(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /** Records the items of a lock mask as held by this session. */
    public void add(long mask) {
        heldMask |= mask;
    }

    /** Releases every lock recorded here. */
    public void releaseAll() {
        if (heldMask != 0)
            sandbox.unlock(heldMask);
        heldMask = 0;
    }

    /** Releases the lock recorded here (the session lock). */
    public void release() {
        releaseAll();
    }
}
