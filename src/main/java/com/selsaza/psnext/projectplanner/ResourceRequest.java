/*
 * Keeps one request for labor owned by a Task, or by a Project when its task id is -1, and exposes
 * it to the field engine and grids through the nested Field classes. Ids, organization, state,
 * lock, name and dated comments sit on the request itself; resource, job classification, skills,
 * schedule slots, commitments, time scales and previous state sit in the nested BlobData.
 * processColumns maps both to the ResRequest table and writeExternal/readExternal to a versioned
 * stream, each leaving the organization as a DummyOrganization until a sandbox lookup replaces it.
 * Most setters record undo before changing data, and the field storeData methods then call
 * markModified and setStateIfIn.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.DatedFieldDataSlot;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataComparator;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldHierarchyStringData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPermissionProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.HierarchyMaskingField;
import com.selsaza.psnext.fieldengine.IndirectField;
import com.selsaza.psnext.fieldengine.JobClassificationProvider;
import com.selsaza.psnext.fieldengine.MemoryManagedFieldDataProvider;
import com.selsaza.psnext.fieldengine.MinimalHierarchyMaskingField;
import com.selsaza.psnext.fieldengine.OrganizationProvider;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.CategoryTreeBrowseDialog;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.POLocker;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkScheduleSlotList;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.resourcemgr.ContractGrid;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.resourcemgr.SpecialTextFieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridSpecialTextRenderer;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.FieldMemoSlotEditDialog;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextAreaRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.NullFDPGridCellTextEditor;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ModifyTracker;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.SlotList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;

/**
 * This class represents Resource Requests.  It is usually owned by a Task, but may also be owned
 * by a Project in which case it is a Project-level Resource Request.
 *
 * Each task may contain zero or more Resource Requests.
 */
public class ResourceRequest extends PersistentObject implements Externalizable, MemoryManagedFieldDataProvider,
            FieldDataProviderProvider, JobClassificationProvider, OrganizationProvider, ModifyTracker, OrganizedPO,
            Locker, Comparable, FieldPermissionProvider {

    public static final long serialVersionUID = 1L;

    /**
     * Shared by the request and all its nested fields for labels, status names, error messages and
     * dialog titles; keys are looked up when a field is built or when a method runs.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName(
                                           "projectplanner.ResourceRequest");
    
    /**
     * Sandbox used for lookups and for the request index in addCommitment; the two-argument
     * constructor, the copy paths, rebindSandbox and reloadSandbox set it, while the no-argument
     * constructor and readExternal leave it null.
     */
    private Sandbox sandbox;

    /**
     * The owning Task or Project, or null after a load until resolveIds finds one; writeExternal
     * does not write it, and getProject, getWorkSchedule, getPerformingOrgs, checkPermission and
     * markModified all go through it.
     */
    private transient Object parent;
    /**
     * Negative while temporary, handed out from nextTempId, and replaced when processColumns reads
     * the key column; compareTo uses it as the last tie-breaker and lock uses it to pick the
     * database row.
     */
    private long internalId;
    /**
     * Project id of the owner; linkToParent fills it from the parent when it is still negative or
     * when forced.
     */
    private long projectId;
    /**
     * Task id of the owner, or -1 for a Project-level request; getWorkId and the ProjOrWPID column
     * use it whenever it is not negative, and the project id otherwise.
     */
    private long taskId;
    /**
     * After a load or stream read this holds only an id inside a DummyOrganization; rebindSandbox
     * and reloadSandbox swap in the sandbox's own Organization object.
     */
    private Organization organization;
    /**
     * Workflow state. StatusField uses it as an index into its eight labels, the isWritable checks
     * test it against each field's accessRequirements, setState saves the old value into the blob
     * as the previous state, and processColumns copies it into priority.
     */
    private int state;
    /**
     * Null only between the no-argument constructor and a load or read; most delegating getters
     * below dereference it without a check.
     */
    private BlobData blobData;

    /**
     * The user ID holding the lock, or zero.
     */
    private long internalLock;

    /**
     * Compared in lock against the generation of the copy the database holds; it is read and
     * written by processColumns and, from stream version 4 on, by the externalization methods.
     */
    private long generationNum;
    private boolean valid = true;
    /**
     * Not persisted and not copied by the copy paths; removeCommitment clears it when the
     * commitment it points to is removed.
     */
    private ResourceCommitment currentCommitment = null;

    /**
     * The comments, kept as DatedFieldDataSlot entries over date ranges; putTextAt and getTextAt
     * work on it by date, and the request-level Undo swaps the whole list reference.
     */
    private SlotLinkedList datedSlots;

    /**
     * A human-readable name.
     */
    private String name;

    /**
     * The priority of the request; older data takes it from the state.
     */
    private int priority;



    /**
     * The next temporary (negative) internal id handed out to a new request.
     */
    public static long nextTempId = -100;

    /**
     * creates a new Resource Request.
     */
    public ResourceRequest() {
        // Externalizable reading also runs this constructor before readExternal, so each value set
        // here is the starting value that readExternal then overwrites or keeps.
        super();
        internalLock = 0;
        // Takes the shared counter's value, for example -100 for the first request made in the run
        // and -101 for the next.
        assignTempId();
        parent = null;
        organization = null;
        state = 0;
        blobData = null;
        // Goes through the overriding setDBstate below, which records an undo step before the
        // change when an undo sequence is active.
        setDBstate(2); // new
        datedSlots = new SlotLinkedList();
        datedSlots.setReadOnly(true);
        // Kept non-null so that setName can call equals on it.
        name = "";
    }

    /**
     * creates a new Resource Request with parent.
     *
     * take the sandbox and parent from this
     */
    public ResourceRequest(final Sandbox sndbx,
                           final FieldDataProvider fdp) {
        // Runs the no-argument constructor first, which assigns the temporary id and DB state 2.
        this();
        this.sandbox = sndbx;

        // The parent is set before linkToParent, which copies the project and task ids from it
        // with force; it must be a Task or Project or the Verify check fails.
        parent = fdp;
        linkToParent(true);

        // Needs the parent set above: when the parent has performing organizations they supply the
        // default organization, and without them the sandbox's own organization is used.
        PerformingOrgs perf = getPerformingOrgs();
        organization = perf != null ? perf.findOrganization() : sndbx.getOrganization();
        // The sandbox form of BlobData starts the job classification at the sandbox's root job
        // classification.
        blobData = new BlobData(sndbx, this);
        // Replaces the list made by the no-argument constructor with a fresh read-only one.
        datedSlots = new SlotLinkedList();
        datedSlots.setReadOnly(true);
    }

    /**
     * create a Resource Request, copying all the data from rr,
     * including the internal ID.
     */
    public ResourceRequest(final ResourceRequest rr) {
        // Sandbox, parent, organization, resource and job classification end up shared with rr,
        // while the blob, its skills, schedule slots and commitments, and the comment slots are
        // copied.
        super();
        sandbox = rr.sandbox;
        name = rr.name;
        internalLock = rr.internalLock;
        internalId = rr.internalId;
        parent = rr.parent;
        organization = rr.organization;
        state = rr.state;
        // rr must have blob data. The cloned commitments still point at rr's owner until setOwner
        // repoints them at this copy.
        blobData = (BlobData) rr.blobData.clone();
        blobData.setOwner(this);
        // The override records an undo step first when the state differs from the current one.
        setDBstate(rr.getDBstate());
        // getDatedSlots creates this copy's list here, because this constructor leaves the field
        // null; each slot is copied with the DatedFieldDataSlot copy constructor so the two
        // requests hold separate slot objects.
        if (rr.getDatedSlots() != null) {
            final ExtIterator iter = rr.getDatedSlots().iterator();
            if (iter != null) {
                iter.reset();
                while (iter.hasNext()) {
                    getDatedSlots().addSlot(new DatedFieldDataSlot((DatedFieldDataSlot) iter.next()));
                }
            }
        }
    }

    /**
     *
     * Copy the data from rr into this ResourceRequest,
     * including the internal ID and the priority.
     *
     */
    public void copyFrom(final ResourceRequest rr) {
        // Overwrites an existing request in place and, unlike the copy constructor, also copies
        // the priority.
        sandbox = rr.sandbox;
        name = rr.name;
        internalLock = rr.internalLock;
        internalId = rr.internalId;
        parent = rr.parent;
        organization = rr.organization;
        state = rr.state;
        priority = rr.priority;
        // A fresh deep copy of the blob is made so the two requests do not share commitments, then
        // setOwner repoints the copied commitments at this request.
        blobData = (BlobData) rr.blobData.clone();
        blobData.setOwner(this);
        setDBstate(rr.getDBstate());
        // The copied slots are added to whatever comment list this request already holds.
        if (rr.getDatedSlots() != null) {
            final ExtIterator iter = rr.getDatedSlots().iterator();
            if (iter != null) {
                iter.reset();
                while (iter.hasNext()) {
                    getDatedSlots().addSlot(new DatedFieldDataSlot((DatedFieldDataSlot) iter.next()));
                }
            }
        }
    }

    /**
     * Hands out ids from the shared static counter, so each call yields the next negative id:
     * -100, -101, -102 and so on, without touching the database.
     */
    public void assignTempId() {
        internalId = nextTempId;
        nextTempId--;

    }

    /**
     * Uses the copy constructor, so the clone keeps the same internal id and shares the parent and
     * organization objects.
     */
    @Override
    public Object clone() {
        return new ResourceRequest(this);
    }


    /**
     * Orders by request name, then by organization with a missing one first, then by organization
     * order, project id, task id and internal id. Example: equal names, organizations of equal
     * order and project ids 5 and 7 give -1. Two requests with equal names and no organization
     * compare as 0. Anything that is not a request, null included, makes this one compare as
     * greater (1), and in debugging the Verify check reports the other class.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof ResourceRequest) {
            ResourceRequest rr = (ResourceRequest) o;
            int r = Util.compareStrings(getRequestName(), rr.getRequestName());
            if (r == 0) {
                if (getOrganization() == null) {
                    if (rr.getOrganization() != null) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else if (rr.getOrganization() == null) {
                    return 1;
                } else {
                    r = getOrganization().compareByOrder(rr.getOrganization());
                    if (r == 0) {
                        if (projectId < rr.projectId) {
                            return -1;
                        } else if (projectId > rr.projectId) {
                            return 1;
                        } else if (taskId < rr.taskId) {
                            return -1;
                        } else if (taskId > rr.taskId) {
                            return 1;
                        } else if (internalId < rr.internalId) {
                            return -1;
                        } else if (internalId > rr.internalId) {
                            return 1;
                        }
                    }
                }
            }
            return r;
        } else if (o != null) {
            if (Util.isDebugging()) {
                Verify.check(o == null, "Trying to compare a RR to a " + o.getClass());
            }
            return 1;
        } else {
            return 1;
        }
    }

    /**
     * this must be public per externalization, it has no other use.
     *
     * Be sure to update the version number if you change the format.
     *
     * Version 5 saves the priority.
     *
     * Version 4 saves the generation number.
     *
     * Version 3 saves the comments-as-dated-slots.
     *
     * Version 2 saves a name
     *
     */
    @Override
    public void writeExternal(ObjectOutput out)
            throws IOException {
        /**
         * The version number. The current value is 5.
         */
        final int version = 5;

        // The version goes first so readExternal can decide which later items exist; the order of
        // the writes below must match the reads there item for item.
        out.writeInt(version);
        super.writeExternal(out);
        out.writeLong(internalId);
        out.writeLong(projectId);
        out.writeLong(taskId);
        // Only the organization's id is written, wrapped in a DummyOrganization, so a request read
        // back needs rebindSandbox or reloadSandbox to get the real object.
        out.writeObject(organization != null ? new Organization.DummyOrganization(organization.getInternalId()) : null);
        out.writeInt(state);
        // The blob writes its own version number inline, independent of this one.
        blobData.writeExternal(out);
        out.writeLong(internalLock);
        // getDatedSlots creates an empty list when none exists, so a list object, never null, is
        // written here.
        out.writeObject(getDatedSlots());
        out.writeObject(name);
        out.writeLong(getGenerationNum());
        out.writeInt(priority);

    }

    /**
     * this must be public per externalization, it has no other use.
     *
     * Version 3 reads the comments-as-dated-slots, earlier versions a single comment string.
     *
     * Version 2 reads a name
     *
     */
    @Override
    public void readExternal(ObjectInput in)
            throws IOException,
                   ClassNotFoundException {
        // Reads back in writeExternal's order, using the version to skip items older streams lack.
        // Example: a version 2 stream yields one comment string turned into a slot, a name, no
        // generation number, and a priority taken from the state.
        int version = in.readInt();

        super.readExternal(in);
        internalId = in.readLong();
        projectId = in.readLong();
        taskId = in.readLong();
        organization = (Organization) in.readObject();
        state = in.readInt();
        // The blob is given this request as owner before reading, so a version 1 or older blob can
        // hand its stored name to the request through assignName.
        blobData = new BlobData(this);
        blobData.readExternal(in);
        internalLock = in.readLong();
        // Versions 1 and 2 carried a single comment string; it becomes one slot covering 0 to
        // Long.MAX_VALUE. Version 0 streams carry neither form and keep the list from the
        // no-argument constructor.
        if (version > 0 && version < 3) {
            final String oldComments = (String) in.readObject();
            setDatedSlots(new SlotLinkedList());
            getDatedSlots().addSlot(new DatedFieldDataSlot(0l, Long.MAX_VALUE,
                                       new FieldStringData(getSandbox(), oldComments)));
        }
        if (version > 2) {
            setDatedSlots((SlotLinkedList) in.readObject());
        }
        if (version > 1) {
            name = (String) in.readObject();
        }
        if (version > 3) {
            setGenerationNum(in.readLong());
        }
        // Reached for every version, after the last point where datedSlots may have been replaced.
        datedSlots.setReadOnly(true);
        if (version > 4) {
            priority = in.readInt();
        } else {
            // Streams before version 5 carry no priority, so it is taken from the state, as
            // processColumns also does.
            priority = state;
        }
    }

    /**
     * get the sandbox for this ResourceRequest
     * @return the sandbox of this request
     */
    @Override
    public Sandbox getSandbox() {
        return sandbox;
    }

    /**
     * get the provider ID of this fdp.
     *
     * @return the provider id.
     * @see FieldDataProvider
     */
    @Override
    public int getFieldDataProviderId() {
        // The same id 20 is passed as the provider id to every field constructor in this class.
        return 20;
    }

    /**
     * Returns a field list provider.
     * The field list provider can provide lists of fields.
     *
     * @param fs the field sandbox this operation uses
     */
    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox fs) {
        // fs must be a Sandbox; the cast is not checked.
        return ((Sandbox) fs).getFieldListProvider();
    }


    public long getProjectId() {
        return projectId;
    }

    public long getTaskId() {
        return taskId;
    }

    public long getGenerationNum() {
        return generationNum;
    }

    public void setGenerationNum(long i) {
        generationNum = i;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * A task-level request returns its task id; a Project-level one has task id -1 and returns the
     * project id. getTask and resolveIds compare this result with the project id to tell the two
     * kinds apart.
     */
    public long getWorkId() {
        return taskId >= 0 ? taskId : projectId;
    }

    public Object getParent() {
        return parent;
    }

    /**
     * Returns the parent's project when there is one; otherwise looks up a skeleton project by id
     * at version 1 in the given sandbox, creating and registering one when missing, and opens it
     * in either case.
     */
    public Project getOrLoadProject(Sandbox section) {
        Project r = getProject();
        if (r == null) {
            r = section.findSkeletonProject(projectId, 1);
            if (r == null) {
                r = new Project(section);
                r.setSessionInfo(projectId, 1);
                section.addSkeletonProject(r);
            }
            r.openSkeletonAnywhere();
        }
        return r;
    }

    /**
     * Returns null for a Project-level request. With no parent it loads the project, refreshes its
     * tasks only when it is already loaded, and scans the task list for the work id; a parent that
     * is set is cast to Task, so for task-level requests it must be one.
     */
    public Task getTask(Sandbox section) {
        if (getWorkId() != getProjectId()) {
            Task r = (Task) getParent();
            if (r == null) {
                final Project p = getOrLoadProject(section);
                if (p != null) {
                    if (p.isLoaded()) {
                        p.refreshTasks();
                    }
                    final ExtIterator iter = p.getTaskListIterator();
                    iter.reset();
                    while (iter.hasNext()) {
                        final Task t = (Task) iter.next();
                        if (t.getInternalId() == getWorkId()) {
                            return t;
                        }
                    }
                }
            } else {
                return r;
            }
        }
        return null;
    }

    /**
     * Resolves through the parent: a Project directly, a Task through its project, and anything
     * else or no parent gives null.
     */
    public Project getProject() {
        if (parent instanceof Project) {
            return (Project) parent;
        }
        if (parent instanceof Task) {
            return ((Task) parent).getProject();
        }
        return null;
    }

    /**
     * No undo and no id update happen here; linkToParent must be called separately for the request
     * to take the new parent's ids.
     */
    public void setParent(final Object newParent) {
        parent = newParent;
    }


    /** check the permission for the passed field.
     * Returns true if the access can take place, false otherwise.
     * Without a permission-providing parent only mode 0 is allowed.
     *
     * @param field the field to check permissions for
     * @return true if the access can take place. Safe to access the data.
     * @see FieldPermissionProvider#checkPermission
     */
    @Override
    public boolean checkPermission(Field field, int whatmode) {
        // Delegates to the parent when the parent checks permissions; with any other parent, or
        // none, only mode 0 passes.
        if (parent instanceof FieldPermissionProvider) {
            return ((FieldPermissionProvider) parent).checkPermission(field, whatmode);
        }
        return whatmode == 0;
    }

    /**
     * When loading ResourceRequests from the database, this is usually
     * called to notice that the Task or Project changed ID.
     *
     * @param force during cut and paste we change the value so there's no conditional
     */
    public void linkToParent(final boolean force) {
        // Ids below zero count as unset and are filled from the parent; with force they are
        // overwritten even when set. For a Project parent the task id becomes -1, marking a
        // Project-level request. A parent of neither type fails the Verify check and leaves both
        // ids alone.
        if (parent instanceof Task) {
            final Task task = (Task) parent;
            if (projectId < 0 || force) {
                projectId = task.getProjectID();
            }
            if (taskId < 0 || force) {
                taskId = task.getInternalId();
            }
        } else if (parent instanceof Project) {
            if (projectId < 0 || force) {
                projectId = ((Project) parent).getInternalId();
            }
            if (taskId < 0 || force) {
                taskId = -1;
            }
        } else {
            Verify.check(false);
        }
    }

    @Override
    public long getInternalId() {
        return internalId;
    }

    @Override
    public ExtIterator getSummaryIterator() {
        // Requests have no summary levels, so there is nothing to iterate.
        return null; // never any summary tasks
    }


    /**
     * Get the user data block
     */
    @Override
    public UserDataBlock getUserDataBlock() {
        // Needs blob data to be present.
        return blobData.getUserData();
    }

    /**
     * Lets the blob register the resource and commitments it refers to with vr; a request without
     * blob data adds nothing.
     */
    public void validate(Sandbox section, ValidateRequirements vr) {
        if (blobData != null) {
            blobData.validate(section, vr);
        }
    }


    /**
     * rebind this item to a different sandbox.
     *
     * @param newsandbox the new sandbox
     */
    public boolean rebindSandbox(Sandbox newsandbox) {
        // The sandbox is replaced first, since the organization lookup and the blob relink below
        // both work against the new one.
        sandbox = newsandbox;

        // The organization is looked up by id in the new sandbox, replacing any DummyOrganization;
        // a null organization stays null. A sandbox without that organization (the server's copy,
        // which loads no organization tree) keeps its id in a DummyOrganization, so a save writes it.
        if (organization != null) {
            Organization bound = newsandbox.getOrganizationById(organization.getInternalId(), false, false);
            organization = bound != null ? bound : new Organization.DummyOrganization(organization.getInternalId());
        }
        // The owner is set before relink so each commitment's request points here when relink
        // reloads its resource.
        blobData.setOwner(this);
        blobData.relink(newsandbox);
        return true;
    }

    /**
     * Attempt to resolve ids to references via the sandbox.
     * Always returns true.
     */
    public boolean resolveIds(Sandbox section, boolean isLoad) {
        // Only a request with no parent and a positive project id is resolved. The version 0
        // project is looked up in the sandbox; when absent a new one is opened, and during a load
        // versions 1 to 8 are opened in turn, stopping after the first that does not load. Only a
        // newly created project is registered and made the parent; a task with the work id then
        // replaces it as parent when one is found.
        if (parent == null && getProjectId() > 0) {
            Project p = section.findLoadedProject(projectId, 0);
            if (p == null) {
                p = new Project(section);
                p.setSessionInfo(projectId, 0);
                p.openFullAnywhere();
                for (int version = 1; isLoad && p.isLoaded() && version <= 8; version++) {
                    p.setSessionInfo(projectId, version);
                    p.openFullAnywhere();
                }
                section.addLoadedProject(p);
                setParent(p);
            }
            // Skipped for Project-level requests, whose work id equals the project id.
            if (getWorkId() != getProjectId() && p != null) {
                final ExtIterator iter = p.getTaskListIterator();
                iter.reset();
                Task t = null;
                while (iter.hasNext()) {
                    t = (Task) iter.next();
                    if (t.getInternalId() == getWorkId()) {
                        setParent(t);
                        break;
                    }
                }
            }
        }

        return true;

    }


    /**
     * Unlike rebindSandbox, an organization the new sandbox lacks becomes null rather than a
     * DummyOrganization, and resolveIds runs in load mode to find the parent before the blob is
     * relinked.
     */
    public boolean reloadSandbox(Sandbox newSandbox) {
        sandbox = newSandbox;
        organization = organization != null ? newSandbox.findOrganizationById(organization.getInternalId()) : null;

        resolveIds(newSandbox, true);
        blobData.setOwner(this);
        blobData.relink(newSandbox);
        return true;

    }



    /**
     * Process column values. In a load property, values are set from the retrieved
     * column, except for id, which is used to retrieve the column. In a save
     * property, current values are set into columns.
     *
     * @param columnControl the column control object
     * @exception DBInterfaceException if an error occurs
     */
    @Override
    public void processColumns(ProcessColControl columnControl)
        throws DBInterfaceException {
        // One method serves both directions: on a write the current values go into the columns, on
        // a read each assignment takes the column's value. The organization travels as an id: -1
        // for none on a write; on a read -1 gives null and any other id a DummyOrganization.
        long newOrgId = 0;

        if (columnControl.isWriteOperation()) {
            newOrgId = organization != null ? organization.getInternalId() : -1;
            // On a write the priority is reset from the state before any column is processed.
            setPriority(state);
        }

        // The internal id is the only column passed true here, and it is the table's key column.
        internalId = processColumn(columnControl, Table.internalIdColumn, internalId, true);
        projectId = processColumn(columnControl, Table.projectIdColumn, projectId, false);
        taskId = processColumn(columnControl, Table.wpIdColumn, taskId, false);
        generationNum = processColumn(columnControl, Table.generationNumColumn, generationNum, false);
        newOrgId = processColumn(columnControl, Table.orgIdColumn, newOrgId, false);
        state = processColumn(columnControl, Table.stateColumn, state, false);
        name = processColumn(columnControl, Table.nameColumn, name, false);
        // The whole blob travels through the Data column as one object.
        blobData = (BlobData) processColumn(columnControl, Table.dataColumn, blobData, false, true);
        // previous versions retrieve the name from the BlobData
        if (blobData != null && blobData.legacyName != null && blobData.legacyName.length() > 0) {
            name = blobData.legacyName;
        }
        datedSlots = (SlotLinkedList) processColumn(columnControl, Table.commentsColumn, datedSlots, false);
        internalLock = processColumn(columnControl, Table.internalLockColumn, internalLock, false);
        // the ProjOrWPID is redundant, sets it
        processColumn(columnControl, Table.projOrWpIdColumn, taskId >= 0 ? taskId : projectId, false);
        // slot dates
        processColumn(columnControl, Table.startColumn, getDate(getStartDate()), false);
        // The start and finish columns are derived from the schedule slots and their return values
        // are dropped, so a read takes nothing from them. Example: with no slots getStartDate
        // gives -1 and that value is what getDate receives.
        processColumn(columnControl, Table.finishColumn, getDate(getFinishDate()), false);
        // After a read the organization is rebuilt from its id, the priority follows the state,
        // and the commitments in the blob just read are pointed at this request.
        if (columnControl.isReadOperation()) {
            organization = newOrgId >= 0 ? new Organization.DummyOrganization(newOrgId) : null;
            setPriority(state);
            blobData.setOwner(this);
        }
    }

    /**
     * the name may be null.
     */
    public String getRequestName() {
        // toString and the name comparisons in compareTo and NameField use this value as it
        // stands.
        return name;
    }


    @Override
    public String toString() {
        return getRequestName();
    }

    /**
     * Calls equals on the current name, so that name must not be null; an unchanged name records
     * no undo and changes nothing.
     */
    public void setName(String newname) {
        if (!name.equals(newname)) {
            saveUndo();
            this.name = newname;
        }
    }


    @Override
    public Organization getOrganization() {
        return organization;
    }

    /**
     * Compares object identity, so a different Organization instance with the same id still counts
     * as a change and records undo.
     */
    public void setOrganization(Organization newOrg) {
        if (organization != newOrg) {
            saveUndo();
            organization = newOrg;
        }
    }

    /**
     * get the priority of the request.
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * return the current state.
     * The previous state is kept in the blobData.
     */
    public int getState() {
        return state;
    }

    /**
     * Linear scan over the given states; an empty array matches nothing.
     */
    public boolean isStateIn(int[] states) {
        for (int i = 0; i < states.length; i++) {
            if (state == states[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used by the fields with their updateTriggers: with {6}, a request in state 6 that is edited
     * through a field moves to state 0, while one in any other state keeps its state.
     */
    public void setStateIfIn(int[] states, int newState) {
        if (isStateIn(states)) {
            setState(newState);
        }
    }

    /**
     * Records undo and saves the current state as the previous state unless both already agree
     * with newState. Example: state 3 with previous 1 and newState 3 still runs and makes the
     * previous state 3; a second call with 3 then does nothing.
     */
    public void setState(int newState) {
        if (BlobData.getPreviousState(blobData) != state || state != newState) {
            saveUndo();
            BlobData.setPreviousState(blobData, state);
            state = newState;
        }
    }


    /**
     * Records undo only on an actual change; the super call performs the change itself.
     */
    @Override
    public void setDBstate(int state) {
        if (getDBstate() != state) {
            saveUndo();
            super.setDBstate(state);
        }
    }

    /**
     * Sets the id directly, without undo or DB state change.
     */
    public void setInternalId(long newId) {
        internalId = newId;
    }

    /**
     * Resource, job classification, skills, commitments and time scales all live in the blob; the
     * blob's setters record their own undo steps.
     */
    public LaborResource getResource() {
        return blobData.getResource();
    }

    public void setResource(LaborResource newResource) {
        blobData.setResource(newResource);
    }

    @Override
    public JobClassification getJobClassification() {
        return blobData.getJobClassification();
    }

    public void setJobClassification(JobClassification newClassification) {
        blobData.setJobClassification(newClassification);
    }

    public LinkedNodeList getSkills() {
        return blobData.getSkills();
    }

    public void setSkills(LinkedNodeList newSkills) {
        blobData.setSkills(newSkills);
    }

    public LinkedNodeList getCommitments() {
        return blobData.getCommitments();
    }

    // this is the timescale of the effort/length values.
    public TimeScale getTimeScale() {
        return blobData.getTimeScale();
    }

    public void setTimeScale(TimeScale value) {
        blobData.setTimeScale(value);
    }

    /**
     * Used as the rate scale of FieldRateData values, while getTimeScale supplies their effort
     * scale; a new blob starts with day.
     */
    public TimeScale getRateTimeScale() {
        return blobData.getRateTimeScale();
    }

    public void setRateTimeScale(TimeScale value) {
        blobData.setRateTimeScale(value);
    }

    /**
     * checks to see if any slot falls inside the range.
     */
    public boolean containsSlotBetween(long start, long end) {
        // Overlap test on the blob's schedule slot list; ReqEffortRateField.canRead relies on it
        // for ranged reads.
        return blobData.getScheduleSlots().overlaps(start, end);
    }


    /**
     * Applies to the whole schedule slot list with no range; RequestEffortField calls it when no
     * data range is given.
     */
    public void setEffort(double us) {
        blobData.getScheduleSlots().setTotalAmount(us);
    }

    /**
     * Follows the parent's work schedule; without a Task or Project parent a soft check fires and
     * a default schedule is returned.
     */
    private WorkSchedule getWorkSchedule() {
        if (parent instanceof Task) {
            return ((Task) parent).getWorkSchedule();
        } else if (parent instanceof Project) {
            return ((Project) parent).getWorkScheduleField();
        } else {
            Verify.checkSoft(false);
            return WorkSchedule.createDefault();
        }
    }

    /**
     * A zero-length range calls addTotalRate with 0 whatever value is given, a zero value over a
     * real range calls restrict, and any other value calls addTotalRate over the range with the
     * parent's work schedule. Example: start 10, finish 10 and value 8 pass 0.
     */
    public void setEffortBetween(long start, long finish, double value) {
        if (start == finish) {
            blobData.getScheduleSlots().addTotalRate(start, finish, getWorkSchedule(), 0d);
        } else if (value == 0) {
            blobData.getScheduleSlots().restrict(start, finish);
        } else {
            blobData.getScheduleSlots().addTotalRate(start, finish, getWorkSchedule(), value);
        }
    }

    public void setRate(double rate) {
        blobData.getScheduleSlots().setRate(rate);
    }

    /**
     * Same three cases as setEffortBetween, using addRateSlot in place of addTotalRate.
     */
    public void setRateBetween(long start, long finish, double value) {
        if (start == finish) {
            blobData.getScheduleSlots().addRateSlot(start, finish, getWorkSchedule(), 0.0);
        } else if (value == 0) {
            blobData.getScheduleSlots().restrict(start, finish);
        } else {
            blobData.getScheduleSlots().addRateSlot(start, finish, getWorkSchedule(), value);
        }
    }

    /**
     * Total work over all the schedule slots.
     */
    public double getTotalEffort() {
        return blobData.getScheduleSlots().getTotalWork();
    }

    /**
     * The subtraction loop visits only commitments whose slot lists overlap the range, and the
     * result is clamped. Example: 40 requested in the range with commitments holding 30 and 15
     * there gives -5, returned as 0.
     */
    public double getNetEffortBetween(long start, long finish) {
        // requested effort minus the committed effort, never below zero
        double r = getEffortBetween(start, finish);
        if (!blobData.getCommitments().isEmpty()) {
            ResourceCommitment rc;
            for (Iterator i = blobData.getCommitments().iterator(); i.hasNext(); ) {
                rc = (ResourceCommitment) i.next();
                if (!rc.getSlotList().hasNoSlots() && rc.getSlotList().getStart() < finish &&
                    rc.getSlotList().getEnd() > start) {
                    r -= rc.getSlotList().getWorkBetween(start, finish);
                }
            }
        }
        return r < 0 ? 0 : r;
    }

    /**
     * The overlap test returns 0.0 without calling getWorkBetween when the slots lie wholly
     * outside the range. Example: slots from 10 to 20 and a range from 20 to 30 give 0.0, because
     * the end 20 is not after the start 20.
     */
    public double getEffortBetween(long start, long finish) {
        if (!blobData.getScheduleSlots().hasNoSlots() &&
                blobData.getScheduleSlots().getStart() < finish &&
                blobData.getScheduleSlots().getEnd() > start) {
            return blobData.getScheduleSlots().getWorkBetween(start, finish);
        } else {
            return 0.0;
        }
    }

    /**
     * Average rate over all the schedule slots.
     */
    public double getTotalRate() {
        return blobData.getScheduleSlots().getAverageRate();
    }

    /**
     * Same overlap test as getEffortBetween, returning 0.0 when the slots lie outside the range.
     */
    public double getRateBetween(long start, long finish) {
        if (!blobData.getScheduleSlots().hasNoSlots() &&
                blobData.getScheduleSlots().getStart() < finish &&
                blobData.getScheduleSlots().getEnd() > start) {
            return blobData.getScheduleSlots().getAverageRateBetween(start, finish);
        } else {
            return 0.0;
        }
    }


    /**
     * Averages across all the requests of rri as total work over total slot length, so longer
     * requests weigh more; with slot null whole slot lists count, otherwise only the parts inside
     * the slot. Example: overlaps of 8 and 8 with work 4 and 12 give 16 / 16 = 1. With no
     * requests, or zero total length, the result is 0.0. rri is reset before the loop, and
     * returnIt may be null.
     */
    public static double averageRate(final ExtIterator rri,
                                     final Slot slot,
                                     final FieldRateData returnIt) {
        boolean first = true;
        long length = 0;
        double work = 0;
        // These default scales are what returnIt receives when there are no requests; otherwise
        // the scales of the first request replace them.
        TimeScale effortScale = TimeScale.hour;
        TimeScale rateScale = TimeScale.day;
        for (rri.reset();
                rri.hasNext(); ) {
            final ResourceRequest rr = (ResourceRequest) rri.next();
            if (first) {
                effortScale = rr.getTimeScale();
                rateScale = rr.getRateTimeScale();
                first = false;
            }
            if (slot != null) {
                length += rr.getScheduleSlots().overlapLength(slot.getStart(), slot.getEnd());
                work += rr.getEffortBetween(slot.getStart(), slot.getEnd());
            } else {
                length += rr.getScheduleSlots().getTotalLength();
                work += rr.getTotalEffort();
            }
        }
        // A zero total length gives 0.0 rather than a division by zero.
        final double r = length > 0 ? work / length : 0.0;
        if (returnIt != null) {
            returnIt.setValues(r, effortScale, rateScale);
        }
        return r;
    }

    /**
     * The blob's own slot list object, which callers such as ReqEffortRateField read from.
     */
    public WorkScheduleSlotList getScheduleSlots() {
        return blobData.getScheduleSlots();
    }

    public ExtIterator getScheduleSlotIterator() {
        return blobData.getScheduleSlots().iterator();
    }

    /**
     * The comments as dated slots, created on first use.
     */
    public SlotLinkedList getDatedSlots() {
        // Lazy creation means callers never receive null; this new list is not marked read-only,
        // unlike those the constructors and readExternal set up.
        if (datedSlots == null) {
            datedSlots = new SlotLinkedList();
        }
        return datedSlots;
    }

    /**
     * Replaces the list reference without undo and without changing its read-only flag.
     */
    public void setDatedSlots(final SlotLinkedList newslots) {
        datedSlots = newslots;
    }

    /**
     * Enter a value at the specified Date, and end the text of the prior date there
     *
     * @param date the date when the new value is to be entered
     * @param value the string to enter. This is supposed to be a FieldStringData
     */
    public void putTextAt(long date, FieldStringData value) {
        // Splits at date: the slot in force there is cut to end at date and the new text runs to
        // its old end; with no slot at date the new text runs to the start of the list, or to
        // Long.MAX_VALUE on an empty list. Example: "a" from 100 to MAX and new text at 150 leave
        // "a" from 100 to 150 and the new text from 150 to MAX; on a list starting at 100, text at
        // 50 runs from 50 to 100.
        final ExtIterator firstIter = getDatedSlots().findAt(date);
        long enddate = Long.MAX_VALUE;
        if (firstIter == null) {
                if (!getDatedSlots().hasNoSlots()) {
                    enddate = getDatedSlots().getStart();
                }
        } else {
            enddate = ((DatedFieldDataSlot) firstIter.current()).getEnd();
            ((DatedFieldDataSlot) firstIter.current()).setEnd(date);
        }
        // The value is cloned so later changes to the caller's object do not reach the stored
        // slot.
        getDatedSlots().addSlot(new DatedFieldDataSlot(date, enddate, (FieldStringData) value.clone()));
    }

    /**
     * pick up the text at the specified date
     */
    public FieldStringData getTextAt(long date) {
        // Returns the stored object itself rather than a copy; null when findAt finds nothing or
        // the iterator has no element.
        final ExtIterator firstIter = getDatedSlots().findAt(date);
        if (firstIter == null || !firstIter.hasNext()) {
            return null;
        } else {
            return (FieldStringData) ((DatedFieldDataSlot) firstIter.current()).getData();
        }
    }


    /**
     * @return the start of the scheduled slots, or -1 if there are none
     */
    public long getStartDate() {
        return blobData != null ? blobData.getStartDate() : -1;
    }

    /**
     * @return the finish of the scheduled slots, or -1 if there are none
     */
    public long getFinishDate() {
        return blobData != null ? blobData.getFinishDate() : -1;
    }

    /**
     * get the internal lock.
     */
    @Override
    public long getInternalLock() {
        return internalLock;
    }

    /**
     * Set directly by lock and by the database copy in lock, without undo or DB state change.
     */
    @Override
    public void setInternalLock(long newLock) {
        internalLock = newLock;
    }


    /**
     * Marks an unchanged item as modified (1 = unchanged, 3 = modified, 4 = deleted).
     *
     * This is called every time the data is modified.
     * Propagate this change up to the parent.
     */
    @Override
    public void markModified() {
        // A new request (2) and one already modified keep their DB state, and a deleted one (4)
        // only triggers a soft check; in every case the parent is told when it tracks
        // modifications.
        if (getDBstate() == 1) {
            setDBstate(3);
        } else if (getDBstate() == 4) {
            Verify.checkSoft(false, "Shouldn't be able to edit a deleted request");
        }
        Object par = getParent();
        if (par instanceof ModifyTracker) {
            ((ModifyTracker) par).markModified();
        }
    }

    /**
     * Gets the performing organisations from the parent task or project
     */
    public PerformingOrgs getPerformingOrgs() {
        // Returns null without a Task or Project parent; ValidResCriteria then accepts every labor
        // resource that is not of type 2.
        Object parent = getParent();
        if (parent instanceof Task) {
            return ((Task) parent).getPerformingOrgs();
        } else if (parent instanceof Project) {
            return ((Project) parent).getPerformingOrgs();
        } else {
            return null;
        }

    }


    @Override
    public boolean isUndoable() {
        return true;
    }

    /**
     * The Undo constructor snapshots the current values, so this must run before a field changes;
     * nothing is recorded unless the active undo manager has a sequence open.
     */
    public void saveUndo() {
        if (ExtUndoManager.getActiveManager() != null &&
            ExtUndoManager.getActiveManager().isSequenceActive()) {
            ExtUndoManager.getActiveManager().addUndo(new Undo());
        }
    }

    /**
     * Undo record for the data kept directly in the request.
     */
    class Undo extends ExtUndo {
        /**
         * Snapshot filled by saveState; after an undo or redo these fields hold the values that
         * were swapped out of the request.
         */
        public int dbState;
        public Organization organization;
        public int state;
        public int blobState;
        public SlotLinkedList datedSlots;
        public String name;

        /**
         * Captures the request's values at the moment the record is made, which is why saveUndo
         * runs before each change.
         */
        public Undo() {
            super("Resource Request edit data");
            saveState(this);
        }

        @Override
        public void undo() {
            // undo and redo both call restoreState, which swaps, so each call returns the request
            // to the other snapshot.
            super.undo();
            restoreState(this);
        }

        @Override
        public void redo() {
            super.redo();
            restoreState(this);
        }

    }

    /**
     * Save the data for an undo operation.
     */
    public void saveState(Undo toWhere) {
        // The blob's previous state is read here too, 0 when the blob is missing.
        toWhere.dbState = getDBstate();
        toWhere.organization = organization;
        toWhere.state = state;
        toWhere.blobState = blobData != null ? BlobData.getPreviousState(blobData) : 0;
        // Only the list reference is saved, not a copy of its slots.
        toWhere.datedSlots = datedSlots;
        toWhere.name = name;
    }

    /**
     *
     * restore data from the save state object.
     * This actually swaps them, so when you do an undo redo is saved.
     */
    public void restoreState(Undo fromWhere) {
        // Each value is swapped with the record rather than copied, so after an undo the record
        // holds the values a redo needs.
        int tempInt = getDBstate();
        setDBstate(fromWhere.dbState);
        fromWhere.dbState = tempInt;

        Organization tempOrg = organization;
        organization = fromWhere.organization;
        fromWhere.organization = tempOrg;

        tempInt = state;
        state = fromWhere.state;
        fromWhere.state = tempInt;


        // Requires blob data, as getPreviousState dereferences it.
        tempInt = BlobData.getPreviousState(blobData);
        BlobData.setPreviousState(blobData, fromWhere.blobState);
        fromWhere.blobState = tempInt;


        SlotLinkedList templist = datedSlots;
        datedSlots = fromWhere.datedSlots;
        fromWhere.datedSlots = templist;

        String tempString = name;
        name = fromWhere.name;
        fromWhere.name = tempString;

    }

    /**
     * Holds the data saved as one object in the Data column and through its own versioned stream;
     * owner is the request each commitment is bound to.
     */
    static class BlobData implements Externalizable {
        public static final long serialVersionUID = 1L;

        /**
         * The commitments of the request.
         */
        private LinkedNodeList commitments;
        /**
         * The named labor resource, or null; validate and relink skip it when null.
         */
        private LaborResource resource;
        private JobClassification jobClassification;
        /**
         * Skill objects; relink replaces each with the sandbox's matching skill or drops it.
         */
        private LinkedNodeList skills;

        /**
         * Effort and rate over dates; its first start and last end give the request's start and
         * finish dates.
         */
        private WorkScheduleSlotList scheduleSlots;
        private TimeScale timeScale;
        private UserDataBlock userDataBlock;
        private ResourceRequest owner;
        /**
         * Name read from a version 1 or older stream when no owner was set to take it;
         * processColumns copies a non-empty value onto the request.
         */
        public String legacyName = "";
        private TimeScale rateTimeScale;
        /**
         * The state before the last setState; it is not in this blob's Undo, the request-level
         * Undo carries it as blobState.
         */
        private int previousState;

        /**
         * Defaults: hour effort scale, day rate scale, empty undo-enabled skill and commitment
         * lists, a read-only schedule slot list and an empty user data block.
         */
        public BlobData(final ResourceRequest newOwner) {
            super();
            owner = newOwner;
            resource = null;
            jobClassification = null;
            skills = new LinkedNodeList();
            skills.setUndoEnabled(true);
            scheduleSlots = new WorkScheduleSlotList();
            scheduleSlots.setReadOnly(true);
            commitments = new LinkedNodeList();
            commitments.setUndoEnabled(true);
            timeScale = TimeScale.hour;
            rateTimeScale = TimeScale.day;
            userDataBlock = new UserDataBlock();
            previousState = 0;
        }

        /**
         * Externalizable construction uses this before readExternal; the owner stays null until
         * setOwner.
         */
        public BlobData() {
            this((ResourceRequest) null);
        }

        public BlobData(final Sandbox section, final ResourceRequest newOwner) {
            this(newOwner);
            jobClassification = section.getRootJobClassification();
        }

        /**
         * Skills, schedule slots and user data are cloned, while resource and job classification
         * are shared. Each commitment is cloned and bound to the original's owner, so callers
         * follow with setOwner, as the copy paths in ResourceRequest do.
         */
        public BlobData(final BlobData original) {
            super();
            resource = original.resource;
            jobClassification = original.jobClassification;
            skills = (LinkedNodeList) original.skills.clone();
            scheduleSlots = (WorkScheduleSlotList) original.scheduleSlots.clone();
            timeScale = original.timeScale;
            rateTimeScale = original.rateTimeScale;
            userDataBlock = (UserDataBlock) original.userDataBlock.clone();
            owner = original.owner;
            commitments = new LinkedNodeList();
            ExtIterator iter = original.commitments.extIterator();
            iter.reset();
            while (iter.hasNext()) {
                final ResourceCommitment next = (ResourceCommitment) ((ResourceCommitment) iter.next()).clone();
                next.setRequest(owner);
                commitments.add(next);
            }
            legacyName = original.legacyName;
            previousState = original.previousState;
        }

        /**
         * Returns a deep copy.
         */
        @Override
        public Object clone() {
            return new BlobData(this);
        }

        /**
         * Repoints every commitment at the new owner; needed after cloning, reading or rebinding
         * so commitments do not refer to another request.
         */
        public void setOwner(final ResourceRequest newOwner) {
            owner = newOwner;
            ExtIterator iter = commitments.extIterator();
            iter.reset();
            while (iter.hasNext()) {
                ((ResourceCommitment) iter.next()).setRequest(owner);
            }
        }

        @Override
        public void writeExternal(ObjectOutput out)
                throws IOException {
            /**
             * Version 3 adds the rate time scale, version 4 the previous state
             */
            final int version = 4;
            // Written in order: job classification and skills as dummies, schedule slots,
            // commitments, effort scale ordinal, user data, resource value, rate scale ordinal and
            // previous state; readExternal must read in that order. No name is written, unlike
            // version 1 and earlier.
            out.writeInt(version);
            out.writeObject(jobClassification != null ? jobClassification.toDummy() : null);
            out.writeInt(skills.size());
            for (Iterator i = skills.iterator(); i.hasNext(); ) {
                out.writeObject(((Skill) i.next()).toDummy());
            }
            out.writeObject(scheduleSlots);
            commitments.writeExternal(out);
            out.writeInt(timeScale.getOrdinal());
            out.writeObject(userDataBlock);
            out.writeObject(resource != null ? resource.getValue() : null);
            out.writeInt(rateTimeScale.getOrdinal());
            out.writeInt(previousState);
        }

        @Override
        public void readExternal(ObjectInput in)
                throws IOException,
                       ClassNotFoundException {
            // Version 1 or older streams begin with a name; it goes straight to the owner without
            // undo, or into legacyName when there is no owner.
            int version = in.readInt();
            if (version <= 1) {
                final String newName = (String) in.readObject();
                if (owner != null) {
                    assignName(owner, newName);
                } else {
                    legacyName = newName;
                }
            }

            jobClassification = (JobClassification) in.readObject();
            // The skill count comes first, then that many objects, appended to the list already
            // present.
            for (int i = in.readInt(); i > 0; i--) {
                skills.add(in.readObject());
            }
            scheduleSlots = (WorkScheduleSlotList) in.readObject();
            // Marked read-only again since the read replaced the list object.
            scheduleSlots.setReadOnly(true);
            commitments.readExternal(in);
            // The ordinal written by writeExternal is mapped back to a TimeScale.
            timeScale = TimeScale.forOrdinalOrNone(in.readInt());
            userDataBlock = (UserDataBlock) in.readObject();
            // Version 0 streams carry no resource, which then stays null.
            if (version >= 1) {
                resource = (LaborResource) in.readObject();
            }
            // Older streams keep the constructor's day rate scale and previous state 0.
            if (version >= 3) {
                rateTimeScale = TimeScale.forOrdinalOrNone(in.readInt());
            }
            if (version >= 4) {
                previousState = in.readInt();
            }
        }

        /**
         * Adds the resource's id to vr when it is not already there and lets each commitment add
         * its own requirements.
         */
        public void validate(Sandbox section, ValidateRequirements vr) {
            if (resource != null) {
                vr.addIdTwoIfAbsent(resource.getInternalId(), section);
            }
            if (!commitments.isEmpty()) {
                for (Iterator i = commitments.iterator(); i.hasNext(); ) {
                    ((ResourceCommitment) i.next()).validate(section, vr);
                }
            }
        }

        /**
         * Rebinds the referenced objects to the given sandbox.
         * Skills that cannot be found there are dropped.
         */
        public boolean relink(Sandbox newSection) {
            // Resource, job classification, each skill, the schedule slots and each commitment's
            // resource are bound to newSection. Skills are replaced in place through the list
            // iterator, and a skill not found there is removed, so the list can shrink.
            if (resource != null) {
                resource = resource.getInSandbox(newSection);
            }
            if (jobClassification != null) {
                jobClassification = jobClassification.getFromSandbox(newSection);
            }
            ExtListIterator iter = skills.extListIterator();
            iter.reset();
            Skill sk;
            while (iter.hasNext()) {
                sk = ((Skill) iter.next()).resolveIn(newSection);
                if (sk != null) {
                    iter.remove();
                    iter.add(sk);
                } else {
                    iter.remove();
                }
            }
            scheduleSlots.apply(newSection);
            if (!commitments.isEmpty()) {
                ResourceCommitment next;
                for (Iterator i = commitments.iterator(); i.hasNext(); ) {
                    next = (ResourceCommitment) i.next();
                    next.loadResource(newSection);
                    // Each commitment is bound to the owner again after its resource is reloaded.
                    next.setRequest(owner);
                }
            }
            return true;
        }


        /**
         * The start and finish of the scheduling data is embedded inside the work slot list
         */
        public long getStartDate() {
            // -1 when there is no slot list or it has no slots; ResourceRequest.getStartDate and
            // getFinishDate pass these through.
            return scheduleSlots != null && !scheduleSlots.hasNoSlots() ? scheduleSlots.getStart() : -1;
        }

        public long getFinishDate() {
            return scheduleSlots != null && !scheduleSlots.hasNoSlots() ? scheduleSlots.getEnd() : -1;
        }

        public LinkedNodeList getCommitments() {
            return commitments;
        }

        public LaborResource getResource() {
            return resource;
        }

        /**
         * Setting the resource records undo, like the other setters here.
         */
        public void setResource(LaborResource res) {
            // Identity comparison, so passing the same object records nothing; the undo snapshot
            // is taken before the assignment so it holds the old value.
            if (resource != res) {
                recordUndo();
                resource = res;
            }
        }

        public void setJobClassification(JobClassification newClassification) {
            if (jobClassification != newClassification) {
                recordUndo();
                jobClassification = newClassification;
            }
        }

        public JobClassification getJobClassification() {
            return jobClassification;
        }

        /**
         * The list reference is replaced, not its contents; SkillsField.storeData and the skills
         * editor each pass a new list.
         */
        public void setSkills(LinkedNodeList newSkills) {
            if (skills != newSkills) {
                recordUndo();
                skills = newSkills;
            }
        }

        public LinkedNodeList getSkills() {
            return skills;
        }

        public WorkScheduleSlotList getScheduleSlots() {
            return scheduleSlots;
        }

        public void setTimeScale(TimeScale ds) {
            if (timeScale != ds) {
                recordUndo();
                timeScale = ds;
            }
        }

        public TimeScale getTimeScale() {
            return timeScale;
        }

        public TimeScale getRateTimeScale() {
            return rateTimeScale;
        }

        public void setRateTimeScale(TimeScale newScale) {
            if (rateTimeScale != newScale) {
                recordUndo();
                rateTimeScale = newScale;
            }
        }


        public UserDataBlock getUserData() {
            return userDataBlock;
        }


        /**
         * Same guard as the request's saveUndo, but records this blob's own Undo.
         */
        public void recordUndo() {
            final ExtUndoManager undoManager = ExtUndoManager.getActiveManager();
            if (undoManager != null && undoManager.isSequenceActive()) {
                undoManager.addUndo(new Undo());
            }
        }

        /**
         * Only the five values below are saved; previousState belongs to the request-level record.
         */
        public void saveState(Undo toWhere) {
            toWhere.resource = resource;
            toWhere.jobClassification = jobClassification;
            toWhere.skills = skills;
            toWhere.timeScale = timeScale;
            toWhere.rateTimeScale = rateTimeScale;
        }

        /**
         * Swaps each value with the record, as the request's restoreState does.
         */
        public void restoreState(Undo fromWhere) {
            LaborResource tempRes = resource;
            resource = fromWhere.resource;
            fromWhere.resource = tempRes;

            JobClassification tempClassification = jobClassification;
            jobClassification = fromWhere.jobClassification;
            fromWhere.jobClassification = tempClassification;

            LinkedNodeList tempList = skills;
            skills = fromWhere.skills;
            fromWhere.skills = tempList;

            TimeScale tempTS = timeScale;
            timeScale = fromWhere.timeScale;
            fromWhere.timeScale = tempTS;

            tempTS = rateTimeScale;
            rateTimeScale = fromWhere.rateTimeScale;
            fromWhere.rateTimeScale = tempTS;
        }

        /**
         * The previous state of the request is kept in the blob.
         */
        public static int getPreviousState(BlobData blobData) {
            // blobData must not be null.
            return blobData.previousState;
        }

        /**
         * Returns the value it stored; no undo is recorded here, since setState has already saved
         * the request-level undo.
         */
        public static int setPreviousState(BlobData blobData, int newState) {
            return blobData.previousState = newState;
        }

        /**
         * Undo record for the data kept in the blob.
         */
        class Undo extends ExtUndo {
            /**
             * Snapshot of the five blob values that saveState copies.
             */
            public LaborResource resource;
            public JobClassification jobClassification;
            public LinkedNodeList skills;
            public TimeScale timeScale;
            public TimeScale rateTimeScale;

            /**
             * Snapshot taken at construction, through the enclosing BlobData.
             */
            public Undo() {
                super("Resource Request edit data");
                BlobData.this.saveState(this);
            }

            @Override
            public void undo() {
                super.undo();
                BlobData.this.restoreState(this);
            }

            @Override
            public void redo() {
                super.redo();
                BlobData.this.restoreState(this);
            }
        }

    }


    /**
     * Same value as getInternalId; lock builds its WHERE clause from it.
     */
    @Override
    public long getInternalID() {
        return getInternalId();
    }

    /**
     * This and the OrganizedPO members below return fixed values or do nothing for requests.
     */
    @Override
    public OrganizedPO getOtherMe() {
        return null;
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isPublished() {
        return false;
    }

    /**
     * Unlike the one-argument setDBstate, this form changes nothing.
     */
    @Override
    public void setDBstate(int state, boolean flag) {
    }

    @Override
    public void setOtherMe(OrganizedPO po) {
    }

    public boolean hasCommitments() {
        return !blobData.getCommitments().isEmpty();
    }

    /**
     * Iterates the blob's commitment list in order; CommitmentNamesField and
     * CommitmentReferenceField read commitments through it.
     */
    public ExtIterator getCommitmentIterator() {
        return blobData.getCommitments().extIterator();
    }

    public int indexOfCommitment(ResourceCommitment commitment) {
        return blobData.getCommitments().indexOf(commitment);
    }

    /**
     * Appends without undo, then refreshes the sandbox index.
     */
    public void addCommitment(ResourceCommitment commitment) {
        blobData.getCommitments().add(commitment);
        // The sandbox's request index files the request under the new commitment's resource too
        // (only when a sandbox is bound).
        if (sandbox != null) {
            sandbox.getResourceRequestList().addToIndex(this);
        }
    }

    /**
     * Creates a commitment with a new id and inserts it at the given index.
     */
    public ResourceCommitment createCommitment(int index) {
        // Gets one new id from NewIDProcessor; when that fails the error is reported, nothing is
        // inserted and null is returned. Unlike addCommitment, this does not update the sandbox's
        // request index.
        ResourceCommitment commitment = null;
        try {
            long newId = NewIDProcessor.getNewId(Util.getSessionData(), Util.getDBReqHeader(), 1);
            commitment = new ResourceCommitment(this, newId);
            blobData.getCommitments().add(index, commitment);
        } catch (ExtException e) {
            ErrorProcessing.report(e);
        }
        return commitment;
    }

    public void removeCommitment(ResourceCommitment commitment) {
        // The current commitment is cleared first so it does not keep pointing at a removed
        // commitment.
        if (commitment == getCurrentCommitment()) {
            setCurrentCommitment((ResourceCommitment) null);
        }
        blobData.getCommitments().remove(commitment);
    }


    @Override
    public void prepareForSerialization() {
        // empty
    }


    /**
     * Lock the item for the current user.
     *
     * @return 0 if the item is locked for us, otherwise a non-zero code.
     */
    @Override
    public long lock() throws LockException {
        // Returns 0 at once, without consulting the database, when the current user already holds
        // the lock or the request is new (DB state 2).
        if (isLockedByCurrentUser() || getDBstate() == 2) {
            return 0;
        }

        try {
            final DBMetaData meta = Client.getDatabase().getMetaData();

            // The WHERE clause selects this request's row by internal id.
            final String wc = "WHERE " + Table.internalIdColumn.getFullName(meta) +
                              " = " + getInternalID();

            final POLocker locker = new POLocker(this, wc);
            try {
                // A LockException is shown with the request name and rethrown to the caller.
                locker.lock();
            } catch (LockException le) {
                le.showMessage(getRequestName());
                throw le;
            }

            // Return codes: 1 when the lock was not obtained or any other error occurred, 4096
            // when the database copy has a newer generation, and 0 on success.
            if (!locker.isLocked()) {
                MessageDialog.showNotice(resourceBundle, "LockRequestErr", new Object[] {getRequestName()});
                return 1;
            } else {
                // the database holds a newer generation: release it and report that
                if (getGenerationNum() < ((ResourceRequest) locker.getLockedObject()).getGenerationNum()) {
                    ((ResourceRequest) locker.getLockedObject()).setInternalLock(0L);
                    ((ResourceRequest) locker.getLockedObject()).setDBstate(3);
                    // The database copy is saved with no lock holder and DB state 3; this request
                    // takes no lock and keeps its own values.
                    new POSaver(locker.getLockedObject()).save();
                    return 4096L;
                }
                // On success the lock records the current person id and the session id.
                setInternalLock(Client.getUser().getPersonID());
                setSessionID(Client.getSession().getSessionID());
            }

        } catch (LockException le) {
            throw le;
        } catch (Throwable throwable) {
            ErrorProcessing.reportWithContext(throwable, "Lock failed in ResourceRequest");
            return 1;
        }
        return 0;
    }


    /**
     * Shows the warning that a newer version of this request exists.
     */
    @Override
    public void onNewVersion(boolean keepWarning) {
        // The message is the bundle text formatted with the request name; keepWarning is passed
        // through to the dialog.
        final String message = MessageFormat.format(resourceBundle.getString("You_are_attempting_to"),
                                                    getRequestName());

        ScrollableMsgDlg.showPrompt(Client.getFrame(), message,
                                     resourceBundle.getString("PSNext"),
                                     0, keepWarning,
                                     resourceBundle.getString("Suppress_subsequent_error"));
    }


    public ResourceCommitment getCurrentCommitment() {
        return currentCommitment;
    }

    public void setCurrentCommitment(ResourceCommitment currentCommitment) {
        this.currentCommitment = currentCommitment;
    }

    /**
     * get the previous state
     * it is stored in the BlobData
     */
    public int getPreviousState() {
        // Read from the blob, which needs to be present.
        return BlobData.getPreviousState(blobData);
    }

    /**
     * get the FieldDataProviderProvider for the enclosing
     * FieldDataProvider for this FDP.
     *
     * @return this FDP's containing FDPP.
     */
    @Override
    public FieldDataProviderProvider getFDPHolder(Sandbox section) {
        // The request serves as its own holder and provider.
        return this;
    }

    /**
     * get the field data provider for a FieldDataProviderProvider.
     *
     * @return this FDP.
     */
    @Override
    public FieldDataProvider getFieldDataProvider() {
        return this;
    }

    @Override
    public void saveMe(boolean flag) throws Throwable {
        // The flag is ignored; true is passed to saveRequest every time.
        ResourceProcessor.saveRequest(this, true);
    }

    @Override
    public OrganizedPO reloadMe(Sandbox section) throws Throwable {
        // Delegates to the sandbox, which returns the reloaded request.
        return section.reloadRequest(this);
    }

    @Override
    public void removeMe(Sandbox section) throws Throwable {
    }


    /**
     * The ColDef fields are static and assigned only by the constructor, so a Table must be built
     * before processColumns or CommentsField uses them; building another Table replaces them.
     */
    public static class Table extends TableDef {
        public static ColDef internalIdColumn;
        public static ColDef projectIdColumn;
        public static ColDef wpIdColumn;
        public static ColDef projOrWpIdColumn;
        public static ColDef orgIdColumn;
        public static ColDef stateColumn;
        public static ColDef startColumn;
        public static ColDef finishColumn;
        public static ColDef internalLockColumn;
        public static ColDef dataColumn;
        public static ColDef generationNumColumn;
        public static ColDef commentsColumn;
        public static ColDef nameColumn;

        public static String tableName() {
            return "ResRequest";
        }

        /**
         * Returns the quoted table name.
         */
        public static String getPrimaryKeyClause(DBMetaData dbMeta) {
            return dbMeta.enquote(tableName());
        }

        public Table() {
            super(tableName());

            // The columns defined here are the ones processColumns reads and writes, with
            // InternalID as the key.
            internalIdColumn = addKeyColumn("InternalID", 3, 19);
            projectIdColumn = addColumnWithLength("ProjectID", 3, 19, 0);
            wpIdColumn = addColumnWithLength("WPID", 3, 19, 0);
            projOrWpIdColumn = addColumnWithLength("ProjOrWPID", 3, 19, 0);
            orgIdColumn = addColumnWithLength("OrgID", 3, 19, 0);
            stateColumn = addColumn("State", 4, 0);
            startColumn = addColumn("Start", 93, 0);
            finishColumn = addColumn("Finish", 93, 0);
            internalLockColumn = addColumnWithLength("InternalLock", 3, 19, 0);
            commentsColumn = addColumnWithLength("Comments", 2004, 65000, 0);
            dataColumn = addColumnWithLength("Data", 2004, 1000000000, 8);
            generationNumColumn = addColumnWithLength("GenerationNum", 3, 19, 0);
            nameColumn = addColumnWithLength("Name", 12, 100, 0);
        }

        @Override
        public boolean isLegacyTable() {
            return false;
        }

        /**
         * make the indexes in the table.
         */
        @Override
        public void makeTableIndexes() {
            // One index on each of the project, task and organization id columns.
            addIndex("ResReqPIDIndx", false).includeColumn(projectIdColumn);
            addIndex("ResReqWPIDIndx", false).includeColumn(wpIdColumn);
            addIndex("ResReqOrgIndx", false).includeColumn(orgIdColumn);
        }
    }

    /**
     * Sets the name of the owner directly, without undo.
     */
    public static String assignName(ResourceRequest owner, final String newName) {
        // Writes the field directly, with no undo or state change; BlobData.readExternal uses it
        // for names from old streams.
        owner.name = newName;
        return newName;
    }

    /**
     * Read-only field listing the resource name of each commitment, one entry per commitment in
     * list order.
     */
    public static class CommitmentNamesField extends DefaultField {

        public static final long serialVersionUID = -1;

        public CommitmentNamesField() {
            super();
        }

        public CommitmentNamesField(final Sandbox sndbx) {
            // Provider id 20 and field id 20, holding a list of strings.
            super(20, 20, 1, ResourceRequest.resourceBundle, "Commitment_Names",
                    new FieldListData(sndbx, new FieldStringData(sndbx)), FieldDataOperator.none());
            setOptionOne(true);
            setLabel((String) null);
        }

        /**
         * Lists the resource names of the commitments.
         *
         * @param fs the field sandbox this operation uses
         * @param fdp the FieldDataProvider
         * @param dr the slot which the caller wants to fetch data for
         * @return a FieldListData of the names
         */
        @Override
        public FieldData fetchData(final FieldSandbox fs,
                                      final FieldDataProvider fdp,
                                      final Slot dr) {
            // A request without commitments gives an empty list.
            final ResourceRequest rr = (ResourceRequest) fdp;
            final FieldListData r = new FieldListData(fs, new FieldStringData(fs));
            for (final Iterator iter = rr.getCommitmentIterator(); iter.hasNext(); ) {
                final ResourceCommitment commitment = (ResourceCommitment) iter.next();
                r.addElement(new FieldStringData(fs, commitment.getResourceName()));
            }
            return r;
        }
    }

    /**
     * Reference field leading from a request to its commitments.
     */
    protected static class CommitmentReferenceField extends ReferenceField {

        public static final long serialVersionUID = -3078740633711573667L;

        public CommitmentReferenceField() {
            super();
        }

        public CommitmentReferenceField(final Sandbox s) {
            super(20, 6, 16, resourceBundle,
                    "CommitmentFld", new FieldReferenceData(s), FieldDataOperator.none());
            setLabel("refResourceRequest.ResourceCommitment");
        }

        /**
         * isLoop is true for the references whose resolveTarget returns an iterator over several
         * targets, here the commitments and in SkillsReferenceField the skills, and false for
         * those returning one object.
         */
        @Override
        public boolean isLoop() {
            return true;
        }


        @Override
        public String getLabelName(boolean shortOne) {
            return "[Resource Commitment]";
        }

        /**
         * Resolves the target.
         */
        @Override
        public Object resolveTarget(FieldSandbox fs, FieldDataProvider fdp) {
            // The request's commitments as an iterator; any other provider gives null.
            if (fdp instanceof ResourceRequest) {
                return ((ResourceRequest) fdp).getCommitmentIterator();
            }
            return null;
        }

        /**
         * Only a Sandbox can supply the iterator; other field sandboxes get null.
         */
        @Override
        public ExtIterator getIterator(FieldSandbox fs) {
            if (fs instanceof Sandbox) {
                return new GatherIteratorProvider((Sandbox) fs, null, true, false, 0L).getIterator(null, 11);
            }
            return null;
        }

    }


    /**
     * Base of the fields that sort by a per-field key: compare handles missing keys and sort
     * direction, and subclasses supply the key and the comparison of two present keys.
     */
    abstract static class ResourceRequestField extends DefaultField implements ComparingField {
        public static final long serialVersionUID = 4903708029388427257L;
        public ResourceRequestField() {
            super();
        }
        public ResourceRequestField(final int providerID, final int fieldID, final int updateType,
                             final ResourceBundle bundle, final String fieldName,
                             final XMLFieldItem parent, final FieldData fdRet,
                             final FieldDataOperator fdo, final FieldFormat form) {
            super(providerID, fieldID, updateType, bundle, fieldName, parent, fdRet, fdo, form);
        }
        public ResourceRequestField(final int providerID, final int fieldID, final int updateType,
                                final ResourceBundle bundle, final String fieldName,
                                final XMLFieldItem parent, final FieldData fdRet,
                                final FieldDataOperator fdo) {
            super(providerID, fieldID, updateType, bundle, fieldName, parent, fdRet, fdo);
        }
        public ResourceRequestField(int providerID, int fieldID, final int updateType,
                                ResourceBundle bundle, String fieldName,
                                FieldData fdRet, FieldDataOperator fdo) {
            super(providerID, fieldID, updateType, bundle, fieldName, fdRet, fdo);
        }

        /** Whether this field is the request name field (only NameField is). */
        public boolean isNameField() {
            return false;
        }

        /**
         * Compares the resource requests by their sort keys;
         * a missing key sorts first.
         */
        @Override
        public int compare(final FieldDataProvider rr1, boolean ascending,
                    final FieldDataProvider rr2) {
               // A null key sorts first ascending and last descending; compareSortKeys runs only
               // when both keys exist. Example: r1 without a key and r2 with one give -1 ascending
               // and 1 descending. Providers that are not requests compare as 0.
               if (rr1 instanceof ResourceRequest && rr2 instanceof ResourceRequest) {
                   final ResourceRequest r1 = (ResourceRequest) rr1;
                   final ResourceRequest r2 = (ResourceRequest) rr2;
                   int r;
                   if (getSortKey(r1) == null) {
                       r = getSortKey(r2) == null ? 0 : -1;
                   } else if (getSortKey(r2) == null) {
                       r = 1;
                   } else {
                       r = compareSortKeys(r1, r2);
                   }
                   return ascending == true ? r : -r;
               } else {
                   return 0;
               }
           }

           /**
            * Return the item to sort the data.
            */
           public abstract Object getSortKey(ResourceRequest rr);

           /**
            * Compare the ResouceRequest data.
            */
           public abstract int compareSortKeys(ResourceRequest rr1, ResourceRequest rr2);
    }


    /**
     * Edits the request name; its compare works on the names directly instead of the base class's
     * missing-key handling.
     */
    public static class NameField extends ResourceRequestField {

        public static final long serialVersionUID = 1L;

        /**
         * A request in state 6 is moved to state 0 when the name is stored.
         */
        public static final int[] updateTriggers = new int[] {6};

        /**
         * The name is writable only in states 0, 6 and 7.
         */
        public static final int[] accessRequirements = new int[] {0, 6, 7};

        public NameField() {
        }

        public NameField(final Sandbox sndbx) {
            super(20, 0, 1, ResourceRequest.resourceBundle, "Name", null, new FieldStringData(sndbx),
                  FieldDataOperator.none(), new FieldStringData.Format(30));
            setLabel("fldResourceRequest.Name");
        }

        @Override
        public boolean isWritable(FieldSandbox fs, FieldDataProvider fdp, Slot dataRange, FieldContext fc) {
            // Base writability is checked first; a null provider then counts as writable.
            if (!super.isWritable(fs, fdp, dataRange, fc)) {
                return false;
            }
            if (fdp != null) {
                return ((ResourceRequest) fdp).isStateIn(accessRequirements);
            }
            return true;
        }

        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp, FieldData value, Slot dataRange,
                              FieldContext fc)
                throws FieldPutDataException {
            // setName records undo before the change, then the request and its parent are marked
            // modified and state 6 returns to 0.
            final String newName = ((FieldStringData) value).getValue();
            final ResourceRequest rr = (ResourceRequest) fdp;
            rr.setName(newName);
            rr.markModified();
            rr.setStateIfIn(updateTriggers, 0);
        }

        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot dr) {
            return new FieldStringData(fs, ((ResourceRequest) fdp).getRequestName());
        }

        @Override
        public int compare(final FieldDataProvider rr1, boolean ascending,
                    final FieldDataProvider rr2) {
            if (rr1 instanceof ResourceRequest && rr2 instanceof ResourceRequest) {
                final ResourceRequest r1 = (ResourceRequest) rr1;
                final ResourceRequest r2 = (ResourceRequest) rr2;
                // Util.compareStrings decides, and descending order negates the result.
                int r = Util.compareStrings(r1.getRequestName(), r2.getRequestName());
                if (ascending) {
                    return r;
                }
                return -r;
            }
            return 0;
        }

        @Override
        public boolean isNameField() {
            return true;
        }

        @Override
        public int compareSortKeys(ResourceRequest rr1, ResourceRequest rr2) {
            return Util.compareStrings(rr1.getRequestName(), rr2.getRequestName());
        }

        @Override
        public Object getSortKey(ResourceRequest rr) {
            return rr.getRequestName();
        }
    }


    /**
     * implements a string field with no format. Principally used for skill names.
     * The generic name retrieves all the names in the skills
     *
     */
    public static class SkillsField extends ResourceRequestField
                                 implements FieldGridCellEditorProvider,
            MinimalHierarchyMaskingField,
                                              FieldGridCellRendererProvider {

        /**
         * SkillsField shows the request's skills as a list of names and edits them by name or
         * through a skill tree dialog, writable in states 0, 6 and 7.
         */
        public static final long serialVersionUID = -2798126196892741346L;

        /**
         * @unmodifiable
         */
        public static final int[] updateTriggers = new int[] {6};

        /**
         * @unmodifiable
         */
        public static final int[] accessRequirements = new int[] {0, 6, 7};

        public SkillsField() {
            super();
        }

        /**
         * Field id 4, with a list of strings as its data.
         */
        public SkillsField(final Sandbox sndbx) {
            super(20,
                  4,
                  1,
                  ResourceRequest.resourceBundle,
                  "Skills",
                  new FieldListData(sndbx, new FieldStringData(sndbx)),
                  FieldDataOperator.none());
            setLabel("fldResourceRequest.Skills");
        }

        /**
         * Get whether the given field is currently writable. This method is called
         * to check the state of the field before a call to putData().
         *
         * @param fs           the field sandbox this operation uses
         * @param fdp          the FieldDataProvider
         * @param dataRange    the range which the caller wants to edit
         * @param fc           the context for the field.
         * @return true if the field may be written, false otherwise
         */
        @Override
        public boolean isWritable(FieldSandbox fs, FieldDataProvider fdp, Slot dataRange, FieldContext fc) {
            // Writable only when the base check passes and the state is 0, 6 or 7; a null provider
            // counts as writable.
            if (!super.isWritable(fs, fdp, dataRange, fc)) {
                return false;
            }
            else if (fdp != null) {
                return ((ResourceRequest) fdp).isStateIn(accessRequirements);
            }
            else return true;
        }

        /**
         * Joins each skill's label part for the given range through FieldListData's toString.
         */
        @Override
        public String maskLabel(final FieldDataProvider fdp, int startIncl, int endExcl) {
            final FieldListData r = new FieldListData(null, new FieldStringData());
            final ExtIterator i = ((ResourceRequest) fdp).getSkills().extIterator();
            i.reset();
            while (i.hasNext()) {
                r.addElement(new FieldStringData(null, ((Skill) i.next()).getLabelPart(startIncl, endExcl)));
            }
            return r.toString();
        }

        /**
         * Put a field data value into the data provider.
         * Every name must match a skill of the sandbox.
         *
         * @param fs          the field sandbox this operation uses
         * @param fdp         the FieldDataProvider
         * @param value       the value to set
         * @param dataRange   the range which the caller wants to store. Ignored.
         * @param fc          the context for the field. Ignored.
         */
        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp, FieldData value, Slot dataRange,
                              FieldContext fc)
                throws FieldPutDataException {
            // All names are resolved before anything changes, so an unknown name throws with that
            // name and leaves the skills as they were. Example: "A" and "X" where only "A" exists
            // throws for "X" and stores nothing.
            final LinkedNodeList newskills = new LinkedNodeList();
            final ExtIterator nameIter = ((FieldListData) value).elementIterator();
            nameIter.reset();
            while (nameIter.hasNext()) {
                final FieldStringData nextName = (FieldStringData) nameIter.next();
                final String skillName = nextName.toString();
                final Skill s = ((Sandbox) fs).findSkill(skillName);
                if (s == null) {
                    throw new FieldPutDataException(MessageFormat.format(ResourceRequest.resourceBundle.getString("SkillErr"),
                                                                         new Object[] {skillName}));
                }
                newskills.add(s);
            }
            // The new list replaces the old one through setSkills, which records undo; then the
            // request is marked modified and state 6 returns to 0.
            final ResourceRequest task = (ResourceRequest) fdp;
            task.setSkills(newskills);
            task.markModified();
            task.setStateIfIn(updateTriggers, 0);
        }

        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot dr) {
            // Each skill is wrapped as hierarchy data rather than a plain string.
            final FieldListData r = new FieldListData(fs, new FieldStringData());
            final ExtIterator skill = ((ResourceRequest) fdp).getSkills().extIterator();
            skill.reset();
            while (skill.hasNext()) {
                r.addElement(new FieldHierarchyStringData(fs, (Skill) skill.next()));
            }
            return r;
        }


        // Grid stuff
        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
            // The text is the skill names joined with FieldListData.SEPARATOR, empty when there is
            // no provider or no skills; the tooltip gives the full paths.
            FieldGridSpecialTextRenderer renderer = new FieldGridSpecialTextRenderer();
            FieldDataProvider fdp = container.getFieldDataProvider();

            StringBuffer sb = new StringBuffer();
            if (fdp!=null) {
                ExtIterator iter = ((ResourceRequest) fdp).getSkills().extIterator();
                iter.reset();
                while (iter.hasNext()) {
                    Skill s = (Skill) iter.next();
                    if (sb.length() > 0) {
                        sb.append(FieldListData.SEPARATOR);
                    }
                    sb.append(s.getName());
                }
            }

            renderer.setText(sb.toString());
            GridCellWithButtonRenderer wbr = new GridCellWithButtonRenderer(renderer);
            wbr.setToolTipText(getToolTip(fdp, null));
            return wbr;
        }


        @Override
        public boolean isCalculated() {
            return true;
        }

        /**
         * Builds an HTML tooltip with one full path per line, joined by <br>; null without a
         * provider or without skills.
         */
        @Override
        public String getToolTip(FieldDataProvider fdp, Slot dr) {
            if (fdp == null) return null;
            String result = "<html>";
            ExtIterator iterator = ((ResourceRequest) fdp).getSkills().extIterator();
            if (iterator==null) {
                return null;
            }
            iterator.reset();
            if (iterator.hasNext()) {
                HierarchicalCategory cat = (HierarchicalCategory)iterator.next();
                result += cat.getFullPath();
            }
            while (iterator.hasNext()) {
                HierarchicalCategory cat = (HierarchicalCategory)iterator.next();
                result += "<br>" + cat.getFullPath();
            }
            if (result.equals("<html>")) {
                return null;
            }
            return result + "</html>";
        }

        /**
         * Qualified names at the current time, joined with the same separator as the renderer;
         * this text seeds the editor.
         */
        public String getSkillNames(FieldDataProvider fdp) {
            String skillNames = "";
            if (fdp!=null) {
                ExtIterator iterator = ((ResourceRequest) fdp).getSkills().extIterator();
                if (iterator!=null) {
                    iterator.reset();
                    if (iterator.hasNext()) {
                        HierarchicalCategory cat = (HierarchicalCategory)iterator.next();
                        skillNames = cat.getQualifiedName(System.currentTimeMillis());
                    }
                    while (iterator.hasNext()) {
                        HierarchicalCategory cat = (HierarchicalCategory)iterator.next();
                        skillNames += FieldListData.SEPARATOR + cat.getQualifiedName(System.currentTimeMillis());
                    }
                }
            }
            return skillNames;
        }

        /**
         * The button opens a skill tree dialog on the request's skills; cancelling calls
         * saveToGrid when the context created the provider, while confirming stores the selection
         * inside one edit history entry, applies the state trigger and then calls clearFromGrid in
         * that case.
         */
        @Override
        public GridCellEditor getEditor(final FieldCellEditorContainer container) {
            final Sandbox sandbox = container.getSandbox();

            SpecialTextFieldGridTextEditor textEditor = new SpecialTextFieldGridTextEditor(sandbox, getSkillNames(container.getFieldDataProvider()));

            final GridCellWithButtonEditor wbe = new GridCellWithButtonEditor(textEditor);
            wbe.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    final FieldCellEditorContainer.FdpContext fdpc = new FieldCellEditorContainer.FdpContext(container,
                        ResourceRequest.class);
                    ResourceRequest obj = (ResourceRequest) fdpc.provider;
                    if (obj != null) {
                        // The dialog receives a clone, so it never works on the request's own
                        // list.
                        LinkedNodeList skills = (LinkedNodeList) obj.getSkills().clone();
                        CategoryTreeBrowseDialog ct = new CategoryTreeBrowseDialog(true, true, sandbox.getRootSkill(), skills, resourceBundle.getString("Skills"), 2);
                        ct.setHelpId("dlgSkills");
                        ct.show();
                        if (ct.isCancelled()) {
                            if (fdpc.created)
                                fdpc.saveToGrid();
                        } else {
                            container.getSandbox().getEditHistory().beginEdit("Edit_Named_Field", getName(), 101);
                            LinkedNodeList nll = ct.getSelection();
                            obj.setSkills(nll);
                            obj.markModified();
                            obj.setStateIfIn(updateTriggers, 0);
                            if (fdpc.created) {
                                fdpc.clearFromGrid();
                            }
                            wbe.markEdited();
                            container.getSandbox().getEditHistory().endEdit();
                        }
                    }

                    // Editing stops whether the dialog was confirmed, cancelled or had no
                    // provider.
                    wbe.stopEditing();
                }
            });
            return wbe;
        }

        /**
         * Returns the request itself, never null, so compare always reaches compareSortKeys.
         */
        @Override
        public Object getSortKey(ResourceRequest rr) {
            return rr;
        }

        /**
         * Compares skill by skill on the main sandbox's skill name field; the first difference
         * decides, and when one list is a prefix of the other the shorter sorts first. Example:
         * [A, B] against [A] gives 1; an empty list sorts before a non-empty one.
         */
        @Override
        public int compareSortKeys(ResourceRequest rr1, ResourceRequest rr2) {
            ExtIterator iter1 = rr1.getSkills().extIterator();
            if (iter1 != null) {
                iter1.reset();
            }
            ExtIterator iter2 = rr2.getSkills().extIterator();
            if (iter2 != null) {
                iter2.reset();
            }
            if (iter1 == null || !iter1.hasNext()) {
                if (iter2 == null || !iter2.hasNext()) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                if (iter2 == null || !iter2.hasNext()) {
                    return 1;
                } else {
                    Skill skill1;
                    Skill skill2;
                    int r;
                    for (;iter1.hasNext() && iter2.hasNext(); ) {
                        skill1 = (Skill) iter1.next();
                        skill2 = (Skill) iter2.next();
                        r = skill1.compareWith(skill2, Util.getMainSandbox().getSkillFields().nameField, true);
                        if (r != 0) {
                            return r;
                        }
                    }
                    if (iter1.hasNext()) {
                        return 1;
                    } else if (iter2.hasNext()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
        }
    }


    /**
     * Reference field leading from a request to its skills.
     */
    protected static class SkillsReferenceField extends ReferenceField {

        public static final long serialVersionUID = -1;

        public SkillsReferenceField() {
            super();
        }

        public SkillsReferenceField(final Sandbox s) {
            super(20, 16, 16, resourceBundle,
                  "SkillsRefFld", new FieldReferenceData(s), FieldDataOperator.none());
            setLabel("refResourceRequest.Skills");
        }

        @Override
        public boolean isLoop() {
           return true;
        }

        @Override
        public String getLabelName(boolean shortOne) {
            return "[Skills]";
        }

        /**
         * Resolves the target.
         */
         @Override
         public Object resolveTarget(FieldSandbox fs, FieldDataProvider fdp) {
             // The request's skills as an iterator, which is why isLoop is true here.
             if (fdp instanceof ResourceRequest) {
                return ((ResourceRequest) fdp).getSkills().extIterator();
             }
             return null;
         }

         @Override
         public ExtIterator getIterator(FieldSandbox fs) {
             if (fs instanceof Sandbox) {
                return ((Sandbox) fs).getCategoryRoot(9).getSubtreeIterator();
             }
             return null;
         }
    }

    /**
     * Reference from a request to its single job classification, so isLoop is false.
     */
    protected static class JobClassReferenceField extends ReferenceField {

        public static final long serialVersionUID = -1L;

        public JobClassReferenceField() {
            super();
        }

        public JobClassReferenceField(final Sandbox s) {
            super(20,
                  15, 16, resourceBundle,
                  "JClassRefFld", new FieldReferenceData(s), FieldDataOperator.none());
            setLabel("refResourceRequest.JobClassification");
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public String getLabelName(boolean shortOne) {
            return "[Job CLassification]";
        }

        /**
         * Resolves the target. ResourceRequest => JobClassification
         */
         @Override
         public Object resolveTarget(FieldSandbox fs, FieldDataProvider fdp) {
             // Returns the job classification object itself, or null for other providers.
             if (fdp instanceof ResourceRequest) {
                return ((ResourceRequest) fdp).getJobClassification();
             }
             return null;
         }

         @Override
         public ExtIterator getIterator(FieldSandbox fs) {
             if (fs instanceof Sandbox) {
                return ((Sandbox) fs).getCategoryRoot(8).getSubtreeIterator();
             }
             return null;
         }
    }

    /**
     * Reference from a request to its single organization, so isLoop is false.
     */
    protected static class OrgReferenceField extends ReferenceField {

        public static final long serialVersionUID = -1L;

        public OrgReferenceField() {
            super();

        }

        public OrgReferenceField(final Sandbox s) {
            super(20, 13, 16, resourceBundle, "OrgRefFld",
                    new FieldReferenceData(s), FieldDataOperator.none());
            setLabel("refResourceRequest.Organization");
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public String getLabelName(boolean shortOne) {
            return "[Organization]";
        }

        /**
         * Resolves the target.
         */
         @Override
         public Object resolveTarget(FieldSandbox fs, FieldDataProvider fdp) {
             // May return a DummyOrganization when the request has not been bound to a sandbox
             // that holds the organization.
             if (fdp instanceof ResourceRequest) {
                return ((ResourceRequest) fdp).getOrganization();
             }
             return null;
         }

         @Override
         public ExtIterator getIterator(FieldSandbox fs) {
             if (fs instanceof Sandbox) {
                return ((Sandbox) fs).getOrganizationRoot().getSubtreeIterator();
             }
             return null;
         }
    }

    /**
     * Shows the organization name and edits it by name or through an organization tree dialog;
     * writable only in states 0 and 6, one state fewer than the other editable fields here.
     */
    public static class OrganizationField extends ResourceRequestField
                                       implements FieldGridCellEditorProvider,
                                              FieldGridCellRendererProvider,
                                              HierarchyMaskingField {

        public static final long serialVersionUID = 1;

        /**
         * @unmodifiable
         */
        public static final int[] updateTriggers = new int[] {6};

        /**
         * @unmodifiable
         */
        public static final int[] accessRequirements = new int[] {0, 6};

        public OrganizationField() {
            super();
        }

        public OrganizationField(final Sandbox sndbx) {
            super(20,
                  1,
                  1,
                  ResourceRequest.resourceBundle,
                  "Organization",
                  new FieldStringData(sndbx),
                  FieldDataOperator.none());
            setLabel("fldResourceRequest.Organization");
        }

        /**
         * Get whether the given field is currently writable. This method is called
         * to check the state of the field before a call to putData().
         *
         * @param fs           the field sandbox this operation uses
         * @param fdp          the FieldDataProvider
         * @param dataRange    the range which the caller wants to edit
         * @param fc           the context for the field.
         * @return true if the field may be written, false otherwise
         */
        @Override
        public boolean isWritable(FieldSandbox fs, FieldDataProvider fdp, Slot dataRange, FieldContext fc) {
            if (!super.isWritable(fs, fdp, dataRange, fc)) {
                return false;
            }
            else if (fdp != null) {
                return ((ResourceRequest) fdp).isStateIn(accessRequirements);
            }
            else return true;
        }


        /**
         * Put a field data value into the data provider.
         * The name must match an organization of the sandbox, and one of the
         * performing organizations when the project requires it.
         *
         * @param fs          the field sandbox this operation uses
         * @param fdp         the FieldDataProvider
         * @param value       the value to set
         * @param dataRange   the range which the caller wants to store. Ignored.
         * @param fc          the context for the field. Ignored.
         */
        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp, FieldData value, Slot dataRange,
                              FieldContext fc)
                throws FieldPutDataException {
            // A blank or whitespace-only value clears the organization. Otherwise the name must
            // exist in the sandbox and, when the project restricts to performing organizations, be
            // one of them; either failure throws before anything changes.
            final String theValue = ((FieldStringData) value).getValue();

            Organization o = null;
            final ResourceRequest task = (ResourceRequest) fdp;
            if (theValue.trim().length() > 0) {
                o = ((Sandbox) fs).getOrganizationByName(theValue);
                if (o == null) {
                    throw new FieldPutDataException(ResourceRequest.resourceBundle.getString("OrgErr"));
                }
                if (task.getProject().restrictsToPerformingOrgs()) {
                    if (!task.getPerformingOrgs().containsOrgOrResource((Object) o)) {
                        throw new FieldPutDataException(ResourceRequest.resourceBundle.getString("OrgNotInPerfOrgErr"));
                    }
                }
            }
            // setOrganization records undo, then the request is marked modified and state 6
            // returns to 0.
            task.setOrganization(o);
            task.markModified();
            task.setStateIfIn(updateTriggers, 0);
        }

        /**
         * Fetch a field data value from the data provider.
         */
        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot dr) {
            // No organization gives empty string data; otherwise hierarchy data over the
            // organization.
            final Organization sr = ((ResourceRequest) fdp).getOrganization();
            if (sr == null) {
                return new FieldStringData(fs);
            }
            else {
                return new FieldHierarchyStringData(fs, sr);
            }
        }



        // Grid stuff
        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
            // Shows the plain name, empty when there is none; the full path goes to the tooltip.
            FieldGridSpecialTextRenderer renderer = new FieldGridSpecialTextRenderer();
            FieldDataProvider fdp = container.getFieldDataProvider();

            String txt = "";
            if (fdp != null) {
                Organization o = ((ResourceRequest) fdp).getOrganization();
                txt = (o!=null) ? o.getName() : "";
            }
            renderer.setText(txt);
            GridCellWithButtonRenderer wbr = new GridCellWithButtonRenderer(renderer, 1);
            wbr.setToolTipText(getToolTip(fdp, null));
            return wbr;
        }


        @Override
        public boolean isCalculated() {
            return true;
        }

        @Override
        public String getToolTip(FieldDataProvider fdp, Slot dr) {
            if (fdp==null || ((ResourceRequest) fdp).getOrganization()==null) {
                return null;
            }
            return ((ResourceRequest) fdp).getOrganization().getFullPath();
        }

        /**
         * The text editor starts with the full path and the dialog with the current organization
         * selected. Confirming checks the performing organizations again and shows an error
         * without storing when the choice is not allowed; the edit history entry is closed in both
         * cases.
         */
        @Override
        public GridCellEditor getEditor (final FieldCellEditorContainer container) {
            final Sandbox sandbox = container.getSandbox();

            SpecialTextFieldGridTextEditor textEditor = new SpecialTextFieldGridTextEditor(sandbox, getToolTip(container.getFieldDataProvider(), null));

            final GridCellWithButtonEditor wbe = new GridCellWithButtonEditor(textEditor);
            wbe.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    final FieldCellEditorContainer.FdpContext fdpc = new FieldCellEditorContainer.FdpContext(container,
                        ResourceRequest.class);
                    ResourceRequest obj = (ResourceRequest) fdpc.provider;
                    if (obj != null) {
                        LinkedNodeList nll = new LinkedNodeList();
                        if (obj.getOrganization() != null) {
                            nll.add(obj.getOrganization());
                        }
                        CategoryTreeBrowseDialog ct = new CategoryTreeBrowseDialog(false, false, sandbox.getOrganization(), nll, resourceBundle.getString("Organization"), 0);
                        ct.setHelpId("dlgOrganization");
                        ct.show();
                        if (ct.isCancelled()) {
                            if (fdpc.created)
                                fdpc.saveToGrid();
                        } else {
                            container.getSandbox().getEditHistory().beginEdit("Edit_Named_Field", getName(), 101);
                            // The dialog's current selection is taken as it stands.
                            Organization o = (Organization) ct.selectionIterator().current();
                            if (obj.getProject().restrictsToPerformingOrgs() && !obj.getPerformingOrgs().containsOrgOrResource((Object) o)) {
                                MessageDialog.showError(resourceBundle, "OrgNotInPerfOrgErr");
                            } else {
                                obj.setOrganization(o);
                                obj.markModified();
                                obj.setStateIfIn(updateTriggers, 0);
                                if (fdpc.created) {
                                    fdpc.clearFromGrid();
                                }
                                wbe.markEdited();
                            }
                            container.getSandbox().getEditHistory().endEdit();
                        }
                    }
                    wbe.stopEditing();
                }
            });
            return wbe;
        }

        /**
         * The organization's label part for the range, or an empty string without one.
         */
        @Override
        public String maskLabel(FieldDataProvider fdp, int from, int to) {
            final Organization v = ((ResourceRequest) fdp).getOrganization();
            return v != null ? v.getLabelPart(from, to) : "";
        }

        /**
         * The organization's heading level, 0 without one.
         */
        @Override
        public int getLevel(FieldDataProvider fdp) {
            final Organization v = ((ResourceRequest) fdp).getOrganization();
            return v != null ? v.getHeading() : 0;
        }

        @Override
        public Object getSortKey(ResourceRequest rr) {
            return rr.getOrganization();
        }

        /**
         * Reached only when both requests have an organization; compares them by the main
         * sandbox's organization sort field.
         */
        @Override
        public int compareSortKeys(ResourceRequest rr1, ResourceRequest rr2) {
            return rr1.getOrganization().compareWith(rr2.getOrganization(), Util.getMainSandbox().getOrganizationFields().sortField, true);
        }
    }

    /**
     * Read-only start date of the schedule slots, -1 when there are none; its default operator is
     * earliest.
     */
    public static class StartField extends DefaultField {

        public static final long serialVersionUID = -1L;


        public StartField() {
            super();
        }

        public StartField(final Sandbox sndbx) {
            super(20, 7, 1,
                  ResourceRequest.resourceBundle,"StartFld", new FieldDateData(sndbx),
                  FieldDataOperator.earliest());
            setOptionOne(true);
            setLabel("fldResourceRequest.Start");
        }

        /**
         * Fetch the start date
         */
        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot dr) {
            ResourceRequest theRR = (ResourceRequest) fdp;
            return new FieldDateData(fs, theRR.getStartDate());
        }
    }

    /**
     * Read-only finish date of the schedule slots, -1 when there are none; its default operator is
     * latest.
     */
    public static class FinishField extends DefaultField {

        public static final long serialVersionUID = -1L;


        public FinishField() {
            super();
        }

        public FinishField(final Sandbox sndbx) {
            super(20, 8, 1,
                  ResourceRequest.resourceBundle,"FinishFld", new FieldDateData(sndbx),
                  FieldDataOperator.latest());
            setOptionOne(true);
            setLabel("fldResourceRequest.Finish");
        }

        /**
         * Fetch the finish date
         */
        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot dr) {
            ResourceRequest theRR = (ResourceRequest) fdp;
            return new FieldDateData(fs, theRR.getFinishDate());
        }
    }

    /**
     * Shows the job classification name and edits it by name or through a classification tree
     * dialog, writable in states 0, 6 and 7.
     */
    public static class JobClassField extends ResourceRequestField
                                   implements FieldGridCellEditorProvider
                                          ,FieldGridCellRendererProvider,
    HierarchyMaskingField {

        public static final long serialVersionUID = 1L;

        /**
         * @unmodifiable
         */
        public static final int[] updateTriggers = new int[] {6};

        /**
         * @unmodifiable
         */
        public static final int[] accessRequirements = new int[] {0, 6, 7};

        public JobClassField() {
            super();
        }

        public JobClassField(final Sandbox sndbx) {
            super(20,
                  3,
                  1,
                  ResourceRequest.resourceBundle, "Job Classification",
                  null,
                  new FieldStringData(sndbx),
                  FieldDataOperator.none());
            setLabel("fldResourceRequest.JobClassification");
        }

        /**
         * Get whether the given field is currently writable. This method is called
         * to check the state of the field before a call to putData().
         *
         * @param fs           the field sandbox this operation uses
         * @param fdp          the FieldDataProvider
         * @param dataRange    the range which the caller wants to edit
         * @param fc           the context for the field.
         * @return true if the field may be written, false otherwise
         */
        @Override
        public boolean isWritable(FieldSandbox fs, FieldDataProvider fdp, Slot dataRange, FieldContext fc) {
            if (!super.isWritable(fs, fdp, dataRange, fc)) {
                return false;
            }
            else if (fdp != null) {
               return ((ResourceRequest) fdp).isStateIn(accessRequirements);
            }
            else return true;
        }


        @Override
        public String maskLabel(final FieldDataProvider fdp, int startIncl, int endExcl) {
            final JobClassification bjc = ((ResourceRequest) fdp).getJobClassification();
            return bjc != null ? bjc.getLabelPart(startIncl, endExcl) : "";
        }

        @Override
        public int getLevel(FieldDataProvider fdp) {
            final JobClassification bjc = ((ResourceRequest) fdp).getJobClassification();
            return bjc != null ? bjc.getHeading() : 0;
        }



        /**
         * Put a field data value into the data provider.
         * An empty value clears the job classification; any other value
         * must match a job classification of the sandbox.
         *
         * @param fs          the field sandbox this operation uses
         * @param fdp         the FieldDataProvider
         * @param value       the value to set
         * @param dataRange   the range which the caller wants to store. Ignored.
         * @param fc          the context for the field. Ignored.
         */
        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp, FieldData value, Slot dataRange,
                              FieldContext fc)
                throws FieldPutDataException {
            // The text is trimmed before the lookup, so surrounding spaces do not matter, and an
            // empty result clears the classification.
            final String theValue = ((FieldStringData) value).toString().trim();
            final ResourceRequest task = (ResourceRequest) fdp;

            if (theValue.length() == 0) {
                task.setJobClassification((JobClassification) null);
                return;
            }

            // An unknown name throws without changing the request.
            final JobClassification r = ((Sandbox) fs).findJobClassification(theValue);

            if(r != null) {
                task.setJobClassification(r);
                task.markModified();
                task.setStateIfIn(updateTriggers, 0);
            } else {
                throw new FieldPutDataException(ResourceRequest.resourceBundle.getString("JobClassErr"));
            }
        }

        /**
         * Fetch a field data value from the data provider.
         */
        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot dr) {
            // Empty string data when there is no classification, otherwise hierarchy data.
            final JobClassification v = ((ResourceRequest) fdp).getJobClassification();
            if (v == null) {
                return new FieldStringData(fs,"");
            }
            else {
                return new FieldHierarchyStringData(fs, v);
            }
        }


        // Grid stuff
        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
            // Shows the plain name, empty when there is none; the full path goes to the tooltip.
            FieldGridSpecialTextRenderer renderer = new FieldGridSpecialTextRenderer();
            FieldDataProvider fdp = container.getFieldDataProvider();

            String txt = "";
            if (fdp!=null) {
                JobClassification jc = ((ResourceRequest) fdp).getJobClassification();
                txt = (jc != null) ? jc.getName() : "";
            }
            renderer.setText(txt);
            GridCellWithButtonRenderer wbr = new GridCellWithButtonRenderer(renderer);
            wbr.setToolTipText(getToolTip(fdp, null));
            return wbr;
        }


        @Override
        public boolean isCalculated() {
            return true;
        }

        @Override
        public String getToolTip(FieldDataProvider fdp, Slot dr) {
            if (fdp instanceof ResourceRequest && ((ResourceRequest) fdp).getJobClassification()!=null) {
                return ((ResourceRequest) fdp).getJobClassification().getFullPath();
            }
            return null;
        }

        /**
         * Only the first selected classification is used; with no selection nothing is stored,
         * though the edit history entry still opens and closes.
         */
        @Override
        public GridCellEditor getEditor(final FieldCellEditorContainer container) {
            final Sandbox sandbox = container.getSandbox();

            SpecialTextFieldGridTextEditor textEditor = new SpecialTextFieldGridTextEditor(sandbox, getToolTip(container.getFieldDataProvider(), null));
            final GridCellWithButtonEditor wbe = new GridCellWithButtonEditor(textEditor);
            wbe.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    final FieldCellEditorContainer.FdpContext fdpc = new FieldCellEditorContainer.FdpContext(container,
                        ResourceRequest.class);
                    final ResourceRequest obj = (ResourceRequest) fdpc.provider;
                    if (obj != null) {
                        LinkedNodeList nll = new LinkedNodeList();
                        if (obj.getJobClassification()!=null) {
                            nll.add(obj.getJobClassification());
                        }
                        CategoryTreeBrowseDialog ct = new CategoryTreeBrowseDialog(false, false, sandbox.getRootJobClassification(), nll, resourceBundle.getString("Job Classification"), 1);
                        ct.setHelpId("dlgJobClassification");
                        ct.show();
                        if (ct.isCancelled()) {
                            if (fdpc.created)
                                fdpc.saveToGrid();
                        } else {
                            container.getSandbox().getEditHistory().beginEdit("Edit_Named_Field", getName(), 101);
                            ExtIterator i = ct.selectionIterator();
                            i.reset();
                            if (i.hasNext()) {
                                JobClassification cat = (JobClassification) i.next();
                                obj.setJobClassification(cat);
                                obj.markModified();
                                obj.setStateIfIn(updateTriggers, 0);
                                if (fdpc.created) {
                                    fdpc.clearFromGrid();
                                }
                                wbe.markEdited();
                            }
                            container.getSandbox().getEditHistory().endEdit();
                        }
                    }
                    wbe.stopEditing();
                }
            });
            return wbe;
        }

        @Override
        public Object getSortKey(ResourceRequest rr) {
            return rr.getJobClassification();
        }

        /**
         * Reached only when both requests have a classification; compares them by the main
         * sandbox's job classification name field.
         */
        @Override
        public int compareSortKeys(ResourceRequest rr1, ResourceRequest rr2) {
            return rr1.getJobClassification().compareWith(rr2.getJobClassification(), Util.getMainSandbox().getJobClassificationFields().nameField, true);
        }
    }


    /**
     * Reads fields of the request's labor resource instead of the request's own, through
     * mapProvider, and limits choices to resources not of type 2 that the performing organizations
     * allow; writable in states 0, 6 and 7.
     */
    protected static class ResourceIndirectField extends IndirectField
                                        implements FieldGridCellEditorProvider, FieldGridCellRendererProvider {

        public static final long serialVersionUID = -1L;

        /**
         * @unmodifiable
         */
        public static final int[] accessRequirements = new int[] {0, 6, 7};

        public ResourceIndirectField() {
            super();
        }

        public ResourceIndirectField(final int fieldID, final int updateType,
                                         final ResourceBundle bundle, final String fieldName,
                                         final XMLFieldItem q, final Field useThis, final FieldDataOperator operator) {
            super(20, fieldID, updateType, bundle, fieldName, q, useThis, operator);
        }

        /**
         * Map the provider into the one we want to use.
         * Returns the new provider we are to pass onto the target provider
         * of the indirect field. We use this to allow the indirection of fields.
         */
        @Override
        public FieldDataProvider mapProvider(final FieldDataProvider fdp) {
            // The request's labor resource, which may be null.
            return ((ResourceRequest) fdp).getResource();
        }

        /**
         * The chosen resource must be present, must not be of type 2 and must be in the performing
         * organizations; then it is set with undo, the request is marked modified and the request
         * itself is returned. Each failure throws its own message.
         */
        @Override
        public FieldDataProvider combineProvider(final FieldDataProvider from, final FieldDataProvider provider)
               throws FieldPutDataException {

            if (provider != null) {
               final ResourceRequest newRR = (ResourceRequest) from;
               final LaborResource newRes = (LaborResource) provider;
               if (newRes.getType() == 2) {
                  throw new FieldPutDataException(resourceBundle.getString("ResNotActiveMsg"));
               }
               else if (newRR.getPerformingOrgs().containsResource((Resource) newRes)) {
                  newRR.setResource(newRes);
                  newRR.markModified();
                  return from;
               }
               else {
                  throw new FieldPutDataException(ResourceRequest.resourceBundle.getString("Specified_resource_is_not"));
               }
            }
            else {
               throw new FieldPutDataException(ResourceRequest.resourceBundle.getString("Resource_does_not"));
            }
        }

        /**
         * Iterates the active labor resources allowed by the performing organizations.
         *
         * @param fs the field sandbox this operation uses
         * @param data the resource request
         * @return an iterator over the acceptable resources.
         */
        @Override
        public ExtIterator iterate(FieldSandbox fs, FieldDataProvider data) {
            // Wraps all labor resources of the sandbox in the performing-organization filter.
            final ResourceRequest rr = (ResourceRequest) data;
            final ExtIterator allRes = ((Sandbox) fs).getLaborResourceList().allResources();
            ValidResCriteria filter = new ValidResCriteria(rr.getPerformingOrgs());
            return new CriteriaExtIterator(allRes, filter);
        }


        /**
         * Get whether the given field is currently writable. This method is called
         * to check the state of the field before a call to putData().
         *
         * @param fs           the field sandbox this operation uses
         * @param fdp          the FieldDataProvider
         * @param dataRange    the range which the caller wants to edit
         * @param fc           the context for the field.
         * @return true if the field may be written, false otherwise
         */
        @Override
        public boolean isWritable(FieldSandbox fs, FieldDataProvider fdp, Slot dataRange, FieldContext fc) {
            if (!super.isWritable(fs, fdp, dataRange, fc)) {
                return false;
            }
            else if (fdp != null) {
               return ((ResourceRequest) fdp).isStateIn(accessRequirements);
            }
            else return true;
        }


        @Override
        public GridCellRenderer getRenderer(final FieldCellRendererContainer container) {
            final FieldGridTextRenderer r = new FieldGridTextRenderer();
            return new GridCellComboBoxRenderer(r);
        }

        @Override
        public GridCellEditor getEditor (final FieldCellEditorContainer container) {
            // Editable combo box whose choice list is rebuilt each time editing starts.
            class ComboEditor extends GridCellComboBoxEditor {
                public ComboEditor() {
                    super();
                    setEditable(true);
                }
                @Override
                public Component prepareEditor(GridCellEditorInfo editInfo, Object value) {
                   Sandbox currentSection = container.getSandbox();
                   // A TreeSet ordered by FieldDataComparator keeps the choices sorted and drops
                   // any the comparator ranks equal, so two resources with the same displayed
                   // value appear once.
                   TreeSet availableResources = new TreeSet(new FieldDataComparator(currentSection, true));
                   final ResourceRequest rr = (ResourceRequest) container.getFieldDataProvider();

                   if (rr != null) {
                      ValidResCriteria filter = new ValidResCriteria(rr.getPerformingOrgs());
                      final ExtIterator allRes = currentSection.getLaborResourceList().allResources();
                      final ExtIterator i = new CriteriaExtIterator(allRes, filter);
                      i.reset();
                      while (i.hasNext()) {
                          final LaborResource res = (LaborResource) i.next();
                          // Each choice is the base field's value for the resource, formatted with
                          // this field's default format.
                          final FieldData fd = ResourceIndirectField.this.getBaseField()
                                  .fetchData((FieldSandbox) currentSection, (FieldDataProvider) res, (Slot) null);
                          fd.setFormat(ResourceIndirectField.this.getDefaultFormat());
                          availableResources.add(fd);
                      }
                   }

                   // With no request in the container the list is empty.
                   setModel(new IteratorListModel(new CollectionExtIterator(availableResources)));
                   return super.prepareEditor(editInfo, value);
                }
            }

            return new ComboEditor();
        }

        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp, FieldData value, Slot dataRange,
                              FieldContext fc) throws FieldPutDataException {
            // Editable data clears the resource outright and marks the request modified; any other
            // value goes through the IndirectField store path.
            if (value.isEditable()) {
                final ResourceRequest task = (ResourceRequest) fdp;
                task.setResource((LaborResource) null);
                task.markModified();
            }
            else {
                super.storeData(fs, fdp, value, dataRange, fc);
            }
        }

        /**
         * Accepts labor resources not of type 2 that the performing organizations contain; with no
         * performing organizations every such resource passes, and other objects never do.
         */
        class ValidResCriteria implements Criteria {
            public PerformingOrgs pos;

            public ValidResCriteria(PerformingOrgs p) {
                pos = p;
            }
            @Override
            public boolean accepts(Object o) {
                if (o instanceof LaborResource) {
                    LaborResource res = (LaborResource) o;
                    return res.getType() != 2 && (pos==null || pos.containsResource((Resource) res));
                } else {
                    return false;
                }
            }

            /**
             * The copy shares the same performing organizations object.
             */
            @Override
            public Object clone() {
               return new ValidResCriteria(pos);
            }

        }

    }


    /**
     * The resource's name, read through the resource list's name field; field id 10.
     */
    protected static class ResourceNameField extends ResourceIndirectField {

        public static final long serialVersionUID = -1L;

        public ResourceNameField() {
            super();
        }

        public ResourceNameField(final Sandbox s) {
            super(10, 1, resourceBundle,"ResNameFld", null,
                    s.getResourceList().nameField,
                    FieldDataOperator.none());
            setLabel("fldResourceRequest.ResourceName");
        }
    }

    /**
     * Reference from a request to its single labor resource, so isLoop is false.
     */
    protected static class ResReferenceField extends ReferenceField {

        public static final long serialVersionUID = -1L;

        public ResReferenceField() {
            super();

        }

        public ResReferenceField(final Sandbox s) {
            super(20, 14, 16, resourceBundle,
                  "ResRefFld", new FieldReferenceData(s), FieldDataOperator.none());
            setLabel("refResourceRequest.Resource");
        }

        @Override
        public boolean isLoop() {
           return false;
        }

        @Override
        public String getLabelName(boolean shortOne) {
            return "[Resource]";
        }

       /**
         * Resolves the target.
         */
         @Override
         public Object resolveTarget(FieldSandbox fs, FieldDataProvider fdp) {
             // May be null when no resource is set.
             if (fdp instanceof ResourceRequest) {
                return ((ResourceRequest) fdp).getResource();
             }
             return null;
         }

         @Override
         public ExtIterator getIterator(FieldSandbox fs) {
             if (fs instanceof Sandbox) {
                return ((Sandbox) fs).getResourceList().iterateAll();
             }
             return null;
         }
    }

    /**
     * Reference from a request to its project; resolving may load a skeleton project.
     */
    protected static class ProjReferenceField extends ReferenceField {

        public static final long serialVersionUID = -1L;

        public ProjReferenceField() {
            super();

        }

        public ProjReferenceField(final Sandbox s) {
            super(20, 11, 16, resourceBundle,
                  "ProjRefFld", new FieldReferenceData(s), FieldDataOperator.none());
            setLabel("refResourceRequest.Project");
        }

        @Override
        public boolean isLoop() {
           return false;
        }

        @Override
        public String getLabelName(boolean shortOne) {
            return "[Project]";
        }

        /**
         * Resolves the target.
         */
         @Override
         public Object resolveTarget(FieldSandbox fs, FieldDataProvider fdp) {
             // getOrLoadProject may create and register a skeleton project in the sandbox.
             if (fdp instanceof ResourceRequest) {
                return ((ResourceRequest) fdp).getOrLoadProject((Sandbox) fs);
             }
             return null;
         }

         @Override
         public ExtIterator getIterator(FieldSandbox fs) {
             if (fs instanceof Sandbox) {
                return ((Sandbox) fs).getProjectList().iterator();
             }
             return null;
         }
    }

    /**
     * Reference from a request to its task.
     */
    protected static class TaskReferenceField extends ReferenceField {

        public static final long serialVersionUID = -1L;

        public TaskReferenceField() {
            super();

        }

        public TaskReferenceField(final Sandbox s) {
            super(20, 12, 16, resourceBundle,
                  "TaskRefFld", new FieldReferenceData(s), FieldDataOperator.none());
            setLabel("refResourceRequest.Task");
        }

        @Override
        public boolean isLoop() {
           return false;
        }

        @Override
        public String getLabelName(boolean shortOne) {
            return "[Task]";
        }

        /**
         * Resolves the target.
         */
         @Override
         public Object resolveTarget(FieldSandbox fs, FieldDataProvider fdp) {
             // getTask may load the project and scan its tasks; Project-level requests resolve to
             // null.
             if (fdp instanceof ResourceRequest) {
                return ((ResourceRequest) fdp).getTask((Sandbox) fs);
             }
             return null;
         }

         @Override
         public ExtIterator getIterator(FieldSandbox fs) {
             if (fs instanceof Sandbox) {
                return ((Sandbox) fs).getProjectManager().taskIterator();
             }
             return null;
         }
    }


    /**
     * Read-only previous state, shown as a translated label.
     */
    protected static class PrevStatusField extends ResourceRequestField {

        public static final long serialVersionUID = 1L;

        /**
         * Labels are looked up when the field is built; the previous state indexes this array, so
         * it must lie between 0 and 8.
         */
        public String[] statusLabels =
            {
            resourceBundle.getString("PM_Working"),
            resourceBundle.getString("PM_Submitted"),
            resourceBundle.getString("RM_Working"),
            resourceBundle.getString("RM_Submitted"),
            resourceBundle.getString("PM_Accepted" ),
            resourceBundle.getString("PM_Rejected"),
            resourceBundle.getString("RM_Rejected"),
            resourceBundle.getString("PM_Revising"),
            resourceBundle.getString("RM_Recall")
            };


        public PrevStatusField() {
            super();
        }

        public PrevStatusField(final Sandbox sndbx) {
            super(20,
                  19, 1,
                  ResourceRequest.resourceBundle,
                  "Previous_Status",
                  null,
                  new FieldStringData(sndbx), FieldDataOperator.none());
            setLabel((String) null);
            setOptionOne(true);
        }

        /**
         * Fetch a field data value from the data provider.
         */
        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot dr) {
            return new FieldStringData(fs, statusLabels[((ResourceRequest) fdp).getPreviousState()]);
        }

        @Override
        public int compareSortKeys(ResourceRequest rr1, ResourceRequest rr2) {
            // Numeric order of the previous states.
            return rr1.getPreviousState() - rr2.getPreviousState();
        }

        @Override
        public Object getSortKey(ResourceRequest rr) {
            // Returns the request, so compare never treats the key as missing.
            return rr;
        }
    }

    /**
     * Read-only current state, shown as a translated label.
     */
    protected static class StatusField extends ResourceRequestField {

        public static final long serialVersionUID = 1L;

        /**
         * Bundle keys looked up at each fetch; the state indexes this array, so it must lie
         * between 0 and 7, one entry fewer than PrevStatusField.
         */
        public String[] statusLabels =
            {"PM_Working",
            "PM_Submitted",
            "RM_Working",
            "RM_Submitted",
            "PM_Accepted" ,
            "PM_Rejected",
            "RM_Rejected",
            "PM_Revising"
            };


        public StatusField() {
            super();
        }

        public StatusField(final Sandbox sndbx) {
            super(20,
                  2,
                  1,
                  ResourceRequest.resourceBundle,
                  "Status",
                  null,
                  new FieldStringData(sndbx),
                  FieldDataOperator.none());
            setLabel("fldResourceRequest.Status");
            setOptionOne(true);
        }

        /**
         * Fetch a field data value from the data provider.
         */
        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot dr) {
            return new FieldStringData(fs, resourceBundle.getString(statusLabels[((ResourceRequest) fdp).getState()]));
        }

        @Override
        public int compareSortKeys(ResourceRequest rr1, ResourceRequest rr2) {
            // Numeric order of the states.
            return rr1.getState() - rr2.getState();
        }

        @Override
        public Object getSortKey(ResourceRequest rr) {
            return rr;
        }
    }

    /**
     * Requested effort over a range or in total, summed when aggregated.
     */
    public static class RequestEffortField extends ReqEffortRateField {

        public static final long serialVersionUID = -6571955460242056707L;


        public RequestEffortField() {
            super();
        }

        public RequestEffortField(Sandbox sndbx) {
            super(5, "Request Effort",
                  new FieldEffortData(sndbx),
                  FieldDataOperator.sum());
            setLabel("fldResourceRequest.RequestEffort");
        }

        /**
         * Scales the incoming effort from the request's effort time scale before it is stored.
         */
        @Override
        public void beforePut(FieldSandbox fs, FieldDataProvider holding, FieldFormat format, FieldData value){
            final FieldEffortData theEffort = ((FieldEffortData) value);
            theEffort.scaleFrom(((ResourceRequest) holding).getTimeScale());
        }



        /**
         * Fetch a field data value from the data provider.
         */
        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot dr) {
            // With a range only the work inside it, otherwise the total; both are tagged with the
            // request's effort scale.
            final ResourceRequest theRR = (ResourceRequest) fdp;
            if (dr != null) {
                return new FieldEffortData(fs, theRR.getEffortBetween(dr.getStart(), dr.getEnd())
                                           ,theRR.getTimeScale());
            }
            else {
                return new FieldEffortData(fs, theRR.getTotalEffort()
                                           ,theRR.getTimeScale());
            }
        }

        /**
         * Put a field data value into the data provider.
         * The field data value must be of the correct kind
         *
         * @param fs the field sandbox this operation uses
         * @param fdp the FieldDataProvider
         * @param value the value to set
         * @param dataRange the range which the caller wants to store.
         * @param fc the context for the field. Ignored.
         */
        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp, FieldData value, Slot dataRange,
                              FieldContext fc)
            throws FieldPutDataException {
            // Stores hours; a negative value is rejected before any change. Without a range the
            // total is set; with one setEffortBetween chooses between adding and restricting. The
            // value's effort scale then becomes the request's, the request is marked modified and
            // state 6 returns to 0.
            final ResourceRequest theRR = (ResourceRequest) fdp;
            final FieldEffortData theEffort = ((FieldEffortData) value);
            final double effortVal = theEffort.getHours();
            if (effortVal < 0) {
                throw new FieldPutDataException(ResourceRequest.resourceBundle.getString("NegEffortErr"));
            }
            if (dataRange == null) {
                theRR.setEffort(effortVal);
            }
            else {
                theRR.setEffortBetween(dataRange.getStart(), dataRange.getEnd(), effortVal);
            }
            theRR.setTimeScale(theEffort.getEffortScale());
            theRR.markModified();
            theRR.setStateIfIn(updateTriggers, 0);
        }


        @Override
        public int getRangeKind() {
            return 1;
        }

    }

    /**
     * Requested rate over a range or overall; aggregated values are averaged across requests
     * through averageRate.
     */
    public static class RequestRateField extends ReqEffortRateField {

        public static final long serialVersionUID = -1L;

        public RequestRateField() {
            super();
        }

        public RequestRateField(Sandbox sndbx) {
            super(21, "Request Rate",
                  new FieldRateData(sndbx),
                  FieldDataOperator.average());
            setLabel("fldResourceRequest.RequestRate");
        }

        /**
         * The incoming value takes the request's effort and rate scales before it is stored.
         */
        @Override
        public void beforePut(FieldSandbox fs, FieldDataProvider holding, FieldFormat format, FieldData value){
            ((FieldRateData) value).setEffortScale(((ResourceRequest) holding).getTimeScale());
            ((FieldRateData) value).setRateScale(((ResourceRequest) holding).getRateTimeScale());
        }


        @Override
        public boolean hasBlankOption() {
            return true;
        }


        /**
         * Get data over the data range.
         * If indicated, permissions are checked otherwise they are ignored.
         * With the averaging operator the rates of all the iterated requests are averaged.
         *
         * @param fs the field sandbox this operation uses
         * @param holding the FieldDataProvider
         * @param dataRange the range which this call must get data over
         * @param ei the object to iterate over.
         * @param op the operator to use to get the data.
         * @param checkperms true if permissions are to be checked.
         */
        @Override
        public FieldData getDataOver(FieldSandbox fs, FieldDataProvider holding, Slot dataRange,
                                     ExtIterator ei, FieldDataOperator op, boolean checkperms)
            throws FieldGetDataException {

            // Without an operator the default, average, is used.
            if (op == null) {
                op = getDefaultOperator();
            }
            // With the average operator and requests to iterate, rates are weighted by slot length
            // in averageRate rather than going through the base class. Example: overlaps of 8 and
            // 8 with work 4 and 12 give 1.
            if (ei != null && op == FieldDataOperator.average()) {
                if (checkperms) {
                    checkPermission(fs, (Object) holding);
                }
                final FieldRateData cumulator = new FieldRateData(fs);
                // results go into the cumulator
                ResourceRequest.averageRate(ei, dataRange, cumulator);
                return cumulator;
            }
            // Other operators, or a missing iterator, take the base path.
            return super.getDataOver(fs, holding, dataRange, ei, op, checkperms);
        }



        /**
         * Fetch a field data value from the data provider.
         */
        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot dr) {
            // The rate inside the range, or the average over all slots; both carry the request's
            // effort and rate scales.
            final ResourceRequest theRR = (ResourceRequest) fdp;
            if (dr != null) {
                return new FieldRateData(fs, theRR.getRateBetween(dr.getStart(), dr.getEnd())
                                           ,theRR.getTimeScale(),
                                           theRR.getRateTimeScale());
            }
            else {
                return new FieldRateData(fs, theRR.getTotalRate()
                                           ,theRR.getTimeScale(),
                                           theRR.getRateTimeScale());
            }
        }

        /**
         * Put a field data value into the data provider.
         * The field data value must be of the correct kind
         *
         * @param fs the field sandbox this operation uses
         * @param fdp the FieldDataProvider
         * @param value the value to set
         * @param dataRange the range which the caller wants to store.
         * @param fc the context for the field. Ignored.
         */
        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp, FieldData value, Slot dataRange,
                              FieldContext fc)
            throws FieldPutDataException {
            // A negative rate throws the same NegEffortErr message as effort. Without a range
            // setRate applies to all slots; with one setRateBetween adds or restricts. Both scales
            // are then taken from the value, and the request is marked modified with state 6
            // returning to 0.
            final ResourceRequest theRR = (ResourceRequest) fdp;
            final FieldRateData theRate = ((FieldRateData) value);
            final double rateVal = theRate.getRate();
            if (rateVal < 0) {
                throw new FieldPutDataException(ResourceRequest.resourceBundle.getString("NegEffortErr"));
            }
            if (dataRange == null) {
                theRR.setRate(rateVal);
            }
            else {
                theRR.setRateBetween(dataRange.getStart(), dataRange.getEnd(), rateVal);
            }
            theRR.setTimeScale(theRate.getEffortScale());
            theRR.setRateTimeScale(theRate.getRateScale());
            theRR.markModified();
            theRR.setStateIfIn(updateTriggers, 0);
        }

        @Override
        public int getRangeKind() {
            return 1;
        }
    }

    /**
     * Shared base of the effort and rate fields: writable in states 0, 6 and 7, readable over a
     * range only where the request has slots, and iterating the schedule slots.
     */
    private static abstract class ReqEffortRateField extends DefaultField {

        public static final long serialVersionUID = -1L;

        /**
         * @unmodifiable
         */
        public static final int[] updateTriggers = new int[] {6};

        /**
         * @unmodifiable
         */
        public static final int[] accessRequirements = new int[] {0, 6, 7};


        public ReqEffortRateField() {
            super();
        }

        public ReqEffortRateField(int fieldID, String fieldName,
                                                 FieldData fdRet,
                                                 FieldDataOperator fdo) {
            super(20, fieldID, 1,
                  ResourceRequest.resourceBundle, fieldName, fdRet, fdo);
        }

        /**
         * Get whether the given field is currently writable. This method is called
         * to check the state of the field before a call to putData().
         *
         * @param fs the field sandbox this operation uses
         * @param fdp the FieldDataProvider
         * @param dataRange the range which the caller wants to edit
         * @param fc the context for the field.
         * @return true if the field may be written, false otherwise
         */
        @Override
        public boolean isWritable(FieldSandbox fs, FieldDataProvider fdp, Slot dataRange, FieldContext fc) {
            // Unlike the other fields here, a null provider makes these not writable.
            if (!super.isWritable(fs, fdp, dataRange, fc)) {
                return false;
            }
            else if (fdp != null) {
                return ((ResourceRequest) fdp).isStateIn(accessRequirements);
            }
            else return false;
        }

        /**
         * Determines whether the given field is currently readable.
         * With a data range, the request must have a slot inside that range.
         *
         * @param fs the field sandbox this operation uses
         * @param fdp the FieldDataProvider
         * @param dataRange the range which the caller wants to get.
         */
        @Override
        public boolean canRead(FieldSandbox fs, FieldDataProvider fdp, Slot dataRange) {
             // Without a range reading is allowed; with one the request needs a slot overlapping
             // it.
             ResourceRequest theRR = (ResourceRequest) fdp;
             if (dataRange != null) {
                 return theRR.containsSlotBetween(dataRange.getStart(), dataRange.getEnd());
             }
             return true;
        }

        /**
         * The span from the slot list's start to its end, or null when there are no slots.
         */
        @Override
        public Slot getSlot(FieldSandbox fs, FieldDataProvider fdp) {
           final SlotList ssl = ((ResourceRequest) fdp).getScheduleSlots();
           if (!ssl.hasNoSlots()) {
              return new Slot(ssl.getStart(), ssl.getEnd() );
           }
           return null;
        }

        /**
         * Iterates the request's schedule slots.
         */
        @Override
        public ExtIterator getIterator(FieldSandbox fs, FieldDataProvider fdp) {
            return ((ResourceRequest) fdp).getScheduleSlotIterator();
        }
    }

    /**
     * Supplies no data, renderer or editor.
     */
    public static class NotesField extends DefaultField
            implements FieldGridCellEditorProvider,
                    FieldGridCellRendererProvider {

        public static final long serialVersionUID = -273298949261943095L;


        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot dr) {
            return null;
        }


        // Grid stuff

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
            return null;
        }

        @Override
        public GridCellEditor getEditor(final FieldCellEditorContainer container) {
            return null;
        }

    }

    /**
     * Comments shown and edited at the sandbox's allocation date and stored as dated slots;
     * writable in states 0, 3, 6 and 7.
     */
    public static class CommentsField extends DefaultField
                                      implements FieldGridCellEditorProvider,
                                                 FieldGridCellRendererProvider {

        public static final long serialVersionUID = -273298949261943095L;

        /**
         * @unmodifiable
         */
        public static final int[] updateTriggers = new int[] {6};

        /**
         * @unmodifiable
         */
        public static final int[] accessRequirements = new int[] {0, 6, 3, 7};


        public CommentsField() {
            super();
        }


        /**
         * Field id 9, with FieldStringData.Format(30).
         */
        public CommentsField(final Sandbox sndbx) {
            super(20, 9,
                  1, ResourceRequest.resourceBundle, "CommentsFld",
                  null, new FieldStringData(sndbx), FieldDataOperator.none(),
                  new FieldStringData.Format(30));
                  setLabel("fldResourceRequest.Comments");
            // Table.commentsColumn is static and set by the Table constructor, so it is null here
            // unless a Table was built first.
            setColDef(Table.commentsColumn);
        }


        /**
         * Get whether the given field is currently writable. This method is called
         * to check the state of the field before a call to putData().
         *
         * @param fs the field sandbox this operation uses
         * @param fdp the FieldDataProvider
         * @param dataRange the range which the caller wants to edit
         * @param fc the context for the field
         * @return true if the field may be written, false otherwise
         */
        @Override
        public boolean isWritable(FieldSandbox fs, FieldDataProvider fdp, Slot dataRange, FieldContext fc) {
            // Base writability first, then the state check; a null provider counts as writable.
            if (!super.isWritable(fs, fdp, dataRange, fc)) {
                return false;
            }
            if (fdp != null) {
                return ((ResourceRequest) fdp).isStateIn(accessRequirements);
            }
            return true;
        }

        /**
         * Put a field data value into the data provider.
         * Without a data range the text is entered at the sandbox's allocation date,
         * otherwise it is added as a slot over the range.
         *
         * @param fs the field sandbox this operation uses
         * @param fdp the FieldDataProvider
         * @param value the value to set
         * @param dataRange the range which the caller wants to store.
         * @param fc the context for the field. Ignored.
         */
        @Override
        public void storeData(final FieldSandbox fs, final FieldDataProvider fdp, final FieldData value,
                              final Slot dataRange, FieldContext fc)
               throws FieldPutDataException {
               // Without a range the text goes in at the allocation date through putTextAt, which
               // cuts the slot in force there; with a range a slot is added over it directly,
               // without cloning the value. Neither path applies the state trigger.
               final FieldStringData s = (FieldStringData) value;
               final ResourceRequest rr = (ResourceRequest) fdp;
               if (dataRange == null) {
                  rr.putTextAt(((Sandbox) fs).getAllocAtDate(), s);
               }
               else {
                  rr.getDatedSlots().addSlot(new DatedFieldDataSlot(dataRange.getStart(), dataRange.getEnd(), s));
               }
               rr.markModified();
            }


        /**
         * Fetch a field data value from the data provider.
         */
        @Override
        public FieldData fetchData(FieldSandbox fs, FieldDataProvider fdp, Slot dr) {
            // The text in force at the allocation date, or null when no slot covers it.
            return ((ResourceRequest) fdp).getTextAt(((Sandbox) fs).getAllocAtDate());
        }


        // Grid stuff

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
            // A text area renderer with a button.
            GridCellWithButtonRenderer wbr = new GridCellWithButtonRenderer(new GridCellTextAreaRenderer(), 1);
            return wbr;
        }

        @Override
        public GridCellEditor getEditor(final FieldCellEditorContainer container) {
            // Without a provider a NullFDPGridCellTextEditor is returned; otherwise the button
            // opens a memo dialog over the dated slots, enabled as the cell is.
            final FieldGridTextEditor textEditor = new FieldGridTextEditor(container.getSandbox());
            if (container.getFieldDataProvider() == null) {
               return new NullFDPGridCellTextEditor();
            }
            else {
               final GridCellWithButtonEditor wbe = new GridCellWithButtonEditor(textEditor, false);
               wbe.getButton().addActionListener(new ActionListener() {
                     @Override
                     public void actionPerformed(ActionEvent e) {
                        FieldDataProvider fdp =  container.getFieldDataProvider();
                        final FieldMemoSlotEditDialog mfed = new FieldMemoSlotEditDialog(container.getSandbox(), ((ResourceRequest) fdp).getDatedSlots().listIterator(), getDefaultFormat());
                        mfed.setEnabled(wbe.isCellEnabled());
                        mfed.show();
                        // After a confirmed dialog the request is marked modified; in a
                        // ContractGrid the state is set to 2, elsewhere state 6 returns to 0, all
                        // inside one edit history entry. The container is refreshed either way.
                        if (mfed.getFieldData()) {
                           container.getSandbox().getEditHistory().beginEdit("Edit_Named_Field", getName(), 101);
                           container.setEditing(false);
                           ((ResourceRequest) fdp).markModified();
                           if (container.getGrid() instanceof ContractGrid) {
                              ((ResourceRequest) fdp).setState(2);
                           } else {
                              ((ResourceRequest) fdp).setStateIfIn(updateTriggers, 0);
                           }
                           container.getSandbox().getEditHistory().endEdit();
                        }
                        container.refresh();
                     }
                  });
               wbe.setAlwaysShowButton(true);
               return wbe;
            }
        }
    }

}
