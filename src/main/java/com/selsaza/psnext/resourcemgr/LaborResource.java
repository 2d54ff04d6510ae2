/*
 * Represents a labor resource as one object over three persistent records, a Person, a
 * PersonalResData and a BaseLaborResource, and keeps their ID, database state, lock and session ID
 * in step. Most getters read from these records, and most setters first take an undo snapshot
 * through recordNameForUndo, recordFieldsForUndo or recordOrganizationForUndo. Field edits then
 * call markUpdated so the resource is saved. A published copy (version 0) and a working copy
 * (version 1) are linked through otherMe. Load, cost and allocation figures add up the assignments
 * that countedAssignments keeps, one version per project, and compare them with the available
 * effort that the base resource computes. The nested field classes expose these values to the
 * field engine under provider id 6: each field fetches a value for a slot and stores edits back
 * through the same setters.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.DatedDoubleSlotList;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldCostRateData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.HierarchyMaskingField;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.JobClassificationProvider;
import com.selsaza.psnext.fieldengine.OrganizationProvider;
import com.selsaza.psnext.fieldengine.PermanentFieldDataProvider;
import com.selsaza.psnext.fieldengine.ResourceProvider;
import com.selsaza.psnext.fieldengine.SkillsProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.GatherIteratorProvider;
import com.selsaza.psnext.projectplanner.LaborAssignmentIterator;
import com.selsaza.psnext.projectplanner.TaskIterator;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoObjectEdit;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HCSlot;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MergeWorkSchedule;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.CategoryTreeBrowseDialog;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridSpecialTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.mywork.CalendarInputs;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ResInTask;
import com.selsaza.psnext.projectplanner.ResourceProfile;
import com.selsaza.psnext.projectplanner.UsedInTask;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.SlotLinkedList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.CollationKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;

/**
 * A labor resource: a person (its {@link Person} record) with its resource record
 * ({@link BaseLaborResource}: rates, job classification, skills, status) and its personal data
 * ({@link PersonalResData}: work schedules). A resource exists in a published and a working
 * copy, each knowing the other ({@link #getOtherMe()}). Provides the resource fields (provider
 * id 6, see {@link SampleResource}).
 */
public class LaborResource extends PersistentObject
    implements Resource, PermanentFieldDataProvider, OrganizationProvider, JobClassificationProvider,
        SkillsProvider, ResourceProvider, Locker, Externalizable, Comparable,
        DelayedSaveProvider,
        IconProvider {

    public static final long serialVersionUID = 1L;

    /**
     * The field labels and the error messages thrown by the storeData methods below are read from
     * this bundle.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("resourcemgr.LaborResource");

    /** the field data provider id of labor resources */
    public static final int FDP_ID = 6;

    /** resource statuses, as kept in the base resource (see BaseLaborResource.restoreReferences) */
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_INACTIVE = 2;
    public static final int STATUS_TEMPORARY = 3;

    /**
     * Kept equal to the person's ID. The constructors, copyFrom and processColumns take it from
     * the person, and setInternalId pushes a new value into all three records.
     */
    protected long internalId;
    /**
     * Not written by writeExternal, so a resource read from a stream has no sandbox until
     * setSandbox, setUtil or validate gives it one.
     */
    protected transient Sandbox sandbox;
    protected Person person;
    protected PersonalResData personalResData;
    protected BaseLaborResource baseResource;
    /**
     * The link to the other copy is not written to the stream. The copy constructor sets it in
     * both directions.
     */
    protected transient OrganizedPO otherMe;
    protected Organization organization;
    protected Rights rights;
    protected int loadState;
    protected int state;
    protected int publishState;
    /**
     * Together with the version, decides isEditable: only a writable working copy can be edited.
     */
    protected boolean writable = true;
    protected boolean levelSelected;
    /**
     * Holds the resource's project hash when no sandbox finder supplies one; see getHash.
     */
    protected transient ProjectHash projectHash = new ProjectHash();

    public LaborResource() {
        // Chains to the sandbox constructor with null, so all three records exist but no work
        // schedule is applied. readExternal replaces the records of an instance made this way.
        this((Sandbox) null);
    }

    /** A new resource, active (a read one takes the status it was saved with). */
    public LaborResource(Sandbox sandbox) {
        // All three records are created before setStatus, because when an undo sequence is open,
        // recordFieldsForUndo reads the person, the personal data and the base resource.
        this.sandbox = sandbox;
        setPerson(new Person());
        setPersonalResData(new PersonalResData());
        setBaseResource(new BaseLaborResource(this));
        setStatus(STATUS_ACTIVE);
        // a new resource is on the sandbox's default work schedule
        if (sandbox != null) {
            getPersonalResData().applyWorkSchedules(sandbox.getWorkSchedules());
        }
    }

    /** A resource of the given person, in the sandbox's default organization. */
    public LaborResource(Sandbox sandbox, Person person) {
        // Replaces the blank person made by this(sandbox). With a null person, the resource has no
        // person and internalId stays 0.
        this(sandbox);
        setPerson(person);
        if (person != null) {
            internalId = person.getInternalId();
            getBaseResource().setPersonId(person.getInternalId());
            getPersonalResData().setPersonId(person.getInternalId());
        }
    }

    /** A new resource with the given person ID in the organization with the given ID, available full time. */
    public LaborResource(Sandbox sandbox, long personId, long orgId) {
        // Gives the blank person and the other two records the same ID, so getPersonInternalId and
        // getInternalId agree.
        this(sandbox);
        internalId = personId;
        getPerson().setPersonId(personId);
        getPerson().setOrganizationId(orgId);
        getBaseResource().setPersonId(personId);
        getPersonalResData().setPersonId(personId);
        // The organization is looked up under the root and falls back to the root when the ID is
        // not found. setOrganization then writes the found organization's ID into the person,
        // replacing orgId. With no sandbox or no root, the organization field stays null.
        if (sandbox != null && sandbox.getRootOrganization() != null) {
            Organization org = (Organization) sandbox.getRootOrganization().findById(orgId, true);
            setOrganization(org != null ? org : sandbox.getRootOrganization());
        }
        // A single availability slot from 0 to Long.MAX_VALUE with the value 1.0, so any date
        // falls inside it.
        getBaseResource().getAvailableRates().addSlot(new DatedDoubleSlot(0L, Long.MAX_VALUE, 1.0));
        if (sandbox != null) {
            getPersonalResData().applyWorkSchedules(sandbox.getWorkSchedules());
        }
    }

    /**
     * A resource made for a user: its person, its personal data (may be null: then it is on the
     * sandbox's default work schedule) and job class: a new working copy (version 1), active,
     * available full time at no cost rate.
     */
    public LaborResource(Person person, PersonalResData prd, Sandbox sandbox, JobClassification jobClass) {
        // Does not chain to this(sandbox), so the person may be null. The base resource is built
        // with the sandbox as well as this resource.
        this.sandbox = sandbox;
        setPerson(person);
        setPersonalResData(prd != null ? prd : new PersonalResData());
        setBaseResource(new BaseLaborResource(sandbox, this));
        if (person != null) {
            internalId = person.getInternalId();
            getBaseResource().setPersonId(person.getInternalId());
            getPersonalResData().setPersonId(person.getInternalId());
        }
        if (jobClass != null) {
            getBaseResource().setJobClassification(jobClass);
        }
        getBaseResource().getAvailableRates().addSlot(new DatedDoubleSlot(0L, Long.MAX_VALUE, 1.0));
        // A new list replaces any cost rates, so the 0.0 slot from 0 to Long.MAX_VALUE is the only
        // cost rate.
        getBaseResource().setCostRates(new DatedDoubleSlotList());
        getBaseResource().getCostRates().addSlot(new DatedDoubleSlot(0L, Long.MAX_VALUE, 0.0));
        // Personal data that was passed in keeps its own schedules. Only a resource given no
        // personal data gets the sandbox's schedules.
        if (prd == null && sandbox != null) {
            getPersonalResData().applyWorkSchedules(sandbox.getWorkSchedules());
        }
        // Version 1 marks this as a working copy, so isPublished is false and isEditable follows
        // the writable flag.
        setVersion(1);
        setStatus(STATUS_ACTIVE);
        updateStatus();
    }

    /**
     * A new resource placed in the given organization, job classification and skill: on the
     * sandbox's default work schedule, available full time and at no cost rate from the start of
     * time on (its rates are read at any time).
     */
    public LaborResource(Organization org, JobClassification jobClass, Skill skill, Sandbox sandbox) {
        // setOrganization records the organization for undo and adds it to the person's
        // organization history.
        this(sandbox);
        setOrganization(org);
        if (jobClass != null) {
            getBaseResource().setJobClassification(jobClass);
        }
        if (skill != null) {
            getBaseResource().addSkill(skill);
        }
        getBaseResource().getAvailableRates().addSlot(new DatedDoubleSlot(0L, Long.MAX_VALUE, 1.0));
        getBaseResource().setCostRates(new DatedDoubleSlotList());
        getBaseResource().getCostRates().addSlot(new DatedDoubleSlot(0L, Long.MAX_VALUE, 0.0));
        if (sandbox != null) {
            getPersonalResData().applyWorkSchedules(sandbox.getWorkSchedules());
        }
    }

    /** As above, with the given resource type (status: 1 active, 2 inactive, 3 temporary). */
    public LaborResource(Organization org, JobClassification jobClass, Skill skill, Sandbox sandbox, int resourceType) {
        // updateStatus runs after setStatus so the person's and personal data's flags follow the
        // new status. For example, resourceType 2 (inactive) sets both flags to false.
        this(org, jobClass, skill, sandbox);
        setStatus(resourceType);
        updateStatus();
    }

    /** A resource with only its internal (person) ID, as a reference. */
    public LaborResource(long internalId) {
        // Creates a reference with no records. Getters then fall back to defaults: names are "",
        // getStatus is 0 and getVersion is 0, so isPublished is true and isEditable is false.
        this.internalId = internalId;
    }

    /**
     * The records are used as given, without copying. setBaseResource links blr back to this
     * resource. With a null person, internalId stays 0.
     */
    public LaborResource(Sandbox sandbox, Person person, PersonalResData prd, BaseLaborResource blr) {
        this.sandbox = sandbox;
        setPerson(person);
        setPersonalResData(prd);
        setBaseResource(blr);
        if (person != null) {
            internalId = person.getInternalId();
        }
    }

    /**
     * Makes the other copy of a resource (working from published, or the reverse): it shares the
     * person and personal data and gets its own copy of the base resource; a writable copy is
     * linked to the original as its other me.
     */
    public LaborResource(LaborResource other, boolean writable) {
        // The person and personal data are shared with the other copy, so a name or schedule edit
        // on one copy shows in both. Only the base resource is copied.
        this.sandbox = other.sandbox;
        this.internalId = other.internalId;
        this.person = other.person;
        this.personalResData = other.personalResData;
        this.organization = other.organization;
        this.rights = other.rights;
        this.state = other.state;
        this.publishState = other.publishState;
        this.loadState = other.loadState;
        this.writable = writable;
        BaseLaborResource blr = new BaseLaborResource();
        if (other.baseResource != null) {
            blr.copyFrom(other.baseResource);
        }
        // the counterpart of the published copy (version 0) is the working one (version 1), and back
        blr.setVersion(other.getVersion() == 0 ? 1 : 0);
        setBaseResource(blr);
        // A read-only copy stays unlinked. A writable copy is linked in both directions.
        if (writable) {
            setOtherMe(other);
            other.setOtherMe(this);
        }
    }

    public void copyFrom(LaborResource other) {
        // known by its person's ID: a copy read back by lockLaborResource carries no ID of its own
        internalId = other.getPersonInternalId();
        // The person and personal data are taken by reference. The person is set before
        // setOrganization so the organization goes into the new person's history.
        setPerson(other.getPerson());
        setPersonalResData(other.getPersonalResData());
        setOrganization(other.organization);
        // The base resource is copied into this resource's own record, which is created first if
        // there is none. A source without a base resource leaves this one's record unchanged.
        if (other.getBaseResource() != null) {
            if (getBaseResource() == null) {
                setBaseResource(new BaseLaborResource(this));
            }
            getBaseResource().copyFrom(other.getBaseResource());
        }
    }

    // ---- the parts of a resource

    @Override
    public Sandbox getSandbox() {
        return sandbox;
    }

    public void setSandbox(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    public Person getPerson() {
        return person;
    }

    /** The person record of the resource (same as {@link #getPerson()}). */
    public Person getPersonRecord() {
        return person;
    }

    /** The resource's person record, as the timesheet saves it (same as {@link #getPerson()}). */
    public Person getResourceRecord() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public PersonalResData getPersonalResData() {
        return personalResData;
    }

    public PersonalResData getPersonalData() {
        return personalResData;
    }

    public void setPersonalResData(PersonalResData prd) {
        this.personalResData = prd;
    }

    public void setPersonalData(PersonalResData prd) {
        this.personalResData = prd;
    }

    public BaseLaborResource getBaseResource() {
        return baseResource;
    }

    public void setBaseResource(BaseLaborResource blr) {
        this.baseResource = blr;
        // The back-link is set only when it differs, so passing an already linked record does not
        // call setLaborResource again.
        if (blr != null && blr.getLaborResource() != this) {
            blr.setLaborResource(this);
        }
    }

    // ---- identity

    @Override
    public long getInternalId() {
        return internalId;
    }

    /**
     * Gives a new resource the ID its first save takes (its person and records not saved yet: no
     * ID above 0); a saved resource, or one made for an existing person, keeps its person's ID.
     * The sandbox's list that holds the resource finds it under its new ID.
     */
    public void setInternalId(long id) {
        // A person that already has a positive ID keeps it. For example, with person ID 42,
        // setInternalId(17) changes nothing. With person ID 0 or -3, setInternalId(17) gives all
        // three records ID 17.
        if (person != null && person.getInternalId() > 0 && person.getInternalId() != id) {
            return;
        }
        long oldId = internalId;
        internalId = id;
        if (person != null) {
            person.setPersonId(id);
        }
        if (baseResource != null) {
            baseResource.setPersonId(id);
        }
        if (personalResData != null) {
            personalResData.setPersonId(id);
        }
        // Chooses the published or working list by version. replaceId runs only when that list
        // holds this very object under the old ID, so a copy outside the sandbox does not move
        // another entry.
        if (sandbox != null && oldId != id) {
            LaborResourceList list = isPublished() ? sandbox.getPublishedResources() : sandbox.getWorkingResources();
            if (list.getByInternalId(oldId) == this) {
                list.replaceId(oldId, this);
            }
        }
    }

    @Override
    public long getInternalID() {
        return getInternalId();
    }

    public long getPersonInternalId() {
        // A reference-only resource, with no person, answers with its own internalId.
        return person != null ? person.getInternalId() : internalId;
    }

    @Override
    public long getResourceId() {
        return getInternalId();
    }

    // ---- names

    public String getFirstName() {
        // Without a person, each name part is "" rather than null, so getSortName and initials can
        // join the parts.
        return person != null ? person.getFirstName() : "";
    }

    public String getMiddleName() {
        return person != null ? person.getMiddleName() : "";
    }

    public String getLastName() {
        return person != null ? person.getLastName() : "";
    }

    public void setFirstName(String name) {
        // The snapshot is taken before the person changes, so undo brings back the whole old name
        // and code.
        recordNameForUndo();
        person.setFirstName(getSandbox(), name);
    }

    public void setMiddleName(String name) {
        recordNameForUndo();
        person.setMiddleName(getSandbox(), name);
    }

    public void setLastName(String name) {
        recordNameForUndo();
        person.setLastName(getSandbox(), name);
    }

    /** The name shown for the resource: its person's display name. */
    public String getDisplayName() {
        // Gives "" when there is no person, no PersonName, or a null display name.
        if (person == null || person.getPersonName() == null) {
            return "";
        }
        String name = person.getPersonName().getDisplayName();
        return name != null ? name : "";
    }

    public String getName() {
        return getDisplayName();
    }

    public String getResourceName() {
        return getDisplayName();
    }

    public String getFullName() {
        return getDisplayName();
    }

    /** Sets the resource's name, split as first, middle and last name ("Last, First Middle" as shown, or "First Middle Last"). */
    public void setResourceName(String name) {
        // The input is trimmed and held in last. A comma splits it as "Last, First Middle"; for
        // example, "Doe, Jane Ann" gives last "Doe", first "Jane" and middle "Ann".
        String first = "";
        String middle = "";
        String last = name != null ? name.trim() : "";
        int comma = last.indexOf(',');
        int firstSpace = last.indexOf(' ');
        if (comma >= 0) {
            first = last.substring(comma + 1).trim();
            last = last.substring(0, comma).trim();
            int space = first.indexOf(' ');
            if (space > 0) {
                middle = first.substring(space + 1).trim();
                first = first.substring(0, space);
            }
        }
        else if (firstSpace > 0) {
            first = last.substring(0, firstSpace);
            last = last.substring(firstSpace + 1).trim();
            int lastSpace = last.lastIndexOf(' ');
            if (lastSpace > 0) {
                middle = last.substring(0, lastSpace).trim();
                last = last.substring(lastSpace + 1);
            }
        }
        recordNameForUndo();
        // The person's existing external ID (the code) is kept in the new PersonName.
        person.setPersonName(new PersonName(first, middle, last, person.getExternalId()));
    }

    /** records the person's name (with its ID, the resource's code), before it changes, in the open undo sequence */
    void recordNameForUndo() {
        // Nothing is recorded unless an undo manager is active and a sequence is open.
        ExtUndoManager um = ExtUndoManager.getActiveManager();
        if (um != null && um.isSequenceActive())
            um.addUndo(new UndoObjectEdit(new UndoObjectEdit.ObjectChanger() {
                // get copies the PersonName, so the snapshot does not share the object that later
                // edits replace.
                public Object get(int index) {
                    PersonName n = person.getPersonName();
                    return new PersonName(n.getFirst(), n.getMiddle(), n.getLast(), n.getID());
                }
                // set restores the saved name and marks the resource changed so the restored name
                // is saved too.
                public void set(int index, Object value) {
                    person.setPersonName((PersonName) value);
                    markUpdated(LaborResource.this);
                }
            }, "Resource name"));
    }

    /** The name by which resources are sorted: last name, then first and middle names. */
    public String getSortName() {
        // Example: last "Doe", first "Jane" and no middle name give "Doe, Jane " with a trailing
        // space.
        return getLastName() + ", " + getFirstName() + " " + getMiddleName();
    }

    /** The resource's code: the person's external ID. */
    @Override
    public String getCode() {
        // Unlike the names, the code is null, not "", when there is no person.
        return person != null ? person.getExternalId() : null;
    }

    public void setCode(String code) {
        recordNameForUndo();
        person.setExternalId(code);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public int compareTo(Object o) {
        // Lookups by name search with a CollationKey, so this branch compares the display name,
        // not the sort name.
        if (o instanceof CollationKey) {
            // the list's lookups by name search with the name's collation key
            return Util.getCollator().getCollationKey(getDisplayName()).compareTo((CollationKey) o);
        }
        // Any other kind of object compares as larger, so this resource sorts before it.
        if (!(o instanceof LaborResource)) {
            return -1;
        }
        return Util.compareNames(getSortName(), ((LaborResource) o).getSortName());
    }

    // ---- state

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPublishState() {
        return publishState;
    }

    public void setLoadState(int loadState) {
        this.loadState = loadState;
    }

    /** The resource status (active, inactive, temporary) kept in the base resource. */
    public int getStatus() {
        // Gives 0 when there is no base resource, which is none of the three status constants.
        return baseResource != null ? baseResource.getStatus() : 0;
    }

    public int getStatusCode() {
        return getStatus();
    }

    public void setStatus(int status) {
        // This only records undo and sets the status. The person and personal data flags change
        // only when updateStatus is called.
        recordFieldsForUndo();
        baseResource.setStatus(status);
    }

    /**
     * Brings the person's and personal data's flags in line with the resource status: both mark
     * a resource that is not inactive (as ResourceProcessor's save sets them).
     */
    public void updateStatus() {
        // For example, status 3 (temporary) sets both flags to true, and status 2 sets both to
        // false.
        if (person != null) {
            person.setTemporary(getStatusCode() != STATUS_INACTIVE);
        }
        if (personalResData != null) {
            personalResData.setNonInactive(getStatusCode() != STATUS_INACTIVE);
        }
    }

    /** The resource type: its status code (1 active, 2 inactive, 3 temporary). */
    public int getResourceType() {
        return getStatus();
    }

    /** The resource type as callers compare it (2 = inactive): the status code. */
    @Override
    public int getType() {
        return getStatus();
    }

    @Override
    public boolean isGeneric() {
        return false;
    }

    /** What a request or commitment writes for its resource: a reference by ID, relinked through getInSandbox. */
    @Override
    public Object getValue() {
        // The returned object carries only the ID; see DummyLaborResource.
        return getSerialForm();
    }

    @Override
    public boolean isDeleted() {
        return getDBstate() == DB_DELETE;
    }

    @Override
    public void setEnabled(boolean enabled) {
        baseResource.setEnabled(enabled);
    }

    public boolean isEnabled() {
        // A resource without a base resource counts as enabled.
        return baseResource == null || baseResource.isEnabled();
    }

    public Rights getRights() {
        return rights;
    }

    public void setRights(Rights rights) {
        this.rights = rights;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    @Override
    public boolean isEditable() {
        // For example, a writable working copy (version 1) is editable, while a published copy
        // never is, whatever its writable flag.
        return writable && !isPublished();
    }

    public boolean isLevelSelected() {
        return levelSelected;
    }

    public void setLevelSelected(boolean levelSelected) {
        // The undo snapshot includes levelSelected, so this flag is undone together with the other
        // resource fields.
        recordFieldsForUndo();
        this.levelSelected = levelSelected;
    }

    /** records the e-mail addresses, time rules, status, default rate, skills, work schedule and leveling choice, before one changes, in the open undo sequence */
    void recordFieldsForUndo() {
        // Only records while a sequence is open. The array order in get, indexes 0 to 10, must
        // match the order that set reads.
        ExtUndoManager um = ExtUndoManager.getActiveManager();
        if (um != null && um.isSequenceActive())
            um.addUndo(new UndoObjectEdit(new UndoObjectEdit.ObjectChanger() {
                public Object get(int index) {
                    // Both the schedule object and its base schedule are saved, because
                    // setWorkSchedule(WorkSchedule) changes the base of the existing
                    // MergeWorkSchedule in place. Restoring index 9 undoes that change.
                    MergeWorkSchedule schedule = personalResData.getWorkSchedule();
                    return new Object[] { person.getPrimaryEmail(), person.getSecondaryEmail(), person.getTertiaryEmail(),
                            person.getDefaultTimeId(), person.getTimeId(), baseResource.getStatus(), baseResource.getDefaultRate(),
                            baseResource.getSkills(), schedule, schedule != null ? schedule.getBaseSchedule() : null, levelSelected };
                }
                public void set(int index, Object value) {
                    Object[] v = (Object[]) value;
                    person.setPrimaryEmail((String) v[0]);
                    person.setSecondaryEmail((String) v[1]);
                    person.setTertiaryEmail((String) v[2]);
                    person.setDefaultTimeId((Long) v[3]);
                    person.setTimeId((Long) v[4]);
                    baseResource.setStatus((Integer) v[5]);
                    baseResource.setDefaultRate((Double) v[6]);
                    // The skills list is restored by reference. setSkills replaces the list, so
                    // the saved reference still holds the old skills.
                    baseResource.setSkills((LinkedNodeList) v[7]);
                    personalResData.setWorkSchedule((MergeWorkSchedule) v[8]);
                    if (v[8] != null)
                        ((MergeWorkSchedule) v[8]).setBaseSchedule((WorkSchedule) v[9]);
                    levelSelected = (Boolean) v[10];
                    markUpdated(LaborResource.this);
                }
            }, "Resource fields"));
    }

    // ---- published and working copies (OrganizedPO)

    @Override
    public OrganizedPO getOtherMe() {
        return otherMe;
    }

    @Override
    public void setOtherMe(OrganizedPO otherMe) {
        this.otherMe = otherMe;
    }

    @Override
    public int getVersion() {
        return baseResource != null ? baseResource.getVersion() : 0;
    }

    public void setVersion(int version) {
        baseResource.setVersion(version);
    }

    /** The published copy is version 0 of the base resource. */
    @Override
    public boolean isPublished() {
        // A reference-only resource with no base resource has version 0 and so counts as
        // published.
        return getVersion() == 0;
    }

    @Override
    public boolean isModified() {
        // The resource also counts as modified when its own state or its base resource's state is
        // neither DB_CURRENT nor 0. For example, a current resource whose base resource is
        // DB_UPDATE is modified.
        return super.isModified()
            || (getDBstate() != DB_CURRENT && getDBstate() != 0)
            || (baseResource != null && baseResource.getDBstate() != DB_CURRENT && baseResource.getDBstate() != 0);
    }

    /**
     * The resource's state is given to each of its records (person, personal data, base
     * resource), which are saved by their own states; a new record stays new when the resource is
     * marked changed. A caller may set one record apart after.
     */
    @Override
    public void setDBstate(int newState) {
        // For example, setDBstate(DB_UPDATE) on a resource whose base resource is DB_CREATE sets
        // the person and personal data to DB_UPDATE and leaves the base resource as DB_CREATE.
        super.setDBstate(newState);
        PersistentObject[] records = { person, personalResData, baseResource };
        for (PersistentObject record : records) {
            if (record != null && !(newState == DB_UPDATE && record.getDBstate() == DB_CREATE)) {
                record.setDBstate(newState);
            }
        }
    }

    @Override
    public void setDBstate(int newState, boolean alertOthers) {
        setDBstate(newState);
        if (alertOthers && baseResource != null
                && !(newState == DB_UPDATE && baseResource.getDBstate() == DB_CREATE)) {
            baseResource.setDBstate(newState);
        }
    }

    @Override
    public long getInternalLock() {
        // The lock is read from the base resource only, and is 0 without one. setInternalLock
        // writes the same value to all three records.
        return baseResource != null ? baseResource.getInternalLock() : 0;
    }

    /** the resource is locked on each of its records (person, personal data, base resource) */
    @Override
    public void setInternalLock(long lockID) {
        PersistentObject[] records = { person, personalResData, baseResource };
        for (PersistentObject record : records) {
            if (record != null) {
                record.setInternalLock(lockID);
            }
        }
    }

    @Override
    public void setSessionID(long sessionID) {
        // The session ID goes to the resource and to each record that exists.
        super.setSessionID(sessionID);
        PersistentObject[] records = { person, personalResData, baseResource };
        for (PersistentObject record : records) {
            if (record != null) {
                record.setSessionID(sessionID);
            }
        }
    }

    @Override
    public void prepareForSerialization() {
        // Called from writeExternal for a resource that is in a sandbox, before the base resource
        // is written.
        if (baseResource != null) {
            baseResource.prepareForSave();
        }
    }

    @Override
    public void saveMe(boolean saveOnlyMe) throws Throwable {
        // The save goes through ResourceProcessor with retry, passing false as its flag.
        ResourceProcessor.saveLaborResourceWithRetry(this, false);
    }

    @Override
    public void removeMe(Sandbox deployData) throws Throwable {
        // The purge takes a list of person IDs; here it holds only this resource's ID.
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(getPersonInternalId()));
        ResourceProcessor.purgeLaborResources(Client.getDBInterface(), Client.getSessionData(), ids);
    }

    /** Reads the resource again from the server (locking it) and takes over its data. */
    @Override
    public OrganizedPO reloadMe(Sandbox deployData) throws Throwable {
        // The server locks the resource and returns its current data, found by person ID.
        LaborResource fresh = ResourceProcessor.lockLaborResource(Client.getDBInterface(), Client.getSessionData(),
                getPersonInternalId(), deployData);
        // Data is taken over only from a different object. DB_CURRENT then clears any pending
        // save. When nothing is returned, this resource is left as it was, and it is returned in
        // every case.
        if (fresh != null && fresh != this) {
            copyFrom(fresh);
            setDBstate(DB_CURRENT);
        }
        return this;
    }

    /**
     * Locks the resource on the server: 0 when locked, 4096 when it was locked but the server
     * holds a newer version than this one.
     */
    @Override
    public long lock() throws LockException {
        // A resource that is already locked by this user, or that is new and not yet in the
        // database, needs no server call.
        if (isLockedByCurrentUser() || getDBstate() == DB_CREATE) {
            return 0;
        }
        try {
            LaborResource fresh = ResourceProcessor.lockLaborResourceForResource(Client.getDBInterface(),
                    Client.getSessionData(), this);
            if (fresh == null) {
                throw new LockException(this);
            }
            // When the generations differ, 4096 is returned before any lock ID is copied, so this
            // resource's lock fields are left unchanged.
            if (fresh.getBaseResource() != null && baseResource != null
                    && fresh.getBaseResource().getGenerationNum() != baseResource.getGenerationNum()) {
                return 4096L;
            }
            // On success, the server's lock ID goes to all three records.
            setInternalLock(fresh.getInternalLock());
            return 0;
        } catch (ExtException ex) {
            throw new LockException(this);
        }
    }

    @Override
    public void onNewVersion(boolean userMode) {
        // Without a sandbox nothing happens. Reload errors are reported and not thrown to the
        // caller.
        if (sandbox != null) {
            try {
                reloadMe(sandbox);
            } catch (Throwable th) {
                ErrorProcessing.report(th);
            }
        }
    }

    // ---- organization, job classification, skills

    @Override
    public Organization getOrganization() {
        // When the resource has no organization of its own, the person's organization is used.
        if (organization == null && person != null) {
            return person.getOrganization();
        }
        return organization;
    }

    /** Files the resource under the organization: its person's current organization (saved by its ID). */
    public void setOrganization(Organization org) {
        // The undo snapshot is taken first. A null organization clears the field and leaves the
        // person as it was.
        recordOrganizationForUndo();
        organization = org;
        if (person != null && org != null) {
            person.addOrganization(org);
            person.setOrganizationId(org.getInternalId());
        }
    }

    /**
     * records the organization, its person's organization ID and the organization of its last slot
     * (which Person.addOrganizationSlot replaces in place while an unsaved move is moved again),
     * before they change, in the open undo sequence; a slot added is undone by the slot list
     */
    void recordOrganizationForUndo() {
        ExtUndoManager um = ExtUndoManager.getActiveManager();
        if (um != null && um.isSequenceActive()) {
            // The last slot is fixed when the undo is recorded, so undo restores the category of
            // that slot even if slots are added later.
            final HCSlot last = person != null ? (HCSlot) person.getSlots().last() : null;
            um.addUndo(new UndoObjectEdit(new UndoObjectEdit.ObjectChanger() {
                public Object get(int index) {
                    return new Object[] { organization, person != null ? person.getOrganizationId() : 0L,
                            last != null ? last.getCategory() : null };
                }
                public void set(int index, Object value) {
                    Object[] v = (Object[]) value;
                    organization = (Organization) v[0];
                    if (person != null) {
                        person.setOrganizationId((Long) v[1]);
                    }
                    if (last != null) {
                        last.setCategory((BasicHierarchicalCategory) v[2]);
                    }
                    markUpdated(LaborResource.this);
                }
            }, "Resource organization"));
        }
    }

    /** The organization history of the resource (its person's organization slots). */
    public SlotLinkedList a_() {
        return person != null ? person.getSlots() : null;
    }

    @Override
    public JobClassification getJobClassification() {
        return baseResource != null ? baseResource.getJobClassification() : null;
    }

    public void setJobClassification(JobClassification cls) {
        baseResource.setJobClassification(cls);
    }

    @Override
    public LinkedNodeList getSkills() {
        // Without a base resource this is a new empty list that is not stored anywhere.
        return baseResource != null ? baseResource.getSkills() : new LinkedNodeList();
    }

    public void setSkills(LinkedNodeList skills) {
        recordFieldsForUndo();
        baseResource.setSkills(skills);
    }

    public LinkedNodeList getSkillList() {
        return getSkills();
    }

    /** The skills the resource has, with the skills below them in the skill tree. */
    public LinkedNodeList getEffectiveSkills() {
        // Each skill's descendants are added in the order first met. contains keeps a skill under
        // two owned skills from appearing twice.
        LinkedNodeList result = new LinkedNodeList();
        for (Object o : getSkills()) {
            Skill skill = (Skill) o;
            for (ExtIterator it = skill.descendants(); it.hasNext(); ) {
                Object s = it.next();
                if (!result.contains(s)) {
                    result.addLast2(s);
                }
            }
        }
        return result;
    }

    public ExtIterator skillIterator() {
        return baseResource.getSkillIterator();
    }

    /** True when the resource is within the organization and has the job class and skill given. */
    public boolean matches(Organization org, JobClassification jobClass, Skill skill) {
        // A null criterion matches anything. For a non-null organization or job class, the
        // resource's own one must lie at or below it.
        if (org != null && (getOrganization() == null || !getOrganization().isDescendantOrSelf(org))) {
            return false;
        }
        if (jobClass != null && (getJobClassification() == null || !getJobClassification().isDescendantOrSelf(jobClass))) {
            return false;
        }
        // Matches when any one of the resource's skills lies at or below the given skill. A
        // resource with no skills fails any skill criterion.
        if (skill != null) {
            for (Object o : getSkills()) {
                if (((Skill) o).isDescendantOrSelf(skill)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    // ---- schedules and rates

    /** The resource's schedule (base and override) from its personal data. */
    public MergeWorkSchedule getSchedule() {
        return personalResData != null ? personalResData.getWorkSchedule() : null;
    }

    @Override
    public WorkSchedule getWorkSchedule() {
        // Without a merged schedule the sandbox's default schedule is used. Without a sandbox the
        // result is null.
        MergeWorkSchedule schedule = getSchedule();
        WorkSchedule ws = schedule != null ? schedule.getMergedSchedule() : null;
        if (ws == null && getSandbox() != null) {
            ws = getSandbox().getDefaultWorkSchedule();
        }
        return ws;
    }

    /** The resource's calendar: its base and override schedules. */
    public MergeWorkSchedule getCalendar() {
        return getSchedule();
    }

    public void setWorkSchedule(WorkSchedule ws) {
        recordFieldsForUndo();
        // The first call wraps the schedule in a new MergeWorkSchedule. Later calls change only
        // the base schedule and keep any override schedule.
        if (personalResData.getWorkSchedule() == null) {
            personalResData.setWorkSchedule(new MergeWorkSchedule(ws));
        } else {
            personalResData.getWorkSchedule().setBaseSchedule(ws);
        }
    }

    /** Replaces the resource's whole schedule (base and override), e.g. with an imported calendar. */
    public void setWorkSchedule(MergeWorkSchedule schedule) {
        personalResData.setWorkSchedule(schedule);
    }

    /** The personal calendar of the resource's person, if one is stored for it. */
    public CalendarInputs getPersonalCalendar() {
        Sandbox sb = getSandbox();
        if (sb == null) {
            return null;
        }
        // Personal calendars are cached by person ID. The result is null without a sandbox or when
        // no calendar is cached.
        return (CalendarInputs) sb.getCalendarInputsCache().get(new Long(getPersonInternalId()));
    }

    @Override
    public boolean isUseCalendar() {
        return getPersonalCalendar() != null;
    }

    @Override
    public TimeScale getTimeScale() {
        // Both the effort scale and the rate scale are the hour when the base resource sets none.
        return baseResource != null && baseResource.getTimeScale() != null ? baseResource.getTimeScale() : TimeScale.hour;
    }

    public TimeScale getEffortTimeScale() {
        return getTimeScale();
    }

    public TimeScale getRateTimeScale() {
        return baseResource != null && baseResource.getAltTimeScale() != null ? baseResource.getAltTimeScale() : TimeScale.hour;
    }

    public TimeScale getDefaultRateTimeScale() {
        return getRateTimeScale();
    }

    /** The cost rate of the resource at the given time. */
    public double getRateAt(long when) {
        // The cost rate in force at that time, taken from the base resource's cost rate table.
        return baseResource.getCostRate(when);
    }

    public double getRate() {
        return baseResource.getDefaultRate();
    }

    public ExtListIterator getRateIterator() {
        return baseResource.getCostRateIterator();
    }

    public ExtListIterator rateIterator() {
        return getRateIterator();
    }

    public ExtListIterator availabilityIterator() {
        return baseResource.getAvailableRateIterator();
    }

    /** The availability (units) of the resource over time. */
    public ExtListIterator getUnitsIterator() {
        return baseResource.getAvailableRateIterator();
    }

    public ExtListIterator capacityIterator() {
        return baseResource.getAvailableRateIterator();
    }

    @Override
    public double getUnits() {
        return getDefaultUnits();
    }

    /** The availability of the resource now. */
    public double getDefaultUnits() {
        // The availability at the current time; a resource made by the full-time constructors
        // gives 1.0.
        return baseResource.getAvailableRate(System.currentTimeMillis());
    }

    public boolean isCapacityLimited() {
        return true;
    }

    public boolean isLevelable() {
        // A resource can be leveled only when it is enabled and not inactive; status 1 or 3
        // qualifies.
        return isEnabled() && getStatus() != STATUS_INACTIVE;
    }

    /** The work the resource can do within the slot (its calendar times its availability). */
    public double getAvailableEffort(Slot slot) {
        return baseResource.computeAvailableWorkWithCalendar(slot);
    }

    @Override
    public double getCapacityBetween(long beginInclusive, long endInclusive) {
        // The slot includes both of its ends.
        return getAvailableEffort(new Slot(beginInclusive, endInclusive));
    }

    public double getAvailability(long start, long end) {
        return getCapacityBetween(start, end);
    }

    /** The load of the resource's assignments (one version of each project) between the two times. */
    @Override
    public double getLoadBetween(Assignment.DataProvider dp, long beginInclusive, long endInclusive)
            throws LoadInterruptedException {
        double load = 0;
        // Only one version of each project is counted, so a published and a working project do not
        // double the load.
        for (Assignment asgn : countedAssignments(this))
            load += dp.getEffort(asgn, beginInclusive, endInclusive);
        return load;
    }

    /**
     * True when the resource's assignments keep timesheets and tasksheets: the timesheet and
     * tasksheet caches look an assignment's rows up only for such a resource (a named one).
     */
    @Override
    public boolean isOverallocated() {
        return !isGeneric();
    }

    // ---- projects and assignments

    @Override
    public ProjectHash getHash(Sandbox sb) {
        // On the server each instance keeps its own hash; on a client it is looked up by ID.
        ProjectHash hash = Util.isServer() || sb == null || sb.laborFinder == null ? null : sb.laborFinder.findHash(getInternalId());
        // a resource the sandbox does not hold (one read with a project) keeps its own; the
        // transient field is null in a resource read from a stream
        if (hash == null && projectHash == null)
            projectHash = new ProjectHash();
        // On the server, or without a finder, the resource keeps its own hash. On a client, the
        // hash is found by ID. A local hash is created only when both are null.
        return hash != null ? hash : projectHash;
    }

    private transient ResourceProfile resourceProfile;

    @Override
    public void reset() {
        // Clears the cached profile so the next getResourceProfile reads it again.
        resourceProfile = null;
    }

    @Override
    public ResourceProfile getResourceProfile(Sandbox sb) {
        // The first profile found is cached, and later calls return it whatever sandbox they pass,
        // until reset or setResourceProfile.
        if (resourceProfile == null) {
            resourceProfile = ProjectHash.ResourceProfileObject.getProfile(sb, getInternalId());
        }
        return resourceProfile;
    }

    @Override
    public void setResourceProfile(ResourceProfile rp) {
        resourceProfile = rp;
    }

    @Override
    public boolean isTemp() {
        // True while a profile is cached or set.
        return resourceProfile != null;
    }

    @Override
    public boolean isResource() {
        return true;
    }

    @Override
    public UsedInTask.TableDef getTableDef2() {
        return ResInTask.tableDef;
    }

    @Override
    public String getFilter() {
        return ResInTask.class.getName();
    }

    @Override
    public ProjectHash.HashFinder getFinder(Sandbox sb) {
        return sb.laborFinder;
    }

    public ProjectHash getProjectHash(Sandbox sb) {
        return getHash(sb);
    }

    @Override
    public boolean matchesAssignment(Assignment assignment) {
        // An assignment matches when it is a labor assignment whose resource has the same internal
        // ID.
        return assignment instanceof LaborAssignment && assignment.getResource() != null
            && assignment.getResource().getInternalId() == getInternalId();
    }

    @Override
    public boolean matchesTask(Task task) {
        // Every task matches; filtering is done by matchesAssignment.
        return true;
    }

    @Override
    public ExtListIterator getAssignmentIterator() {
        // Without a sandbox the result is null; callers such as countedAssignments check for it.
        Sandbox sb = getSandbox();
        if (sb == null) {
            return null;
        }
        LinkedNodeList list = new LinkedNodeList();
        // The hash's assignments are copied into a new list, so callers step through a snapshot of
        // them.
        ExtIterator it = getHash(sb).allAssignments(sb.getLoadMode());
        for (it.reset(); it.hasNext(); ) {
            list.add(it.next());
        }
        return list.extListIterator();
    }

    public ExtListIterator assignmentIterator() {
        return getAssignmentIterator();
    }

    @Override
    public ExtIterator getRequestIterator() {
        Sandbox sb = getSandbox();
        if (sb == null)
            return new CollectionExtIterator(new ArrayList());
        return sb.getResourceCommitmentHash().getResourceCommitments(this);
    }

    // ---- field data provider

    @Override
    public int getFieldDataProviderId() {
        return FDP_ID;
    }

    @Override
    public FieldDataProvider getFieldDataProvider() {
        return this;
    }

    @Override
    public FieldDataProviderProvider getFDPHolder(Sandbox sb) {
        return this;
    }

    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox fs) {
        // The field sandbox must be a Sandbox; the cast fails for any other kind.
        return ((Sandbox) fs).getResourceFieldList();
    }

    @Override
    public UserDataBlock getUserDataBlock() {
        return baseResource != null ? baseResource.getUserData() : null;
    }

    @Override
    public ExtIterator getSummaryIterator() {
        return null;
    }

    @Override
    public boolean isUndoable() {
        return true;
    }

    @Override
    public Resource getResource(Sandbox sb) {
        return this;
    }

    /** The same resource in another sandbox (found there by its ID), or null. */
    public LaborResource getInSandbox(Sandbox sb) {
        // Null when the other sandbox's cache does not hold this ID.
        return sb.getResourceCache().findById(getInternalId());
    }

    /** The fields of the list that have a default value to apply to a new resource. */
    public static List getNewFields(FieldListProvider flp) {
        List result = new ArrayList();
        for (ExtIterator it = flp.fieldIterator(); it.hasNext(); ) {
            Field f = (Field) it.next();
            // A field is listed only when it has a default provider, so only those fields give a
            // new resource a value.
            if (f instanceof DefaultField && ((DefaultField) f).getDefaultProvider() != null) {
                result.add(f);
            }
        }
        return result;
    }

    @Override
    public Icon getIcon() {
        // The icon is loaded each time it is asked for.
        return ImageUtil.loadIcon("resource.png");
    }


    // ---- commitments

    /** commitment (request) states counted by {@link #calculateEffort} */
    public static final int STATE_SUBMITTED = 2;
    public static final int STATE_COMMITTED = 3;

    /**
     * The effort of the resource's commitments in the given state (any state when negative)
     * within the slot (all of it when null), for the given project or work package only when
     * ownerId is not null.
     */
    public double calculateEffort(int commitState, Sandbox sb, Slot slot, Long ownerId) {
        // Example: commitments A (state 3, owner 7, effort 10), B (state 2, owner 7, effort 5) and
        // C (state 3, owner 8, effort 4). commitState 3 with owner 7 gives 10; commitState -1 with
        // no owner gives 19.
        double effort = 0;
        for (ExtIterator it = getRequestIterator(); it.hasNext(); ) {
            ResourceCommitment c = (ResourceCommitment) it.next();
            if (commitState >= 0 && c.getState() != commitState) {
                continue;
            }
            if (ownerId != null && c.getProjOrWpId() != ownerId.longValue()) {
                continue;
            }
            // With a slot, each commitment adds only its effort inside the slot's start and end.
            // Without a slot, it adds its total effort.
            effort += slot != null ? c.getEffortInRange(slot.getStart(), slot.getEnd()) : c.getTotalEffort();
        }
        return effort;
    }

    /** The work capacity the resource has for the given owner (project) within the slot. */
    public double calculateSlotValue(int commitState, Sandbox sb, long ownerId, Slot slot) {
        // Gives the commitments' effort for that owner in that state, through calculateEffort.
        return calculateEffort(commitState, sb, slot, new Long(ownerId));
    }

    public double getAvailability(int commitState, Sandbox sb, long ownerId, Slot slot) {
        return calculateSlotValue(commitState, sb, ownerId, slot);
    }

    public double getAvailability(Slot slot) {
        return getAvailableEffort(slot);
    }

    // ---- the allocation cache

    /** The cached allocated percent (remaining work over available work) of the resource. */
    public class AllocPercentItem {
        private Slot slot;
        private double value;
        private boolean valid;

        /**
         * The cached value is reused only when it is valid and the slot has the same start and
         * end. A null slot is computed every time and, through rateOf, gives 0.
         */
        public double getValue(Slot forSlot) {
            if (!valid || slot == null || forSlot == null
                    || slot.getStart() != forSlot.getStart() || slot.getEnd() != forSlot.getEnd()) {
                slot = forSlot;
                // For example, remaining work 20 against available effort 40 in the slot caches
                // 0.5.
                value = rateOf(LaborResource.this, forSlot, loadOf(LaborResource.this, forSlot));
                valid = true;
            }
            return value;
        }

        /** Drops the cached value; it is computed again on next use. */
        public void flush() {
            valid = false;
        }
    }

    private transient AllocPercentItem allocPercentItem;

    public AllocPercentItem getAllocPercentItem() {
        if (allocPercentItem == null) {
            allocPercentItem = new AllocPercentItem();
        }
        return allocPercentItem;
    }

    // ---- refresh and validation

    /** Brings the derived data up to date as of the given time (the organization then). */
    public void refresh(long now) {
        // The organization is taken from the person's history at that time. When the history has
        // none for that time, the organization stays as it was.
        if (person != null) {
            Organization org = person.getOrganizationAt(now);
            if (org != null) {
                organization = org;
            }
        }
        // Only a resource in a sandbox resolves its base resource's references and takes the
        // sandbox's work schedules.
        if (baseResource != null && getSandbox() != null) {
            baseResource.restoreReferences();
            // a resource read from the database is on its sandbox's work schedules
            getPersonalResData().applyWorkSchedules(getSandbox().getWorkSchedules());
        }
        // The allocation cache is flushed so the next allocated percent uses the refreshed data.
        getAllocPercentItem().flush();
    }

    public void refresh() {
        refresh(System.currentTimeMillis());
    }

    public void refreshAt(boolean baseline, long now) {
        refresh(now);
    }

    /**
     * Resolves the resource's references against the sandbox: its person's organizations (as a
     * locked resource's person is set up), its work schedule, job classification and skills.
     */
    public void validate(Sandbox sb, ValidateRequirements vreq) {
        // The given sandbox is used only when the resource has none. The person and personal data
        // are then set up from it, and refresh runs at the same time.
        if (sandbox == null) {
            sandbox = sb;
        }
        long now = Util.getCurrentTime();
        if (person != null) {
            person.initFromSandbox(sb, now);
        }
        if (personalResData != null) {
            personalResData.applySandbox(sb);
        }
        refresh(now);
    }

    /** Loads the resource's data when only its ID is known. */
    public void ensureLoaded() {
        // Only a reference-only resource, with no person, loads its data, and only from the
        // sandbox's resource cache.
        if (person == null && getSandbox() != null) {
            LaborResource full = getSandbox().getResourceCache().findById(getInternalId());
            if (full != null && full != this) {
                copyFrom(full);
            }
        }
    }

    // ---- persistent parts: the person, the personal data and the base resource

    /** The indexes of the persistent parts, in the order they are saved. */
    public static ExtIterator getSortIterator() {
        // Gives 0, 1 and 2 in that order, the same indexes that getPersistentPart reads.
        List order = new ArrayList();
        order.add(new Integer(0));
        order.add(new Integer(1));
        order.add(new Integer(2));
        return new CollectionExtIterator(order);
    }

    /** Part 0 is the person, 1 the personal data, 2 the base resource. */
    public PersistentObject getPersistentPart(int index) {
        // Any index other than 0 or 1, for example 5, gives the base resource.
        switch (index) {
            case 0:
                return person;
            case 1:
                return personalResData;
            default:
                return baseResource;
        }
    }

    @Override
    public DelayedSaveProvider.DelayedSave getDelayedSave() {
        // Created on first use and bound to the sandbox the resource had at that time.
        if (delayedSave == null) {
            delayedSave = new DelayedSaveProvider.TheDelayedSaver(sandbox, this);
        }
        return delayedSave;
    }

    private transient DelayedSaveProvider.DelayedSave delayedSave;

    /** The unique ID of the resource (its person's ID). */
    public long getUid() {
        return getPersonInternalId();
    }

    public long getInternalId2() {
        return getInternalId();
    }

    public long getKeyId() {
        return getInternalId();
    }

    public long getIid() {
        return getInternalId();
    }

    /** What an assignment writes for its resource: a reference by ID. */
    public LaborResource getSerialForm() {
        // A DummyLaborResource writes only its ID to the stream.
        return new DummyLaborResource(getInternalId());
    }

    // ---- import and export

    private long linkedId = -1L;
    private int unitType;

    /** The ID of the person the resource is linked to (during an import). */
    public long getLinkedId() {
        return getInternalId();
    }

    /** The ID the resource shares with its person (a new one's temporary ID, or its user's person ID). */
    public void setLinkedId(long linkedId) {
        // Goes through setInternalId, so a person that already has a saved ID keeps it.
        setInternalId(linkedId);
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    /** The resource number, kept in the Number column of the base resource. */
    public int getInternalNumber() {
        // The number is the base resource's accounting type, and 0 without a base resource.
        return baseResource != null ? baseResource.getAccountingType() : 0;
    }

    /** @return the resource number (see {@link #getInternalNumber()}) */
    public long getResourceNumber() {
        return getInternalNumber();
    }

    /** The cost rates of the resource. */
    public SlotLinkedList getRates() {
        return baseResource.getCostRates();
    }

    /** Sets the cost rate from now on. */
    public void setRate(Object rateContext, double rate) {
        // The default rate and the cost rate table both take the new rate, the table from the
        // current time on.
        baseResource.setDefaultRate(rate);
        baseResource.setCostRate(System.currentTimeMillis(), rate);
    }

    /** Sets the cost rate from now on, in the given time scale. */
    public void setRateWithScale(Object rateContext, double rate, TimeScale ts) {
        baseResource.setDefaultRate(rate);
        baseResource.setCostRate(System.currentTimeMillis(), rate, ts);
    }

    /** The availability and cost rate tables of the resource. */
    public class RateTables {
        /**
         * Each call reads the current base resource, so the tables follow a later setBaseResource.
         */
        public SlotLinkedList getAvailability() {
            return baseResource.getAvailableRates();
        }

        public void setAvailability(SlotLinkedList list) {
            baseResource.setAvailableRates(list);
        }

        public SlotLinkedList getRates() {
            return baseResource.getCostRates();
        }

        public void setRates(SlotLinkedList list) {
            baseResource.setCostRates(list);
        }
    }

    public RateTables getRateTables() {
        return new RateTables();
    }

    public boolean isAdded() {
        return getDBstate() == DB_CREATE;
    }

    /** True when the resource has effort committed to the project in the given state. */
    public boolean checkSlot(int commitState, Sandbox sb, long projectId) {
        // With no slot the whole commitment counts, so any effort above 0 for the project gives
        // true.
        return calculateEffort(commitState, sb, null, new Long(projectId)) > 0;
    }

    /** The assignments whose schedules follow the resource's calendar. */
    public List getCalendarDependents() {
        List list = new ArrayList();
        // Without a sandbox the iterator is null and the list is empty.
        for (ExtListIterator it = getAssignmentIterator(); it != null && it.hasNext(); ) {
            list.add(it.next());
        }
        return list;
    }

    /** After the resource was reloaded: resolves its organization, job class and skills again. */
    public void updateResourceLinks(Sandbox sb) {
        // validate with no requirements sets the person and personal data up from the sandbox
        // again and refreshes.
        validate(sb, null);
        refresh(System.currentTimeMillis());
    }

    /** After the resource was reloaded: updates the portfolio folders' links to resources. */
    public void updateFolderLinks() {
        Sandbox sb = getSandbox();
        if (sb != null) {
            // Each folder in the root folder's subtree updates its own resource links.
            if (sb.getRootPortfolioFolder() != null)
                for (ExtIterator folders = sb.getRootPortfolioFolder().getSubtreeIterator(); folders.hasNext();)
                    ((PortfolioFolder) folders.next()).updateResourceLinks(sb);
        }
    }

    // ---- use through the API and the timesheet services

    private transient long timeMarker;

    /** The resource's person ID as a user ID. */
    public long getUserId() {
        return getPersonInternalId();
    }

    public long getKey() {
        return getInternalId();
    }

    public void setId(long id) {
        setInternalId(id);
    }

    public long getResourceIid() {
        return getInternalId();
    }

    /** The resource's own record (its base resource), as locked and saved. */
    public BaseLaborResource getResourceData() {
        return baseResource;
    }

    public void setUtil(Sandbox sb) {
        setSandbox(sb);
    }

    /** Prepares a resource read from the server: resolves it in its sandbox as of the time marker. */
    public void initialize(boolean resolve, long timeMarker) {
        // Resolves only when asked and when a sandbox is known. setTimeMarker then refreshes at
        // the marker, so the organization is taken as of that time.
        if (resolve && getSandbox() != null) {
            validate(getSandbox(), null);
        }
        setTimeMarker(timeMarker);
    }

    /** The time as of which the resource's derived data (its organization) is taken. */
    public void setTimeMarker(long timeMarker) {
        this.timeMarker = timeMarker;
        refresh(timeMarker);
    }

    public long getTimeMarker() {
        return timeMarker;
    }

    /** Reads the resource again from the server. */
    public void reload(Sandbox sb) {
        try {
            // Errors are reported, not thrown.
            reloadMe(sb);
        } catch (Throwable th) {
            ErrorProcessing.report(th);
        }
    }

    public void refreshCurrent() {
        refresh(System.currentTimeMillis());
    }

    /** What the timesheets of the resource need: the organization whose lock date applies. */
    public class ResourceInfo {
        /**
         * Reads the current organization on each call, so it follows later changes.
         */
        public Organization getLockReference() {
            return getOrganization();
        }
    }

    public ResourceInfo getResourceInfo() {
        return new ResourceInfo();
    }

    // ---- persistence: a resource is stored as its three records

    @Override
    public void processColumns(ProcessColControl pc) throws DBInterfaceException {
        // a resource row is the join of its three records
        person.processColumns(pc);
        // The three records read or write their columns in this order: person, personal data, base
        // resource. All three must be set before this call.
        personalResData.processColumns(pc);
        baseResource.processColumns(pc);
        // the resource is known by its person's id (as a resource made from its records is)
        internalId = person.getInternalId();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Stream layout: format number 1, the superclass data, ID, state, publish state, writable
        // flag, person, personal data, base resource. readExternal reads them back in the same
        // order. The sandbox, otherMe, organization, rights, load state and levelSelected are not
        // written, so a resource read back takes its organization from its person until refresh.
        out.writeInt(1);
        super.writeExternal(out);
        out.writeLong(internalId);
        out.writeInt(state);
        out.writeInt(publishState);
        out.writeBoolean(writable);
        out.writeObject(person);
        out.writeObject(personalResData);
        // the base resource's skills and job classification are live only on a sandbox's resource (see refresh); one
        // read on the server, as lockLaborResource sends back, keeps the IDs it was read with
        if (getSandbox() != null)
            prepareForSerialization();
        // The base resource is written last, after prepareForSerialization has run for a resource
        // in a sandbox.
        out.writeObject(baseResource);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The format number is read and not checked.
        in.readInt();
        super.readExternal(in);
        internalId = in.readLong();
        state = in.readInt();
        publishState = in.readInt();
        writable = in.readBoolean();
        person = (Person) in.readObject();
        personalResData = (PersonalResData) in.readObject();
        // setBaseResource links the base resource that was read back to this resource.
        setBaseResource((BaseLaborResource) in.readObject());
    }

    // ---- nested classes

    /** A resource known only by its ID, as read back in a list of performing organizations. */
    public static class DummyLaborResource extends LaborResource {
        public static final long serialVersionUID = 1L;

        public DummyLaborResource() {
            // With no ID given, the placeholder ID is -1.
            this(-1L);
        }

        public DummyLaborResource(long id) {
            super(id);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Writes only a format number and the ID, without the superclass data, so it can be
            // read only by this class's readExternal.
            out.writeInt(1);
            out.writeLong(getInternalId());
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            in.readInt();
            internalId = in.readLong();
        }
    }

    // ---- fields

    /** Marks a resource changed by a field edit (a new resource stays new). */
    static void markUpdated(LaborResource r) {
        // A new resource stays DB_CREATE. Otherwise DB_UPDATE goes to the resource and to each
        // record that is not new.
        if (r.getDBstate() != DB_CREATE) {
            r.setDBstate(DB_UPDATE);
        }
    }

    static String initials(LaborResource r) {
        StringBuilder sb = new StringBuilder();
        // For example, "Jane", "Ann" and "Doe" give "JAD". An empty middle name is skipped, so
        // "Jane" with "Doe" gives "JD".
        for (String part : new String[] {r.getFirstName(), r.getMiddleName(), r.getLastName()}) {
            if (part != null && part.length() > 0) {
                sb.append(part.charAt(0));
            }
        }
        return sb.toString();
    }

    static String skillNames(LaborResource r) {
        StringBuilder sb = new StringBuilder();
        // Names are joined with ", " in list order, the same separator that SkillsField.storeData
        // splits on.
        for (Object o : r.getSkills()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(((Skill) o).getName());
        }
        return sb.toString();
    }

    /**
     * The resource's assignments in one version of each project: the first the sandbox holds (load
     * mode 0 holds every stored version), so the published one where there is one.
     */
    static List<Assignment> countedAssignments(LaborResource r) {
        List<Assignment> list = new ArrayList<Assignment>();
        Map<Long, Integer> versions = new HashMap<Long, Integer>();
        for (ExtListIterator it = r.getAssignmentIterator(); it != null && it.hasNext(); ) {
            Assignment a = (Assignment) it.next();
            Project p = a.getProject();
            // putIfAbsent returns null the first time a project ID is seen, so that assignment is
            // kept. Later assignments are kept only when their project has the same version as the
            // first one. For example, with project 9 first seen as version 0, its version 1
            // assignments are skipped. An assignment with no project is always kept.
            Integer first = p != null ? versions.putIfAbsent(p.getInternalId(), p.getVersion()) : null;
            if (first == null || first == p.getVersion()) {
                list.add(a);
            }
        }
        return list;
    }

    /** The remaining work of the resource's assignments, within the slot when one is given. */
    static double loadOf(LaborResource r, Slot slot) {
        double work = 0;
        for (Assignment a : countedAssignments(r)) {
            // With a slot, each assignment adds its work between the slot's start and end. Without
            // one, it adds its whole remaining work.
            work += slot != null ? a.getWorkBetween(slot.getStart(), slot.getEnd()) : a.getRemainingWork();
        }
        return work;
    }

    /** The actual work of the resource's assignments. */
    static double actualOf(LaborResource r, Slot slot) {
        double work = 0;
        for (Assignment a : countedAssignments(r)) {
            work += a.getActualEffort();
        }
        return work;
    }

    /** The effort committed to the resource (or only the submitted commitments) within the slot. */
    static double commitmentOf(LaborResource r, Slot slot, boolean submittedOnly) {
        // Counts only submitted (state 2) or only committed (state 3) commitments, across all
        // owners.
        return r.calculateEffort(submittedOnly ? STATE_SUBMITTED : STATE_COMMITTED, r.getSandbox(), slot, null);
    }

    /** The effort as a share of the resource's available effort within the slot. */
    static double rateOf(LaborResource r, Slot slot, double effort) {
        // For example, effort 20 against available effort 40 gives 0.5. With no slot, or no
        // available effort, the result is 0 and no division takes place.
        double avail = slot != null ? r.getAvailableEffort(slot) : 0;
        return avail > 0 ? effort / avail : 0;
    }

    /** A field of a labor resource, computed by {@link #fetch}. */
    protected abstract static class ResourceField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ResourceField() {
        }

        /**
         * Every resource field is registered under provider FDP_ID with the parent operator and
         * reads its label from the resource bundle.
         */
        public ResourceField(int fieldId, String key, FieldData data) {
            super(FDP_ID, fieldId, 1, LaborResource.resourceBundle, key, data, FieldDataOperator.getParentOperator());
        }

        public ResourceField(int fieldId, String key, XMLFieldItem fieldItem, FieldData data) {
            super(FDP_ID, fieldId, 1, LaborResource.resourceBundle, key, fieldItem, data, FieldDataOperator.getParentOperator());
        }

        protected abstract FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot);

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
            // The provider is cast to LaborResource, so these fields can be used only on labor
            // resources.
            return fetch(sandbox, (LaborResource) provider, slot);
        }
    }

    /** The organization path of the resource, masked by levels. */
    public static class RBSField extends ResourceField implements HierarchyMaskingField {
        public static final long serialVersionUID = 1L;

        public RBSField() {
        }

        public RBSField(Sandbox sandbox) {
            super(51, "RBS", new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // Shows the current organization's full path, or "" when there is none.
            Organization org = r.getOrganization();
            return new FieldStringData(sb, org != null ? org.getFullPath() : "");
        }

        @Override
        public String maskLabel(FieldDataProvider provider, int position, int maskType) {
            Organization org = ((LaborResource) provider).getOrganization();
            // Masking and level use the current organization, with "" and 0 when there is none.
            return org != null ? org.maskLabel(position, maskType) : "";
        }

        @Override
        public int getLevel(FieldDataProvider provider) {
            Organization org = ((LaborResource) provider).getOrganization();
            return org != null ? org.getHierarchyDepth() : 0;
        }
    }

    /** The organization of the resource over time: the one it belonged to at the slot's start. */
    public static class OrgHistoryField extends ResourceField implements HierarchyMaskingField {
        public static final long serialVersionUID = 1L;

        public OrgHistoryField() {
        }

        public OrgHistoryField(Sandbox sandbox) {
            super(52, "Organization_History", new FieldStringData(sandbox));
        }

        /**
         * The organization is taken from the person's history at that time, falling back to the
         * current organization.
         */
        static Organization orgAt(long when, FieldDataProvider provider) {
            LaborResource r = (LaborResource) provider;
            Organization org = r.getPerson() != null ? r.getPerson().getOrganizationAt(when) : null;
            return org != null ? org : r.getOrganization();
        }

        /** The masked path of the organization the resource belonged to at the given time. */
        public static String formatOrgPath(long when, FieldDataProvider provider, int position, int maskType) {
            Organization org = orgAt(when, provider);
            return org != null ? org.maskLabel(position, maskType) : "";
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // Uses the organization at the slot's start, or now when there is no slot.
            Organization org = orgAt(slot != null ? slot.getStart() : System.currentTimeMillis(), r);
            return new FieldStringData(sb, org != null ? org.getFullPath() : "");
        }

        @Override
        public String maskLabel(FieldDataProvider provider, int position, int maskType) {
            // The masked label is taken as of now, not as of any slot.
            return formatOrgPath(System.currentTimeMillis(), provider, position, maskType);
        }

        @Override
        public int getLevel(FieldDataProvider provider) {
            Organization org = ((LaborResource) provider).getOrganization();
            return org != null ? org.getHierarchyDepth() : 0;
        }
    }

    /** The remaining effort as a share of the available effort; its formula is set by the field list. */
    public static class AllocatedPercentField extends ExpressionField {
        public static final long serialVersionUID = 1L;

        public AllocatedPercentField() {
        }

        public AllocatedPercentField(Sandbox sandbox) {
            super(sandbox, FDP_ID, 53, 1, LaborResource.resourceBundle, "Allocated_Percent", FieldDataOperator.getParentOperator());
        }

        /**
         * A formula that fails to parse is reported, and no exception reaches the caller.
         */
        public void setFormula(Sandbox sb, FieldListProvider flp, String formula) {
            try {
                parse(sb, flp, formula);
            } catch (Exception ex) {
                ErrorProcessing.report(ex);
            }
        }
    }

    /** A reference from a resource to other objects. */
    protected abstract static class ResourceReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        /**
         * Set by each subclass and returned by isLoop: false for the job class and user
         * references, true for the others.
         */
        private boolean loop;

        public ResourceReferenceField() {
        }

        public ResourceReferenceField(Sandbox sandbox, int fieldId, String key, boolean loop) {
            super(FDP_ID, fieldId, 16, LaborResource.resourceBundle, key, new FieldReferenceData(sandbox),
                    FieldDataOperator.getParentOperator());
            this.loop = loop;
        }

        @Override
        public boolean isLoop() {
            return loop;
        }

        protected abstract Object target(Sandbox sb, LaborResource r);

        protected abstract Collection all(Sandbox sb);

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider provider) {
            // Gives the field engine whatever target the subclass returns for this resource.
            return target((Sandbox) sandbox, (LaborResource) provider);
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox) {
            // A field sandbox that is not a Sandbox gets an empty list.
            return new CollectionExtIterator(sandbox instanceof Sandbox ? all((Sandbox) sandbox) : new ArrayList());
        }
    }

    static Collection descendantsOf(HierarchicalCategory root) {
        List list = new ArrayList();
        // A null root gives an empty list. Otherwise every descendant is collected in iteration
        // order.
        if (root != null) {
            for (ExtIterator it = root.descendants(); it.hasNext(); ) {
                list.add(it.next());
            }
        }
        return list;
    }

    static Collection collect(ExtIterator it) {
        List list = new ArrayList();
        if (it != null) {
            // The iterator is reset first, so it is collected from its start even if it was partly
            // used.
            for (it.reset(); it.hasNext(); ) {
                list.add(it.next());
            }
        }
        return list;
    }

    public static class JobClassReferenceField extends ResourceReferenceField {
        public static final long serialVersionUID = 1L;

        public JobClassReferenceField() {
        }

        public JobClassReferenceField(Sandbox sandbox) {
            super(sandbox, 54, "JobClassRefFld", false);
        }

        @Override
        protected Object target(Sandbox sb, LaborResource r) {
            return r.getJobClassification();
        }

        @Override
        protected Collection all(Sandbox sb) {
            return descendantsOf(sb.getRootJobClassification());
        }
    }

    public static class SkillsReferenceField extends ResourceReferenceField {
        public static final long serialVersionUID = 1L;

        public SkillsReferenceField() {
        }

        public SkillsReferenceField(Sandbox sandbox) {
            super(sandbox, 55, "SkillsRefFld", true);
        }

        @Override
        protected Object target(Sandbox sb, LaborResource r) {
            // The skills are copied into a new list, so the target does not follow later skill
            // edits.
            return new CollectionExtIterator(new ArrayList(r.getSkills()));
        }

        @Override
        protected Collection all(Sandbox sb) {
            return descendantsOf(sb.getRootSkill());
        }
    }

    public static class LaborAssignmentReferenceField extends ResourceReferenceField {
        public static final long serialVersionUID = 1L;

        public LaborAssignmentReferenceField() {
        }

        public LaborAssignmentReferenceField(Sandbox sandbox) {
            super(sandbox, 56, "LaborAssignmentRefFld", true);
        }

        protected LaborAssignmentReferenceField(Sandbox sandbox, int fieldId, String key) {
            super(sandbox, fieldId, key, true);
        }

        @Override
        protected Object target(Sandbox sb, LaborResource r) {
            // Null when the resource has no sandbox.
            return r.getAssignmentIterator();
        }

        @Override
        protected Collection all(Sandbox sb) {
            // All labor assignments of every project in the sandbox.
            return collect(new LaborAssignmentIterator(new TaskIterator(sb.getProjects(), null)));
        }
    }

    public static class ReportSpecificLaborAssignmentReferenceField extends LaborAssignmentReferenceField {
        public static final long serialVersionUID = 1L;

        public ReportSpecificLaborAssignmentReferenceField() {
        }

        public ReportSpecificLaborAssignmentReferenceField(Sandbox sandbox) {
            super(sandbox, 58, "ReportLaborAssignmentRefFld");
        }
    }

    public static class ProjectReferenceField extends ResourceReferenceField {
        public static final long serialVersionUID = 1L;

        public ProjectReferenceField() {
        }

        public ProjectReferenceField(Sandbox sandbox) {
            super(sandbox, 59, "ProjectRefFld", true);
        }

        protected ProjectReferenceField(Sandbox sandbox, int fieldId, String key) {
            super(sandbox, fieldId, key, true);
        }

        @Override
        protected Object target(Sandbox sb, LaborResource r) {
            // The projects are taken from the resource's hash in the sandbox's load mode.
            return r.getHash(sb).allProjects(sb.getLoadMode(), false);
        }

        @Override
        protected Collection all(Sandbox sb) {
            return collect(sb.getProjects());
        }
    }

    public static class ReportSpecificProjectReferenceField extends ProjectReferenceField {
        public static final long serialVersionUID = 1L;

        public ReportSpecificProjectReferenceField() {
        }

        public ReportSpecificProjectReferenceField(Sandbox sandbox) {
            super(sandbox, 60, "ReportProjectRefFld");
        }
    }

    public static class TaskReferenceField extends ResourceReferenceField {
        public static final long serialVersionUID = 1L;

        public TaskReferenceField() {
        }

        public TaskReferenceField(Sandbox sandbox) {
            super(sandbox, 61, "TaskRefFld", true);
        }

        protected TaskReferenceField(Sandbox sandbox, int fieldId, String key) {
            super(sandbox, fieldId, key, true);
        }

        @Override
        protected Object target(Sandbox sb, LaborResource r) {
            // The tasks are taken from the resource's hash in the sandbox's load mode.
            return r.getHash(sb).allTasks(sb.getLoadMode());
        }

        @Override
        protected Collection all(Sandbox sb) {
            return collect(new TaskIterator(sb.getProjects(), null));
        }
    }

    public static class ReportSpecificTaskReferenceField extends TaskReferenceField {
        public static final long serialVersionUID = 1L;

        public ReportSpecificTaskReferenceField() {
        }

        public ReportSpecificTaskReferenceField(Sandbox sandbox) {
            super(sandbox, 62, "ReportTaskRefFld");
        }
    }

    public static class ResourceCommitmentReferenceField extends ResourceReferenceField {
        public static final long serialVersionUID = 1L;

        public ResourceCommitmentReferenceField() {
        }

        public ResourceCommitmentReferenceField(Sandbox sandbox) {
            super(sandbox, 63, "ResourceCommitmentRefFld", true);
        }

        @Override
        protected Object target(Sandbox sb, LaborResource r) {
            return r.getRequestIterator();
        }

        @Override
        protected Collection all(Sandbox sb) {
            return collect(new GatherIteratorProvider(sb, null, true, false, 0L).getIterator(null, 11));
        }
    }

    public static class TimesheetObjectReferenceField extends ResourceReferenceField {
        public static final long serialVersionUID = 1L;

        public TimesheetObjectReferenceField() {
        }

        public TimesheetObjectReferenceField(Sandbox sandbox) {
            super(sandbox, 64, "TimesheetRefFld", true);
        }

        @Override
        protected Object target(Sandbox sb, LaborResource r) {
            // The sandbox's timesheet hash is looked up for this resource.
            return sb.getTimesheetHash().iteratorForResource(r);
        }

        @Override
        protected Collection all(Sandbox sb) {
            List list = new ArrayList();
            // Gathers the timesheets of every resource in the resource pool.
            for (ExtIterator resources = sb.getResourcePool().getIterator(); resources.hasNext();)
                list.addAll(collect(sb.getTimesheetHash().iteratorForResource((LaborResource) resources.next())));
            return list;
        }
    }

    public static class UserReferenceField extends ResourceReferenceField {
        public static final long serialVersionUID = 1L;

        public UserReferenceField() {
        }

        public UserReferenceField(Sandbox sandbox) {
            super(sandbox, 65, "UserRefFld", false);
        }

        @Override
        protected Object target(Sandbox sb, LaborResource r) {
            // The user is found by the resource's person ID, and is null when the sandbox has no
            // user list.
            return sb.getUserList() != null ? sb.getUserList().findUser(r.getPersonInternalId()) : null;
        }

        @Override
        protected Collection all(Sandbox sb) {
            return sb.getUserList() != null ? collect(sb.getUserList().iterator()) : new ArrayList();
        }
    }

    public static class WritableField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public WritableField() {
        }

        public WritableField(Sandbox sandbox) {
            super(1, "Writable", new FieldBooleanData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldBooleanData(sb, r.isWritable());
        }
    }

    public static class NumField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public NumField() {
        }

        public NumField(Sandbox sandbox) {
            super(2, "Num", new FieldDoubleData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // The resource number, given as a double.
            return new FieldDoubleData(sb, r.getInternalNumber());
        }
    }

    public static class IdField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public IdField() {
        }

        public IdField(Sandbox sandbox) {
            super(3, "Id", new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldStringData(sb, r.getCode());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            // setCode records the name and code for undo before the external ID changes.
            r.setCode(data.toString());
            markUpdated(r);
        }
    }

    public static class FirstNameField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public FirstNameField() {
        }

        public FirstNameField(Sandbox sandbox) {
            super(4, "First_Name", new XMLFieldItem(User.FIRSTNAME_XML_ID), new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldStringData(sb, r.getFirstName());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            // setFirstName records the name for undo before the person changes.
            r.setFirstName(data.toString());
            markUpdated(r);
        }
    }

    public static class MiddleNameField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public MiddleNameField() {
        }

        public MiddleNameField(Sandbox sandbox) {
            super(5, "Middle_Name", new XMLFieldItem(User.MIDDLENAME_XML_ID), new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldStringData(sb, r.getMiddleName());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            r.setMiddleName(data.toString());
            markUpdated(r);
        }
    }

    public static class LastNameField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public LastNameField() {
        }

        public LastNameField(Sandbox sandbox) {
            super(6, "Last_Name", new XMLFieldItem(User.LASTNAME_XML_ID), new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldStringData(sb, r.getLastName());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            r.setLastName(data.toString());
            markUpdated(r);
        }
    }

    public static class NameField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public NameField() {
        }

        public NameField(Sandbox sandbox) {
            super(7, "Name", new XMLFieldItem(User.NAME_XML_ID), new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldStringData(sb, r.getDisplayName());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            // The typed text is parsed by setResourceName. For example, "Doe, Jane" stores first
            // name "Jane" and last name "Doe", and the field then shows the person's display name.
            r.setResourceName(data.toString());
            markUpdated(r);
        }
    }

    public static class XMLFullNameField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public XMLFullNameField() {
        }

        public XMLFullNameField(Sandbox sandbox) {
            super(8, "Full_Name", new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldStringData(sb, r.getDisplayName());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            // Stores the same way as NameField, through setResourceName.
            r.setResourceName(data.toString());
            markUpdated(r);
        }
    }

    public static class XMLInitialsField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public XMLInitialsField() {
        }

        public XMLInitialsField(Sandbox sandbox) {
            super(9, "Initials", new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // For example, "Jane Ann Doe" shows as "JAD".
            return new FieldStringData(sb, initials(r));
        }
    }

    public static class CostRateField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public CostRateField() {
        }

        public CostRateField(Sandbox sandbox) {
            super(10, "Cost_Rate", new FieldCostRateData(sandbox));
        }

        // a cost per tick (as the assignments' rates), shown and typed per the resource's rate scale
        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // The rate at the slot's start, or now when there is no slot, given in the resource's
            // rate time scale.
            return new FieldCostRateData(sb, r.getRateAt((slot != null ? slot.getStart() : System.currentTimeMillis())), r.getRateTimeScale());
        }

        /**
         * The typed value is given the resource's rate scale before it is stored, so it is read in
         * the same scale it is shown in.
         */
        @Override
        public void beforePut(FieldSandbox sb, FieldDataProvider provider, FieldFormat ff, FieldData data) {
            ((FieldCostRateData) data).setTimeScale(((LaborResource) provider).getRateTimeScale());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            FieldCostRateData rate = (FieldCostRateData) data;
            // The new rate takes effect from the slot's start, or now when there is no slot, in
            // the scale the data carries.
            r.getBaseResource().setCostRate((slot != null ? slot.getStart() : System.currentTimeMillis()), rate.getRate(), rate.getScale());
            markUpdated(r);
        }
    }

    public static class AvailRateField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public AvailRateField() {
        }

        public AvailRateField(Sandbox sandbox) {
            super(11, "Avail_Rate", new FieldDoubleData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // The availability at the slot's start, or now when there is no slot.
            return new FieldDoubleData(sb, r.getBaseResource().getAvailableRate((slot != null ? slot.getStart() : System.currentTimeMillis())));
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            r.getBaseResource().setAvailableRate((slot != null ? slot.getStart() : System.currentTimeMillis()), ((FieldDoubleData) data).getDoubleValue(), null, null);
            markUpdated(r);
        }
    }

    public static class DefaultRateField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public DefaultRateField() {
        }

        public DefaultRateField(Sandbox sandbox) {
            super(12, "Default_Rate", new FieldDoubleData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldDoubleData(sb, r.getRate());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            // This field writes the base resource directly, so it records the undo snapshot
            // itself.
            r.recordFieldsForUndo();
            r.getBaseResource().setDefaultRate(((FieldDoubleData) data).getDoubleValue());
            markUpdated(r);
        }
    }

    public static class WorkScheduleField extends ResourceField implements FieldGridCellEditorProvider {
        public static final long serialVersionUID = 1L;

        public WorkScheduleField() {
        }

        public WorkScheduleField(Sandbox sandbox) {
            super(13, "Work_Schedule", new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // The merged schedule's name, or the sandbox default's name when the resource has no
            // merged schedule.
            return new FieldStringData(sb, r.getWorkSchedule() != null ? r.getWorkSchedule().getName() : "");
        }

        /** Gives the resource the work schedule of that name as its base schedule. */
        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            // An unknown name throws before any change is made. A known name becomes the base
            // schedule, and any override schedule is kept.
            WorkSchedule ws = ((Sandbox) sb).getWorkSchedules().findByName(data.toString(), null);
            if (ws == null) {
                throw new FieldPutDataException(LaborResource.resourceBundle.getString("Invalid_calendar"));
            }
            LaborResource r = (LaborResource) provider;
            r.setWorkSchedule(ws);
            markUpdated(r);
        }

        /** A list of the domain's work schedules. */
        public GridCellEditor getEditor(FieldCellEditorContainer container) {
            Vector names = new Vector();
            ExtIterator it = container.getSandbox().getWorkSchedules().extIterator();
            // The loop moves with next() and reads current(), so each schedule's name is added
            // once, in list order.
            for (it.goToFirst(); it.hasNext(); it.next()) {
                names.addElement(((WorkSchedule) it.current()).getName());
            }
            return new GridCellComboBoxEditor(new DefaultComboBoxModel(names));
        }

        public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
            return new GridCellComboBoxRenderer();
        }
    }

    public static class BaseWorkScheduleField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public BaseWorkScheduleField() {
        }

        public BaseWorkScheduleField(Sandbox sandbox) {
            super(14, "Base_Work_Schedule", new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldStringData(sb, r.getSchedule() != null && r.getSchedule().getBaseSchedule() != null ? r.getSchedule().getBaseSchedule().getName() : "");
        }
    }

    public static class PendingWorkScheduleField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public PendingWorkScheduleField() {
        }

        public PendingWorkScheduleField(Sandbox sandbox) {
            super(15, "Pending_Work_Schedule", new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldStringData(sb, r.getSchedule() != null && r.getSchedule().getOverrideSchedule() != null ? r.getSchedule().getOverrideSchedule().getName() : "");
        }
    }

    public static class CalendarStatusField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public CalendarStatusField() {
        }

        public CalendarStatusField(Sandbox sandbox) {
            super(16, "Calendar_Status", new FieldBooleanData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldBooleanData(sb, r.isUseCalendar());
        }
    }

    public static class OrgField extends ResourceField implements FieldGridCellEditorProvider {
        public static final long serialVersionUID = 1L;

        public OrgField() {
        }

        public OrgField(Sandbox sandbox) {
            super(17, "Organization", new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // Shows only the organization's name, although storeData also accepts a path.
            return new FieldStringData(sb, r.getOrganization() != null ? r.getOrganization().getName() : "");
        }

        /** Files the resource under the organization named (by path or name) where resources may be written. */
        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            Organization org = ((Sandbox) sb).findOrganization(data.toString());
            if (org == null) {
                throw new FieldPutDataException(MessageFormat.format(LaborResource.resourceBundle.getString("Organization_0_does_not"),
                        new Object[] { data.toString() }));
            }
            // An organization that is found but does not allow writing resources is refused with
            // its own message.
            if (!org.canWriteResources()) {
                throw new FieldPutDataException(MessageFormat.format(LaborResource.resourceBundle.getString("No_target_write_permission"),
                        new Object[] { data.toString() }));
            }
            LaborResource r = (LaborResource) provider;
            r.setOrganization(org);
            markUpdated(r);
        }

        /** A text cell with a button that picks the organization in the organization tree. */
        public GridCellEditor getEditor(final FieldCellEditorContainer container) {
            final FieldDataProvider provider = container.getFieldDataProvider();
            final SpecialTextFieldGridTextEditor textEditor = new SpecialTextFieldGridTextEditor(container.getSandbox(),
                    provider != null && ((LaborResource) provider).getOrganization() != null
                            ? ((LaborResource) provider).getOrganization().getName() : null);
            final GridCellWithButtonEditor editor = new GridCellWithButtonEditor(textEditor, false);
            editor.getButton().addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    LinkedNodeList selected = new LinkedNodeList();
                    // The tree opens with the resource's current organization selected, or with
                    // the root when there is no resource.
                    selected.add(provider != null ? ((LaborResource) provider).getOrganization()
                            : container.getSandbox().getRootOrganization());
                    CategoryTreeBrowseDialog dlg = new CategoryTreeBrowseDialog(false, false,
                            container.getSandbox().getRootOrganization(), selected, LaborResource.resourceBundle.getString("Organization"));
                    dlg.show();
                    // On a choice, the editor keeps the full path as its value and shows the name.
                    // container.refresh runs whether or not the user cancelled.
                    if (!dlg.isCancelled() && dlg.getSelection().size() > 0) {
                        Organization org = (Organization) dlg.getSelection().getFirst();
                        textEditor.setValue3(org.getFullPath());
                        textEditor.setText(org.getName());
                        container.setHasEdit();
                    }
                    container.refresh();
                }
            });
            return editor;
        }

        public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
            FieldDataProvider provider = container.getFieldDataProvider();
            FieldGridSpecialTextRenderer textRenderer = new FieldGridSpecialTextRenderer();
            // The renderer shows the current organization's name, or nothing when there is none.
            if (provider != null && ((LaborResource) provider).getOrganization() != null) {
                textRenderer.setText(((LaborResource) provider).getOrganization().getName());
            }
            return new GridCellWithButtonRenderer(textRenderer, 1);
        }
    }

    public static class ReOrgField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public ReOrgField() {
        }

        public ReOrgField(Sandbox sandbox) {
            super(18, "ReOrganization", new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // The person's reorganization name, or "" when there is none.
            return new FieldStringData(sb, r.getPerson() != null && r.getPerson().getReOrganization() != null ? r.getPerson().getReOrganization().getName() : "");
        }
    }

    public static class MappedReOrgField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public MappedReOrgField() {
        }

        public MappedReOrgField(Sandbox sandbox) {
            super(19, "Mapped_ReOrganization", new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // Without a reorganization, shows the current organization's name instead.
            return new FieldStringData(sb, r.getPerson() != null && r.getPerson().getReOrganization() != null ? r.getPerson().getReOrganization().getName() : (r.getOrganization() != null ? r.getOrganization().getName() : ""));
        }
    }

    public static class JobClassField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public JobClassField() {
        }

        public JobClassField(Sandbox sandbox) {
            super(20, "Job_Classification", new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldStringData(sb, r.getJobClassification() != null ? r.getJobClassification().getName() : "");
        }
    }

    public static class SkillsField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public SkillsField() {
        }

        public SkillsField(Sandbox sandbox) {
            super(21, "Skills", new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // The skills' names in list order, joined by ", ".
            return new FieldStringData(sb, skillNames(r));
        }

        /** Gives the resource the skills named, separated as the field shows them; an unknown name changes nothing. */
        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LinkedNodeList skills = new LinkedNodeList();
            // For example, "Java, , SQL, Java" skips the empty part and keeps Java once, giving
            // Java and SQL.
            for (String name : data.toString().split(",")) {
                if (name.trim().length() == 0) {
                    continue;
                }
                Skill skill = ((Sandbox) sb).findSkill(name.trim());
                if (skill == null) {
                    throw new FieldPutDataException(MessageFormat.format(LaborResource.resourceBundle.getString("The_value_0"),
                            new Object[] { name.trim() }));
                }
                if (!skills.contains(skill)) {
                    skills.add(skill);
                }
            }
            LaborResource r = (LaborResource) provider;
            r.setSkills(skills);
            markUpdated(r);
        }
    }

    public static class EmailAddress1Field extends ResourceField {
        public static final long serialVersionUID = 1L;

        public EmailAddress1Field() {
        }

        public EmailAddress1Field(Sandbox sandbox) {
            super(22, "Email_Address_1", new XMLFieldItem(User.EMAILADDRESS1_XML_ID), new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldStringData(sb, r.getPerson().getPrimaryEmail());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            // This field writes the person directly, so it records the undo snapshot itself.
            r.recordFieldsForUndo();
            r.getPerson().setPrimaryEmail(data.toString());
            markUpdated(r);
        }
    }

    public static class EmailAddress2Field extends ResourceField {
        public static final long serialVersionUID = 1L;

        public EmailAddress2Field() {
        }

        public EmailAddress2Field(Sandbox sandbox) {
            super(23, "Email_Address_2", new XMLFieldItem(User.EMAILADDRESS2_XML_ID), new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldStringData(sb, r.getPerson().getSecondaryEmail());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            r.recordFieldsForUndo();
            r.getPerson().setSecondaryEmail(data.toString());
            markUpdated(r);
        }
    }

    public static class EmailAddress3Field extends ResourceField {
        public static final long serialVersionUID = 1L;

        public EmailAddress3Field() {
        }

        public EmailAddress3Field(Sandbox sandbox) {
            super(24, "Email_Address_3", new XMLFieldItem(User.EMAILADDRESS3_XML_ID), new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldStringData(sb, r.getPerson().getTertiaryEmail());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            r.recordFieldsForUndo();
            r.getPerson().setTertiaryEmail(data.toString());
            markUpdated(r);
        }
    }

    public static class StatusField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public StatusField() {
        }

        public StatusField(Sandbox sandbox) {
            super(25, "Status", new FieldDoubleData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // The status code given as a double.
            return new FieldDoubleData(sb, r.getStatus());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            // The typed value is cut to an int; for example, 2.9 becomes 2 (inactive).
            r.setStatus((int) ((FieldDoubleData) data).getDoubleValue());
            markUpdated(r);
        }
    }

    public static class XMLStatusField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public XMLStatusField() {
        }

        public XMLStatusField(Sandbox sandbox) {
            super(26, "Status", new FieldDoubleData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldDoubleData(sb, r.getStatus());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            r.setStatus((int) ((FieldDoubleData) data).getDoubleValue());
            markUpdated(r);
        }
    }

    public static class TimeRuleField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public TimeRuleField() {
        }

        public TimeRuleField(Sandbox sandbox) {
            super(27, "Time_Rule", new FieldDoubleData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // The person's time rule ID given as a double.
            return new FieldDoubleData(sb, r.getPerson().getDefaultTimeId());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            r.recordFieldsForUndo();
            // The typed value is cut to a long time rule ID.
            r.getPerson().setDefaultTimeId((long) ((FieldDoubleData) data).getDoubleValue());
            markUpdated(r);
        }
    }

    public static class TimeRuleOverrideField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public TimeRuleOverrideField() {
        }

        public TimeRuleOverrideField(Sandbox sandbox) {
            super(28, "Time_Rule_Override", new FieldDoubleData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldDoubleData(sb, r.getPerson().getTimeId());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            r.recordFieldsForUndo();
            // The typed value is cut to a long and stored as the person's override time rule ID.
            r.getPerson().setTimeId((long) ((FieldDoubleData) data).getDoubleValue());
            markUpdated(r);
        }
    }

    public static class TimeRuleOverrideStartField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public TimeRuleOverrideStartField() {
        }

        public TimeRuleOverrideStartField(Sandbox sandbox) {
            super(29, "Time_Rule_Override_Start", new FieldDateData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // -1 stands for an unset date.
            return new FieldDateData(sb, r.getPerson().getActiveFrom() != null ? r.getPerson().getActiveFrom().getMillis() : -1L);
        }
    }

    public static class TimeRuleOverrideStopField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public TimeRuleOverrideStopField() {
        }

        public TimeRuleOverrideStopField(Sandbox sandbox) {
            super(30, "Time_Rule_Override_Stop", new FieldDateData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldDateData(sb, r.getPerson().getActiveUntil() != null ? r.getPerson().getActiveUntil().getMillis() : -1L);
        }
    }

    public static class StartDateField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public StartDateField() {
        }

        public StartDateField(Sandbox sandbox) {
            super(31, "Start_Date", new FieldDateData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldDateData(sb, r.getPerson().getStartDate() != null ? r.getPerson().getStartDate().getMillis() : -1L);
        }
    }

    public static class EndDateField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public EndDateField() {
        }

        public EndDateField(Sandbox sandbox) {
            super(32, "End_Date", new FieldDateData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldDateData(sb, r.getPerson().getEndDate() != null ? r.getPerson().getEndDate().getMillis() : -1L);
        }
    }

    public static class AvailEffortField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public AvailEffortField() {
        }

        public AvailEffortField(Sandbox sandbox) {
            super(33, "Avail_Effort", new FieldEffortData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // Without a slot the value is 0.
            return new FieldEffortData(sb, slot != null ? r.getAvailableEffort(slot) : 0.0, TimeScale.DEFAULT_EFFORT_SCALE);
        }
    }

    public static class PendingAvailEffortField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public PendingAvailEffortField() {
        }

        public PendingAvailEffortField(Sandbox sandbox) {
            super(34, "Pending_Avail_Effort", new FieldEffortData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldEffortData(sb, slot != null ? r.getAvailableEffort(slot) : 0.0, TimeScale.DEFAULT_EFFORT_SCALE);
        }
    }

    public static class RemainingEffortField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public RemainingEffortField() {
        }

        public RemainingEffortField(Sandbox sandbox) {
            super(35, "Remaining_Effort", new FieldEffortData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // Remaining work inside the slot, or all remaining work when there is no slot.
            return new FieldEffortData(sb, loadOf(r, slot), TimeScale.DEFAULT_EFFORT_SCALE);
        }
    }

    public static class ActualEffortField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public ActualEffortField() {
        }

        public ActualEffortField(Sandbox sandbox) {
            super(36, "Actual_Effort", new FieldEffortData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // The actual effort of the counted assignments.
            return new FieldEffortData(sb, actualOf(r, slot), TimeScale.DEFAULT_EFFORT_SCALE);
        }
    }

    public static class ActAdjEffortField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public ActAdjEffortField() {
        }

        public ActAdjEffortField(Sandbox sandbox) {
            super(37, "Act_Adj_Effort", new FieldEffortData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldEffortData(sb, actualOf(r, slot), TimeScale.DEFAULT_EFFORT_SCALE);
        }
    }

    public static class TotalEffortField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public TotalEffortField() {
        }

        public TotalEffortField(Sandbox sandbox) {
            super(38, "Total_Effort", new FieldEffortData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // Actual effort plus remaining work, from the same counted assignments.
            return new FieldEffortData(sb, actualOf(r, slot) + loadOf(r, slot), TimeScale.DEFAULT_EFFORT_SCALE);
        }
    }

    public static class ActualCostField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public ActualCostField() {
        }

        public ActualCostField(Sandbox sandbox) {
            super(39, "Actual_Cost", new FieldDoubleData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // Effort is multiplied by one rate, the one at the slot's start or now, for the whole
            // slot. For example, 10 hours at rate 50 gives 500.
            return new FieldDoubleData(sb, actualOf(r, slot) * r.getRateAt((slot != null ? slot.getStart() : System.currentTimeMillis())));
        }
    }

    public static class RemainingCostField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public RemainingCostField() {
        }

        public RemainingCostField(Sandbox sandbox) {
            super(40, "Remaining_Cost", new FieldDoubleData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // Remaining work times the rate at the slot's start, or now.
            return new FieldDoubleData(sb, loadOf(r, slot) * r.getRateAt((slot != null ? slot.getStart() : System.currentTimeMillis())));
        }
    }

    public static class TotalCostField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public TotalCostField() {
        }

        public TotalCostField(Sandbox sandbox) {
            super(41, "Total_Cost", new FieldDoubleData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // Actual effort plus remaining work, times the same single rate.
            return new FieldDoubleData(sb, (actualOf(r, slot) + loadOf(r, slot)) * r.getRateAt((slot != null ? slot.getStart() : System.currentTimeMillis())));
        }
    }

    public static class CommitmentEffortField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public CommitmentEffortField() {
        }

        public CommitmentEffortField(Sandbox sandbox) {
            super(43, "Commitment_Effort", new FieldEffortData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // Only commitments in the committed state are counted.
            return new FieldEffortData(sb, commitmentOf(r, slot, false), TimeScale.DEFAULT_EFFORT_SCALE);
        }
    }

    public static class SubmittedCommitEffortField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public SubmittedCommitEffortField() {
        }

        public SubmittedCommitEffortField(Sandbox sandbox) {
            super(45, "Submitted_Commit_Effort", new FieldEffortData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // Only commitments in the submitted state are counted.
            return new FieldEffortData(sb, commitmentOf(r, slot, true), TimeScale.DEFAULT_EFFORT_SCALE);
        }
    }

    public static class CommitmentRateField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public CommitmentRateField() {
        }

        public CommitmentRateField(Sandbox sandbox) {
            super(46, "Commitment_Rate", new FieldDoubleData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // For example, 30 committed against 60 available in the slot gives 0.5. Without a slot
            // the result is 0.
            return new FieldDoubleData(sb, rateOf(r, slot, commitmentOf(r, slot, false)));
        }
    }

    public static class SubmittedCommitRateField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public SubmittedCommitRateField() {
        }

        public SubmittedCommitRateField(Sandbox sandbox) {
            super(47, "Submitted_Commit_Rate", new FieldDoubleData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // Submitted effort as a share of the available effort, through rateOf.
            return new FieldDoubleData(sb, rateOf(r, slot, commitmentOf(r, slot, true)));
        }
    }

    public static class RoleField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public RoleField() {
        }

        public RoleField(Sandbox sandbox) {
            super(48, "Role", new FieldStringData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // The user role's name, or "" when the person has no role.
            return new FieldStringData(sb, r.getPerson().getUserRole() != null ? r.getPerson().getUserRole().getName() : "");
        }
    }

    public static class UnpublishedDiffsField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public UnpublishedDiffsField() {
        }

        public UnpublishedDiffsField(Sandbox sandbox) {
            super(49, "Unpublished_Diffs", new FieldBooleanData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            // True when the other copy exists and has changes. For a published copy, the other
            // copy is the working one.
            return new FieldBooleanData(sb, r.getOtherMe() != null && r.getOtherMe().isModified());
        }
    }

    public static class ShouldLevelField extends ResourceField {
        public static final long serialVersionUID = 1L;

        public ShouldLevelField() {
        }

        public ShouldLevelField(Sandbox sandbox) {
            super(50, "Should_Level", new FieldBooleanData(sandbox));
        }

        @Override
        protected FieldData fetch(FieldSandbox sb, LaborResource r, Slot slot) {
            return new FieldBooleanData(sb, r.isLevelSelected());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            LaborResource r = (LaborResource) provider;
            // setLevelSelected records the undo snapshot before the flag changes.
            r.setLevelSelected(((FieldBooleanData) data).getValue());
            markUpdated(r);
        }
    }
}
