package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostTable;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.GenerationNumberProcessor;
import com.selsaza.psnext.framework.OrgOrgTable;
import com.selsaza.psnext.framework.POLocker;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import unnamed.SandboxEvent;

/**
 * Public API class for Cost Item
 *
 * @see com.selsaza.psnext.api.FieldAccessor
 */
public class CostItem extends FieldAccessor {

    private Cost cost;
    private boolean reloadedOnLastLock;
    /**
     * Created lazily by getActiveCalendar and then reused. setActiveCalendar changes the cost's
     * calendar source and clears this cached object.
     */
    private Cal calendar = null;

    static {
        // Initialize multi-lingual support
        resBdl = ExtResourceBundle.getBundle("api.CostItem");
    }

    /**
     * Constructor for Cost Item wrapping an existing cost.
     */
    public CostItem(Cost aCost) {
        super(Util.getSandbox());
        setCost(aCost);
    }

    /**
     * Matches the cost id without regard to case and returns the first match. Returns null when
     * the list is null or nothing matches. The session is checked outside the try, so
     * AccessException reaches the caller unwrapped.
     */
    public static CostItem getWorkingCostItem(String name, AbstractSession aSession)
    throws PSException {
        if (aSession == null || !aSession.isLoggedIn()) {
            throw new AccessException(null, resBdl.getString("You_must_supply_a_valid_Session"), null);
        }

        try {
            List tmpCostList = aSession.getWorkingCostItemList();
            if (tmpCostList == null) {
                return null;
            }

            Iterator tmpCostItr = tmpCostList.iterator();
            while (tmpCostItr.hasNext()) {
                CostItem tmp = (CostItem) tmpCostItr.next();
                if (tmp.getCost().getId().compareToIgnoreCase(name) == 0) {
                    return tmp;
                }
            }
        } catch (Throwable ex) {
            throw PSException.wrap(null, ex);
        }

        return null;
    }

    /**
     * Same lookup as getWorkingCostItem, over the published list.
     */
    public static CostItem getPublishedCostItem(String name, AbstractSession aSession)
    throws PSException {
        if (aSession == null || !aSession.isLoggedIn()) {
            throw new AccessException(null, resBdl.getString("You_must_supply_a_valid_Session1"), null);
        }

        try {
            List tmpCostList = aSession.getPublishedCostItemList();
            if (tmpCostList == null) {
                return null;
            }

            Iterator tmpCostItr = tmpCostList.iterator();
            while (tmpCostItr.hasNext()) {
                CostItem tmp = (CostItem) tmpCostItr.next();
                if (tmp.getCost().getId().compareToIgnoreCase(name) == 0) {
                    return tmp;
                }
            }
        } catch (Throwable ex) {
            throw PSException.wrap(null, ex);
        }

        return null;
    }

    /**
     * Builds a new cost in the named organization, locked by the current user and session. The
     * organization is checked before the lock and session are set.
     */
    public CostItem(String aOrganizationStr)
    throws InvalidDataException, PermissionException, PSException {

        super(Util.getSandbox());

        try {
            setCost(new Cost(Util.getSandbox()));
            getCost().setName(sandbox, resBdl.getString("Cost_Item1"));
            getCost().setDBstate(2);
            getCost().setStatus(1);
            com.selsaza.psnext.framework.Organization aOrg = Util.getSandbox().getOrganizationByName(aOrganizationStr);
            if (aOrg == null) {
                throw new InvalidDataException(null, resBdl.getString("You_must_specify_a_valid_Organization_"));
            } else if (!aOrg.canWriteCosts()) {
                // The organization must allow the logged-in user to write costs.
                throw new PermissionException(resBdl.getString("The_logged_in_user_does_not"));
            }
            getCost().setInternalLock(Client.getCurrentUser().getInternalId());
            getCost().setSessionID(Client.getSessionData().getSessionID());
            setReloadedOnLastLock(false);
            // Set last, after the organization is known to exist and allow cost writes.
            setStringField("Organization", aOrganizationStr);
        } catch (Throwable ex) {
            throw PSException.wrap(this, ex);
        }

    }

    /**
     * Gets the calendar associated with the cost item.
     * @return the instance of the calendar associated with the cost item
     */
    public Cal getActiveCalendar() throws AccessException, PSException {
        AbstractSession.checkLoginStatus(this);
        try {
            if (calendar == null) {
                calendar = new Cal(getCost().getCalendar());
            }
            return calendar;
        } catch (Throwable ex) {
            throw PSException.wrap(this, ex);
        }
    }

    /**
     * Sets the cost item's calendar with the given instance of the calendar.
     * @param aCal the instance of the calendar
     */
    public void setActiveCalendar(Cal aCal) throws AccessException, InvalidDataException, PSException {
        AbstractSession.checkLoginStatus(this);
        try {

            getCost().getMergeWorkSchedule().applyCalendar(aCal, Client.getCalendarContext());
            calendar = null;
        } catch (InvalidDataException ex) {
            ex.setPSObject(this);
            throw ex;
        } catch (Throwable ex) {
            throw PSException.wrap(this, ex);
        }

    }

    /**
     * to see whether the cost item has been reloaded since the last
     * lock() was called.
     *
     * @return a boolean indicating whether of not the cost item has been
     * reloaded from the DB since the last lock()
     */
    public boolean wasReloadedOnLastLock() {
        return (this.reloadedOnLastLock);
    }

    /**
     * use to set or reset valid state.
     */
    private void setReloadedOnLastLock(boolean aState) {
        this.reloadedOnLastLock = aState;
    }

    /**
     * Unlocks the CostItem if it is locked by current user or session.
     *
     * @exception AccessException problems accessing remote resources.
     */
    public void unlock() throws AccessException, PSException {
        AbstractSession.checkLoginStatus(this);
        try {
            // Not locked by the current user means nothing to do, so unlock never clears another
            // user's lock. The finally block still commits the delayed save on this early return.
            if (!getCost().isLockedByCurrentUser()) {
                return;
            }

            // Saves a CostLock holding only the cost's internal id and lock value 0, rather than
            // the whole cost.
            POSaver tmpSaver = new POSaver(new CostLock(getCost().getInternalId(), 0L));
            tmpSaver.setReportErrors(true);
            tmpSaver.save();

            if (tmpSaver.isSucceeded()) {
                // The in-memory lock is cleared only when that save succeeded.
                getCost().setInternalLock(0L);
            }

        } catch (Throwable ex) {
            throw PSException.wrap(this, ex);
        } finally {
            // Runs on every path out of unlock, including the early return and failures.
            if (getCost().getDelayedSave() != null) {
                getCost().getDelayedSave().commit();
            }
        }
    }


    /**
     * locks the CostItem for the current user. If the cost item changed in the
     * database since it was loaded, it is reloaded.
     *
     * @exception LockException thrown when problem locking resource.
     * @exception PermissionException thrown since organization in which cost 
     * item is defined won't allow writes.
     * @exception AccessException thrown if the session is invalid
     * @exception PSException other problems such as network failures.
     *
     */
    public void lock() throws LockException, PermissionException, AccessException, PSException {

        AbstractSession.checkLoginStatus(this);
        try {

            long tmpGenerationNumber;
            // Reset first so the flag describes only this call.
            setReloadedOnLastLock(false);

            // Locking again while already holding the lock is a no-op. It returns before the
            // published and permission checks, and the reload flag stays false.
            if (getCost().isLockedByCurrentUser()) {
                return;
            } else if (getCost().isPublished()) {
                throw new LockException(this, resBdl.getString("You_cannot_lock_a_published"));
            }

            // Before we try to lock, we need to check that the Organization we are
            // attempting to write to is not restricted.

            if (!getCost().getOrganization().canWriteCosts()) {
                throw new PermissionException(this, resBdl.getString("The_currently_logged_in_user"));
            }

            // we attempt to lock an existing cost
            tmpGenerationNumber = getCost().groupId();
            // Attempt a lock of the cost.
            DBMetaData someMetadata = Client.getReqHeader().getMetaData();

            // Matches the row by internal id with version equal to 1.
            StringBuilder tmpWhereClause = new StringBuilder().append("WHERE (").append(CostTable.colInternalId.getFullName(someMetadata)).append(" = ").append(getCost().getInternalID()).append(") AND (").append(CostTable.colVersion.getFullName(someMetadata)).append(" = ").append(1).append(")");

            // Now we have everything to build lock ojbect..
            POLocker tmpLocker = new POLocker(getCost(), tmpWhereClause.toString());
            // Now add the cost object column to the lock.
            tmpLocker.setBlocking(true);
            tmpLocker.addLockColumn(CostTable.colCostObj);
            tmpLocker.lock();

            if (tmpLocker.isLocked()) {
                // If generation number is greater than the one we looked at
                // first, reload cost from the locked copy.
                if (((Cost) tmpLocker.getLockedObject()).groupId() > tmpGenerationNumber) {
                    // The cache is refreshed, and the locked copy gets the sandbox and a new
                    // last-modified time, before it is copied into the current cost.
                    Client.refreshCache();
                    setReloadedOnLastLock(true);
                    ((Cost) tmpLocker.getLockedObject()).setSandbox(Util.getSandbox());
                    ((Cost) tmpLocker.getLockedObject()).setLastModified(Util.getSystemTime());
                    getCost().copyFrom((Cost) tmpLocker.getLockedObject());
                }
            } else {
                // Uses the locker's own message when it reports detail, and the generic message
                // otherwise.
                if (tmpLocker.getErrorDetail().length() > 0) {
                    throw new LockException(this, tmpLocker.getErrorMessage());
                }
                throw new LockException(this, resBdl.getString("Unable_to_lock_cost_item_"));
            }
            // The lock owner and session are recorded only after a successful lock or the reload.
            getCost().setInternalLock(Client.getCurrentUser().getInternalId());
            getCost().setSessionID(Client.getSessionData().getSessionID());

        } catch (Throwable ex) {
            throw PSException.wrap(this, ex);
        } finally {
            // The delayed save is committed on every path, including the early return and
            // exceptions.
            if (getCost().getDelayedSave() != null) {
                getCost().getDelayedSave().commit();
            }
        }
    }


    /**
     * Saves the CostItem to the database.
     *
     * @param aClearLockFlag if true, then the lock on the cost item will be
     * released.
     *
     * @exception AccessException thrown if the session is invalid
     * @exception UnlockedSaveException saved attempted on an unlocked resource. A lock
     * must first be acquired before changes and save are attempted.
     * @exception PSException other problems such as network failures.
     */
    public void save(boolean aClearLockFlag) throws AccessException, UnlockedSaveException, PSException {

        // The inner try turns every failure into a PSException. The outer catch then commits the
        // delayed save, releases the generation number and rethrows. On success the same two steps
        // run after the try. If acquiring fails, release is still called, with 0.
        AbstractSession.checkLoginStatus(this);
        long tmpGenerationNumber = 0;
        try {
            try {
                // Saving requires the current user's lock.
                if (!getCost().isLockedByCurrentUser()) {
                    throw new UnlockedSaveException(this);
                }
                // Cleared before serialization so the saved row carries lock 0.
                if (aClearLockFlag) {
                    getCost().setInternalLock(0L);
                }
                getCost().setDBstate(3);

                // Acquire a new generation number
                tmpGenerationNumber = GenerationNumberProcessor.getNewGenerationNumberProcessor(Client.getSessionData(), Client.getReqHeader(), 30000L, true);

                // The same generation number goes on the working cost and, below, on its published
                // counterpart.
                getCost().setGroupId(tmpGenerationNumber);
                // Get hold of old organization to see if it has changed after we save.
                long tmpOrgId = getCost().getOrgId();

                // we write the current inside the working. The published object is
                // filled after.
                getCost().prepareForSerialization();
                // register the working version in the sandbox
                sandbox.registerCost(getCost());

                // create or 'save' the published version using the same generation number
                ((Cost) getCost().getOtherMe()).setGroupId(tmpGenerationNumber);
                ((Cost) getCost().getOtherMe()).prepareForSerialization();

                // The working version is saved first and the published version second.
                POSaver tmpSaver = new POSaver(getCost());
                tmpSaver.setReportErrors(true);
                tmpSaver.save();
                // The DB state update and the delayed save request happen only when the working
                // save succeeded.
                if (tmpSaver.isSucceeded()) {
                    getCost().setDBstate(1);
                    if ((getCost().getDelayedSave() != null) && (getCost().getDelayedSave().getUndoList() != null)) {
                        DynamicPersistentObject.delayedSaveRequest(Client.getSessionData(), Client.getReqHeader(), getCost().getDelayedSave().getUndoList().getItems());
                    }
                } else {
                    throw new IllegalStateException("Unable to save the working cost item");
                }

                POSaver tmpSaver2 = new POSaver((Cost) getCost().getOtherMe());
                tmpSaver2.setReportErrors(true);
                tmpSaver2.save();

                if (tmpSaver2.isSucceeded()) {
                    if (tmpOrgId != getCost().getOrgId()) {
                        OrgOrgTable.updateOrgOrg(getCost().getInternalID(), getCost().getOrgId());
                    }

                    // The event is dispatched only after the published save succeeded.
                    SandboxEvent anEvent = SandboxEvent.create(8, sandbox, cost);
                    sandbox.getEventQueue().dispatch(anEvent);
                }
            } catch (Throwable ex) {
                throw PSException.wrap(this, ex);
            }
        } catch (Throwable ex) {
            // A failure here replaces the original exception.
            try {
                if (getCost().getDelayedSave() != null) {
                    getCost().getDelayedSave().commit();
                }
                GenerationNumberProcessor.releaseGenerationNumberProcessor(Client.getSessionData(), Client.getReqHeader(), tmpGenerationNumber, true);
            } catch (Throwable ex2) {
                throw PSException.wrap(this, ex2);
            }
            throw ex;
        }

        try {
            if (getCost().getDelayedSave() != null) {
                getCost().getDelayedSave().commit();
            }

            // Release the generation number.
            GenerationNumberProcessor.releaseGenerationNumberProcessor(Client.getSessionData(), Client.getReqHeader(), tmpGenerationNumber, true);

        } catch (Throwable ex) {
            throw PSException.wrap(this, ex);
        }
    }

    /**
     * Sets the given double value to the named Cost Item field.
     * For effort fields, the value is divided by 3.6E06 when the cost item's
     * unit has the internal id -10.
     *
     * @param aFieldName  the name of the field to which the string value is set.
     * @param aValue then given double value
     *
     * @throws PSException in case of an invalid data.
     */
    @Override
    public void setDoubleField(String aFieldName, double aValue) throws DataFormatException, PSException {
        // Field types 16 and 17 are divided by 3.6E06 when the unit's internal id is -10. For
        // example, 7.2E06 is stored as 2.0. All other values pass through unchanged.
        try {
            switch (findField(aFieldName).getFieldType()) {
                case 16:
                case 17:
                    // Effort values are scaled for the unit with internal id -10.
                    if (getCost().getUnit().getInternalId() == -10L) {
                        aValue /= 3.6E06;
                    }
                    break;
                default:
                    // only effort values are modified from the case above,
                    // so do nothing for any other values.
                    break;
            }

            super.setDoubleField(aFieldName, aValue);

        } catch (Throwable ex) {
            throw PSException.wrap(this, ex);
        }
    }


    /**
     * Return the FieldDataProvider of the CostItem
     */
    @Override
    public FieldDataProvider getFieldDataProvider() {
        // The cost itself supplies the field data.
        return cost;
    }

    /*
     *
     ******************************
     * Accessors, Mutators and Other publics *
     ******************************
     */

    /**
     * Wrapper only method
     */
    @Override
    public String getCategoryName() {
        return resBdl.getString("Cost_Item");
    }

    /**
     * Wrapper only method
     */
    @Override
    public int getCategory() {
        return CATEGORY_ID;
    }

    /**
     * Get a Field List from a category name
     *
     * @param category the string corresponding to the category name
     *
     * @return the returned List
     *
     * @exception PSException base class exception
     */
    public static List getFieldValues(String category)
    throws PSException, DataFormatException {
        return getFieldValues(category, Util.getSandbox().getCostFieldDefinitions());
    }

    /**
     * Set a Field RecordList into a category name
     *
     * @param category the string corresponding to the category name
     * @param list the list of data
     *
     * @exception PSException base class exception
     */
    public static void setFieldValues(String category, List list)
    throws InvalidDataException, PSException {
        setFieldValues(category, list, Util.getSandbox().getCostFieldDefinitions());
    }

    /**
     * Returns the actual cost.
     *
     * @return a persistent object representing cost.
     */
    public Cost getCost() {
        return (this.cost);
    }

    public void setCost(Cost aCost) {
        cost = aCost;
    }

    @Override
    public String toString() {
        // Prints the cost id.
        return getCost().getId();
    }

    /**
     * Minimal persistent view of a cost row, used to clear its lock.
     */
    private class CostLock extends PersistentObject implements FieldDataProvider {

        // Needed for serialization
        public static final long serialVersionUID = 1;

        private CostLock(long anId, long aLock) {
            this.setInternalId(anId);
            this.setInternalLock(aLock);
        }

        /**
         * This flag indicates whether this class is undoable.
         *
         * NO-OP
         *
         * @return false always.
         */
        @Override
        public boolean isUndoable() {
            return false;
        }

        /**
         * Get the bean internal ID.
         */
        @Override
        public long getInternalId() {
            return (this.internalId);
        }

        /**
         * Set the internal ID of the bean.
         */
        public void setInternalId(long anID) {
            this.internalId = anID;
        }

        /**
         * Get The internal lock of the bean.
         */
        @Override
        public long getInternalLock() {
            return this.internalLock;
        }

        /**
         * Set the Internal lock for this session.
         */
        @Override
        public void setInternalLock(long aLock) {
            this.internalLock = aLock;
        }

        // processes the internal id, version and lock columns.
        @Override
        public void processColumns(ProcessColControl aColCtrl)
        throws DBInterfaceException {
            // in
            setInternalId(processColumn(aColCtrl, CostTable.colInternalId, getInternalId(), true));
            // Version is an input column and keeps its default of 1.
            version = processColumn(aColCtrl, CostTable.colVersion, version, true);

            // in-out
            setInternalLock(processColumn(aColCtrl, CostTable.colInternalLock, getInternalLock(), false));

        }

        @Override
        public int getFieldDataProviderId() {
            return 0;
        }

        @Override
        public UserDataBlock getUserDataBlock() {
            return null;
        }

        public TimeScale getDurationTimeScale() {
            return null;
        }

        public TimeScale getEffortTimeScale() {
            return null;
        }

        @Override
        public FieldListProvider getFieldListProvider(FieldSandbox aSandbox) {
            return null;
        }

        @Override
        public ExtIterator getSummaryIterator() {
            return null;
        }

        private long internalId;
        private long internalLock;
        /**
         * Defaults to 1, matching the version that lock() requires in its where clause.
         */
        private long version = 1L;

    }

    /**
     * Category id for cost items. CostAssignment uses 12.
     */
    public static final int CATEGORY_ID = 11;
    public static final int PUBLISHED = 0;
    public static final int WORKING = 1;

    /**
     * Multi-lingual support
     */
    public static ResourceBundle resBdl;

    @Override
    public boolean changesCriticalPath() {
        // Always true for cost items.
        return true;
    }
}
