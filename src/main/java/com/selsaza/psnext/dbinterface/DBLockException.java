/*
 * Signals that a record is locked, carrying the failing object, a message, the locking user's id
 * and optionally the user's name; it has no cause. The three-argument constructor leaves the name
 * null, so DBLockError then looks it up by id.
 */
package com.selsaza.psnext.dbinterface;

/**
 *
 * An exception thrown when a DB record has been locked.
 */
public class DBLockException extends DBInterfaceException {
    public static final long serialVersionUID = -912895939651586147L;

    private long lockingUserId;
    private String lockingUserName;

    public DBLockException(PersistentObject failingPO, String message, long lockingUserId, String lockingUserName) {
        super(null, failingPO, message);
        this.lockingUserId = lockingUserId;
        this.lockingUserName = lockingUserName;
    }

    public DBLockException(PersistentObject failingPO, String message, long lockingUserId) {
        this(failingPO, message, lockingUserId, null);
    }

    public String getLockingUserName() {
        return lockingUserName;
    }

    public long getLockingUserId() {
        return lockingUserId;
    }
}
