/*
 * An abstract base for purge-list rows that holds the internal id and lock, which subclasses fill
 * from their own processColumns. Every purge object reports that it is not undoable.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldDataProvider;

public abstract class PurgeObject extends PersistentObject implements FieldDataProvider {

    public static final long serialVersionUID = 5436184675219205283L;

    private long internalId;

    private long lock;

    /**
     * @see com.selsaza.psnext.dbinterface.PersistentObject#isUndoable()
     */
    @Override
    public boolean isUndoable() {
        return false;
    }

    @Override
    public long getInternalId() {
        return internalId;
    }

    /**
     * Only subclasses' processColumns set this in the shown code, with the value read from the
     * internal id column.
     */
    public void setInternalId(long newId) {
        internalId = newId;
    }

    @Override
    public long getInternalLock() {
        return lock;
    }

    @Override
    public void setInternalLock(long newLock) {
        lock = newLock;
    }

}
