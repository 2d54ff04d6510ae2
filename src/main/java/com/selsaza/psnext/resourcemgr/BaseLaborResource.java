/*
 * Holds the per-person data of a labor resource (availability and cost rate lists of dated slots,
 * job classification, skills, accounting type, label, status, user data and rights) and stores it
 * as a row of BaseLaborResourceTable. processColumns handles the key, version, lock, generation
 * and Number columns directly and packs everything else into one blob through writeExternal and
 * readExternal; a selected row's blob is read into a temporary object and merged in with copyFrom.
 * Before a save, prepareForSave turns the job classification and skills into IDs, and after a
 * load, restoreReferences turns those IDs back into sandbox objects. This object and its
 * LaborResource point at each other, and the sandbox is reached only through that labor resource.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.DatedDoubleSlotList;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.mywork.CalendarInputTable;
import com.selsaza.psnext.mywork.CalendarInputs;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotIntersectionIterator;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class BaseLaborResource extends PersistentObject implements Externalizable {
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("resourcemgr.BaseLaborResource");
    private static Log log = Log.getLog(BaseLaborResource.class);

    public static final long serialVersionUID = 2747133272090031002L;

    /**
     * Written and read both as its own column and inside the blob.
     */
    private long internalLock = 0;

    private long personId;
    /**
     * Dated slots whose values are availability factors; computeAvailableWork multiplies scheduled
     * work by them, and readExternal fills an empty list with one slot of 1.0 over [0,
     * Long.MAX_VALUE).
     */
    private SlotLinkedList availableRates;
    private boolean enabled;
    /**
     * Dated slots of cost rates; unlike availableRates this is not created lazily by its getter,
     * so it can be null until set, copied or deserialized.
     */
    private SlotLinkedList costRates;
    private double defaultRate;
    private TimeScale timeScale;
    private TimeScale altTimeScale;
    /**
     * Only its ID is persisted, through jobClassificationId; restoreReferences looks the object up
     * again by that ID.
     */
    private transient JobClassification jobClassification;
    private long jobClassificationId;
    /**
     * Kept equal to jobClassificationId by resetCategoryId and mapped to a current ID in
     * getHierarchicalCategoryId.
     */
    private long categoryId;
    private int accountingType;
    private String label;
    /**
     * The resolved Skill objects; the blob holds only skillIds, which prepareForSave builds from
     * this list and restoreReferences turns back into it.
     */
    private transient LinkedNodeList skills;
    private List skillIds;
    /**
     * Snapshot of skill IDs, mapped to current IDs by collectSavedSkillIds.
     */
    private List savedSkillIds;
    private int status;
    private UserDataBlock userData;
    private Rights rights;

    /**
     * Not serialized; the owner must set it again after loading, and getSandbox depends on it.
     */
    private transient LaborResource laborResource;

    private transient long generationNum;

    // version specific information
    private int version;

    /* Checks that no stored base resource other than baseResId uses the given number */
    public static boolean isPersonIdUnique(int personId, long baseResId) {
        // The where clause compares the Number column with the given value; for personId 42 it
        // selects rows whose Number is 42.
        DBMetaData dbMeta = Client.getSessionData().getDBMetaData();
        String whereClause = "WHERE " + BaseLaborResourceTable.numberColumn.getFullName(dbMeta) + " = " + personId;

        ServletConnection sc = null;
        try {
            sc = beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(), BaseLaborResource.class.getName(), whereClause, null);
            BaseLaborResource baLabRes = (BaseLaborResource)getNextRemoteRecord(sc);

            while (baLabRes != null) {
                // A match whose person ID equals baseResId is the resource being checked, so it
                // does not count as a clash; any other match makes the result false.
                if (baLabRes.getPersonId() != baseResId) {
                    // 2 BaseLaborResource objects have same number but different baseResourceID;
                    // read the remaining records before closing the select
                    while (baLabRes != null)
                        baLabRes = (BaseLaborResource)getNextRemoteRecord(sc);
                    endRemoteSelect(sc);
                    return false;
                }
                baLabRes = (BaseLaborResource)getNextRemoteRecord(sc);
            }
            endRemoteSelect(sc);
        } catch (ExtException ex) {
            ErrorProcessing.report(ex);
            if (sc != null) {
                try {
                    endRemoteSelect(sc);
                } catch (Throwable th) {
                    ErrorProcessing.report(th);
                }
            }
            // A failed query also returns false, so a caller cannot tell an error from a
            // duplicate.
            return false;
        }

        return true;
    }

    public BaseLaborResource() {
    }

    /**
     * Builds a fresh resource with an empty job classification, an undo-enabled skill list, empty
     * user data and enabled set; setLaborResource also links laborRes back to this object.
     */
    public BaseLaborResource(LaborResource laborRes) {
        setJobClassification(new JobClassification());
        setSkills(new LinkedNodeList());
        getSkills().setUndoEnabled(true);
        setLaborResource(laborRes);
        setUserData(new UserDataBlock());
        setEnabled(true);      // all resources are by default enabled
    }

    /**
     * Sets up the same initial state as the one-argument constructor.
     */
    public BaseLaborResource(Sandbox sandbox, LaborResource laborRes) {
        setJobClassification(new JobClassification());
        setSkills(new LinkedNodeList());
        getSkills().setUndoEnabled(true);
        setLaborResource(laborRes);
        setUserData(new UserDataBlock());
        setEnabled(true);      // all resources are by default enabled
    }

    /**
     * Creates a base resource with the given person ID.
     */
    public BaseLaborResource(long id) {
        // Every other field keeps its default, with no skill list, user data or labor resource;
        // BaseLaborResourceTable.createRecords uses this constructor for the root record with ID
        // -100.
        this.personId = id;
    }

    /**
     * Copies the persisted values of src: the rate lists slot by slot into new lists, so the two
     * objects share no slots; the skills and user data by clone; the job classification and time
     * scales by reference. Rights, internalLock, generationNum and the labor resource are not
     * copied, which lets processColumns keep the lock and generation values it read from their own
     * columns.
     */
    public void copyFrom(BaseLaborResource src) {
        setAvailableRates(new DatedDoubleSlotList());
        ExtIterator it = src.getAvailableRates().iterator();
        // The iterator is reset before walking, and the same is done for the cost list below.
        it.reset();
        while (it.hasNext()) {
            getAvailableRates().addSlot(new DatedDoubleSlot((DatedDoubleSlot)it.next()));
        }

        setEnabled(src.isEnabled());
        
        setCostRates(new DatedDoubleSlotList());
        ExtIterator costIt = src.getCostRates().iterator();
        costIt.reset();
        while (costIt.hasNext()) {
            getCostRates().addSlot(new DatedDoubleSlot((DatedDoubleSlot)costIt.next()));
        }

        setDefaultRate(src.getDefaultRate());
        setTimeScale(src.getTimeScale());
        setAltTimeScale(src.getAltTimeScale());
        setJobClassification(src.getJobClassification());
        setAccountingType(src.getAccountingType());
        setPersonId(src.getPersonId());
        setLabel(src.getLabel());
        setSkills((LinkedNodeList)src.getSkills().clone());
        getSkills().setUndoEnabled(true);
        setStatus(src.getStatus());
        setVersion(src.getVersion());
        setUserData((UserDataBlock)src.getUserData().clone());
        setJobClassificationId(src.getJobClassificationId());
        // Must follow setJobClassificationId so the category ID equals the copied classification
        // ID.
        resetCategoryId();
        // Skill IDs are copied only when src holds an ArrayList; otherwise this object's own
        // skillIds are left as they were.
        if (src.skillIds instanceof ArrayList) {
            setSkillIds((ArrayList)((ArrayList)src.skillIds).clone());
            if (src.savedSkillIds instanceof ArrayList) {
                savedSkillIds = (List)((ArrayList)src.skillIds).clone();
            }
        }
    }

    public LaborResource getLaborResource() {
        return laborResource;
    }

    /**
     * Sets the resource.
     * This method, besides assigning the resource to the base resource object,
     * performs the reverse assignment of this base resource in the resource
     * object.
     */
    public void setLaborResource(LaborResource labRes) {
        laborResource = labRes;

        // Always set reference to base resource when setting a resource
        if ((labRes != null) && (labRes.getBaseResource() != this)) {
            labRes.setBaseResource(this);
        }
    }

    public Rights getRights() {
        return rights;
    }

    public void setRights(Rights r) {
        rights = r;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int v) {
        this.version = v;
    }

    public boolean isInitialVersion() {
        return getVersion() == 0;
    }

    public SlotLinkedList getAvailableRates() {
        // Created on first access, so this getter never returns null.
        if (availableRates == null) {
            setAvailableRates(new DatedDoubleSlotList());
        }
        return availableRates;
    }

    public void setAvailableRates(SlotLinkedList availableRatesIn) {
        availableRates = availableRatesIn;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public SlotLinkedList getCostRates() {
        return costRates;
    }

    public void setCostRates(SlotLinkedList costRatesIn) {
        costRates = costRatesIn;
    }

    public double getDefaultRate() {
        return defaultRate;
    }

    public void setDefaultRate(double defaultRateIn) {
        defaultRate = defaultRateIn;
    }

    @Override
    public long getInternalLock() {
        return internalLock;
    }

    @Override
    public void setInternalLock(long val) {
        internalLock = val;
    }

    public long getGenerationNum() {
        return generationNum;
    }

    public void setGenerationNum(long val) {
        generationNum = val;
    }

    /** The ID of the resource's person (user). */
    public long getUserId() {
        return getPersonId();
    }

    /** Version 0 is the published copy of a resource. */
    public boolean isPublicCopy() {
        return getVersion() == 0;
    }

    /** The generation number, which changes with each save. */
    public long getDirtyStamp() {
        return getGenerationNum();
    }

    /** The revision of the record: its generation number. */
    public long getRevision() {
        return getGenerationNum();
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long id) {
        personId = id;
    }

    public int getAccountingType() {
        return accountingType;
    }

    public void setAccountingType(int accountingType) {
        this.accountingType = accountingType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String lab) {
        label = lab;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int stat) {
        status = stat;
    }

    public UserDataBlock getUserData() {
        return userData;
    }

    public void setUserData(UserDataBlock ubd) {
        userData = ubd;
    }

    public TimeScale getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(TimeScale ts) {
        timeScale = ts;
    }

    public TimeScale getAltTimeScale() {
        return altTimeScale;
    }

    public void setAltTimeScale(TimeScale ats) {
        altTimeScale = ats;
    }

    public JobClassification getJobClassification() {
        return jobClassification;
    }

    public void setJobClassification(JobClassification cls) {
        jobClassification = cls;
    }

    /**
     * Looks the name up in the sandbox and keeps the current classification when the name is
     * unknown, returning false in that case.
     */
    public boolean assignJobClassification(String name) {
        boolean retVal = true;
        JobClassification cls = getSandbox().findJobClassification(name);
        if (cls != null) {
            setJobClassification(cls);
        } else {
            retVal = false;
        }
        return retVal;
    }

    public LinkedNodeList getSkills() {
        // Created on first access with undo enabled, so this getter never returns null.
        if (skills == null) {
            skills = new LinkedNodeList<>();
            skills.setUndoEnabled(true);    // Set misc blocks to allow undo
        }
        return skills;
    }

    public void setSkills(LinkedNodeList ll) {
        skills = ll;
    }

    public long getJobClassificationId() {
        return jobClassificationId;
    }

    public long getHierarchicalCategoryId() {
        // Needs jobClassification to be set: the stored category ID is translated through that
        // classification's ID mapping.
        return BasicHierarchicalCategory.mapId(categoryId, jobClassification.getIdMapping());
    }

    /**
     * Resets the categoryId to the job classification ID.
     */
    public void resetCategoryId() {
        categoryId = jobClassificationId;
    }

    public void setJobClassificationId(long currentId) {
        jobClassificationId = currentId;
    }

    private boolean hasSkillIds() {
        return skillIds != null && !skillIds.isEmpty();
    }

    /**
     * Gives callers a non-null list; the shared empty list must not be modified.
     */
    private List getSkillIdsOrEmpty() {
        if (skillIds != null)
            return skillIds;
        else
            return Collections.EMPTY_LIST;
    }

    /**
     * Reads the resolved skills rather than skillIds, so the IDs reflect in-memory edits that have
     * not been through prepareForSave.
     */
    public void collectSkillIds(Collection ids) {
        if (skills != null && !skills.isEmpty()) {
            for (Skill skill : (LinkedNodeList<Skill>) skills) {
                ids.add(new Long(skill.getInternalId()));
            }
        }
    }

    /**
     * Returns a new list of IDs, or the shared immutable empty list when there are no skills, so
     * callers must not add to the result.
     */
    public List getSkillIdList() {
        if (skills != null && !skills.isEmpty()) {
            ArrayList ids = new ArrayList<>();
            collectSkillIds((Collection) ids);
            return ids;
        }
        return Collections.EMPTY_LIST;
    }

    public void saveSkillIds() {
        // The snapshot may be the immutable empty list when the resource has no skills.
        savedSkillIds = getSkillIdList();
    }

    // Adds the saved skill IDs, mapped to their current category IDs
    public void collectSavedSkillIds(Collection ids) {
        if (savedSkillIds != null && !savedSkillIds.isEmpty()) {
            Hashtable idMap = getSandbox().getRootSkill().getIdMapping();
            for (Long id : (List<Long>) savedSkillIds) {
                long oldId = id;
                long newId = BasicHierarchicalCategory.mapId(oldId, idMap);
                // An ID that the mapping leaves unchanged is added as the same Long; a changed
                // one, for example 12 mapped to 30, is added as a new Long 30.
                if (oldId == newId) {
                    ids.add(id);
                    continue;
                }
                ids.add(new Long(newId));
            }
        }
    }

    public List getSavedSkillIdList() {
        if (savedSkillIds != null && !savedSkillIds.isEmpty()) {
            // A set drops duplicates, for example when two old IDs map to the same new ID; the
            // order of the returned list is not kept.
            HashSet ids = new HashSet<>();
            collectSavedSkillIds(ids);
            return new ArrayList<>(ids);
        }
        return Collections.EMPTY_LIST;
    }

    private void setSkillIds(ArrayList skillIds) {
        this.skillIds = skillIds;
    }

    private Iterator iterateSkillIds() {
        return skillIds.iterator();
    }

    /**
     * The first call creates the list; later calls scan it linearly and ignore an ID already
     * present, so adding 7 twice leaves one entry.
     */
    private void addSkillId(long skillId) {
        if (skillIds == null) {
            skillIds = new ArrayList<>();
        } else {
            Iterator iter = iterateSkillIds();
            while (iter.hasNext()) {
                if (((Long)iter.next()).longValue() == skillId) {
                    return;      // dup
                }
            }
        }
        skillIds.add(new Long(skillId));
    }

    @Override
    public Sandbox getSandbox() {
        // Requires the labor resource to be set, since the sandbox is reached only through it.
        return getLaborResource().getSandbox();
    }

    public void addSkill(Skill newSkill) {
        if (getSkills() == null) {
            setSkills(new LinkedNodeList());
            getSkills().setUndoEnabled(true);    // Set misc blocks to allow undo
        }
        // A skill already in the list is not added again.
        if (!getSkills().contains(newSkill)) {
            getSkills().addLast2(newSkill);
        }
    }

    public ExtIterator getSkillIterator() {
        if (getSkills() != null) {
            return getSkills().nodeIterator();
        }
        return null;
    }

    public ExtListIterator getCostRateIterator() {
        return costRates.listIterator();
    }

    public double getCostRate(long when) {
        // Returns the value of the slot that iteratorAt finds for the time, or 0.0 when there is
        // no list or no slot.
        if (costRates != null) {
            ExtIterator iter = costRates.iteratorAt(when);
            if (iter != null) {
                if (iter.hasNext()) {
                    DatedDoubleSlot slot = (DatedDoubleSlot)iter.current();
                    return slot.getValue();
                }
            }
        }
        return 0.0;
    }

    // Sets the value of the cost rate slot at the given time.
    public void setCostRate(long when, double costRateIn, TimeScale ts) {
        DatedDoubleSlot slot;
        // Changes only the value of the slot that covers the time; slots are not split, so the new
        // rate applies to that slot's whole span.
        ExtIterator iter = getCostRates().iteratorAt(when);

        slot = (DatedDoubleSlot)iter.current();

        slot.setValue(costRateIn);

        // A cost rate change sets the alternate time scale, not the main one.
        if (ts != null) {
            setAltTimeScale(ts);
        }
    }

    public void setCostRate(long when, double costRateIn) {
        setCostRate(when, costRateIn, null);
    }

    public ExtListIterator getAvailableRateIterator() {
        return getAvailableRates().listIterator();
    }

    public double getAvailableRate(long when) {
        // Uses the lazily created list, so there is always a list to search, though it may hold no
        // slots.
        ExtIterator iter = getAvailableRates().iteratorAt(when);
        if (iter != null && iter.hasNext()) {
            DatedDoubleSlot slot = (DatedDoubleSlot)iter.current();
            return slot.getValue();
        }
        // empty list
        Verify.check((when == -1), "Resource's available rate list is empty.");
        return 0.0;
    }

    // Sets the value of the available rate slot at the given time.
    public void setAvailableRate(long when, double rate, TimeScale ats, TimeScale ts) {
        DatedDoubleSlot slot;
        // Like setCostRate, this overwrites the covering slot's value without splitting it; ts
        // sets the main time scale and ats the alternate one.
        ExtIterator iter = getAvailableRates().iteratorAt(when);

        slot = (DatedDoubleSlot)iter.current();

        slot.setValue(rate);

        if (ts != null) {
            setTimeScale(ts);
        }
        if (ats != null) {
            setAltTimeScale(ats);
        }
    }

    /**
     * Computes the available work for this resource within the given slot.
     */
    public double computeAvailableWork(Slot matchSlot) {
        // Intersects the availability slots with matchSlot and, for each overlap, adds the
        // scheduled work in that span times the slot's availability factor; for example, 8 hours
        // of work at factor 0.5 adds 4.0. A null slot yields 0.
        double work = 0;
        if (matchSlot != null) {
            WorkSchedule resourceWorkSchedule;
            SlotIntersectionIterator slotIter;
            ExtIterator[] slotIters;

            // Get the resource work schedule
            resourceWorkSchedule = getLaborResource().getSchedule().getWorkSchedule();
            if (resourceWorkSchedule == null)
                resourceWorkSchedule = getSandbox().getDefaultWorkSchedule();
            slotIters = new ExtIterator[] {
                getAvailableRateIterator(), new OneObjectExtIterator(matchSlot)
            };
            slotIter = new SlotIntersectionIterator(slotIters);

            for (slotIter.reset(); slotIter.hasNext(); slotIter.next()) {
                Slot overlap = (Slot)slotIter.current();
                double workBetween = resourceWorkSchedule.getWorkBetween(overlap.getStart(),
                        overlap.getEnd());
                // The first iterator is positioned on the availability slot that produced the
                // current overlap, so its value is the factor for that overlap.
                double avail = ((DatedDoubleSlot)slotIters[0].current()).getValue();
                work += (workBetween * avail);
            }
        }
        return work;
    }

    /**
     * Computes the available work for this resource within the given slot,
     * using the personal calendar of the resource when there is one.
     */
    public double computeAvailableWorkWithCalendar(Slot matchSlot) {
        // Same sum as computeAvailableWork, but the schedule is chosen in this order: the person's
        // calendar, then the resource's schedule, then the sandbox default.
        double work = 0;
        if (matchSlot != null) {
            WorkSchedule resourceWorkSchedule;
            SlotIntersectionIterator slotIter;
            ExtIterator[] slotIters;
            CalendarInputs personCalendar = null;

            // First, get the personal calendar for this resource.
            Long personID = new Long(getLaborResource().getPersonInternalId());
            // Calendars are cached per person in the sandbox, so the database is queried at most
            // once per person while the cache holds the entry.
            if (getSandbox().getCalendarInputsCache().containsKey(personID)) {
                personCalendar = (CalendarInputs)getSandbox().getCalendarInputsCache().get(personID);
            } else {
                try {
                    String whereClause = "WHERE " + CalendarInputTable.personIdColumn.getFullName(Client.getSessionData().getDBMetaData()) + " = " + personID.longValue();

                    ServletConnection sc = beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(), CalendarInputs.class.getName(), whereClause, false, null);
                    // Only the first matching calendar record is read.
                    personCalendar = (CalendarInputs)getNextRemoteRecord(sc);
                    ArrayList errList = endRemoteSelect(sc);
                    if (errList.isEmpty()) {
                        if (personCalendar != null)
                            personCalendar.getSchedule().setSandbox(getSandbox());

                        // A null result is cached too, so a person without a calendar is not
                        // queried again; after an error nothing is cached and the next call
                        // queries again.
                        getSandbox().getCalendarInputsCache().put(personID, personCalendar);
                    } else {
                        ErrorProcessing.reportMessage(ServletError.errListToString(errList, true, true));
                    }
                } catch (Throwable th) {
                    ErrorProcessing.report(th);
                }
            }

            // Get the resource work schedule
            resourceWorkSchedule = null;
            if (personCalendar != null) {
                resourceWorkSchedule = personCalendar.getSchedule().getWorkSchedule();
            }
            if (resourceWorkSchedule == null)
                resourceWorkSchedule = getLaborResource().getSchedule().getWorkSchedule();
            if (resourceWorkSchedule == null)
                resourceWorkSchedule = getSandbox().getDefaultWorkSchedule();

            slotIters = new ExtIterator[] {
                getAvailableRateIterator(), new OneObjectExtIterator(matchSlot)
            };
            slotIter = new SlotIntersectionIterator(slotIters);

            for (slotIter.reset(); slotIter.hasNext(); slotIter.next()) {
                Slot overlap = (Slot)slotIter.current();
                double workBetween = resourceWorkSchedule.getWorkBetween(overlap.getStart(),
                        overlap.getEnd());
                double avail = ((DatedDoubleSlot)slotIters[0].current()).getValue();
                work += (workBetween * avail);
            }
        }
        return work;
    }

    @Override
    public String toString() {
        // The bundle message receives the person ID as its only argument.
        String labelText = resourceBundle.getString("Base_Resource_0_");

        Object[] arguments = {
            new Long(getPersonId())
        };
        return MessageFormat.format(labelText, arguments);
    }

    @Override
    public void processColumns(ProcessColControl pc) throws DBInterfaceException {
        // The key, lock, generation and Number columns are handled before the blob column.
        setPersonId(processColumn(pc, BaseLaborResourceTable.personIdColumn, getPersonId(), true));
        setVersion(processColumn(pc, BaseLaborResourceTable.versionColumn, getVersion(), true));

        setInternalLock(processColumn(pc, BaseLaborResourceTable.internalLockColumn, getInternalLock(), false));
        setGenerationNum(processColumn(pc, BaseLaborResourceTable.generationNumColumn, getGenerationNum(), false));
        // The accounting type is stored in the Number column, the column that isPersonIdUnique
        // queries and LaborResNumNdx indexes.
        setAccountingType(processColumn(pc, BaseLaborResourceTable.numberColumn, getAccountingType(), false));

        // Everything not held in its own column travels in the ResourceObj blob through
        // writeExternal and readExternal; a row read from the database takes it (the rates) from there.
        if (pc.mode == ProcessColControl.DO_SELECT) {
            // The blob is read into a separate object and merged with copyFrom, which leaves the
            // lock and generation values just read from their own columns in place.
            BaseLaborResource stored = (BaseLaborResource) processColumn(pc, BaseLaborResourceTable.resourceObjColumn, (Object) null, false);
            if (stored != null)
                copyFrom(stored);
        } else
            processBlobColumn(pc, BaseLaborResourceTable.resourceObjColumn, false);
    }

    /**
     * Custom serialization method that doesn't write labor resource and sandbox
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // serialization format version
        out.writeInt(3);
        // The field order below must match readExternal exactly; the leading int lets the reader
        // pick the branches of older formats.
        super.writeExternal(out);
        out.writeLong(getPersonId());
        out.writeLong(getGenerationNum());
        out.writeLong(getInternalLock());
        out.writeInt(getVersion());
        getAvailableRates().writeExternal(out);
        // A null cost list is written as an empty list and kept, so the field is non-null after a
        // write.
        if (costRates == null) {
            costRates = new DatedDoubleSlotList();
        }
        getCostRates().writeExternal(out);
        out.writeDouble(getDefaultRate());
        // A missing time scale is written as hour, so a read always yields a scale.
        if (getTimeScale() != null)
            out.writeInt(getTimeScale().getOrdinal());
        else
            out.writeInt(TimeScale.hour.getOrdinal());
        if (getAltTimeScale() != null)
            out.writeInt(getAltTimeScale().getOrdinal());
        else
            out.writeInt(TimeScale.hour.getOrdinal());

        out.writeLong(getJobClassificationId());
        out.writeInt(getAccountingType());
        out.writeObject(getLabel());

        // Writes skillIds, not the skill objects; the IDs are current only after prepareForSave,
        // otherwise the last loaded IDs are written.
        if (hasSkillIds()) {
            out.writeInt(getSkillIdsOrEmpty().size());
            for (Iterator iter = iterateSkillIds(); iter.hasNext(); ) {
                out.writeLong(((Long)iter.next()).longValue());
            }
        } else {
            out.writeInt(0);
        }

        // Rights are not written in this format; readExternal reads them only from formats before
        // 3.
        out.writeInt(getStatus());
        out.writeBoolean(isEnabled());
        // Missing user data is replaced by an empty block so the reader always finds one.
        if (userData == null) {
            setUserData(new UserDataBlock());
        }
        getUserData().writeExternal(out);
    }

    /**
     * Custom de-serialization method that doesn't restore sandbox and labor resource
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException,
                                ClassNotFoundException {
        // The format number written first by writeExternal; 3 is current, and values below 2 and
        // equal to 2 take the branches for older layouts.
        int serializedVersion = in.readInt();

        super.readExternal(in);
        setPersonId(in.readLong());
        setGenerationNum(in.readLong());
        setInternalLock(in.readLong());
        setVersion(in.readInt());
        if (serializedVersion < 2) {
            // Older formats stored the rate lists as serialized objects;
            // read them generically as slots and copy them into new lists.
            DatedDoubleSlotList avail = new DatedDoubleSlotList();
            SlotLinkedList oldAvail = (SlotLinkedList)in.readObject();
            if (oldAvail != null) {
                for (Iterator iter = oldAvail.slotIterator(); iter.hasNext(); ) {
                    avail.addSlot((Slot)iter.next());
                }
                setAvailableRates(avail);
            }
            DatedDoubleSlotList costRates = new DatedDoubleSlotList();
            oldAvail = (SlotLinkedList)in.readObject();
            if (oldAvail != null) {
                for (Iterator iter = oldAvail.slotIterator(); iter.hasNext(); ) {
                    costRates.addSlot((Slot)iter.next());
                }
                setCostRates(costRates);
            }
        } else {
            DatedDoubleSlotList avail = new DatedDoubleSlotList();
            avail.readExternal(in);
            setAvailableRates(avail);
            DatedDoubleSlotList costRates = new DatedDoubleSlotList();
            costRates.readExternal(in);
            setCostRates(costRates);
        }
        // The root record, person ID -100, is exempt; any other resource with an empty list gets
        // one slot over [0, Long.MAX_VALUE) with availability 1.0, or cost 0.0 below.
        if (getPersonId() != -100L) {
            if (getAvailableRates().isEmptyList()) {
                Verify.check(false, "Available Rate List is empty, resetting to default.");
                getAvailableRates().addSlot(new DatedDoubleSlot(0, Long.MAX_VALUE, 1.0));
            }
        }
        if (getPersonId() != -100L) {
            if (getCostRates().isEmptyList()) {
                Verify.check(false, "Cost Rate List is empty, resetting to default.");
                getCostRates().addSlot(new DatedDoubleSlot(0, Long.MAX_VALUE, 0.0));
            }
        }
        setDefaultRate(in.readDouble());
        setTimeScale(TimeScale.fromOrdinal(in.readInt()));
        setAltTimeScale(TimeScale.fromOrdinal(in.readInt()));
        setJobClassificationId(in.readLong());
        // Done after the classification ID is read so the category ID matches it.
        resetCategoryId();

        setAccountingType(in.readInt());
        setLabel((String)in.readObject());
        // only skill IDs are read here; restoreReferences resolves them later
        int skillLinkedListSize = in.readInt();
        for (int i = 0; i < skillLinkedListSize; i++) {
            addSkillId(in.readLong());
        }
        // Both fields now refer to the same list object until prepareForSave replaces skillIds.
        savedSkillIds = skillIds;

        setStatus(in.readInt());
        if (serializedVersion < 2) {
            setRights((Rights)in.readObject());
        } else if (serializedVersion < 3) {            // serializedVersion == 2
            if (getVersion() == 1) {
                Rights r = new Rights();
                r.readExternal(in);
                setRights(r);
            }
        }
        setEnabled(in.readBoolean());
        if (serializedVersion < 2) {
            setUserData((UserDataBlock)in.readObject());
        } else {
            setUserData(new UserDataBlock());
            getUserData().readExternal(in);
        }
    }

    /**
     * Converts the job classification and skill references to IDs before saving.
     */
    public void prepareForSave() {
        // -100 stands for no job classification.
        if (getJobClassification() != null)
            setJobClassificationId(getJobClassification().getInternalId());
        else
            setJobClassificationId(-100L);

        // Cleared first, so a resource with no skills saves no skill IDs; addSkillId drops
        // duplicate IDs while rebuilding.
        setSkillIds((ArrayList)null);
        if (skills != null && skills.size() > 0) {
            setSkillIds(new ArrayList(skills.size()));
            ExtIterator iter = getSkillIterator();
            if (iter != null) {
                iter.reset();
                while (iter.hasNext()) {
                    Skill skill = (Skill)iter.next();
                    addSkillId(skill.getInternalId());
                }
            }
        }
    }

    /**
     * Reverses prepareForSave after a load: checks the status, refreshes the user data, and
     * resolves the job classification and skills from their IDs against the sandbox.
     */
    public void restoreReferences() {
        // The root base resource object is exempt from the status check.
        if (getPersonId() != -100L) {
            // Any status other than 1, 2 or 3 is reported and replaced by 2.
            if (!(status == 1
                    || status == 2 ||
                    status == 3))
            {
                Verify.check(false, "Invalid status value");
                status = 2;
            }
        }

        if (getSkills() == null) {
            setSkills(new LinkedNodeList());
        }
        // Get the latest changes to a user data
        getUserData().refresh(getSandbox(), getLaborResource());

        if (getSandbox() != null && getSandbox().getRootJobClassification() != null) {
            // An unknown classification ID falls back to the root classification, with a warning.
            JobClassification jobClass = (JobClassification)getSandbox().getRootJobClassification().getChildById(getJobClassificationId(), true);
            if (jobClass != null) {
                setJobClassification(jobClass);
            } else { 
                log.warn("Job Classification for ID " + Long.toString(getJobClassificationId()) + " not found. Set to root " + "Job Classification in resource " + getLaborResource().toString());
                setJobClassification(getSandbox().getRootJobClassification()); 
            } 
        } 

        if (getSandbox() != null && getSandbox().getRootSkill() != null) {
            // reset skill attribute
            setSkills(new LinkedNodeList());
            getSkills().setUndoEnabled(true);
            if (hasSkillIds()) {
                // Go through skills by ID and match them in the sandbox
                for (Iterator iter = iterateSkillIds(); iter.hasNext(); ) {
                    long nextSkillID = ((Long)iter.next()).longValue();
                    Skill skill = (Skill)getSandbox().getRootSkill().getChildById(nextSkillID, true);
                    // An ID not found in the sandbox is logged and dropped, so the next
                    // prepareForSave no longer saves it.
                    if (skill == null) {
                    	log.warn("Skill for ID " + Long.toString(nextSkillID) + "not found. Dropped from resource " + getLaborResource().toString());
                        continue;
                    }
                    addSkill(skill); 
                }
            }
        }
    }
}
