package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FDPHolder;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPermissionProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.PermanentFieldDataProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MutableOutlineNode;
import com.selsaza.psnext.util.PermissionProvider;
import com.selsaza.psnext.collaboration.CollaborationComponent;
import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.collaboration.ForumThreadSearchResult;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FieldWorkScheduleData;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserNameField;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkSlotList;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.mywork.MyAssignmentInputs;
import com.selsaza.psnext.mywork.MyTaskInputs;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.nodechart.Node;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoObjectEdit;
import com.selsaza.psnext.util.ColorDrawer;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ModifyTracker;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Swapper;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

/**
 * A task of a project plan: its dates, its place in the outline (parent and children), its
 * assignments, its links to other tasks and its steps. It is kept in the "Task" table
 * (see {@link TaskTableDef}) and provides the task fields (provider id 2).
 */
public class Task extends PersistentObject
    implements PermanentFieldDataProvider, com.selsaza.psnext.util.OutlineNode, MutableOutlineNode, PermissionProvider, Cloneable,
    OutlineView.NodeDataProvider, ModifyTracker, FieldPermissionProvider {

    /**
     * Fixed at 1, so serialized tasks, which come back through readObject when a project is
     * opened, stay readable across compatible changes to the class's fields.
     */
    public static final long serialVersionUID = 1L;

    /** XML items of the baseline dates */
    public static XMLFieldItem baseStartItem = new XMLFieldItem("BaseStart");
    /**
     * Static, so every task shares this pair of XML items. They name the BaseStart and BaseFinish
     * elements for the baseline dates.
     */
    public static XMLFieldItem baseFinishItem = new XMLFieldItem("BaseFinish");

    /** the field data provider id of tasks */
    public static final int FDP_ID = 2;

    /**
     * Transient, so a deserialized task has no sandbox until bindToSandbox, attachTo or
     * refreshFromSandbox sets one. Until then getSandbox falls back to the project's sandbox.
     */
    protected transient Sandbox sandbox;
    protected Project project;
    /**
     * The summary task this one sits under; null at the top level. addChild, setOutlineLevel,
     * remove and OutlineNode.outdent each change this field together with the parent's children
     * list, so the two sides stay consistent.
     */
    protected Task parentTask;
    /**
     * Ordered subtasks. Their order is the outline order: getOutlineNumberPath reads a task's
     * position from its index here, and setOutlineLevel inserts at a computed index.
     */
    protected LinkedNodeList children = new LinkedNodeList();
    /**
     * Labor and cost item (non-labor) assignments share this one list. The type-specific iterators
     * filter it with instanceof each time they are called.
     */
    protected LinkedNodeList assignments = new LinkedNodeList();
    /**
     * A link appears in the predecessor list of its successor task and in the successor list of
     * its predecessor task. refreshLinks puts a link back on the far side when only this side
     * holds it.
     */
    protected LinkedNodeList predecessorLinkList = new LinkedNodeList();
    protected LinkedNodeList successorLinkList = new LinkedNodeList();
    /**
     * Task steps in the order added. Unlike the outline and link lists above, this list is not
     * switched to undo recording.
     */
    protected LinkedNodeList stepList = new LinkedNodeList();
    {
        // outline moves and link changes join the open undo sequence (UndoTaskLinkSet leaves the
        // link lists to the tasks)
        children.setUndoEnabled(true);
        predecessorLinkList.setUndoEnabled(true);
        successorLinkList.setUndoEnabled(true);
    }
    /**
     * Bit set read and written through hasFlag, setFlag, clearFlag and their mask forms.
     * copyAssignmentState hands the same bits to a new assignment, and resetValue clears a mask of
     * them.
     */
    protected int flags;
    /** true while the task's subtasks are hidden in the outline views */
    protected boolean collapsed;
    /**
     * Built on demand by getOrCreateNetworkNode and not serialized. A rebuilt node starts from
     * networkLevel and networkSlot, which are saved with the task.
     */
    protected transient NetworkNode networkNode;
    /** the network view slot (row) of the task's node */
    protected int networkSlot = -1;
    /**
     * Time added after the undelayed start (see getUndelayedStart). applyStartDelay and
     * delayStartTo place the task from it, and DelaySwapper exchanges it for simulations.
     */
    protected long startDelay;
    /**
     * For backward scheduled tasks, the time taken off the undelayed finish. delayFinishTo sets
     * it, and getUndelayedFinish adds it back to the finish.
     */
    protected long finishDelay;
    /**
     * Created with the task, so setRiskBufferValue can write into it without a null check.
     * RiskBufferSwapper works directly on this object's value.
     */
    protected RiskBuffer riskBuffer = new RiskBuffer();
    /**
     * Created lazily by getWorkPackageData, and only for a task whose work package id is
     * non-empty; otherwise it stays null.
     */
    protected WorkPackageData workPackageData;
    /**
     * Rebuilt by getOrCreateOutlineNode from the saved outlineX and outlineY. resetOutlinePosition
     * drops it, so the next request builds a fresh node.
     */
    protected transient OutlineNode outlineNode;
    /**
     * Holds the user-defined field values. buildUserDataBlock hands out a separate block built
     * from this one rather than the block itself.
     */
    protected UserDataBlock userDataBlock = new UserDataBlock();

    /**
     * Delegates with no sandbox and no project. Such a task has nothing to return from getSandbox
     * until it is bound or attached.
     */
    public Task() {
        this((Sandbox) null, (Project) null, true);
    }

    /**
     * Passes the loading flag through as the register argument. Like the no-argument form, it
     * leaves sandbox and project null for attachTo or bindToSandbox to fill.
     */
    public Task(boolean loading) {
        this((Sandbox) null, (Project) null, loading);
    }

    /**
     * Shorthand for the three-argument constructor with register set to true.
     */
    public Task(Sandbox sandbox, Project project) {
        this(sandbox, project, true);
    }

    public Task(Sandbox sandbox, Project project, boolean register) {
        // Every constructor ends here or in the copy constructor. In both cases the new task gets
        // an Access object of its own rather than sharing its project's, so task-level permissions
        // can differ from the project's.
        this.sandbox = sandbox;
        this.project = project;
        // a task starts with its own access list (a work package's permissions)
        this.access = new Access(sandbox);
    }

    /** a task read from its serialized form (an opened project) records its outline and link changes again */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // defaultReadObject restores the saved fields. The undo switch is then set again on the
        // same three lists the instance initializer covers, because that initializer does not run
        // when a serializable object is read back.
        in.defaultReadObject();
        children.setUndoEnabled(true);
        predecessorLinkList.setUndoEnabled(true);
        successorLinkList.setUndoEnabled(true);
    }

    /** copy constructor: copies the task's own values, not its place in the outline */
    public Task(Task other) {
        // The copy shares the source task's sandbox and project but none of its lists. It starts
        // with no parent, children, assignments, links or steps, since the field initializers give
        // it empty lists.
        this.sandbox = other.sandbox;
        this.project = other.project;
        // Builds a new Access from the source task's instead of sharing the reference. When the
        // source has none, the copy gets a fresh Access for the sandbox set just above.
        this.access = other.access != null ? new Access(other.access) : new Access(sandbox);
        this.flags = other.flags;
        // The internal id is carried over, so the copy reads as the same database record as the
        // source task until setInternalId gives it another.
        this.internalId = other.internalId;
        this.id = other.id;
        this.notes = other.notes;
        this.description = other.description;
        this.start = other.start;
        this.finish = other.finish;
        this.workPackageId = other.workPackageId;
    }

    /**
     * Uses the copy constructor rather than super.clone, so only the values that constructor
     * copies carry over, and the clone's lists are new and empty.
     */
    @Override
    public Object clone() {
        return new Task(this);
    }

    /**
     * Prefers the task's own sandbox and then the project's. A task with neither returns null, and
     * callers such as addPredecessor, applyFieldMapping and createExternalTask pass that result
     * on.
     */
    @Override
    public Sandbox getSandbox() {
        return sandbox != null ? sandbox : (project != null ? project.getSandbox() : null);
    }

    // ---- FieldDataProvider
    @Override
    public int getFieldDataProviderId() {
        // The same provider id that the nested Field classes pass to their super constructors, so
        // the engine matches those fields to tasks.
        return FDP_ID;
    }

    /**
     * The task is its own provider. TaskNode.getFieldDataProvider hands out the task in the same
     * way for the view nodes.
     */
    @Override
    public FieldDataProvider getFieldDataProvider() {
        return this;
    }

    /**
     * On the client side, or with no project, the task itself serves as holder. Otherwise a
     * TaskHolder is built from the project id, the task's internal id and the project version,
     * which identifies the task by keys rather than holding the object.
     */
    @Override
    public FieldDataProviderProvider getFDPHolder(Sandbox sb) {
        if (project == null || project.isClientSide()) {
            return this;
        }
        return new FDPHolder.TaskHolder(sb, project.getInternalId(), getInternalId(), project.getVersion());
    }

    /**
     * Casts the field sandbox to Sandbox, so only a Sandbox may be passed. The task field list
     * comes from the sandbox, not from the task.
     */
    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox fs) {
        return ((Sandbox) fs).getTaskFieldListProvider();
    }

    /**
     * Returns the live block. Use buildUserDataBlock to get a separate block, optionally limited
     * to some fields.
     */
    @Override
    public UserDataBlock getUserDataBlock() {
        return userDataBlock;
    }

    /**
     * Builds a new iterator on each call, over the children list itself rather than a snapshot.
     */
    @Override
    /** The tasks a summary task sums up; null for a task without children (nothing to sum). */
    public ExtIterator getSummaryIterator() {
        return children.isEmpty() ? null : new CollectionExtIterator(children);
    }

    /**
     * Tasks always report themselves undoable. Whether a given change is recorded is decided by
     * the record…ForUndo helpers, which need an open undo sequence.
     */
    @Override
    public boolean isUndoable() {
        return true;
    }

    // ---- OutlineNode
    @Override
    public com.selsaza.psnext.util.OutlineNode getParent2() {
        // Same value as getParentTask, typed as the outline interface. isAncestorOf climbs the
        // tree through this method.
        return parentTask;
    }

    /**
     * Paired with setExpanded, which writes the same collapsed flag. isShown, isCollapsedParent
     * and isCollapsedSummary read that flag directly.
     */
    @Override
    public boolean isExpanded() {
        // the outliners read this as "the subtasks are hidden" (DefaultOutliner.hasChildrenOf,
        // DefaultOutlineNode.getCollapsedAncestor, GridDisplayList's iterator)
        return collapsed;
    }

    /** hides (true) or shows the task's subtasks in the outline views, as the outliners set it */
    public void setExpanded(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * Same test as isSummary, isParent and hasSubtasks, and the negation of isLeaf. All of them
     * read the children list directly, so they change as soon as the outline does.
     */
    @Override
    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /**
     * One level only, in outline order. descendantIterator gives the whole subtree.
     */
    @Override
    public ExtIterator getChildren() {
        return new CollectionExtIterator(children);
    }

    /**
     * Counts parents recursively: a top-level task is 0, its subtask 1 and a grandchild 2. The
     * recursion is as deep as the task is in the outline.
     */
    @Override
    public int getLevel() {
        return parentTask == null ? 0 : parentTask.getLevel() + 1;
    }

    // ---- flags
    public boolean hasFlag(int flag) {
        // True when any bit of the argument is set, so with several bits it acts like hasAnyFlag,
        // while hasFlags needs all of them. Example: with flags 0b0101, hasFlag(0b0110) is true
        // and hasFlags(0b0110) is false.
        return (flags & flag) != 0;
    }

    /**
     * All bits of the mask must be set. A mask of 0 always passes, since flags & 0 equals 0.
     */
    public boolean hasFlags(int mask) {
        return (flags & mask) == mask;
    }

    /**
     * Sets bits without clearing others. No undo is recorded and markModified is not called, so
     * callers mark the change themselves.
     */
    public void setFlag(int flag) {
        flags |= flag;
    }

    /**
     * Sets or clears the given bits depending on on. Clearing ANDs with the complement, so the
     * other bits stay as they were.
     */
    public void setFlag(int flag, boolean on) {
        if (on) flags |= flag; else flags &= ~flag;
    }

    /**
     * Same operation as clearFlags. resetValue calls it with its whole flag mask.
     */
    public void clearFlag(int flag) {
        flags &= ~flag;
    }

    public void clearFlags(int mask) {
        flags &= ~mask;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Replaces every bit at once. The previous value is not recorded for undo.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }


    // ---- outline
    public Task getParentTask() {
        // Shares its field with getParent, getParentNode, getSummaryTask and getParent2.
        return parentTask;
    }

    /**
     * Decided by the outline alone: any task with subtasks counts as a summary, whatever
     * setSummary stored.
     */
    public boolean isSummary() {
        return !children.isEmpty();
    }

    public boolean isParent() {
        return !children.isEmpty();
    }

    public boolean hasSubtasks() {
        return !children.isEmpty();
    }

    /** adds a subtask at the end of this task's children */
    public void addChild(Task child) {
        // Leaves the old parent's list first; without this the child would be listed under two
        // parents. There is no cycle check here: OutlineNode.indent refuses a child that is an
        // ancestor before it calls this method.
        if (child.parentTask != null) {
            child.parentTask.children.remove(child);
        }
        // Records the child's old parent before it is overwritten below. With no open undo
        // sequence the move is simply not undoable.
        child.recordParentForUndo();
        // this task's own dates, which its subtasks' span replaces, come back with an undo
        recordProgressForUndo();
        // Order matters: both undo records above capture the old state before parentTask and the
        // children list change.
        child.parentTask = this;
        // Appends, so the child becomes the last subtask. setOutlineLevel is the path that inserts
        // at a computed position instead.
        children.add(child);
    }

    /** adds a subtask, as the outline views add a node's child */
    @Override
    public void addChild(com.selsaza.psnext.util.OutlineNode child) {
        // Casts to Task, so the outline views must only pass tasks here; any other node type fails
        // with a ClassCastException.
        addChild((Task) child);
    }

    /** a task's outline level follows its parent, so the level asked for leaves it unchanged */
    @Override
    public int getChildIndex(int level) {
        return getLevel();
    }

    /** records the parent, before it changes, in the open undo sequence */
    void recordParentForUndo() {
        // Records only inside an active sequence of the active undo manager. With no manager or no
        // open sequence the parent change still happens but cannot be undone.
        ExtUndoManager um = ExtUndoManager.getActiveManager();
        if (um != null && um.isSequenceActive())
            um.addUndo(new UndoObjectEdit(new UndoObjectEdit.ObjectChanger() {
                public Object get(int index) { return parentTask; }
                public void set(int index, Object value) { parentTask = (Task) value; }
            }, "Task parent"));
    }

    /**
     * One level, using the list's own extIterator rather than a CollectionExtIterator.
     */
    public ExtIterator getChildIterator() {
        return children.extIterator();
    }

    /** iterates the children, or with recurse all descendants depth first */
    public ExtIterator getChildIterator(boolean recurse) {
        // With recurse, the result comes from descendantIterator, which fills a new list first, so
        // later outline changes do not show in it. Without recurse, the iterator comes from the
        // children list itself.
        return recurse ? descendantIterator(false) : children.extIterator();
    }

    /**
     * Same result as getChildIterator() and subtaskIterator.
     */
    public ExtIterator childIterator() {
        return children.extIterator();
    }

    /** iterates all descendants depth first, this task first when includeSelf */
    public ExtIterator descendantIterator(boolean includeSelf) {
        // Collects depth first and pre-order, so a parent always comes before its subtasks.
        // Example: task A with children B (which has child C) and D gives B, C, D, or A, B, C, D
        // with includeSelf.
        List all = new ArrayList();
        if (includeSelf) {
            all.add(this);
        }
        collectDescendants(all);
        return new CollectionExtIterator(all);
    }

    /**
     * Each child is added before its own subtree, and the recursion is as deep as the outline
     * below this task.
     */
    private void collectDescendants(List into) {
        for (Object o : children) {
            Task t = (Task) o;
            into.add(t);
            t.collectDescendants(into);
        }
    }

    /**
     * Starts from the node's parent, so a task is not its own ancestor, and a null node gives
     * false. The walk ends at a top-level task, whose getParent2 is null.
     */
    public boolean isAncestorOf(com.selsaza.psnext.util.OutlineNode node) {
        for (com.selsaza.psnext.util.OutlineNode n = node == null ? null : node.getParent2(); n != null; n = n.getParent2()) {
            if (n == this) {
                return true;
            }
        }
        return false;
    }

    /** 0 for a top level task, as Project.updateOutlineLevels sets it and the outline code and rearrange read it */
    public int getOutlineLevel() {
        // Computed from the parent chain on each call rather than stored, so it is current as soon
        // as the outline changes.
        return getLevel();
    }

    /** a task shows in the outline view when no task above it is collapsed */
    @Override
    public boolean isShown() {
        // Recurses to the top: any collapsed task above hides this one. The task's own collapsed
        // flag hides only its subtasks, not the task itself.
        return parentTask == null || (!parentTask.collapsed && parentTask.isShown());
    }

    /** places the task's node in the outline view (the position is kept with the task) */
    @Override
    public void setPosition(int x, int y) {
        // Creates the node if needed and stores the position on the task too, so a node rebuilt
        // after resetOutlinePosition or deserialization starts where this one was.
        getOrCreateOutlineNode(true).setPosition(x, y);
        outlineX = x;
        outlineY = y;
    }

    /** the task's node in the outline view */
    @Override
    public Node getNode() {
        // Creates the outline view node on first call. The network view's node is a separate
        // object, from getOrCreateNetworkNode.
        return getOrCreateOutlineNode(true);
    }

    // ---- assignments
    public void addAssignment(Assignment assignment) {
        // A record id of 0 means the assignment has none yet. New ids count down from the lowest
        // id the task holds, starting the minimum at 0: with no assignments the first gets -1;
        // with ids -1 and -3 present, the next gets -4.
        if (assignment.getRecordId() == 0) {
            // a new assignment takes its own record id in the task (record ids are negative)
            long recordId = 0;
            for (Object o : assignments) {
                recordId = Math.min(recordId, ((Assignment) o).getRecordId());
            }
            assignment.setRecordId(recordId - 1);
        }
        // A duplicate is not added a second time, but setTask below still runs, so re-adding an
        // assignment only points it at this task again.
        if (!assignments.contains(assignment)) {
            assignments.add(assignment);
        }
        // Runs last, after the assignment has a record id and sits in the list.
        assignment.setTask(this);
    }

    public boolean removeAssignment(Assignment assignment) {
        // Only takes the assignment out of this task's list. The assignment's own task reference
        // is left as it was, and nothing is marked modified here.
        return assignments.remove(assignment);
    }

    public boolean hasAssignment(Assignment assignment) {
        return assignments.contains(assignment);
    }

    public ExtIterator assignmentIterator() {
        return assignments.extIterator();
    }

    /** the labor assignments (its callers take each as a LaborAssignment) */
    public ExtListIterator getAssignmentIterator() {
        // Fills a new LinkedNodeList with just the labor assignments and iterates that list rather
        // than the task's own.
        LinkedNodeList labor = new LinkedNodeList();
        for (Object o : assignments) {
            if (o instanceof LaborAssignment) {
                labor.add(o);
            }
        }
        return labor.extListIterator();
    }

    public ExtIterator getAssignments() {
        return assignments.extIterator();
    }

    public int getAssignmentCount() {
        return assignments.size();
    }

    public boolean hasMultipleAssignments() {
        return assignments.size() > 1;
    }

    /**
     * Filters into a new list on each call. getLaborAssignments, iterateOwnAssignments,
     * primaryAssignmentIterator and the labor reference fields go through here, and
     * hasLaborAssignments only asks whether the result has a first element.
     */
    public ExtIterator laborAssignmentIterator() {
        List l = new ArrayList();
        for (Object o : assignments) {
            if (o instanceof LaborAssignment) {
                l.add(o);
            }
        }
        return new CollectionExtIterator(l);
    }

    /**
     * Only NonLaborAssignment instances pass. An assignment of neither subclass appears neither
     * here nor in the labor iterator.
     */
    public ExtIterator nonLaborAssignmentIterator() {
        List l = new ArrayList();
        for (Object o : assignments) {
            if (o instanceof NonLaborAssignment) {
                l.add(o);
            }
        }
        return new CollectionExtIterator(l);
    }

    // ---- links
    public void addPredecessorLink(TaskLink link) {
        // Adds only this side of the link; the other task's successor list is left alone.
        // refreshLinks is one place that fills in the far side.
        if (!predecessorLinkList.contains(link)) {
            predecessorLinkList.add(link);
        }
    }

    /**
     * Same one-sided, duplicate-checked rule as addPredecessorLink, for links that start here.
     */
    public void addSuccessorLink(TaskLink link) {
        if (!successorLinkList.contains(link)) {
            successorLinkList.add(link);
        }
    }

    /**
     * Removes from this side only. remove, removeLinks and NetworkNode.removeLink detach links
     * through TaskLink.setTasks(null, null) instead.
     */
    public void removePredecessorLink(TaskLink link) {
        predecessorLinkList.remove(link);
    }

    public void removeSuccessorLink(TaskLink link) {
        successorLinkList.remove(link);
    }

    public ExtListIterator predecessorLinkIterator() {
        return predecessorLinkList.extListIterator();
    }

    public ExtListIterator successorLinkIterator() {
        return successorLinkList.extListIterator();
    }

    public ExtIterator getPredecessorLinks() {
        return predecessorLinkList.extIterator();
    }

    public ExtIterator getSuccessorLinks() {
        return successorLinkList.extIterator();
    }

    /** the links that end at this task, as the list itself */
    public List getPredecessorLinkList() {
        // Callers that add to the returned list change the task's links directly, without the
        // duplicate check of addPredecessorLink.
        return predecessorLinkList;
    }

    /** the links that start at this task, as the list itself */
    public List getSuccessorLinkList() {
        return successorLinkList;
    }

    public ExtIterator getPredecessorLinkIterator() {
        return predecessorLinkList.extIterator();
    }

    public ExtIterator getSuccessorLinkIterator() {
        return successorLinkList.extIterator();
    }

    /**
     * removeLinks and setLevelingDelay use a count of 0 to pick out an unlinked task, whose own
     * start the schedule keeps.
     */
    public int getPredecessorCount() {
        return predecessorLinkList.size();
    }

    // ---- steps
    public void addStep(TaskStep step) {
        // Appends without a duplicate check, unlike the link adders. addTaskStep makes the same
        // call.
        stepList.add(step);
    }

    public void removeStep(TaskStep step) {
        stepList.remove(step);
    }

    public ExtListIterator stepIterator() {
        return stepList.extListIterator();
    }

    public ExtListIterator getStepIterator() {
        return stepList.extListIterator();
    }

    public ExtIterator getSteps() {
        return stepList.extIterator();
    }

    public int getStepCount() {
        return stepList.size();
    }

    /**
     * Returns the list itself; StepReferenceField reads the steps through an iterator over the
     * same list.
     */
    public LinkedNodeList getStepList() {
        return stepList;
    }

    // ---- basic values
    private long internalId;
    /**
     * The user-visible task ID string. getId, getTaskId, getName15 and getExternalId all return
     * it.
     */
    private String id;
    /**
     * Holds the task's name: getName, getNotes and toString return it, and processColumns writes
     * it to the name column. The task's notes are kept in description.
     */
    private String notes;
    /**
     * The task number. The Num and XML ID fields, getUid, and the predecessor and successor number
     * lists all use it.
     */
    private int number;
    /**
     * Start and finish are in milliseconds. A negative value stands for no date, which
     * fillWorkSlots, getDuration, fillBarData and getStart(boolean) test for.
     */
    private long start;
    private long finish;
    /**
     * An empty string means the task is not a work package; isWorkPackage treats null the same
     * way.
     */
    private String workPackageId = "";

    public long getInternalId() {
        return internalId;
    }

    public void setInternalId(long internalId) {
        this.internalId = internalId;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /** the task's ID (the ID column) */
    public String getId() {
        return id;
    }

    /**
     * Records undo only when the value really changes, comparing with Util.isEqual, so an
     * unchanged value leaves the undo sequence untouched.
     */
    public void setId(String id) {
        if (!Util.isEqual(this.id, id))
            recordFieldsForUndo();
        this.id = id;
    }

    public String getTaskId() {
        return id;
    }

    /**
     * Identical to setId; both write the same field.
     */
    public void setTaskId(String id) {
        if (!Util.isEqual(this.id, id))
            recordFieldsForUndo();
        this.id = id;
    }

    /** the task's name (kept in the Name column) */
    public String getNotes() {
        return notes;
    }

    /**
     * Writes the name field (notes), like setName, with the same undo rule.
     */
    public void setNotes(String notes) {
        if (!Util.isEqual(this.notes, notes))
            recordFieldsForUndo();
        this.notes = notes;
    }

    /** the task's user-visible id (its name is getNotes) */
    public String getName15() {
        return id;
    }

    public String getName() {
        return notes;
    }

    /**
     * Same effect as setNotes.
     */
    public void setName(String name) {
        if (!Util.isEqual(this.notes, name))
            recordFieldsForUndo();
        this.notes = name;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Takes the undo snapshot before the new number is stored, so the snapshot holds the old
     * number.
     */
    public void setNumber(int number) {
        if (this.number != number)
            recordFieldsForUndo();
        this.number = number;
    }

    public int getTaskNumber() {
        return number;
    }

    public void setTaskNumber(int number) {
        if (this.number != number)
            recordFieldsForUndo();
        this.number = number;
    }

    /** records the task's id, name, number, start, finish (its duration), leveling delay, notes and work package id, before one changes, in the open undo sequence */
    void recordFieldsForUndo() {
        // The snapshot covers id, name, number, finish, start, leveling delay, description and
        // work package id as one Object array. Every setter that calls this records all eight
        // together, so an undo restores the whole set, not only the value that changed.
        ExtUndoManager um = ExtUndoManager.getActiveManager();
        if (um != null && um.isSequenceActive())
            um.addUndo(new UndoObjectEdit(new UndoObjectEdit.ObjectChanger() {
                // The array order is fixed, because set() reads it back by position: 0 id, 1 name,
                // 2 number, 3 finish, 4 start, 5 leveling delay, 6 description, 7 work package id.
                // Adding a value means changing both methods in step.
                public Object get(int index) { return new Object[] { id, notes, number, finish, start, levelingDelay, description, workPackageId }; }
                public void set(int index, Object value) {
                    Object[] v = (Object[]) value;
                    id = (String) v[0];
                    notes = (String) v[1];
                    // Unboxing casts: get() autoboxes the primitives into Integer and Long, so
                    // set() must cast to those boxed types.
                    number = (Integer) v[2];
                    finish = (Long) v[3];
                    start = (Long) v[4];
                    levelingDelay = (Long) v[5];
                    description = (String) v[6];
                    workPackageId = (String) v[7];
                    // the project is rescheduled once the whole step is undone (EditSupport.refresh), with its links as they were
                    markModified();
                }
            }, "Task fields"));
    }

    public long getStart() {
        return start;
    }

    /**
     * Plain setter: no undo record and no markModified. Callers such as moveStartTo and
     * setStart(long, boolean) add those around it.
     */
    public void setStart(long start) {
        this.start = start;
    }

    public long getFinish() {
        return finish;
    }

    /**
     * Plain setter for the finish, with the same rule. setDuration, moveFinish and the move
     * methods wrap it.
     */
    public void setFinish(long finish) {
        this.finish = finish;
    }

    public String getWorkPackageId() {
        return workPackageId;
    }

    /**
     * A non-empty id makes the task a work package. getWorkPackage, hasWorkPackage and
     * WithinWorkPackageCriteria climb the outline looking for that.
     */
    public void setWorkPackageId(String workPackageId) {
        if (!Util.isEqual(this.workPackageId, workPackageId))
            recordFieldsForUndo();
        this.workPackageId = workPackageId;
    }

    public boolean isWorkPackage() {
        return workPackageId != null && workPackageId.length() > 0;
    }

    @Override
    public String toString() {
        // Returns the name, or an empty string when there is none, so a display built on toString
        // never shows "null".
        return notes != null ? notes : "";
    }

    /** sets the project without recording an undo step */
    public void setProjectNoUndo(Project project) {
        // Same assignment as setProject; neither records undo. attachTo uses this form.
        this.project = project;
    }

    /** removes the task from its project: from the outline, the task list and its links */
    public void remove(Sandbox sb, Project p) {
        // Leaves the parent first: the task is dropped from the parent's list and its old parent
        // recorded for undo before parentTask is cleared.
        if (parentTask != null) {
            parentTask.children.remove(this);
            recordParentForUndo();
            parentTask = null;
        }
        // The links are copied to an array before the loop, so the loop does not run over the list
        // itself while setTasks(null, null) detaches each link.
        Object[] links = predecessorLinkList.toArray();
        for (Object o : links) {
            ((TaskLink) o).setTasks(null, null);
        }
        links = successorLinkList.toArray();
        for (Object o : links) {
            ((TaskLink) o).setTasks(null, null);
        }
        // The project's task list is updated last. With p null the task stays in whatever project
        // list holds it.
        if (p != null) {
            p.removeTask(this);
        }
    }

    public Organization getOrganization() {
        return organization;
    }

    /**
     * No undo and no markModified. isEditable, checkPermission and isAncestorLocked (for subtasks)
     * read this flag.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * isReadOnly also reports true when the project is read-only, whatever this flag holds.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    // ---- persistence
    @Override
    public void processColumns(ProcessColControl pc) throws DBInterfaceException {
        // One method serves both directions: on a write each processColumn call stores the passed
        // value, and on a read it returns the row's value, which the surrounding setter stores.
        // The columns are handled in the same fixed order either way.
        processColumn(pc, TaskTableDef.projectIdCol, project != null ? project.getInternalId() : 0L, true);
        // On a read the setters below are the normal ones, so setId, setNumber, setNotes,
        // setDescription and setWorkPackageId record undo if a sequence happens to be open.
        setInternalId(processColumn(pc, TaskTableDef.internalIdCol, getInternalId(), true));
        setNumber(processColumn(pc, TaskTableDef.numberCol, getNumber(), false));
        setId(processColumn(pc, TaskTableDef.idCol, getId(), false));
        setNotes(processColumn(pc, TaskTableDef.nameCol, getNotes(), false));
        // The cast to Object selects the generic overload for the description column; its result
        // is cast back to String.
        setDescription((String) processColumn(pc, TaskTableDef.descriptionCol, (Object) getDescription(), false));
        // Dates go through processDateColumn rather than the long overload of processColumn.
        setStart(processDateColumn(pc, TaskTableDef.startCol, getStart(), false));
        setFinish(processDateColumn(pc, TaskTableDef.finishCol, getFinish(), false));
        setWorkPackageId(processColumn(pc, TaskTableDef.workPackageExtIdCol, getWorkPackageId(), false));
        processColumn(pc, TaskTableDef.projectVersionCol, project != null ? project.getVersion() : 0, true);
        // A combined key: the internal id shifted left four bits, with the project version ORed
        // into the low bits. Example: internal id 5 and version 3 give 5 << 4 = 80, then 80 | 3 =
        // 83.
        processColumn(pc, TaskTableDef.idVersionCol, (getInternalId() << 4) | (project != null ? project.getVersion() : 0), true);
        setWbsCode(processColumn(pc, TaskTableDef.wbsCol, getWbsCode(), false));
        setOutlineNumber(processColumn(pc, TaskTableDef.outlineIndexCol, getOutlineNumber(), false));
        // The write branch stores values the task derives from its state. The read branch passes
        // placeholders for the same columns and keeps only the three manager ids.
        if (pc.isWriteOperation()) {
            processColumn(pc, TaskTableDef.outlineCodeCol, getOutlineIndexPath(), false);
            processColumn(pc, TaskTableDef.isParentCol, isParent(), false);
            processColumn(pc, TaskTableDef.closedCol, isClosed(), false);
            // My Work reads completion as a fraction and a task's work package (0: none) from the row
            processColumn(pc, TaskTableDef.percentCompleteCol, getPercentDone() / 100.0, false);
            // getWorkPackage may return this task itself when it is a work package, so a work
            // package row carries its own internal id here.
            processColumn(pc, TaskTableDef.workPackageIdCol, getWorkPackage() != null ? getWorkPackage().getInternalId() : 0L, false);
            // -1 when a manager is not set; otherwise the user's person id.
            processColumn(pc, TaskTableDef.manager1IdCol, getManager1() != null ? getManager1().getPersonID() : -1, false);
            processColumn(pc, TaskTableDef.manager2IdCol, getManager2() != null ? getManager2().getPersonID() : -1, false);
            processColumn(pc, TaskTableDef.manager3IdCol, getManager3() != null ? getManager3().getPersonID() : -1, false);
        } else {
            // Placeholders only: the outline code, parent flag, closed flag, percent complete and
            // work package id read from the row are discarded.
            processColumn(pc, TaskTableDef.outlineCodeCol, (String) null, false);
            processColumn(pc, TaskTableDef.isParentCol, false, false);
            processColumn(pc, TaskTableDef.closedCol, false, false);
            processColumn(pc, TaskTableDef.percentCompleteCol, 0.0, false);
            processColumn(pc, TaskTableDef.workPackageIdCol, 0L, false);
            // Each manager id read from the row becomes a DummyUser built from that id. Manager 1
            // goes through setPrimaryUser, which writes the same field as setManager1.
            setPrimaryUser(BasicUser.DummyUser.create(processColumn(pc, TaskTableDef.manager1IdCol, 0L, false)));
            setManager2(BasicUser.DummyUser.create(processColumn(pc, TaskTableDef.manager2IdCol, 0L, false)));
            setManager3(BasicUser.DummyUser.create(processColumn(pc, TaskTableDef.manager3IdCol, 0L, false)));
        }
    }

    // ---- fields
    private Access access;
    private Node activeNetworkNode;
    /**
     * -1 means not started. hasActualStart tests for a value above 0, and removeActuals and
     * applyDefaultOptions put it back to -1.
     */
    private long actualStart = -1L;
    private long assignmentCount;
    private Object assignmentData;
    private long assignmentEnd;
    private ExtIterator assignmentIterator;
    private long baseDate;
    private double baselineDuration;
    private WorkSchedule calendar;
    private ExtIterator childIterator;
    private String code;
    private long constraintDate;
    private Assignment defaultAssignment;
    private String description;
    private String displayName;
    private Assignment dummyAssignment;
    /**
     * Read by getUndelayedStart. A value of 0 or less makes that method fall back to the start
     * minus the start delay.
     */
    private long earlyStart;
    private long earnedValueMethod;
    private PerformingOrgs effectivePerformingOrgs;
    private FieldDataProvider fieldDataProvider;
    private int fieldDataProviderId;
    /**
     * 0 or less means none: adjustLatestDate, getPinnedFinish and hasFinishConstraint all test for
     * a value above 0.
     */
    private long finishConstraint;
    private double fixedDuration;
    private String fullName;
    private GanttOverride ganttOverride;
    private InterLink interLink;
    private String label;
    private ExtIterator laborAssignmentIterator;
    private ExtIterator laborAssignments;
    private long lateBound;
    /**
     * Set by setLateFinish, which also derives lateStart from it. getTotalFloat and isCritical
     * treat 0 or less as not yet scheduled.
     */
    private long lateFinish;
    private long level;
    private ExtListIterator linkIterator;
    private BasicUser manager1;
    private BasicUser manager2;
    private BasicUser manager3;
    private long message;
    private String name;
    private String name15;
    /**
     * -1 means the task has no column in the network view. isNetworkNodeFlagged needs both this
     * and networkSlot to be 0 or more, unless the flag is set.
     */
    private int networkLevel = -1;
    private int networkNodeFirst;
    private int networkNodeSecond;
    private ExtIterator nonLaborAssignmentIterator;
    private ExtIterator nonLaborAssignments;
    private ExtIterator nonLaborIterator;
    private Object noteData;
    private long numberValue;
    private Task orgSourceTask;
    private Object outlineItem;
    /**
     * The stored outline index, read and written through the outline index column.
     * getOutlineIndexPath joins these stored values, while getOutlineNumberPath recomputes
     * positions from the lists.
     */
    private int outlineNumber;
    private String outlineNumberPath;
    private Project ownerProject;
    private Task parent;
    private com.selsaza.psnext.util.OutlineNode parent2;
    private String parentCode;
    private long parentId;
    private com.selsaza.psnext.util.OutlineNode parentNode;
    private Project parentProject;
    /**
     * Whole percent, normally 0 to 100. propagateDates only raises it, and getRemainingDuration
     * clamps what it reads into that range.
     */
    private long percentDone;
    /**
     * null means inherit: getPerformingOrgs then asks the parent task, and then the project.
     */
    private PerformingOrgs performingOrgs;
    private Task performingOrgsTask;
    private Task phase;
    private long predecessorCount;
    private ExtIterator predecessorLinkIterator;
    private ExtIterator predecessorLinks;
    private int priority;
    private long projectID;
    private long projectId;
    private long remainingDuration;
    private Object resourceIds;
    private Object result;
    /**
     * 0 or less means no resume date. getGapResumeDate needs a positive value that lies after the
     * completed part.
     */
    private long resumeDate;
    private long rowId;
    private int rowNumber;
    private SaveHandler saveHandler;
    private Date scheduledDate;
    private int seqIndex;
    private int sequence;
    private int sortIndex;
    /**
     * Set by setEarlyFinish and returned by both getEarlyFinish and getStartConstraint.
     * adjustEarliestDate treats 0 or less as no constraint.
     */
    private long startConstraint;
    /**
     * -1 means unset. Only the StartNoEarlierThan field reads and writes it; it is kept apart from
     * startConstraint.
     */
    private long startNoEarlierThan = -1L;
    private long stepCount;
    private ExtListIterator stepIterator;
    private ExtIterator steps;
    private ExtIterator successorLinkIterator;
    private ExtIterator successorLinks;
    private ExtIterator summaryIterator;
    private Task summaryTask;
    private Task task;
    private String taskId;
    private int taskNumber;
    private Object taskSet;
    /**
     * null counts as a regular task (isRegularTask), and 2 marks a hammock (isHammock).
     * XMLTypeField shows null as 0.
     */
    private Integer taskType;
    private int uid;
    private String wbsCode;
    private WorkSchedule workCalendar;
    private boolean adjustmentDisabled;
    /**
     * isAlap, isAsLateAsPossible, isAsap and isAsSoonAsPossible all derive from this one flag;
     * makeAlap and makeAsap set it.
     */
    private boolean alap;
    private boolean ancestorLocked;
    private boolean asLateAsPossible;
    private boolean asSoonAsPossible;
    private boolean asap;
    /**
     * Set together with buffered and simpleBuffer by makeBuffer. A buffer takes no resource
     * requests and is never reported critical.
     */
    private boolean buffer;
    private boolean buffered;
    private boolean calendarShifted;
    private boolean collapsedLine;
    private boolean collapsedParent;
    private boolean collapsedSummary;
    private boolean completed;
    private boolean dateConstrained;
    private boolean dateFixed;
    private boolean deleteAllowed;
    private boolean editable;
    private boolean excludedFromLeveling;
    private boolean external;
    private boolean finishLocked;
    private boolean finished;
    private boolean fixedWork;
    private boolean hiddenFromGantt;
    private boolean inProject;
    private boolean leaf;
    private boolean linkable;
    /**
     * Locks editing: isEditable, checkPermission and, for subtasks, isAncestorLocked read it.
     */
    private boolean locked;
    /**
     * An explicit flag. isMilestone also reports a dated, zero-length task without subtasks as a
     * milestone when this flag is off.
     */
    private boolean milestone;
    private boolean movable;
    private boolean networkNodeFlagged;
    private boolean outOfScope;
    private boolean outlined;
    private boolean persistent;
    private boolean processed;
    private boolean readOnly;
    private boolean regularTask;
    private boolean simpleBuffer;
    /**
     * load() clears this after asking the project to load itself.
     */
    private boolean skeleton;
    private boolean splittable;
    private boolean summary;
    /**
     * isOnCriticalChain reads this flag too, so setSyncRequired on a chain's tasks is what the
     * OnCriticalChain field shows.
     */
    private boolean syncRequired;
    private boolean valid;
    private boolean workSchedulable;
    private boolean workTask;
    private long baseSlack;
    private boolean bufferAnchor;
    private Object customText;
    private long delay;
    private int flag;
    private long freeFloat;
    private Object freeSlack2;
    private JobClassification jobClassification;
    private boolean leveled;
    /**
     * Working time the schedule adds after the task's links. moveStartTo adds each move to it,
     * setLevelingDelay shifts an unlinked task by the difference, and removeGaps, resetValue and
     * removeLinks clear it.
     */
    private long levelingDelay;
    private String name7;
    private Organization organization;
    private Object primaryUser;
    private Resource resource;
    private int revision;
    private long riskBufferValue;
    /**
     * null means no skills; hasSkill tests for null before it looks.
     */
    private LinkedNodeList skills;
    private long workAmount;
    private boolean workPackageReadOnly;

    /**
     * Moves the date the remaining work resumes (the gap after the completed work) to the given
     * date; with moveWork the remaining work moves along.
     */
    public void moveResumeDate(long resume, boolean moveWork) {
        // Nothing happens without a gap (getGapResumeDate returns -1) or when the date is
        // unchanged. With moveWork, the work lying between the old resume date and the finish is
        // shifted to begin at the new date before the new date is stored.
        long old = getGapResumeDate();
        if (old < 0 || resume == old) {
            return;
        }
        if (moveWork) {
            moveWork(old, getFinish(), resume);
        }
        resumeDate = resume;
        // recalculate rolls subtask dates up into this task; a task without subtasks keeps its
        // dates.
        recalculate();
        markModified();
    }

    /** true when the task carries any of the given flag bits */
    public boolean hasAnyFlag(long mask) {
        // Same test as hasFlag, with the mask given as a long.
        return (flags & mask) != 0;
    }

    /** resource requests go on work tasks: not on summaries, buffers or external tasks */
    public boolean acceptsResourceRequests() {
        // Summaries are excluded through hasChildren, so a leaf becomes eligible again once its
        // last subtask leaves.
        return !hasChildren() && !isBuffer() && !isExternal();
    }

    public void addPredecessor(Task pred) {
        // Any exception from TaskLink.create ends the call quietly with no link.
        // NetworkNode.addLink makes the same call but reports the outcome as a boolean.
        try {
            TaskLink.create(getSandbox(), pred, this);
        } catch (Exception e) {
            // no link when it exists already, would make a cycle or crosses projects
        }
    }

    public void addRemainingSlots(WorkSlotList list) {
        // Each assignment adds its own remaining work to the same list. fillWorkSlots and
        // fillBarData use this when the task has assignments.
        for (Object o : assignments) {
            ((Assignment) o).addRemainingSlots(list);
        }
    }

    public void addSuccessor(Task succ) {
        // Mirror of addPredecessor, with this task as the predecessor; failures are swallowed in
        // the same way.
        try {
            TaskLink.create(getSandbox(), this, succ);
        } catch (Exception e) {
            // no link when it exists already, would make a cycle or crosses projects
        }
    }

    public void addTaskStep(TaskStep step) {
        addStep(step);
    }

    /** the earliest date the task may start at or after a date: not before its start constraint */
    public long adjustEarliestDate(long date) {
        // Example: a start constraint at day 10 and a date of day 8 give day 10; a date of day 12
        // stays day 12; with no constraint (0) the date is returned unchanged.
        long bound = getStartConstraint();
        return bound > 0 && bound > date ? bound : date;
    }

    /** the latest date the task may finish at or before a date: not after its finish constraint */
    public long adjustLatestDate(long date) {
        // Example: a finish constraint at day 20 and a date of day 25 give day 20; a date of day
        // 18 stays day 18; with no constraint the date is returned unchanged.
        long bound = getFinishConstraint();
        return bound > 0 && bound < date ? bound : date;
    }

    /**
     * True when some resource holds more than one labor assignment on the task (their rows are
     * then stored combined).
     */
    public boolean aggregatesResources() {
        // Set.add returns false on the second sighting of a resource, which ends the scan with
        // true. Only labor assignments that have a labor resource take part.
        HashSet seen = new HashSet();
        for (Object o : assignments) {
            if (o instanceof LaborAssignment && ((LaborAssignment) o).hasLaborResource()
                && !seen.add(((LaborAssignment) o).getResource())) {
                return true;
            }
        }
        return false;
    }

    /** moves the task to start at a date (its duration kept) */
    public void alignTo(long date) {
        // a project without a status date (0 or -1) gives nothing to align to
        if (date > 0) {
            // moveStartTo refuses when the task may not move or already starts there, so this call
            // can end with no change.
            moveStartTo(date);
        }
    }

    /**
     * Applies the tasksheet inputs posted on this task's assignments (MyAssignmentInputs): actual
     * dates and effort, remaining effort, and with applyMapping the configured field updaters
     * (from the inputs to the assignment). True when something changed.
     */
    public boolean applyAssignmentInputs(List inputs, boolean applyActuals, boolean applyRemaining, boolean applyMapping) {
        // changed gathers whether any assignment value moved. The task is recalculated and marked
        // modified once, at the end, not once per assignment.
        boolean changed = false;
        Sandbox sb = getSandbox();
        for (Object o : inputs) {
            MyAssignmentInputs mai = (MyAssignmentInputs) o;
            // Inputs whose assignment cannot be found, or whose assignment belongs to another
            // task, are skipped without error.
            Assignment a = mai.findAssignment(sb);
            if (a == null || a.getTask() != this) {
                continue;
            }
            if (applyActuals) {
                // A null date in the inputs means no entry. An equal date is not written again, so
                // unchanged inputs leave changed false.
                if (mai.getStartDate() != null && a.getActualStart() != mai.getStartDate().getTime()) {
                    a.setActualStart(mai.getStartDate().getTime());
                    changed = true;
                }
                if (mai.getFinishDate() != null && a.getActualFinish() != mai.getFinishDate().getTime()) {
                    a.setActualFinish(mai.getFinishDate().getTime());
                    changed = true;
                }
                // A negative work value means no entry; 0 is a real value and is applied.
                if (mai.workValue >= 0 && mai.workValue != a.getActualEffort()) {
                    a.setActualEffort(mai.workValue, (Assignment.LumpActEffortOpts) null);
                    changed = true;
                }
            }
            // Remaining work follows the same rule: negative means no entry, and an equal value is
            // not written.
            if (applyRemaining && mai.workRemaining >= 0 && mai.workRemaining != a.getRemainingWork()) {
                a.setRemainingEffort(mai.workRemaining);
                changed = true;
            }
            // The field updaters run with no period (null slot), from the inputs object to the
            // assignment, and report whether they changed anything.
            if (applyMapping && applyUpdaters(sb, mai, a, null)) {
                changed = true;
            }
        }
        if (changed) {
            recalculate();
            markModified();
        }
        return changed;
    }

    /** runs the time tracking field updaters from a source provider onto a target (slot null: no period) */
    private static boolean applyUpdaters(Sandbox sb, FieldDataProvider source,
            FieldDataProvider target, Slot slot) {
        // The context names the provider being written, and the source is set on it. The
        // configuration then decides which updaters run and reports whether any value changed.
        FieldUpdater.FieldUpdaterContext context =
            new FieldUpdater.FieldUpdaterContext(target);
        context.sourceProvider = source;
        return sb.getConfiguration().processFieldUpdates(sb, context, slot);
    }

    /** spreads an effort over the task's labor assignments, in proportion to their present work
        (evenly when they have none); actual effort, or else remaining effort */
    private boolean spreadEffort(double effort, boolean actual) {
        // The first pass collects the labor assignments and the total of the chosen kind of
        // effort; the second pass hands each assignment its share of the new effort.
        List<Assignment> labor = new ArrayList<>();
        double total = 0;
        for (Object o : assignments) {
            if (o instanceof LaborAssignment) {
                Assignment a = (Assignment) o;
                labor.add(a);
                total += actual ? a.getActualEffort() : a.getRemainingWork();
            }
        }
        // Without labor assignments nothing can take the effort, and false tells the caller that
        // nothing changed.
        if (labor.isEmpty()) {
            return false;
        }
        boolean changed = false;
        for (Assignment a : labor) {
            double old = actual ? a.getActualEffort() : a.getRemainingWork();
            // Each assignment keeps its proportion of the total; when the total is 0 the effort is
            // split evenly. Example: effort 40 over 10 and 30 gives 10 and 30 (no change); effort
            // 80 gives 20 and 60; effort 30 over 0, 0 and 0 gives 10 each.
            double share = total > 0 ? effort * old / total : effort / labor.size();
            // Exact double comparison: only assignments whose share differs are written and
            // counted as a change.
            if (share != old) {
                if (actual) {
                    a.setActualEffort(share, (Assignment.LumpActEffortOpts) null);
                } else {
                    a.setRemainingEffort(share);
                }
                changed = true;
            }
        }
        return changed;
    }

    public void applyCriteria(Criteria criteria) {
        // as util.DefaultOutlineListNode: a task keeps no state for the iterating criteria
        // (the iterators test criteria.accepts(task) themselves)
    }

    /**
     * After actuals were removed from one of its assignments (up to the given assignment end):
     * a task left without actual work loses its actual dates, and with the options'
     * recalculate-percent-complete setting its percent done follows its assignments' work again.
     */
    public void applyDefaultOptions(long assignmentEnd, AssignmentOptions options) {
        // Actual dates are cleared only when no assignment still has actuals. A completed date of
        // 0 is the "not complete" value getCompleteThrough reads.
        if (!hasActuals()) {
            setActualStart(-1L);
            setActualFinish(-1L);
            setCompletedDate(0L);
        }
        if (options != null && options.isRecalcPercentComplete()) {
            double actual = 0;
            double total = 0;
            for (Object o : assignments) {
                Assignment a = (Assignment) o;
                // Only assignments finishing by assignmentEnd count; an assignmentEnd of 0 or less
                // counts them all.
                if (a.getFinish() <= assignmentEnd || assignmentEnd <= 0) {
                    actual += a.getActualEffort();
                    total += a.getActualEffort() + a.getRemainingWork();
                }
            }
            // Example: actual 30 hours and remaining 10 give a total of 40 and 75 percent. With no
            // work at all the percent becomes 0.
            setPercentDone(total > 0 ? Math.round(100.0 * actual / total) : 0L);
        }
        recalculate();
        markModified();
    }

    /**
     * Applies the timesheet field mapping (the timesheet settings' field updaters) to the task for
     * one timesheet period. Throws when a timesheet of one of its assignments still needs review
     * for that period. True when a value changed.
     */
    public boolean applyFieldMapping(Slot period) throws Assignment.ApplyException {
        // Every assignment's timesheet is checked first, so when any period still needs review the
        // method throws before a single updater runs.
        Sandbox sb = getSandbox();
        for (Object o : assignments) {
            Assignment a = (Assignment) o;
            // An assignment without a timesheet is not checked.
            TimesheetObject timesheet = sb.getTimesheetHash().findObjectForAssignment(a);
            if (timesheet != null && !a.canApply(timesheet, period)) {
                throw new Assignment.ApplyException("The timesheet period needs review before it is applied.");
            }
        }
        // each trigger reads its source kind (timesheet, my assignment...) of the task's
        // assignments, summarized by the trigger's operator, and writes the task
        boolean changed = false;
        // The updaters come from the timesheet settings, not from the configuration that
        // applyUpdaters asks.
        Vector triggers = sb.getTimesheetSettings().getFieldUpdaters();
        // A null list of updaters skips the loop, and the method returns false.
        for (int i = 0; triggers != null && i < triggers.size(); i++) {
            FieldUpdater trigger = (FieldUpdater) triggers.get(i);
            List sources = new ArrayList();
            for (Object o : assignments) {
                // Each assignment is resolved to the provider kind that the updater's source field
                // belongs to; an assignment with no such provider is left out.
                FieldDataProvider source = FieldIteratorProvider.resolveFieldDataProvider(sb, (Assignment) o, trigger.sourceField.getProviderId());
                if (source != null) {
                    sources.add(source);
                }
            }
            // An updater with no sources on this task is skipped, and its target value is left
            // untouched.
            if (sources.isEmpty()) {
                continue;
            }
            FieldUpdater.FieldUpdaterContext context = new FieldUpdater.FieldUpdaterContext(this);
            // The first source stands in as the single source, while the iterator and the operator
            // let the updater combine all of them.
            context.sourceProvider = (FieldDataProvider) sources.get(0);
            context.iterator = new CollectionExtIterator(sources);
            context.operator = trigger.operator;
            if (trigger.update(sb, context, period)) {
                changed = true;
            }
        }
        if (changed) {
            markModified();
        }
        return changed;
    }

    /** runs the configured tasksheet field updaters on the task; true when a value changed */
    public boolean applyFieldUpdaters() {
        // Source and target are both this task, with no period.
        boolean changed = applyUpdaters(getSandbox(), this, this, null);
        if (changed) {
            markModified();
        }
        return changed;
    }

    /**
     * Applies the tasksheet inputs posted on the task (task mode): the actual start and finish,
     * the actual and remaining effort (spread over its labor assignments), and with applyMapping
     * the configured field updaters from the inputs to the task. True when something changed.
     */
    public boolean applyInputs(MyTaskInputs inputs, boolean applyActuals, boolean applyRemaining, boolean applyMapping) {
        // Same pattern as applyAssignmentInputs, but the values go on the task; effort is spread
        // over its labor assignments by spreadEffort.
        boolean changed = false;
        if (applyActuals) {
            if (inputs.getStartDate() != null && getActualStart() != inputs.getStartDate().getTime()) {
                setActualStart(inputs.getStartDate().getTime());
                changed = true;
            }
            // The finish is compared with the completed date but written to both the completed
            // date and the actual finish.
            if (inputs.getFinishDate() != null && getCompletedDate() != inputs.getFinishDate().getTime()) {
                setCompletedDate(inputs.getFinishDate().getTime());
                setActualFinish(inputs.getFinishDate().getTime());
                changed = true;
            }
            // A negative workValue means no entry. spreadEffort returns false when no share
            // changed or the task has no labor assignments.
            if (inputs.workValue >= 0 && spreadEffort(inputs.workValue, true)) {
                changed = true;
            }
        }
        if (applyRemaining && inputs.workRemaining >= 0 && spreadEffort(inputs.workRemaining, false)) {
            changed = true;
        }
        if (applyMapping && applyUpdaters(getSandbox(), inputs, this, null)) {
            changed = true;
        }
        if (changed) {
            recalculate();
            markModified();
        }
        return changed;
    }

    /**
     * Every call fails with UnsupportedOperationException.
     */
    public void applyValue(int index) {
        throw new UnsupportedOperationException("Task.applyValue");
    }

    /** binds a task read on its own to its sandbox, project and parent task */
    public void attachTo(Sandbox sb, Project p, Task parent) {
        bindToSandbox(sb);
        setProjectNoUndo(p);
        // The membership check keeps a second add from happening when the task is already the
        // parent's child; addChild would otherwise record undo and move the task to the end of the
        // list.
        if (parent != null && !parent.children.contains(this)) {
            parent.addChild(this);
        }
    }

    /** fills the list with the task's work chunks: its assignments' remaining work, else its span */
    public void fillWorkSlots(WorkSlotList list) {
        // A task without a start, or with a finish at or before its start, adds nothing.
        long start = getStart();
        long finish = getFinish();
        if (start < 0 || finish <= start) {
            return;
        }
        WorkSchedule schedule = getCalendar();
        // Assignments take precedence: their remaining work slots are used, and the task's span
        // only when it has none. With a calendar the span follows working time; without one the
        // whole range is added.
        if (!assignments.isEmpty()) {
            addRemainingSlots(list);
        } else if (schedule != null) {
            list.addScheduledRange(start, finish, schedule);
        } else {
            list.addRange(start, finish);
        }
    }


    /** the bar drawer of the task's summarize colour (an index into the Gantt bar drawers) */
    public ColorDrawer getSummarizeDrawer() {
        // An index outside the drawer array falls back to the first drawer, so a stored colour
        // index that has no drawer still draws. The drawers are created on each call.
        ColorDrawer[] drawers = GanttSpan.createDrawers(true);
        int index = getSummarizeColor();
        return drawers[index >= 0 && index < drawers.length ? index : 0];
    }

    public void bindToSandbox(Sandbox sb) {
        this.sandbox = sb;
    }

    /** a copy of the user field values of the task (the given fields only, all when null) */
    public UserDataBlock buildUserDataBlock(ExtIterator fields) {
        // A task whose block is null gets a fresh, empty block instead of null.
        if (userDataBlock == null) {
            return new UserDataBlock();
        }
        UserDataBlock copy = new UserDataBlock(userDataBlock);
        // When fields are given, retainAll drops every field of the copy that is not listed; with
        // null the copy keeps them all.
        if (fields != null) {
            Set keep = new HashSet();
            for (fields.reset(); fields.hasNext(); ) {
                keep.add(fields.next());
            }
            copy.getFields().retainAll(keep);
        }
        return copy;
    }


    /** the latest complete-through date of the tasks of a summary, -1 when none is complete */
    public static long getLatestCompleteThrough(Object unused, ExtIterator tasks) {
        // Elements that are not tasks are ignored. Because getCompleteThrough returns -1 when
        // nothing is complete, the maximum stays -1 unless some task has progress.
        long result = -1L;
        // reset() runs first, so an iterator that was already advanced is read from its start.
        for (tasks.reset(); tasks.hasNext();) {
            Object o = tasks.next();
            if (o instanceof Task) {
                result = Math.max(result, ((Task) o).getCompleteThrough());
            }
        }
        return result;
    }

    public boolean canLinkTo(Task succ) {
        // a summary and its own subtask are linked already through the outline
        if (succ == null || succ == this || isAncestorOf(succ) || succ.isAncestorOf(this)) {
            return false;
        }
        // a link this -> succ makes a cycle when this already follows succ
        Set seen = new HashSet();
        // A depth-first walk over successor links starting at succ: reaching this task means it
        // already comes after succ, so a new link would close a loop. The seen set keeps tasks
        // reached by several paths from being expanded twice, and also ends the walk on a loop
        // that already exists.
        Deque todo = new ArrayDeque();
        todo.push(succ);
        while (!todo.isEmpty()) {
            Task t = (Task) todo.pop();
            if (t == this) {
                return false;
            }
            if (seen.add(t)) {
                // Only the successor side is followed, and links with no successor task are
                // skipped.
                for (Object o : t.successorLinkList) {
                    Task next = ((TaskLink) o).getSuccessor();
                    if (next != null) {
                        todo.push(next);
                    }
                }
            }
        }
        return true;
    }

    /** removes all the task's assignments (a work package that gets subtasks gives them up) */
    public void removeAllAssignments() {
        // Copied first, because removeAssignment shrinks the list that would otherwise be walked.
        List all = new ArrayList();
        for (Object o : assignments) {
            all.add(o);
        }
        for (Object o : all) {
            removeAssignment((Assignment) o);
        }
        // Marked modified only when something was removed.
        if (!all.isEmpty()) {
            markModified();
        }
    }

    /**
     * The date a backward scheduled task's finish is pinned to (its finish constraint), -1 when
     * its finish is not pinned.
     */
    public long getPinnedFinish() {
        // Example: a finish constraint at day 20 gives day 20; a constraint of 0 gives -1.
        long c = getFinishConstraint();
        return c > 0 ? c : -1L;
    }

    /** field permission (0 read, 1 write): as the task's access gives it */
    public boolean checkPermission(Field field, int permission) {
        // Writes (permission 1) are refused for a read-only task or project, and for a locked task
        // that is not editable; otherwise, and for reads, the task's access decides through
        // hasPermission.
        if (permission == 1 && (isReadOnly() || isLocked() && !isEditable())) {
            return false;
        }
        return hasPermission(permission);
    }

    public void clearBaseline(int index) {
        // An index beyond the arrays, or a task that never saved a baseline, is left alone.
        // Clearing writes -1, the "no baseline" value the getters return.
        if (baselineStarts != null && index < baselineStarts.length) {
            baselineStarts[index] = -1L;
            baselineFinishes[index] = -1L;
            baselineDates[index] = -1L;
        }
    }

    public void clearCriticalNetworkNode() {
        // Same effect as resetNetworkPosition: no position, and the flag is cleared.
        setNetworkPosition(-1, -1);
        networkNodeFlagged = false;
    }

    /** adds what the task's assignments need loaded in the sandbox */
    public void collectRequirements(Sandbox sb, ValidateRequirements requirements) {
        // Only the task's own performing organizations are added, not inherited ones; each
        // assignment then adds what it needs.
        if (performingOrgs != null) {
            requirements.addOrgs(performingOrgs);
        }
        for (Object o : assignments) {
            ((Assignment) o).collectRequirements(sb, requirements);
        }
    }

    public void commit() {
        markModified();
    }

    /** asks before a task with actual work is removed */
    public boolean confirmRemove() {
        // A task without actual work is removed without asking.
        if (!hasActuals()) {
            return true;
        }
        // A dialog answer of 0 is taken as confirmation; any other answer keeps the task.
        return MessageDialog.showConfirm(Project.resources, "ConfirmRemoveTaskWithActuals", new Object[] { getName() }) == 0;
    }

    public boolean containsResource(Object resource) {
        // Resources are compared by reference, through findAssignment.
        return findAssignment(resource, null) != null;
    }

    /**
     * gives a new assignment the task's state: its flags, and full-time work over the task's dates
     * (as initAssignment); the assignment joins the task when added to its list
     */
    public void copyAssignmentState(Assignment assignment) {
        // The flags are copied as they are now; later flag changes on the task do not reach the
        // assignment through this method.
        assignment.setFlags(getFlags());
        // Units are set only for an assignment without dates on a task with a positive span: 1.0
        // over the task's whole start-to-finish range.
        if (assignment.getStart() < 0 && getStart() >= 0 && getFinish() > getStart()) {
            assignment.setUnits(getStart(), getFinish(), 1.0);
        }
    }

    /**
     * The date the remaining work resumes after a gap that follows the completed work, -1 when
     * the task has no such gap.
     */
    public long getGapResumeDate() {
        long resume = getResumeDate();
        // Example: with an actual start, complete through day 5 and resume on day 8, the result is
        // day 8; a resume date of day 4 gives -1 because it does not lie after the completed part.
        return resume > 0 && hasActualStart() && resume > getCompleteThroughOrStart() ? resume : -1L;
    }

    /** a stand-in of this task shown in another project (the far end of an inter-project link) */
    public Task createExternalTask() {
        // Built with no project, so isValid is false for it and getSandbox returns only the
        // sandbox given here.
        Task nt = new Task(sandbox, null, false);
        // Keeps the source task's internal id. setName and setTaskId record undo if a sequence is
        // open, as they do for any task.
        nt.setInternalId(getInternalId());
        nt.setName(getName());
        nt.setTaskId(getTaskId());
        nt.setStart(getStart());
        nt.setFinish(getFinish());
        nt.external = true;
        nt.readOnly = true;
        nt.parentCode = getParentCode();
        return nt;
    }

    /** where the task's row lies relative to the rows in view: -1 above, 0 in view, 1 below (see setViewPosition) */
    public int getViewPosition() {
        return viewPosition;
    }

    /** the height the user gave the task's row in the Gantt view (0: the default height) */
    public int getRowHeight() {
        return rowHeight;
    }

    /** the height the user gave the task's row in the Gantt view */
    private int rowHeight;

    /** places the task again from the earliest start it may take and its start delay (duration kept) */
    public void applyStartDelay() {
        // The duration here is the elapsed span (finish minus start), not working time. Example:
        // undelayed start day 10, delay 2 days and a 3-day span give start day 12 and finish day
        // 15. Nothing is written when the start already matches.
        long duration = getFinish() - getStart();
        long start = getUndelayedStart() + startDelay;
        if (start != getStart()) {
            setStart(start);
            setFinish(start + duration);
            markModified();
        }
    }

    /**
     * True only for an own set; inherited organizations do not count (compare getPerformingOrgs).
     */
    public boolean definesPerformingOrgs() {
        return performingOrgs != null;
    }

    /** spreads a total of remaining work over assignments in proportion to their remaining work
        (evenly when none has any) */
    public void distributeWorkAcrossAssignments(ExtIterator touched, double total) {
        // The touched iterator is reset and read into a list first, so the shares come from a
        // complete total before any assignment changes.
        List list = new ArrayList();
        double current = 0;
        for (touched.reset(); touched.hasNext(); ) {
            Assignment a = (Assignment) touched.next();
            list.add(a);
            current += a.getRemainingWork();
        }
        for (Object o : list) {
            Assignment a = (Assignment) o;
            // Example: a total of 60 over remaining 10 and 20 gives 20 and 40; when every
            // remaining value is 0, three assignments get 20 each. Unlike spreadEffort, every
            // assignment is written, whether its value changes or not.
            double share = current > 0 ? total * a.getRemainingWork() / current : total / list.size();
            a.setRemainingEffort(share);
        }
        markModified();
    }

    /**
     * The earliest date the task may start before any delay: its early start (or its start less
     * its delay), not before the pinned date when it has one.
     */
    public long getUndelayedStart() {
        // Example: with no early start (0), start day 12 and a 2-day start delay give day 10; a
        // pin date of day 11 lifts that to day 11.
        long base = earlyStart > 0 ? earlyStart : getStart() - startDelay;
        return pinDate >= 0 ? Math.max(base, pinDate) : base;
    }

    /** the latest date a backward scheduled task may finish before any delay (its finish plus its finish delay) */
    public long getUndelayedFinish() {
        // Example: finish day 20 with a 3-day finish delay gives day 23.
        return getFinish() + finishDelay;
    }

    /** true when the task carries a start or finish delay (a delay that may be dragged back) */
    public boolean hasDelay() {
        return startDelay != 0 || finishDelay != 0;
    }

    /** the date the task is complete through; the start when nothing is complete */
    public long getCompleteThroughOrStart() {
        // getGapResumeDate uses this as the point that a resume date must lie after.
        long through = getCompleteThrough();
        return through >= 0 ? through : getStart();
    }

    /** true when the task has labor assignments */
    public boolean hasLaborAssignments() {
        // Builds the filtered list only to test whether it has a first element.
        return laborAssignmentIterator().hasNext();
    }


    /**
     * Fills a Gantt bar from the task: the scheduled bar, its work spans (with detailed bars the
     * assignments' remaining work slots, else the whole scheduled span), the completed part (from the
     * bar start to the complete-through date), the early dates, the current baseline and the numbered
     * baselines' slots.
     */
    public void fillBarData(GanttBarData data, boolean detailed) {
        // The scheduled start and finish are written into all three range pairs (bar, total and
        // row) before anything else.
        WorkSchedule schedule = getCalendar();
        long start = getStart();
        long finish = getFinish();
        data.setDataProvider(this);
        data.setBarStart(start);
        data.setBarEnd(finish);
        data.setTotalStart(start);
        data.setTotalEnd(finish);
        data.setRowStart(start);
        data.setRowEnd(finish);
        // A task without a start, or one hidden from the Gantt, is still filled but marked
        // invisible.
        data.setVisible(start >= 0 && !isHiddenFromGantt());
        // Work spans are added only for a positive span: the assignments' slots when detailed,
        // otherwise the span on the calendar or, with no calendar, as a plain range.
        if (start >= 0 && finish > start) {
            if (detailed && !assignments.isEmpty()) {
                addRemainingSlots(data.getWorkSlots());
            } else if (schedule != null) {
                data.getWorkSlots().addScheduledRange(start, finish, schedule);
            } else {
                data.getWorkSlots().addRange(start, finish);
            }
            // The span length is working time when a calendar exists, and the elapsed range
            // otherwise.
            data.setSpanLength(schedule != null ? data.getWorkSlots().totalDuration(schedule) : finish - start);
        }
        data.setEarlyStart(getEarlyStart());
        data.setEarlyFinish(getEarlyFinish());
        long actual = getActualStart();
        long resume = getResumeDate();
        // The complete-through point is the later of the actual start and the completed date,
        // capped at the finish; it is -1 when the task has no actual start. Example: actual start
        // day 2, completed day 5 and finish day 10 give day 5; completed day 12 gives day 10.
        long through = actual >= 0 ? Math.min(Math.max(actual, getCompletedDate()), finish) : -1L;
        // Progress is drawn only when that point lies after the start. Otherwise complete-through
        // and remaining start both sit at the finish, with completeFirst off.
        if (through > start) {
            // progress: the completed part first, the rest from where the work resumes
            data.setCompleteFirst(true);
            data.setCompleteThrough(through);
            data.setRemainingStart(resume > through ? resume : through);
        } else {
            data.setCompleteFirst(false);
            data.setCompleteThrough(finish);
            data.setRemainingStart(finish);
        }
        // The resume date is passed on only when it lies after a real completed part.
        data.setResumeDate(resume > through && through > start ? resume : -1L);
        // An actual finish of 0 or below becomes -1.
        data.setActualFinish(getActualFinish() > 0 ? getActualFinish() : -1L);
        data.setLastStart(actual);
        data.setLastEnd(through);
        data.setTailStart(resume > through ? resume : through);
        // -1 asks for the project's current baseline, which baselineIndexOf resolves (0 without a
        // project).
        int current = baselineIndexOf(-1);
        data.setBaseStart(getBaselineStart(current));
        data.setBaseEnd(getBaselineFinish(current));
        // Fourteen numbered baseline slots, 0 to 13, are offered. Each is filled only if the bar
        // data enables it and the baseline has a positive span; getBaselineStart returns -1 past
        // the arrays, so a task with no baselines adds nothing.
        for (int i = 0; i < 14; i++) {
            long baseStart = getBaselineStart(i);
            long baseFinish = getBaselineFinish(i);
            if (data.isSlotEnabled(i) && baseStart >= 0 && baseFinish > baseStart) {
                if (schedule != null)
                    data.getSlotList(i).addScheduledRange(baseStart, baseFinish, schedule);
                else
                    data.getSlotList(i).addRange(baseStart, baseFinish);
            }
        }
    }

    public Assignment findAssignment(Object resource, Object except) {
        // The first match in list order wins. Resources are compared by reference, and except lets
        // a caller skip the assignment it is checking.
        for (Object o : assignments) {
            Assignment a = (Assignment) o;
            if (a != except && a.getResource() == resource) {
                return a;
            }
        }
        return null;
    }

    /** The task's labor assignment of the resource with the given internal id, or null. */
    public LaborAssignment findAssignmentByResourceId(long resourceId) {
        // Only labor assignments whose resource is not null are compared, by the resource's
        // internal id.
        for (Object o : assignments) {
            if (o instanceof LaborAssignment) {
                Resource r = ((LaborAssignment) o).getResource();
                if (r != null && r.getInternalId() == resourceId) {
                    return (LaborAssignment) o;
                }
            }
        }
        return null;
    }

    public Assignment findAssignmentByObject(Object owner) {
        return findAssignment(owner, null);
    }

    public Assignment findCostAssignment(Cost cost, NonLaborAssignment except) {
        // Cost items are compared by reference, and except is skipped.
        for (Object o : assignments) {
            if (o != except && o instanceof NonLaborAssignment && ((NonLaborAssignment) o).getCost() == cost) {
                return (Assignment) o;
            }
        }
        return null;
    }

    public Assignment findLaborAssignmentById(long id) {
        // Compares getResourceId of labor assignments, whereas findAssignmentByResourceId goes
        // through the resource object.
        for (Object o : assignments) {
            if (o instanceof LaborAssignment && ((Assignment) o).getResourceId() == id) {
                return (Assignment) o;
            }
        }
        return null;
    }

    public TaskLink findLink(Task other, TaskLink except) {
        // Looks at links ending here first and then at links starting here, so when links run both
        // ways the predecessor one is returned.
        TaskLink l = findPredecessorLink(other, except);
        return l != null ? l : findSuccessorLink(other, except);
    }

    public Assignment findOtherAssignment(Resource resource, Assignment except) {
        return findAssignment(resource, except);
    }

    public TaskLink findPredecessorLink(Task pred, TaskLink except) {
        // Matches the predecessor by reference, and the first match in list order is returned.
        for (Object o : predecessorLinkList) {
            TaskLink l = (TaskLink) o;
            if (l.getPredecessor() == pred && l != except) {
                return l;
            }
        }
        return null;
    }

    public TaskLink findSuccessorLink(Task succ, TaskLink except) {
        for (Object o : successorLinkList) {
            TaskLink l = (TaskLink) o;
            if (l.getSuccessor() == succ && l != except) {
                return l;
            }
        }
        return null;
    }

    public Access getAccess() {
        return access;
    }

    public AccessControlList getAcl(int index) {
        // Returns the ACL of the task's Access, or null when the task has no Access.
        return getAccess() == null ? null : getAccess().getAcl();
    }

    public Task.NetworkNode getActiveNetworkNode() {
        // Creates the network node if it does not exist, so this never returns null.
        return getOrCreateNetworkNode(true);
    }

    public long getActualStart() {
        return actualStart;
    }

    /** the task's own assignments and those of its subtasks */
    public ExtIterator getAllAssignments() {
        // getSubtaskAssignments(true) yields tasks: this one and then all its descendants depth
        // first. Their assignment lists are joined in that order.
        List all = new ArrayList();
        for (ExtIterator i = getSubtaskAssignments(true); i.hasNext();) {
            // addAll takes each task's list as it stands now, so the result is a separate list.
            all.addAll(((Task) i.next()).assignments);
        }
        return new CollectionExtIterator(all);
    }

    public Assignment getAssignment(Object resource, Object except) {
        return findAssignment(resource, except);
    }

    public Object getAssignmentData() {
        return assignmentData;
    }

    public long getAssignmentEnd() {
        return assignmentEnd;
    }

    /** what may be assigned to the task: a resource, cost item or organization within its performing organizations */
    public Criteria getAssignmentFilter() {
        // The organizations are read again at each accepts call, so the filter follows later
        // changes. With no performing organizations anything is accepted.
        return new Criteria() {
            @Override
            public boolean accepts(Object obj) {
                PerformingOrgs orgs = getPerformingOrgs();
                return orgs == null || orgs.containsOrgOrResource(obj);
            }

            @Override
            public Object clone() {
                // The criteria holds no state of its own, so clone can return the same object.
                return this;
            }
        };
    }

    /** the task's own assignments, as the list itself */
    public List getAssignmentList() {
        return assignments;
    }

    public ExtIterator getAssignments(boolean withSubtasks) {
        // With subtasks this returns getSubtaskAssignments(true), whose elements are tasks, not
        // assignments.
        return withSubtasks ? getSubtaskAssignments(true) : assignments.extIterator();
    }

    public long getBaseDate() {
        return baseDate;
    }

    /** baselines kept by index: start, finish and the date each was saved (-1 none) */
    private long[] baselineStarts;
    /**
     * The three arrays are always replaced together in ensureBaselines, so they keep the same
     * length.
     */
    private long[] baselineFinishes;
    private long[] baselineDates;

    private void ensureBaselines(int index) {
        // At least 15 entries, more when a higher index is asked for. Example: index 3 with no
        // arrays gives 15 entries, all -1; index 20 later grows them to 21 and keeps the values
        // already saved.
        int size = Math.max(index + 1, 15);
        if (baselineStarts == null || baselineStarts.length < size) {
            long[] s = new long[size];
            long[] f = new long[size];
            long[] d = new long[size];
            Arrays.fill(s, -1L);
            Arrays.fill(f, -1L);
            Arrays.fill(d, -1L);
            // Saved values are copied over the -1 fill, so growing never loses a baseline.
            if (baselineStarts != null) {
                System.arraycopy(baselineStarts, 0, s, 0, baselineStarts.length);
                System.arraycopy(baselineFinishes, 0, f, 0, baselineFinishes.length);
                System.arraycopy(baselineDates, 0, d, 0, baselineDates.length);
            }
            baselineStarts = s;
            baselineFinishes = f;
            baselineDates = d;
        }
    }

    /** the baseline a field shows: its own index, or the project's current baseline for -1 */
    int baselineIndexOf(int index) {
        // Example: index 4 gives 4; any negative index gives the project's current baseline index
        // when there is a project, and 0 without one.
        return index >= 0 || project == null ? Math.max(index, 0) : project.getCurrentBaselineIndex();
    }

    public long getBaselineDate(int index) {
        // -1 when the index lies beyond the arrays or no baseline was ever saved.
        return baselineDates != null && index < baselineDates.length ? baselineDates[index] : -1L;
    }

    public double getBaselineDuration() {
        return baselineDuration;
    }

    public long getBaselineFinish(int index) {
        return baselineFinishes != null && index < baselineFinishes.length ? baselineFinishes[index] : -1L;
    }

    public long getBaselineStart(int index) {
        return baselineStarts != null && index < baselineStarts.length ? baselineStarts[index] : -1L;
    }

    public WorkSchedule getCalendar() {
        // The task's own calendar first, then the project's. With neither the result is null, and
        // the duration and delay methods fall back to plain elapsed time.
        return calendar != null ? calendar : (project != null ? project.getCalendar() : null);
    }

    /** the owner whose commitments leveling counts as capacity (as getOwnerInternalId; -1: none) */
    public long getCapacityKey() {
        return getOwnerInternalId();
    }

    public String getCode() {
        // The code is the outline number path (such as 1.2.3), computed again on each call from
        // the current outline.
        return getOutlineNumberPath();
    }

    /** the commitments of the requests of the task's work package (request mode 2) */
    public ExtIterator getCommitments() {
        Task workPackage = getWorkPackage();
        // Commitments are asked for per work package, so a task inside one asks with its work
        // package, and a task in none asks with itself.
        return getSandbox().getResourceCommitmentHash().getTaskCommitments(workPackage != null ? workPackage : this);
    }

    public long getConstraintDate() {
        return constraintDate;
    }

    /** the resource-less assignment that carries the task's work while no resource is assigned */
    public Assignment getDefaultAssignment() {
        // Created once, on first use, with a null resource, and kept in the field afterwards.
        if (defaultAssignment == null) {
            defaultAssignment = new LaborAssignment(getSandbox(), this, null);
        }
        return defaultAssignment;
    }

    /** iterates the links to the tasks this task depends on (its predecessors) */
    public ExtIterator getDependencyIterator() {
        return predecessorIterator();
    }

    /** the task's notes (kept in the Description column) */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (!Util.isEqual(this.description, description))
            recordFieldsForUndo();
        this.description = description;
    }

    public String getDisplayName() {
        // The name first, then the ID, else an empty string.
        return getName() != null ? getName() : (getId() != null ? getId() : "");
    }

    public String getDisplayName(int form) {
        return getDisplayName();
    }

    /** the value the XML export spreads over the task's dates as its percent-complete item: the percent done */
    public double getDistributedValue() {
        return getPercentDone();
    }

    public Assignment getDummyAssignment() {
        // Reads the same field as getDefaultAssignment but never creates it, so it is null until
        // that method or setDefaultAssignment has run.
        return defaultAssignment;
    }

    public long getEarliestStart(boolean withSubtasks) {
        return getStart(withSubtasks);
    }

    /** the date the task starts no earlier than (see setEarlyFinish) */
    public long getEarlyFinish() {
        // Returns startConstraint, the value setEarlyFinish stores; fillBarData passes it on as
        // the bar's early finish.
        return startConstraint;
    }

    public long getEarlyStart() {
        return earlyStart;
    }

    public long getEarnedValueMethod() {
        return earnedValueMethod;
    }

    public long getEffectiveFinish(boolean withSubtasks) {
        return getFinish(withSubtasks);
    }

    /** the performing organizations in force for the task: its own, else its parent's, else its project's */
    public PerformingOrgs getEffectivePerformingOrgs() {
        return effectivePerformingOrgs != null ? effectivePerformingOrgs : getPerformingOrgs();
    }

    public long getEffectiveStart(boolean withSubtasks) {
        return getStart(withSubtasks);
    }

    /** the key an external-id view column holds for the task: its ID (as ViewDefinition.buildDeleteSql) */
    public String getExternalId() {
        return getId();
    }

    public long getFinish(boolean withSubtasks) {
        // A recursive maximum over the subtree, since each child's getFinish(true) covers its own
        // subtasks.
        long f = getFinish();
        if (withSubtasks) {
            for (Object o : children) {
                f = Math.max(f, ((Task) o).getFinish(true));
            }
        }
        return f;
    }

    public long getFinishConstraint() {
        return finishConstraint;
    }

    public long getFinishDate() {
        return getFinish();
    }

    public long getFinishDelay() {
        return finishDelay;
    }

    public long getFirstStart() {
        return getStart();
    }

    public double getFixedDuration() {
        return fixedDuration;
    }

    public String getFullName() {
        // Example: project "Alpha" and task "Design" give "Alpha / Design"; without a project only
        // the display name is returned.
        return project != null ? project.getName() + " / " + getDisplayName() : getDisplayName();
    }

    public GanttOverride getGanttOverride() {
        return ganttOverride;
    }

    public InterLink getInterLink() {
        return interLink;
    }

    public String getLabel() {
        // Example: a task named Design that is the second subtask of the first top-level task
        // gives "1.2 Design".
        return getOutlineNumberPath() + " " + getDisplayName();
    }

    public ExtIterator getLaborAssignmentIterator() {
        return laborAssignmentIterator();
    }

    public ExtIterator getLaborAssignments() {
        return laborAssignmentIterator();
    }

    /** the remaining work of the task's labor assignments (My Work's remaining work) */
    public long getLaborEffort() {
        // Each assignment's remaining work is cut to a whole number by the long cast before it is
        // added.
        long work = 0;
        for (ExtIterator i = laborAssignmentIterator(); i.hasNext();) {
            work += (long) ((Assignment) i.next()).getRemainingWork();
        }
        return work;
    }

    /** the whole work of the task's labor assignments (My Work's work) */
    public long getLaborWork() {
        // Total effort per labor assignment, each cut to a whole number in the same way as
        // getLaborEffort.
        long work = 0;
        for (ExtIterator i = laborAssignmentIterator(); i.hasNext();) {
            work += (long) ((Assignment) i.next()).getTotalEffort();
        }
        return work;
    }

    /** a task is saved with its project: the project's last modification date (its work package row's LastModDate) */
    public long getLastModDate() {
        return project != null ? project.getLastModDate() : -1L;
    }

    public long getLateBound() {
        return lateBound;
    }

    public long getLateFinish() {
        return lateFinish;
    }

    /** the backward pass's latest finish, and the late start the task's length gives */
    public void setLateFinish(long value) {
        // Example: a late finish of day 20 on a task spanning day 10 to day 13 gives a late start
        // of day 17. A task whose finish lies before its start counts as length 0.
        lateFinish = value;
        lateStart = value - Math.max(0L, getFinish() - getStart());
    }

    /** the work time the task may slip before the project's finish moves (0 before a schedule) */
    public long getTotalFloat() {
        // 0 until there is a late finish after the finish. With a calendar the float is the
        // working time between finish and late finish; otherwise the elapsed time. Example without
        // a calendar: finish day 10 and late finish day 15 give 5 days.
        WorkSchedule cal = getCalendar();
        if (lateFinish <= 0 || lateFinish <= getFinish()) {
            return 0;
        }
        return cal != null ? cal.getWorkBetween(getFinish(), lateFinish) : lateFinish - getFinish();
    }

    public ExtListIterator getLinkIterator() {
        return predecessorLinkList.extListIterator();
    }

    public BasicUser getManager1() {
        return manager1;
    }

    public BasicUser getManager2() {
        return manager2;
    }

    public BasicUser getManager3() {
        return manager3;
    }

    /** the task's duration as the pooled risk runs and the timesheet inputs read it */
    public long getMaxAssignmentValue2() {
        return getDuration();
    }

    /** the start of the i-th baseline (-1 none): the earliest date it shows */
    public long getMinFieldValue(int i) {
        return getBaselineStart(i);
    }

    /** the earliest start of the task and its subtasks (My Work's start when none is entered) */
    public long getMinStart() {
        return getStart(true);
    }

    /** the date the task must be finished by: its Required Date (the Task table's RequiredDate), -1 when none */
    public long getMustFinishOn() {
        return requiredDate > 0 ? requiredDate : -1L;
    }

    public int getNetworkLevel() {
        return networkLevel;
    }

    public int getNetworkNode() {
        // Returns the slot (row) number, not the node object; getOrCreateNetworkNode gives the
        // node.
        return networkSlot;
    }

    public int getNetworkNodeFirst() {
        return networkNodeFirst;
    }

    public int getNetworkNodeSecond() {
        return networkNodeSecond;
    }

    public ExtIterator getNonLaborAssignmentIterator() {
        return nonLaborAssignmentIterator();
    }

    public ExtIterator getNonLaborAssignments() {
        return nonLaborAssignmentIterator();
    }

    public ExtIterator getNonLaborIterator() {
        return nonLaborAssignmentIterator();
    }

    public Object getNoteData() {
        return noteData;
    }

    public long getNumberValue() {
        return numberValue;
    }

    public Task.NetworkNode getOrCreateNetworkNode(boolean create) {
        // With create false this may return null. The node is transient, so it is built again
        // after deserialization.
        if (networkNode == null && create) {
            networkNode = new NetworkNode(this);
        }
        return networkNode;
    }

    public Task.OutlineNode getOrCreateOutlineNode(boolean create) {
        // With create false this may return null. A new node is placed at the saved outlineX and
        // outlineY, which are -1 when the task was never placed.
        if (outlineNode == null && create) {
            outlineNode = new OutlineNode(this);
            // the node stands where the task was last placed in the outline view
            outlineNode.setPosition(outlineX, outlineY);
        }
        return outlineNode;
    }

    public Task getOrgSourceTask() {
        return orgSourceTask;
    }

    public Object getOutlineItem() {
        return outlineItem;
    }

    public int getOutlineNumber() {
        return outlineNumber;
    }

    public String getOutlineNumberPath() {
        // the outline number: the position among the siblings, for each level, as in 1.2.3
        int index;
        // Under a parent, the index in the parent's children; at the top level, the position among
        // the project's top-level children.
        if (parentTask != null) {
            index = parentTask.children.indexOf(this);
        } else {
            // A top-level task not found among the project's children, or one with no project,
            // counts as the first (index 0).
            index = 0;
            if (project != null) {
                ExtIterator top = project.getChildren();
                for (int i = 0; top.hasNext(); i++) {
                    if (top.next() == this) {
                        index = i;
                        break;
                    }
                }
            }
        }
        String own = String.valueOf(index + 1);
        // Recursion up the parents joins the 1-based positions with dots. Example: the third
        // subtask of the second top-level task gives "2.3".
        return parentTask != null ? parentTask.getOutlineNumberPath() + "." + own : own;
    }

    /** the outline indexes of the task's parents and its own, as in 1.2.5: the OutlineCode that the task table keeps */
    public String getOutlineIndexPath() {
        // Uses the stored outlineNumber values, so the result can differ from getOutlineNumberPath
        // until the stored numbers are set again.
        return parentTask != null ? parentTask.getOutlineIndexPath() + "." + outlineNumber : String.valueOf(outlineNumber);
    }

    /** the work package the task lies in (the task keys a report's iteration keeps are work packages') */
    public Task getOwnerTask() {
        return getWorkPackage();
    }

    /**
     * The internal id of the owner whose commitments the task's work counts against: the project
     * when it holds the requests (request mode 1), the task's work package when work packages do
     * (mode 2); -1: none.
     */
    public long getOwnerInternalId() {
        Project p = getProject();
        // Mode 0, or no project, has no owner and gives -1. Mode 1 gives the project's id. Mode 2
        // gives the enclosing work package's id, or -1 when the task is in none.
        long mode = p != null ? p.getResourceRequestMode() : 0L;
        Task workPackage = mode == 2 ? getWorkPackage() : null;
        return mode == 1 ? p.getInternalId() : (workPackage != null ? workPackage.getInternalId() : -1L);
    }

    public Project getOwnerProject() {
        return project;
    }

    public Task getParent() {
        return parentTask;
    }

    /** the code (outline number) of the parent task that findTaskByCode resolves; an external copy keeps its original's */
    public String getParentCode() {
        // An explicit parentCode, set by createExternalTask, wins; otherwise the parent's outline
        // path is used, and a top-level task gives an empty string.
        return parentCode != null ? parentCode : parentTask != null ? parentTask.getCode() : "";
    }

    public long getParentId() {
        // 0 for a top-level task.
        return parentTask != null ? parentTask.getInternalId() : 0L;
    }

    public com.selsaza.psnext.util.OutlineNode getParentNode() {
        return parentTask;
    }

    public Project getParentProject() {
        return project;
    }

    public long getPercentDone() {
        return percentDone;
    }

    /** the organizations that perform the task: its own, else those of the task above it, else the project's */
    public PerformingOrgs getPerformingOrgs() {
        // Recursive: the nearest task up the outline with its own set wins, then the project's;
        // null when nothing defines any.
        if (performingOrgs != null)
            return performingOrgs;
        if (parentTask != null)
            return parentTask.getPerformingOrgs();
        return project != null ? project.getPerformingOrgs() : null;
    }

    public Task getPerformingOrgsTask() {
        return performingOrgsTask;
    }

    public Task getPhase() {
        return phase;
    }


    public int getPriority() {
        return priority;
    }

    public long getProjectID() {
        return project != null ? project.getInternalId() : 0L;
    }

    public long getProjectId() {
        return project != null ? project.getInternalId() : 0L;
    }

    public ExtIterator getRelatedAssignments() {
        return getAllAssignments();
    }

    public long getRemainingDuration() {
        // the part of the task's duration (its working time) not yet done, by its percent done
        long duration = Math.max(0L, getDuration());
        long done = Math.min(100L, Math.max(0L, getPercentDone()));
        return duration * (100L - done) / 100L;
    }

    /** the work left on the task's assignments */
    public long getRemainingEffort() {
        // Every assignment counts here, cost items included, each cut to a whole number before it
        // is added.
        long work = 0;
        for (ExtIterator i = assignmentIterator(); i.hasNext();) {
            work += (long) ((Assignment) i.next()).getRemainingWork();
        }
        return work;
    }

    public long getRemainingWork() {
        return getRemainingEffort();
    }


    public Object getResult() {
        return result;
    }

    public long getResumeDate() {
        return resumeDate;
    }

    public RiskBuffer getRiskBuffer() {
        return riskBuffer;
    }

    /** the start rolled up from the task's subtasks (the critical chain's successor bound) */
    public long getRollupStart() {
        return getStart(true);
    }

    public int getRowNumber() {
        // 1-based row: the position in the project's task list plus 1, so 0 for a task outside any
        // project.
        return getSeqIndex() + 1;
    }

    /** prepares a work package for the save of its project (SaveAction runs it for each work package) */
    public interface SaveHandler {
        /**
         * Receives the work package task and the sandbox. getSaveHandler returns the handler held
         * by the task, which is null unless one was stored.
         */
        void prepareSave(Task workPackage, Sandbox sandbox);
    }

    public SaveHandler getSaveHandler() {
        return saveHandler;
    }

    public int getSeqIndex() {
        // Position in the project's flat task list, -1 outside a project. getRowNumber adds 1 and
        // getSortIndex returns it unchanged.
        return project != null ? project.taskList.indexOf(this) : -1;
    }

    public int getSequence() {
        return sequence;
    }

    /** the start the schedule gives the task (the critical chain and the fulfil dialogs measure from it) */
    public long getSlack() {
        return getStart();
    }

    public int getSortIndex() {
        return getSeqIndex();
    }

    public long getStart(boolean withSubtasks) {
        // Subtasks without a start (below 0) are skipped, and a task with no start of its own
        // takes its earliest dated subtask's. Example: own start -1 and subtasks at day 4 and day
        // 2 give day 2.
        long s = getStart();
        if (withSubtasks) {
            for (Object o : children) {
                long c = ((Task) o).getStart(true);
                if (c >= 0 && (s < 0 || c < s)) {
                    s = c;
                }
            }
        }
        return s;
    }

    public long getStartConstraint() {
        return startConstraint;
    }

    public long getStartDate() {
        return getStart();
    }

    public long getStartDelay() {
        return startDelay;
    }

    public long getStartNoEarlierThan() {
        return startNoEarlierThan;
    }

    public long getStartTime() {
        return getStart();
    }

    /** the task (when includeOwn) and its subtasks: the tasks a LaborAssignmentIterator reads the assignments of */
    public ExtIterator getSubtaskAssignments(boolean includeOwn) {
        // The elements are tasks: this one first when includeOwn, then all descendants depth
        // first.
        List all = new ArrayList();
        if (includeOwn) {
            all.add(this);
        }
        ExtIterator d = descendantIterator(false);
        while (d.hasNext()) {
            all.add(d.next());
        }
        return new CollectionExtIterator(all);
    }

    public ExtIterator getSubtasks(boolean recurse) {
        return getChildIterator(recurse);
    }

    public ExtIterator getSuccessorIterator() {
        // Returns the successor tasks of this task's links, in link order, rather than the links.
        List succs = new ArrayList();
        for (Object o : successorLinkList) {
            succs.add(((TaskLink) o).getSuccessor());
        }
        return new CollectionExtIterator(succs);
    }

    public Task getSummaryTask() {
        return parentTask;
    }

    public Task getTask() {
        return task;
    }

    /** the parent task (as BasicTask reads it) */
    public Task getTaskCount() {
        return parentTask;
    }

    /**
     * With a task as scope only its descendants pass; the scope itself does not, since
     * isAncestorOf excludes the task itself. Any other scope, null included, accepts every task.
     */
    public static Criteria getTaskCriteria(final Object scope) {
        // accepts the tasks, or with a task as scope the tasks below it
        return new Criteria() {
            @Override
            public boolean accepts(Object obj) {
                if (!(obj instanceof Task)) {
                    return false;
                }
                return !(scope instanceof Task) || ((Task) scope).isAncestorOf((Task) obj);
            }

            @Override
            public Object clone() {
                // clone builds a new criteria over the same scope.
                return getTaskCriteria(scope);
            }
        };
    }

    public String getTaskName() {
        return getName();
    }

    /** the task as recorded in its project (null while it belongs to none); getReference(v) gives it in version v */
    public Task getTaskRecord() {
        return project != null ? this : null;
    }

    /** this task in another version of its project (0: the published one) when open, else this one */
    public Task getReference(int version) {
        if (project == null) {
            return this;
        }
        // Looks the task up by internal id in the requested version of its project. When that
        // version holds no such task, this task is returned.
        Task t = project.getSlot(version).findTaskById(getInternalId());
        return t != null ? t : this;
    }

    public Object getTaskSet() {
        return taskSet;
    }

    public Integer getTaskType() {
        return taskType;
    }

    public int getUid() {
        // Returns the task number, the same value as getNumber.
        return number;
    }

    /** the version of the project the task is in (its rows are kept with it) */
    public int getVersion() {
        return project != null ? project.getVersion() : 0;
    }

    public String getWbsCode() {
        return wbsCode;
    }

    public WorkSchedule getWorkCalendar() {
        return workCalendar != null ? workCalendar : getCalendar();
    }

    /** the work package that holds the task: the task or the nearest task above it that is one */
    public Task getWorkPackage() {
        // Walks up from the task itself, so a work package returns itself. Example: a task under
        // B, under work package A, gives A.
        for (Task t = this; t != null; t = t.parentTask) {
            if (t.isWorkPackage()) {
                return t;
            }
        }
        return null;
    }

    /** a work package's access: the task's own (WorkPackage keeps it in the work package's ACL column) */
    public Access getWorkPackageAccess() {
        return getAccess();
    }

    public Task.WorkPackageData getWorkPackageData() {
        // Null for a task that is not a work package. Once created, the data stays even if the
        // work package id is later cleared.
        if (workPackageData == null && isWorkPackage()) {
            workPackageData = new WorkPackageData();
        }
        return workPackageData;
    }

    /** The contents of this work package task (the resources its subtasks' assignments use). */
    public WorkPackageContents getContents() {
        // A new view object on each call; its refresh writes into this task's work package data.
        return new WorkPackageContents();
    }

    /** The resources used under a work package task, kept in its work package data. */
    public class WorkPackageContents {
        /** Collects again the labor resource and cost item ids of the assignments of the task and all its subtasks. */
        public void refresh() {
            // Nothing to do for a task that is not a work package, since it has no work package
            // data.
            WorkPackageData data = getWorkPackageData();
            if (data == null) {
                return;
            }
            Set laborIds = new HashSet();
            Set nonLaborIds = new HashSet();
            // The task and its whole subtree are scanned, and rewind restarts each iterator before
            // it is read.
            ExtIterator taskIter = descendantIterator(true);
            for (taskIter.rewind(); taskIter.hasNext();) {
                Task task = (Task) taskIter.next();
                ExtIterator assignmentIter = task.assignmentIterator();
                for (assignmentIter.rewind(); assignmentIter.hasNext();) {
                    Assignment assignment = (Assignment) assignmentIter.next();
                    if (assignment instanceof LaborAssignment) {
                        // A labor assignment's resource is cast to LaborResource. The person's
                        // internal ids are collected as Long in a set, so duplicates collapse.
                        LaborResource laborResource = (LaborResource) ((LaborAssignment) assignment).getResource();
                        if (laborResource != null) {
                            laborIds.add(Long.valueOf(laborResource.getPersonInternalId()));
                        }
                    } else {
                        // Every assignment that is not labor is treated as a cost item, and its
                        // Cost's id is recorded.
                        nonLaborIds.add(Long.valueOf(((NonLaborAssignment) assignment).getCost().getInternalID()));
                    }
                }
            }
            // Both sets are replaced wholesale, so the ids of resources no longer used disappear.
            data.setLaborIds(laborIds);
            data.setNonLaborIds(nonLaborIds);
        }
    }

    /** The load state of this task. */
    private transient TaskStatus status;

    public TaskStatus getStatus() {
        // Created lazily and transient, so it starts again as not detached after deserialization.
        if (status == null) {
            status = new TaskStatus();
        }
        return status;
    }

    /** The load state of a task: detached when it was loaded on its own (a skeleton work package), outside its project. */
    public static class TaskStatus {
        private boolean detached;

        public void setDetached(boolean detached) {
            this.detached = detached;
        }

        public boolean isDetached() {
            return detached;
        }
    }

    /** the rows of a work package: the task and its subtasks */
    public ExtIterator getWorkPackageIterator() {
        return descendantIterator(true);
    }

    public String getWorkPackageLabel() {
        return getName();
    }

    /** a work package's name: the task's (WorkPackage stores it in the name column) */
    public String getWorkPackageName() {
        return getName();
    }

    public Task getWorkPackageParent() {
        return getWorkPackage();
    }

    public ExtIterator getWorkPackageTaskIterator() {
        return descendantIterator(true);
    }

    public ExtIterator getWorkPackageTasks() {
        return descendantIterator(true);
    }

    public WorkSchedule getWorkSchedule() {
        return getCalendar();
    }

    /** the end of the task's working time (the availability range the resource selection checks) */
    public long getWorkingEnd() {
        return getFinish();
    }

    /** the pin date that makes the task start at the given date */
    public long getPinDateForStart(long start) {
        // Negative starts become 0; any other start is returned unchanged.
        return Math.max(start, 0L);
    }

    public boolean hasActualStart() {
        // Tests for a value above 0, so an actual start of 0 counts as none, like the -1 default.
        return actualStart > 0;
    }

    public boolean hasActuals() {
        // Only the assignments are consulted; progress kept on a task without assignments (see
        // propagateDates) does not make this true.
        for (Object o : assignments) {
            if (((Assignment) o).hasActuals()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAssignmentInOrganization(Object organization) {
        // Compares organizations by reference, as hasOrganization does.
        for (Object o : assignments) {
            if (((Assignment) o).getOrganization() == organization) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAssignmentWithClassification(Object classification) {
        for (Object o : assignments) {
            if (((Assignment) o).getEffectiveJobClassification() == classification) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAssignmentWithSkill(Object skill) {
        for (Object o : assignments) {
            LinkedNodeList s = ((Assignment) o).getSkills();
            if (s != null && s.contains(skill)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBaselines() {
        for (Object o : assignments) {
            if (((Assignment) o).hasBaselines()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCostAssignment(Cost cost) {
        for (Object o : assignments) {
            if (o instanceof NonLaborAssignment && ((NonLaborAssignment) o).getCost() == cost) {
                return true;
            }
        }
        return false;
    }

    public boolean hasDeadline() {
        return getMustFinishOn() > 0;
    }

    public boolean hasFinishConstraint() {
        return getFinishConstraint() > 0;
    }

    public boolean hasJobClassification(JobClassification classification) {
        for (Object o : assignments) {
            if (((Assignment) o).getEffectiveJobClassification() == classification) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOrganization(Organization organization) {
        for (Object o : assignments) {
            if (((Assignment) o).getOrganization() == organization) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOwnAccessList() {
        return getAccess() != null && getAccess().getAcl() != null;
    }

    public boolean hasParent() {
        return parentTask != null;
    }

    public boolean hasPermission(int type) {
        // The task's own Access decides when there is one. Without it the project decides, and a
        // task with neither is allowed.
        if (access != null) {
            return access.hasPermission(type);
        }
        return project == null || project.hasPermission(type);
    }

    public boolean hasSkill(Skill skill) {
        return skills != null && skills.contains(skill);
    }

    public boolean hasTaskId() {
        return getTaskId() != null && getTaskId().length() > 0;
    }

    public boolean hasTemporaryId() {
        // Internal ids of 0 or below count as temporary, so isPersistent is false until a positive
        // id is given.
        return getInternalId() <= 0;
    }

    public boolean hasWorkPackage() {
        // Same walk as getWorkPackage, ending in a boolean.
        for (Task t = this; t != null; t = t.parentTask) {
            if (t.isWorkPackage()) {
                return true;
            }
        }
        return false;
    }

    /** a manually scheduled task is placed without regard to its links */
    public boolean ignoresLinks() {
        return isAdjustmentDisabled();
    }

    public void initAssignment(Assignment assignment) {
        // The assignment is added first, which gives a new one its record id and task, before its
        // default units are set.
        addAssignment(assignment);
        // a new assignment works full time over the task's dates; a cost item's takes the units a
        // day given in the Assign dialog, else its cost item's default
        if (assignment.getStart() < 0 && getStart() >= 0 && getFinish() > getStart()) {
            double units = 1.0;
            if (assignment instanceof NonLaborAssignment && assignment.getCost() != null) {
                // A rate already on the assignment wins; a rate of 0 or less falls back to the
                // cost item's rate, which is then stored on the assignment.
                units = assignment.getRate() > 0 ? assignment.getRate() : assignment.getCost().getRate();
                assignment.setRate(units);
            }
            // Example: a task from day 1 to day 5 gives a new labor assignment 1.0 units over
            // those dates.
            assignment.setUnits(getStart(), getFinish(), units);
        }
    }

    /** gives a task just inserted in the grid its id and number */
    public void initInserted() {
        if (project != null) {
            // An ID is generated only when the task has none, so an ID set before insertion is
            // kept.
            if (getTaskId() == null) {
                setTaskId(project.newTaskId());
            }
            // The whole project is renumbered before the reschedule gives the new task its dates.
            project.renumberTasks2();
            // the new task takes its dates from the project's schedule
            project.reschedule();
        }
        markModified();
    }

    public boolean isAdjustmentDisabled() {
        return adjustmentDisabled;
    }

    public boolean isAlap() {
        return alap;
    }

    public boolean isAncestorLocked() {
        // Starts at the parent, so the task's own lock does not count here.
        for (Task t = parentTask; t != null; t = t.parentTask) {
            if (t.isLocked()) {
                return true;
            }
        }
        return false;
    }

    public boolean isAsLateAsPossible() {
        return alap;
    }

    public boolean isAsSoonAsPossible() {
        return !alap;
    }

    public boolean isAsap() {
        return !alap;
    }

    public boolean isBuffer() {
        return buffer;
    }

    /**
     * makes the task a critical chain buffer (or a plain task again): a simple buffer, holding no
     * work of its own, whose start the pooled risk simulation samples
     */
    public void makeBuffer(boolean on) {
        // The three buffer flags move together; resetChainData later clears only buffered.
        buffer = on;
        buffered = on;
        simpleBuffer = on;
    }

    /** a work task on the critical path: it has no slack */
    public boolean isCritical() {
        // Example: finish day 10 with late finish day 10 gives float 0, so the task is critical;
        // late finish day 12 gives float, so it is not; with no late finish yet (0) it is never
        // critical.
        return !hasChildren() && !buffer && lateFinish > 0 && getTotalFloat() <= 0;
    }

    /** marks the task done: 100 percent complete */
    public void finish() {
        // Sets the values directly, without recording undo; propagateDates records the progress
        // before it calls this.
        percentDone = 100;
        finished = true;
        completed = true;
        markModified();
    }

    /** the task was stored by a save */
    public void markSaved() {
        persistent = true;
    }

    /** selected in a view (taken off while the project is saved) */
    private transient boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isBuffered() {
        return buffered;
    }

    public boolean isCalendarShifted() {
        return calendarShifted;
    }

    public boolean isCollapsedLine() {
        return collapsedLine;
    }

    public boolean isCollapsedParent() {
        return isSummary() && collapsed;
    }

    public boolean isCollapsedSummary() {
        return isSummary() && collapsed;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isDateConstrained() {
        return dateConstrained;
    }

    public boolean isDateFixed() {
        return dateFixed;
    }

    public boolean isDeleteAllowed() {
        // Computed from editability and from the locks of the tasks above.
        return isEditable() && !isAncestorLocked();
    }

    /** the Show Non-Summarized flag, as TaskGrid's toggle reads it */
    public boolean isDualParent() {
        return showNonSummarized;
    }

    public boolean isEditable() {
        // A locked flag, a read-only flag or a non-editable project each make the task not
        // editable.
        return !locked && !readOnly && (project == null || project.isEditable());
    }

    public boolean isExcludedFromLeveling() {
        return excludedFromLeveling;
    }

    public boolean isExternal() {
        return external;
    }

    public boolean isFinishLocked() {
        return finishLocked;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isFixedWork() {
        return fixedWork;
    }

    /** flag 16 of the task's flags, as Field's isFlagBitN read theirs */
    public boolean isFlagBit16() {
        return hasFlag(16);
    }

    /** a hammock is a task of type 2 (what the XML import makes of a ConstraintHammock) */
    public boolean isHammock() {
        return getTaskType() != null && getTaskType().intValue() == 2;
    }

    public boolean isHiddenFromGantt() {
        return hiddenFromGantt;
    }

    public boolean isInProject() {
        // Requires the project's task list iterator to exist before membership is checked.
        return project != null && project.getTaskListIterator() != null && project.taskList.contains(this);
    }

    /** Whether the task or its project grants the "InterlinkSource" right (the rule InterLink.findSource applies). */
    public boolean isInterLinkSource() {
        // The project is asked only when the task's own access does not allow the right.
        return (access != null && access.allows("InterlinkSource"))
                || (project != null && project.getAccess() != null && project.getAccess().allows("InterlinkSource"));
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isLinkable() {
        return !isExternal() && !isSummary();
    }

    public boolean isLinkedTo(Task succ) {
        // Only links from this task to succ count, not links in the other direction.
        return findSuccessorLink(succ, (TaskLink) null) != null;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isMilestone() {
        // Example: start and finish both on day 5 on a task without subtasks gives true; the same
        // dates on a summary give false unless the milestone flag is set.
        return milestone || (getStart() >= 0 && getStart() == getFinish() && !isSummary());
    }

    public boolean isMovable() {
        return !dateFixed && isEditable();
    }

    /** a task stands in the network view once it has a position there (-1, -1: none) */
    public boolean isNetworkNodeFlagged() {
        // Either the flag set by setNetworkNodeRange or a full position (level and slot both 0 or
        // more) counts.
        return networkNodeFlagged || (networkLevel >= 0 && networkSlot >= 0);
    }

    public boolean isOutOfScope() {
        return outOfScope;
    }

    public boolean isOutlined() {
        return outlined;
    }

    /** a parent (summary) task: the outlines draw it with the parent task icon */
    public boolean isPTask() {
        return isParent();
    }

    /**
     * true when the task or one of its parents is among the tasks its project's filter keeps (the
     * work packages being saved); with no such set every task is kept
     */
    public boolean isParentIncluded() {
        // With a filter set, the task passes when it, or any task above it, is in the set.
        Set kept = project != null ? project.getFilterSet() : null;
        if (kept == null) {
            return true;
        }
        for (Task t = this; t != null; t = t.parentTask) {
            if (kept.contains(t)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPersistent() {
        return !hasTemporaryId();
    }

    public boolean isPlanned() {
        return isPTask();
    }

    public boolean isProcessed() {
        return processed;
    }

    public boolean isReadOnly() {
        return readOnly || (project != null && project.isReadOnly());
    }

    public boolean isRegularTask() {
        return getTaskType() == null || getTaskType().intValue() == 0;
    }

    public boolean isSimpleBuffer() {
        return simpleBuffer;
    }

    public boolean isSkeleton() {
        return skeleton;
    }

    public boolean isSplittable() {
        return splittable;
    }

    /** a task whose finish may be dragged (its duration edited): an editable task that is no summary */
    public boolean isStretchable() {
        return isEditable() && isWorkSchedulable();
    }

    public boolean isSyncRequired() {
        return syncRequired;
    }

    /** a task that tracks actuals (its IsTrackingActuals field), shown with the tracked task icon */
    public boolean isTracked() {
        return isTrackingActuals();
    }

    public boolean isTrackingTask() {
        return isTrackingActuals();
    }

    public boolean isValid() {
        return project != null;
    }

    public boolean isWorkPackageParent() {
        // Recursive over the whole subtree, but not the task itself, so a work package with no
        // work package below it gives false.
        for (Object o : children) {
            Task t = (Task) o;
            if (t.isWorkPackage() || t.isWorkPackageParent()) {
                return true;
            }
        }
        return false;
    }

    public boolean isWorkSchedulable() {
        return !isSummary();
    }

    public boolean isWorkTask() {
        return !isSummary() && !isMilestone();
    }

    public ExtIterator iterateChildren(boolean recurse) {
        return getChildIterator(recurse);
    }

    public ExtIterator iterateNonLaborAssignments() {
        return nonLaborAssignmentIterator();
    }

    public ExtIterator iterateOwnAssignments() {
        return laborAssignmentIterator();
    }

    public ExtIterator iterateRolledUpAssignments() {
        return getSubtaskAssignments(true);
    }

    public ExtIterator iterateSubtasks(boolean recurse) {
        return getChildIterator(recurse);
    }

    /** the date the task is complete through, -1 when nothing is complete */
    public long getCompleteThrough() {
        // Example: completed date day 3 with start day 5 gives day 5; completed day 7 gives day 7;
        // a completed date of 0 gives -1.
        long done = getCompletedDate();
        return done > 0 ? Math.max(done, getStart()) : -1L;
    }

    /** true when the task has assignments (labor or cost item) */
    public boolean hasAssignments() {
        return !assignments.isEmpty();
    }

    /** moves the finish (the duration changes), not before the start */
    public void moveFinish(long finish) {
        // Undo is recorded every time, and the finish is clamped so the task never ends before it
        // starts.
        recordFieldsForUndo();
        setFinish(Math.max(finish, getStart()));
        markModified();
    }

    public ExtIterator leafTaskIterator(boolean includeSelf) {
        // Leaves of the subtree in depth-first order; with includeSelf, a task without subtasks
        // returns itself.
        List leaves = new ArrayList();
        ExtIterator d = descendantIterator(includeSelf);
        while (d.hasNext()) {
            Task t = (Task) d.next();
            if (t.isLeaf()) {
                leaves.add(t);
            }
        }
        return new CollectionExtIterator(leaves);
    }

    /** loads the whole task when only its skeleton is there */
    public void load() {
        // ensureLoaded is asked of the whole project, not only this task; the skeleton mark is
        // cleared even without a project.
        if (project != null) {
            project.ensureLoaded();
        }
        skeleton = false;
    }

    public void loadChildren() {
        load();
    }

    public void makeAlap() {
        alap = true;
        markModified();
    }

    public void makeAsap() {
        alap = false;
        markModified();
    }

    public void markChanged() {
        markModified();
    }

    /** Applies a change made to the task: marks it modified and reschedules its project, so the dates read next are current. */
    public void update() {
        markModified();
        if (project != null) {
            project.reschedule();
        }
    }

    public void markModified() {
        // Marks the project, not the task, so a task with no project records no change anywhere.
        if (project != null) {
            project.setModified();
        }
    }

    /**
     * Gives the task the number value computed over its project (for a task whose number value
     * was left to be computed, marked -99).
     */
    public void maxAssignedDate(int value) {
        numberValue = value;
        markModified();
    }

    /** moves the task to finish at a date (its duration kept); false when it may not move */
    public boolean moveFinishTo(long time) {
        // No undo is recorded here, unlike moveStartTo. The duration is the elapsed span. Example:
        // a task from day 2 to day 5 moved to finish on day 9 starts on day 6.
        if (!isMovable() || time == getFinish()) {
            return false;
        }
        long duration = getFinish() - getStart();
        setFinish(time);
        setStart(time - duration);
        markModified();
        return true;
    }

    /** moves the task to start at a date (its duration kept); false when it may not move */
    public boolean moveStartTo(long time) {
        if (!isMovable() || time == getStart()) {
            return false;
        }
        // the task keeps its working duration on its calendar
        long duration = getDuration();
        // Undo is recorded before the start and the leveling delay change, because the snapshot
        // holds both.
        recordFieldsForUndo();
        // the move is kept as the task's leveling delay, the working time its schedule adds after its links (Remove Delays clears it)
        long from = Math.min(time, getStart()), to = Math.max(time, getStart());
        // The move is measured in working time on the calendar and signed by its direction.
        // Example: moving the start two working days later adds two working days; moving it back
        // subtracts them. Without a calendar the raw millisecond difference is added.
        levelingDelay += getCalendar() != null ? Long.signum(time - getStart()) * getCalendar().getWorkingTime(from, to) : time - getStart();
        setStart(time);
        // setDuration places the finish after the new start by the same working time, so the
        // task's length on the calendar is kept.
        setDuration(duration);
        markModified();
        return true;
    }

    /**
     * Moves the remaining work of the task's assignments that lies between from and finish so
     * that it starts at to (a split: the work before from stays); true when some work moved.
     */
    public boolean moveWork(long from, long finish, long to) {
        // |= keeps the result true once any assignment moved.
        boolean moved = false;
        for (Object o : assignments) {
            moved |= moveWork((Assignment) o, from, finish, to);
        }
        return moved;
    }

    /** moves one assignment's remaining work between from and finish so that it starts at to */
    public boolean moveWork(Assignment assignment, long from, long finish, long to) {
        // The project is marked modified only when the assignment really moved work.
        if (!assignment.moveRemaining(from, finish, to)) {
            return false;
        }
        markModified();
        return true;
    }

    /** notes where the task's row lies relative to the rows in view: -1 above, 0 in view, 1 below */
    public void setViewPosition(int position) {
        viewPosition = position;
    }

    /** the position set by setViewPosition(int) */
    private transient int viewPosition;

    /** sets the height of the task's row in the Gantt view */
    public void setRowHeight(int height) {
        rowHeight = height;
        markModified();
    }

    public ExtIterator predecessorIterator() {
        return predecessorLinkList.extIterator();
    }

    public ExtListIterator predecessorLinks() {
        return predecessorLinkList.extListIterator();
    }

    public ExtIterator primaryAssignmentIterator() {
        return laborAssignmentIterator();
    }

    /**
     * Updates the task's progress as of a date, unless it is one of the driver tasks (left as they
     * are): with completeThrough the work planned before the date is taken as done (actual work),
     * otherwise the work not done yet is rescheduled to start at the date.
     */
    public void propagateSchedule(HashSet driverTasks, long asOf, boolean completeThrough) {
        // Driver tasks are skipped entirely, assignments included.
        if (driverTasks != null && driverTasks.contains(this)) {
            return;
        }
        boolean changed = false;
        if (assignments.isEmpty() && !hasChildren()) {
            // a task without resources has no work slots: its progress goes by its dates
            changed = propagateDates(asOf, completeThrough);
        }
        // recordSlotsForUndo runs before each assignment changes, so its work slots come back with
        // an undo.
        for (Object o : assignments) {
            Assignment a = (Assignment) o;
            a.recordSlotsForUndo();
            if (completeThrough) {
                changed |= a.completeThrough(asOf);
            } else {
                // Only remaining work that begins before the as-of date is pushed; work already at
                // or after that date stays.
                long from = a.getRemainingStart();
                if (from >= 0 && from < asOf) {
                    changed |= a.moveRemaining(from, a.getFinish(), asOf);
                }
            }
        }
        if (changed) {
            // its actual dates follow its assignments' actual work (undone with them)
            recordProgressForUndo();
            reconcileActualEffort();
            recalculate();
            markModified();
        }
    }

    /**
     * Update progress of a task without assignments: with completeThrough the part of its span
     * before asOf is done (actual start, percent done, and actual finish once it ends by asOf);
     * otherwise a task not started yet whose start is before asOf moves to start on asOf. The
     * previous values are recorded in an open undo sequence. True when something changed.
     */
    boolean propagateDates(long asOf, boolean completeThrough) {
        long start = getStart();
        long finish = getFinish();
        // Nothing to do when the task has no start, or starts at or after asOf.
        if (start < 0 || start >= asOf) {
            return false;
        }
        if (!completeThrough) {
            // A task with any progress is not moved; only untouched tasks are pushed to start on
            // asOf.
            if (percentDone > 0 || actualStart > 0) {
                return false;
            }
            recordProgressForUndo();
            return moveStartTo(asOf);
        }
        // Example: start day 0, finish day 10 and asOf day 4 give 40 percent; asOf day 12 gives
        // 100. A zero-length task counts as done.
        long done = finish <= asOf || finish <= start ? 100L : Math.round(100.0 * (asOf - start) / (finish - start));
        // Percent done never goes down: the update is skipped when it would not raise the value
        // and the task has already started.
        if (done <= percentDone && actualStart > 0) {
            return false;
        }
        recordProgressForUndo();
        if (actualStart <= 0) {
            actualStart = start;
        }
        percentDone = Math.max(percentDone, done);
        // the Gantt bar shows progress up to the completed date
        setCompletedDate(Math.max(getCompletedDate(), Math.min(asOf, finish)));
        // At 100 percent the actual finish and the completed date become the finish, and finish()
        // sets the done flags.
        if (percentDone >= 100L) {
            actualFinish = finish;
            setCompletedDate(finish);
            finish();
        }
        markModified();
        return true;
    }

    /** records the task's progress and dates, before they change, in the open undo sequence */
    void recordProgressForUndo() {
        ExtUndoManager um = ExtUndoManager.getActiveManager();
        if (um != null && um.isSequenceActive())
            um.addUndo(new UndoObjectEdit(new UndoObjectEdit.ObjectChanger() {
                // Eight values, read back by position in set(): percent, actual start, actual
                // finish, finished, completed, start, finish and completed date.
                public Object get(int index) {
                    return new Object[] { percentDone, actualStart, actualFinish, finished, completed, getStart(), getFinish(), getCompletedDate() };
                }
                public void set(int index, Object value) {
                    Object[] v = (Object[]) value;
                    percentDone = (Long) v[0];
                    actualStart = (Long) v[1];
                    actualFinish = (Long) v[2];
                    finished = (Boolean) v[3];
                    completed = (Boolean) v[4];
                    setStart((Long) v[5]);
                    setFinish((Long) v[6]);
                    setCompletedDate((Long) v[7]);
                }
            }, "Task progress"));
    }

    public void recalculate() {
        // a summary task spans its subtasks
        long s = Long.MAX_VALUE;
        long f = Long.MIN_VALUE;
        for (Object o : children) {
            Task c = (Task) o;
            // Children are recalculated first, so nested summaries roll up from the bottom.
            c.recalculate();
            // Children without a start are left out of the minimum, but their finish still counts
            // toward the maximum.
            if (c.getStart() >= 0) {
                s = Math.min(s, c.getStart());
            }
            f = Math.max(f, c.getFinish());
        }
        if (s <= f) {
            setStart(s);
            setFinish(f);
        }
    }

    /** brings the task's actual start and finish in line with its assignments' actual work */
    public void reconcileActualEffort() {
        long start = -1L;
        long finish = -1L;
        for (Object o : assignments) {
            Assignment a = (Assignment) o;
            if (a.hasActuals()) {
                // The earliest actual start and latest actual finish among assignments with
                // actuals. Example: actuals from day 2 to day 5 and from day 4 to day 8 give day 2
                // and day 8. With no actuals the task's actual dates are left alone.
                start = start < 0 ? a.getActualStart() : Math.min(start, a.getActualStart());
                finish = Math.max(finish, a.getActualFinish());
            }
        }
        if (start >= 0) {
            actualStart = start;
            actualFinish = finish;
            markModified();
        }
    }

    public void refresh() {
        recalculate();
        if (project != null) {
            project.fireChanged();
        }
    }

    public void refreshFromSandbox(Sandbox sb) {
        bindToSandbox(sb);
    }

    /** puts the task's links back at their other ends (a removed task restored) */
    public void refreshLinks() {
        // The link is added to the far task's opposite list only when it is not already there.
        for (Object o : predecessorLinkList) {
            TaskLink link = (TaskLink) o;
            Task pred = link.getPredecessor();
            if (pred != null && !pred.successorLinkList.contains(link)) {
                pred.addSuccessorLink(link);
            }
        }
        for (Object o : successorLinkList) {
            TaskLink link = (TaskLink) o;
            Task succ = link.getSuccessor();
            if (succ != null && !succ.predecessorLinkList.contains(link)) {
                succ.addPredecessorLink(link);
            }
        }
    }

    /** puts the outline of the tasks' projects in order again */
    public static void refreshOutline(CollectionExtIterator tasks) {
        // Each project is updated once, even when several of its tasks are passed.
        Set done = new HashSet();
        for (tasks.reset(); tasks.hasNext(); ) {
            Project p = ((Task) tasks.next()).getProject();
            if (p != null && done.add(p)) {
                p.updateOutline();
            }
        }
    }

    public void releaseAssignment(Assignment assignment) {
        removeAssignment(assignment);
    }

    /**
     * Options come from the client preferences; each assignment is reset from the task's start
     * with the effort distribution they name, where the options are enabled for it.
     */
    public void removeActuals() {
        // as Remove Actuals does on an assignment row: the actual work goes back by the options
        AssignmentOptions options = Client.getPreferences().getAssignmentOptions();
        for (Object o : assignments) {
            ((Assignment) o).resetActuals(-1L, getStart(), options.isOptionEnabledFor((Assignment) o),
                    options.getEffortDistributionType());
        }
        // Progress kept on the task itself is recorded and cleared only when some part of it is
        // set.
        if (percentDone != 0 || actualStart > 0 || actualFinish > 0 || finished || completed) {
            // the progress kept on the task itself (Update Progress of a task without resources)
            recordProgressForUndo();
            percentDone = 0;
            actualStart = -1L;
            actualFinish = -1L;
            finished = false;
            completed = false;
            setCompletedDate(0L);
        }
        markModified();
    }

    public boolean removeCostAssignment(Cost cost) {
        Assignment a = findCostAssignment(cost, null);
        return a != null && removeAssignment(a);
    }

    /** removes the task's delays */
    public void removeGaps() {
        // Clears all four delays; setLevelingDelay may move an unlinked task's start as its
        // leveling delay returns to 0.
        setStartDelay(0L);
        setFinishDelay(0L);
        setDelay(0L);
        setLevelingDelay(0L);
        markModified();
    }

    public void removeLinks() {
        // The task itself and each former successor are collected, because each may now be left
        // without predecessors.
        List unlinked = new ArrayList();
        unlinked.add(this);
        for (Object o : predecessorLinkList.toArray()) {
            ((TaskLink) o).setTasks(null, null);
        }
        for (Object o : successorLinkList.toArray()) {
            unlinked.add(((TaskLink) o).getSuccessor());
            ((TaskLink) o).setTasks(null, null);
        }
        // a task no longer held by a predecessor goes back to the project's start (the reschedule
        // keeps an unlinked task's start and applies its start constraint), a summary with its subtasks
        for (Object o : unlinked) {
            Task unlinkedTask = (Task) o;
            // Skips null entries (links with no successor task) and tasks still held by some other
            // link.
            if (unlinkedTask == null || unlinkedTask.getPredecessorCount() != 0) {
                continue;
            }
            // The whole subtree of an unlinked task is placed at the project's start constraint,
            // task by task, except subtasks that have predecessors of their own.
            for (ExtIterator i = unlinkedTask.descendantIterator(true); i.hasNext();) {
                Task task = (Task) i.next();
                if (task.getPredecessorCount() == 0 && task.getProject() != null) {
                    // moveStartTo refuses a task that may not move, which then stays where it is.
                    task.moveStartTo(task.getProject().getStartConstraint());
                    task.levelingDelay = 0L; // the move back is no leveling delay
                }
            }
        }
    }

    public boolean removeResourceAssignment(Resource resource) {
        Assignment a = findAssignment(resource, null);
        return a != null && removeAssignment(a);
    }

    /** clears what the critical chain set on the task */
    public void resetChainData() {
        buffered = false;
        setBufferAnchor(false);
        setNetworkNode(-1);
    }

    public void resetNetworkPosition() {
        setNetworkPosition(-1, -1);
        networkNodeFlagged = false;
    }

    public void resetOutlinePosition() {
        outlineNode = null;
    }

    /**
     * Resets values leveling set (mask 1: the leveling delay, 8: the delay, as RemoveDelaysDialog
     * clears them) and clears the given task flags.
     */
    public void resetValue(int values, int flagMask) {
        // Bits 1 and 8 of values choose which delays to clear; other bits have no effect. Example:
        // 9 clears both, 1 only the leveling delay.
        if ((values & 1) != 0)
            setLevelingDelay(0L);
        if ((values & 8) != 0)
            setDelay(0L);
        // clearFlag clears every bit of the mask at once.
        clearFlag(flagMask);
        markModified();
    }

    public void resourcesChanged() {
        if (project != null) {
            project.invalidateCosts();
        }
        markModified();
    }

    /** saves the task's current dates as a baseline (mode 1: summary tasks too) */
    public void saveBaseline(int index, int mode) {
        // Summaries are saved only in mode 1; in any other mode they keep no baseline of their
        // own.
        if (hasChildren() && mode != 1) {
            return;
        }
        ensureBaselines(index);
        baselineStarts[index] = getStart();
        baselineFinishes[index] = getFinish();
        // The save time is stored with the dates, and clearBaseline resets all three values.
        baselineDates[index] = System.currentTimeMillis();
        if (index == 0) {
            // the critical chain sizes its buffers from the first baseline's duration
            baselineDuration = getDuration();
        }
    }

    public ExtIterator secondaryAssignmentIterator() {
        return nonLaborAssignmentIterator();
    }

    public void setAccess(Access access2) {
        this.access = access2;
    }

    public void setAutoScheduled() {
        adjustmentDisabled = false;
    }

    public void setBaseSlack(long id) {
        this.baseSlack = id;
    }

    public void setBufferAnchor(boolean flag) {
        this.bufferAnchor = flag;
    }

    public void setConstraintDate(long date) {
        // dateConstrained follows the date: a date of 0 or less clears it.
        constraintDate = date;
        dateConstrained = date > 0;
        markModified();
    }

    public void setCustomText(Object value) {
        this.customText = value;
    }

    public void setDefaultAssignment(Assignment assignment) {
        this.defaultAssignment = assignment;
    }

    public void setDelay(long id) {
        this.delay = id;
    }

    /** sets the Show Non-Summarized flag (its project is then saved with it); TaskGrid's toggle is one undoable step, so it comes back with an undo */
    public void setDualParent(boolean flag) {
        // The undo record is added before the flag changes; outside an open sequence the toggle
        // cannot be undone.
        ExtUndoManager um = ExtUndoManager.getActiveManager();
        if (um != null && um.isSequenceActive())
            um.addUndo(new UndoObjectEdit(new UndoObjectEdit.ObjectChanger() {
                public Object get(int index) { return showNonSummarized; }
                public void set(int index, Object value) { showNonSummarized = (Boolean) value; }
            }, "Task show non-summarized"));
        this.showNonSummarized = flag;
        markModified();
    }

    public void setEarlyStart(long earlyStart) {
        this.earlyStart = earlyStart;
    }

    /**
     * Pins the task to start no earlier than the date (an imported "start no earlier than"
     * constraint, an occurrence of a recurring task): its start constraint.
     */
    public void setEarlyFinish(long date) {
        this.startConstraint = date;
    }

    public void setFinishDelay(long delay) {
        finishDelay = delay;
    }

    public void setFreeFloat(long id) {
        this.freeFloat = id;
    }

    public void setFreeSlack2(Object value) {
        this.freeSlack2 = value;
    }

    public void setGanttOverride(GanttOverride ganttOverride2) {
        this.ganttOverride = ganttOverride2;
    }

    public void setHiddenFromGantt(boolean flag) {
        this.hiddenFromGantt = flag;
    }

    public void setInterLink(InterLink interLink2) {
        this.interLink = interLink2;
    }

    public void setJobClassification(JobClassification jobClassification2) {
        this.jobClassification = jobClassification2;
    }

    public void setLateBound(long id) {
        this.lateBound = id;
    }

    public void setLeveled(boolean flag) {
        this.leveled = flag;
    }

    public long getLevelingDelay() {
        return levelingDelay;
    }

    public void setLevelingDelay(long id) {
        if (this.levelingDelay != id)
            recordFieldsForUndo();
        // an unlinked task keeps its own start in the schedule, so its start carries the change
        // (leveling's moves add up to the working time the task was moved by)
        if (getPredecessorCount() == 0 && this.levelingDelay != id && getStart() >= 0 && getCalendar() != null) {
            long duration = getDuration();
            // Example: raising the leveling delay from 0 to two working days on an unlinked task
            // moves its start two working days later on its calendar; setDuration then keeps its
            // working length.
            setStart(getCalendar().findWorkEndDefault(getStart(), id - this.levelingDelay));
            setDuration(duration);
        }
        // The new value is stored last, so the difference used above is taken from the old value.
        this.levelingDelay = id;
    }

    public void setManager2(BasicUser user) {
        manager2 = user;
    }

    public void setManager3(BasicUser user) {
        manager3 = user;
    }

    public void setManuallyScheduled() {
        adjustmentDisabled = true;
    }

    public void setName7(String name) {
        this.name7 = name;
    }

    public void setNetworkLevel(int level) {
        // Keeps the position of an existing network node in step; with no node only the field
        // changes.
        networkLevel = level;
        if (networkNode != null) {
            networkNode.posX = level;
        }
    }

    public void setNetworkNode(int slot) {
        networkSlot = slot;
        if (networkNode != null) {
            networkNode.posY = slot;
        }
    }

    public void setNetworkNodeFirst(long x) {
        // The long is narrowed to int.
        networkNodeFirst = (int) x;
    }

    /** places the task's node in the network view: lane and time column */
    public void setNetworkNodeRange(int lane, int time) {
        // Sets the saved X/Y pair, flags the node, and also moves the level and slot that the
        // network view uses.
        networkNodeFirst = lane;
        networkNodeSecond = time;
        networkNodeFlagged = true;
        setNetworkPosition(lane, time);
        if (networkNode != null) {
            networkNode.posX = lane;
        }
    }

    public void setNetworkNodeSecond(long y) {
        networkNodeSecond = (int) y;
    }

    public void setNetworkPosition(int level, int slot) {
        setNetworkLevel(level);
        setNetworkNode(slot);
    }

    public void setOrganization(Organization organization2) {
        this.organization = organization2;
    }

    /**
     * puts the task at an outline level (0 at the top) where it stands in the project's task list:
     * under the nearest task above it one level up, after its siblings above it (Project.updateOutline
     * then orders the list by the outline)
     */
    public void setOutlineLevel(long level) {
        // Nothing happens when the task is already at that level.
        if (level == getLevel()) {
            return;
        }
        // The candidate parent starts as the task just above in the project's task list (none for
        // the first task). Climbing while the candidate's level is at least the wanted level ends
        // at the nearest task one level up; the last task passed is the sibling to insert after.
        // Example: list A(0), B(1), C(1) then this task asking for level 1: the climb starts at C
        // and ends at A, and the task goes after C under A.
        Task parent = project.taskList.indexOf(this) > 0 ? project.getPreviousTask(this) : null, sibling = null;
        for (; parent != null && parent.getLevel() >= level; parent = parent.parentTask) {
            sibling = parent;
        }
        // Leaves the old parent's list before joining the new one. At level 0 the climb ends with
        // no parent, and the task becomes a top-level task.
        if (parentTask != null) {
            parentTask.children.remove(this);
        }
        recordParentForUndo();
        parentTask = parent;
        if (parent != null) {
            // The new parent's progress and dates are recorded, because gaining a subtask changes
            // them, as in addChild.
            parent.recordProgressForUndo();
            // A null sibling means the new parent is the task directly above, so the task becomes
            // its first child.
            parent.children.add(sibling == null ? 0 : parent.children.indexOf(sibling) + 1, this);
        }
    }

    public void setOutlineNumber(int number) {
        outlineNumber = number;
    }

    /** makes the task the last subtask of the node; the project's task list follows the outline */
    public void setParentNode(com.selsaza.psnext.util.OutlineNode outlineNode) {
        // Stores the node and casts it to Task for addChild, so only tasks may be passed; the
        // project's outline is rebuilt afterwards.
        this.parentNode = outlineNode;
        ((Task) outlineNode).addChild(this);
        if (project != null) {
            project.updateOutline();
        }
    }

    public void setPrimaryUser(BasicUser user) {
        manager1 = user;
    }

    public void setProcessed(boolean flag) {
        this.processed = flag;
    }

    public void setResource(Resource resource2) {
        this.resource = resource2;
    }

    public void setRevision(int index) {
        this.revision = index;
    }

    public void setRiskBufferValue(double value) {
        riskBuffer.setValue(value);
    }

    public void setSkills(LinkedNodeList linkedNodeList) {
        this.skills = linkedNodeList;
    }

    /** sets the start; the finish follows (duration kept) unless keepFinish */
    public void setStart(long time, boolean keepFinish) {
        // With keepFinish only the start moves, and the task gets longer or shorter. Example: a
        // task from day 2 to day 5 moved to day 4 ends on day 7 without keepFinish, and still on
        // day 5 with it.
        if (keepFinish) {
            setStart(time);
        } else {
            long duration = getFinish() - getStart();
            setStart(time);
            setFinish(time + duration);
        }
        markModified();
    }

    public void setStartDelay(long delay) {
        startDelay = delay;
    }

    public void setSummary(boolean flag) {
        this.summary = flag;
    }

    public void setSyncRequired(boolean required, boolean withSubtasks) {
        // With withSubtasks the value goes down the whole subtree recursively.
        syncRequired = required;
        if (withSubtasks) {
            for (Object o : children) {
                ((Task) o).setSyncRequired(required, true);
            }
        }
    }

    public void setTaskType(int type) {
        taskType = Integer.valueOf(type);
    }

    public void setWbsCode(String name) {
        this.wbsCode = name;
    }

    /** the task's work: its working duration */
    public void setWorkAmount(long id) {
        // Stores the value and also sets the duration from it, so the finish moves on the
        // calendar.
        this.workAmount = id;
        setDuration(id);
    }

    public void setWorkPackage(String workPackageId) {
        setWorkPackageId(workPackageId);
    }

    public void setWorkPackageReadOnly(boolean flag) {
        this.workPackageReadOnly = flag;
    }

    /** the performing organizations show on tasks that set their own and on top level tasks */
    public boolean showsPerformingOrgs() {
        return definesPerformingOrgs() || getParentTask() == null;
    }

    public ExtIterator subTaskIterator(boolean recurse) {
        return getChildIterator(recurse);
    }

    public ExtIterator subtaskIterator() {
        return children.extIterator();
    }

    public ExtIterator subtreeIterator(boolean includeSelf) {
        return descendantIterator(includeSelf);
    }

    public ExtListIterator successorLinks() {
        return successorLinkList.extListIterator();
    }

    /** delays the start to the given date (from the earliest start it may take), duration kept */
    public void delayStartTo(long date) {
        // Dates before the undelayed start give a delay of 0. Example: undelayed start day 10,
        // date day 13 and a 2-day span give a delay of 3 days, start day 13 and finish day 15; a
        // date of day 8 gives delay 0 and start day 10.
        long duration = getFinish() - getStart();
        long base = getUndelayedStart();
        setStartDelay(Math.max(date - base, 0L));
        long start = base + startDelay;
        setStart(start);
        setFinish(start + duration);
        markModified();
    }

    /** takes a summary task's dates from its subtasks */
    public void updateContainedTasks() {
        if (!hasChildren()) {
            return;
        }
        // Children are brought up to date first, then the summary spans their earliest start and
        // latest finish.
        long s = Long.MAX_VALUE;
        long f = Long.MIN_VALUE;
        for (Object o : children) {
            Task c = (Task) o;
            c.updateContainedTasks();
            s = Math.min(s, c.getStart());
            f = Math.max(f, c.getFinish());
        }
        setStart(s);
        setFinish(f);
    }

    public void updateCosts() {
        if (project != null) {
            project.invalidateCosts();
        }
    }

    /** delays a backward scheduled task's finish to the given date (before its latest finish), duration kept */
    public void delayFinishTo(long date) {
        // Example: an undelayed finish of day 20 and a date of day 17 give a finish delay of 3
        // days and a finish on day 17; a date after day 20 gives delay 0 and finish day 20.
        long latest = getUndelayedFinish();
        long duration = getFinish() - getStart();
        setFinishDelay(Math.max(latest - date, 0L));
        long finish = latest - finishDelay;
        setFinish(finish);
        setStart(finish - duration);
        markModified();
    }

    /**
     * True when the task's start may be delayed by dragging: it may move, and with notStarted
     * only while it has no actual start.
     */
    public boolean isDelayable(boolean notStarted) {
        return isMovable() && !(notStarted && hasActualStart());
    }



    /* Fields of a task (Task.*Field, provider FDP_ID): ids with evidence are kept (name 4 by OpenSaveGrid,
       baselines 25/26, labor assignments 32, project 35, global 42, work schedule 52, non-labor assignments 54
       by SampleTask's expressions, 57-84/88-107/118-126/131/141-143/146/150 given in SampleTask); the others
       are numbered in the order SampleTask, then SampleXMLTask, add them, skipping those ids. */

    /** The resources of the given assignments. */
    static ExtIterator resourcesOf(ExtIterator assignments) {
        // A resource shared by several assignments appears once; List.contains keeps the order in
        // which resources are first seen.
        ArrayList result = new ArrayList();
        if (assignments != null) {
            for (assignments.reset(); assignments.hasNext();) {
                Object a = assignments.next();
                // Elements that are not assignments, and assignments without a resource, are
                // skipped.
                if (a instanceof Assignment && ((Assignment) a).getResource() != null && !result.contains(((Assignment) a).getResource())) {
                    result.add(((Assignment) a).getResource());
                }
            }
        }
        return new CollectionExtIterator(result);
    }

    /** The task's resources as text: names, or internal ids, joined by commas. */
    static String resourceText(Task task, boolean names) {
        // Names use the resource's toString, otherwise internal ids; there is one entry per
        // assignment with a resource. Example: resources R1 and R2 give "R1,R2".
        StringBuffer sb = new StringBuffer();
        ExtIterator it = task.getAssignments();
        if (it != null) {
            for (it.reset(); it.hasNext();) {
                Object a = it.next();
                if (!(a instanceof Assignment) || ((Assignment) a).getResource() == null) {
                    continue;
                }
                Resource r = ((Assignment) a).getResource();
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(names ? String.valueOf(r) : String.valueOf(r.getInternalId()));
            }
        }
        return sb.toString();
    }

    /** The tasks at the other end of the task's predecessor (pred) or successor links. */
    static ExtIterator linkedTasks(Task task, boolean pred) {
        ArrayList result = new ArrayList();
        // Links whose other task is null are skipped.
        ExtIterator it = pred ? task.getPredecessorLinks() : task.getSuccessorLinks();
        if (it != null) {
            for (it.reset(); it.hasNext();) {
                TaskLink link = (TaskLink) it.next();
                Task other = pred ? link.getPredecessor() : link.getSuccessor();
                if (other != null) {
                    result.add(other);
                }
            }
        }
        return new CollectionExtIterator(result);
    }

    /** The numbers of the predecessor (pred) or successor tasks, joined by commas. */
    static String linkNums(Task task, boolean pred) {
        // Example: predecessors numbered 3 and 7 give "3,7"; a task without links gives an empty
        // string.
        StringBuffer sb = new StringBuffer();
        ExtIterator it = linkedTasks(task, pred);
        for (it.reset(); it.hasNext();) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(((Task) it.next()).getNumber());
        }
        return sb.toString();
    }

    /**
     * Links the task to the tasks of its project whose numbers the text lists, joined by commas,
     * as their successor (pred) or predecessor; a number no task has, or a link that would make a
     * cycle, is refused.
     */
    static void putLinkNums(Task task, String nums, boolean pred) throws FieldPutDataException {
        // Each comma-separated entry is trimmed, and empty entries, such as one after a trailing
        // comma, are skipped. Example: "3, 7" links tasks 3 and 7.
        for (String num : nums.split(",")) {
            if (num.trim().length() == 0) {
                continue;
            }
            Task other = null;
            try {
                int n = Integer.parseInt(num.trim());
                // Looks the number up in the project's flat task list; the first task with that
                // number wins.
                for (Object o : task.getProject().getTaskList()) {
                    if (((Task) o).getNumber() == n) {
                        other = (Task) o;
                        break;
                    }
                }
            } catch (NumberFormatException e) {
                // not a task number: refused below
            }
            // An entry that is not a number, or names no task, stops with an exception that
            // carries the entry; links already made for earlier entries stay.
            if (other == null) {
                throw new FieldPutDataException(num);
            }
            try {
                // With pred the listed task becomes the predecessor; otherwise this task does.
                TaskLink.create(task.getSandbox(), pred ? other : task, pred ? task : other);
            } catch (TaskLink.AlreadyExistsException e) {
                // listed twice, or linked already
            } catch (Exception e) {
                // Any other failure from TaskLink.create, such as a link refused for a cycle,
                // becomes a put error with its message.
                throw new FieldPutDataException(e.getMessage());
            }
        }
    }

    /** All tasks reached through predecessor (pred) or successor links, the task itself excluded. */
    static ExtIterator chainOf(Task task, boolean pred) {
        // A worklist walk: each task reached is added once and then expanded in turn, so chains
        // that merge or loop back are not repeated, and the task itself is never listed.
        ArrayList result = new ArrayList();
        ArrayList todo = new ArrayList();
        todo.add(task);
        while (!todo.isEmpty()) {
            // Taking from the end of the worklist makes the walk depth first.
            ExtIterator it = linkedTasks((Task) todo.remove(todo.size() - 1), pred);
            for (it.reset(); it.hasNext();) {
                Object t = it.next();
                if (t != task && !result.contains(t)) {
                    result.add(t);
                    todo.add(t);
                }
            }
        }
        return new CollectionExtIterator(result);
    }

    /** The task's parent, its parent's parent, ... up to the top. */
    static ExtIterator ancestorsOf(Task task) {
        ArrayList result = new ArrayList();
        // The nearest parent comes first, the top-level task last.
        for (Task p = task.getParentTask(); p != null; p = p.getParentTask()) {
            result.add(p);
        }
        return new CollectionExtIterator(result);
    }

    /** The task's children, their children, ... */
    static ExtIterator descendantsOf(Task task) {
        ArrayList result = new ArrayList();
        ArrayList todo = new ArrayList();
        todo.add(task);
        while (!todo.isEmpty()) {
            // Taken from the end of the worklist, so the order differs from descendantIterator's
            // pre-order. Each descendant still appears once, because every task has a single
            // parent.
            ExtIterator it = ((Task) todo.remove(todo.size() - 1)).getChildIterator();
            if (it == null) {
                continue;
            }
            for (it.reset(); it.hasNext();) {
                Object c = it.next();
                result.add(c);
                todo.add(c);
            }
        }
        return new CollectionExtIterator(result);
    }

    /* Values of the task fields (Task.*Field) that nothing else keeps. */
    private long actualFinish = -1L;

    public long getActualFinish() {
        return actualFinish;
    }

    /**
     * Plain setter: no undo and no markModified; the field classes and the input methods mark the
     * change themselves.
     */
    public void setActualFinish(long value) {
        this.actualFinish = value;
    }

    public void setActualStart(long value) {
        this.actualStart = value;
    }

    public void setDeleteAllowed(boolean value) {
        this.deleteAllowed = value;
    }

    public void setSplittable(boolean value) {
        this.splittable = value;
    }

    private boolean timesheetAddAllowed;

    public boolean isTimesheetAddAllowed() {
        return timesheetAddAllowed;
    }

    public void setTimesheetAddAllowed(boolean value) {
        this.timesheetAddAllowed = value;
    }

    /**
     * The two AssociatedBuffers fields show this value as calculated, read-only text.
     */
    private String associatedBuffers;

    public String getAssociatedBuffers() {
        return associatedBuffers;
    }

    private int bufferCalcMethod;

    public int getBufferCalcMethod() {
        return bufferCalcMethod;
    }

    public void setBufferCalcMethod(int value) {
        this.bufferCalcMethod = value;
    }

    private long bufferDurationGuide;

    public long getBufferDurationGuide() {
        return bufferDurationGuide;
    }

    private long bufferExpectedFinish;

    public long getBufferExpectedFinish() {
        return bufferExpectedFinish;
    }

    public void setBufferExpectedFinish(long value) {
        this.bufferExpectedFinish = value;
    }

    private double bufferIncursion;

    public double getBufferIncursion() {
        return bufferIncursion;
    }

    private double bufferIncursionGuide;

    public double getBufferIncursionGuide() {
        return bufferIncursionGuide;
    }

    private boolean bufferLock;

    public boolean isBufferLock() {
        return bufferLock;
    }

    public void setBufferLock(boolean value) {
        this.bufferLock = value;
    }

    private long chainRemaining;

    public long getChainRemaining() {
        return chainRemaining;
    }

    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean value) {
        this.closed = value;
    }

    /**
     * 0 means not complete through any date. getCompleteThrough needs a positive value, and
     * CompletedDateField shows 0 as -1.
     */
    private long completedDate;

    public long getCompletedDate() {
        return completedDate;
    }

    public void setCompletedDate(long value) {
        this.completedDate = value;
    }

    /**
     * Example: 10 working days at 40 percent give 10 - 6 = 4 days.
     */
    public long getCompletedDuration() {
        return Math.max(0L, getDuration()) - getRemainingDuration();
    }

    /** the task's length: the working time of its calendar from its start to its finish */
    public long getDuration() {
        // Working time is used only for a dated task with a positive span on a calendar; otherwise
        // the result is the elapsed difference, which can be 0 or negative.
        WorkSchedule schedule = getCalendar();
        if (schedule != null && getStart() >= 0 && getFinish() > getStart()) {
            return schedule.workMillisBetweenDefault(getStart(), getFinish());
        }
        return getFinish() - getStart();
    }

    /** sets the length in working time: the finish follows the start on the task's calendar */
    public void setDuration(long value) {
        // Undo is recorded only when the working time changes, and before the finish moves.
        if (getDuration() != value)
            recordFieldsForUndo();
        WorkSchedule schedule = getCalendar();
        // With a calendar and a start, the finish lands where that much working time ends. A value
        // of 0 or less, or no calendar or start, sets the finish by plain addition.
        if (schedule != null && getStart() >= 0 && value > 0) {
            setFinish(schedule.findWorkEndDefault(getStart(), value));
        } else {
            setFinish(getStart() + value);
        }
    }

    private long encp;

    public long getEncp() {
        return encp;
    }

    public void setEarnedValueMethod(long value) {
        this.earnedValueMethod = value;
    }

    public long getFreeFloat() {
        return freeFloat;
    }

    private String interlinkSourceInfo;

    public String getInterlinkSourceInfo() {
        return interlinkSourceInfo;
    }

    public void setInterlinkSourceInfo(String value) {
        this.interlinkSourceInfo = value;
    }

    private boolean trackingActuals;

    public boolean isTrackingActuals() {
        return trackingActuals;
    }

    public void setTrackingActuals(boolean value) {
        this.trackingActuals = value;
    }

    private int issueCount;

    public int getIssueCount() {
        return issueCount;
    }

    public void setIssueCount(int value) {
        this.issueCount = value;
    }

    private String lastModBy;

    public String getLastModBy() {
        return lastModBy;
    }

    public void setLastModBy(String value) {
        this.lastModBy = value;
    }

    /**
     * Set only through setLateFinish, which derives it from the late finish.
     */
    private long lateStart;

    public long getLateStart() {
        return lateStart;
    }

    private boolean levelConflict;

    public boolean isLevelConflict() {
        return levelConflict;
    }

    public void setPriority(int value) {
        this.priority = value;
    }

    private long mustStartOn;

    public long getMustStartOn() {
        return mustStartOn;
    }

    public void setMustStartOn(long value) {
        this.mustStartOn = value;
    }

    /** The tasks Identify Critical Chain marks on the chain (CCTaskMap.updateChain). */
    public boolean isOnCriticalChain() {
        return syncRequired;
    }

    private long originalChainLength;

    public long getOriginalChainLength() {
        return originalChainLength;
    }

    public void setOriginalChainLength(long value) {
        this.originalChainLength = value;
    }

    /**
     * -1, with outlineY at -1, means no saved place; getOrCreateOutlineNode puts a new node at
     * this position.
     */
    private int outlineX = -1;

    public int getOutlineX() {
        return outlineX;
    }

    public void setOutlineX(int value) {
        this.outlineX = value;
    }

    private int outlineY = -1;

    public int getOutlineY() {
        return outlineY;
    }

    public void setOutlineY(int value) {
        this.outlineY = value;
    }

    /**
     * No range check here; getRemainingDuration clamps what it reads.
     */
    public void setPercentDone(long value) {
        this.percentDone = value;
    }

    private double physicalPercentComplete;

    public double getPhysicalPercentComplete() {
        return physicalPercentComplete;
    }

    public void setPhysicalPercentComplete(double value) {
        this.physicalPercentComplete = value;
    }

    /**
     * -1 means none. getUndelayedStart uses the value as a floor once it is 0 or more.
     */
    private long pinDate = -1L;

    public long getPinDate() {
        return pinDate;
    }

    public void setPinDate(long value) {
        this.pinDate = value;
    }

    public void setRemainingDuration(long value) {
        this.remainingDuration = value;
    }

    /**
     * 0 or less means none; getMustFinishOn and hasDeadline read it.
     */
    private long requiredDate;

    public long getRequiredDate() {
        return requiredDate;
    }

    public void setRequiredDate(long value) {
        this.requiredDate = value;
    }

    private long safeDuration;

    public long getSafeDuration() {
        return safeDuration;
    }

    public void setSafeDuration(long value) {
        this.safeDuration = value;
    }

    private int scheduleType;

    public int getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(int value) {
        this.scheduleType = value;
    }

    private boolean showChildLabels;

    public boolean isShowChildLabels() {
        return showChildLabels;
    }

    public void setShowChildLabels(boolean value) {
        this.showChildLabels = value;
    }

    private boolean showChildSymbols;

    public boolean isShowChildSymbols() {
        return showChildSymbols;
    }

    public void setShowChildSymbols(boolean value) {
        this.showChildSymbols = value;
    }

    private boolean showLabelOnParent;

    public boolean isShowLabelOnParent() {
        return showLabelOnParent;
    }

    public void setShowLabelOnParent(boolean value) {
        this.showLabelOnParent = value;
    }

    /**
     * Written by setDualParent (with undo) and by setShowNonSummarized (without); isDualParent and
     * isShowNonSummarized read it.
     */
    private boolean showNonSummarized;

    public boolean isShowNonSummarized() {
        return showNonSummarized;
    }

    public void setShowNonSummarized(boolean value) {
        this.showNonSummarized = value;
    }

    private boolean showSymbolsOnParent;

    public boolean isShowSymbolsOnParent() {
        return showSymbolsOnParent;
    }

    public void setShowSymbolsOnParent(boolean value) {
        this.showSymbolsOnParent = value;
    }

    public void setStartNoEarlierThan(long value) {
        this.startNoEarlierThan = value;
    }

    /**
     * An index into the Gantt bar drawers; getSummarizeDrawer falls back to the first drawer when
     * the index is out of range.
     */
    private int summarizeColor;

    public int getSummarizeColor() {
        return summarizeColor;
    }

    public void setSummarizeColor(int value) {
        this.summarizeColor = value;
    }

    private double totalRequiredLabor;

    public double getTotalRequiredLabor() {
        return totalRequiredLabor;
    }

    private int durationFormat;

    public int getDurationFormat() {
        return durationFormat;
    }

    public void setDurationFormat(int value) {
        this.durationFormat = value;
    }

    public void setMilestone(boolean value) {
        this.milestone = value;
    }

    public void setResumeDate(long value) {
        this.resumeDate = value;
    }

    public void setManager1(BasicUser value) {
        this.manager1 = value;
    }

    /**
     * Field 24, a date: the task's actual finish, combined with the max operator. A provider that
     * is not a task gets an empty date.
     */
    public static class ActualFinishField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ActualFinishField() {
            // Serialization only
        }

        public ActualFinishField(Sandbox sandbox) {
            super(FDP_ID, 24, 1, SampleTask.resourceBundle, "ActualFinishFld", new XMLFieldItem("ActualFinish"), new FieldDateData(sandbox), FieldDataOperator.getMaxOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDateData(sandbox, o.getActualFinish());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            // Writes the raw long of the date, then marks the project; no undo is recorded.
            o.setActualFinish(data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 23, a date combined with the min operator; otherwise shaped like ActualFinishField.
     */
    public static class ActualStartField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ActualStartField() {
            // Serialization only
        }

        public ActualStartField(Sandbox sandbox) {
            super(FDP_ID, 23, 1, SampleTask.resourceBundle, "ActualStartFld", new XMLFieldItem("ActualStart"), new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDateData(sandbox, o.getActualStart());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setActualStart(data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 132, boolean: shows isDeleteAllowed and stores the entered value through
     * setDeleteAllowed.
     */
    public static class AllowDeleteField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public AllowDeleteField() {
            // Serialization only
        }

        public AllowDeleteField(Sandbox sandbox) {
            super(FDP_ID, 132, 1, SampleTask.resourceBundle, "AllowDeleteFld", new XMLFieldItem("AllowDelete", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isDeleteAllowed());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setDeleteAllowed(((FieldBooleanData) data).booleanValue());
            o.markModified();
        }
    }

    /**
     * Field 29, boolean: the splittable flag, read and written directly.
     */
    public static class AllowSplittingField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public AllowSplittingField() {
            // Serialization only
        }

        public AllowSplittingField(Sandbox sandbox) {
            super(FDP_ID, 29, 1, SampleTask.resourceBundle, "AllowSplittingFld", new XMLFieldItem("AllowSplitting", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isSplittable());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setSplittable(((FieldBooleanData) data).booleanValue());
            o.markModified();
        }
    }

    /**
     * Field 87, boolean: whether timesheets may add the task.
     */
    public static class AllowTimesheetAddField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public AllowTimesheetAddField() {
            // Serialization only
        }

        public AllowTimesheetAddField(Sandbox sandbox) {
            super(FDP_ID, 87, 1, SampleTask.resourceBundle, "AllowTimesheetAddFld", new XMLFieldItem("AllowTimesheetAdd", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isTimesheetAddAllowed());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setTimesheetAddAllowed(((FieldBooleanData) data).booleanValue());
            o.markModified();
        }
    }

    /**
     * Field 162, read-only text. XMLAssociatedBuffersField shows the same value under its own id.
     */
    public static class AssociatedBuffersField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public AssociatedBuffersField() {
            // Serialization only
        }

        public AssociatedBuffersField(Sandbox sandbox) {
            super(FDP_ID, 162, 1, SampleTask.resourceBundle, "AssociatedBuffersFld", new XMLFieldItem("AssociatedBuffers", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, o.getAssociatedBuffers());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /** the finish of a baseline (index -1: the current baseline) */
    public static class BaselineFinishField extends DefaultField {
        public static final long serialVersionUID = 1L;
        /**
         * -1 selects the project's current baseline through baselineIndexOf; 0 and above select a
         * fixed slot.
         */
        private int baselineIndex = -1;

        public BaselineFinishField() {
            /* for deserialization */
        }

        /**
         * The index arrives as a long and is narrowed to int.
         */
        public BaselineFinishField(Sandbox sandbox, int fieldId, ResourceBundle bundle, String key, long baselineIndex, XMLFieldItem item) {
            super(FDP_ID, fieldId, 1, bundle, key, item, new FieldDateData(sandbox), FieldDataOperator.getMaxOperator(), null);
            this.baselineIndex = (int) baselineIndex;
        }

        @Override
        public FieldData fetchData(FieldSandbox fs,
                FieldDataProvider fdp, Slot slot) {
            // Reads through fetchData; an index past the arrays gives -1.
            Task t = (Task) fdp;
            long value = t.getBaselineFinish(t.baselineIndexOf(baselineIndex));
            return new FieldDateData(fs, value);
        }

        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp,
                FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            Task t = (Task) fdp;
            // The arrays grow to hold the index before the write, so entering a value for a
            // baseline never saved creates it, with its start and save date still -1.
            int index = t.baselineIndexOf(baselineIndex);
            t.ensureBaselines(index);
            // Only the finish is written, and no undo is recorded.
            t.baselineFinishes[index] = data.getLongValue();
            t.markModified();
        }
    }

    /** the start of a baseline (index -1: the current baseline) */
    public static class BaselineStartField extends DefaultField {
        public static final long serialVersionUID = 1L;
        /**
         * Mirror of BaselineFinishField for starts, combined with the min operator.
         */
        private int baselineIndex = -1;

        public BaselineStartField() {
            /* for deserialization */
        }

        public BaselineStartField(Sandbox sandbox, int fieldId, ResourceBundle bundle, String key, long baselineIndex, XMLFieldItem item) {
            super(FDP_ID, fieldId, 1, bundle, key, item, new FieldDateData(sandbox), FieldDataOperator.getMinOperator(), null);
            this.baselineIndex = (int) baselineIndex;
        }

        @Override
        public FieldData fetchData(FieldSandbox fs,
                FieldDataProvider fdp, Slot slot) {
            Task t = (Task) fdp;
            long value = t.getBaselineStart(t.baselineIndexOf(baselineIndex));
            return new FieldDateData(fs, value);
        }

        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp,
                FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            Task t = (Task) fdp;
            int index = t.baselineIndexOf(baselineIndex);
            t.ensureBaselines(index);
            t.baselineStarts[index] = data.getLongValue();
            t.markModified();
        }
    }

    /**
     * Field 160, integer: the buffer calculation method. XMLBufferCalculationMethodField reads and
     * writes the same value under id 185.
     */
    public static class BufferCalcMethodField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BufferCalcMethodField() {
            // Serialization only
        }

        public BufferCalcMethodField(Sandbox sandbox) {
            super(FDP_ID, 160, 1, SampleTask.resourceBundle, "BufferCalcMethodFld", new XMLFieldItem("BufferCalcMethod", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getBufferCalcMethod());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setBufferCalcMethod((int) data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 158, a read-only duration.
     */
    public static class BufferDurationGuideField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BufferDurationGuideField() {
            // Serialization only
        }

        public BufferDurationGuideField(Sandbox sandbox) {
            super(FDP_ID, 158, 1, SampleTask.resourceBundle, "BufferDurationGuideFld", new XMLFieldItem("BufferDurationGuide", false, false), new FieldDurationData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDurationData(sandbox);
            }
            Task o = (Task) fdp;
            // TimeScale.day makes the duration show in days.
            return new FieldDurationData(sandbox, o.getBufferDurationGuide(), TimeScale.day);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 149, a read-only date; this field only reads the value.
     */
    public static class BufferExpectedFinishField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BufferExpectedFinishField() {
            // Serialization only
        }

        public BufferExpectedFinishField(Sandbox sandbox) {
            super(FDP_ID, 149, 1, SampleTask.resourceBundle, "BufferExpectedFinishFld", new XMLFieldItem("BufferExpectedFinish", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDateData(sandbox, o.getBufferExpectedFinish());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 134, a read-only number.
     */
    public static class BufferIncursionField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BufferIncursionField() {
            // Serialization only
        }

        public BufferIncursionField(Sandbox sandbox) {
            super(FDP_ID, 134, 1, SampleTask.resourceBundle, "BufferIncursionFld", new XMLFieldItem("BufferIncursion", false, false), new FieldDoubleData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDoubleData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDoubleData(sandbox, o.getBufferIncursion());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 135, a read-only number kept beside the buffer incursion.
     */
    public static class BufferIncursionGuideField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BufferIncursionGuideField() {
            // Serialization only
        }

        public BufferIncursionGuideField(Sandbox sandbox) {
            super(FDP_ID, 135, 1, SampleTask.resourceBundle, "BufferIncursionGuideFld", new XMLFieldItem("BufferIncursionGuide", false, false), new FieldDoubleData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDoubleData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDoubleData(sandbox, o.getBufferIncursionGuide());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 133, boolean, writable.
     */
    public static class BufferLockField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BufferLockField() {
            // Serialization only
        }

        public BufferLockField(Sandbox sandbox) {
            super(FDP_ID, 133, 1, SampleTask.resourceBundle, "BufferLockFld", new XMLFieldItem("BufferLock", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isBufferLock());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setBufferLock(((FieldBooleanData) data).booleanValue());
            o.markModified();
        }
    }

    /**
     * Field 159, a read-only duration in days.
     */
    public static class ChainRemainingField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ChainRemainingField() {
            // Serialization only
        }

        public ChainRemainingField(Sandbox sandbox) {
            super(FDP_ID, 159, 1, SampleTask.resourceBundle, "ChainRemainingFld", new XMLFieldItem("ChainRemaining", false, false), new FieldDurationData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDurationData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDurationData(sandbox, o.getChainRemaining(), TimeScale.day);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 129, boolean, writable; processColumns also writes isClosed to the closed column when
     * the row is saved.
     */
    public static class ClosedField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ClosedField() {
            // Serialization only
        }

        public ClosedField(Sandbox sandbox) {
            super(FDP_ID, 129, 1, SampleTask.resourceBundle, "ClosedFld", new XMLFieldItem("Closed", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isClosed());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setClosed(((FieldBooleanData) data).booleanValue());
            o.markModified();
        }
    }

    /**
     * Field 18, a date with the max operator; an entered value is written as is, 0 included.
     */
    public static class CompletedDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public CompletedDateField() {
            // Serialization only
        }

        public CompletedDateField(Sandbox sandbox) {
            super(FDP_ID, 18, 1, SampleTask.resourceBundle, "CompletedDateFld", new XMLFieldItem("CompletedDate"), new FieldDateData(sandbox), FieldDataOperator.getMaxOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            // a task not complete through any date (0) has no completed date, as getCompleteThrough() reads it
            return new FieldDateData(sandbox, o.getCompletedDate() > 0 ? o.getCompletedDate() : -1L);
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setCompletedDate(data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 7, read only: getCompletedDuration, the working time done by percent.
     */
    public static class CompletedDurationField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public CompletedDurationField() {
            // Serialization only
        }

        public CompletedDurationField(Sandbox sandbox) {
            super(FDP_ID, 7, 1, SampleTask.resourceBundle, "CompletedDurationFld", new XMLFieldItem("CompletedDuration", false, false), new FieldDurationData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDurationData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDurationData(sandbox, o.getCompletedDuration(), TimeScale.day);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }


    /**
     * Field 145: isLoop returns true, and getReference gives the descendantsOf iterator over every
     * task below.
     */
    public static class DescendentTaskReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public DescendentTaskReferenceField() {
            // Serialization only
        }

        public DescendentTaskReferenceField(Sandbox sandbox) {
            super(FDP_ID, 145, 16, SampleTask.resourceBundle, "DescendentTaskReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return descendantsOf(o);
        }
    }

    /**
     * Field 6, a duration shown in days, with the parent operator.
     */
    public static class DurationField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public DurationField() {
            // Serialization only
        }

        public DurationField(Sandbox sandbox) {
            super(FDP_ID, 6, 1, SampleTask.resourceBundle, "DurationFld", new XMLFieldItem("Duration"), new FieldDurationData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDurationData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDurationData(sandbox, o.getDuration(), TimeScale.day);
        }

        /** a number typed without a unit is read in days, as the duration is shown (not in the unit typed last) */
        @Override
        public void beforePut(FieldSandbox sandbox, FieldDataProvider fdp, FieldFormat format, FieldData data) {
            data.scaleTo(TimeScale.day);
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            // setDuration keeps the start and moves the finish on the calendar; update then marks
            // the project and reschedules it, where most other fields only mark it.
            o.setDuration(((FieldDurationData) data).getDuration());
            o.update();
        }
    }

    /**
     * Field 161, a read-only duration in days from getEncp.
     */
    public static class ENCPField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ENCPField() {
            // Serialization only
        }

        public ENCPField(Sandbox sandbox) {
            super(FDP_ID, 161, 1, SampleTask.resourceBundle, "ENCPFld", new XMLFieldItem("ENCP", false, false), new FieldDurationData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDurationData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDurationData(sandbox, o.getEncp(), TimeScale.day);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 49, integer: the long earned value method is narrowed to int for display.
     * XMLEVMethodField shares the value under id 172.
     */
    public static class EVMethodField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public EVMethodField() {
            // Serialization only
        }

        public EVMethodField(Sandbox sandbox) {
            super(FDP_ID, 49, 1, SampleTask.resourceBundle, "EVMethodFld", new XMLFieldItem("EVMethod", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, (int) o.getEarnedValueMethod());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setEarnedValueMethod(data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 154, a duration in days; an entry sets the finish delay only, without moving the task
     * the way delayFinishTo does.
     */
    public static class FinishDelayField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public FinishDelayField() {
            // Serialization only
        }

        public FinishDelayField(Sandbox sandbox) {
            super(FDP_ID, 154, 1, SampleTask.resourceBundle, "FinishDelayFld", new XMLFieldItem("FinishDelay", false, false), new FieldDurationData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDurationData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDurationData(sandbox, o.getFinishDelay(), TimeScale.day);
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setFinishDelay(((FieldDurationData) data).getDuration());
            o.markModified();
        }
    }

    /**
     * Field 51, a read-only duration in days.
     */
    public static class FreeFloatField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public FreeFloatField() {
            // Serialization only
        }

        public FreeFloatField(Sandbox sandbox) {
            super(FDP_ID, 51, 1, SampleTask.resourceBundle, "FreeFloatFld", new XMLFieldItem("FreeFloat", false, false), new FieldDurationData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDurationData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDurationData(sandbox, o.getFreeFloat(), TimeScale.day);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 1, text: the task ID. setTaskId records undo when the value changes.
     */
    public static class IdField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public IdField() {
            // Serialization only
        }

        public IdField(Sandbox sandbox) {
            super(FDP_ID, 1, 1, SampleTask.resourceBundle, "IdFld", new XMLFieldItem("Id", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, o.getTaskId());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setTaskId(((FieldStringData) data).getStringValue());
            o.markModified();
        }
    }

    /**
     * Field 85, a read-only boolean from isInterLinkSource.
     */
    public static class InterlinkSourceField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public InterlinkSourceField() {
            // Serialization only
        }

        public InterlinkSourceField(Sandbox sandbox) {
            super(FDP_ID, 85, 1, SampleTask.resourceBundle, "InterlinkSourceFld", new XMLFieldItem("InterlinkSource", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isInterLinkSource());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // follows the task's and its project's InterlinkSource right
        }
    }

    /**
     * Field 86, read-only text.
     */
    public static class InterlinkSourceInfoField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public InterlinkSourceInfoField() {
            // Serialization only
        }

        public InterlinkSourceInfoField(Sandbox sandbox) {
            super(FDP_ID, 86, 1, SampleTask.resourceBundle, "InterlinkSourceInfoFld", new XMLFieldItem("InterlinkSourceInfo", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, o.getInterlinkSourceInfo());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 36, a read-only boolean from isParent.
     */
    public static class IsParentField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public IsParentField() {
            // Serialization only
        }

        public IsParentField(Sandbox sandbox) {
            super(FDP_ID, 36, 1, SampleTask.resourceBundle, "IsParentFld", new XMLFieldItem("IsParent", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isParent());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // follows the outline
        }
    }

    /**
     * Field 21, boolean; isTracked and isTrackingTask read the same flag.
     */
    public static class IsTrackingActualsField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public IsTrackingActualsField() {
            // Serialization only
        }

        public IsTrackingActualsField(Sandbox sandbox) {
            super(FDP_ID, 21, 1, SampleTask.resourceBundle, "IsTrackingActualsFld", new XMLFieldItem("IsTrackingActuals", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isTrackingActuals());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setTrackingActuals(((FieldBooleanData) data).booleanValue());
            o.markModified();
        }
    }


    /**
     * Field 47, a read-only integer: the stored issue count.
     */
    public static class IssuesField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public IssuesField() {
            // Serialization only
        }

        public IssuesField(Sandbox sandbox) {
            super(FDP_ID, 47, 1, SampleTask.resourceBundle, "IssuesFld", new XMLFieldItem("Issues", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getIssueCount());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 32: isLoop returns true, and the reference is an iterator over the labor assignments.
     */
    public static class LaborAssignmentReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public LaborAssignmentReferenceField() {
            // Serialization only
        }

        public LaborAssignmentReferenceField(Sandbox sandbox) {
            super(FDP_ID, 32, 16, SampleTask.resourceBundle, "LaborAssignmentReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return o.getLaborAssignmentIterator();
        }
    }

    /**
     * Field 109: the distinct resources of the labor assignments, through resourcesOf.
     */
    public static class LaborResourceReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public LaborResourceReferenceField() {
            // Serialization only
        }

        public LaborResourceReferenceField(Sandbox sandbox) {
            super(FDP_ID, 109, 16, SampleTask.resourceBundle, "LaborResourceReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return resourcesOf(o.getLaborAssignmentIterator());
        }
    }

    /**
     * Field 136, read-only text.
     */
    public static class LastModByField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public LastModByField() {
            // Serialization only
        }

        public LastModByField(Sandbox sandbox) {
            super(FDP_ID, 136, 1, SampleTask.resourceBundle, "LastModByFld", new XMLFieldItem("LastModBy", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, o.getLastModBy());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 137, a read-only date: the project's last modification date, -1 without a project.
     */
    public static class LastModDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public LastModDateField() {
            // Serialization only
        }

        public LastModDateField(Sandbox sandbox) {
            super(FDP_ID, 137, 1, SampleTask.resourceBundle, "LastModDateFld", new XMLFieldItem("LastModDate", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDateData(sandbox, o.getLastModDate());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 56, a read-only date, set through setLateFinish.
     */
    public static class LateFinishField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public LateFinishField() {
            // Serialization only
        }

        public LateFinishField(Sandbox sandbox) {
            super(FDP_ID, 56, 1, SampleTask.resourceBundle, "LateFinishFld", new XMLFieldItem("LateFinish", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDateData(sandbox, o.getLateFinish());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 55, read only: the late start that setLateFinish derives.
     */
    public static class LateStartField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public LateStartField() {
            // Serialization only
        }

        public LateStartField(Sandbox sandbox) {
            super(FDP_ID, 55, 1, SampleTask.resourceBundle, "LateStartFld", new XMLFieldItem("LateStart", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDateData(sandbox, o.getLateStart());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 43, a read-only boolean.
     */
    public static class LevelConflictField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public LevelConflictField() {
            // Serialization only
        }

        public LevelConflictField(Sandbox sandbox) {
            super(FDP_ID, 43, 1, SampleTask.resourceBundle, "LevelConflictFld", new XMLFieldItem("LevelConflict", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isLevelConflict());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 41, integer: the task priority; the long entered is narrowed to int.
     */
    public static class LevelPriorityField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public LevelPriorityField() {
            // Serialization only
        }

        public LevelPriorityField(Sandbox sandbox) {
            super(FDP_ID, 41, 1, SampleTask.resourceBundle, "LevelPriorityFld", new XMLFieldItem("LevelPriority", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getPriority());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setPriority((int) data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 9: the first manager, handled as a user name. lookupUser returns null for a provider
     * that is not a task.
     */
    public static class Manager1Field extends UserNameField {
        public static final long serialVersionUID = 1L;

        public Manager1Field() {
            // Serialization only
        }

        public Manager1Field(Sandbox sandbox) {
            super(sandbox, FDP_ID, 9, 1, SampleTask.resourceBundle, "Manager1Fld", new XMLFieldItem("Manager1", false, false));
        }

        @Override
        public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider fdp) {
            return fdp instanceof Task ? ((Task) fdp).getManager1() : null;
        }

        @Override
        public void setUser(FieldSandbox sandbox, FieldDataProvider fdp, BasicUser user) {
            Task o = (Task) fdp;
            o.setManager1(user);
            o.markModified();
        }

        /**
         * Returns the same user that lookupUser finds.
         */
        @Override
        public Object resolve2(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            return lookupUser(sandbox, fdp);
        }

        @Override
        public boolean isLoop() {
            return false;
        }
    }

    /**
     * Field 10, shaped like Manager1Field, for the second manager.
     */
    public static class Manager2Field extends UserNameField {
        public static final long serialVersionUID = 1L;

        public Manager2Field() {
            // Serialization only
        }

        public Manager2Field(Sandbox sandbox) {
            super(sandbox, FDP_ID, 10, 1, SampleTask.resourceBundle, "Manager2Fld", new XMLFieldItem("Manager2", false, false));
        }

        @Override
        public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider fdp) {
            return fdp instanceof Task ? ((Task) fdp).getManager2() : null;
        }

        @Override
        public void setUser(FieldSandbox sandbox, FieldDataProvider fdp, BasicUser user) {
            Task o = (Task) fdp;
            o.setManager2(user);
            o.markModified();
        }

        @Override
        public Object resolve2(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            return lookupUser(sandbox, fdp);
        }

        @Override
        public boolean isLoop() {
            return false;
        }
    }

    /**
     * Field 11, for the third manager.
     */
    public static class Manager3Field extends UserNameField {
        public static final long serialVersionUID = 1L;

        public Manager3Field() {
            // Serialization only
        }

        public Manager3Field(Sandbox sandbox) {
            super(sandbox, FDP_ID, 11, 1, SampleTask.resourceBundle, "Manager3Fld", new XMLFieldItem("Manager3", false, false));
        }

        @Override
        public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider fdp) {
            return fdp instanceof Task ? ((Task) fdp).getManager3() : null;
        }

        @Override
        public void setUser(FieldSandbox sandbox, FieldDataProvider fdp, BasicUser user) {
            Task o = (Task) fdp;
            o.setManager3(user);
            o.markModified();
        }

        @Override
        public Object resolve2(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            return lookupUser(sandbox, fdp);
        }

        @Override
        public boolean isLoop() {
            return false;
        }
    }

    /**
     * Field 33, a writable date, stored in mustStartOn only.
     */
    public static class MustStartOnField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public MustStartOnField() {
            // Serialization only
        }

        public MustStartOnField(Sandbox sandbox) {
            super(FDP_ID, 33, 1, SampleTask.resourceBundle, "MustStartOnFld", new XMLFieldItem("MustStartOn", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDateData(sandbox, o.getMustStartOn());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setMustStartOn(data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 139: isLoop returns true; the reference is the same labor assignment iterator as
     * LaborAssignmentReferenceField gives.
     */
    public static class MyAssignmentReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public MyAssignmentReferenceField() {
            // Serialization only
        }

        public MyAssignmentReferenceField(Sandbox sandbox) {
            super(FDP_ID, 139, 16, SampleTask.resourceBundle, "MyAssignmentReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return o.getLaborAssignmentIterator();
        }
    }

    /**
     * Field 138: isLoop returns false, and the reference is the task itself.
     */
    public static class MyTaskReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public MyTaskReferenceField() {
            // Serialization only
        }

        public MyTaskReferenceField(Sandbox sandbox) {
            super(FDP_ID, 138, 16, SampleTask.resourceBundle, "MyTaskReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return o;
        }
    }

    /**
     * Field 45: also the task itself, with isLoop false.
     */
    public static class MyWorkTaskReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public MyWorkTaskReferenceField() {
            // Serialization only
        }

        public MyWorkTaskReferenceField(Sandbox sandbox) {
            super(FDP_ID, 45, 16, SampleTask.resourceBundle, "MyWorkTaskReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return o;
        }
    }

    /**
     * Field 4, text with the Name XML item: reads getName and writes setName, both on the notes
     * field.
     */
    public static class NameField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public NameField() {
            // Serialization only
        }

        public NameField(Sandbox sandbox) {
            super(FDP_ID, 4, 1, SampleTask.resourceBundle, "NameFld", new XMLFieldItem("Name"), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, o.getName());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setName(((FieldStringData) data).getStringValue());
            o.markModified();
        }
    }


    /**
     * Field 114, integer: the saved network X (networkNodeFirst); an entry does not move a network
     * node that already exists.
     */
    public static class NetworkXField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public NetworkXField() {
            // Serialization only
        }

        public NetworkXField(Sandbox sandbox) {
            super(FDP_ID, 114, 1, SampleTask.resourceBundle, "NetworkXFld", new XMLFieldItem("NetworkX", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getNetworkNodeFirst());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setNetworkNodeFirst((int) data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 115: networkNodeSecond, under the same rule.
     */
    public static class NetworkYField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public NetworkYField() {
            // Serialization only
        }

        public NetworkYField(Sandbox sandbox) {
            super(FDP_ID, 115, 1, SampleTask.resourceBundle, "NetworkYFld", new XMLFieldItem("NetworkY", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getNetworkNodeSecond());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setNetworkNodeSecond((int) data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 54: isLoop returns true, over the cost item assignments.
     */
    public static class NonLaborAssignmentReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public NonLaborAssignmentReferenceField() {
            // Serialization only
        }

        public NonLaborAssignmentReferenceField(Sandbox sandbox) {
            super(FDP_ID, 54, 16, SampleTask.resourceBundle, "NonLaborAssignmentReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return o.getNonLaborAssignmentIterator();
        }
    }

    /**
     * Field 110: the distinct resources of the cost item assignments.
     */
    public static class NonLaborResourceReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public NonLaborResourceReferenceField() {
            // Serialization only
        }

        public NonLaborResourceReferenceField(Sandbox sandbox) {
            super(FDP_ID, 110, 16, SampleTask.resourceBundle, "NonLaborResourceReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return resourcesOf(o.getNonLaborAssignmentIterator());
        }
    }

    /**
     * Field 5, text: reads and writes the description field; setDescription records undo when the
     * value changes.
     */
    public static class NotesField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public NotesField() {
            // Serialization only
        }

        public NotesField(Sandbox sandbox) {
            super(FDP_ID, 5, 1, SampleTask.resourceBundle, "NotesFld", new XMLFieldItem("Notes", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, o.getDescription());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setDescription(((FieldStringData) data).getStringValue());
            o.markModified();
        }
    }

    /**
     * Field 0, integer: the task number. XMLIDField shows the same number under id 167.
     */
    public static class NumField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public NumField() {
            // Serialization only
        }

        public NumField(Sandbox sandbox) {
            super(FDP_ID, 0, 1, SampleTask.resourceBundle, "NumFld", new XMLFieldItem("Num", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getNumber());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setNumber((int) data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 156, a read-only boolean from isOnCriticalChain.
     */
    public static class OnCriticalChainField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public OnCriticalChainField() {
            // Serialization only
        }

        public OnCriticalChainField(Sandbox sandbox) {
            super(FDP_ID, 156, 1, SampleTask.resourceBundle, "OnCriticalChainFld", new XMLFieldItem("OnCriticalChain", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isOnCriticalChain());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 34, a read-only boolean from isCritical.
     */
    public static class OnCriticalPathField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public OnCriticalPathField() {
            // Serialization only
        }

        public OnCriticalPathField(Sandbox sandbox) {
            super(FDP_ID, 34, 1, SampleTask.resourceBundle, "OnCriticalPathFld", new XMLFieldItem("OnCriticalPath", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isCritical());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 163, a writable duration in days.
     */
    public static class OriginalChainLengthField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public OriginalChainLengthField() {
            // Serialization only
        }

        public OriginalChainLengthField(Sandbox sandbox) {
            super(FDP_ID, 163, 1, SampleTask.resourceBundle, "OriginalChainLengthFld", new XMLFieldItem("OriginalChainLength", false, false), new FieldDurationData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDurationData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDurationData(sandbox, o.getOriginalChainLength(), TimeScale.day);
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setOriginalChainLength(((FieldDurationData) data).getDuration());
            o.markModified();
        }
    }

    /**
     * Field 22, integer with the OutlineLevel XML item; shown one above getOutlineLevel.
     */
    public static class OutlineLevelField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public OutlineLevelField() {
            // Serialization only
        }

        public OutlineLevelField(Sandbox sandbox) {
            super(FDP_ID, 22, 1, SampleTask.resourceBundle, "OutlineLevelFld", new XMLFieldItem("OutlineLevel"), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            // the column and the file count from 1 at the top (ImportXML drops a task below 1)
            return new FieldIntegerData(sandbox, o.getOutlineLevel() + 1);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // follows the outline
        }

        /** a file's level (from 1 at the top) places the task under the task above it, as Project.setLevel does */
        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            long level = data.getLongValue();
            // Levels below 1 are refused before the project is touched.
            if (level < 1) {
                throw new FieldPutDataException();
            }
            try {
                // Project.setLevel gets the zero-based level, and its undo failure becomes a put
                // error with the same message. Example: a file level of 3 asks for level 2.
                o.getProject().setLevel(o, (int) level - 1);
            } catch (com.selsaza.psnext.util.UndoOperationException e) {
                throw new FieldPutDataException(e.getMessage());
            }
            o.markModified();
        }
    }


    /**
     * Field 116, integer: the saved outline view X; a node that already exists is not moved by the
     * write.
     */
    public static class OutlineXField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public OutlineXField() {
            // Serialization only
        }

        public OutlineXField(Sandbox sandbox) {
            super(FDP_ID, 116, 1, SampleTask.resourceBundle, "OutlineXFld", new XMLFieldItem("OutlineX", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getOutlineX());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setOutlineX((int) data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 117, the same rule for Y.
     */
    public static class OutlineYField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public OutlineYField() {
            // Serialization only
        }

        public OutlineYField(Sandbox sandbox) {
            super(FDP_ID, 117, 1, SampleTask.resourceBundle, "OutlineYFld", new XMLFieldItem("OutlineY", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getOutlineY());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setOutlineY((int) data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 151: isLoop returns true, over the ancestors, nearest first.
     */
    public static class ParentListReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public ParentListReferenceField() {
            // Serialization only
        }

        public ParentListReferenceField(Sandbox sandbox) {
            super(FDP_ID, 151, 16, SampleTask.resourceBundle, "ParentListReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return ancestorsOf(o);
        }
    }

    /**
     * Field 40: isLoop returns false; the reference is the parent task, null at the top level.
     */
    public static class ParentReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public ParentReferenceField() {
            // Serialization only
        }

        public ParentReferenceField(Sandbox sandbox) {
            super(FDP_ID, 40, 16, SampleTask.resourceBundle, "ParentReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return o.getParentTask();
        }
    }

    /**
     * Field 19, integer with the parent operator; the long percent is narrowed for display.
     */
    public static class PercentCompleteField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public PercentCompleteField() {
            // Serialization only
        }

        public PercentCompleteField(Sandbox sandbox) {
            super(FDP_ID, 19, 1, SampleTask.resourceBundle, "PercentCompleteFld", new XMLFieldItem("PercentComplete"), new FieldIntegerData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, (int) o.getPercentDone());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            // No range check on entry, and no undo is recorded.
            o.setPercentDone(data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 153: the distinct resources of the cost item assignments, as
     * NonLaborResourceReferenceField gives.
     */
    public static class PerformingCostItemReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public PerformingCostItemReferenceField() {
            // Serialization only
        }

        public PerformingCostItemReferenceField(Sandbox sandbox) {
            super(FDP_ID, 153, 16, SampleTask.resourceBundle, "PerformingCostItemReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return resourcesOf(o.getNonLaborAssignmentIterator());
        }
    }

    /**
     * Field 147: the performing organizations in force, the task's own or inherited, or null when
     * there are none.
     */
    public static class PerformingOrgReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public PerformingOrgReferenceField() {
            // Serialization only
        }

        public PerformingOrgReferenceField(Sandbox sandbox) {
            super(FDP_ID, 147, 16, SampleTask.resourceBundle, "PerformingOrgReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return o.getPerformingOrgs() == null ? null : o.getPerformingOrgs().extIterator();
        }
    }

    /**
     * Field 46, read-only text of the performing organizations in force; empty when there are
     * none.
     */
    public static class PerformingOrgsField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public PerformingOrgsField() {
            // Serialization only
        }

        public PerformingOrgsField(Sandbox sandbox) {
            super(FDP_ID, 46, 1, SampleTask.resourceBundle, "PerformingOrgsFld", new XMLFieldItem("PerformingOrgs", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, o.getPerformingOrgs() == null ? "" : o.getPerformingOrgs().toString());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 152: the distinct resources of the labor assignments.
     */
    public static class PerformingResReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public PerformingResReferenceField() {
            // Serialization only
        }

        public PerformingResReferenceField(Sandbox sandbox) {
            super(FDP_ID, 152, 16, SampleTask.resourceBundle, "PerformingResReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return resourcesOf(o.getLaborAssignmentIterator());
        }
    }

    /**
     * Field 50, a writable number with the parent operator.
     */
    public static class PhysicalPercentCompleteField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public PhysicalPercentCompleteField() {
            // Serialization only
        }

        public PhysicalPercentCompleteField(Sandbox sandbox) {
            super(FDP_ID, 50, 1, SampleTask.resourceBundle, "PhysicalPercentCompleteFld", new XMLFieldItem("PhysicalPercentComplete", false, false), new FieldDoubleData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDoubleData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDoubleData(sandbox, o.getPhysicalPercentComplete());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setPhysicalPercentComplete(data.getDoubleValue());
            o.markModified();
        }
    }

    /**
     * Field 155, a writable date; getUndelayedStart uses the value as a floor.
     */
    public static class PinDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public PinDateField() {
            // Serialization only
        }

        public PinDateField(Sandbox sandbox) {
            super(FDP_ID, 155, 1, SampleTask.resourceBundle, "PinDateFld", new XMLFieldItem("PinDate", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDateData(sandbox, o.getPinDate());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setPinDate(data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 144: every task reached through predecessor links, through chainOf.
     */
    public static class PredecessorChainReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public PredecessorChainReferenceField() {
            // Serialization only
        }

        public PredecessorChainReferenceField(Sandbox sandbox) {
            super(FDP_ID, 144, 16, SampleTask.resourceBundle, "PredecessorChainReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return chainOf(o, true);
        }
    }

    /**
     * Field 12, text of the predecessor numbers, such as "3,7".
     */
    public static class PredecessorNumsField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public PredecessorNumsField() {
            // Serialization only
        }

        public PredecessorNumsField(Sandbox sandbox) {
            super(FDP_ID, 12, 1, SampleTask.resourceBundle, "PredecessorNumsFld", new XMLFieldItem("PredecessorNums", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, linkNums(o, true));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // edited through the links
        }

        /** An import (ReadMPX) gives the task's links as the numbers of the linked tasks. */
        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            // Each number becomes a link through putLinkNums; links that already exist are passed
            // over and kept.
            putLinkNums((Task) fdp, ((FieldStringData) data).getStringValue(), true);
        }
    }

    /**
     * Field 38: the direct predecessor tasks.
     */
    public static class PredecessorReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public PredecessorReferenceField() {
            // Serialization only
        }

        public PredecessorReferenceField(Sandbox sandbox) {
            super(FDP_ID, 38, 16, SampleTask.resourceBundle, "PredecessorReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return linkedTasks(o, true);
        }
    }

    /**
     * Field 35: isLoop returns false, and the reference is the task's project.
     */
    public static class ProjectReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public ProjectReferenceField() {
            // Serialization only
        }

        public ProjectReferenceField(Sandbox sandbox) {
            super(FDP_ID, 35, 16, SampleTask.resourceBundle, "ProjectReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return o.getProject();
        }

        @Override
        public ExtIterator getReferenceCandidates(FieldSandbox sandbox) {
            // The candidates are the sandbox's projects, or none when the field sandbox is not a
            // Sandbox.
            return sandbox instanceof Sandbox ? ((Sandbox) sandbox).getProjects() : null;
        }
    }

    /**
     * Field 8, a duration in days: shows getRemainingDuration, and entries go to
     * setRemainingDuration.
     */
    public static class RemainingDurationField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public RemainingDurationField() {
            // Serialization only
        }

        public RemainingDurationField(Sandbox sandbox) {
            super(FDP_ID, 8, 1, SampleTask.resourceBundle, "RemainingDurationFld", new XMLFieldItem("RemainingDuration", false, false), new FieldDurationData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDurationData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDurationData(sandbox, o.getRemainingDuration(), TimeScale.day);
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setRemainingDuration(((FieldDurationData) data).getDuration());
            o.markModified();
        }
    }

    /**
     * Field 164: isLoop returns true, over the labor assignments.
     */
    public static class ReportSpecificLaborAssignmentReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public ReportSpecificLaborAssignmentReferenceField() {
            // Serialization only
        }

        public ReportSpecificLaborAssignmentReferenceField(Sandbox sandbox) {
            super(FDP_ID, 164, 16, SampleTask.resourceBundle, "ReportSpecificLaborAssignmentReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return o.getLaborAssignmentIterator();
        }
    }

    /**
     * Field 165: isLoop returns true, over the cost item assignments.
     */
    public static class ReportSpecificNonLaborAssignmentReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public ReportSpecificNonLaborAssignmentReferenceField() {
            // Serialization only
        }

        public ReportSpecificNonLaborAssignmentReferenceField(Sandbox sandbox) {
            super(FDP_ID, 165, 16, SampleTask.resourceBundle, "ReportSpecificNonLaborAssignmentReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return o.getNonLaborAssignmentIterator();
        }
    }

    /**
     * Field 30, a writable date; hasDeadline and getMustFinishOn read the stored value.
     */
    public static class RequiredDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public RequiredDateField() {
            // Serialization only
        }

        public RequiredDateField(Sandbox sandbox) {
            super(FDP_ID, 30, 1, SampleTask.resourceBundle, "RequiredDateFld", new XMLFieldItem("RequiredDate", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDateData(sandbox, o.getRequiredDate());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setRequiredDate(data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 15, read-only text of resource names joined by commas, one entry per assignment with a
     * resource.
     */
    public static class ResourceNamesField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ResourceNamesField() {
            // Serialization only
        }

        public ResourceNamesField(Sandbox sandbox) {
            super(FDP_ID, 15, 1, SampleTask.resourceBundle, "ResourceNamesFld", new XMLFieldItem("ResourceNames", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, resourceText(o, true));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // edited through the assignments
        }
    }

    /**
     * Field 14: the same list with internal ids in place of names.
     */
    public static class ResourceNumsField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ResourceNumsField() {
            // Serialization only
        }

        public ResourceNumsField(Sandbox sandbox) {
            super(FDP_ID, 14, 1, SampleTask.resourceBundle, "ResourceNumsFld", new XMLFieldItem("ResourceNums", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, resourceText(o, false));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // edited through the assignments
        }
    }


    /**
     * Field 157, a writable duration in days.
     */
    public static class SafeDurationField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public SafeDurationField() {
            // Serialization only
        }

        public SafeDurationField(Sandbox sandbox) {
            super(FDP_ID, 157, 1, SampleTask.resourceBundle, "SafeDurationFld", new XMLFieldItem("SafeDuration", false, false), new FieldDurationData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDurationData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDurationData(sandbox, o.getSafeDuration(), TimeScale.day);
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setSafeDuration(((FieldDurationData) data).getDuration());
            o.markModified();
        }
    }

    /**
     * Field 28, integer; XMLScheduleTypeField (id 182) reads and writes the same value.
     */
    public static class ScheduleTypeField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ScheduleTypeField() {
            // Serialization only
        }

        public ScheduleTypeField(Sandbox sandbox) {
            super(FDP_ID, 28, 1, SampleTask.resourceBundle, "ScheduleTypeFld", new XMLFieldItem("ScheduleType", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getScheduleType());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setScheduleType((int) data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 17, a date with the max operator; the entry writes the finish alone, so the start
     * stays and the length changes.
     */
    public static class ScheduledFinishField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ScheduledFinishField() {
            // Serialization only
        }

        public ScheduledFinishField(Sandbox sandbox) {
            super(FDP_ID, 17, 1, SampleTask.resourceBundle, "ScheduledFinishFld", new XMLFieldItem("ScheduledFinish", false, false), new FieldDateData(sandbox), FieldDataOperator.getMaxOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDateData(sandbox, o.getFinish());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setFinish(data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 16, a date with the min operator; the entry writes the start alone, so the finish
     * stays and the length changes.
     */
    public static class ScheduledStartField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ScheduledStartField() {
            // Serialization only
        }

        public ScheduledStartField(Sandbox sandbox) {
            super(FDP_ID, 16, 1, SampleTask.resourceBundle, "ScheduledStartFld", new XMLFieldItem("ScheduledStart", false, false), new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDateData(sandbox, o.getStart());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setStart(data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 112, a boolean display setting.
     */
    public static class ShowChildLabelsField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ShowChildLabelsField() {
            // Serialization only
        }

        public ShowChildLabelsField(Sandbox sandbox) {
            super(FDP_ID, 112, 1, SampleTask.resourceBundle, "ShowChildLabelsFld", new XMLFieldItem("ShowChildLabels", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isShowChildLabels());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setShowChildLabels(((FieldBooleanData) data).booleanValue());
            o.markModified();
        }
    }

    /**
     * Field 127, a boolean display setting.
     */
    public static class ShowChildSymbolsField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ShowChildSymbolsField() {
            // Serialization only
        }

        public ShowChildSymbolsField(Sandbox sandbox) {
            super(FDP_ID, 127, 1, SampleTask.resourceBundle, "ShowChildSymbolsFld", new XMLFieldItem("ShowChildSymbols", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isShowChildSymbols());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setShowChildSymbols(((FieldBooleanData) data).booleanValue());
            o.markModified();
        }
    }

    /**
     * Field 113, a boolean display setting.
     */
    public static class ShowLabelOnParentField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ShowLabelOnParentField() {
            // Serialization only
        }

        public ShowLabelOnParentField(Sandbox sandbox) {
            super(FDP_ID, 113, 1, SampleTask.resourceBundle, "ShowLabelOnParentFld", new XMLFieldItem("ShowLabelOnParent", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isShowLabelOnParent());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setShowLabelOnParent(((FieldBooleanData) data).booleanValue());
            o.markModified();
        }
    }

    /**
     * Field 130, boolean; an entry writes without undo, while setDualParent writes the same flag
     * with undo.
     */
    public static class ShowNonSummarizedField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ShowNonSummarizedField() {
            // Serialization only
        }

        public ShowNonSummarizedField(Sandbox sandbox) {
            super(FDP_ID, 130, 1, SampleTask.resourceBundle, "ShowNonSummarizedFld", new XMLFieldItem("ShowNonSummarized", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isShowNonSummarized());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setShowNonSummarized(((FieldBooleanData) data).booleanValue());
            o.markModified();
        }
    }

    /**
     * Field 128, a boolean display setting.
     */
    public static class ShowSymbolsOnParentField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ShowSymbolsOnParentField() {
            // Serialization only
        }

        public ShowSymbolsOnParentField(Sandbox sandbox) {
            super(FDP_ID, 128, 1, SampleTask.resourceBundle, "ShowSymbolsOnParentFld", new XMLFieldItem("ShowSymbolsOnParent", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isShowSymbolsOnParent());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setShowSymbolsOnParent(((FieldBooleanData) data).booleanValue());
            o.markModified();
        }
    }

    /**
     * The issue count column of one issue type (one per type, kept in step with the types by
     * collaboration.IssueType.syncSpecialIssueFields): counts the task's issues of that type.
     */
    public static class SpecialIssuesField extends com.selsaza.psnext.framework.IssuesField {
        public static final long serialVersionUID = 1L;

        /** the issue type's id; -1 for a field still keyed by the type name */
        public long typeId = -1L;
        /** the issue type name of a field keyed by name */
        public String typeName;
        /** the id of the field this one was loaded for (-1: none) */
        public long linkedId = -1L;

        public SpecialIssuesField() {
            // Serialization only
        }

        public SpecialIssuesField(String issueName, long typeId, int fieldId, Sandbox sandbox) {
            // The caller supplies the field id, so each issue type can have its own; setIssueName
            // then replaces the shown name with the issue type's name.
            super(FDP_ID, fieldId, sandbox, SampleTask.resourceBundle, "SpecialIssuesFld");
            this.typeId = typeId;
            this.typeName = issueName;
            setIssueName(issueName);
        }

        /** shows the field under the issue type's name */
        public void setIssueName(String issueName) {
            typeName = issueName;
            setName(issueName);
        }

        /**
         * Compares the issue's type id with typeId.
         */
        private boolean isOfType(IssueObject issue) {
            return issue.getIssueTypeId() == typeId;
        }

        @Override
        public FieldData fetchData(FieldSandbox fieldSandbox, FieldDataProvider provider, Slot requestedSlots) {
            // Issues come from the sandbox's issue cache for this provider, so the field sandbox
            // must be a Sandbox.
            ExtIterator issues = ((Sandbox) fieldSandbox).getIssueCache().iteratorFor(provider);
            int open = 0, closed = 0, overdue = 0;
            if (issues != null) {
                // The time is read once, so every issue is compared with the same moment.
                long now = System.currentTimeMillis();
                issues.reset();
                while (issues.hasNext()) {
                    IssueObject issue = (IssueObject) issues.next();
                    // Issues of other types, and those whose id isValidIssueId rejects, are
                    // skipped.
                    if (!isOfType(issue) || !isValidIssueId(issue.getInternalId()))
                        continue;
                    // as the issues column: a project counts only the issues linked to no task
                    if (provider instanceof Project && issue.loadTask((Sandbox) fieldSandbox) != null)
                        continue;
                    // Status 0 counts as open, or as overdue once the due date has passed; status
                    // 1 counts as closed; other statuses are not counted.
                    if (issue.getStatus() == 0) {
                        if (now > issue.getDueDate().getTime())
                            overdue++;
                        else
                            open++;
                    } else if (issue.getStatus() == 1)
                        closed++;
                }
            }
            // Only non-zero counts appear, joined by ", " in the order open, closed, overdue, each
            // after its label from messages. Example: 2 open and 1 overdue give the open label
            // with 2, then ", ", then the overdue label with 1. With no counted issues the text is
            // empty.
            StringBuilder text = new StringBuilder();
            if (open > 0)
                text.append(messages.getString("Open_")).append(open);
            if (closed > 0)
                text.append(text.length() > 0 ? ", " : "").append(messages.getString("Closed_")).append(closed);
            if (overdue > 0)
                text.append(text.length() > 0 ? ", " : "").append(messages.getString("Overdue_")).append(overdue);
            return new FieldStringData(fieldSandbox, text.toString());
        }

        @Override
        public void refreshIssues(CollaborationComponent comp, FieldDataProvider provider) {
            // shows the first issue of this type of the provider in the collaboration tab
            Sandbox sb = (Sandbox) Util.getSandbox();
            // Uses the sandbox from Util rather than one passed in; nothing happens when the cache
            // has no issues for the provider.
            ExtIterator issues = sb.getIssueCache().iteratorFor(provider);
            if (issues == null)
                return;
            issues.reset();
            while (issues.hasNext()) {
                IssueObject issue = (IssueObject) issues.next();
                if (!isOfType(issue) || !isValidIssueId(issue.getInternalId()))
                    continue;
                CollaborationDataCache cache = CollaborationComponent.getDataCache();
                // Issues without a forum thread are passed over; the loop stops at the first issue
                // whose thread is found and activated.
                ForumThreadSearchResult result = cache.getSearchHandler().findThreadSearchResult(issue.getInternalId());
                if (result != null) {
                    cache.getSearchHandler().activateThread(result);
                    return;
                }
            }
        }
    }

    /**
     * Field 20, a duration in days; an entry sets the delay only, without moving the task
     * (applyStartDelay and delayStartTo move it).
     */
    public static class StartDelayField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public StartDelayField() {
            // Serialization only
        }

        public StartDelayField(Sandbox sandbox) {
            super(FDP_ID, 20, 1, SampleTask.resourceBundle, "StartDelayFld", new XMLFieldItem("StartDelay", false, false), new FieldDurationData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDurationData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDurationData(sandbox, o.getStartDelay(), TimeScale.day);
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setStartDelay(((FieldDurationData) data).getDuration());
            o.markModified();
        }
    }

    /**
     * Field 27, a writable date; -1 when unset.
     */
    public static class StartNoEarlierThanField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public StartNoEarlierThanField() {
            // Serialization only
        }

        public StartNoEarlierThanField(Sandbox sandbox) {
            super(FDP_ID, 27, 1, SampleTask.resourceBundle, "StartNoEarlierThanFld", new XMLFieldItem("StartNoEarlierThan", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDateData(sandbox, o.getStartNoEarlierThan());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setStartNoEarlierThan(data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 108: isLoop returns true, over the task steps.
     */
    public static class StepReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public StepReferenceField() {
            // Serialization only
        }

        public StepReferenceField(Sandbox sandbox) {
            super(FDP_ID, 108, 16, SampleTask.resourceBundle, "StepReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return o.getStepIterator();
        }
    }

    /**
     * Field 140: every task reached through successor links.
     */
    public static class SuccessorChainReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public SuccessorChainReferenceField() {
            // Serialization only
        }

        public SuccessorChainReferenceField(Sandbox sandbox) {
            super(FDP_ID, 140, 16, SampleTask.resourceBundle, "SuccessorChainReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return chainOf(o, false);
        }
    }

    /**
     * Field 13, the successor numbers as text.
     */
    public static class SuccessorNumsField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public SuccessorNumsField() {
            // Serialization only
        }

        public SuccessorNumsField(Sandbox sandbox) {
            super(FDP_ID, 13, 1, SampleTask.resourceBundle, "SuccessorNumsFld", new XMLFieldItem("SuccessorNums", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, linkNums(o, false));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // edited through the links
        }

        /** An import (ReadMPX) gives the task's links as the numbers of the linked tasks. */
        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            // The numbers become links with this task as the predecessor.
            putLinkNums((Task) fdp, ((FieldStringData) data).getStringValue(), false);
        }
    }

    /**
     * Field 39: the direct successor tasks.
     */
    public static class SuccessorReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public SuccessorReferenceField() {
            // Serialization only
        }

        public SuccessorReferenceField(Sandbox sandbox) {
            super(FDP_ID, 39, 16, SampleTask.resourceBundle, "SuccessorReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return linkedTasks(o, false);
        }
    }

    /**
     * Field 111, integer: the summarize colour index.
     */
    public static class SummarizeColorField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public SummarizeColorField() {
            // Serialization only
        }

        public SummarizeColorField(Sandbox sandbox) {
            super(FDP_ID, 111, 1, SampleTask.resourceBundle, "SummarizeColorFld", new XMLFieldItem("SummarizeColor", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getSummarizeColor());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setSummarizeColor((int) data.getLongValue());
            o.markModified();
        }
    }


    /**
     * Field 44: isLoop returns false, and the reference is the task itself.
     */
    public static class TaskReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public TaskReferenceField() {
            // Serialization only
        }

        public TaskReferenceField(Sandbox sandbox) {
            super(FDP_ID, 44, 16, SampleTask.resourceBundle, "TaskReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return o;
        }
    }

    /**
     * Field 37: isLoop returns true, over the labor assignments.
     */
    public static class TimesheetReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public TimesheetReferenceField() {
            // Serialization only
        }

        public TimesheetReferenceField(Sandbox sandbox) {
            super(FDP_ID, 37, 16, SampleTask.resourceBundle, "TimesheetReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return o.getLaborAssignmentIterator();
        }
    }

    /**
     * Field 53, a read-only duration in days from getTotalFloat.
     */
    public static class TotalFloatField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public TotalFloatField() {
            // Serialization only
        }

        public TotalFloatField(Sandbox sandbox) {
            super(FDP_ID, 53, 1, SampleTask.resourceBundle, "TotalFloatFld", new XMLFieldItem("TotalFloat", false, false), new FieldDurationData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDurationData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDurationData(sandbox, o.getTotalFloat(), TimeScale.day);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 31, effort in hours with the sum operator; read only.
     */
    public static class TotalRequiredLaborField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public TotalRequiredLaborField() {
            // Serialization only
        }

        public TotalRequiredLaborField(Sandbox sandbox) {
            super(FDP_ID, 31, 1, SampleTask.resourceBundle, "TotalRequiredLaborFld", new XMLFieldItem("TotalRequiredLabor", false, false), new FieldEffortData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldEffortData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldEffortData(sandbox, o.getTotalRequiredLabor(), TimeScale.hour);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 2, text; processColumns keeps the same value in the WBS column.
     */
    public static class WBSField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public WBSField() {
            // Serialization only
        }

        public WBSField(Sandbox sandbox) {
            super(FDP_ID, 2, 1, SampleTask.resourceBundle, "WBSFld", new XMLFieldItem("WBS", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, o.getWbsCode());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setWbsCode(((FieldStringData) data).getStringValue());
            o.markModified();
        }
    }

    /** A task field's text led by the task's work package id when the task belongs to a work package ("WP-1: Design"). */
    public static class WPIdAndField extends DefaultField {
        public static final long serialVersionUID = 1L;
        /**
         * The field whose text gets the prefix; its id is reused as this field's id.
         */
        private Field baseField;

        public WPIdAndField() {
            // Serialization only
        }

        public WPIdAndField(Sandbox sandbox, Field baseField) {
            // Takes the base field's id, so this field and its base share one field id.
            super(FDP_ID, baseField.getFieldId(), 1, SampleTask.resourceBundle, "WPIdAndFld", new FieldStringData(sandbox), FieldDataOperator.none());
            this.baseField = baseField;
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            // Reads the base field through fetchData; a null result becomes empty text before the
            // prefix is added.
            FieldData value = baseField.fetchData(sandbox, fdp, slot);
            String text = value == null ? "" : value.toString();
            if (fdp instanceof Task) {
                String wpId = ((Task) fdp).getWorkPackageId();
                // Only the task's own work package id is used, so a task inside a work package
                // without an id of its own shows no prefix.
                if (wpId != null && wpId.length() > 0) {
                    text = wpId + ": " + text;
                }
            }
            return new FieldStringData(sandbox, text);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // display only
        }
    }

    /** The access list (permissions) of a work package task. */
    public static class WPPermissionsEditor extends AccessControlManager.PermissionsEditor {
        public static final long serialVersionUID = 1L;

        public WPPermissionsEditor() {
            // Serialization only
        }

        public WPPermissionsEditor(Sandbox sandbox) {
            // All behaviour comes from PermissionsEditor; this class only supplies the task
            // provider id, field id 148 and the resource key.
            super(sandbox, FDP_ID, 148, SampleTask.resourceBundle, "PermissionsName");
        }
    }



    /**
     * Field 3, text; a non-empty entry makes the task a work package, and the setter records undo
     * when the value changes.
     */
    public static class WorkPackageIdField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public WorkPackageIdField() {
            // Serialization only
        }

        public WorkPackageIdField(Sandbox sandbox) {
            super(FDP_ID, 3, 1, SampleTask.resourceBundle, "WorkPackageIdFld", new XMLFieldItem("WorkPackageId", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, o.getWorkPackageId());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setWorkPackageId(((FieldStringData) data).getStringValue());
            o.markModified();
        }
    }

    /**
     * Field 52: the calendar in force, the task's own or its project's.
     */
    public static class WorkScheduleField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public WorkScheduleField() {
            // Serialization only
        }

        public WorkScheduleField(Sandbox sandbox) {
            super(FDP_ID, 52, 1, SampleTask.resourceBundle, "WorkScheduleFld", new XMLFieldItem("WorkSchedule", false, false), new FieldWorkScheduleData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldWorkScheduleData(sandbox);
            }
            return new FieldWorkScheduleData(sandbox, ((Task) fdp).getWorkSchedule());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // chosen in the task dialog
        }

        /**
         * Gives the task (the provider) its own work schedule, as the task dialog does; null
         * returns it to its project's schedule (see getCalendar()).
         */
        public void putWorkSchedule(FieldDataProvider fdp, WorkSchedule schedule) {
            // Writes the calendar field directly, with no undo and no markModified.
            if (fdp instanceof Task) {
                ((Task) fdp).calendar = schedule;
            }
        }
    }

    /**
     * Field 48: isLoop returns false; the reference is the enclosing work package, which may be
     * the task itself, or null.
     */
    public static class WorkpackageReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public WorkpackageReferenceField() {
            // Serialization only
        }

        public WorkpackageReferenceField(Sandbox sandbox) {
            super(FDP_ID, 48, 16, SampleTask.resourceBundle, "WorkpackageReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Task)) {
                return null;
            }
            Task o = (Task) fdp;
            return o.getWorkPackage();
        }
    }

    /**
     * Field 183: the same read-only text as AssociatedBuffersField.
     */
    public static class XMLAssociatedBuffersField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLAssociatedBuffersField() {
            // Serialization only
        }

        public XMLAssociatedBuffersField(Sandbox sandbox) {
            super(FDP_ID, 183, 1, SampleTask.resourceBundle, "XMLAssociatedBuffersFld", new XMLFieldItem("AssociatedBuffers", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, o.getAssociatedBuffers());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 185, with the BufferCalculationMethod XML item, over bufferCalcMethod.
     */
    public static class XMLBufferCalculationMethodField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLBufferCalculationMethodField() {
            // Serialization only
        }

        public XMLBufferCalculationMethodField(Sandbox sandbox) {
            super(FDP_ID, 185, 1, SampleTask.resourceBundle, "XMLBufferCalculationMethodFld", new XMLFieldItem("BufferCalculationMethod", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getBufferCalcMethod());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setBufferCalcMethod((int) data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 171, read-only text of the work schedule's toString; empty when there is none.
     */
    public static class XMLCalendarUIDField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLCalendarUIDField() {
            // Serialization only
        }

        public XMLCalendarUIDField(Sandbox sandbox) {
            super(FDP_ID, 171, 1, SampleTask.resourceBundle, "XMLCalendarUIDFld", new XMLFieldItem("CalendarUID", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, o.getWorkSchedule() == null ? "" : o.getWorkSchedule().toString());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 174: the completed date as stored, 0 included, whereas CompletedDateField shows 0 as
     * -1.
     */
    public static class XMLCompletedDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLCompletedDateField() {
            // Serialization only
        }

        public XMLCompletedDateField(Sandbox sandbox) {
            super(FDP_ID, 174, 1, SampleTask.resourceBundle, "XMLCompletedDateFld", new XMLFieldItem("CompletedDate", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDateData(sandbox, o.getCompletedDate());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setCompletedDate(data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 175, integer: the duration format, writable.
     */
    public static class XMLDurFormatField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLDurFormatField() {
            // Serialization only
        }

        public XMLDurFormatField(Sandbox sandbox) {
            super(FDP_ID, 175, 1, SampleTask.resourceBundle, "XMLDurFormatFld", new XMLFieldItem("DurFormat", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getDurationFormat());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setDurationFormat((int) data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 172: the earned value method, with the EVMethod XML item.
     */
    public static class XMLEVMethodField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLEVMethodField() {
            // Serialization only
        }

        public XMLEVMethodField(Sandbox sandbox) {
            super(FDP_ID, 172, 1, SampleTask.resourceBundle, "XMLEVMethodFld", new XMLFieldItem("EVMethod", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, (int) o.getEarnedValueMethod());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setEarnedValueMethod(data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 167: the task number, with the ID XML item.
     */
    public static class XMLIDField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLIDField() {
            // Serialization only
        }

        public XMLIDField(Sandbox sandbox) {
            super(FDP_ID, 167, 1, SampleTask.resourceBundle, "XMLIDFld", new XMLFieldItem("ID", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getNumber());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setNumber((int) data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 181: the same flag as IsTrackingActualsField.
     */
    public static class XMLIsTrackingActualsField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLIsTrackingActualsField() {
            // Serialization only
        }

        public XMLIsTrackingActualsField(Sandbox sandbox) {
            super(FDP_ID, 181, 1, SampleTask.resourceBundle, "XMLIsTrackingActualsFld", new XMLFieldItem("IsTrackingActuals", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isTrackingActuals());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setTrackingActuals(((FieldBooleanData) data).booleanValue());
            o.markModified();
        }
    }

    /**
     * Field 177: the first manager, with the Manager1 XML item.
     */
    public static class XMLManager1Field extends UserNameField {
        public static final long serialVersionUID = 1L;

        public XMLManager1Field() {
            // Serialization only
        }

        public XMLManager1Field(Sandbox sandbox) {
            super(sandbox, FDP_ID, 177, 1, SampleTask.resourceBundle, "XMLManager1Fld", new XMLFieldItem("Manager1", false, false));
        }

        @Override
        public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider fdp) {
            return fdp instanceof Task ? ((Task) fdp).getManager1() : null;
        }

        @Override
        public void setUser(FieldSandbox sandbox, FieldDataProvider fdp, BasicUser user) {
            Task o = (Task) fdp;
            o.setManager1(user);
            o.markModified();
        }

        @Override
        public Object resolve2(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            return lookupUser(sandbox, fdp);
        }

        @Override
        public boolean isLoop() {
            return false;
        }
    }

    /**
     * Field 178: the second manager.
     */
    public static class XMLManager2Field extends UserNameField {
        public static final long serialVersionUID = 1L;

        public XMLManager2Field() {
            // Serialization only
        }

        public XMLManager2Field(Sandbox sandbox) {
            super(sandbox, FDP_ID, 178, 1, SampleTask.resourceBundle, "XMLManager2Fld", new XMLFieldItem("Manager2", false, false));
        }

        @Override
        public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider fdp) {
            return fdp instanceof Task ? ((Task) fdp).getManager2() : null;
        }

        @Override
        public void setUser(FieldSandbox sandbox, FieldDataProvider fdp, BasicUser user) {
            Task o = (Task) fdp;
            o.setManager2(user);
            o.markModified();
        }

        @Override
        public Object resolve2(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            return lookupUser(sandbox, fdp);
        }

        @Override
        public boolean isLoop() {
            return false;
        }
    }

    /**
     * Field 179: the third manager.
     */
    public static class XMLManager3Field extends UserNameField {
        public static final long serialVersionUID = 1L;

        public XMLManager3Field() {
            // Serialization only
        }

        public XMLManager3Field(Sandbox sandbox) {
            super(sandbox, FDP_ID, 179, 1, SampleTask.resourceBundle, "XMLManager3Fld", new XMLFieldItem("Manager3", false, false));
        }

        @Override
        public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider fdp) {
            return fdp instanceof Task ? ((Task) fdp).getManager3() : null;
        }

        @Override
        public void setUser(FieldSandbox sandbox, FieldDataProvider fdp, BasicUser user) {
            Task o = (Task) fdp;
            o.setManager3(user);
            o.markModified();
        }

        @Override
        public Object resolve2(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            return lookupUser(sandbox, fdp);
        }

        @Override
        public boolean isLoop() {
            return false;
        }
    }

    /**
     * Field 170: reads isMilestone, which is also true for a dated zero-length leaf, and writes
     * the explicit flag.
     */
    public static class XMLMilestoneField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLMilestoneField() {
            // Serialization only
        }

        public XMLMilestoneField(Sandbox sandbox) {
            super(FDP_ID, 170, 1, SampleTask.resourceBundle, "XMLMilestoneFld", new XMLFieldItem("Milestone", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldBooleanData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldBooleanData(sandbox, o.isMilestone());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setMilestone(((FieldBooleanData) data).booleanValue());
            o.markModified();
        }
    }

    /**
     * Field 184: the same value as OriginalChainLengthField.
     */
    public static class XMLOriginalChainLengthField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLOriginalChainLengthField() {
            // Serialization only
        }

        public XMLOriginalChainLengthField(Sandbox sandbox) {
            super(FDP_ID, 184, 1, SampleTask.resourceBundle, "XMLOriginalChainLengthFld", new XMLFieldItem("OriginalChainLength", false, false), new FieldDurationData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDurationData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDurationData(sandbox, o.getOriginalChainLength(), TimeScale.day);
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setOriginalChainLength(((FieldDurationData) data).getDuration());
            o.markModified();
        }
    }

    /**
     * Field 180: the predecessor numbers, read only; unlike PredecessorNumsField it has no
     * putData.
     */
    public static class XMLPredecessorNumsField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLPredecessorNumsField() {
            // Serialization only
        }

        public XMLPredecessorNumsField(Sandbox sandbox) {
            super(FDP_ID, 180, 1, SampleTask.resourceBundle, "XMLPredecessorNumsFld", new XMLFieldItem("PredecessorNums", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, linkNums(o, true));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /**
     * Field 176: the resume date, writable.
     */
    public static class XMLResumeDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLResumeDateField() {
            // Serialization only
        }

        public XMLResumeDateField(Sandbox sandbox) {
            super(FDP_ID, 176, 1, SampleTask.resourceBundle, "XMLResumeDateFld", new XMLFieldItem("ResumeDate", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDateData(sandbox, o.getResumeDate());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setResumeDate(data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 182: the schedule type.
     */
    public static class XMLScheduleTypeField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLScheduleTypeField() {
            // Serialization only
        }

        public XMLScheduleTypeField(Sandbox sandbox) {
            super(FDP_ID, 182, 1, SampleTask.resourceBundle, "XMLScheduleTypeFld", new XMLFieldItem("ScheduleType", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getScheduleType());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setScheduleType((int) data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 173: writes the start alone, like ScheduledStartField.
     */
    public static class XMLStartField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLStartField() {
            // Serialization only
        }

        public XMLStartField(Sandbox sandbox) {
            super(FDP_ID, 173, 1, SampleTask.resourceBundle, "XMLStartFld", new XMLFieldItem("Start", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldDateData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldDateData(sandbox, o.getStart());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setStart(data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 169: the task ID string, with the TID XML item.
     */
    public static class XMLTIDField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLTIDField() {
            // Serialization only
        }

        public XMLTIDField(Sandbox sandbox) {
            super(FDP_ID, 169, 1, SampleTask.resourceBundle, "XMLTIDFld", new XMLFieldItem("TID", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldStringData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldStringData(sandbox, o.getTaskId());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setTaskId(((FieldStringData) data).getStringValue());
            o.markModified();
        }
    }

    /**
     * Field 168: the task type, with null shown as 0; an entry stores a boxed Integer.
     */
    public static class XMLTypeField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLTypeField() {
            // Serialization only
        }

        public XMLTypeField(Sandbox sandbox) {
            super(FDP_ID, 168, 1, SampleTask.resourceBundle, "XMLTypeFld", new XMLFieldItem("Type", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getTaskType() == null ? 0 : o.getTaskType().intValue());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Task o = (Task) fdp;
            o.setTaskType((int) data.getLongValue());
            o.markModified();
        }
    }

    /**
     * Field 166: the UID, which is the task number; read only.
     */
    public static class XMLUIDField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLUIDField() {
            // Serialization only
        }

        public XMLUIDField(Sandbox sandbox) {
            super(FDP_ID, 166, 1, SampleTask.resourceBundle, "XMLUIDFld", new XMLFieldItem("UID", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Task)) {
                return new FieldIntegerData(sandbox);
            }
            Task o = (Task) fdp;
            return new FieldIntegerData(sandbox, o.getUid());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /** a node of a task in a node chart (network or outline view) */
    public abstract static class TaskNode implements Node, FieldDataProviderProvider, Serializable {
        public static final long serialVersionUID = 1L;
        /**
         * The node's task. The position fields below start at -1, meaning no place yet.
         */
        protected Task task;
        protected int posX = -1;
        protected int posY = -1;

        protected TaskNode(Task task) {
            this.task = task;
        }

        public Task getTask() {
            return task;
        }

        /** the node's task: the views draw and label the node from its fields */
        @Override
        public FieldDataProvider getFieldDataProvider() {
            return task;
        }

        @Override
        public int getFieldDataProviderId() {
            return task.getFieldDataProviderId();
        }

        /**
         * Stores the position on the node only; NetworkNode overrides this to go through the task.
         */
        @Override
        public void setPosition(int x, int y) {
            posX = x;
            posY = y;
        }

        @Override
        public int getPosX() {
            return posX;
        }

        @Override
        public int getPosY() {
            return posY;
        }
    }

    /** the node of a task in the network view: links between nodes are task links */
    public static class NetworkNode extends TaskNode {
        public static final long serialVersionUID = 1L;

        /**
         * Starts from the task's saved network level and slot.
         */
        public NetworkNode(Task task) {
            super(task);
            posX = task.networkLevel;
            posY = task.networkSlot;
        }

        /**
         * Delegates to the task, whose setNetworkLevel and setNetworkNode write posX and posY back
         * into the task's network node, so task and node stay in step.
         */
        @Override
        public void setPosition(int x, int y) {
            task.setNetworkPosition(x, y);
        }

        /** links this node's task as predecessor of the target node's task */
        public boolean addLink(Node target) {
            // Only task nodes can be linked; any other node is refused.
            if (!(target instanceof TaskNode)) {
                return false;
            }
            try {
                // Any failure from TaskLink.create, such as a duplicate or a cycle, gives false.
                TaskLink.create(task.getSandbox(), task, ((TaskNode) target).getTask());
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /** removes the link from this node's task to the target node's task */
        public boolean removeLink(Node target) {
            if (!(target instanceof TaskNode)) {
                return false;
            }
            // Only a link in this direction is found; a link from the target to this task is not
            // removed.
            TaskLink link = task.findSuccessorLink(((TaskNode) target).getTask(), (TaskLink) null);
            if (link == null) {
                return false;
            }
            // The same detach call that remove and removeLinks use.
            link.setTasks(null, null);
            return true;
        }
    }

    /** the node of a task in the outline view: indent makes a node a subtask of another */
    public static class OutlineNode extends TaskNode implements OutlineView.OutlineNodeProvider {
        public static final long serialVersionUID = 1L;

        /** the task as an outline item: its subtasks are the node's children in the outline view */
        @Override
        public com.selsaza.psnext.util.OutlineNode getOutlineNode() {
            return task;
        }

        public OutlineNode(Task task) {
            super(task);
        }

        /** makes the subordinate node's task the last child of this node's task */
        public boolean indent(Node subordinate) {
            // Refuses non-task nodes, the task itself, and any ancestor of this node's task, which
            // would make a loop in the outline.
            if (!(subordinate instanceof TaskNode)) {
                return false;
            }
            Task child = ((TaskNode) subordinate).getTask();
            if (child == task || child.isAncestorOf(task)) {
                return false;
            }
            // addChild records undo and takes the child out of its old parent's list.
            task.addChild(child);
            return true;
        }

        /** moves the subordinate node's task from this node's task up to its grand parent */
        public boolean outdent(Node subordinate) {
            if (!(subordinate instanceof TaskNode)) {
                return false;
            }
            Task child = ((TaskNode) subordinate).getTask();
            // Only a direct subtask of this node's task can be outdented.
            if (child.getParentTask() != task) {
                return false;
            }
            // The child leaves this task's list, and its parent is recorded for undo before it is
            // cleared.
            task.children.remove(child);
            child.recordParentForUndo();
            child.parentTask = null;
            // When this task has a parent, the child is appended to the grandparent's children;
            // otherwise it stays a top-level task with no parent.
            if (task.getParentTask() != null) {
                task.getParentTask().addChild(child);
            }
            return true;
        }
    }

    /** accepts the tasks that have a work package below them */
    public static class IsWorkPackageParentCriteria implements Criteria {
        /**
         * A work package task passes only when another work package lies below it.
         */
        @Override
        public boolean accepts(Object obj) {
            return obj instanceof Task && ((Task) obj).isWorkPackageParent();
        }

        @Override
        public Object clone() {
            return new IsWorkPackageParentCriteria();
        }
    }

    /** accepts the tasks inside the given work package, or inside any work package when null */
    public static class WithinWorkPackageCriteria implements Criteria {
        /**
         * null means any work package.
         */
        private final Task workPackage;

        public WithinWorkPackageCriteria(Task workPackage) {
            this.workPackage = workPackage;
        }

        @Override
        public boolean accepts(Object obj) {
            if (!(obj instanceof Task)) {
                return false;
            }
            // Walks up from the task itself, so a work package accepts itself.
            for (Task t = (Task) obj; t != null; t = t.parentTask) {
                if (workPackage == null ? t.isWorkPackage() : t == workPackage) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object clone() {
            return new WithinWorkPackageCriteria(workPackage);
        }
    }

    /** swaps a task's start and finish delays with saved ones (for simulations and undo) */
    public static class DelaySwapper implements Swapper {
        private final Task task;
        private long startDelay;
        private long finishDelay;

        public DelaySwapper(Task task) {
            // Saves the task's delays at construction, so the first swap puts back the same values
            // and changes nothing until the task's delays have moved.
            this.task = task;
            this.startDelay = task.startDelay;
            this.finishDelay = task.finishDelay;
        }

        @Override
        public void swap() {
            // Each swap exchanges the task's current delays with the held pair, so two swaps in a
            // row return to where they began.
            long s = task.startDelay;
            long f = task.finishDelay;
            task.startDelay = startDelay;
            task.finishDelay = finishDelay;
            startDelay = s;
            finishDelay = f;
        }
    }

    /** the risk buffer of a buffer task: the time it holds back for the chain before it */
    public static class RiskBuffer implements Serializable {
        public static final long serialVersionUID = 1L;
        private double value;

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }

        /** swaps a risk buffer's value with a saved one; restore puts back the value it had first */
        public static class RiskBufferSwapper implements Swapper {
            private final RiskBuffer buffer;
            private final double original;
            private double saved;

            /**
             * original is fixed at construction and survives any number of swaps; restore writes
             * it back however many swaps ran.
             */
            public RiskBufferSwapper(RiskBuffer buffer) {
                this.buffer = buffer;
                this.original = buffer.value;
                this.saved = buffer.value;
            }

            @Override
            public void swap() {
                // Example: value 5 at construction, later set to 8; a swap makes it 5 and holds 8,
                // a second swap makes it 8 again, and restore makes it 5.
                double v = buffer.value;
                buffer.value = saved;
                saved = v;
            }

            public void restore() {
                buffer.value = original;
            }
        }
    }

    /** what a work package task keeps besides the task: its change state and its resources */
    public static class WorkPackageData implements Serializable {
        public static final long serialVersionUID = 1L;
        /**
         * Set and cleared by setDirty; isModified reads it.
         */
        private boolean dirty;
        /**
         * Counts the calls of setDirty(true); clearing the flag does not reset it.
         */
        private long sequence;
        /**
         * Person internal ids, as WorkPackageContents.refresh collects them.
         */
        private Set laborIds = new HashSet();
        private Set nonLaborIds = new HashSet();
        private Access access;
        /** Time of the work package's last change (-1 = not changed since loaded). */
        private long rangeEnd = -1;

        public boolean isModified() {
            return dirty;
        }

        /**
         * Only marking dirty advances the count and the change time; clearing keeps both. Example:
         * three setDirty(true) calls give sequence 3 and the time of the third call.
         */
        public void setDirty(boolean dirty) {
            this.dirty = dirty;
            if (dirty) {
                sequence++;
                rangeEnd = System.currentTimeMillis();
            }
        }

        /** The end of the work package's change range: the time of its last change, -1 if none. */
        public long getRangeEnd() {
            return rangeEnd;
        }

        /** counts the changes of the work package */
        public long getSequence() {
            return sequence;
        }

        /**
         * Keeps the passed set itself rather than copying it.
         */
        public void setLaborIds(Set ids) {
            laborIds = ids;
        }

        public void setNonLaborIds(Set ids) {
            nonLaborIds = ids;
        }

        public Access getAccess() {
            return access;
        }

        public void setAccess(Access access) {
            this.access = access;
        }
    }
}
