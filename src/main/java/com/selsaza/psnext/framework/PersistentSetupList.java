package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Verify;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Stores a list of setup items as one record of the setup table, keyed by the list's type (see getType()). The list
 * implementation is chosen by the subclass through createItemList().
 */
public abstract class PersistentSetupList extends PersistentObject implements Sandbox.ServerLoader {
    private static final long serialVersionUID = 9020012174569593223L;
    private long lockId;

    private NamedItemList itemList;

    public abstract NamedItemList createItemList();

    /**
     * Return the type of this persistent list. used to identify the setup list in the database.
     */
    @Override
    public abstract String getType();

    @Override
    public boolean applyTandem(Sandbox sandbox, Sandbox.Tandem tandem) {
        if (tandem.object instanceof PersistentSetupList) {
            PersistentSetupList slotStruct = (PersistentSetupList) tandem.object;
            copyFrom(slotStruct);
            // A version mismatch after copying is flagged as a failed assertion, then the tandem's
            // version is taken anyway.
            if (tandem.version != getInternalVersion()) {
                Verify.assertTrue(false);
                setInternalVersion(tandem.version);
            }
            return true;
        }
        return false;
    }

    /**
     * Creates the item list and marks the internal version as unset.
     */
    public PersistentSetupList() {
        itemList = createItemList();
        lockId = 0;
        // Version -1 means never loaded; copyFrom and loadInternalVersion treat -1 as no known
        // version.
        setInternalVersion(-1);
    }

    @Override
    public abstract Object clone();

    /**
     * Returns this list itself. Subclasses that are not resident on the server must override this method.
     */
    @Override
    public Object getSerializableObject(Database database, long changeNum) {
        if (!isResidentOnServer()) {
            throw new RuntimeException("If not resident on the server, you must override"
                    + " getSerializableObject. (See CorpPrefServerTracker for a default" + " non-resident implementation)");
        }
        return this;
    }

    @Override
    public boolean isResidentOnServer() {
        return true;
    }

    /**
     * Ensure that any volatile data (or per-call caches) are reset before PersistentSetupList is saved to the server or the
     * database.
     */
    public abstract void resetVolatileData();

    /**
     * Returns true if deep copies must be made of the itemList when assigned to. By default returns true.
     */
    public boolean needsDeepCopy() {
        return true;
    }

    /**
     * Copy the given setup list into this one (so the given one is cloned by this one).
     * 
     * @param otherList
     *            setup list to clone.
     */
    public final void copyFrom(PersistentSetupList otherList) {
        // items are only copied if the other list has items or a known version
        if (!otherList.itemList.isEmpty() || otherList.getInternalVersion() > -1) {
            // When the other list is empty and its version is -1 the items are kept, so an
            // unloaded source does not wipe this list; version, lock and session are still copied.
            itemList.assign(otherList.itemList, needsDeepCopy());
        }
        setInternalVersion(otherList.getInternalVersion());
        setInternalLock(otherList.getInternalLock());
        setSessionID(otherList.getSessionID());
    }

    /**
     * @return The List of setup items.
     */
    public final NamedItemList getItemList() {
        return itemList;
    }

    /**
     * @param itemList
     *            The List of setup items.
     */
    public final void setItemList(NamedItemList itemList) {
        this.itemList = itemList;
    }

    public void markLoaded(Sandbox sandbox) {
        // Any version other than -1 marks the list as loaded; 1 is the fixed value used here.
        setInternalVersion(1);
    }

    @Override
    public void unload(boolean markDirty) {
        // do nothing
    }

    @Override
    public final long getInternalLock() {
        return lockId;
    }

    @Override
    public final void setInternalLock(long sessionId) {
        lockId = sessionId;
    }

    /**
     * Marshal me (the PersistentSetupList) according the the column names and types of a passed setup record.
     * 
     * @param control
     *            column processing control
     * @exception DBInterfaceException
     */
    @Override
    public final void processColumns(ProcessColControl control) throws DBInterfaceException {
        processColumn(control, SetUpTableDef.typeColumn, getType(), true);
        LinkedNodeList o = (LinkedNodeList) processColumn(control, SetUpTableDef.setupObjColumn, itemList, false);
        // Column data that is a plain LinkedNodeList is wrapped so itemList is always a
        // NamedItemList.
        if (o instanceof NamedItemList) {
            itemList = (NamedItemList) o;
        } else {
            itemList = new NamedItemList(o);
        }
        lockId = processColumn(control, SetUpTableDef.internalLockColumn, lockId, false);
    }

    @Override
    public final void load(Database database) throws ExtException {
        final DBMetaData dbmd = database.getMetaData();
        final String whereClause =
                "WHERE " + SetUpTableDef.typeColumn.getFullName(dbmd) + " = " + PersistentObject.jdbcQuote(getType());

        ResultSet result = null;
        try {
            // The query runs on a clone and is copied in only if a row exists, so no match leaves
            // this list as it was.
            PersistentSetupList ps = (PersistentSetupList) clone();
            result = ps.select(database, whereClause, null);
            if (result.next()) {
                ps.loadFromResultSet(result, database.getMetaData(), null);
                copyFrom(ps);
            }
        } catch (Throwable ex) {
            throw ExtException.wrap(ex, "Failed during PersistentSetupList.load");
        } finally {
            close(result);
        }
    }

    /**
     * If no row matches, this list is left unchanged.
     * 
     * @param database
     *            what to query
     * @exception ExtException
     */
    public final void loadWithSession(Database database, SessionData jobKey, ColDef columnToSkip) throws ExtException {
        final DBMetaData dbmd = database.getMetaData();
        final String whereClause =
                "WHERE " + SetUpTableDef.typeColumn.getFullName(dbmd) + " = " + PersistentObject.jdbcQuote(getType());

        ResultSet result = null;
        try {
            PersistentSetupList ps = (PersistentSetupList) clone();
            // Same as load, but the select is tied to the session key and the internal lock
            // column.
            result = ps.select(database, whereClause, jobKey, SetUpTableDef.internalLockColumn, null);
            if (result.next()) {
                ps.loadFromResultSet(result, database.getMetaData(), null);
                copyFrom(ps);
            }
        } catch (Throwable ex) {
            throw ExtException.wrap(ex, "Failed during PersistentSetupList.load");
        } finally {
            close(result);
        }
    }

    public final void updateRecord(Database db, SessionData jobKey) throws ExtException {
        final int updateCount = update(db, jobKey, null);
        // Anything other than exactly one updated row, including zero when the record is missing,
        // is an error.
        if (updateCount != 1) {
            throw new ExtException("Update failure... should have updated one record");
        }

    }

    /***************************************************************************
     * Save this setup list back to the server
     **************************************************************************/
    public final void saveRemote(boolean unlockForJSCall) throws Throwable {
        // make sure we hold the lock.
        Verify.isTrue(isLockedByCurrentUser(), "Not locked by current user.");
        // Volatile data is reset before sending so per-call caches are not saved.
        resetVolatileData();
        final RemoteSaveSession rss =
                beginRemoteSave(Client.getSessionData(), Client.getDBReqHeader(), false, true, null);

        // wipe out lock number if we are just unlocking
        if (unlockForJSCall) {
            // Saving with lock 0 releases the lock on the server as part of the update.
            lockId = 0;
        }

        remoteUpdate(rss, null);

        ArrayList endList = endRemoteSave(rss);
        // Errors collected by the server during the save are thrown together as one exception.
        if (!endList.isEmpty()) {
            String errStr = ServletError.errListToString(endList, true, true);
            throw new ExtException(errStr);
        }

        // on success, refresh the internal version from the server
        int thisTime = loadInternalVersion(getType());
        // -1 means no version could be read
        if (thisTime != -1) {
            setInternalVersion(thisTime);
        }

    }

    public static int loadInternalVersion(String typeName) throws ExtException {
        int ret = -1;
        DBMetaData dbmd = Client.getDatabase().getMetaData();
        final String whereClause =
                "WHERE " + SetUpTableDef.typeColumn.getFullName(dbmd) + " = " + PersistentObject.jdbcQuote(typeName);

        try {
            ServletConnection cnx =
                    beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(), Setuphore.class.getName(), whereClause, null);
            PersistentObject version;
            try {
                version = getNextRemoteRecord(cnx);
            } finally {
                PersistentObject.endRemoteSelect(cnx);
            }

            if (version == null) {
                // No Record on server.
            } else {
                ret = version.getInternalVersion();
            }
        } catch (Throwable ex) {
            // A failed read is reported and yields -1, the same as no record on the server.
            Verify.fail(ex, "Could not load internal version for " + typeName);
            ret = -1;
        }
        return ret;
    }

    /**
     * Tries to load exactly one record of this type from the server. Unless locking or forced, it is only loaded if its
     * version is newer than the current one.
     */
    public final boolean loadRemote(boolean lockIt, boolean forceLoad) throws Throwable {
        DBMetaData dbmd = Client.getDatabase().getMetaData();
        String whereClause = "WHERE " + SetUpTableDef.typeColumn.getFullName(dbmd) + " = " + PersistentObject.jdbcQuote(getType());
        // Without lock or force, only a row whose version is greater than the current one matches,
        // e.g. current 5 returns only version 6 or later; no row means nothing is loaded and false
        // is returned.
        if (!lockIt && !forceLoad) {
            // check for changes.
            whereClause =
                    whereClause + " AND " + TableDef.internalVersionColumn.getFullName(dbmd, SetUpTableDef.tableName())
                            + " > " + Long.toString(getInternalVersion());
        }
        PersistentSetupList matchingSetups;
        final Class<?> loadClass = getClass();
        ServletConnection cnx =
                beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(), loadClass.getName(), whereClause, lockIt, null);
        ArrayList endList;
        try {
            matchingSetups = ((PersistentSetupList) getNextRemoteRecord(cnx));
        } finally {
            endList = PersistentObject.endRemoteSelect(cnx);
        }
        if (!endList.isEmpty()) {
            String errStr = ServletError.errListToString(endList, true, true);
            throw new ExtException(errStr);
        }

        boolean didLoad = false;
        if (matchingSetups != null) {
            // throw lock exception if not locked by the current user
            if (lockIt && !matchingSetups.isLockedByCurrentUser()) {
                throw new LockException(matchingSetups);
            } else {
                copyFrom(matchingSetups);
                didLoad = true;
            }
        }
        return didLoad;
    }
}
