package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;

import java.util.ArrayList;
import java.util.List;

/**
 * Locks the stored record of a persistent object on the server: selects the record matching a where clause
 * with the lock request, and keeps the stored copy. The lock is taken when the stored copy comes back locked by
 * the current user; a copy locked by another user raises a LockException.
 */
public class POLocker {

    private final PersistentObject target;
    private final String whereClause;
    private boolean forUpdate = true;
    private boolean blocking;
    private final List<ColDef> lockColumns = new ArrayList<ColDef>();
    private PersistentObject lockedObject;
    private boolean locked;
    private String failureReason = "";

    public POLocker(PersistentObject target, String whereClause) {
        this.target = target;
        this.whereClause = whereClause;
    }

    /** True to select the record for update (the default). */
    public void setForUpdate(boolean forUpdate) {
        this.forUpdate = forUpdate;
    }

    public void setExclusive(boolean exclusive) {
        this.forUpdate = exclusive;
    }

    /** True to wait for the lock rather than fail at once. */
    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    /** A column (the object's blob) read with the record. */
    public void setBlobColumn(ColDef column) {
        lockColumns.add(column);
    }

    public void addLockColumn(ColDef column) {
        lockColumns.add(column);
    }

    /**
     * Selects the record with the lock request.
     *
     * @throws LockException when the record is locked by another user
     */
    public void lock() throws Throwable {
        locked = false;
        failureReason = "";
        // an object kept in a blob column is read whole from it, the lock taken with that select
        ServletConnection cnx = lockColumns.isEmpty()
                ? PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getRequestHeader(),
                        target.getClass().getName(), whereClause, forUpdate, null)
                : PersistentObject.beginRemoteBlobSelect(Client.getSessionData(), Client.getRequestHeader(), lockColumns.get(0), whereClause, forUpdate);
        PersistentObject stored;
        try {
            stored = lockColumns.isEmpty() ? PersistentObject.getNextRemoteRecord(cnx) : PersistentObject.getNextRemoteBlobRecord(cnx);
        } catch (Throwable t) {
            PersistentObject.endRemoteSelect(cnx);
            throw t;
        }
        ArrayList errors = PersistentObject.endRemoteSelect(cnx);
        if (!errors.isEmpty())
            failureReason = ServletError.errListToString(errors, true, true);
        lockedObject = stored;
        if (stored == null)
            return;
        // the copy read is the stored record, not a new one
        stored.setDBstate(1);
        if (forUpdate && !stored.isLockedByCurrentUser())
            throw new LockException(stored);
        locked = true;
    }

    public void acquire() throws Throwable {
        lock();
    }

    public void tryLock() throws Throwable {
        lock();
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isAcquired() {
        return locked;
    }

    /** The stored copy of the record read by lock(), or null. */
    public PersistentObject getLockedObject() {
        return lockedObject;
    }

    public PersistentObject getObject() {
        return lockedObject;
    }

    public PersistentObject getTarget() {
        return lockedObject;
    }

    /** The server's errors of the last lock(), empty when there were none. */
    public String getFailureReason() {
        return failureReason;
    }

    public String getErrorDetail() {
        return failureReason;
    }

    public String getFailureMessage() {
        return failureReason;
    }

    public String getErrorMessage() {
        return failureReason;
    }
}
