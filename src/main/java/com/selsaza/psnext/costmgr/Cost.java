/*
 * Models a cost item, a non-labor resource that has a fixed cost per use, dated rate and
 * availability slot lists, an organization history, a category, units and a work schedule, and
 * stores it through PersistentObject. The item is kept as two linked copies that share one
 * internal ID: version 0 (published) and version 1 (draft), joined through otherMe. Each setter
 * that changes a value calls recordUndo first, and recordUndo snapshots the scalar state into an
 * UndoCostItemEdit that swaps values back and forth. For storage, prepareForSerialization turns
 * object references into IDs, writeExternal and readExternal carry those IDs, and
 * resolveReferences turns them back into objects against a sandbox, so these calls must run in
 * that order. Load and cost totals come from the item's ProjectHash. The nested field classes
 * expose each value to the field engine for grid display, editing, sorting and XML import and
 * export, and they check the values they receive.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.DataComparingField;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.DatedFieldDataSlotList;
import com.selsaza.psnext.fieldengine.DatedSlotListProvider;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.DistrDoubleSlotList;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldCostPerUnitData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldHierarchyStringData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldLoadDataException;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FieldUnitData;
import com.selsaza.psnext.fieldengine.FieldUnitRateData;
import com.selsaza.psnext.fieldengine.FieldWorkScheduleData;
import com.selsaza.psnext.fieldengine.HierarchyMaskingField;
import com.selsaza.psnext.fieldengine.OrganizationProvider;
import com.selsaza.psnext.fieldengine.PermanentFieldDataProvider;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.ReferenceInterface;
import com.selsaza.psnext.fieldengine.ResourceProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.fieldengine.ValueListProvider;
import com.selsaza.psnext.fieldengine.ValueMapProvider;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.CategoryTreeBrowseDialog;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.GenericUnitGroup;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.POLocker;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.ReOrganization;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.Unit;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.UnitProvider;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkScheduleEditDialog;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.CostInTask;
import com.selsaza.psnext.projectplanner.ResourceProfile;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.UsedInTask;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.SpecialTextFieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.FieldCostPerUnitSlotEditDialog;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridSpecialTextRenderer;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.FieldOrgSlotEditDialog;
import com.selsaza.psnext.spreadsheet.FieldUnitRateSlotEditDialog;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.NullFDPGridCellTextEditor;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HCSlot;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MergeWorkSchedule;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotIntersectionIterator;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignmentIterator;
import com.selsaza.psnext.projectplanner.TaskIterator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.Collections;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;

/**
 * A cost item is a material resource with a per-use fixed cost, a default rate and a time-varying availability.
 */
public class Cost extends PersistentObject implements Resource, PermanentFieldDataProvider, OrganizationProvider,
        Locker, Externalizable, IconProvider, ProjectHash.HashProvider, ResourceProvider, Comparable,
        UnitGroup.Provider, UnitProvider, DelayedSaveProvider {

    /**
     * Bundle behind every label, status string and error message used by Cost and its nested field
     * classes.
     */
    public static ResourceBundle resources = ExtResourceBundle.forBaseName("costmgr.Cost");

    /**
     * Java serialization identity; the stream layout itself also carries its own format number,
     * written first by writeExternal.
     */
    public static final long serialVersionUID = 2747133272090031042L;

    /**
     * Logger shared by every instance; setUnitGroup and resolveReferences use it to report missing
     * unit groups and organizations.
     */
    private static Log log = Log.getLoggerFor(Cost.class);

    /**
     * Checks the uniqueness of a proposed cost item ID.
     *
     * @param id Proposed ID.
     * @param uniqueId Internal ID of the cost item that wants to use the ID.
     * @return True if no other cost item uses the ID.
     */
    public static boolean isUniqueId(String id, long uniqueId) {
        // The lookup runs inside a WorkerThreadManager. The proposed ID and the internal ID are
        // passed as its first and second parameters, and doWork reads them back with getFirstParam
        // and getSecondParam.
        WorkerThreadManager manager = new WorkerThreadManager(5000, id, new Long(uniqueId), null) {
            @Override
            public Object doWork(WorkerThreadManager manager) {
                // Shown to the user while the database lookup runs.
                manager.setStatusMessage(Cost.resources.getString("Checking_for_unique_ID"));

                // The internal ID arrives boxed as a Long and is unboxed here so that it can be
                // compared with each record's getInternalId().
                long internalId = ((Long) getSecondParam()).longValue();

                // The metadata supplies the fully qualified ID column name used in the where
                // clause below.
                DBMetaData metaData = Client.getDatabase().getMetaData();

                // Select all cost items that carry this ID.
                String where = "WHERE " + CostTable.colId.getFullName(metaData) + " = "
                        + PersistentObject.jdbcQuote((String) getFirstParam());

                // Any failure while reading, including a database error, makes the ID count as not
                // unique, so an unchecked ID is never accepted.
                try {
                    // Streams the stored blob objects of every row whose ID column equals the
                    // proposed code.
                    ServletConnection conn = PersistentObject.beginRemoteBlobSelect(Client.getSessionData(), Client.getDatabase(),
                            CostTable.colCostObj, where);

                    try {
                        Cost res;
                        // A row that belongs to the same internal ID, such as the item's other
                        // version, is skipped; the first row that belongs to any other internal ID
                        // means the code is already taken.
                        while ((res = (Cost) PersistentObject.getNextRemoteBlobRecord(conn)) != null) {
                            if (res.getInternalId() != internalId) {
                                return new Boolean(false);
                            }
                        }
                    } finally {
                        // Runs on every exit path, including the early return from inside the
                        // loop, so the remote select is always closed.
                        PersistentObject.endRemoteBlobSelect(conn);
                    }
                } catch (Throwable t) {
                    return new Boolean(false);
                }

                // A thread interrupted during the lookup reports "not unique".
                // Thread.interrupted() also clears the interrupt flag.
                if (Thread.interrupted()) {
                    return new Boolean(false);
                }

                return new Boolean(true);
            }
        };

        // Runs doWork under the manager; the result or the cancelled state is read only after this
        // call returns.
        manager.executeDefault();

        // A cancelled check is treated as a failed one, so callers such as IdField reject the
        // code.
        if (manager.isCancelled()) {
            return false;
        } else {
            // When not cancelled, doWork always returns a Boolean, so this cast holds.
            return ((Boolean) manager.getResult()).booleanValue();
        }
    }

    /**
     * Owning sandbox. It is null for items built by the no-argument, ID-only and stream
     * constructors until setSandbox runs, and readExternal and copyData pass it to setName as
     * whatever it is at that point.
     */
    private Sandbox sandbox = null;

    /**
     * User-visible ID. Constructors default it to "COSTITEM" plus the internal ID, and IdField and
     * XMLIdField check it for uniqueness before storing.
     */
    private String code;

    /**
     * Display name, also returned by toString, so it drives compareTo ordering.
     */
    private String name;

    /**
     * Scale of the availability and default-rate values. timeScale() returns it, while
     * getTimeScale() returns costTimeScale.
     */
    private TimeScale timeScale;

    /**
     * Second time scale, returned by getTimeScale() and written second in the stream.
     */
    private TimeScale costTimeScale;

    /**
     * Reorganization the item is to move to. It is resolved from pendingOrgId by resolveReferences
     * and turned back into pendingOrgId by prepareForSerialization.
     */
    private ReOrganization pendingOrg;

    /**
     * Ownership history of HCSlot entries in time order. getOrganization reads the category of the
     * last slot, so the last entry is the current owner.
     */
    private SlotLinkedList orgSlots;

    /**
     * Current category, or null. It is stored as categoryId between prepareForSerialization and
     * resolveReferences.
     */
    private CostCategory category;

    /**
     * Database identity. The published and draft copies share it, which is why isUniqueId and
     * matchesAssignment compare on it.
     */
    private long internalId;

    /**
     * Lock holder: lock() sets it to the current person's ID, and releasing a stored copy sets it
     * to 0.
     */
    private long internalLock;

    /**
     * Serialized form of the current organization. prepareForSerialization fills it (-100 when
     * there is none), and resolveReferences looks it up again.
     */
    private long orgId;

    /**
     * Organization ID as it was before references were resolved.
     */
    public transient long previousOrgId = Long.MIN_VALUE;

    /**
     * Serialized form of pendingOrg; -100 when none. Because resolveReferences only looks up
     * values of 0 or more, -100 never finds a reorganization.
     */
    private long pendingOrgId;

    /**
     * Category ID, used until the category itself is resolved.
     */
    private long categoryId;

    /**
     * Stored in the colGenerationNum column. lock() compares it with the stored row's value to
     * find a newer saved copy.
     */
    private long groupId;

    /**
     * Fixed cost per use.
     */
    private FieldCostData fixedCost;

    /**
     * Single rate returned by getRate(), independent of the dated rateSlots.
     */
    private double defaultRate;

    /**
     * Dated rate values. Constructors seed one slot from 0 to Long.MAX_VALUE at 0.0, so rateAt
     * finds a slot for any time from 0 on.
     */
    private SlotLinkedList rateSlots;

    /**
     * Group the display and round units are drawn from. Changing it resets both units to its base
     * unit.
     */
    private UnitGroup unitGroup;

    /**
     * Serialized form of unitGroup; -20 when none, the same ID setUnitGroup falls back to for a
     * null group.
     */
    private long unitGroupId;

    /**
     * Unit used to show quantities. The grid fields attach it together with unitGroup to the
     * values they produce.
     */
    private Unit displayUnit;

    /**
     * Unit quantities are rounded up to, as offered by RoundToField.
     */
    private Unit roundUnit;

    /**
     * Serialized form of displayUnit; -5 when none. resolveReferences falls back to the group's
     * base unit when the ID is not found.
     */
    private long displayUnitId;

    /**
     * Serialized form of roundUnit; -5 when none, resolved the same way as displayUnitId.
     */
    private long roundUnitId;

    /**
     * Status code: StatusField and XMLStatusField accept only 1, 2 and 3, and updateInactive
     * treats 2 as inactive.
     */
    private int status;

    /**
     * Dated availability values. getCapacityBetween and amountIn multiply each value by work time
     * from the schedule.
     */
    private SlotLinkedList availSlots;

    /**
     * Whether levelling should consider this item. isLevelable and isCapacityLimited both return
     * it.
     */
    private boolean shouldLevel;

    /** Marked by a levelling run for the items it levels; not saved. */
    private transient boolean levelSelected;

    /**
     * Base schedule plus override schedule. getWorkSchedule() returns the merged result, and
     * several edits change this object in place.
     */
    private MergeWorkSchedule workSchedule;

    /**
     * 0 for the published copy and 1 for the draft; isPublished and isDraft test exactly these
     * values.
     */
    private int version;

    /**
     * The other version of the same item. The writable copy constructor links the two objects both
     * ways. It is transient, so it is never serialized.
     */
    private transient Cost otherMe;

    /**
     * Flag stored by setEnabled and returned by isUseCalendar; it is reset to false by the
     * constructors.
     */
    private transient boolean deferredFlag;

    /**
     * Per-item store of assignment data read by value, getLoadBetween, costData and hasCostData.
     * getHash hands a draft its published twin's store instead.
     */
    private transient ProjectHash projectHash = new ProjectHash();

    // Only populated when the resource profile is requested.
    private transient ResourceProfile resourceProfile = null;

    /**
     * Values of user-defined fields. It is refreshed after loading and after a unit group change
     * so that those values match the item.
     */
    private UserDataBlock userDataBlock;

    /**
     * Inactive flag, refreshed by {@link #prepareForSerialization()}.
     */
    private boolean inactive;

    /**
     * Created on the first getDelayedSave call and reused afterwards.
     */
    private DelayedSaveProvider.TheDelayedSaver delayedSave;

    /** The unit type given by an import (as on LaborResource). */
    private int unitType;

    /** Client-side time of the last change or reload of this copy (see setLastModified). */
    private transient long lastModified;

    /**
     * XML tags under which the fields below are exported and imported; the two booleans are handed
     * to XMLFieldItem as given.
     */
    public static final XMLFieldItem UID = new XMLFieldItem("UID", true, false);

    public static final XMLFieldItem ID = new XMLFieldItem("ID", true, false);

    public static final XMLFieldItem CODE = new XMLFieldItem("Code", true, false);

    public static final XMLFieldItem NAME = new XMLFieldItem("Name");

    public static final XMLFieldItem CATEGORY = new XMLFieldItem("CostCategory");

    public static final XMLFieldItem CATEGORY_CODE = new XMLFieldItem("CostCode");

    public static final XMLFieldItem UNIT_GROUP = new XMLFieldItem("UnitGroup");

    public static final XMLFieldItem DISPLAY_UNIT = new XMLFieldItem("DisplayUnit");

    public static final XMLFieldItem ROUND_TO = new XMLFieldItem("RoundTo");

    public static final XMLFieldItem MATERIAL_LABEL = new XMLFieldItem("MaterialLabel", true, false);

    public static final XMLFieldItem GROUP = new XMLFieldItem("Group", true, false);

    public static final XMLFieldItem FIXED_COST = new XMLFieldItem("CostPerUse");

    /**
     * The only tag built with a second name, passed to XMLFieldItem as the rate's format tag.
     */
    public static final XMLFieldItem RATE_COST = new XMLFieldItem("StandardRate", "StandardRateFormat");

    public static final XMLFieldItem MAX_UNITS = new XMLFieldItem("MaxUnits");

    public static final XMLFieldItem DEFAULT_RATE = new XMLFieldItem("DefaultRate", true, false);

    public static final XMLFieldItem AVAILABLE_UNITS = new XMLFieldItem("AvailableUnits");

    public static final XMLFieldItem ACTUAL_WORK = new XMLFieldItem("ActualWork");

    public static final XMLFieldItem REMAINING_WORK = new XMLFieldItem("RemainingWork");

    public static final XMLFieldItem TOTAL_WORK = new XMLFieldItem("Work");

    public static final XMLFieldItem ACTUAL_COST = new XMLFieldItem("ActualCost");

    public static final XMLFieldItem REMAINING_COST = new XMLFieldItem("RemainingCost");

    public static final XMLFieldItem TOTAL_COST = new XMLFieldItem("TotalCost");

    public static final XMLFieldItem ALLOCATED_PERCENT = new XMLFieldItem("AllocatedPercent", true, false);

    public static final XMLFieldItem STATUS = new XMLFieldItem("Status");

    public static final XMLFieldItem ORGANIZATION = new XMLFieldItem("Organization", false, false);

    public static final XMLFieldItem PENDING_ORGANIZATION = new XMLFieldItem("ReOrganization", false, false);

    public static final XMLFieldItem MAPPED_PENDING_ORG = new XMLFieldItem("MappedReOrg", false, false);

    public static final XMLFieldItem WRITABLE = new XMLFieldItem("Writable", false, false);

    public static final XMLFieldItem UNPUBLISHED_DIFF = new XMLFieldItem("UnPublishedDiff", false, false);

    public static final XMLFieldItem WORK_SCHEDULE = new XMLFieldItem("WorkSchedule");

    /**
     * CODE_FIELD, NAME_FIELD and STATUS_FIELD reuse the tags "Code", "Name" and "Status" with
     * other flags. IdField, DescriptionField and StatusField use them, while the XML-only fields
     * use CODE, NAME and STATUS.
     */
    public static final XMLFieldItem CODE_FIELD = new XMLFieldItem("Code", false, false);

    public static final XMLFieldItem NAME_FIELD = new XMLFieldItem("Name", false, false);

    public static final XMLFieldItem STATUS_FIELD = new XMLFieldItem("Status", false, false);

    public static final XMLFieldItem SHOULD_LEVEL = new XMLFieldItem("ShouldLevel", false, false);

    public static final XMLFieldItem COST_ITEM_ASSIGNMENT = new XMLFieldItem("CostItemAssignment", false, false);

    /**
     * Dummy cost item with just enough information to fulfill a reference.
     */
    public static class DummyCost extends Cost {
        public static final long serialVersionUID = -3700313197848533398L;

        /**
         * Create the dummy.
         */
        public DummyCost() {
            // Goes through the stream constructor, which sets only internalId, so the dummy has no
            // sandbox, slots, units or name; here -1 is passed as that ID.
            super((ObjectOutput) null, -1L);
        }

        /**
         * Create the dummy with the correct internal ID.
         *
         * @param internalId
         */
        public DummyCost(long internalId) {
            // Keeps the real internal ID, so the dummy written by getSerialForm can be matched to
            // the actual item by ID.
            super((ObjectOutput) null, internalId);
        }
    }

    /**
     * Public no-argument constructor as Externalizable needs; readExternal then overwrites most
     * fields. Unlike the sandbox constructors, it creates no organization history and no work
     * schedule, so workSchedule stays null until it is read or set.
     */
    public Cost() {
        name = resources.getString("Cost_Item1");
        rateSlots = new SlotLinkedList();
        // One rate slot covering all time from 0, so rateAt and setRateAt find a slot at any
        // non-negative time.
        rateSlots.add2(new DatedDoubleSlot(0L, Long.MAX_VALUE, 0.0));
        rateSlots.setReadOnly(true);
        fixedCost = new FieldCostData();
        timeScale = TimeScale.i;
        costTimeScale = TimeScale.h;
        unitGroup = new GenericUnitGroup();
        roundUnit = unitGroup.getBaseUnit();
        displayUnit = unitGroup.getBaseUnit();
        internalLock = 0L;

        availSlots = new SlotLinkedList();
        // One availability slot from 0 to Long.MAX_VALUE with the value 1.0 /
        // TimeScale.i.getLength().
        availSlots.add2(new DatedDoubleSlot(0L, Long.MAX_VALUE, (1.0 / TimeScale.i.getLength())));
        availSlots.setReadOnly(true);
        shouldLevel = true;

        // A new item has no published or draft twin yet.
        setOtherMe(null);
        // New items start with status 1, which StatusField shows as the ACTIVE string.
        status = 1;

        setUserDataBlock(new UserDataBlock());

        deferredFlag = false;
    }

    /**
     * Create a cost item in the given sandbox with a new internal ID.
     *
     * @param sandbox
     */
    public Cost(Sandbox sandbox) {
        // Takes one fresh internal ID from Client.getNewIds(1).
        this(sandbox, Client.getNewIds(1));
    }

    /**
     * Cost Item constructor.
     *
     * @param sandbox
     * @param internalId ID to use.
     */
    public Cost(Sandbox sandbox, long internalId) {
        // Passing -1 as orgTime makes setOrgFrom fall through to setOrg, so the root organization
        // owns the item from the current time.
        this(sandbox, internalId, -1L);
    }

    /**
     * Create a new cost with the root organization as owner.
     *
     * @param sandbox
     * @param internalId
     * @param orgTime Time from which the organization is valid; a value < 0 means "all time".
     */
    public Cost(Sandbox sandbox, long internalId, long orgTime) {
        // Must come first: the rest of the constructor reads the sandbox through this.sandbox and
        // getSandbox().
        setSandbox(sandbox);

        name = resources.getString("Cost_Item1");

        // Tells the sandbox it has unsaved changes now that it holds a new item.
        if (this.sandbox != null) {
            this.sandbox.markChanged();
        }

        rateSlots = new SlotLinkedList();
        rateSlots.add2(new DatedDoubleSlot(0L, Long.MAX_VALUE, 0.0));
        rateSlots.setReadOnly(true);
        fixedCost = new FieldCostData();
        timeScale = TimeScale.i;
        costTimeScale = TimeScale.h;
        unitGroup = new GenericUnitGroup();
        roundUnit = unitGroup.getBaseUnit();

        displayUnit = unitGroup.getBaseUnit();
        internalLock = 0L;

        orgSlots = new SlotLinkedList();
        // The organization slot list is put into the mode set by setReadOnly(true) before the first slot is
        // added.
        orgSlots.setReadOnly(true);
        // Enters the sandbox's root organization into the history, from orgTime to Long.MAX_VALUE
        // when orgTime is 0 or more and from the current time otherwise. The sandbox argument is
        // dereferenced here, so it must not be null.
        setOrgFrom(orgTime, sandbox.getOrganization());
        // A new item has no reorganization target.
        pendingOrg = null;

        availSlots = new SlotLinkedList();
        // Uses TimeScale.i.getTickLength() here while the no-argument constructor uses getLength(); copyFromResource
        // divides by getTickLength() as well.
        availSlots.add2(new DatedDoubleSlot(0L, Long.MAX_VALUE, (1.0 / TimeScale.i.getTickLength())));
        availSlots.setReadOnly(true);
        shouldLevel = true;

        // Starts from the sandbox's default schedule, which is why setSandbox has to run before
        // this line.
        workSchedule = new MergeWorkSchedule(getSandbox().getDefaultSchedule());

        setOtherMe(null);
        deferredFlag = false;
        status = 1;

        userDataBlock = new UserDataBlock();

        // Set before the code is built from it on the next line.
        this.internalId = internalId;

        // For example, internal ID 4711 gives the code "COSTITEM4711".
        code = "COSTITEM" + getInternalID();
        // Fills orgId, categoryId, the unit IDs and the inactive flag now, so a new item can be
        // written before resolveReferences ever runs.
        prepareForSerialization();

        // Field validation runs only in the client and only when a sandbox exists.
        if (this.sandbox != null && Util.isClient()) {
            FieldSandboxUtilities.validateFields(this.sandbox, this);
        }
    }

    /**
     * Constructs a cost item owned by the given organization.
     *
     * @param owningOrg
     * @param sandbox
     * @param status Initial status.
     */
    public Cost(Organization owningOrg, Sandbox sandbox, int status) {
        this(sandbox, Client.getNewIds(1));
        // The history list leaves setReadOnly(true) mode only for this one addition and is
        // switched back right after.
        orgSlots().setReadOnly(false);
        // Appends a slot for owningOrg from the current time. previousOrgId is still
        // Long.MIN_VALUE, so setOrgSlot removes nothing first and the root slot from the other
        // constructor stays before it.
        setOrg(owningOrg);
        orgSlots().setReadOnly(true);
        this.status = status;
        code = "COSTITEM" + getInternalID();
        // Runs again so that orgId now reflects owningOrg instead of the root organization.
        prepareForSerialization();
    }

    /**
     * @param internalId
     */
    public Cost(long internalId) {
        // Bare shell for ID-only use: sandbox, slot lists, units and schedule all stay null until
        // they are set or read from a stream.
        this.internalId = internalId;
        setOtherMe(null);
        deferredFlag = false;
        code = "COSTITEM" + getInternalID();
    }

    /**
     * Make a copy of an item.
     *
     * @param copyFrom
     * @param writable If true, the copy shares the internal ID and is linked to the original.
     */
    public Cost(Cost copyFrom, boolean writable) {
        // Copies the values but not the sandbox. copyData passes this object's still-null sandbox
        // to setName, so no sandbox is marked changed.
        copyData(copyFrom);
        // A writable copy takes the original's internal ID, links both objects through otherMe and
        // becomes version 0. Otherwise the copy is version 1 with no link and internal ID 0,
        // because copyData does not copy the ID.
        if (writable) {
            setInternalID(copyFrom.getInternalID());
            setOtherMe(copyFrom);
            copyFrom.setOtherMe(this);
            setVersion(0);
        } else {
            setVersion(1);
        }

        deferredFlag = false;
    }

    /**
     * Rebuild operation from a serialized stream.
     *
     * @param output
     * @param internalId
     */
    public Cost(ObjectOutput output, long internalId) {
        this.internalId = internalId;
    }

    /**
     * Comparison, so Costs can go in a TreeSet.
     */
    @Override
    public int compareTo(Object obj) {
        // The same object compares equal and null sorts before everything, so TreeSet lookups stay
        // consistent.
        if (obj == this) {
            return 0;
        }

        if (obj == null) {
            return 1;
        }

        // Ordering follows the display names; cost items with the same name are ordered by
        // internal ID.
        int c = Util.getCollator().compare(toString(), obj.toString());
        // Only another Cost can break a tie. A name tie with an object of another type stays 0.
        if (c == 0 && obj instanceof Cost) {
            long otherId = ((Cost) obj).getInternalId();
            // Compares without subtracting, which could overflow for far-apart long IDs. For
            // example, equal names with IDs 5 and 9 give -1.
            c = (internalId < otherId) ? -1 : ((internalId > otherId) ? 1 : 0);
        }
        return c;
    }

    public Object createDummy() {
        // Carries only the internal ID, enough for a reference to be resolved later.
        return new DummyCost(getInternalId());
    }

    /** What an assignment writes for its cost item: a reference by ID (the dummy). */
    public Object getSerialForm() {
        return createDummy();
    }

    /**
     * Copy the entire object.
     *
     * @param other
     */
    public void copyFrom(Cost other) {
        // copyData plus the two transient values copyData leaves out; the internal ID, otherMe,
        // sandbox and lock still stay unchanged.
        copyData(other);
        previousOrgId = other.previousOrgId;
        // The timestamp is copied unchanged, so the copy reports the source's last change time.
        lastModified = other.lastModified;
    }

    /** When this copy of the cost item was last changed or reloaded (system time); 0 if unknown. */
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long time) {
        lastModified = time;
    }

    /**
     * Copy the fields but not the assignments.
     *
     * @param other
     */
    public void copyData(Cost other) {
        // Builds fresh lists and copies each DatedDoubleSlot, so the two items share no slot
        // objects and later edits to one cannot change the other.
        setAvailSlots(new SlotLinkedList());
        availSlots().setReadOnly(true);
        ExtIterator iter = other.availSlots().iterator();
        iter.goToFirst();
        while (iter.hasNext()) {
            availSlots().add2(new DatedDoubleSlot((DatedDoubleSlot) iter.next()));
        }

        // isLevelable() returns shouldLevel, so this copies that flag.
        setShouldLevel(other.isLevelable());

        setRateSlots(new SlotLinkedList());
        rateSlots().setReadOnly(true);
        ExtIterator rateIter = other.rateSlots().iterator();
        rateIter.reset();
        while (rateIter.hasNext()) {
            rateSlots().add2(new DatedDoubleSlot((DatedDoubleSlot) rateIter.next()));
        }

        // getRate() returns the single default rate, not a dated rate.
        setDefaultRate(other.getRate());

        // setFixedCost stores a clone of the other item's cost data.
        setFixedCost(other.fixedCost());
        // The category object itself is shared, not copied.
        setCategory(other.category());
        // Uses this object's sandbox, so on a fresh copy no sandbox is marked changed.
        setName(sandbox, other.name());
        // Copies timeScale. getTimeScale() on the next line returns costTimeScale, so between them
        // both scales are copied.
        setTimeScale(other.timeScale());
        setCostTimeScale(other.getTimeScale());
        // The other item must have a schedule; it is cloned so that later edits to the merged
        // schedule stay local.
        setMergeWorkSchedule((MergeWorkSchedule) other.getMergeWorkSchedule().clone());
        // A missing history on the other item gives an empty one here.
        if (other.orgSlots != null) {
            orgSlots = (SlotLinkedList) other.orgSlots.clone();
        } else {
            orgSlots = new SlotLinkedList();
        }
        orgSlots.setReadOnly(true);

        setPendingOrg(other.pendingOrg());
        // Passing false skips the user-field refresh. When the group changes, it also resets both
        // units to the base unit, so the unit copies below must come after it.
        setUnitGroup(other.getUnitGroup(), false);
        setRoundUnit(other.roundUnit());
        setUnit(other.getUnit());

        // The version is copied as well, so the copy constructor's setVersion call must run after
        // copyData to take effect.
        setVersion(other.getVersion());
        setStatus(other.getType());
        setCode(other.getCode());
        // The user data is cloned so that user field edits do not leak between the two items.
        setUserDataBlock((UserDataBlock) other.getUserDataBlock().clone());
    }

    /**
     * Copies the fields from a {@link LaborResource} object.
     *
     * @param other Resource from which we are copying
     */
    public void copyFromResource(LaborResource other) {
        // Copy availability
        availSlots.clear();
        // The resource's availability is divided by TimeScale.i.getTickLength() while it is copied, because
        // the cost item stores it in a different scale.
        ExtIterator iter = other.getBaseResource().getAvailableRates().iterator();
        iter.goToFirst();
        while (iter.hasNext()) {
            DatedDoubleSlot thisSlot = (DatedDoubleSlot) iter.next();
            // Each copied slot keeps its start and end; only its value is rescaled.
            availSlots().add2(new DatedDoubleSlot(thisSlot.getStart(), thisSlot.getEnd(), thisSlot.getValue() / TimeScale.i.getTickLength()));
        }

        // Takes the resource's getRate() value as the item's single default rate.
        setDefaultRate(other.getRate());
        setShouldLevel(other.isLevelable());

        // Copy rate
        rateSlots.clear();
        ExtIterator rateIter = other.getRates().iterator();
        rateIter.reset();
        while (rateIter.hasNext()) {
            // Rate slots are copied one by one with the DatedDoubleSlot copy constructor.
            rateSlots().add2(new DatedDoubleSlot((DatedDoubleSlot) rateIter.next()));
        }

        // Now everything else
        setTimeScale(other.getTimeScale());
        // The resource's rate time scale becomes this item's costTimeScale, which getTimeScale()
        // returns.
        setCostTimeScale(other.getRateTimeScale());
        // The cost item takes the resource's internal ID, so both refer to the same database
        // identity.
        setInternalID(other.getInternalId());

        // Status is set here and set again below; the second call decides the
        // final value.
        setStatus(other.getStatus());

        // The resource's a_() list is cloned into the history when present; otherwise the history
        // starts empty.
        if (other.a_() != null) {
            orgSlots = (SlotLinkedList) other.a_().clone();
        } else {
            orgSlots = new SlotLinkedList();
        }
        orgSlots.setReadOnly(true);

        // Appends the resource's current organization from the current time on top of the copied
        // history.
        setOrg(other.getOrganization());

        // shouldLevel is also set earlier from isLevelable(); this value is the one that stays.
        setShouldLevel(other.isLevelSelected());
        // setWorkSchedule goes through applyWorkSchedule, so only the base schedule changes and
        // the override schedule stays.
        setWorkSchedule(other.getWorkSchedule());

        setVersion(other.getVersion());
        // The resource's display name becomes this item's name.
        setName(sandbox, other.getDisplayName());
        setStatus(other.getStatus());
        setCode(other.getCode());
    }

    /**
     * @return Organization history slots, created on demand.
     */
    public SlotLinkedList orgSlots() {
        // Created on demand in setReadOnly(true) mode, so callers never get null even for items
        // built without a history.
        if (orgSlots == null) {
            orgSlots = new SlotLinkedList();
            orgSlots.setReadOnly(true);
        }

        return orgSlots;
    }

    /**
     * @param orgSlots The orgSlots to set.
     */
    public void setOrgSlots(SlotLinkedList orgSlots) {
        // A null argument clears the field; the next orgSlots() call then creates an empty list.
        this.orgSlots = orgSlots;
        if (this.orgSlots != null) {
            this.orgSlots.setReadOnly(true);
        }
    }

    /**
     * Restart the organization history with only the last organization, valid from time 0.
     */
    public void restartOrgHistory() {
        // The history must not be empty. The last slot object is reused: for example, A from 0 to
        // t1 followed by B from t1 to Long.MAX_VALUE becomes just B from 0 to Long.MAX_VALUE.
        HCSlot slot = (HCSlot) orgSlots().last();
        orgSlots().clear();
        slot.setStart(0L);
        orgSlots().add2(slot);
    }

    /**
     * @return The units this cost item has available now (its availability slot at the current time).
     */
    @Override
    public double getUnits() {
        // Reads the availability slot that covers the current system time; 0.0 if no slot covers
        // it.
        return availAt(System.currentTimeMillis());
    }

    /**
     * @param staticRate The default rate to set.
     */
    public void setDefaultRate(double staticRate) {
        // An unchanged value records no undo step.
        if (defaultRate != staticRate) {
            recordUndo();
            defaultRate = staticRate;
        }
    }

    public boolean isLevelable() {
        return shouldLevel;
    }

    /** The units this cost item has available over time (its availability slots). */
    public ExtListIterator getUnitsIterator() {
        // Both this and capacityIterator walk the same availability list, starting from its first
        // slot.
        return availSlots().listIterator();
    }

    /** The capacity slots a levelling run checks usage against: the item's availability. */
    public ExtListIterator capacityIterator() {
        return availSlots().listIterator();
    }

    /** A cost item's availability limits its use only when the item is marked to be levelled. */
    public boolean isCapacityLimited() {
        return isLevelable();
    }

    /**
     * Transient, so a reloaded item always starts unselected.
     */
    public boolean isLevelSelected() {
        return levelSelected;
    }

    /** Marks the item as chosen (or not) for the current levelling run. */
    public void setLevelSelected(boolean levelSelected) {
        this.levelSelected = levelSelected;
    }

    /**
     * @param shouldLevel The shouldLevel to set.
     */
    public void setShouldLevel(boolean shouldLevel) {
        // An unchanged value records no undo step.
        if (this.shouldLevel != shouldLevel) {
            recordUndo();
            this.shouldLevel = shouldLevel;
        }
    }

    /**
     * True when the remaining load on this item over the next four weeks is more than its
     * availability in that time.
     */
    @Override
    public boolean isOverallocated() {
        try {
            // The window starts at the current system time.
            long now = System.currentTimeMillis();
            // 28 days is 2,419,200,000 ms. The 28L keeps the product in long arithmetic; in int it
            // would exceed 2,147,483,647 and overflow.
            long end = now + 28L * 24 * 3600 * 1000;
            // Remaining load from the project hash is compared with the schedule-weighted
            // availability over the same window.
            return getLoadBetween(new Assignment.RemainingDataProvider(), now, end) > getCapacityBetween(now, end);
        } catch (LoadInterruptedException ex) {
            // An interrupted load reports the item as not overallocated.
            return false;
        }
    }

    /**
     * A cost item is a generic (non-labor) resource: the field filters check it against the cost
     * item set, not the labor resource set.
     */
    @Override
    public boolean isGeneric() {
        return true;
    }

    @Override
    public Resource getResource(Sandbox sb) {
        // The same object is returned for any sandbox.
        return this;
    }

    @Override
    public long getResourceId() {
        return getInternalId();
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public ProjectHash getHash(Sandbox sandbox) {
        // A draft with a twin uses the published copy's hash, so both versions read the same
        // assignment data.
        if (isDraft() && otherMe != null) {
            return otherMe.projectHash;
        }

        return projectHash;
    }

    @Override
    public void reset() {
        // Drops the cached profile; the next getResourceProfile call loads it again.
        resourceProfile = null;
    }

    @Override
    public ResourceProfile getResourceProfile(Sandbox sandbox) {
        ResourceProfile returnVal = ResourceProfile.EMPTY;

        // Only the published copy loads and caches a profile; a draft asks its twin, and without a
        // twin gets ResourceProfile.EMPTY.
        if (isPublished()) {
            if (resourceProfile == null) {
                resourceProfile = ProjectHash.ResourceProfileObject.getProfile(sandbox, getInternalId());
            }

            returnVal = resourceProfile;
        } else if (otherMe != null) {
            returnVal = otherMe.getResourceProfile(sandbox);
        }

        return returnVal;
    }

    @Override
    public boolean isTemp() {
        // True only while a profile is cached, whether it came from getResourceProfile or
        // setResourceProfile.
        return (resourceProfile != null);
    }

    @Override
    public void setResourceProfile(ResourceProfile profile) {
        resourceProfile = profile;
    }

    @Override
    public boolean isResource() {
        return true;
    }

    @Override
    public boolean matchesAssignment(Assignment assignment) {
        // Matches by internal ID, so an assignment matches both the published and the draft copy.
        Resource resource = assignment.getResource();

        if (resource != null) {
            // An assignment without a resource matches no item.
            return resource.getInternalID() == getInternalID();
        } else {
            return false;
        }
    }

    @Override
    public boolean matchesTask(Task task) {
        // No task is excluded by this filter.
        return true;
    }

    @Override
    public UsedInTask.TableDef getTableDef2() {
        // Table definition used by UsedInTask.
        return CostInTask.tableDef;
    }

    @Override
    public String getFilter() {
        // The filter name is the class name of CostInTask.
        return CostInTask.class.getName();
    }

    @Override
    public long getInternalId2() {
        return getInternalId();
    }

    @Override
    public ProjectHash.HashFinder getFinder(Sandbox sandbox) {
        // Finder the sandbox keeps for cost items.
        return sandbox.costFinder;
    }

    /**
     * @return Returns the status.
     */
    @Override
    public int getType() {
        // Returns the raw status code (1, 2 or 3 as the status fields use it).
        return status;
    }

    /**
     * @param status The status to set.
     */
    public void setStatus(int status) {
        // An unchanged value records no undo step.
        if (this.status != status) {
            recordUndo();
            this.status = status;
        }
    }

    @Override
    public String getCode() {
        return code;
    }

    /**
     * @param code
     */
    public void setCode(String code) {
        // Two nulls count as equal and one null as a change, so the equals call below never sees a
        // null receiver.
        if (this.code == null && code == null) {
            return;
        }
        if (this.code == null || code == null || !this.code.equals(code)) {
            recordUndo();
            this.code = code;
        }
    }

    /**
     * @param version
     */
    public void setVersion(int version) {
        // No undo is recorded here; the version is captured only when another setter's recordUndo
        // takes a snapshot.
        this.version = version;
    }

    @Override
    public void setOtherMe(OrganizedPO otherMe) {
        // Any OrganizedPO that is not a Cost throws ClassCastException; null clears the link.
        this.otherMe = (Cost) otherMe;
    }

    @Override
    public OrganizedPO getOtherMe() {
        return otherMe;
    }

    @Override
    public boolean isPublished() {
        // Exactly version 0 is published; other values are neither published nor draft.
        return getVersion() == 0;
    }

    public boolean isDraft() {
        return getVersion() == 1;
    }

    public boolean hasUnpublishedDiffs() {
        // With no twin to compare against, the item always counts as having unpublished
        // differences.
        if (getOtherMe() == null) {
            return true;
        }

        // Checks are ordered with plain fields first and user fields last; the first difference
        // found ends the walk.
        if (!((Cost) getOtherMe()).availSlots().equals(availSlots())) {
            return true;
        }

        // Categories are compared by reference, so two equal but distinct category objects count
        // as a difference.
        if (((Cost) getOtherMe()).category() != category()) {
            return true;
        }

        if (((Cost) getOtherMe()).isLevelable() != isLevelable()) {
            return true;
        }

        if (!((Cost) getOtherMe()).getCode().equals(getCode())) {
            return true;
        }

        if (!((Cost) getOtherMe()).name().equals(name())) {
            return true;
        }

        if (!((Cost) getOtherMe()).fixedCost().equals(fixedCost())) {
            return true;
        }

        if (!((Cost) getOtherMe()).rateSlots().equals(rateSlots())) {
            return true;
        }

        // The base schedules are compared first, then the merged schedules, so a change in either
        // the base or the override is found.
        if (!((Cost) getOtherMe()).getMergeWorkSchedule().getBaseSchedule().isSameAs(getMergeWorkSchedule().getBaseSchedule())) {
            return true;
        }

        if (!((Cost) getOtherMe()).getWorkSchedule().isSameAs(getWorkSchedule())) {
            return true;
        }

        // The current owners are compared by reference, as are the pending organization and both
        // units below.
        if (((Cost) getOtherMe()).getOrganization() != getOrganization()) {
            return true;
        }

        if (((Cost) getOtherMe()).getType() != getType()) {
            return true;
        }

        // The pending organization counts only when the condition on Util.isClient() holds, a person is
        // logged in and Client.isReorgAllowed() is true, the same condition ReOrgField uses to allow editing.
        if (Util.isClient() && Client.getUser() != null && Client.isReorgAllowed() && ((Cost) getOtherMe()).pendingOrg() != pendingOrg()) {
            return true;
        }

        // Unit groups are compared by internal ID rather than by reference.
        if (((Cost) getOtherMe()).getUnitGroup().getInternalId() != getUnitGroup().getInternalId()) {
            return true;
        }

        if (((Cost) getOtherMe()).getUnit() != getUnit()) {
            return true;
        }

        if (((Cost) getOtherMe()).roundUnit() != roundUnit()) {
            return true;
        }

        // And now check for user field data changes.
        ExtIterator extIter = getSandbox().getSampleCost().getFieldsOfType(8);
        extIter.reset();
        while (extIter.hasNext()) {
            UserField uf = (UserField) extIter.next();
            // Range kinds 1 and 2 hold slot lists and are compared with equals; every other kind
            // is read as a single FieldData and compared with isEqualTo.
            switch (uf.getRangeKind()) {
                case 1: {
                    DistrDoubleSlotList thisVal = (DistrDoubleSlotList) uf.getUserData(this);
                    DistrDoubleSlotList thatVal = (DistrDoubleSlotList) uf.getUserData((Cost) getOtherMe());
                    // if both are null then there is no difference
                    if (thisVal == null && thatVal == null) {
                        // continue and break both move on to the next field here; only a detected
                        // difference returns.
                        continue;
                    } else if (thisVal == null || thatVal == null) {
                        // if one is null then there is a difference
                        return true;
                    } else if (!thisVal.equals(thatVal)) {
                        return true;
                    }
                    break;
                }
                case 2: {
                    DatedFieldDataSlotList thisDV = (DatedFieldDataSlotList) uf.getUserData(this);
                    DatedFieldDataSlotList thatDV = (DatedFieldDataSlotList) uf.getUserData((Cost) getOtherMe());
                    if (thisDV == null && thatDV == null) {
                        continue;
                    } else if (thisDV == null || thatDV == null) {
                        return true;
                    } else if (!thisDV.equals(thatDV)) {
                        return true;
                    }
                    break;
                }
                default: {
                    FieldData thisFd;
                    FieldData thatFd;
                    try {
                        // Reads the value without a slot on both versions, as whole-item values.
                        thisFd = uf.getData((FieldSandbox) getSandbox(), (FieldDataProvider) this, (Slot) null);
                        thatFd = uf.getData((FieldSandbox) getSandbox(), (FieldDataProvider) (Cost) getOtherMe(),
                                (Slot) null);
                    } catch (FieldGetDataException ex) {
                        // a value that cannot be read cannot be shown equal to the published one
                        return true;
                    }
                    if (thisFd == null && thatFd == null) {
                        continue;
                    } else if (thisFd == null || thatFd == null) {
                        return true;
                    } else if (!thisFd.isEqualTo(getSandbox(), thatFd)) {
                        return true;
                    }
                }
            }
        }

        // Every check matched, so draft and published copy agree.
        return false;
    }

    /**
     * Retrieves the current work schedule.
     *
     * @return Current work schedule.
     */
    public MergeWorkSchedule getMergeWorkSchedule() {
        // null for items built by the no-argument or ID-only constructors until a schedule is set
        // or read.
        return workSchedule;
    }

    @Override
    public WorkSchedule getWorkSchedule() {
        // Returns the base schedule with the override schedule applied, as the MergeWorkSchedule
        // computes it.
        return getMergeWorkSchedule().getMergedSchedule();
    }

    /**
     * @param sched
     */
    public void setMergeWorkSchedule(MergeWorkSchedule sched) {
        // Two nulls count as equal and one null as a change, as in the other setters.
        if (workSchedule == null && sched == null) {
            return;
        }
        if (workSchedule == null || sched == null || !workSchedule.equals(sched)) {
            recordUndo();
            workSchedule = sched;
        }
    }

    /**
     * @param sched Work schedule to apply.
     * @see #applyWorkSchedule(WorkSchedule)
     */
    public void setWorkSchedule(WorkSchedule sched) {
        // Delegates, so the override schedule survives a change of base schedule.
        applyWorkSchedule(sched);
    }

    /**
     * Applies a work schedule if it differs from the current one.
     *
     * @param sched Work schedule to apply.
     */
    public void applyWorkSchedule(WorkSchedule sched) {
        // isSameAs against the base schedule decides whether anything changes; an identical
        // schedule records no undo step.
        if (getMergeWorkSchedule().getBaseSchedule().isSameAs(sched)) {
            return;
        }

        // recordUndo must run first: the base schedule is then changed in place on the same
        // MergeWorkSchedule, and only the clone taken by saveUndoState keeps the old one.
        recordUndo();
        getMergeWorkSchedule().setBaseSchedule(sched);
    }

    // ----- the cost item's data under the names other callers use

    /** The cost item's name (what lists and messages show). */
    public String getDescription() {
        // Same value as name(), displayName() and toString().
        return name();
    }

    /** The cost item's ID code. */
    public String getIdentifier() {
        return getCode();
    }

    public ExtIterator getAvailabilityIterator() {
        // This and availabilityIterator return the same slots() iterator over the availability
        // list.
        return availSlots().slots();
    }

    public ExtIterator availabilityIterator() {
        return availSlots().slots();
    }

    public ExtIterator getRateIterator() {
        return rateSlots().slots();
    }

    /** The rate used where no dated rate applies. */
    public double getRate() {
        // The single default rate; rateAt returns the dated rate instead.
        return defaultRate;
    }

    public FieldCostData getFixedCostData() {
        return fixedCost();
    }

    /** The calendar of the cost item. */
    public MergeWorkSchedule getCalendar() {
        return getMergeWorkSchedule();
    }

    public TimeScale getWorkTimeScale() {
        // Returns timeScale, the scale of availability, not the costTimeScale that getTimeScale()
        // gives.
        return timeScale();
    }

    /** The scale the item's work (units) is counted in, as LaborResource gives it for effort. */
    public TimeScale getEffortTimeScale() {
        return timeScale();
    }

    /** The organization the cost item moves to with a pending reorganization (negative for none). */
    public long getReOrganizationId() {
        // -100 after prepareForSerialization when there is no pending organization.
        return pendingOrgId();
    }

    public void setReOrganizationId(long orgId) {
        setPendingOrgId(orgId);
    }

    public Organization getOrganization(long lookTime) {
        // Can return a new dummy Organization for times before the history, or null; see
        // organizationAt.
        return organizationAt(lookTime);
    }

    /** Whether the cost item is marked for deletion. */
    @Override
    public boolean isDeleted() {
        // Compares the persistence state inherited from PersistentObject with DB_DELETE.
        return getDBstate() == DB_DELETE;
    }

    /** The resource itself, as for labor resources. */
    @Override
    public Object getValue() {
        return this;
    }

    public ProjectHash getProjectHash(Sandbox sandbox) {
        return getHash(sandbox);
    }

    /**
     * @return Availability slots, created on demand.
     */
    public SlotLinkedList availSlots() {
        // Created on demand in setReadOnly(true) mode, so callers never get null.
        if (availSlots == null) {
            availSlots = new SlotLinkedList();
            availSlots.setReadOnly(true);
        }

        return availSlots;
    }

    /**
     * @param availSlots The availSlots to set.
     */
    public void setAvailSlots(SlotLinkedList availSlots) {
        // Unlike setOrgSlots, this does not switch the new list into the setReadOnly(true) mode; callers
        // that need it do it themselves.
        this.availSlots = availSlots;
    }

    public Unit roundUnit() {
        return roundUnit;
    }

    /**
     * @param roundUnit The roundUnit to set.
     */
    public void setRoundUnit(Unit roundUnit) {
        // Two nulls count as equal and one null as a change.
        if (this.roundUnit == null && roundUnit == null) {
            return;
        }

        if (this.roundUnit == null || roundUnit == null || !this.roundUnit.equals(roundUnit)) {
            recordUndo();
            this.roundUnit = roundUnit;
        }
    }

    /**
     * Sets the round unit by name.
     *
     * @param unitName Name of the unit in the current unit group.
     * @return True if the unit was found.
     */
    public boolean setRoundUnitByName(String unitName) {
        // The unit group must not be null here; the first unit whose label matches wins.
        ExtIterator iter = getUnitGroup().unitIterator();
        iter.goToFirst();
        while (iter.hasNext()) {
            Unit unit = (Unit) iter.next();
            // Matches on the unit's getLabel() name with an exact, case-sensitive equals.
            if (unit.getLabel().equals(unitName)) {
                setRoundUnit(unit);
                return true;
            }
        }
        return false;
    }

    public long roundUnitId() {
        // Only meaningful between prepareForSerialization and resolveReferences.
        return roundUnitId;
    }

    /**
     * @param roundUnitId
     */
    public void setRoundUnitId(long roundUnitId) {
        this.roundUnitId = roundUnitId;
    }

    /**
     * Sets the name to be the proposed value.
     *
     * @param sandbox Sandbox to mark as changed; may be null.
     * @param newName New name for this object.
     */
    public void setName(Sandbox sandbox, String newName) {
        // Two nulls count as equal and one null as a change.
        if (name == null && newName == null) {
            return;
        }
        if (name == null || newName == null || !name.equals(newName)) {
            // The sandbox argument is marked, not this.sandbox; readExternal and copyData may pass
            // a null one.
            if (sandbox != null) {
                sandbox.markChanged();
            }

            // The undo snapshot is taken before the name changes, so it holds the old name.
            recordUndo();
            name = newName;
        }
    }

    /**
     * @return Name of the Cost Item
     */
    public String name() {
        return name;
    }

    public void setCategory(CostCategory cat) {
        // Two nulls count as equal and one null as a change; otherwise the category's equals
        // decides.
        if (category == null && cat == null) {
            return;
        }
        if (category == null || cat == null || !cat.equals(category)) {
            recordUndo();
            category = cat;
        }
    }

    /**
     * Sets the category to match the given string.
     *
     * @param catName Category to be used for this Cost Item; an empty string resets the category.
     * @return True if the given category was valid, false if not.
     */
    public boolean setCategoryByName(String catName) {
        // catName must not be null. The empty string clears the category and is always accepted.
        if (catName.equals("")) {
            setCategory((CostCategory) null);
            return true;
        }

        // A sandbox with no category list rejects every non-empty name.
        ExtIterator iter = getSandbox().getCostCategories();
        if (iter == null) {
            return false;
        }
        iter.goToFirst();
        while (iter.hasNext()) {
            CostCategory thisCat = (CostCategory) iter.next();
            // The first category whose name matches exactly (case-sensitive) is used.
            if (thisCat.getName().equals(catName)) {
                setCategory(thisCat);
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the category to match the given code.
     *
     * @param code Category code; an empty string resets the category.
     * @return True if the given category was valid, false if not.
     */
    public boolean setCategoryByCode(String code) {
        // Like setCategoryByName, a missing category list makes every non-empty code invalid.
        if (code.equals("")) {
            // code must not be null. The empty string clears the category.
            setCategory((CostCategory) null);
            return true;
        }

        ExtIterator iter = getSandbox().getCostCategories();
        if (iter == null) {
            return false;
        }
        iter.goToFirst();
        while (iter.hasNext()) {
            CostCategory thisCat = (CostCategory) iter.next();
            // The first category with an exactly equal accounting code is used; codes that include
            // the organization do not match here.
            if (thisCat.getAccountingCode().equals(code)) {
                setCategory(thisCat);
                return true;
            }
        }

        return false;
    }

    /**
     * @return Current category for this object.
     */
    public CostCategory category() {
        return category;
    }

    public String categoryTitle() {
        // Returns the same text as categoryName(); XMLCostCategoryCodeField uses it to check a
        // code against the current category.
        if (category() == null) {
            return "";
        }
        return category().getName();
    }

    public String categoryName() {
        if (category() == null) {
            return "";
        }

        return category().getName();
    }

    /**
     * Accounting code qualified by organization; XMLCostCategoryField checks names against it.
     */
    public String categoryAlias() {
        if (category() == null) {
            return "";
        }

        return category().getAccountingCodeWithOrganization();
    }

    /**
     * Plain accounting code, or the empty string when there is no category.
     */
    public String categoryCode() {
        if (category() == null) {
            return "";
        }

        return category().getAccountingCode();
    }

    /**
     * @param internalId
     */
    public void setInternalID(long internalId) {
        // No undo step; the ID is not part of the undo snapshot.
        this.internalId = internalId;
    }

    @Override
    public long getInternalID() {
        return internalId;
    }

    @Override
    public synchronized void setInternalLock(long internalLock) {
        // Set by lock() to the current person's ID.
        this.internalLock = internalLock;
    }

    @Override
    public long getInternalLock() {
        return internalLock;
    }

    /**
     * Set the database state; state 3 is ignored while the object is in state 2 or 4.
     *
     * @param dbState new database state used at save-time.
     */
    @Override
    public void setDBstate(int dbState) {
        // A request for state 3 is dropped while the object is in state 2 or 4; for example, an
        // object in state 2 stays in 2, while one in state 1 moves to 3. Every other state passes
        // straight through.
        if (dbState == 3) {
            if (getDBstate() != 2 && getDBstate() != 4) {
                super.setDBstate(dbState);
            }
        } else {
            super.setDBstate(dbState);
        }
    }

    /**
     * @param orgId The orgId to set.
     */
    public void setOrgId(long orgId) {
        // Raw ID cache; it changes no organization slot.
        this.orgId = orgId;
    }

    public long orgId() {
        return orgId;
    }

    /**
     * @param pendingOrgId
     */
    public void setPendingOrgId(long pendingOrgId) {
        // Raw ID cache; pendingOrg itself is not changed.
        this.pendingOrgId = pendingOrgId;
    }

    public long pendingOrgId() {
        return pendingOrgId;
    }

    /**
     * @param categoryId
     */
    public void setCategoryId(long categoryId) {
        // Raw ID cache; resolveReferences looks it up with getCostCategory.
        this.categoryId = categoryId;
    }

    public long categoryId() {
        return categoryId;
    }

    /**
     * @return 0 if assigned, 1 if the organization is not writable, 2 if it was not found.
     */
    private int setOrganizationByKey(String key) {
        // Result codes: 0 when the organization was set, 1 when the found organization's b_() is
        // false, 2 when findOrganization returned null. OrgField turns 1 and 2 into messages.
        Organization givenOrg = getSandbox().findOrganization(key);

        if (givenOrg != null) {
            if (!givenOrg.b_()) {
                return 1;
            }

            // Appends the new owner from the current time on.
            setOrg(givenOrg);
            return 0;
        }

        return 2;
    }

    /**
     * @return Organization to which this cost item belongs.
     */
    @Override
    public Organization getOrganization() {
        if (orgSlots() == null) {
            return null;
        }

        // An empty history means no current owner, so callers such as isEditable and isWithinOrg
        // take their no-organization branch.
        if (orgSlots().isEmpty2()) {
            return null;
        }

        if (!(orgSlots().last() instanceof HCSlot)) {
            return null;
        }
        // The current owner is the category of the last history slot.
        return (Organization) ((HCSlot) orgSlots().last()).getCategory();
    }

    /**
     * Sets the pending organization.
     *
     * @param theOrg Organization that may eventually own the item.
     */
    public void setPendingOrg(ReOrganization theOrg) {
        // Two nulls count as equal and one null as a change.
        if (theOrg == null && pendingOrg == null) {
            return;
        }

        if (theOrg == null || pendingOrg == null || !pendingOrg.equals(theOrg)) {
            recordUndo();
            pendingOrg = theOrg;
        }
    }

    /**
     * Sets the organization slot for this cost item.
     *
     * @param startTime Start time.
     * @param endTime End time.
     * @param owningOrg Organization.
     */
    public void setOrgSlot(long startTime, long endTime, Organization owningOrg) {
        // previousOrgId is set by resolveReferences to the stored orgId. For example, with
        // previousOrgId 42, a history ending with organization 57 loses its last slot before the
        // new one is added, while one ending with 42 keeps it.
        if ((previousOrgId > 0L) && (getOrganization() != null)
                && (getOrganization().getInternalId() != previousOrgId)) {
            // The organization was changed, so clear out the last entry.
            orgSlots().remove(orgSlots.last());
        }

        // The new slot is added through add2 on the history list.
        orgSlots().add2(new HCSlot(startTime, endTime, owningOrg));
    }

    /**
     * Sets the organization from the given time on.
     *
     * @param timeOfSetup Time at which this should be set; values < 0 mean the whole range.
     * @param owningOrg Organization that will own this item.
     */
    public void setOrgFrom(long timeOfSetup, Organization owningOrg) {
        // A time of 0 or more starts the slot there; any negative time means "from now", through
        // setOrg.
        if (timeOfSetup > -1L) {
            setOrgSlot(timeOfSetup, Long.MAX_VALUE, owningOrg);
        } else {
            setOrg(owningOrg);
        }
    }

    /**
     * Sets the organization for this cost item from the current time on.
     *
     * @param owningOrg Owning organization to use.
     */
    public void setOrg(Organization owningOrg) {
        // The slot runs from Util.getCurrentTime() to Long.MAX_VALUE.
        setOrgSlot(Util.getCurrentTime(), Long.MAX_VALUE, owningOrg);
    }

    /**
     * Sets the start of the last organization slot and the end of the one before it.
     *
     * @param upperBound
     */
    public void updateOrgSlotBounds(long upperBound) {
        // Starts at the end of the history and changes the last two slots in turn.
        ExtIterator iter = orgSlots().iterator();
        iter.goToLast();
        // Both steps are guarded by hasPrevious(), so a short history is changed only as far as it
        // reaches.
        if (iter.hasPrevious()) {
            ((HCSlot) iter.previous()).setStart(upperBound);
        }
        if (iter.hasPrevious()) {
            ((HCSlot) iter.previous()).setEnd(upperBound);
        }
    }

    /**
     * Retrieve organization to which this cost item belonged at a given time.
     *
     * @param lookTime Time at which to look at the organization.
     * @return Organization to which this cost item belonged, a dummy organization before the history starts, or null.
     */
    public Organization organizationAt(long lookTime) {
        // A time before the history gives a new dummy Organization with ID -333333. It is a fresh
        // object on each call, so two such results are never the same reference.
        if (lookTime < orgSlots().getStart()) {
            return new Organization(getSandbox(), -333333L);
        }
        ExtIterator it = orgSlots().iteratorAt(lookTime);
        // No slot covers the time, so there is no owner.
        if (it == null) {
            return null;
        }

        return (Organization) ((HCSlot) it.current()).getCategory();
    }

    /**
     * Sets the pending organization to be that referenced by a given key.
     *
     * @param key Key to use; an empty key clears the pending organization.
     */
    public boolean setPendingOrgByKey(String key) {
        // A key that finds nothing is an error unless it is empty; an empty key clears the pending
        // organization. The key must not be null when no match is found.
        ReOrganization reorg = getSandbox().findReOrganization(key);

        if (reorg == null) {
            if (key.length() != 0) {
                return false;
            } else {
                setPendingOrg(null);
                return true;
            }
        }

        setPendingOrg(reorg);
        return true;
    }

    /**
     * @return Current pending organization.
     */
    public ReOrganization pendingOrg() {
        return pendingOrg;
    }

    @Override
    public JobClassification getJobClassification() {
        // Cost items carry no job classification.
        return null;
    }

    @Override
    public Sandbox getSandbox() {
        return sandbox;
    }

    /**
     * @param sandbox
     */
    public void setSandbox(Sandbox sandbox) {
        // Plain assignment; unlike the constructors, no sandbox is marked changed.
        this.sandbox = sandbox;
    }

    /**
     * @param groupId The groupId to set.
     */
    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long groupId() {
        return groupId;
    }

    /**
     * @return Current unit group for this object.
     */
    @Override
    public UnitGroup getUnitGroup() {
        return unitGroup;
    }

    private void setUnitGroup(UnitGroup unitGroup, boolean updateCF) {
        // A null group is replaced by the sandbox's group -20 and logged, so the item never keeps
        // a null group.
        if (unitGroup == null) {
            log.debug("Trying to set a NULL unitgroup in Cost Item: " + getCode());
            unitGroup = getSandbox().getUnitGroup(-20L);
        }

        Verify.verify(unitGroup != null, "Unit Group cannot be null");

        // A change is detected by internal ID. The same group, even as another object, changes
        // nothing.
        if (unitGroup != null
                && (this.unitGroup == null || unitGroup.getInternalId() != this.unitGroup.getInternalId())) {
            recordUndo();
            this.unitGroup = unitGroup;
            // Both units are reset to the new group's base unit, since units of the old group no
            // longer belong.
            setUnit(unitGroup.getBaseUnit());
            setRoundUnit(unitGroup.getBaseUnit());

            // Only callers that pass true refresh user fields here; resolveReferences passes false
            // and refreshes at its end.
            if (userDataBlock != null && updateCF) {
                // Changing the unit group can change custom field data.
                userDataBlock.refresh(sandbox, this);
            }
        }
    }

    /**
     * Sets the unit group by name.
     *
     * @param groupName Name of the group.
     * @return True if the group was found and set.
     */
    public boolean setUnitGroupByName(String groupName) {
        ExtIterator iter = getSandbox().getUnitGroupIterator();
        iter.goToFirst();
        while (iter.hasNext()) {
            UnitGroup testGroup = (UnitGroup) iter.next();
            // Util.namesEqual is used here, while units and categories are matched with exact
            // equals.
            if (Util.namesEqual(testGroup.getName(), groupName)) {
                // true, so user field data is refreshed for the new group.
                setUnitGroup(testGroup, true);
                return true;
            }
        }

        return false;
    }

    public long unitGroupId() {
        return unitGroupId;
    }

    /**
     * @param unitGroupId The unitGroupId to set.
     */
    public void setUnitGroupId(long unitGroupId) {
        this.unitGroupId = unitGroupId;
    }

    /**
     * @return Display unit for this cost item.
     */
    @Override
    public Unit getUnit() {
        return displayUnit;
    }

    /**
     * Set the display unit by name.
     *
     * @param name Name given.
     * @return True if the named unit could be found.
     */
    public boolean setDisplayUnitByName(String name) {
        // No group means no units to search.
        if (getUnitGroup() == null) {
            return false;
        }

        ExtIterator iter = getUnitGroup().unitIterator();
        iter.goToFirst();
        while (iter.hasNext()) {
            Unit gu = (Unit) iter.next();
            // The first unit with an exactly equal label wins.
            if (gu.getLabel().equals(name)) {
                setUnit(gu);
                return true;
            }
        }

        return false;
    }

    @Override
    public void setUnit(Unit unit) {
        // Two nulls count as equal and one null as a change.
        if (displayUnit == null && unit == null) {
            return;
        }
        if (displayUnit == null || unit == null || !displayUnit.equals(unit)) {
            recordUndo();
            displayUnit = unit;
        }
    }

    public long displayUnitId() {
        return displayUnitId;
    }

    /**
     * @param displayUnitId The displayUnitId to set.
     */
    public void setDisplayUnitId(long displayUnitId) {
        this.displayUnitId = displayUnitId;
    }

    public SlotLinkedList rateSlots() {
        // Can be null for bare items; rateIterator and rateAt check for that.
        return rateSlots;
    }

    /**
     * @param rateSlots The rateSlots to set.
     */
    public void setRateSlots(SlotLinkedList rateSlots) {
        this.rateSlots = rateSlots;
    }

    public ExtListIterator rateIterator() {
        if (rateSlots() == null) {
            return null;
        }

        return rateSlots().listIterator();
    }

    /**
     * Gets the rate at a particular time.
     *
     * @param instantTime Time at which we get the cost per unit rate.
     * @return Rate at the time, or 0
     */
    public double rateAt(long instantTime) {
        // A missing list or a time no slot covers both give 0.0. With the constructor's single
        // slot from 0 to Long.MAX_VALUE, any time from 0 on returns that slot's value.
        if (rateSlots() == null) {
            return 0.0d;
        }

        ExtIterator it = rateSlots().iteratorAt(instantTime);

        if (it == null) {
            return 0.0d;
        }

        return ((DatedDoubleSlot) it.current()).getValue();
    }

    /**
     * @return Fixed cost information.
     */
    public FieldCostData fixedCost() {
        return fixedCost;
    }

    /**
     * Sets the fixed cost information for this object; a copy of the data is stored.
     *
     * @param data Field-level cost information.
     */
    public void setFixedCost(FieldCostData data) {
        // A null value on either side always counts as a change; an equal value according to isEqualTo()
        // records nothing.
        if (fixedCost == null || data == null || !fixedCost.isEqualTo(sandbox, data)) {
            recordUndo();
            // Stores a clone, so later edits to the caller's object do not change the item; null
            // is stored as null.
            fixedCost = data != null ? (FieldCostData) data.clone() : null;
        }
    }

    /**
     * @param instantTime
     * @param newRate
     * @param unit
     */
    private void setRateAt(long instantTime, double newRate, Unit unit) {
        ((DatedDoubleSlot) rateSlots().iteratorAt(instantTime).current()).setValue(newRate);
    }

    // ---- the names under which the rest of the program reads a cost item

    public String getCostName() {
        // Plain name, the same value as getDescription and displayName.
        return name();
    }

    public String getId() {
        // Returns the item's code, the same value as getIdentifier.
        return getCode();
    }

    public String getDisplayName() {
        return displayName();
    }

    public int getStatus() {
        // Status code, the same value as getType.
        return getType();
    }

    public CostCategory getCostCategory() {
        return category();
    }

    public CostCategory getCategory() {
        return category();
    }

    public long getOrgId() {
        // Raw ID cache, which only reflects the organization after prepareForSerialization.
        return orgId();
    }

    public long getOrganizationId() {
        return orgId();
    }

    public void setOrganizationId(long orgId) {
        setOrgId(orgId);
    }

    /**
     * @return Name to display.
     */
    public String displayName() {
        // The displayed name is simply the name; there is no extra formatting.
        return name();
    }

    @Override
    public String toString() {
        // compareTo relies on this to order cost items by name.
        return name();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order below is the stream layout. readExternal reads the fields in exactly this
        // order, so any change must be made in both methods.
        super.writeExternal(out);
        // Stream format number. readExternal reads a plain double fixed cost below 3 and expects
        // organization slots only from 2 on.
        out.writeInt(3);
        out.writeLong(getInternalID());
        out.writeInt(getVersion());
        out.writeLong(groupId());
        out.writeObject(getCode());
        out.writeObject(name());
        // Writes the cached IDs, so prepareForSerialization must have run for them to match the
        // current objects.
        out.writeLong(orgId());
        out.writeLong(pendingOrgId());
        out.writeLong(categoryId());
        out.writeLong(unitGroupId());
        out.writeLong(displayUnitId());
        out.writeLong(roundUnitId());
        out.writeObject(rateSlots());

        out.writeObject(fixedCost());
        // A missing time scale is written as TimeScale.h's ordinal, so the reader always gets a
        // valid ordinal.
        if (timeScale() != null) {
            out.writeInt(timeScale().getOrdinal());
        } else {
            out.writeInt(TimeScale.h.getOrdinal());
        }

        if (getTimeScale() != null) {
            out.writeInt(getTimeScale().getOrdinal());
        } else {
            out.writeInt(TimeScale.h.getOrdinal());
        }

        out.writeObject(availSlots());

        out.writeObject(getMergeWorkSchedule());
        out.writeInt(getType());
        out.writeBoolean(isLevelable());
        out.writeDouble(getRate());
        out.writeObject(getUserDataBlock());

        // Written from the field itself, not from orgSlots(), so a missing history is written as
        // null.
        out.writeObject(orgSlots);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The setters below still record undo steps if an undo sequence is active while reading.
        super.readExternal(in);
        // This local holds the stream format number and hides the field; the item's own version is
        // read on the next lines.
        int version = in.readInt();
        setInternalID(in.readLong());
        setVersion(in.readInt());
        setGroupId(in.readLong());
        setCode((String) in.readObject());
        // this.sandbox is usually still null here, so no sandbox is marked changed.
        setName(sandbox, (String) in.readObject());
        setOrgId(in.readLong());
        setPendingOrgId(in.readLong());
        setCategoryId(in.readLong());
        setUnitGroupId(in.readLong());
        setDisplayUnitId(in.readLong());
        setRoundUnitId(in.readLong());
        setRateSlots((SlotLinkedList) in.readObject());
        // Put back into setReadOnly(true) mode, as the constructors leave their lists.
        if (rateSlots() != null) {
            rateSlots().setReadOnly(true);
        }

        if (version < 3) {
            // Older streams stored the fixed cost as a plain double.
            double newRate = in.readDouble();
            // A stream from before format 3 carries a bare amount, which is wrapped into cost
            // data.
            setFixedCost(new FieldCostData(sandbox, newRate));
        } else {
            setFixedCost((FieldCostData) in.readObject());
        }

        // Ordinals are turned back into TimeScale constants with forOrdinal.
        setTimeScale(TimeScale.forOrdinal(in.readInt()));
        setCostTimeScale(TimeScale.forOrdinal(in.readInt()));

        setAvailSlots((SlotLinkedList) in.readObject());
        // Put back into setReadOnly(true) mode when present.
        if (availSlots != null) {
            availSlots.setReadOnly(true);
        }
        setMergeWorkSchedule((MergeWorkSchedule) in.readObject());
        setStatus(in.readInt());
        setShouldLevel(in.readBoolean());
        setDefaultRate(in.readDouble());
        setUserDataBlock((UserDataBlock) in.readObject());

        // Organization slots are present from stream version 2 on.
        if (version >= 2) {
            // The history is replaced only for format 2 and later; older streams leave the field
            // as it was.
            orgSlots = (SlotLinkedList) in.readObject();
            if (orgSlots != null) {
                orgSlots.setReadOnly(true);
            }
        }
    }

    /**
     * Process the table columns of this object.
     *
     * @param control Column processor.
     */
    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException {
        // The whole object goes into the blob column. The same values are then passed column by
        // column, and each result is written back through the matching setter.
        processBlobColumn(control, CostTable.colCostObj, false);
        setInternalID(processColumn(control, CostTable.colInternalId, getInternalID(), true));
        setCode(processColumn(control, CostTable.colId, getCode(), false));
        setVersion(processColumn(control, CostTable.colVersion, getVersion(), true));
        setName(sandbox, processColumn(control, CostTable.colName, name(), false));
        setInternalLock(processColumn(control, CostTable.colInternalLock, getInternalLock(), false));

        setGroupId(processColumn(control, CostTable.colGenerationNum, groupId(), false));
        setOrgId(processColumn(control, CostTable.colOrgId, orgId(), false));
        setPendingOrgId(processColumn(control, CostTable.reOrgId, pendingOrgId(), false));

        setOrgSlots((SlotLinkedList) processColumn(control, CostTable.colOrgHistory, orgSlots(), false));
        // The purge column carries the inactive flag, so inactive must be current before columns
        // are processed.
        inactive = processColumn(control, CostTable.colCanPurge, isInactive(), false);
    }

    /**
     * Refreshes the 'inactive' field from the published status.
     */
    private void updateInactive() {
        // A published item is inactive when its own status is 2, and a draft when its twin's
        // status is 2; a draft without a twin is never inactive.
        inactive = false;
        if (isPublished()) {
            inactive = (getType() == 2);
        } else if (getOtherMe() != null) {
            inactive = (((Cost) getOtherMe()).getType() == 2);
        }
    }

    /**
     * @return Current 'inactive' state.
     */
    public void setUnitType(int unitType) {
        // Not part of writeExternal, so the value is lost when the item goes through a stream.
        this.unitType = unitType;
    }

    public boolean isInactive() {
        return inactive;
    }

    /** The settings an assignment of this cost item starts with (see NonLaborAssignment.setFlags). */
    public Settings getSettings() {
        // A new Settings object each call. As an inner class, it reads inactive when getFlags
        // runs.
        return new Settings();
    }

    public class Settings {
        /** Assignment flag bits: 1 (closed) when the cost item is inactive. */
        public int getFlags() {
            return inactive ? 1 : 0;
        }
    }

    /**
     * Determines whether the cost item falls inside an organization hierarchy.
     *
     * @param owningOrg Test organization.
     * @return Whether the item's organization falls inside the hierarchy of 'owningOrg', including equality.
     */
    public boolean isWithinOrg(Organization owningOrg) {
        // Delegates with shallowOrg true, so any organization below owningOrg matches.
        return isWithinOrg(owningOrg, true);
    }

    /**
     * Determines whether the cost item falls inside an organization hierarchy.
     *
     * @param owningOrg Test organization.
     * @param shallowOrg If false, requires exact organization equality.
     * @return Whether the item's organization falls inside the hierarchy of 'owningOrg', including equality.
     */
    public boolean isWithinOrg(Organization owningOrg, boolean shallowOrg) {
        if (owningOrg == null) {
            // No test organization means no restriction.
            return true;
        }

        if (getOrganization() == null) {
            // Only matches the root organization.
            if (owningOrg == getSandbox().getOrganization()) {
                return true;
            } else {
                return false;
            }
        }

        // isWithin allows the hierarchy; equals demands the very same organization.
        if (shallowOrg) {
            return getOrganization().isWithin(owningOrg);
        } else {
            return getOrganization().equals(owningOrg);
        }
    }

    @Override
    public void setEnabled(boolean flag) {
        // Stored here and returned by isUseCalendar.
        deferredFlag = flag;
    }

    @Override
    public boolean isUseCalendar() {
        return deferredFlag;
    }

    /**
     * If the organization target permission is turned off, don't let anybody edit the fields.
     */
    @Override
    public boolean isEditable() {
        if (getOrganization() == null) {
            // An item without an owner is always editable.
            return true;
        }

        // Otherwise editability follows the owning organization's b_().
        return getOrganization().b_();
    }

    @Override
    public long lock() throws LockException {
        // Skipped entirely, returning 0, when the current user already holds the lock or the
        // database state is 2.
        if (!isLockedByCurrentUser() && getDBstate() != 2) {
            boolean newFlag = getDBstate() == 2;

            try {
                DBMetaData meta = Client.getDatabase().getMetaData();

                // Compose a where-clause for locking.
                String where = "WHERE (" + CostTable.colInternalId.getFullName(meta) + " = " + getInternalID() + ") AND ("
                        + CostTable.colVersion.getFullName(meta) + " = " + 1 + ")";

                POLocker locker = new POLocker(this, where);

                if (!newFlag) {
                    // Selects the row FOR UPDATE and locks the blob column as well.
                    locker.setForUpdate(true);
                    locker.addLockColumn(CostTable.colCostObj);

                    try {
                        locker.lock();
                    } catch (LockException le) {
                        // Shows the lock message with the item's name, then passes the exception
                        // on.
                        le.showMessage(name());
                        throw le;
                    }

                    if (!locker.isLocked()) {
                        MessageDialog.showMessage(resources, "Unable_to_lock_cost", new Object[] { name() });
                        // Return codes: 0 when locked, 1 on failure, 4096 when the stored copy was
                        // newer.
                        return 1L;
                    }
                }

                // A stored copy with a higher groupId is newer: its lock is cleared, it is saved
                // in state 3 and 4096 is returned instead of locking this object.
                if (!newFlag && groupId() < ((Cost) locker.getLockedObject()).groupId()) {
                    // Release the lock of the stored copy and save it right away.
                    ((Cost) locker.getLockedObject()).setInternalLock(0L);
                    ((Cost) locker.getLockedObject()).setDBstate(3);

                    new POSaver(locker.getLockedObject()).save();
                    return 4096L;
                }

                // Records the current person and session as lock holder.
                setInternalLock(Client.getUser().getPersonID());
                setSessionID(Client.getSessionData().getSessionID());
                return 0L;
            } catch (LockException le) {
                // Lock failures keep their type for the caller; any other error is reported and
                // gives 1.
                throw le;
            } catch (Throwable t) {
                ErrorProcessing.reportWithContext(t, "Lock failed in Cost");
                return 1L;
            }
        }
        return 0L;
    }

    @Override
    public void onNewVersion(boolean keepRefresh) {
        // The bundle text is filled with the item's name through MessageFormat.
        String message = MessageFormat.format(resources.getString("You_are_attempting_to"), new Object[] { name() });

        ScrollableMsgDlg.showPrompt(Client.getBaseFrame(), message, resources.getString("PSNext"), 0, keepRefresh,
                resources.getString("Suppress_subsequent_error"));
    }

    /**
     * Stores the IDs of the referenced objects so that they can be resolved after loading.
     */
    @Override
    public void prepareForSerialization() {
        // Each missing reference becomes a placeholder ID (-100, -20 or -5) that resolveReferences
        // either skips or replaces with a default.
        if (getOrganization() != null) {
            setOrgId(getOrganization().getInternalId());
        } else {
            setOrgId(-100L);
        }

        if (pendingOrg() != null) {
            setPendingOrgId(pendingOrg().getInternalId());
        } else {
            setPendingOrgId(-100L);
        }

        if (category() != null) {
            setCategoryId(category().getInternalId());
        } else {
            setCategoryId(-100L);
        }

        if (getUnitGroup() != null) {
            setUnitGroupId(getUnitGroup().getInternalId());
        } else {
            setUnitGroupId(-20L);
        }

        if (getUnit() != null) {
            setDisplayUnitId(getUnit().getInternalId());
        } else {
            setDisplayUnitId(-5L);
        }

        if (roundUnit() != null) {
            setRoundUnitId(roundUnit().getInternalId());
        } else {
            setRoundUnitId(-5L);
        }

        // Runs last, after the status fields are settled.
        updateInactive();
    }

    public void validate(Sandbox sb, ValidateRequirements validateReqs) {
    }

    /**
     * Re-resolves the organization slots against a sandbox. Where a slot got shortened, the rest of its range is kept
     * with a dummy organization; afterwards the slots are merged.
     *
     * @param sb Sandbox which we're checking against.
     */
    private void splitOrgSlots(Sandbox sb) {
        // For each slot, the old organization ID and end are remembered before resolveCategory. If
        // resolution shortens a slot, the cut-off part is refilled with a dummy slot of the old
        // ID. For example, a slot for 42 from 0 to MAX cut to end at t gets a dummy(42) slot from
        // t to MAX.
        ExtListIterator iter = orgSlots().listIterator();
        while (iter.hasNext()) {
            HCSlot hcSlot = (HCSlot) iter.next();
            // A slot without a category keeps -1 as its ID.
            long orgId = (hcSlot.getCategory() != null) ? hcSlot.getCategory().getInternalId() : -1L;
            long endTime = hcSlot.getEnd();

            hcSlot.resolveCategory(sb, sb.getOrganization());

            if (hcSlot.getEnd() < endTime) {
                HCSlot dummyOrgSlot = new HCSlot(hcSlot.getEnd(), endTime, new BasicHierarchicalCategory.DummyBHC(orgId));
                dummyOrgSlot.resolveCategory(sb, sb.getOrganization());
                // The dummy slot is inserted through the list iterator at the current position.
                iter.add(dummyOrgSlot);
            }
        }

        // Adjacent slots are merged after all splits.
        orgSlots().mergeAdjacent();
    }

    /**
     * Resolves references to other objects after loading.
     */
    public void resolveReferences(long startTime) {
        // The item must have a sandbox with a root organization; every lookup below goes through
        // it.
        Verify.verify(getSandbox() != null, "Cost sandbox should not be null");
        Verify.verify(getSandbox().getOrganization() != null, "Root organization should not be null");

        // Remembered before setOrgFrom so that setOrgSlot can tell whether the owner changed.
        previousOrgId = orgId();
        // A negative start time leaves the owner history as loaded; only splitting and merging
        // apply to it.
        if ((startTime >= 0L) && (getSandbox().getOrganization() != null)) {
            // The stored orgId is searched below the root organization; a missing ID leaves no
            // owner, which is handled just below.
            setOrgFrom(startTime, (Organization) getSandbox().getOrganization().findDescendant(orgId(), true));

            if (getOrganization() == null) {
                // Warns about every missing organization except ID -10, then falls back to the
                // root organization.
                if (orgId() != -10L) {
                    log.warn(MessageFormat.format(resources.getString("The_organization_to"), new Object[] { name() }));
                }
                setOrgFrom(startTime, getSandbox().getOrganization());
            }
        }

        // Only IDs of 0 or more are searched, so the -100 written for "no pending organization" is
        // skipped.
        if ((getSandbox().getReOrganization() != null) && (pendingOrgId() >= 0L)) {
            setPendingOrg((ReOrganization) getSandbox().getReOrganization().findDescendant(pendingOrgId(), true));

            if (pendingOrg() == null) {
                if (pendingOrgId() >= 0L) {
                    log.warn(MessageFormat.format(resources.getString("The_pending"), new Object[] { name() }));
                }

                // A pending ID that is no longer found clears the pending organization.
                setPendingOrg((ReOrganization) null);
            }
        }

        // Runs after the owner is set, so the newly appended slot is resolved along with the
        // loaded ones.
        splitOrgSlots(getSandbox());
        setCategory(getSandbox().getCostCategory(categoryId()));

        UnitGroup owner = getSandbox().getUnitGroup(unitGroupId());
        // A missing group is replaced with group -20 inside setUnitGroup. A changed group resets
        // both units, so the stored units are restored next.
        setUnitGroup(owner, false);

        // A stored unit ID that the group does not know falls back to the group's base unit, and
        // the same holds for the round unit.
        Unit dispUnit = getUnitGroup().getUnitById(displayUnitId());
        if (dispUnit != null) {
            setUnit(dispUnit);
        } else {
            setUnit(getUnitGroup().getBaseUnit());
        }

        Unit drUnit = getUnitGroup().getUnitById(roundUnitId());
        if (drUnit != null) {
            setRoundUnit(drUnit);
        } else {
            setRoundUnit(getUnitGroup().getBaseUnit());
        }

        if (getMergeWorkSchedule() != null) {
            getMergeWorkSchedule().resolveFromSandbox(getSandbox());
        } else {
            // Reports the missing schedule, then gives the item the sandbox default so that later
            // calls find one.
            Verify.verify(false, "Cannot resolve NULL workschedule for cost item.");

            setMergeWorkSchedule(new MergeWorkSchedule(getSandbox().getDefaultSchedule()));
        }

        // restore user fields
        getUserDataBlock().refresh(sandbox, this);
    }

    @Override
    public ExtListIterator getAssignmentIterator() {
        // The name notwithstanding, this returns the availability slots; getCapacityBetween,
        // amountIn and the availability dialog rely on that.
        return availSlots().listIterator();
    }

    /**
     * Available amount between two times, weighted by the work schedule.
     */
    @Override
    public double getCapacityBetween(long startTime, long endTime) {
        // Intersects the availability slots with [startTime, endTime] and sums work milliseconds
        // times slot value. For example, 28,800,000 work ms at a value of 0.5 adds 14,400,000.
        double outputHours = 0.0;

        WorkSchedule ws = getWorkSchedule();
        // Without a schedule, the sandbox default decides the work time.
        if (ws == null) {
            ws = getSandbox().getDefaultSchedule();
        }

        ExtIterator slots[] = { getAssignmentIterator(), new OneObjectExtIterator(new Slot(startTime, endTime)) };

        ExtIterator slotIter = new SlotIntersectionIterator(slots);

        for (slotIter.reset(); slotIter.hasNext(); slotIter.next()) {
            Slot thisSlot = (Slot) slotIter.current();
            // slots[0] is the availability iterator; the intersection iterator moves it, so current()
            // gives the slot that covers the current part.
            outputHours += (ws.workMillisBetweenDefault(thisSlot.getStart(), thisSlot.getEnd()) * ((DatedDoubleSlot) slots[0].current()).getValue());
        }

        return outputHours;
    }

    /**
     * Reads the slot that covers the time; 0.0 when no slot covers it.
     */
    public double availAt(long availTime) {
        ExtIterator availIt = availSlots().iteratorAt(availTime);
        if (availIt == null) {
            return 0.0d;
        } else {
            return ((DatedDoubleSlot) availIt.current()).getValue();
        }
    }

    /**
     * Sets the availability at a certain time and optionally the time scale.
     *
     * @param availTime Time to set the availability at.
     * @param availAmount Amount of availability.
     * @param unit Unit.
     * @param ts Time scale; ignored if null.
     */
    public void setAvailAt(long availTime, double availAmount, Unit unit, TimeScale ts) {
        ((DatedDoubleSlot) availSlots().iteratorAt(availTime).current()).setValue(availAmount);
        // Only the time scale change goes through recordUndo; the slot value above is changed in
        // place on the slot found at availTime, which must exist.
        if (ts != null) {
            setTimeScale(ts);
        }
    }

    /**
     * Sets an availability value from the UI.
     *
     * @param availTime
     * @param data
     */
    public void setAvailAt(long availTime, FieldUnitRateData data) {
        // Takes rate, unit and time scale from the edited value; a null time scale leaves
        // timeScale unchanged.
        setAvailAt(availTime, data.getRate(), data.getUnit(), data.getTimeScale());
    }

    /**
     * Available amount within a slot, weighted by the work schedule.
     *
     * @param slot Time range; null gives 0.
     */
    public double amountIn(Slot slot) {
        // Same weighting as getCapacityBetween, but over the given slot; a null slot gives 0.0.
        double returnVal = 0.0;

        if (slot != null) {
            WorkSchedule ws = getMergeWorkSchedule().getMergedSchedule();

            if (ws == null) {
                ws = getSandbox().getDefaultSchedule();
            }

            ExtIterator slots[] = { getAssignmentIterator(), new OneObjectExtIterator(slot) };

            ExtIterator slotIter = new SlotIntersectionIterator(slots);

            for (slotIter.reset(); slotIter.hasNext(); slotIter.next()) {
                Slot thisSlot = (Slot) slotIter.current();
                returnVal += (ws.workMillisBetweenDefault(thisSlot.getStart(), thisSlot.getEnd()) * ((DatedDoubleSlot) slots[0].current()).getValue());
            }
        }

        return returnVal;
    }

    /**
     * @return Cost timescale.
     */
    @Override
    public TimeScale getTimeScale() {
        // Returns costTimeScale; timeScale() returns the availability scale instead.
        return costTimeScale;
    }

    /**
     * @param costTimeScale The costTimeScale to set.
     */
    public void setCostTimeScale(TimeScale costTimeScale) {
        // An unchanged value records no undo step.
        if (this.costTimeScale != costTimeScale) {
            recordUndo();
            this.costTimeScale = costTimeScale;
        }
    }

    /**
     * @return Returns the timeScale.
     */
    public TimeScale timeScale() {
        return timeScale;
    }

    /**
     * @param timeScale The timeScale to set.
     */
    public void setTimeScale(TimeScale timeScale) {
        // An unchanged value records no undo step.
        if (this.timeScale != timeScale) {
            recordUndo();
            this.timeScale = timeScale;
        }
    }

    @Override
    public UserDataBlock getUserDataBlock() {
        return userDataBlock;
    }

    /**
     * @param userDataBlock The userDataBlock to set.
     */
    private void setUserDataBlock(UserDataBlock userDataBlock) {
        this.userDataBlock = userDataBlock;
    }

    @Override
    public int getFieldDataProviderId() {
        // Every field class below passes the same 11 as its provider ID.
        return 11;
    }

    @Override
    public long getInternalId() {
        return internalId;
    }

    /** @return the number of the cost item: a cost item has no number of its own, its id serves */
    @Override
    public long getResourceNumber() {
        // The resource number is the internal ID.
        return internalId;
    }

    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
        // The sandbox's sample cost item holds the list of fields that apply to cost items.
        return ((Sandbox) sandbox).getSampleCost();
    }

    @Override
    public ExtIterator getSummaryIterator() {
        // Cost items have no summary rows.
        return null;
    }

    // Data for the field engine, passed through to the ProjectHash.

    @Override
    public ExtIterator getRequestIterator() {
        // Resource requests and commitments are made for labor resources only, so a cost item
        // has none.
        return new CollectionExtIterator(Collections.EMPTY_LIST);
    }

    /**
     * Get a summary value.
     *
     * @param data
     * @return Value for the cost item
     * @throws LoadInterruptedException
     */
    public double value(Assignment.DataProvider data) throws LoadInterruptedException {
        // Calls getSandbox().f2() before each ProjectHash query, as every summary method here
        // does. It reads this object's own projectHash, not getHash(), so a draft does not switch
        // to its twin's store here.
        getSandbox().f2();
        return projectHash.sumAssignments(sandbox, this, data);
    }

    /**
     * Gets a summary value between two time points.
     *
     * @param data
     * @param startTime Start of time period.
     * @param endTime End of time period.
     * @throws LoadInterruptedException
     */
    @Override
    public double getLoadBetween(Assignment.DataProvider data, long startTime, long endTime) throws LoadInterruptedException {
        getSandbox().f2();
        // Sums assignment data of the given provider within [startTime, endTime].
        return projectHash.sumAssignmentsInRange(sandbox, this, data, startTime, endTime);
    }

    /**
     * @param data
     * @return Field-level cost data
     * @throws LoadInterruptedException
     */
    public FieldCostData costData(Assignment.DataProvider data) throws LoadInterruptedException {
        getSandbox().f2();
        // Cost of all assignments for the provider, as field-level cost data.
        return projectHash.costOf(sandbox, this, data);
    }

    /**
     * @param data
     * @param startTime
     * @param endTime
     * @return Field-level cost data for the period
     * @throws LoadInterruptedException
     */
    public FieldCostData costData(Assignment.DataProvider data, long startTime, long endTime)
            throws LoadInterruptedException {
        getSandbox().f2();
        // Cost limited to [startTime, endTime]; CostProviderField uses it for slotted cells.
        return projectHash.costOfInRange(sandbox, this, data, startTime, endTime);
    }

    /**
     * Checks to see if the cost item has data for the given period of time.
     *
     * @param data
     * @param startTime
     * @param endTime
     * @throws LoadInterruptedException
     */
    public boolean hasCostData(Assignment.DataProvider data, long startTime, long endTime)
            throws LoadInterruptedException {
        getSandbox().f2();
        // CostProviderField and UnitsProviderField use this to decide whether a slotted cell can
        // be read.
        return projectHash.anyAssignment(sandbox, this, data, startTime, endTime);
    }

    @Override
    public DelayedSaveProvider.DelayedSave getDelayedSave() {
        // Created on the first call and then reused for later saves.
        if (delayedSave == null) {
            delayedSave = new DelayedSaveProvider.TheDelayedSaver(sandbox, this);
        }
        return delayedSave;
    }

    @Override
    public Icon getIcon() {
        // Loads the icon through ImageUtil each time it is asked for.
        return ImageUtil.loadIcon("costitem.png");
    }

    @Override
    public void setDBstate(int state, boolean isNotModifiedByUser) {
        // The second argument has no effect; the one-argument rule for state 3 still applies.
        setDBstate(state);
    }

    @Override
    public FieldDataProviderProvider getFDPHolder(Sandbox sandbox) {
        return this;
    }

    @Override
    public FieldDataProvider getFieldDataProvider() {
        return this;
    }

    @Override
    public boolean isUndoable() {
        return true;
    }

    /**
     * Snapshot of the item's scalar state taken when the edit is built, that is, before the
     * change. Undo and redo both swap, so the same edit toggles between the two states.
     */
    class UndoCostItemEdit extends ExtUndo {
        public static final long serialVersionUID = 4625539369284787619L;

        public String code;
        public String name;
        public TimeScale timeScale;
        public TimeScale costTimeScale;
        public ReOrganization pendingOrg;
        public CostCategory category;
        public FieldCostData fixedCost;
        public double defaultRate;
        public UnitGroup unitGroup;
        public Unit displayUnit;
        public Unit roundUnit;
        public int status;
        public boolean shouldLevel;
        public MergeWorkSchedule mergeSchedule;
        public int version;

        public UndoCostItemEdit() {
            super("Cost Item edit data");
            // Fills the snapshot from the outer item at construction time.
            Cost.this.saveUndoState(this);
        }

        @Override
        public void undo() {
            super.undo();
            // Swapping puts the saved values in and keeps the current ones in the edit for redo.
            Cost.this.restoreUndoState(this);
        }

        @Override
        public void redo() {
            super.redo();
            // Swaps again, which restores the values the undo replaced.
            Cost.this.restoreUndoState(this);
        }
    }

    /**
     * Must be called before a field changes, because the snapshot is taken in the edit's
     * constructor.
     */
    public void recordUndo() {
        // An edit is added only when there is an undo manager and isSequenceActive() says recording is on.
        if (ExtUndoManager.getInstance() != null && ExtUndoManager.getInstance().isSequenceActive()) {
            ExtUndoManager.getInstance().addEdit(new UndoCostItemEdit());
        }
    }

    /**
     * Slot lists, organization history, IDs and user data are not part of the snapshot.
     */
    public void saveUndoState(UndoCostItemEdit edit) {
        edit.code = code;
        edit.name = name;
        edit.timeScale = timeScale;
        edit.costTimeScale = costTimeScale;
        edit.pendingOrg = pendingOrg;
        edit.category = category;
        // The reference is enough because setFixedCost replaces the field with a clone rather than
        // changing the stored object.
        edit.fixedCost = fixedCost;
        edit.defaultRate = defaultRate;
        edit.unitGroup = unitGroup;
        edit.displayUnit = displayUnit;
        edit.roundUnit = roundUnit;
        edit.status = status;
        edit.shouldLevel = shouldLevel;
        // Cloned because schedule edits change the MergeWorkSchedule in place and would otherwise
        // change the snapshot too.
        edit.mergeSchedule = (workSchedule == null) ? null : (MergeWorkSchedule) workSchedule.clone();
        edit.version = version;
    }

    /**
     * Swaps the state of this object with the state stored in the edit.
     */
    public void restoreUndoState(UndoCostItemEdit edit) {
        String tmpString;
        TimeScale tmpTimeScale;
        ReOrganization tmpReOrg;
        CostCategory tmpCat;
        FieldCostData tmpFixedCost;
        UnitGroup tmpUnitGroup;
        Unit tmpUnit;
        double tmpDouble;
        int tmpInt;
        boolean tmpBool;
        MergeWorkSchedule mergeSchedule;

        tmpString = this.code;
        this.code = edit.code;
        edit.code = tmpString;

        tmpString = this.name;
        this.name = edit.name;
        edit.name = tmpString;

        tmpTimeScale = this.timeScale;
        this.timeScale = edit.timeScale;
        edit.timeScale = tmpTimeScale;

        tmpTimeScale = this.costTimeScale;
        this.costTimeScale = edit.costTimeScale;
        edit.costTimeScale = tmpTimeScale;

        tmpReOrg = this.pendingOrg;
        this.pendingOrg = edit.pendingOrg;
        edit.pendingOrg = tmpReOrg;

        tmpCat = this.category;
        this.category = edit.category;
        edit.category = tmpCat;

        tmpFixedCost = this.fixedCost;
        this.fixedCost = edit.fixedCost;
        edit.fixedCost = tmpFixedCost;

        tmpDouble = this.defaultRate;
        this.defaultRate = edit.defaultRate;
        edit.defaultRate = tmpDouble;

        tmpUnitGroup = this.unitGroup;
        this.unitGroup = edit.unitGroup;
        edit.unitGroup = tmpUnitGroup;

        tmpUnit = this.displayUnit;
        this.displayUnit = edit.displayUnit;
        edit.displayUnit = tmpUnit;

        tmpUnit = this.roundUnit;
        this.roundUnit = edit.roundUnit;
        edit.roundUnit = tmpUnit;

        tmpInt = this.status;
        this.status = edit.status;
        edit.status = tmpInt;

        tmpBool = this.shouldLevel;
        this.shouldLevel = edit.shouldLevel;
        edit.shouldLevel = tmpBool;

        mergeSchedule = this.workSchedule;
        this.workSchedule = edit.mergeSchedule;
        edit.mergeSchedule = mergeSchedule;

        tmpInt = this.version;
        this.version = edit.version;
        edit.version = tmpInt;
    }

    @Override
    public void saveMe(boolean doCommit) throws Throwable {
        // Saving is done by CostProcessor.saveCost; the commit flag is not passed on.
        CostProcessor.saveCost(this);
    }

    @Override
    public OrganizedPO reloadMe(Sandbox sb) throws Throwable {
        // Reads the stored copy through the item's own sandbox.
        return getSandbox().readStoredCost(this);
    }

    @Override
    public void removeMe(Sandbox sb) throws Throwable {
        // Removes the item from the sandbox's cost list, then fires message 26 through the sandbox
        // messenger.
        sb.getCostList().remove5(this);
        sb.getSandboxMessenger().fire(this, 26);
    }

    /**
     * Accessor for {@link #setOrganizationByKey(String)} from outside the Cost class.
     *
     * @param res
     * @param orgKey
     */
    public static int assignOrganization(Cost res, String orgKey) {
        // Returns setOrganizationByKey's codes: 0 set, 1 when b_() is false, 2 when not found.
        return res.setOrganizationByKey(orgKey);
    }

    /**
     * Rate setter.
     *
     * @param rs
     * @param startTime
     * @param newRate
     * @param unit
     */
    public static void setRate(Cost rs, long startTime, double newRate, Unit unit) {
        // The rate slot covering startTime must exist; its value is overwritten in place.
        rs.setRateAt(startTime, newRate, unit);
    }

    /**
     * Assigns the category, used by the XML fields.
     *
     * @param obj
     * @param cat
     */
    public static void assignCategory(Cost obj, CostCategory cat) {
        // Goes through setCategory, so the change is recorded for undo.
        obj.setCategory(cat);
    }

    /**
     * Generic field-level comparison.
     */
    abstract static class CostField extends DefaultField implements ComparingField {
        public static final long serialVersionUID = 2013965512089838065L;

        public CostField() {
        }

        public CostField(int providerId, int fieldId, int fieldProps, ResourceBundle bundle, String tag,
                XMLFieldItem xmlProps, FieldData fd, FieldDataOperator operator) {
            super(providerId, fieldId, fieldProps, bundle, tag, xmlProps, fd, operator);
        }

        /**
         * Only two Cost items are compared; any other pair gives 0. A null sort key sorts first,
         * and isForward false reverses the result: a null key against a non-null one gives -1
         * forward and 1 backward.
         */
        @Override
        public int compare(FieldDataProvider item0, boolean isForward, FieldDataProvider item1) {
            int compVal = 0;

            if (item0 instanceof Cost && item1 instanceof Cost) {
                Cost res0 = (Cost) item0;
                Cost res1 = (Cost) item1;

                int c = 0;

                if (sortKey(res0) == null) {
                    c = (sortKey(res1) == null) ? 0 : -1;
                } else if (sortKey(res1) == null) {
                    c = 1;
                } else {
                    c = compareValues(res0, res1);
                }

                compVal = isForward ? c : -c;
            }

            return compVal;
        }

        /**
         * Retrieves the object that we are going to sort on.
         *
         * @param res Observed cost item.
         */
        public abstract Object sortKey(Cost res);

        /**
         * Compares the values of the field between two cost items.
         *
         * @param res0
         * @param res1
         */
        public abstract int compareValues(Cost res0, Cost res1);
    }

    /**
     * Common superclass for fields with a cost provider.
     */
    private abstract static class CostProviderField extends CostField {
        public static final long serialVersionUID = 5856983563791678949L;

        /**
         * Transient: after deserialization it stays null; only the full constructor sets it.
         */
        private transient Assignment.DataProvider provider;

        public CostProviderField() {
        }

        public CostProviderField(Sandbox sandbox, int fieldId, ResourceBundle bundle, String title,
                XMLFieldItem xmlProps, Assignment.DataProvider provider) {
            // Provider ID 11, properties 1, empty cost data as the template and the parent
            // operator for totals.
            super(11, fieldId, 1, bundle, title, xmlProps, new FieldCostData(sandbox), FieldDataOperator.getParentOperator());

            setOptionOne(true);
            this.provider = provider;
        }

        @Override
        public FieldData getData(FieldSandbox sandbox, FieldDataProvider item, Slot slot, boolean bulk)
                throws FieldGetDataException {
            // Bulk reads check permission first. An interrupted load then throws
            // FieldLoadDataException in bulk mode and gives null otherwise.
            if (bulk) {
                checkPermission(sandbox, (Object) item);
            }
            try {
                return loadValue(sandbox, item, slot);
            } catch (LoadInterruptedException lie) {
                if (bulk) {
                    throw new FieldLoadDataException();
                }
            }
            return null;
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            try {
                // An interrupted load gives empty cost data instead of an error.
                return loadValue(sandbox, item, slot);
            } catch (LoadInterruptedException lie) {
                return new FieldCostData(sandbox);
            }
        }

        @Override
        public void prepare(FieldSandbox sandbox, ExtIterator data) {
            // Profiles for all items are loaded in one call unless the sandbox's al() is true.
            if (!((Sandbox) sandbox).al()) {
                ProjectHash.ResourceProfileObject.massGetProfiles((Sandbox) sandbox, data);
            }
        }

        private FieldData loadValue(FieldSandbox sandbox, FieldDataProvider item, Slot slot)
                throws LoadInterruptedException {
            Cost cost = (Cost) item;
            // No slot means the whole assignment total; a slot limits the cost to its start and
            // end.
            if (slot == null) {
                return cost.costData(provider);
            } else {
                return cost.costData(provider, slot.getStart(), slot.getEnd());
            }
        }

        @Override
        public boolean canRead(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            try {
                // Without a slot a value always exists; with one it depends on whether any
                // assignment data falls in it. An interrupted check says readable.
                return slot == null ? true : ((Cost) item).hasCostData(provider, slot.getStart(), slot.getEnd());
            } catch (LoadInterruptedException lie) {
                return true;
            }
        }

        @Override
        public Object sortKey(Cost cost) {
            return cost;
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // Both values are read through getDataChecked from the current sandbox; a read error
            // counts as no value, and a missing value sorts first.
            Sandbox sb = Util.getSandbox();
            FieldData fd0;
            try {
                fd0 = getDataChecked(sb, res1, null);
            } catch (FieldGetDataException fgde) {
                fd0 = null;
            }

            FieldData fd1;
            try {
                fd1 = getDataChecked(sb, res2, null);
            } catch (FieldGetDataException fgde) {
                fd1 = null;
            }

            if (fd0 == null) {
                return (fd1 == null) ? 0 : -1;
            }

            if (fd1 == null) {
                return 1;
            }

            return fd0.compareValues(sb, fd1);
        }
    }

    /**
     * Common superclass for unit data fields.
     */
    abstract static class UnitDataField extends CostField {
        public static final long serialVersionUID = 1894675018533038736L;

        public UnitDataField() {
        }

        public UnitDataField(Sandbox sandbox, int fieldId, int fieldProps, ResourceBundle bundle, String title,
                XMLFieldItem xmlProps) {
            // Unit fields use the sum operator, while the other fields use the parent operator.
            super(11, fieldId, fieldProps, bundle, title, xmlProps, new FieldUnitData(sandbox),
                    FieldDataOperator.getSumOperator());
        }

        @Override
        public void beforePut(FieldSandbox sandbox, FieldDataProvider provider, FieldFormat fieldFormat, FieldData newData) {
            ((FieldUnitData) newData).setUnit(((Cost) provider).getUnit());
            ((FieldUnitData) newData).setUnitGroup(((Cost) provider).getUnitGroup());
        }
    }

    /**
     * Common superclass for unit fields with a data provider.
     */
    private static abstract class UnitsProviderField extends UnitDataField {
        public static final long serialVersionUID = -2524715987631444962L;

        private transient Assignment.DataProvider provider;

        public UnitsProviderField() {
        }

        public UnitsProviderField(Sandbox sandbox, int fieldId, ResourceBundle bundle, String title,
                XMLFieldItem xmlProps, Assignment.DataProvider provider) {
            // Properties 1, as the other provider fields use.
            super(sandbox, fieldId, 1, bundle, title, xmlProps);

            setOptionOne(true);
            this.provider = provider;
        }

        @Override
        public FieldData getData(FieldSandbox sandbox, FieldDataProvider item, Slot slot, boolean bulk)
                throws FieldGetDataException {
            // Bulk reads check permission first. An interrupted load then throws
            // FieldLoadDataException in bulk mode and gives null otherwise.
            if (bulk) {
                checkPermission(sandbox, (Object) item);
            }
            try {
                return loadValue(sandbox, item, slot);
            } catch (LoadInterruptedException lie) {
                if (bulk) {
                    throw new FieldLoadDataException();
                }
            }
            return null;
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            try {
                // An interrupted load gives empty unit data.
                return loadValue(sandbox, item, slot);
            } catch (LoadInterruptedException lie) {
                return new FieldUnitData(sandbox);
            }
        }

        @Override
        public void prepare(FieldSandbox sandbox, ExtIterator data) {
            // Loads profiles for all items in one call unless the sandbox's al() is true.
            if (!((Sandbox) sandbox).al()) {
                ProjectHash.ResourceProfileObject.massGetProfiles((Sandbox) sandbox, data);
            }
        }

        public FieldData loadValue(FieldSandbox sandbox, FieldDataProvider item, Slot slot)
                throws LoadInterruptedException {
            Cost cost = (Cost) item;
            if (slot == null) {
                // The value comes with the item's unit group and display unit, so it is shown in
                // the item's units.
                return new FieldUnitData(sandbox, cost.value(provider), cost.getUnitGroup(), cost.getUnit());
            } else {
                return new FieldUnitData(sandbox, cost.getLoadBetween(provider, slot.getStart(), slot.getEnd()), cost.getUnitGroup(), cost.getUnit());
            }
        }

        @Override
        public boolean canRead(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            try {
                // Without a slot a value always exists; with one it depends on hasCostData. An
                // interrupted check says readable.
                return slot == null ? true : ((Cost) item).hasCostData(provider, slot.getStart(), slot.getEnd());
            } catch (LoadInterruptedException lie) {
                return true;
            }
        }

        @Override
        public Object sortKey(Cost cost) {
            return cost;
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // A read error counts as no value, and a missing value sorts first.
            Sandbox sb = Util.getSandbox();
            FieldData fd0;
            try {
                fd0 = getDataChecked(sb, res1, null);
            } catch (FieldGetDataException fgde) {
                fd0 = null;
            }

            FieldData fd1;
            try {
                fd1 = getDataChecked(sb, res2, null);
            } catch (FieldGetDataException fgde) {
                fd1 = null;
            }

            if (fd0 == null) {
                return (fd1 == null) ? 0 : -1;
            }

            if (fd1 == null) {
                return 1;
            }

            return fd0.compareValues(sb, fd1);
        }

        @Override
        public int getRangeKind() {
            // Range kind 1, the kind hasUnpublishedDiffs compares as a DistrDoubleSlotList.
            return 1;
        }
    }

    /**
     * Rate cost, held as dated slots.
     */
    protected static class RateCostField extends CostField implements FieldGridCellEditorProvider,
            FieldGridCellRendererProvider, DataComparingField, DatedSlotListProvider {
        public static final long serialVersionUID = 4798642319170174646L;

        public RateCostField() {
        }

        public RateCostField(Sandbox sandbox) {
            // Field ID 5 with cost-per-unit data as the template.
            super(11, 5, 1, Cost.resources, "Rate_Cost", Cost.RATE_COST, new FieldCostPerUnitData(sandbox),
                    FieldDataOperator.getParentOperator());
            setLabel("fldCostItem.RateCost");
        }

        @Override
        public void putDataInContext(FieldSandbox sandbox, FieldDataProvider item, String dataString, Slot slot,
                FieldFormat format, FieldContext ctx) throws FieldPutDataException {
            if (item != null && item instanceof Cost) {
                // The shared template data gets the item's unit group and unit before the text is
                // parsed, so the entry is read in the item's units.
                FieldCostPerUnitData mutable = (FieldCostPerUnitData) getFieldData();
                mutable.setUnitGroup(((Cost) item).getUnitGroup());
                mutable.setUnit(((Cost) item).getUnit());
            }
            super.putDataInContext(sandbox, item, dataString, slot, format, ctx);
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            FieldCostPerUnitData cpud = (FieldCostPerUnitData) data;

            // Written as !(x >= 0.0) so that NaN is rejected along with negative values.
            if (!(cpud.getCost() >= 0.0)) {
                throw new FieldPutDataException(Cost.resources.getString("Please_enter_a_nonnegative"));
            }

            Cost cost = (Cost) item;

            // The entry is tied to the item's unit group before it is stored.
            cpud.setUnitGroup(cost.getUnitGroup());

            if (slot == null) {
                // Without a slot, the rate at the sandbox's edit date is overwritten; with one, a
                // new dated slot is added to the list.
                Cost.setRate(cost, ((Sandbox) sandbox).getEditDate(), cpud.getCost(), cpud.getUnit());
            } else {
                cost.rateSlots().add2(new DatedDoubleSlot(slot.getStart(), slot.getEnd(), cpud.getCost()));
            }
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            Cost res = (Cost) item;
            double newRate;

            if (slot != null) {
                // Reads the rate at the slot's start, or at the edit date when there is no slot.
                newRate = res.rateAt(slot.getStart());
            } else {
                newRate = res.rateAt(((Sandbox) sandbox).getEditDate());
            }

            return new FieldCostPerUnitData(sandbox, newRate, res.getUnitGroup(), res.getUnit());
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer builder) {
            // Without an item there is no rate history to open, so no button is shown.
            if (builder.getFieldDataProvider() == null) {
                return new FieldGridTextRenderer();
            }

            return new GridCellWithButtonRenderer(new FieldGridTextRenderer(), 1);
        }

        @Override
        public GridCellEditor getEditor(final FieldCellEditorContainer builder) {
            final FieldGridTextEditor textEditor = new FieldGridTextEditor(builder.getSandbox());

            if (builder.getFieldDataProvider() == null) {
                // Without an item the cell falls back to a plain text editor.
                return new NullFDPGridCellTextEditor();
            }

            // The button opens the dated-rate dialog on the item's rate list.
            final GridCellWithButtonEditor graveyard = new GridCellWithButtonEditor(textEditor, false);
            graveyard.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    FieldDataProvider item = builder.getFieldDataProvider();

                    FieldCostPerUnitSlotEditDialog dlg = new FieldCostPerUnitSlotEditDialog(builder.getSandbox(),
                            ((Cost) item).rateIterator(), ((Cost) item).getUnitGroup(), ((Cost) item).getUnit(),
                            RateCostField.this.getFormat());
                    dlg.setEnabled(graveyard.isCellEnabled());

                    // Record the edit for undo.
                    builder.getSandbox().getEditHistory().beginEdit("Edit_Named_Field", RateCostField.this.getName(), 17);
                    // The result is read right after show(), so show() is expected to return when
                    // the dialog closes.
                    dlg.show();

                    // When the dialog's getFieldData() returns false, the undo step opened above
                    // is undone.
                    if (dlg.getFieldData()) {
                        // true marks the cell dirty, so the row's edit is part of the dialog's undo step
                        builder.setEditing(true);
                    } else {
                        // Revert to the original value.
                        ExtUndoManager.getInstance().undoUndo();
                    }
                    // Editing ends before the refresh; endUndo then closes the step opened by
                    // beginEdit.
                    builder.finishEditing();

                    // Force the cell to re-render itself.
                    builder.refresh();

                    ExtUndoManager.getInstance().endUndo();
                }
            });
            graveyard.setAlwaysShowButton(true);
            return graveyard;
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                // Unlike most fields here, a null item is not writable; a real item also needs
                // b_() true on its owner.
                result = item != null && ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public Object sortKey(Cost cost) {
            return cost;
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // Rates are compared as of the current time.
            double diff = res1.rateAt(System.currentTimeMillis())
                    - res2.rateAt(System.currentTimeMillis());
            // Maps the difference to -1, 0 or 1.
            return ((diff < 0.0) ? -1 : ((diff > 0.0) ? 1 : 0));
        }

        @Override
        public boolean compareData(FieldDataProvider data1, FieldDataProvider data2) {
            Cost mw1 = (Cost) data1;
            Cost mw2 = (Cost) data2;

            // Rate histories count as equal only when the whole slot lists are equal.
            return mw1.rateSlots().equals(mw2.rateSlots());
        }

        @Override
        public int getRangeKind() {
            // Range kind 2, the kind hasUnpublishedDiffs compares as a DatedFieldDataSlotList.
            return 2;
        }

        @Override
        public SlotLinkedList getSlotList(FieldDataProvider p) {
            return ((Cost) p).rateSlots();
        }

        @Override
        public Slot getSlot(FieldSandbox sandbox, FieldDataProvider item) {
            if (item instanceof Cost) {
                SlotLinkedList slotList = ((Cost) item).rateSlots();

                if (slotList != null && slotList.count() != 0) {
                    // Spans from the first slot's start to the last slot's start. For example,
                    // slots starting at 0 and at t give Slot(0, t).
                    return new Slot(slotList.first().getStart(), slotList.last().getStart());
                }
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox, FieldDataProvider item) {
            return ((Cost) item).rateSlots().iterator();
        }
    }

    /**
     * Fixed cost information.
     */
    protected static class FixedCostField extends CostField {
        public static final long serialVersionUID = 4798642319170174646L;

        public FixedCostField() {
        }

        public FixedCostField(Sandbox sandbox) {
            // Field ID 4 with cost data as the template.
            super(11, 4, 1, Cost.resources, "Fixed_Cost", Cost.FIXED_COST, new FieldCostData(sandbox),
                    FieldDataOperator.getParentOperator());
            setLabel("fldCostItem.FixedCost");
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            FieldCostData cpud = (FieldCostData) data;

            // !(x >= 0.0) rejects NaN as well as negative amounts.
            if (!(cpud.getValue() >= 0.0)) {
                throw new FieldPutDataException(Cost.resources.getString("Please_enter_a_nonnegative"));
            }

            Cost cost = (Cost) item;
            // setFixedCost stores a clone and records undo only on a real change.
            cost.setFixedCost(cpud);
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            Cost res = (Cost) item;
            // Returns the stored object itself, not a copy.
            return res.fixedCost();
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                result = item != null && ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public Object sortKey(Cost cost) {
            return cost;
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            FieldCostData mw1 = res1.fixedCost();
            FieldCostData mw2 = res2.fixedCost();
            // Compared through the cost data's compareValues in the current sandbox.
            return mw1.compareValues(Util.getSandbox(), mw2);
        }
    }

    /**
     * Default rate.
     */
    protected static class DefaultRateField extends CostField {
        public static final long serialVersionUID = 2771108126689718143L;

        public DefaultRateField() {
        }

        public DefaultRateField(Sandbox sandbox) {
            // Field ID 29 with rate data as the template.
            super(11, 29, 1, Cost.resources, "Default_Rate", Cost.DEFAULT_RATE, new FieldUnitRateData(sandbox),
                    FieldDataOperator.getParentOperator());
            setLabel("fldCostItem.DefaultRate");
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                // A null item counts as writable; otherwise the owner's b_() decides.
                result = item == null || ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public void beforePut(FieldSandbox sandbox, FieldDataProvider item, FieldFormat format, FieldData data) {
            Cost cost = (Cost) item;
            // Fills the incoming value with the item's unit, unit group and availability time
            // scale before it is stored.
            if (cost != null) {
                ((FieldUnitRateData) data).setUnit(cost.getUnit());
                ((FieldUnitRateData) data).setUnitGroup(cost.getUnitGroup());
                ((FieldUnitRateData) data).setTimeScale(cost.timeScale());
            }
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            FieldUnitRateData cpud = (FieldUnitRateData) data;

            // !(x >= 0.0) rejects NaN as well as negative rates.
            if (!(cpud.getRate() >= 0.0)) {
                throw new FieldPutDataException(Cost.resources.getString("Please_enter_a_nonnegative2"));
            }

            Cost cost = (Cost) item;
            cost.setDefaultRate(cpud.getRate());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            Cost res = (Cost) item;
            // The value carries timeScale(), the same scale that beforePut sets.
            return new FieldUnitRateData(sandbox, res.getRate(), res.getUnitGroup(), res.getUnit(), res.timeScale());
        }

        @Override
        public Object sortKey(Cost cost) {
            return cost;
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            double diff = res1.getRate() - res2.getRate();
            // Maps the difference of default rates to -1, 0 or 1.
            return ((diff < 0.0) ? -1 : ((diff > 0.0) ? 1 : 0));
        }
    }

    /**
     * Material label for XML: the name of the unit group's default unit, or blank.
     */
    public static class XMLMaterialLabelField extends DefaultField {
        public static final long serialVersionUID = 4215432123779814474L;

        public XMLMaterialLabelField() {
        }

        public XMLMaterialLabelField(Sandbox sandbox) {
            // Field ID 1000 with no bundle: an XML-only field that never appears in the grid.
            super(11, 1000, 1, null, "XMLMaterialLabelField", Cost.MATERIAL_LABEL, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            // When the display unit is a TimeScale the label is blank; otherwise it is the group's
            // base unit label.
            if (!(((Cost) item).getUnit() instanceof TimeScale)) {
                String label = ((Cost) item).getUnitGroup().getBaseUnit().getLabel();
                return new FieldStringData(sandbox, label);
            }
            return new FieldStringData(sandbox, "");
        }
    }

    /**
     * Field for exporting the unit group name.
     */
    public static class XMLGroupLabelField extends DefaultField {
        public static final long serialVersionUID = 4215432123779814474L;

        public XMLGroupLabelField() {
        }

        public XMLGroupLabelField(Sandbox sandbox) {
            // Field ID 1001, XML only; it uses the same TimeScale test as the material label.
            super(11, 1001, 1, null, "XMLGroupLabelField", Cost.GROUP, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            return !(((Cost) item).getUnit() instanceof TimeScale)
                    ? new FieldStringData(sandbox, ((Cost) item).getUnitGroup().getName())
                    : new FieldStringData(sandbox, "");
        }
    }

    /**
     * Field for importing and exporting a status.
     */
    public static class XMLStatusField extends DefaultField {
        public static final long serialVersionUID = 4444432123779814474L;

        public XMLStatusField() {
        }

        public XMLStatusField(Sandbox sandbox) {
            // Field ID 1002, XML only; it carries the status as a decimal number.
            super(11, 1002, 1, null, "XMLStatusField", Cost.STATUS, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            // Writes the raw status code as text, for example "2".
            return new FieldStringData(sandbox, Integer.toString(((Cost) item).getType()));
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            String stat = ((FieldStringData) data).getValue();

            try {
                // Only 1, 2 or 3 are accepted. For example, "2" sets status 2, while "7" or "x"
                // raises Invalid_status.
                int newStatus = Integer.parseInt(stat);
                if (newStatus == 1 || newStatus == 2 || newStatus == 3) {
                    ((Cost) item).setStatus(newStatus);
                } else {
                    throw new FieldPutDataException(Cost.resources.getString("Invalid_status"));
                }
            } catch (NumberFormatException nfe) {
                throw new FieldPutDataException(Cost.resources.getString("Invalid_status"));
            }
        }
    }

    /**
     * Field for importing and exporting a name.
     */
    public static class XMLDescriptionField extends DefaultField {
        public static final long serialVersionUID = -3012677777770496371L;

        public XMLDescriptionField() {
        }

        public XMLDescriptionField(Sandbox sandbox) {
            // Field ID 1004, XML only, built on the NAME tag.
            super(11, 1004, 1, null, "XMLDescriptionField", Cost.NAME, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            return new FieldStringData(sandbox, ((Cost) item).name());
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            // fitToColumn() is applied before the blank check, so the check looks at the value that is
            // actually stored.
            String dataStr = fitToColumn(((FieldStringData) data).getValue());
            if (dataStr.length() == 0) {
                throw new FieldPutDataException(Cost.resources.getString("Cost_Item_name_cannot_be_blank_"));
            }
            ((Cost) item).setName((Sandbox) sandbox, dataStr);
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext context) {
            boolean result = super.isWritable(sandbox, item, slot, context);

            if (result) {
                // Writability depends on the owner's isCostVisible(), not on b_() as in the grid
                // fields.
                result = item == null || ((Cost) item).getOrganization().isCostVisible();
            }
            return result;
        }
    }

    /**
     * Field for importing and exporting the ID.
     */
    public static class XMLIdField extends DefaultField {
        public static final long serialVersionUID = -9126666666412757290L;

        public XMLIdField() {
        }

        public XMLIdField(Sandbox sandbox) {
            // Field ID 1003, XML only, built on the CODE tag.
            super(11, 1003, 1, null, "XMLIdField", Cost.CODE, new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                // Writability depends on the owner's isCostVisible().
                result = item == null || ((Cost) item).getOrganization().isCostVisible();
            }

            return result;
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            return new FieldStringData(sandbox, ((Cost) item).getCode());
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext ctx)
                throws FieldPutDataException {
            String rid = ((FieldStringData) data).getValue();

            // The blank check runs on the raw text, before fitToColumn().
            if (rid.length() == 0) {
                throw new FieldPutDataException(Cost.resources.getString("ID_must_not_be_blank"));
            }

            // Fitted first, so uniqueness is checked on the text that is actually stored;
            // isUniqueId queries the database.
            String dataStr = fitToColumn(rid);
            if (Cost.isUniqueId(dataStr, ((Cost) item).getInternalID())) {
                ((Cost) item).setCode(dataStr);
            } else {
                throw new FieldPutDataException(MessageFormat.format(
                        Cost.resources.getString("ID_0_is_not_unique_"), new Object[] { dataStr }));
            }
        }
    }

    /**
     * ID of the cost item.
     */
    public static class IdField extends CostField {
        public static final long serialVersionUID = -9126023384412757290L;

        public IdField() {
        }

        public IdField(Sandbox sandbox) {
            // Field ID 24, bound to the ID column through setColDef.
            super(11, 24, 1, Cost.resources, "ID", Cost.CODE_FIELD, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
            setColDef(CostTable.colId);
            setLabel("fldCostItem.ID");
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                result = item == null || ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext ctx)
                throws FieldPutDataException {
            String rid = ((FieldStringData) data).getValue();

            // The raw text is not trimmed, so "  " passes this check, unlike DescriptionField,
            // which trims first.
            if (rid.length() == 0) {
                throw new FieldPutDataException(Cost.resources.getString("ID_must_not_be_blank"));
            }

            String dataStr = fitToColumn(rid);
            // Fitted text is checked against the database; a clash raises ID_0_is_not_unique_ with
            // the text filled in.
            if (Cost.isUniqueId(dataStr, ((Cost) item).getInternalID())) {
                ((Cost) item).setCode(dataStr);
            } else {
                throw new FieldPutDataException(MessageFormat.format(
                        Cost.resources.getString("ID_0_is_not_unique_"), new Object[] { dataStr }));
            }
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            return new FieldStringData(sandbox, ((Cost) item).getCode());
        }

        @Override
        public Object sortKey(Cost res) {
            // The sort key is the code, so CostField puts items without a code first.
            return res.getCode();
        }

        @Override
        public int compareValues(Cost res0, Cost res1) {
            return Util.compareStrings(res0.getCode(), res1.getCode());
        }
    }

    /**
     * Name of the cost item.
     */
    public static class DescriptionField extends CostField {
        public static final long serialVersionUID = -3012652742140496371L;

        public DescriptionField() {
        }

        public DescriptionField(Sandbox sandbox) {
            // Field ID 0 with text data as the template.
            super(11, 0, 1, Cost.resources, "Description", Cost.NAME_FIELD, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
            setLabel("fldCostItem.Name");
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            // Trimmed, then fitted, so "  " becomes "" and is rejected as a blank name.
            String dataStr = fitToColumn(((FieldStringData) data).getValue().trim());
            if (dataStr.length() == 0) {
                throw new FieldPutDataException(Cost.resources.getString("Cost_Item_name_cannot_be_blank_"));
            }
            ((Cost) item).setName((Sandbox) sandbox, dataStr);
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            return new FieldStringData(sandbox, ((Cost) item).name());
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                result = item == null || ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public Object sortKey(Cost res) {
            // The sort key is the name, so items without a name sort first.
            return res.name();
        }

        @Override
        public int compareValues(Cost res0, Cost res1) {
            return Util.compareStrings(res0.name(), res1.name());
        }
    }

    /**
     * Status of the cost item.
     */
    protected static class StatusField extends CostField implements FieldGridCellEditorProvider,
            FieldGridCellRendererProvider, ValueMapProvider {
        public static final long serialVersionUID = -8832395753085811384L;

        private Sandbox sandbox;

        public StatusField() {
        }

        public StatusField(Sandbox sandbox) {
            // Field ID 23; values travel as the localized ACTIVE, INACTIVE and PLANNED strings.
            super(11, 23, 1, Cost.resources, "Status", Cost.STATUS_FIELD, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
            this.sandbox = sandbox;
            setLabel("fldCostItem.Status");
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                result = item == null || ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext ctx)
                throws FieldPutDataException {
            String statusString = ((FieldStringData) data).getValue();

            // Text is matched against the localized strings with Util.namesEqual and mapped to
            // codes 1, 2 and 3; anything else is rejected.
            if (Util.namesEqual(statusString, Cost.resources.getString("ACTIVE"))) {
                ((Cost) item).setStatus(1);
            } else if (Util.namesEqual(statusString, Cost.resources.getString("INACTIVE"))) {
                ((Cost) item).setStatus(2);
            } else if (Util.namesEqual(statusString, Cost.resources.getString("PLANNED"))) {
                ((Cost) item).setStatus(3);
            } else {
                throw new FieldPutDataException(Cost.resources.getString("Invalid_status"));
            }
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            // Codes 1, 2 and 3 map to their strings; any other code shows as blank.
            if (((Cost) item).getType() == 1) {
                return new FieldStringData(sandbox, Cost.resources.getString("ACTIVE"));
            } else if (((Cost) item).getType() == 2) {
                return new FieldStringData(sandbox, Cost.resources.getString("INACTIVE"));
            } else if (((Cost) item).getType() == 3) {
                return new FieldStringData(sandbox, Cost.resources.getString("PLANNED"));
            } else {
                return new FieldStringData(sandbox, "");
            }
        }

        /**
         * Map of status values to their display strings.
         */
        @Override
        public Map getValueMap() {
            // Same code-to-string mapping that storeData and fetchData use.
            HashMap map = new HashMap();
            map.put(new Integer(1), Cost.resources.getString("ACTIVE"));
            map.put(new Integer(2), Cost.resources.getString("INACTIVE"));
            map.put(new Integer(3), Cost.resources.getString("PLANNED"));

            return map;
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer builder) {
            return new GridCellComboBoxRenderer(new FieldGridTextRenderer());
        }

        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer builder) {
            // The combo offers the three localized strings in code order.
            return new GridCellComboBoxEditor(new DefaultComboBoxModel(statusChoices()));
        }

        public Vector statusChoices() {
            Vector v = new Vector(3);

            v.addElement(Cost.resources.getString("ACTIVE"));
            v.addElement(Cost.resources.getString("INACTIVE"));
            v.addElement(Cost.resources.getString("PLANNED"));
            return v;
        }

        @Override
        public List getValueList() {
            return statusChoices();
        }

        @Override
        public Object sortKey(Cost res) {
            return res;
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // Orders by status code; the codes are small, so subtracting them cannot overflow.
            return (res1.getType() - res2.getType());
        }
    }

    /**
     * Available units within a time range.
     */
    protected static class AvailUnitsField extends UnitDataField {
        public static final long serialVersionUID = 6888466200898252762L;

        public AvailUnitsField() {
        }

        public AvailUnitsField(Sandbox sandbox) {
            // Field ID 10 with properties 1.
            super(sandbox, 10, 1, Cost.resources, "Available_Units", Cost.AVAILABLE_UNITS);

            setOptionOne(true);
            setLabel("fldCostItem.AvailableUnits");
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            Cost cost = (Cost) item;
            // Schedule-weighted availability within the cell's slot; with no slot, amountIn
            // returns 0.0.
            return new FieldUnitData(sandbox, cost.amountIn(slot), cost.getUnitGroup(), cost.getUnit());
        }

        @Override
        public Object sortKey(Cost res) {
            return res;
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            double u1 = res1.amountIn((Slot) null);
            double u2 = res2.amountIn((Slot) null);

            return ((u1 - u2) < 0.0) ? -1 : (((u1 - u2) > 0.0) ? 1 : 0);
        }

        @Override
        public int getRangeKind() {
            // Range kind 1, so hasUnpublishedDiffs compares the value as a DistrDoubleSlotList.
            return 1;
        }
    }

    /**
     * Availability, held as dated slots.
     */
    protected static class AvailRateField extends CostField implements FieldGridCellEditorProvider,
            FieldGridCellRendererProvider, DataComparingField, DatedSlotListProvider {
        public static final long serialVersionUID = 7565157452137977599L;

        public AvailRateField() {
        }

        public AvailRateField(Sandbox sandbox) {
            // Field ID 9 under the MAX_UNITS tag.
            super(11, 9, 1, Cost.resources, "Availability", Cost.MAX_UNITS, new FieldUnitRateData(sandbox),
                    FieldDataOperator.getParentOperator());
            setLabel("fldCostItem.Availability");
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                // A null item is not writable; a real item needs b_() true on its owner.
                result = item != null && ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public void beforePut(FieldSandbox sandbox, FieldDataProvider item, FieldFormat format, FieldData data) {
            Cost cost = (Cost) item;
            // Fills the incoming value with the item's unit, unit group and availability time
            // scale.
            if (cost != null) {
                ((FieldUnitRateData) data).setUnit(cost.getUnit());
                ((FieldUnitRateData) data).setUnitGroup(cost.getUnitGroup());
                ((FieldUnitRateData) data).setTimeScale(cost.timeScale());
            }
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            FieldUnitRateData cpud = (FieldUnitRateData) data;

            // !(x >= 0.0) rejects NaN as well as negative availability.
            if (!(cpud.getRate() >= 0.0)) {
                throw new FieldPutDataException(Cost.resources.getString("EnterNonnegativeAvail"));
            }

            Cost cost = (Cost) item;

            if (slot == null) {
                // Without a slot, the value at the edit date is overwritten, and the time scale
                // follows the entered data.
                cost.setAvailAt(((Sandbox) sandbox).getEditDate(), cpud);
            } else {
                // With a slot, a new dated availability slot is added to the list.
                cost.availSlots().add2(new DatedDoubleSlot(slot.getStart(), slot.getEnd(), cpud.getRate()));
            }
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            Cost res = (Cost) item;
            double newRate;

            if (slot != null) {
                // Reads availability at the slot's start, or at the edit date when there is no
                // slot.
                newRate = res.availAt(slot.getStart());
            } else {
                newRate = res.availAt(((Sandbox) sandbox).getEditDate());
            }
            return new FieldUnitRateData(sandbox, newRate, res.getUnitGroup(), res.getUnit(), res.timeScale());
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer builder) {
            if (builder.getFieldDataProvider() == null) {
                return new FieldGridTextRenderer();
            }

            return new GridCellWithButtonRenderer(new FieldGridTextRenderer(), 1);
        }

        @Override
        public GridCellEditor getEditor(final FieldCellEditorContainer builder) {
            final FieldGridTextEditor textEditor = new FieldGridTextEditor(builder.getSandbox());

            if (builder.getFieldDataProvider() == null) {
                return new NullFDPGridCellTextEditor();
            }

            final GridCellWithButtonEditor graveyard = new GridCellWithButtonEditor(textEditor, false);
            graveyard.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    FieldDataProvider item = builder.getFieldDataProvider();

                    // The dialog gets getAssignmentIterator(), which walks the availability slots.
                    FieldUnitRateSlotEditDialog dlg = new FieldUnitRateSlotEditDialog(builder.getSandbox(),
                            ((Cost) item).getAssignmentIterator(), ((Cost) item).getUnitGroup(), ((Cost) item).getUnit(),
                            ((Cost) item).timeScale(), AvailRateField.this.getFormat());
                    dlg.setEnabled(graveyard.isCellEnabled());

                    // Record the edit for undo.
                    builder.getSandbox().getEditHistory().beginEdit("Edit_Named_Field", AvailRateField.this.getName(), 17);
                    dlg.show();

                    // When the dialog's getFieldData() returns false, the undo step opened above
                    // is undone.
                    if (dlg.getFieldData()) {
                        // true marks the cell dirty, so the row's edit is part of the dialog's undo step
                        builder.setEditing(true);
                    } else {
                        // Revert to the original value.
                        ExtUndoManager.getInstance().undoUndo();
                    }
                    // Editing ends, the cell is refreshed, and endUndo closes the step opened by
                    // beginEdit.
                    builder.finishEditing();

                    // Force the cell to re-render itself.
                    builder.refresh();

                    ExtUndoManager.getInstance().endUndo();
                }
            });
            graveyard.setAlwaysShowButton(true);
            return graveyard;
        }

        @Override
        public Object sortKey(Cost res) {
            return res;
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // Compares availability at the current system time.
            double diff = res1.availAt(System.currentTimeMillis())
                    - res2.availAt(System.currentTimeMillis());
            return ((diff < 0.0) ? -1 : ((diff > 0.0) ? 1 : 0));
        }

        @Override
        public boolean compareData(FieldDataProvider data1, FieldDataProvider data2) {
            Cost mw1 = (Cost) data1;
            Cost mw2 = (Cost) data2;

            // Availability histories count as equal only when the whole slot lists are equal.
            return mw1.availSlots().equals(mw2.availSlots());
        }

        @Override
        public int getRangeKind() {
            return 2;
        }

        @Override
        public SlotLinkedList getSlotList(FieldDataProvider p) {
            return ((Cost) p).availSlots();
        }

        @Override
        public Slot getSlot(FieldSandbox sandbox, FieldDataProvider item) {
            if (item instanceof Cost) {
                SlotLinkedList slotList = ((Cost) item).availSlots();

                if (slotList != null && slotList.count() != 0) {
                    // Spans from the first slot's start to the last slot's start.
                    return new Slot(slotList.first().getStart(), slotList.last().getStart());
                }
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox, FieldDataProvider item) {
            return ((Cost) item).availSlots().iterator();
        }
    }

    /**
     * Total units.
     */
    protected static class TotalUnitsField extends UnitsProviderField {
        public static final long serialVersionUID = -6710814634985037315L;

        public TotalUnitsField() {
        }

        public TotalUnitsField(Sandbox sandbox) {
            // Field ID 15; values come from Assignment.TotalDataProvider through value and
            // getLoadBetween.
            super(sandbox, 15, Cost.resources, "Total_Units", Cost.TOTAL_WORK, new Assignment.TotalDataProvider());
            setLabel("fldCostItem.TotalUnits");
        }
    }

    /**
     * Remaining cost.
     */
    protected static class RemainingCostField extends CostProviderField {
        public static final long serialVersionUID = -1613961815019368873L;

        public RemainingCostField() {
        }

        public RemainingCostField(Sandbox sandbox) {
            // Field ID 17; cost is taken from remaining assignment data.
            super(sandbox, 17, Cost.resources, "Remaining_Cost", Cost.REMAINING_COST,
                    new Assignment.RemainingDataProvider());
            setLabel("fldCostItem.RemainingCost");
        }
    }

    /**
     * Remaining units.
     */
    public static class RemainingUnitsField extends UnitsProviderField {
        public static final long serialVersionUID = 3836770392134633404L;

        public RemainingUnitsField() {
        }

        public RemainingUnitsField(Sandbox sandbox) {
            // Field ID 14; units are taken from remaining assignment data.
            super(sandbox, 14, Cost.resources, "Remaining_Units", Cost.REMAINING_WORK,
                    new Assignment.RemainingDataProvider());
            setLabel("fldCostItem.RemainingUnits");
        }
    }

    /**
     * Actual units.
     */
    protected static class ActualUnitsField extends UnitsProviderField {
        public static final long serialVersionUID = 8877333170762596390L;

        public ActualUnitsField() {
        }

        public ActualUnitsField(Sandbox sandbox) {
            // Field ID 13; units are taken from actual assignment data.
            super(sandbox, 13, Cost.resources, "Actual_Units", Cost.ACTUAL_WORK, new Assignment.ActualDataProvider());
            setLabel("fldCostItem.ActualUnits");
        }
    }

    /**
     * Actual cost.
     */
    protected static class ActualCostField extends CostProviderField {
        public static final long serialVersionUID = 3704967573908538188L;

        public ActualCostField() {
        }

        public ActualCostField(Sandbox sandbox) {
            // Field ID 16; cost is taken from actual assignment data.
            super(sandbox, 16, Cost.resources, "Actual_Cost", Cost.ACTUAL_COST, new Assignment.ActualDataProvider());
            setLabel("fldCostItem.ActualCost");
        }
    }

    /**
     * Total cost.
     */
    protected static class TotalCostField extends CostProviderField {
        public static final long serialVersionUID = -6119790053569721787L;

        public TotalCostField() {
        }

        public TotalCostField(Sandbox sandbox) {
            // Field ID 18; cost is taken from total assignment data.
            super(sandbox, 18, Cost.resources, "Total_Cost", Cost.TOTAL_COST, new Assignment.TotalDataProvider());
            setLabel("fldCostItem.TotalCost");
        }
    }

    /**
     * Percentage allocated, calculated as an expression.
     */
    public static class AllocatedPercentField extends ExpressionField {
        public static final long serialVersionUID = 5081585963193205484L;

        public AllocatedPercentField() {
        }

        public AllocatedPercentField(Sandbox sandbox) {
            // Field ID 19; the value is computed by ExpressionField, not by this class.
            super(sandbox, 11, 19, 1, Cost.resources, "_Allocated", Cost.ALLOCATED_PERCENT, FieldDataOperator.getParentOperator());

            setLabel("fldCostItem.PercentAllocated");
        }
    }

    /**
     * Category name of the cost item.
     */
    public static class CostCategoryField extends CostField implements FieldGridCellEditorProvider,
            FieldGridCellRendererProvider {
        public static final long serialVersionUID = -8832395753085811384L;

        private Sandbox sandbox;

        public CostCategoryField() {
        }

        public CostCategoryField(Sandbox sandbox) {
            // Field ID 3; the category travels as its name.
            super(11, 3, 1, Cost.resources, "Category_Name", Cost.CATEGORY, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
            this.sandbox = sandbox;
            setLabel("fldCostItem.CategoryName");
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            String catName = ((FieldStringData) data).getValue();
            // An empty name clears the category; an unknown name is rejected.
            if (!((Cost) item).setCategoryByName(catName)) {
                throw new FieldPutDataException(Cost.resources.getString("Invalid_cost_category"));
            }
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            // Blank when the item has no category.
            return new FieldStringData(sandbox, ((Cost) item).categoryName());
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer builder) {
            FieldGridSpecialTextRenderer gtr = new FieldGridSpecialTextRenderer();
            GridCellComboBoxRenderer comboRenderer = new GridCellComboBoxRenderer(gtr);
            FieldDataProvider item = builder.getFieldDataProvider();
            // The tooltip and the text both show the category name.
            gtr.setToolTipText(formatSlot(item, null));
            comboRenderer.setToolTipText(formatSlot(item, null));
            if (item != null && ((Cost) item).category() != null) {
                gtr.setText(((Cost) item).category().getName());
            }
            return comboRenderer;
        }

        @Override
        public boolean hasActionButton() {
            return true;
        }

        @Override
        public String formatSlot(FieldDataProvider item, Slot slot) {
            if (item != null && ((Cost) item).category() != null) {
                return ((Cost) item).category().getName();
            }
            return null;
        }

        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer builder) {
            ExtIterator iter = builder.getSandbox().getCostCategories();
            Vector v;
            if (iter != null) {
                // One extra entry for the leading blank, which lets the user clear the category.
                v = new Vector(builder.getSandbox().getCostItemCategories().size() + 1);
                v.addElement("");
                FieldDataProvider item = builder.getFieldDataProvider();
                // A null item takes the organization from getCurrent(7), and a missing
                // organization falls back to the root.
                Organization org = item == null ? (Organization) Util.getSandbox().getCurrent(7)
                        : ((Cost) item).getOrganization();
                if (org == null) {
                    org = builder.getSandbox().getOrganization();
                }
                // Only offer categories visible from the item's organization.
                iter.goToFirst();
                while (iter.hasNext()) {
                    CostCategory cat = (CostCategory) iter.next();
                    // A category is offered when it belongs to the same organization or when its
                    // organization's findDescendant() finds the item's organization.
                    if (org.getInternalId() != cat.getOrganization().getInternalId()
                            && cat.getOrganization().findDescendant(org.getInternalId(), false) == null) {
                        continue;
                    }
                    // Names are added in the order of the sandbox's category list.
                    v.addElement(cat.getName());
                }
            } else {
                v = new Vector(1);
                v.addElement("");
            }
            return new GridCellComboBoxEditor(new DefaultComboBoxModel(v));
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                // A null item counts as writable; otherwise the owner's b_() decides.
                result = item == null || ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public Object sortKey(Cost res) {
            // The sort key is the category, so items without a category sort first.
            return res.category();
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            return Util.compareStrings(res1.categoryName(), res2.categoryName());
        }
    }

    /**
     * Category code of the cost item.
     */
    protected static class CostCategoryCodeField extends CostField implements FieldGridCellEditorProvider,
            FieldGridCellRendererProvider {
        public static final long serialVersionUID = -8832395753085811384L;

        private Sandbox sandbox;

        public CostCategoryCodeField() {
        }

        public CostCategoryCodeField(Sandbox sandbox) {
            // Field ID 21; the category travels as its plain accounting code.
            super(11, 21, 1, Cost.resources, "Category_Code", Cost.CATEGORY_CODE, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
            this.sandbox = sandbox;
            setLabel("fldCostItem.CategoryCode");
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            String code = ((FieldStringData) data).getValue();
            // An empty code clears the category; an unknown code is rejected.
            if (!((Cost) item).setCategoryByCode(code)) {
                throw new FieldPutDataException(Cost.resources.getString("Invalid_cost_category_code"));
            }
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            return new FieldStringData(sandbox, ((Cost) item).categoryCode());
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer builder) {
            FieldGridSpecialTextRenderer gtr = new FieldGridSpecialTextRenderer();
            GridCellComboBoxRenderer comboRenderer = new GridCellComboBoxRenderer(gtr);
            FieldDataProvider item = builder.getFieldDataProvider();
            gtr.setToolTipText(formatSlot(item, null));
            comboRenderer.setToolTipText(formatSlot(item, null));
            if (item != null && ((Cost) item).category() != null) {
                // The cell shows the code with its organization, while the tooltip from formatSlot
                // shows the plain code.
                gtr.setText(((Cost) item).category().getAccountingCodeWithOrganization());
            }
            return comboRenderer;
        }

        @Override
        public boolean hasActionButton() {
            return true;
        }

        @Override
        public String formatSlot(FieldDataProvider item, Slot slot) {
            if (item != null && ((Cost) item).category() != null) {
                return ((Cost) item).category().getAccountingCode();
            }
            return null;
        }

        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer builder) {
            ExtIterator iter = builder.getSandbox().getCostCategories();
            Vector v;
            if (iter != null) {
                v = new Vector(builder.getSandbox().getCostItemCategories().size() + 1);
                v.addElement("");
                FieldDataProvider item = builder.getFieldDataProvider();
                Organization org = item == null ? (Organization) Util.getSandbox().getCurrent(7)
                        : ((Cost) item).getOrganization();
                if (org == null) {
                    org = builder.getSandbox().getOrganization();
                }
                // Only offer categories visible from the item's organization.
                iter.goToFirst();
                while (iter.hasNext()) {
                    CostCategory cat = (CostCategory) iter.next();
                    if (org.getInternalId() != cat.getOrganization().getInternalId()
                            && cat.getOrganization().findDescendant(org.getInternalId(), false) == null) {
                        continue;
                    }
                    // Plain codes are offered because setCategoryByCode matches plain codes only.
                    v.addElement(cat.getAccountingCode());
                }
            } else {
                v = new Vector(1);
                v.addElement("");
            }
            return new GridCellComboBoxEditor(new DefaultComboBoxModel(v));
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                // A null item counts as writable; otherwise the owner's b_() decides.
                result = item == null || ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public Object sortKey(Cost res) {
            return res.category();
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // Compares plain accounting codes.
            return Util.compareStrings(res1.categoryCode(), res2.categoryCode());
        }
    }

    /**
     * Category set from XML, matched by code or alias while agreeing with the category title.
     */
    public static class XMLCostCategoryCodeField extends CostCategoryCodeField {
        public XMLCostCategoryCodeField(Sandbox sandbox) {
            super(sandbox);
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            // The plain accounting code is tried first, then the code with its organization. A
            // candidate also has to agree with the item's current category name when there is one:
            // with current category "Travel", a "T1" category named "Travel" matches and one named
            // "Fuel" does not.
            String code = ((FieldStringData) data).getValue();
            ExtIterator iter = ((Sandbox) sandbox).getCostCategories();
            // Without a category list, every code is rejected.
            if (iter == null) {
                throw new FieldPutDataException(Cost.resources.getString("Invalid_cost_category_code"));
            }
            Cost cost = (Cost) item;
            iter.goToFirst();
            while (iter.hasNext()) {
                CostCategory cat = (CostCategory) iter.next();
                if (cat.getAccountingCode().equals(code) && (cost.categoryTitle() == null || cost.categoryTitle().length() == 0
                        || cost.categoryTitle().equals(cat.getName()))) {
                    Cost.assignCategory(cost, cat);
                    return;
                }
            }
            iter.goToFirst();
            while (iter.hasNext()) {
                CostCategory cat = (CostCategory) iter.next();
                if (cat.getAccountingCodeWithOrganization().equals(code) && (cost.categoryTitle() == null || cost.categoryTitle().length() == 0
                        || cost.categoryTitle().equals(cat.getName()))) {
                    Cost.assignCategory(cost, cat);
                    return;
                }
            }
            // Neither form of the code matched a category that agrees with the current one.
            throw new FieldPutDataException(Cost.resources.getString("Invalid_cost_category_code"));
        }
    }

    /**
     * Category set from XML, matched by name or title while agreeing with the category alias.
     */
    public static class XMLCostCategoryField extends CostCategoryField {
        public XMLCostCategoryField(Sandbox sandbox) {
            super(sandbox);
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            // A category must have exactly this name and, when the item already has a category,
            // the same organization-qualified code as that one.
            String catName = ((FieldStringData) data).getValue();
            ExtIterator iter = ((Sandbox) sandbox).getCostCategories();
            // Without a category list, every name is rejected.
            if (iter == null) {
                throw new FieldPutDataException(Cost.resources.getString("Invalid_cost_category"));
            }
            Cost cost = (Cost) item;
            iter.goToFirst();
            while (iter.hasNext()) {
                CostCategory cat = (CostCategory) iter.next();
                if (cat.getName().equals(catName) && (cost.categoryAlias() == null || cost.categoryAlias().length() == 0
                        || cost.categoryAlias().equals(cat.getAccountingCodeWithOrganization()))) {
                    Cost.assignCategory(cost, cat);
                    return;
                }
            }
            iter.goToFirst();
            while (iter.hasNext()) {
                CostCategory cat = (CostCategory) iter.next();
                if (cat.getName().equals(catName) && (cost.categoryAlias() == null
                        || cost.categoryAlias().length() == 0 || cost.categoryAlias().equals(cat.getAccountingCodeWithOrganization()))) {
                    Cost.assignCategory(cost, cat);
                    return;
                }
            }
            // No category matched the name together with the current alias.
            throw new FieldPutDataException(Cost.resources.getString("Invalid_cost_category"));
        }
    }

    /**
     * Reference to the cost item's category.
     */
    public static class CostCategoryReferenceField extends ReferenceField {
        public static final long serialVersionUID = 6805925807617500387L;

        public CostCategoryReferenceField() {
        }

        public CostCategoryReferenceField(FieldSandbox sandbox) {
            // Field ID 31 with properties 16 and no XML tag; it exports as "[CostCategory]".
            super(11, 31, 16, Cost.resources, "CostCategory", null, new FieldReferenceData(sandbox),
                    FieldDataOperator.getParentOperator());
        }

        @Override
        public boolean isLoop() {
            // Not a loop, so the reference yields one category rather than a list.
            return false;
        }

        @Override
        public String getExportName(boolean forXML) {
            return "[CostCategory]";
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (fdp instanceof Cost) {
                // Any provider that is not a Cost has no category reference.
                return ((Cost) fdp).category();
            }
            return null;
        }

        @Override
        public ExtIterator getReferenceCandidates(FieldSandbox sandbox) {
            if (sandbox instanceof Sandbox) {
                return ((Sandbox) sandbox).getCostCategories();
            }
            return null;
        }
    }

    /**
     * Organization to which the object belongs.
     */
    public static class OrgField extends CostField implements FieldGridCellEditorProvider,
            FieldGridCellRendererProvider, HierarchyMaskingField {
        public static final long serialVersionUID = -4004922049739707019L;

        public OrgField() {
        }

        public OrgField(Sandbox sandbox) {
            // Field ID 1; the owner travels as its key text.
            super(11, 1, 1, Cost.resources, "Organization", Cost.ORGANIZATION, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());

            setLabel("fldCostItem.Organization");
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData fieldData, Slot slot, FieldContext ctx)
                throws FieldPutDataException {
            FieldStringData fsd = (FieldStringData) fieldData;

            // Result 0 stores the owner; 2 (not found) and 1 (b_() false) become messages with the
            // entered text.
            int result = Cost.assignOrganization((Cost) item, fsd.getValue());
            if (result == 0) {
                return;
            } else if (result == 2) {
                throw new FieldPutDataException(MessageFormat.format(
                        Cost.resources.getString("Organization_0_does_not"), new Object[] { fsd.getValue() }));
            } else if (result == 1) {
                throw new FieldPutDataException(MessageFormat.format(
                        Cost.resources.getString("No_target_write_permission"), new Object[] { fsd.getValue() }));
            }
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            Organization org = ((Cost) item).getOrganization();

            // A hierarchy value when an owner exists, blank otherwise.
            return org == null ? new FieldStringData(sandbox, "") : new FieldHierarchyStringData(sandbox, org);
        }

        @Override
        public GridCellEditor getEditor(final FieldCellEditorContainer builder) {
            // The text editor starts with the owner's full path.
            final SpecialTextFieldGridTextEditor textEditor = new SpecialTextFieldGridTextEditor(builder.getSandbox(),
                    formatSlot(builder.getFieldDataProvider(), null));

            final GridCellWithButtonEditor graveyard = new GridCellWithButtonEditor(textEditor, false);
            graveyard.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    LinkedNodeList selectedItems = new LinkedNodeList();

                    FieldDataProvider item = builder.getFieldDataProvider();
                    if (item == null) {
                        // A null item preselects the root organization in the browser.
                        selectedItems.add(builder.getSandbox().getOrganization());
                    } else {
                        selectedItems.add(((Cost) item).getOrganization());
                    }

                    // Use the organization browser to pick the organization.
                    CategoryTreeBrowseDialog dlg = new CategoryTreeBrowseDialog(false, false, builder.getSandbox().getOrganization(),
                            selectedItems, Cost.resources.getString("Cost_Item"));
                    dlg.setHelpKey("dlgCostItemOrganization");
                    dlg.setEnabled(graveyard.isCellEnabled());
                    dlg.show();

                    if (!dlg.isCancelled()) {
                        // The chosen organization's full path becomes the cell value and its name
                        // the visible text.
                        Organization newOrg = (Organization) dlg.selectionIterator().current();
                        textEditor.setValue3((Object) newOrg.getFullPath());
                        textEditor.setText(newOrg.getName());

                        // Marks the cell as edited so the new value is taken when editing ends.
                        builder.setHasEdit();
                    }

                    // Force the cell to re-render itself.
                    builder.refresh();
                }
            });
            return graveyard;
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer builder) {
            FieldGridSpecialTextRenderer gtr = new FieldGridSpecialTextRenderer();
            GridCellWithButtonRenderer litter = new GridCellWithButtonRenderer(gtr, 1);

            FieldDataProvider item = builder.getFieldDataProvider();

            // The tooltip comes from getToolTip, while the cell text is the owner's short name.
            String tipText = getToolTip(item, null);
            litter.setToolTipText(tipText);

            if (item != null && ((Cost) item).getOrganization() != null) {
                gtr.setText(((Cost) item).getOrganization().getName());
            }

            return litter;
        }

        @Override
        public boolean hasActionButton() {
            return true;
        }

        @Override
        public String formatSlot(FieldDataProvider item, Slot slot) {
            if (item != null && ((Cost) item).getOrganization() != null) {
                return ((Cost) item).getOrganization().getFullPath();
            } else {
                return null;
            }
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                // A null item counts as writable; otherwise the owner's b_() decides.
                result = item == null || ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public Object sortKey(Cost res) {
            return res.getOrganization();
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // Owners are compared with the organization tree's sort field.
            return res1.getOrganization().compareWith(res2.getOrganization(), Util.getSandbox().getOrganizationTree().getSortField(Util.getSandbox()), true);
        }

        @Override
        public String maskLabel(FieldDataProvider item, int sl, int fl) {
            Organization org = ((Cost) item).getOrganization();

            // The hierarchy name is cut with the given sl and fl values.
            return org.getHierarchyName(sl, fl);
        }

        @Override
        public int getLevel(FieldDataProvider item) {
            Organization org = ((Cost) item).getOrganization();
            if (org != null) {
                // Depth of the owner in the hierarchy; 0 without an owner.
                return org.getHierarchyDepth();
            }

            return 0;
        }
    }

    /**
     * Pending organization mapped from the current organization.
     */
    protected static class MappedReOrgField extends CostField implements FieldGridCellRendererProvider,
            HierarchyMaskingField {
        public static final long serialVersionUID = 3293693861741332306L;

        public MappedReOrgField() {
        }

        public MappedReOrgField(Sandbox sandbox) {
            // Field ID 12; shows where the owner maps in the reorganization.
            super(11, 12, 1, Cost.resources, "Mapped_Pending", Cost.MAPPED_PENDING_ORG, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setLabel("fldCostItem.MappedPendingOrganization");
        }

        @Override
        public String maskLabel(FieldDataProvider item, int sl, int fl) {
            Organization org = ((Cost) item).getOrganization();
            if (org != null) {
                // Blank when there is no owner or no mapped organization.
                Organization mappedOrg = org.getMappedReOrganization();
                if (mappedOrg != null) {
                    return mappedOrg.getHierarchyName(sl, fl);
                }
            }
            return "";
        }

        @Override
        public int getLevel(FieldDataProvider item) {
            Organization org = ((Cost) item).getOrganization();
            if (org != null) {
                Organization mappedOrg = org.getMappedReOrganization();
                if (mappedOrg != null) {
                    return mappedOrg.getHierarchyDepth();
                }
            }
            return 0;
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            if (((Cost) item).getOrganization() != null && ((Cost) item).getOrganization().getMappedReOrganization() != null) {
                // A hierarchy value for the mapped organization, blank otherwise.
                return new FieldHierarchyStringData(sandbox, ((Cost) item).getOrganization().getMappedReOrganization());
            }
            return new FieldStringData(sandbox, "");
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer builder) {
            FieldGridSpecialTextRenderer gtr = new FieldGridSpecialTextRenderer();
            // Built with the one-argument GridCellWithButtonRenderer constructor, unlike the other
            // renderers here.
            GridCellWithButtonRenderer litter = new GridCellWithButtonRenderer(gtr);
            FieldDataProvider item = builder.getFieldDataProvider();
            litter.setToolTipText(formatSlot(item, null));
            if (item != null && ((Cost) item).getOrganization() != null
                    && ((Cost) item).getOrganization().getMappedReOrganization() != null) {
                gtr.setText(((Cost) item).getOrganization().getMappedReOrganization().getName());
            }
            return litter;
        }

        @Override
        public Object sortKey(Cost res) {
            // The sort key is the owner's mapped organization.
            return res.getOrganization().getMappedReOrganization();
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // Mapped organizations are compared with the reorganization tree's sort field.
            return res1.getOrganization().getMappedReOrganization().compareWith(res2.getOrganization().getMappedReOrganization(), Util.getSandbox().getReOrganizationTree().getSortField(Util.getSandbox()), true);
        }

        @Override
        public boolean hasActionButton() {
            return true;
        }

        @Override
        public String formatSlot(FieldDataProvider item, Slot slot) {
            // The full path of the mapped organization, or null when none.
            if (item != null && ((Cost) item).getOrganization().getMappedReOrganization() != null) {
                return ((Cost) item).getOrganization().getMappedReOrganization().getFullPath();
            }
            return null;
        }
    }

    /**
     * Organization to which the item will eventually belong.
     */
    public static class ReOrgField extends CostField implements FieldGridCellEditorProvider,
            FieldGridCellRendererProvider, HierarchyMaskingField {
        public static final long serialVersionUID = -4224528978139206353L;

        public ReOrgField() {
        }

        public ReOrgField(Sandbox sandbox) {
            // Field ID 2; the pending organization travels as its key text.
            super(11, 2, 1, Cost.resources, "Pending_Organization", Cost.PENDING_ORGANIZATION,
                    new FieldStringData(sandbox), FieldDataOperator.getParentOperator());

            setLabel("fldCostItem.PendingOrganization");
        }

        @Override
        public String maskLabel(FieldDataProvider item, int sl, int fl) {
            // Blank when no pending organization is set.
            Organization org = ((Cost) item).pendingOrg();

            if (org != null) {
                return org.getHierarchyName(sl, fl);
            }

            return "";
        }

        @Override
        public int getLevel(FieldDataProvider item) {
            Organization org = ((Cost) item).pendingOrg();
            if (org != null) {
                return org.getHierarchyDepth();
            }

            return 0;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData fieldData, Slot slot, FieldContext ctx)
                throws FieldPutDataException {
            FieldStringData fsd = (FieldStringData) fieldData;

            // An empty key clears the pending organization; a key that finds nothing is rejected.
            if (!((Cost) item).setPendingOrgByKey(fsd.getValue())) {
                throw new FieldPutDataException(MessageFormat.format(
                        Cost.resources.getString("Pending_Organization_0_does"), new Object[] { fsd.getValue() }));
            }
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            // A hierarchy value for the pending organization, blank otherwise.
            return ((Cost) item).pendingOrg() == null ? new FieldStringData(sandbox, "")
                    : new FieldHierarchyStringData(sandbox, ((Cost) item).pendingOrg());
        }

        @Override
        public GridCellEditor getEditor(final FieldCellEditorContainer builder) {
            final SpecialTextFieldGridTextEditor textEditor = new SpecialTextFieldGridTextEditor(builder.getSandbox(),
                    formatSlot(builder.getFieldDataProvider(), null));

            final GridCellWithButtonEditor graveyard = new GridCellWithButtonEditor(textEditor, false);
            graveyard.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    LinkedNodeList selectedItems = new LinkedNodeList();

                    FieldDataProvider item = builder.getFieldDataProvider();
                    // Only an existing pending organization is preselected.
                    if (item != null && ((Cost) item).pendingOrg() != null) {
                        selectedItems.add(((Cost) item).pendingOrg());
                    }

                    // Use the organization browser to pick the pending organization.
                    CategoryTreeBrowseDialog dlg = new CategoryTreeBrowseDialog(false, false, true,
                            builder.getSandbox().getReOrganization(), selectedItems, Cost.resources.getString("Pending_Cost_Item"));
                    dlg.setHelpKey("dlgPendingCostItemOrganization");
                    dlg.setEnabled(graveyard.isCellEnabled());
                    dlg.show();

                    if (!dlg.isCancelled()) {
                        ReOrganization org = (ReOrganization) dlg.selectionIterator().current();
                        // A null selection clears both the value and the text.
                        textEditor.setValue3(org == null ? (Object) "" : (Object) org.getFullPath());
                        textEditor.setText(org == null ? "" : org.getName());

                        builder.setHasEdit();
                    }

                    // Force the cell to re-render itself.
                    builder.refresh();
                }
            });
            return graveyard;
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer builder) {
            FieldGridSpecialTextRenderer gtr = new FieldGridSpecialTextRenderer();
            GridCellWithButtonRenderer litter = new GridCellWithButtonRenderer(gtr, 1);
            FieldDataProvider item = builder.getFieldDataProvider();

            String tipText = getToolTip(item, null);
            litter.setToolTipText(tipText);

            if (item != null && ((Cost) item).pendingOrg() != null) {
                gtr.setText(((Cost) item).pendingOrg().getName());
            }

            return litter;
        }

        @Override
        public boolean hasActionButton() {
            return true;
        }

        @Override
        public String formatSlot(FieldDataProvider item, Slot slot) {
            if (item != null && ((Cost) item).pendingOrg() != null) {
                return ((Cost) item).pendingOrg().getFullPath();
            } else {
                return null;
            }
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                // Requires b_() on the owner plus the client, login and Client.isReorgAllowed()
                // conditions that hasUnpublishedDiffs also checks for the pending organization.
                result = item == null || (((Cost) item).getOrganization().b_() && Util.isClient() && Client.getUser() != null
                        && Client.isReorgAllowed());
            }

            return result;
        }

        @Override
        public Object sortKey(Cost res) {
            return res.pendingOrg();
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // Pending organizations are compared with the reorganization tree's sort field.
            return res1.pendingOrg().compareWith(res2.pendingOrg(), Util.getSandbox().getReOrganizationTree().getSortField(Util.getSandbox()), true);
        }
    }

    /**
     * Organization to which this object belonged at a particular time.
     */
    public static class OrgHistoryField extends CostField implements FieldGridCellEditorProvider,
            FieldGridCellRendererProvider, HierarchyMaskingField, ReferenceInterface, DatedSlotListProvider {
        public static final long serialVersionUID = 384129796017380037L;

        public OrgHistoryField() {
        }

        public OrgHistoryField(Sandbox sandbox) {
            // Field ID 32 with no XML tag.
            super(11, 32, 1, Cost.resources, "OrgHistory", null, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());

            setLabel("fldCostItem.OrganizationHistory");
        }

        @Override
        public int getRangeKind() {
            // Range kind 2, so hasUnpublishedDiffs compares the history as a
            // DatedFieldDataSlotList.
            return 2;
        }

        /**
         * The slots are stored inside the Cost itself.
         */
        @Override
        public SlotLinkedList getSlotList(FieldDataProvider p) {
            return ((Cost) p).orgSlots();
        }

        @Override
        public Slot getSlot(FieldSandbox sandbox, FieldDataProvider provider) {
            if (provider instanceof Cost) {
                SlotLinkedList slotList = ((Cost) provider).orgSlots();

                if (slotList != null && slotList.count() != 0) {
                    // Spans from the first slot's start to the last slot's start.
                    return new Slot(slotList.first().getStart(), slotList.last().getStart());
                }
            }

            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox, FieldDataProvider item) {
            return ((Cost) item).orgSlots().iterator();
        }

        @Override
        public Object resolve2(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            // No slot means the current owner; with a slot, the owner at its start, which can be a
            // dummy organization or null.
            if (slot == null) {
                return ((Cost) item).getOrganization();
            } else {
                return ((Cost) item).organizationAt(slot.getStart());
            }
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox) {
            // Candidates are all descendants of the root organization, or none when the sandbox
            // has no root.
            Organization root = ((Sandbox) sandbox).getRootOrganization();
            return root != null ? root.descendants() : null;
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                result = item != null && ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData fieldData, Slot slot, FieldContext ctx)
                throws FieldPutDataException {
            // Without a slot there is no time range to write, so the value is ignored.
            if (slot == null) {
                return;
            }

            FieldStringData fsd = (FieldStringData) fieldData;
            Cost res = (Cost) item;
            // The organization is looked up as it existed at the slot's start.
            Organization owningOrg = res.getSandbox().findOrganization(fsd.getValue(), slot.getStart());
            if (owningOrg != null) {
                // A matching organization becomes a new history slot over the given range.
                res.orgSlots().add2(new HCSlot(slot.getStart(), slot.getEnd(), owningOrg));
            } else {
                // The message names the organization and the slot start as a Date.
                throw new FieldPutDataException(MessageFormat.format(
                        Cost.resources.getString("Organization_0_did_not"),
                        new Object[] { fsd.getValue(), new Date(slot.getStart()) }));
            }
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            if (slot == null) {
                // Without a slot, the owner at the sandbox's edit date is shown.
                slot = new Slot(((Sandbox) sandbox).getEditDate(), Long.MAX_VALUE);
            }

            Organization org = ((Cost) item).organizationAt(slot.getStart());

            return org == null ? new FieldStringData(sandbox, "") : new FieldHierarchyStringData(sandbox, org);
        }

        @Override
        public GridCellEditor getEditor(final FieldCellEditorContainer builder) {
            final SpecialTextFieldGridTextEditor textEditor = new SpecialTextFieldGridTextEditor(builder.getSandbox(),
                    formatSlot(builder.getFieldDataProvider(), null));
            // The text cannot be typed; the history is changed only through the dialog.
            textEditor.getTextField().setEditable(false);

            if (builder.getFieldDataProvider() == null) {
                return new NullFDPGridCellTextEditor();
            }

            final GridCellWithButtonEditor graveyard = new GridCellWithButtonEditor(textEditor, false);
            graveyard.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    FieldDataProvider item = builder.getFieldDataProvider();

                    ExtListIterator it = ((Cost) item).orgSlots().listIterator();
                    FieldOrgSlotEditDialog dlg = new FieldOrgSlotEditDialog(builder.getSandbox(), it,
                            OrgHistoryField.this.getFormat());
                    dlg.setEnabled(graveyard.isCellEnabled());
                    dlg.show();

                    // After a confirmed dialog, the text shows the new current owner;
                    // setEditing(false) leaves the cell clean, unlike the rate dialogs.
                    if (dlg.getFieldData()) {
                        Organization newOrg = ((Cost) item).getOrganization();
                        textEditor.setValue3((Object) newOrg.getFullPath());
                        textEditor.setText(newOrg.getName());

                        builder.setEditing(false);
                    }

                    // Force the cell to re-render itself.
                    builder.refresh();
                }
            });
            graveyard.setAlwaysShowButton(true);
            return graveyard;
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer builder) {
            FieldDataProvider item = builder.getFieldDataProvider();
            FieldGridSpecialTextRenderer gtr = new FieldGridSpecialTextRenderer();

            // Without an item there is no history to edit, so no button is shown.
            if (item == null) {
                // Return the text renderer directly with no button
                return gtr;
            }

            GridCellWithButtonRenderer litter = new GridCellWithButtonRenderer(gtr, 1);

            if (((Cost) item).getOrganization() != null) {
                gtr.setText(((Cost) item).getOrganization().getName());
            }

            String tipText = getToolTip(item, null);
            litter.setToolTipText(tipText);

            return litter;
        }

        @Override
        public boolean hasActionButton() {
            return true;
        }

        @Override
        public String formatSlot(FieldDataProvider item, Slot slot) {
            if (item != null && ((Cost) item).getOrganization() != null) {
                return ((Cost) item).getOrganization().getFullPath();
            } else {
                return null;
            }
        }

        @Override
        public Object sortKey(Cost res) {
            return res.getOrganization();
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            return res1.getOrganization().compareWith(res2.getOrganization(), Util.getSandbox().getOrganizationTree().getSortField(Util.getSandbox()), true);
        }

        @Override
        public String maskLabel(FieldDataProvider item, int sl, int fl) {
            Organization org = ((Cost) item).getOrganization();

            // The hierarchy name of the current owner, cut with sl and fl.
            return org.getHierarchyName(sl, fl);
        }

        @Override
        public int getLevel(FieldDataProvider item) {
            Organization org = ((Cost) item).getOrganization();
            if (org != null) {
                return org.getHierarchyDepth();
            }

            return 0;
        }
    }

    /**
     * Unit group of the cost item.
     */
    protected static class UnitGroupField extends CostField implements FieldGridCellEditorProvider,
            FieldGridCellRendererProvider, ValueListProvider {
        public static final long serialVersionUID = -8832395753085811384L;

        private Sandbox sandbox;

        public UnitGroupField() {
        }

        public UnitGroupField(Sandbox sandbox) {
            // Field ID 6; the group travels as its name.
            super(11, 6, 1, Cost.resources, "Unit_Group", Cost.UNIT_GROUP, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
            this.sandbox = sandbox;

            setLabel("fldCostItem.UnitGroup");
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            String groupName = ((FieldStringData) data).getValue();

            // Group names are matched with Util.namesEqual; a changed group resets both units and
            // refreshes user fields.
            if (!((Cost) item).setUnitGroupByName(groupName)) {
                throw new FieldPutDataException(Cost.resources.getString("Invalid_cost_unit_group"));
            }
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            // The group's name is shown as plain text.
            return new FieldStringData(sandbox, ((Cost) item).getUnitGroup().getName());
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer builder) {
            return new GridCellComboBoxRenderer(new FieldGridTextRenderer());
        }

        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer builder) {
            // Lists every unit group of the current sandbox; the vector is sized from the builder
            // sandbox's c_() list.
            ExtIterator iter = Util.getSandbox().getUnitGroupIterator();
            Vector v = new Vector(builder.getSandbox().c_().size());

            for (iter.goToFirst(); iter.hasNext();) {
                UnitGroup unitGroup = (UnitGroup) iter.next();
                v.addElement(unitGroup.getName());
            }
            return new GridCellComboBoxEditor(new DefaultComboBoxModel(v));
        }

        /**
         * List of unit groups that can be selected.
         */
        @Override
        public List getValueList() {
            if (Util.getSandbox() != null) {
                // The choices come from the sandbox's c_() list.
                return Util.getSandbox().c_();
            }

            return null;
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                // A null item counts as writable; otherwise the owner's b_() decides.
                result = item == null || ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public Object sortKey(Cost res) {
            return res.getUnitGroup();
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // Compares group names as strings.
            return Util.compareStrings(res1.getUnitGroup().getName(), res2.getUnitGroup().getName());
        }
    }

    /**
     * Display unit of the cost item.
     */
    protected static class DisplayUnitField extends CostField implements FieldGridCellEditorProvider,
            FieldGridCellRendererProvider {
        public static final long serialVersionUID = -8832395753085811384L;

        private Sandbox sandbox;

        public DisplayUnitField() {
        }

        public DisplayUnitField(Sandbox sandbox) {
            // Field ID 20; the unit travels as its label.
            super(11, 20, 1, Cost.resources, "Display_Unit", Cost.DISPLAY_UNIT, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
            this.sandbox = sandbox;

            setLabel("fldCostItem.DisplayUnit");
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            String unitName = ((FieldStringData) data).getValue();

            // After a successful change, the user fields of type 8 get the new unit through
            // UserField.applyUnit.
            if (((Cost) item).setDisplayUnitByName(unitName)) {
                // Update the user fields that reference the display unit.
                Unit du = ((Cost) item).getUnit();
                UserField.applyUnit(((Sandbox) sandbox).getSampleCost().getFieldsOfType(8), item, du);
            } else {
                throw new FieldPutDataException(Cost.resources.getString("Invalid_display_unit"));
            }
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            // Shows the display unit's label.
            return new FieldStringData(sandbox, ((Cost) item).getUnit().getLabel());
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer builder) {
            return new GridCellComboBoxRenderer(new FieldGridTextRenderer());
        }

        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer builder) {
            FieldDataProvider item = builder.getFieldDataProvider();
            // Without an item, the units of a new GenericUnitGroup are offered.
            UnitGroup gUnitGroup = item == null ? new GenericUnitGroup() : ((Cost) item).getUnitGroup();
            Vector v = null;
            if (gUnitGroup != null) {
                ExtIterator iter = gUnitGroup.unitIterator();
                v = new Vector(gUnitGroup.getUnitList().size());
                for (iter.goToFirst(); iter.hasNext();) {
                    Unit u = (Unit) iter.next();
                    v.addElement(u.getLabel());
                }
            }
            return new GridCellComboBoxEditor(new DefaultComboBoxModel(v));
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                // A null item counts as writable; otherwise the owner's b_() decides.
                result = item == null || ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public Object sortKey(Cost res) {
            return res.getUnit();
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // Compares display unit labels as strings.
            return Util.compareStrings(res1.getUnit().getLabel(), res2.getUnit().getLabel());
        }
    }

    /**
     * Round unit of the cost item.
     */
    protected static class RoundToField extends CostField implements FieldGridCellEditorProvider,
            FieldGridCellRendererProvider {
        public static final long serialVersionUID = -8832395753085811384L;

        private Sandbox sandbox;

        public RoundToField() {
        }

        public RoundToField(Sandbox sandbox) {
            // Field ID 7; the round unit travels as its label.
            super(11, 7, 1, Cost.resources, "Round_up_to", Cost.ROUND_TO, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
            this.sandbox = sandbox;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            String unitName = ((FieldStringData) data).getValue();

            // Labels must match a unit of the current group exactly.
            if (!((Cost) item).setRoundUnitByName(unitName)) {
                throw new FieldPutDataException(Cost.resources.getString("Invalid_round_up_value"));
            }
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            return new FieldStringData(sandbox, ((Cost) item).roundUnit().getLabel());
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer builder) {
            return new GridCellComboBoxRenderer(new FieldGridTextRenderer());
        }

        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer builder) {
            Vector v;
            FieldDataProvider fdp = builder.getFieldDataProvider();

            // Without an item or group, only GenericUnitGroup.eachUnit is offered.
            if (fdp == null || ((Cost) fdp).getUnitGroup() == null) {
                v = new Vector(1);
                v.addElement(GenericUnitGroup.eachUnit.getLabel());
            } else {
                UnitGroup curUnitGroup = ((Cost) fdp).getUnitGroup();
                ExtIterator iter = curUnitGroup.unitIterator();
                v = new Vector(curUnitGroup.getUnitList().size());
                for (iter.goToFirst(); iter.hasNext();) {
                    Unit u = (Unit) iter.next();
                    v.addElement(u.getLabel());
                }
            }
            return new GridCellComboBoxEditor(new DefaultComboBoxModel(v));
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                // A null item counts as writable; otherwise the owner's b_() decides.
                result = item == null || ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public Object sortKey(Cost res) {
            return res.roundUnit();
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // Compares round unit labels as strings.
            return Util.compareStrings(res1.roundUnit().getLabel(), res2.roundUnit().getLabel());
        }
    }

    /**
     * Work schedule (calendar) of the cost item.
     */
    protected static class WorkScheduleField extends CostField implements FieldGridCellEditorProvider,
            FieldGridCellRendererProvider, DataComparingField, ValueListProvider {
        public static final long serialVersionUID = -2214002857923754406L;

        private Sandbox sandbox;

        public WorkScheduleField() {
        }

        public WorkScheduleField(Sandbox sandbox) {
            // Field ID 11 with work schedule data as the template.
            super(11, 11, 1, Cost.resources, "Work_Schedule", Cost.WORK_SCHEDULE, new FieldWorkScheduleData(sandbox),
                    FieldDataOperator.getParentOperator());
            this.sandbox = sandbox;

            setLabel("fldCostItem.Calendar");
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                // A null item is not writable; a real item needs b_() true on its owner.
                result = item != null && ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            WorkSchedule incomingWS = ((FieldWorkScheduleData) data).getSchedule();
            Cost thisRes = (Cost) item;

            if (incomingWS != null) {
                // Clears the override schedule when applying a different base schedule, after the
                // undo state is recorded, and does nothing when the schedule is the same.
                if (!incomingWS.isSameAs(thisRes.getMergeWorkSchedule().getBaseSchedule())) {
                    thisRes.applyWorkSchedule(incomingWS);
                    // Runs after applyWorkSchedule has recorded undo, so the cleared overrides are
                    // also in the snapshot's clone.
                    thisRes.getMergeWorkSchedule().getOverrideSchedule().clear();
                }
            } else {
                // A value without a schedule is rejected.
                throw new FieldPutDataException(Cost.resources.getString("Invalid_calendar"));
            }
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            Cost res = (Cost) item;

            // Shows the merged schedule, including overrides.
            return new FieldWorkScheduleData(sandbox, res.getWorkSchedule());
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer builder) {
            if (builder.getFieldDataProvider() == null) {
                return new GridCellComboBoxRenderer();
            }

            return new GridCellWithButtonRenderer(new GridCellComboBoxRenderer(), 1);
        }

        @Override
        public GridCellEditor getEditor(final FieldCellEditorContainer builder) {
            Vector calVector = new Vector(10);

            // The combo lists every work schedule of the sandbox by name.
            ExtIterator iter = builder.getSandbox().getWorkSchedules().extIterator();

            for (iter.goToFirst(); iter.hasNext(); iter.next()) {
                calVector.addElement(((WorkSchedule) iter.current()).getName());
            }

            final GridCellComboBoxEditor calGraveyard = new GridCellComboBoxEditor(new DefaultComboBoxModel(calVector));

            // Without an item, the plain combo is returned without a button.
            if (builder.getFieldDataProvider() == null) {
                calGraveyard.setUndecorated(true);
                return calGraveyard;
            }

            final GridCellWithButtonEditor graveyard = new GridCellWithButtonEditor(calGraveyard, false);

            graveyard.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // canceled is never set, so the dialog's isConfirmed() alone decides between keeping and
                    // undoing the edit.
                    boolean canceled = false;
                    Cost ci = (Cost) builder.getFieldDataProvider();

                    builder.getSandbox().getEditHistory().beginEdit("Edit_Calendar", 17);
                    // Records undo before the dialog, because the dialog edits the item's
                    // MergeWorkSchedule in place.
                    ci.recordUndo();

                    WorkScheduleEditDialog dlg = new WorkScheduleEditDialog(builder.getSandbox(), ci.getMergeWorkSchedule(),
                            !graveyard.isCellEnabled());

                    dlg.show();
                    // An unconfirmed dialog undoes the step, which restores the cloned schedule.
                    if (!dlg.isConfirmed() && !canceled) {
                        ExtUndoManager.getInstance().undoUndo();
                    } else {
                        // User has selected a schedule; true marks the cell dirty, so the row's edit is part of the
                        // dialog's undo step.
                        builder.setEditing(true);
                    }

                    // Force the cell to re-render itself.
                    builder.refresh();

                    // Closes the step opened by beginEdit.
                    ExtUndoManager.getInstance().endUndo();
                }
            });
            graveyard.setAlwaysShowButton(true);
            return graveyard;
        }

        /**
         * List of work schedules that can be selected.
         */
        @Override
        public List getValueList() {
            if (Util.getSandbox() != null) {
                // The choices are the sandbox's work schedules.
                return Util.getSandbox().getWorkSchedules();
            }

            return null;
        }

        @Override
        public Object sortKey(Cost res) {
            return res.getWorkSchedule();
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // Compares merged schedule names as strings.
            return Util.compareStrings(res1.getWorkSchedule().getName(), res2.getWorkSchedule().getName());
        }

        @Override
        public boolean compareData(FieldDataProvider data1, FieldDataProvider data2) {
            Cost mw1 = (Cost) data1;
            Cost mw2 = (Cost) data2;

            // Only base schedules are compared; override differences do not count here.
            return mw1.getMergeWorkSchedule().getBaseSchedule().isSameAs(mw2.getMergeWorkSchedule().getBaseSchedule());
        }
    }

    /**
     * Whether the draft differs from the published version.
     */
    protected static class UnpublishedDiffsField extends CostField {
        public static final long serialVersionUID = 3293693861741332306L;

        public UnpublishedDiffsField() {
        }

        public UnpublishedDiffsField(Sandbox sandbox) {
            // Field ID 22; shows Yes or No.
            super(11, 22, 1, Cost.resources, "Unpublished_Diff", Cost.UNPUBLISHED_DIFF, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());

            setOptionOne(true);
            setLabel("fldCostItem.UnpublishedDifferences");
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            // Runs the full draft-to-published comparison on each read.
            return ((Cost) item).hasUnpublishedDiffs()
                    ? new FieldStringData(sandbox, Cost.resources.getString("Yes"))
                    : new FieldStringData(sandbox, Cost.resources.getString("No"));
        }

        @Override
        public Object sortKey(Cost res) {
            return res;
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // Items with differences sort first. Each call runs the full comparison, up to four
            // times per pair.
            if ((res1.hasUnpublishedDiffs()) && !(res2.hasUnpublishedDiffs())) {
                return -1;
            }

            if (!(res1.hasUnpublishedDiffs()) && (res2.hasUnpublishedDiffs())) {
                return 1;
            }

            return 0;
        }
    }

    /**
     * Whether the cost item can be written: never for published items, otherwise per organization permission.
     */
    protected static class WritableField extends CostField {
        public static final long serialVersionUID = -5701436661608743669L;

        public WritableField() {
        }

        public WritableField(Sandbox sandbox) {
            // Field ID 8; shows Yes or No.
            super(11, 8, 1, Cost.resources, "Writable", Cost.WRITABLE, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());

            setOptionOne(true);
            setLabel("fldCostItem.Writable");
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            String tmpStr = "";

            // A published item is never writable; a draft follows isEditable().
            tmpStr = ((Cost) item).isPublished() ? Cost.resources.getString("No")
                    : (((Cost) item).isEditable() ? Cost.resources.getString("Yes")
                            : Cost.resources.getString("No"));

            return new FieldStringData(sandbox, tmpStr);
        }

        @Override
        public Object sortKey(Cost res) {
            return res;
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // Orders by isEditable alone, with editable items after non-editable ones.
            if ((res1.isEditable()) && (res2.isEditable()) || (!res1.isEditable()) && (!res2.isEditable())) {
                return 0;
            }

            if (res1.isEditable()) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Should Level Field.
     */
    protected static class ShouldLevelField extends CostField {
        public static final long serialVersionUID = 803580892515466008L;

        public ShouldLevelField() {
        }

        public ShouldLevelField(Sandbox sandbox) {
            // Field ID 25 with boolean data as the template.
            super(11, 25, 1, Cost.resources, "Should_Level", Cost.SHOULD_LEVEL, new FieldBooleanData(sandbox),
                    FieldDataOperator.getParentOperator());

            setLabel("fldCostItem.ShouldLevel");
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider item, Slot slot, FieldContext fieldContext) {
            boolean result = super.isWritable(sandbox, item, slot, fieldContext);

            if (result) {
                // A null item is not writable; a real item needs b_() true on its owner.
                result = item != null && ((Cost) item).getOrganization().b_();
            }

            return result;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider item, FieldData data, Slot slot, FieldContext context)
                throws FieldPutDataException {
            FieldBooleanData fbd = ((FieldBooleanData) data);
            ((Cost) item).setShouldLevel(fbd.getValue());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider item, Slot slot) {
            Cost cost = (Cost) item;
            // Shows isLevelable(), which is shouldLevel.
            return new FieldBooleanData(sandbox, cost.isLevelable());
        }

        @Override
        public Object sortKey(Cost res) {
            return res;
        }

        @Override
        public int compareValues(Cost res1, Cost res2) {
            // Items not marked for levelling sort first.
            if (!res1.isLevelable()) {
                return (res2.isLevelable()) ? -1 : 0;
            }

            return (res2.isLevelable()) ? 0 : 1;
        }
    }

    /**
     * Cost item assignments associated with this cost item.
     */
    protected static class CostItemAssignmentReferenceField extends ReferenceField {
        public static final long serialVersionUID = -2432302041973138852L;

        public CostItemAssignmentReferenceField() {
        }

        public CostItemAssignmentReferenceField(Sandbox sandbox) {
            // Field ID 27 with properties 16, built with the constructor that takes no XML tag; it
            // exports as "[CostAsgn]".
            super(11, 27, 16, Cost.resources, "CostItemAssignment", new FieldReferenceData(sandbox),
                    FieldDataOperator.getParentOperator());
        }

        @Override
        public boolean isLoop() {
            // A loop, so the reference yields many assignments rather than one object.
            return true;
        }

        @Override
        public String getExportName(boolean forXML) {
            return "[CostAsgn]";
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (fdp instanceof Cost) {
                // Loads every assignment of this cost item through ProjectHash.
                return ProjectHash.loadAllAssignments((Sandbox) sandbox, (Cost) fdp);
            }
            return null;
        }

        /**
         * Iterator over all cost item assignments.
         */
        @Override
        public ExtIterator getReferenceCandidates(FieldSandbox sandbox) {
            if (sandbox instanceof Sandbox) {
                // Candidates are the non-labor assignments of the tasks in all projects of the
                // sandbox.
                return new NonLaborAssignmentIterator(new TaskIterator(((Sandbox) sandbox).getProjects(), null));
            }

            return null;
        }
    }

    /**
     * Cost item assignments associated with this object in a particular report.
     */
    protected static class ReportSpecificCostItemAssignmentReferenceField extends ReferenceField {
        public static final long serialVersionUID = 2716470438625193561L;

        public ReportSpecificCostItemAssignmentReferenceField() {
            // Set in both constructors, so instances built without arguments also carry option
            // twenty.
            setOptionTwenty(true);
        }

        public ReportSpecificCostItemAssignmentReferenceField(Sandbox sandbox) {
            // Field ID 28; exported as "[RptCostAsgn]".
            super(11, 28, 16, Cost.resources, "RptCostItemAssignment", new FieldReferenceData(sandbox),
                    FieldDataOperator.getParentOperator());

            setOptionTwenty(true);
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public String getExportName(boolean forXML) {
            return "[RptCostAsgn]";
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (fdp != null) {
                // Checks only for null, then casts, so any non-null provider must be a Cost.
                return ProjectHash.loadAllAssignments((Sandbox) sandbox, (Cost) fdp);
            }

            return null;
        }

        /**
         * Iterator over all cost item assignments.
         */
        @Override
        public ExtIterator getReferenceCandidates(FieldSandbox sandbox) {
            if (sandbox instanceof Sandbox) {
                // Candidates are the non-labor assignments of the tasks in all projects of the
                // sandbox, the same set the other assignment field uses.
                return new NonLaborAssignmentIterator(new TaskIterator(((Sandbox) sandbox).getProjects(), null));
            }

            return null;
        }
    }
}
