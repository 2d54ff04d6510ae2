package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FDPHolder;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPermissionProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.PermanentFieldDataProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.PermissionProvider;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.collaboration.CollaborationComponent;
import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.collaboration.ForumThreadSearchResult;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.collaboration.ResponsiblePeopleProvider;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.criticalchain.CritChain;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObjectLoader;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FieldWorkScheduleData;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.ViewBasedField;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.framework.ACL;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.ClientBlobLoader;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.ServerBlobLoader;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserNameField;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.mywork.MyTaskInputs;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.nodechart.Node;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.spreadsheet.FieldGridComparator;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoObjectEdit;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.NamedDataFlavor;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ModifyTracker;
import com.selsaza.psnext.util.OutlineListNode;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.UndoOperationException;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowAction;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.util.ArrayList;
import java.util.List;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.AbstractList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.Icon;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A project plan: its tasks (an outline of {@link Task}s), their links and assignments, its
 * baselines and its settings. It is kept in the "Project" table (see {@link ProjectTableDef})
 * and provides the project fields (provider id 1).
 */
public class Project extends PersistentObject
    implements PermanentFieldDataProvider, OutlineNode, PermissionProvider, ProjectIDProvider,
    OutlineView.NodeDataProvider, BasicProjectInfoProvider,
    SettableType.SettableTypeOwner, DelayedSaveProvider, Cloneable,
    WorkFlowInfoProvider, ModifyTracker, FieldPermissionProvider, ResAssignmentCostSourceField.Accessor {

    public static final long serialVersionUID = 1L;

    /** the field data provider id of projects */
    public static final int FDP_ID = 1;

    protected transient Sandbox sandbox;
    /** all tasks of the project in outline order */
    protected LinkedNodeList taskList = new LinkedNodeList();
    protected boolean clientSide = true;
    protected boolean template;
    protected long typeId;
    /** active flag (Active column) */
    public boolean active = true;
    protected UserDataBlock userDataBlock = new UserDataBlock();

    public Project() {
        this((Sandbox) null, true);
    }

    public Project(Sandbox sandbox) {
        this(sandbox, true);
    }

    public Project(Sandbox sandbox, boolean clientSide) {
        this.sandbox = sandbox;
        this.clientSide = clientSide;
        // task insertions and removals join the open undo sequence, as ProjectList's nodes do
        taskList.setUndoEnabled(true);
        // a project starts with its own access list (granted by its creator)
        this.access = new Access(sandbox);
    }

    /**
     * A new project in its initial version (a project type's, else version 1: see NewAction); it
     * has a temporary internal id until it is first saved.
     */
    public Project(Sandbox sandbox, boolean clientSide, int version) {
        this(sandbox, clientSide);
        setVersion(version);
        setInternalId(-100L - Client.nextTemporaryId());
        // it starts now, on the default schedule (NewAction applies them again after a project type;
        // the Projects view's new row resets the changed mark they leave)
        initDefaults();
    }

    @Override
    public Sandbox getSandbox() {
        return sandbox;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    // ---- FieldDataProvider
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
        if (isClientSide()) {
            return this;
        }
        return new FDPHolder.ProjectHolder(sb, getInternalId(), getVersion(), getId());
    }

    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox fs) {
        return ((Sandbox) fs).getProjectFieldListProvider();
    }

    @Override
    public UserDataBlock getUserDataBlock() {
        return userDataBlock;
    }

    /**
     * A summary iterator holds providers of the project's own kind (a summary task's children): a
     * project has none, its fields read its own values (the Gantt's project bar takes the tasks
     * from getTaskListIterator()).
     */
    @Override
    public ExtIterator getSummaryIterator() {
        return null;
    }

    @Override
    public boolean isUndoable() {
        return true;
    }

    /** the project's tasks in outline order */
    public LinkedNodeList getTaskList() {
        return taskList;
    }

    /** iterates all tasks of the project in outline order */
    public ExtListIterator getTaskListIterator() {
        return taskList.extListIterator();
    }

    public ExtListIterator getTaskIterator() {
        return taskList.extListIterator();
    }

    public ExtIterator allTasksIterator() {
        return new CollectionExtIterator(taskList);
    }

    public Task findTaskById(long internalId) {
        for (Object o : taskList) {
            Task t = (Task) o;
            if (t.getInternalId() == internalId) {
                return t;
            }
        }
        return null;
    }

    public Task getFirstTask() {
        return taskList.isEmpty() ? null : (Task) taskList.get(0);
    }

    // ---- OutlineNode: the project is the root of its task outline
    /** true while the project's tasks are hidden in the outline views */
    protected boolean collapsed;

    @Override
    public OutlineNode getParent2() {
        return null;
    }

    @Override
    public boolean isExpanded() {
        // the outliners read this as "the tasks are hidden" (see Task.isExpanded)
        return collapsed;
    }

    @Override
    public boolean hasChildren() {
        return !taskList.isEmpty();
    }

    /** the project's node at the root of the outline view, made when first asked for */
    private transient ProjectOutlineNode outlineViewNode;

    /** the project is the root of the outline view, always shown */
    @Override
    public boolean isShown() {
        return true;
    }

    @Override
    public void setPosition(int x, int y) {
        getNode().setPosition(x, y);
    }

    @Override
    public Node getNode() {
        if (outlineViewNode == null) {
            outlineViewNode = new ProjectOutlineNode(this);
            // the outline view opens on the layout its Rearrange gives, the project at the root
            OutlineView.layoutNodes(this, 0, 0, false);
        }
        return outlineViewNode;
    }

    /** the project stands above the top level tasks (outline level 1) */
    @Override
    public int getOutlineLevel() {
        return 0;
    }

    /** iterates the top level tasks */
    @Override
    public ExtIterator getChildren() {
        List top = new ArrayList();
        for (Object o : taskList) {
            if (((Task) o).getParentTask() == null) {
                top.add(o);
            }
        }
        return new CollectionExtIterator(top);
    }

    @Override
    public int getLevel() {
        return 0;
    }

    /** sets the project's name; the name before is recorded in the open undo sequence */
    public void setName(String name) {
        ExtUndoManager um = ExtUndoManager.getActiveManager();
        if (um != null && um.isSequenceActive())
            um.addUndo(new UndoObjectEdit(new UndoObjectEdit.ObjectChanger() {
                public Object get(int index) { return Project.this.name; }
                public void set(int index, Object value) { Project.this.name = (String) value; }
            }, "Project name"));
        this.name = name;
    }

    public int getTaskCount() {
        return taskList.size();
    }

    /** adds a task at the end of the project's task list */
    public void addTask(Task task) {
        if (!taskList.contains(task)) {
            taskList.add(task);
        }
        task.setProject(this);
        // a task made here (a new row of the Gantt grid, a node placed in the network view)
        initNewTask(task);
    }

    /** adds a task before another one of the list (at the end when before is null) */
    public void addTaskBefore(Task task, Task before) {
        taskList.remove(task);
        int index = before == null ? -1 : taskList.indexOf(before);
        if (index < 0) {
            taskList.add(task);
        } else {
            taskList.add(index, task);
        }
        task.setProject(this);
    }

    public boolean removeTask(Task task) {
        return taskList.remove(task);
    }

    // ---- caches and state kept with the project
    public static ResourceBundle resources = ExtResourceBundle.forBaseName("projectplanner.Project");
    public static ResourceBundle resourceBundle = resources;
    public static ResourceBundle bundle = resources;
    /** the project versions (0 to 8) by version number, in order */
    public static final Map registry = new LinkedHashMap();

    static {
        for (int v = 0; v <= 8; v++) {
            registry.put(Integer.valueOf(v), new ProjectVersion(v, v));
        }
    }

    /** which parts (levels) of the project's data are loaded */
    public transient LoadState loadState = new LoadState();
    /** which hashed views of the project's data are valid: the hash levels of loadState */
    public transient LoadState hashMinder = loadState;
    /** cached assignment lookups, dropped when assignments change */
    public transient LoadState assignmentCache = new LoadState();
    /** the project's dynamic (user defined table) records to save with it */
    public transient List dynamicData;
    /** the task index by internal id */
    public transient TaskIndex taskIndex = new TaskIndex();
    /** true when the project has changes not saved yet */
    public transient boolean hasChanges;
    /** true when tasks were added, removed or moved */
    public transient boolean tasksChanged;
    /** true when the project's work packages are loaded and there are some */
    public transient boolean mHasWorkPackages;
    /** ranking results cached by the portfolio ranking */
    public transient double cachedTotal = -1;
    public transient long cachedRank = -1;
    public transient Object cachedDetails;
    public transient Object cachedExtras;

    /** flags per level: loaded (or valid) or not */
    public static class LoadState implements Serializable {
        public static final long serialVersionUID = 1L;
        private final BitSet loaded = new BitSet();

        public boolean isLoaded(int level) {
            return loaded.get(level);
        }

        public void setLoaded(int level, boolean on) {
            loaded.set(level, on);
        }

        /** true when the level is loaded */
        public boolean checkLoaded(int level, boolean exclusive) {
            return loaded.get(level);
        }

        public void invalidate(int level) {
            loaded.clear(level);
        }

        public void invalidate() {
            loaded.clear();
        }

        public void reset() {
            loaded.clear();
        }
    }

    /** the project's tasks by internal id */
    public class TaskIndex {
        private final Map<Long, Task> byId = new HashMap<Long, Task>();

        public void put(long id, Task task) {
            byId.put(id, task);
        }

        public Task get(long id) {
            return byId.get(id);
        }

        public void clear() {
            byId.clear();
        }

        /** builds the index again from the project's task list */
        public void rebuild() {
            byId.clear();
            for (Object o : taskList) {
                Task t = (Task) o;
                byId.put(t.getInternalId(), t);
            }
        }
    }

    public void setModified() {
        hasChanges = true;
    }

    public void setModified(boolean modified) {
        hasChanges = modified;
    }

    @Override
    public boolean isModified() {
        return hasChanges;
    }

    /** the tasks that carry no work of their own (leaf tasks) changed: rebuild the index */
    public void updateTaskList() {
        taskIndex.rebuild();
        tasksChanged = true;
    }

    public Task findTaskByUid(String uid) {
        for (Object o : taskList) {
            Task t = (Task) o;
            if (uid != null && uid.equals(t.getTaskId())) {
                return t;
            }
        }
        return null;
    }

    /** the critical chain mode of the project (see the critical chain settings) */
    private int mode;
    /** the person who last changed the project */
    private long lastModifiedBy;
    /** the dates baselines were saved, by baseline index */
    private Map baselineDates = new HashMap();
    /** true when approving timesheets copies ("rips") the field values into the project */
    private boolean ripFieldsOnApprove;
    /** cost data kept per cost item while the project is open */
    public transient Map dm = new HashMap();

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Organization getOwnerOrganization() {
        return getProjectOrganization();
    }

    public boolean isFieldEditable(FieldContext context) {
        return isEditable();
    }

    /** drops the cost values cached for the project */
    public void invalidateCosts() {
        dm.clear();
        hashMinder.invalidate(11);
    }

    public int getCurrentBaseline() {
        return getCurrentBaselineIndex();
    }

    /** a project read from its serialized form (a save request, a stored blob) gets its caches anew */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        timeScale = timeScaleOrdinal >= 0 ? TimeScale.forOrdinal(timeScaleOrdinal) : null;
        loadState = new LoadState();
        hashMinder = loadState;
        assignmentCache = new LoadState();
        taskIndex = new TaskIndex();
        dm = new HashMap();
        cachedTotal = -1;
        cachedRank = -1;
        // the read list records its insertions and removals again, as a new project's does
        taskList.setUndoEnabled(true);
        taskIndex.rebuild();
    }

    /** called once the project's data is loaded */
    public void afterLoad() {
        taskIndex.rebuild();
        hasChanges = false;
    }

    /** the person and session holding the project's write lock (the lock columns of its row) */
    public void setLockOwner(long personId, long sessionId) {
        setInternalLock(personId);
        setSessionID(sessionId);
    }

    /** the baselines changed: the project has changes to save */
    public void updateBaselines() {
        setModified();
    }

    public boolean ripFieldsOnApprove() {
        return ripFieldsOnApprove;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setPartiallyLoaded(boolean partiallyLoaded) {
        this.partiallyLoaded = partiallyLoaded;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    private void rollUp(Task t) {
        if (!t.hasChildren()) {
            return;
        }
        long start = Long.MAX_VALUE;
        long finish = Long.MIN_VALUE;
        ExtIterator c = t.getChildIterator();
        while (c.hasNext()) {
            Task child = (Task) c.next();
            rollUp(child);
            if (child.getStart() >= 0) {
                start = Math.min(start, child.getStart());
            }
            finish = Math.max(finish, child.getFinish());
        }
        if (start <= finish) {
            t.setStart(start);
            t.setFinish(finish);
        }
    }

    /** a link's lag is working time on the project's calendar, as a task's duration is (a lead stays elapsed time) */
    private long plusLag(long date, long lag) {
        return lag > 0 && calendar != null ? calendar.findWorkEndDefault(date, lag) : date + lag;
    }

    private void schedule(Task t, Set done, Set visiting) {
        if (done.contains(t) || !visiting.add(t)) {
            done.add(t);
            return;
        }
        if (t.hasChildren()) {
            // a summary's successors follow the dates its subtasks have now
            for (ExtIterator c = t.getChildIterator(); c.hasNext();) {
                schedule((Task) c.next(), done, visiting);
            }
            rollUp(t);
            t.setEarlyStart(t.getStart());
            visiting.remove(t);
            done.add(t);
            return;
        }
        long duration = Math.max(0L, t.getFinish() - t.getStart());
        long earliest = t.getPredecessorCount() > 0 ? startDate : Math.max(startDate, t.getStart());
        // a subtask follows its summaries' predecessors too
        for (Task s = t; s != null; s = s.getParentTask())
        for (ExtIterator links = s.getPredecessorLinks(); links.hasNext();) {
            TaskLink link = (TaskLink) links.next();
            Task pred = link.getPredecessor();
            if (pred == null) {
                continue;
            }
            schedule(pred, done, visiting);
            long bound;
            switch (link.getLinkType()) {
            case 1:
                bound = plusLag(pred.getStart(), link.getLag());
                break;
            case 2:
                bound = plusLag(pred.getFinish(), link.getLag()) - duration;
                break;
            case 3:
                bound = plusLag(pred.getStart(), link.getLag()) - duration;
                break;
            default:
                bound = plusLag(pred.getFinish(), link.getLag());
                break;
            }
            earliest = Math.max(earliest, bound);
        }
        // a linked task keeps the delay leveling gave it, in working time (an unlinked one keeps its own start)
        if (t.getPredecessorCount() > 0)
            earliest = calendar != null ? calendar.findWorkEndDefault(earliest, t.getLevelingDelay()) : earliest + t.getLevelingDelay();
        earliest = t.adjustEarliestDate(earliest);
        if (earliest >= 0 && calendar != null) {
            // the task starts at the first working time from there and keeps its working duration
            earliest = calendar.findWorkEndDefault(earliest, 1) - 1;
        }
        if (earliest >= 0 && earliest != t.getStart()) {
            long work = t.getDuration();
            t.recordFieldsForUndo();
            t.setStart(earliest);
            t.setDuration(work);
            // the assignments' remaining work follows the task, at the same units
            for (ExtIterator i = t.assignmentIterator(); i.hasNext();) {
                Assignment a = (Assignment) i.next();
                if (a.getRemainingStart() >= 0) {
                    double units = a.getUnits();
                    a.recordSlotsForUndo();
                    a.clearRemainingWork();
                    // after the work done, if any
                    a.setUnits(Math.max(t.getStart(), a.getActualFinish()), t.getFinish(), units);
                }
            }
        }
        // the forward pass gives the task's early start (the Gantt's early region)
        t.setEarlyStart(t.getStart());
        visiting.remove(t);
        done.add(t);
    }

    private void scheduleLate(Task t, Set done) {
        if (!done.add(t)) {
            return;
        }
        long duration = Math.max(0L, t.getFinish() - t.getStart());
        long latest = getFinishTimeValue();
        ExtIterator links = t.getSuccessorLinks();
        while (links.hasNext()) {
            TaskLink link = (TaskLink) links.next();
            Task succ = link.getSuccessor();
            if (succ == null) {
                continue;
            }
            scheduleLate(succ, done);
            switch (link.getLinkType()) {
            case 1:
                latest = Math.min(latest, succ.getLateStart() - link.getLag() + duration);
                break;
            case 2:
                latest = Math.min(latest, succ.getLateFinish() - link.getLag());
                break;
            case 3:
                latest = Math.min(latest, succ.getLateFinish() - link.getLag() + duration);
                break;
            default:
                latest = Math.min(latest, succ.getLateStart() - link.getLag());
                break;
            }
        }
        t.setLateFinish(latest);
    }

    // ---- persistence
    @Override
    public void processColumns(ProcessColControl pc) throws DBInterfaceException {
        setInternalId(processColumn(pc, ProjectTableDef.internalIdCol, getInternalId(), true));
        setVersion(processColumn(pc, ProjectTableDef.versionCol, getVersion(), true));
        processColumn(pc, ProjectTableDef.idVersionCol, (getInternalId() << 4) | getVersion(), true);
        setId(processColumn(pc, ProjectTableDef.idCol, getId(), false));
        setName(processColumn(pc, ProjectTableDef.nameCol, getName(), false));
        active = processColumn(pc, ProjectTableDef.activeCol, active, false);
        // a project row holds a whole plan, not a summary
        processColumn(pc, ProjectTableDef.IS_SUMMARY, 0, false);
        setInternalLock(processColumn(pc, ProjectTableDef.internalLockCol, getInternalLock(), false));
        mHasWorkPackages = processColumn(pc, ProjectTableDef.hasWorkPackageCol, workPackageTasks().hasNext(), false);
        closed = processColumn(pc, ProjectTableDef.closedCol, closed, false);
        setTrackingMode(processColumn(pc, ProjectTableDef.trackingSourceCol, (int) getTrackingMode(), false));
        lastModifiedBy = processColumn(pc, ProjectTableDef.lastModByCol, lastModifiedBy, false);
        processColumn(pc, ProjectTableDef.portFolderIdCol, portfolioFolder != null ? portfolioFolder.getInternalId() : -1L, false);
        // the columns the project's readers select by (its blob keeps the values themselves)
        processColumn(pc, ProjectTableDef.manager1IdCol, getManager() != null ? getManager().getPersonID() : -1, false);
        processColumn(pc, ProjectTableDef.manager2IdCol, getManager2() != null ? getManager2().getPersonID() : -1, false);
        processColumn(pc, ProjectTableDef.manager3IdCol, getManager3() != null ? getManager3().getPersonID() : -1, false);
        // the scheduled dates: the summary a project list shows (BasicProject.reset)
        processColumn(pc, ProjectTableDef.startCol, new Date(getStartTimeValue()), false);
        processColumn(pc, ProjectTableDef.finishCol, new Date(getFinishTimeValue()), false);
        processColumn(pc, ProjectTableDef.lastModDateCol, new Date(getLastModified()), false);
        boolean writing = pc.isWriteOperation();
        processColumn(pc, ProjectTableDef.projectAclCol, writing && getAccess() != null ? getAccess().getAcl() : null, false);
        // the timesheets of the project's assignments read its tracking options (MyWorkProject)
        processColumn(pc, ProjectTableDef.trackingOptionsCol, writing ? getTrackingOptions() : null, false);
        processColumn(pc, ProjectTableDef.skeletonProjectObjCol, writing ? createSkeleton() : null, false);
        processBlobColumn(pc, ProjectTableDef.projectObjCol, false);
    }

    /** the project's values without its tasks (the skeleton column's object) */
    private Project createSkeleton() {
        try {
            Project skeleton = (Project) clone();
            skeleton.taskList = new LinkedNodeList();
            skeleton.treeModel = null;
            skeleton.drumObjects = null;
            return skeleton;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the person holding the project's write lock (0: none) */
    private long internalLock;

    @Override
    public long getInternalLock() {
        return internalLock;
    }

    @Override
    public void setInternalLock(long personId) {
        internalLock = personId;
    }

    // ---- fields
    private Access access;
    private Task anchorTask;
    private InternalIdProvider assignmentBaseline;
    private long bufferAdditiveConst;
    private double bufferPctOfDuration;
    private double bufferPctOfSafety;
    private WorkSchedule calendar;
    private int chainMode;
    private int currentBaselineIndex;
    private int defaultRateMode;
    private transient DelayedSaveProvider.TheDelayedSaver delayedSave;
    private ArrayList drumObjects;
    private long eg;
    private String entryKey;
    private int fieldDataProviderId;
    private int filterMode;
    private long finishDate;
    private long finishTimeValue;
    private Task firstTask;
    private GanttOverride ganttOverride;
    private String id;
    private InterLink interLink;
    private long internalId;
    private long lastModified;
    private BasicUser manager;
    private String name = "";
    private Object outlineItem;
    private long outlineLevelCount;
    private BasicUser owner;
    private PerformingOrgs performingOrgs;
    private Object performingOrgsView;
    private PortfolioFolder portfolioFolder;
    private int priority;
    private Project project;
    private InternalIdProvider projectBaseline;
    private Organization projectOrganization;
    private long resourceAggregation;
    private long resourceRequestMode;
    private long savedFinish;
    private long savedStart;
    private Object scheduleState;
    private BasicUser sponsor;
    private long startDate;
    private long startTimeValue;
    private int status;
    private long statusDate;
    private long statusDateValue;
    private int taskCount;
    private ExtIterator taskIterator;
    private ExtIterator taskListIterator;
    private Object team;
    /** kept by its ordinal: the built-in time scales are shared instances that are not read back */
    private transient TimeScale timeScale;
    private int timeScaleOrdinal = -1;
    private TrackingOptions trackingOptions;
    private transient TaskOutlineList treeModel;
    private int version;
    private String versionText;
    private boolean visible;
    private Object workPackages;
    private WorkSchedule workSchedule;
    private int x;
    private Object y;
    private boolean chainLocked;
    private boolean closed;
    private boolean connectToProjectBuffer;
    private boolean critChain;
    private boolean dateBased;
    private boolean deleted;
    private boolean editable;
    private boolean frozen;
    private boolean fullProject;
    private boolean fullyOpen = true;
    private boolean honorRequiredDates;
    private boolean loaded;
    private boolean networkEditable;
    private boolean orgRestricted;
    private boolean outlined;
    private boolean partiallyLoaded;
    private boolean planner;
    private boolean planningMode;
    private boolean readOnly;
    private boolean readOnlyState;
    private boolean scheduled;
    /** the schedule direction (ScheduleDirection field): from the finish date backward */
    private boolean scheduledBackward;
    /** the project is in the sandbox's project list (DeluxeProjectList.addProject): open in the client */
    private transient boolean summaryOnly;
    private boolean unloaded;
    private boolean versionCompatible;
    private Object currentBaseline;
    private int dbStateAll;
    private boolean honorConstraints;
    private long internalId3;
    private Object options;
    private long publishDate = -1L;
    private boolean refreshing;
    private long revision;
    private long saveLock;
    private boolean savedFlag;
    /** the client session the project was loaded through; not sent with the project */
    private transient Object session;
    private boolean suspended;

    /**
     * The data the project gives when dragged from the Gantt view: the project serialized as it
     * stands, so the filter mode the drag set (1: only the tasks flagged 4, the rest as external
     * copies, see TaskLink.writeTask) applies while the flags are still on. {@link #fromTransferData(Object)}
     * reads it back on the drop.
     */
    public Object toTransferData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(this);
        out.close();
        return bytes.toByteArray();
    }

    /** the project a Gantt drag carried (see {@link #toTransferData()}): a fresh copy read from its serialized form */
    public static Project fromTransferData(Object transferData) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(
            new ByteArrayInputStream((byte[]) transferData));
        try {
            Project p = (Project) in.readObject();
            // filter mode 1 (a copy): only the tasks flagged 4, the copied rows, come in
            if (p.filterMode == 1) {
                for (Object o : p.taskList.toArray()) {
                    Task t = (Task) o;
                    if (t.parentTask != null && !t.parentTask.hasFlags(4)) {
                        t.parentTask.children.remove(t);
                        t.parentTask = null;
                    }
                    if (!t.hasFlags(4)) t.remove(null, p);
                }
                p.clearTaskFlag(4);
            }
            return p;
        } finally {
            in.close();
        }
    }

    /**
     * Takes in tasks dropped into the project (after {@link #insertTasks}): each belongs to this
     * project and, with bind, to its sandbox; tasks that come from another project (newIds) get task
     * ids and internal ids of their own here, so they cannot clash with the project's tasks.
     */
    public void adoptTasks(ExtListIterator tasks, boolean bind, boolean newTaskIds, boolean newInternalIds) {
        for (tasks.reset(); tasks.hasNext(); ) {
            Task t = (Task) tasks.next();
            t.setProject(this);
            if (bind && sandbox != null) {
                t.bindToSandbox(sandbox);
            }
            if (newTaskIds) {
                t.setTaskId(newTaskId());
            }
            if (newInternalIds) {
                t.setInternalId(Client.nextInternalId());
            }
        }
        taskIndex.rebuild();
        setModified();
    }

    /**
     * Sorts the tasks by the comparator's field (ascending or descending), each under its summary
     * task: the outline stays as it is, only the order among siblings changes.
     */
    public Project sortTasks(final FieldGridComparator key) {
        final Field field = key.getField();
        if (field == null) {
            return this;
        }
        final FieldSandbox fs = getSandbox();
        Comparator byField = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                FieldData d1 = dataOf(o1);
                FieldData d2 = dataOf(o2);
                int r;
                if (d1 == null || d2 == null) {
                    r = d1 == d2 ? 0 : (d1 == null ? -1 : 1);
                } else {
                    r = d1.compareTo(fs, d2);
                }
                return key.isAscending() ? r : -r;
            }

            /** The task's value of the field; a value that cannot be read sorts as none. */
            private FieldData dataOf(Object task) {
                try {
                    return field.getData(fs, (Task) task, null);
                } catch (FieldGetDataException e) {
                    return null;
                }
            }
        };
        List top = new ArrayList();
        for (ExtIterator it = getChildren(); it.hasNext();) {
            top.add(it.next());
        }
        Collections.sort(top, byField);
        List ordered = new ArrayList();
        for (Object o : top) {
            collectSorted((Task) o, byField, ordered);
        }
        if (ordered.size() == taskList.size()) {
            taskList.clear();
            taskList.addAll(ordered);
            renumberTasks2();
            setModified();
        }
        return this;
    }

    /** adds the task, then its subtasks sorted with the comparator (depth first) */
    private void collectSorted(Task task, Comparator byField, List into) {
        into.add(task);
        List subs = new ArrayList();
        for (Object o : task.children) {
            subs.add(o);
        }
        Collections.sort(subs, byField);
        task.children.clear();
        for (Object o : subs) {
            task.children.add((Task) o);
        }
        for (Object o : subs) {
            collectSorted((Task) o, byField, into);
        }
    }

    /** how much of the project is open: 0 nothing, 1 its skeleton, 2 all its tasks */
    public int getOpenLevel() {
        if (isUnloaded()) {
            return 0;
        }
        if (isFullyOpen()) {
            return 2;
        }
        return isLoaded() ? 1 : 0;
    }

    public void absorbTasks(Project other) {
        Object[] all = other.taskList.toArray();
        for (Object o : all) {
            other.taskList.remove(o);
            addTask((Task) o);
        }
        setModified();
    }

    public void addRequirements(Sandbox sb, ValidateRequirements requirements) {
        collectRequirements(sb, requirements);
    }

    public void addTaskAfter(Task task, Task after) {
        taskList.remove(task);
        int index = after == null ? -1 : taskList.indexOf(after);
        taskList.add(index < 0 ? taskList.size() : index + 1, task);
        task.setProject(this);
        // a new task placed here (Insert Recurring Task's summary and occurrences) gets its id as an inserted one
        initNewTask(task);
        setModified();
    }

    /** user data blocks kept by key (e.g. -5 for the combined project's data) */
    private transient Map userDataBlocks;

    public void addUserDataBlock(long key, UserDataBlock block) {
        if (userDataBlocks == null) {
            userDataBlocks = new HashMap();
        }
        userDataBlocks.put(Long.valueOf(key), block);
    }

    public void addValidateRequirements(Sandbox sb, ValidateRequirements requirements) {
        requirements.addProject(this);
        collectRequirements(sb, requirements);
    }

    /**
     * Restores the project's structure after tasks came in or went out in one piece (a drop or a
     * transfer): the tasks point at the project again, the task index is rebuilt and the task list
     * follows the outline.
     */
    public void restoreStructure() {
        fixTaskBackLinks();
        updateOutline();
    }

    /** tasks may stand at the top level unless the project is outlined under work packages */
    public boolean allowsTopLevel() {
        return !isOutlined();
    }

    /** appends copies of the given tasks (e.g. a template's) at the end of the project */
    public void appendTasks(ExtIterator tasks, boolean copyLinks, boolean copyAssignments, boolean copySteps) {
        Map copies = new HashMap();
        for (tasks.reset(); tasks.hasNext(); ) {
            Task source = (Task) tasks.next();
            Task copy = new Task(source);
            copy.setInternalId(0L);
            copy.setTaskId(newTaskId());
            copies.put(source, copy);
            addTask(copy);
        }
        for (Object o : copies.keySet()) {
            Task source = (Task) o;
            Task copy = (Task) copies.get(source);
            Task parent = source.getParentTask();
            if (parent != null && copies.containsKey(parent)) {
                ((Task) copies.get(parent)).addChild(copy);
            }
            if (copyLinks) {
                ExtIterator links = source.getSuccessorLinks();
                while (links.hasNext()) {
                    TaskLink link = (TaskLink) links.next();
                    Task succ = (Task) copies.get(link.getSuccessor());
                    if (succ != null) {
                        copy.addSuccessor(succ);
                    }
                }
            }
            if (!copyAssignments) {
                Object[] assignments = copy.getAssignmentList().toArray();
                for (Object a : assignments) {
                    copy.removeAssignment((Assignment) a);
                }
            }
            if (!copySteps) {
                copy.getStepList().clear();
            }
        }
        updateTaskList();
        setModified();
    }

    /**
     * Sets the project's write lock to the given person (the client's session holds it), or takes
     * it off (0) so that the locking user is not saved.
     */
    public void applyLock(long personId) {
        setLockOwner(personId, personId != 0L ? Client.getSessionData().getSessionID() : getSessionID());
    }

    /** the access list of the given index (see getAcl) */
    public ACL applyLock(int index) {
        return getAcl(index);
    }

    /**
     * Applies the posted tasksheet inputs (MyTaskInputs: actual dates, actual and remaining effort)
     * to the project's tasks when progress is entered per task (assignment modes 3 and 4, as the
     * tasksheet's apply actions); locked tasks are left as they are.
     */
    public void applyManagedInputs() {
        if (getAssignmentMode() != 3 && getAssignmentMode() != 4) {
            return;
        }
        boolean changed = false;
        for (ExtIterator tasks = taskIterator(); tasks.hasNext();) {
            Task task = (Task) tasks.next();
            if (task.isLocked()) {
                continue;
            }
            ExtIterator inputs = sandbox.getTaskInputsIndex().iterateByTask(task);
            for (inputs.reset(); inputs.hasNext();) {
                if (task.applyInputs((MyTaskInputs) inputs.next(), true, true, false)) {
                    changed = true;
                }
            }
        }
        if (changed) {
            reschedule();
            setModified();
        }
    }

    /**
     * Applies the timesheets of the project's assignments over the days from start to end (both
     * included): their hours become actual work (applyActual), their estimates remaining work
     * (applyRemaining). Without overwrite, assignments already holding actual work keep it.
     * Throws when a timesheet of the range still needs review.
     */
    public void applyTimesheetRange(PlainDate start, PlainDate end,
            boolean overwrite, boolean applyActual, boolean applyRemaining) throws Assignment.ApplyException {
        Slot period = new Slot(start.toMillis(), end.toMillis() + 86400000L);
        boolean changed = false;
        for (ExtIterator tasks = taskIterator(); tasks.hasNext();) {
            Task task = (Task) tasks.next();
            for (ExtIterator it = task.assignmentIterator(); it.hasNext();) {
                Assignment a = (Assignment) it.next();
                if (!overwrite && a.hasActuals()) {
                    continue;
                }
                TimesheetObject timesheet = sandbox.getTimesheetHash().findObjectForAssignment(a);
                if (timesheet != null && a.apply(timesheet, period, applyActual, applyRemaining, false)) {
                    changed = true;
                }
            }
        }
        if (changed) {
            reschedule();
            recalculate();
            setModified();
        }
    }

    public void attachSandbox(Sandbox sb) {
        prepareForSandbox(sb);
    }

    /** binds the project and its tasks and assignments to a sandbox, counting soft assignments */
    public void attachToSandbox(Sandbox sb, SoftAssignmentStatus status) {
        setSandbox(sb);
        for (Object o : taskList) {
            Task t = (Task) o;
            t.bindToSandbox(sb);
            ExtIterator a = t.assignmentIterator();
            while (a.hasNext()) {
                ((Assignment) a.next()).relink(sb, status);
            }
        }
        taskIndex.rebuild();
    }

    /** the height the user gave the project's row in the Gantt view (0: the default height) */
    public int getRowHeight() {
        return rowHeight;
    }

    /** the height the user gave the project's row in the Gantt view */
    private int rowHeight;

    /** computes the default (system) fields of the project and its tasks */
    public void buildDefaultFields() {
        computeFields();
    }

    public static String buildSelectSql(DBMetaData meta, long internalId, int version, boolean activeOnly) {
        return buildWhereByInternalId(meta, internalId, version, activeOnly);
    }

    /** the where clause selecting a project by internal id and version (only an active one if asked) */
    public static String buildWhereByInternalId(DBMetaData meta, long internalId, int version, boolean activeOnly) {
        String where = "WHERE " + ProjectTableDef.internalIdCol.getFullName(meta) + " = " + internalId
                + " AND " + ProjectTableDef.versionCol.getFullName(meta) + " = " + version;
        if (activeOnly) {
            where += " AND " + ProjectTableDef.activeCol.getFullName(meta) + " = '1'";
        }
        return where;
    }

    public static String buildWhereClause(DBMetaData meta, long internalId, int version, boolean activeOnly) {
        return buildWhereByInternalId(meta, internalId, version, activeOnly);
    }

    /** expands or collapses the project's row in the outline views */
    public void expand(boolean expanded) {
        this.collapsed = !expanded;
    }

    /** the reference (saved) start shown beside the bar (-1 none) */
    public long getSavedStartOrNone() {
        return savedStart > 0 ? savedStart : -1L;
    }

    /** buffers go into a critical chain project not in tracking mode and not chain locked */
    public boolean canInsertBuffers() {
        return isCritChain() && !isTrackingMode() && !isChainLocked() && isEditable();
    }

    /** a critical chain project saves a baseline once its buffers are in place */
    public boolean canSaveBaseline() {
        return !isCritChain() || hasBufferTask();
    }

    public boolean canWrite() {
        return !isReadOnly() && !isReadOnlyState() && isLockedByCurrentUser();
    }

    /** ends an edit in the Gantt view: the project is changed */
    public long markChangedAndFire() {
        fireProjectChanged();
        return markChanged();
    }

    /** drops what is kept only while the project is open on a client before it is stored */
    public void clearObsoleteProperties() {
        userDataBlocks = null;
        dm.clear();
        cachedDetails = null;
        cachedExtras = null;
    }

    /** forgets the id the project was copied from (a copy saved as a new project) */
    public void clearOriginalId() {
        internalId3 = 0L;
    }

    /** drops the network positions of the tasks so the network view lays them out again */
    public void clearSlotSchedules() {
        for (Object o : taskList) {
            ((Task) o).resetNetworkPosition();
        }
    }

    /**
     * clears the save marks the system keeps on a project being stored; its write lock stays
     * (the stores that must not keep it take it off with applyLock(0))
     */
    public void clearSystemFields() {
        savedFlag = false;
        saveLock = 0L;
    }

    public void clearTaskFlag(int flag) {
        for (Object o : taskList) {
            ((Task) o).clearFlag(flag);
        }
    }

    public void clearTasks() {
        taskList.clear();
        taskIndex.clear();
    }

    /** closes the project: releases its lock and drops it from the sandbox */
    public void close() {
        if (getInternalLock() != 0L && isLockedByCurrentUser()) {
            unlockForCurrentUser();
        }
        if (sandbox != null) {
            sandbox.getProjectRegistry().remove(this, true);
        }
        closed = true;
        release();
    }

    /** adds what the project's tasks and assignments need loaded in the sandbox */
    public void collectRequirements(Sandbox sb, ValidateRequirements requirements) {
        if (performingOrgs != null) {
            requirements.addOrgs(performingOrgs);
        }
        for (Object o : taskList) {
            ((Task) o).collectRequirements(sb, requirements);
        }
    }

    /** a copy of the user field values of the project (the given fields only, all when null) */
    public UserDataBlock collectUserData(ExtIterator fields) {
        if (userDataBlock == null) {
            return new UserDataBlock();
        }
        UserDataBlock copy = new UserDataBlock(userDataBlock);
        if (fields != null) {
            Set keep = new HashSet();
            for (fields.reset(); fields.hasNext(); ) {
                keep.add(fields.next());
            }
            copy.getFields().retainAll(keep);
        }
        return copy;
    }

    /** ends an edit of the project: schedules again and marks it changed */
    public void commit() {
        reschedule();
        recalculate();
        setModified();
        fireProjectChanged();
    }

    public void commitChanges() {
        for (Object o : taskList) {
            ((Task) o).commit();
        }
        commit();
    }

    /** orders projects by name, then version */
    public int compareTo(Object o) {
        Project other = (Project) o;
        int c = String.valueOf(getName()).compareToIgnoreCase(String.valueOf(other.getName()));
        return c != 0 ? c : Integer.compare(getVersion(), other.getVersion());
    }

    /** computes the calculated values of the project: dates rolled up, costs */
    public void computeFields() {
        recalculate();
        recalculateCosts();
    }

    /** asks before the working version overwrites the version saved */
    public boolean confirmOverwrite() {
        return MessageDialog.showConfirm(resources, "ConfirmOverwriteVersion", new Object[] { getName() }) == 0;
    }

    public int countUnsavedTasks() {
        int n = 0;
        for (Object o : taskList) {
            if (((Task) o).hasTemporaryId()) {
                n++;
            }
        }
        return n;
    }

    /** removes the project's buffer tasks (Dissolve Buffers, and Insert Buffers' "Remove existing buffers") */
    public void deleteAllTasks() {
        Object[] all = taskList.toArray();
        for (Object o : all) {
            if (((Task) o).isBuffer()) {
                ((Task) o).remove(getSandbox(), this);
            }
        }
        setModified();
    }

    public boolean deleteTask(Task task) {
        if (!taskList.contains(task)) {
            return false;
        }
        // a summary goes with its subtasks (Dissolve keeps them)
        removeTaskTree(task);
        return true;
    }

    /** removes a summary task and moves its subtasks up one level; false for a plain task */
    public boolean dissolveTask(Task task) {
        if (!task.hasChildren()) {
            return false;
        }
        Task parent = task.getParentTask();
        Object[] children = task.children.toArray();
        for (Object o : children) {
            Task child = (Task) o;
            task.children.remove(child);
            child.recordParentForUndo();
            child.parentTask = null;
            if (parent != null) {
                parent.addChild(child);
            }
        }
        deleteTask(task);
        return true;
    }

    /** tracking changes from now on can be undone */
    private transient boolean trackingUndo;

    public void enableTrackingUndo() {
        trackingUndo = true;
    }

    public void ensureCalculated() {
        if (!loadState.isLoaded(3)) {
            computeFields();
            loadState.setLoaded(3, true);
        }
    }

    /** opens the whole project (its tasks) when only the skeleton is loaded */
    public void ensureLoaded() {
        if (needsLoading()) {
            openFullAnywhere();
        }
    }

    public void ensureLoaded(FieldSandbox fs) {
        if (sandbox == null && fs instanceof Sandbox) {
            setSandbox((Sandbox) fs);
        }
        ensureLoaded();
    }

    /** Fills a Gantt bar from the project: its scheduled span and its baseline span. */
    public void fillBarData(GanttBarData data) {
        long start = getStartTimeValue();
        long finish = getFinishTimeValue();
        data.setDataProvider(this);
        data.setBarStart(start);
        data.setBarEnd(finish);
        data.setTotalStart(start);
        data.setTotalEnd(finish);
        data.setRowStart(start);
        data.setRowEnd(finish);
        data.setVisible(start >= 0);
        if (start >= 0 && finish > start) {
            data.getWorkSlots().addRange(start, finish);
            data.setSpanLength(finish - start);
        }
        data.setBaseStart(getBaselineStart());
        data.setBaseEnd(getBaselineFinish());
    }

    public Task findTask(long internalId) {
        return findTaskById(internalId);
    }

    /** finds among the given tasks the first one with this name */
    public Task findTaskByBrName(String name, ExtIterator tasks) {
        tasks.reset();
        while (tasks.hasNext()) {
            Task t = (Task) tasks.next();
            if (name != null && name.equals(t.getName15())) {
                return t;
            }
        }
        return null;
    }

    public Task findTaskByCode(String code) {
        for (Object o : taskList) {
            Task t = (Task) o;
            if (code != null && code.equals(t.getOutlineNumberPath())) {
                return t;
            }
        }
        return null;
    }

    public Task findTaskByInternalId(long internalId) {
        return findTaskById(internalId);
    }

    public Task findTaskByName(String name) {
        return findTaskByBrName(name, getTaskListIterator());
    }

    /** marks every task of the project finished */
    public void finishTasks() {
        for (Object o : taskList) {
            Task t = (Task) o;
            if (!t.hasChildren() && !t.isFinished()) {
                t.finish();
            }
        }
        recalculate();
        setModified();
    }

    public void fireChanged() {
        setModified();
    }

    public void fireLinksChanged() {
        setModified();
    }

    public void fireProjectChanged() {
        setModified();
    }

    /** sets each task's and link's back reference to the project (after loading) */
    public void fixTaskBackLinks() {
        for (Object o : taskList) {
            Task t = (Task) o;
            t.setProjectNoUndo(this);
        }
        taskIndex.rebuild();
    }

    /** writes the user field values held in the user data blocks into the project and tasks */
    public void flushUserData() {
        // the field values just put are taken into the schedule and the computed values
        reschedule();
        computeFields();
    }

    /** gives the selections taken off for saving back to the project */
    private transient Collection savedSelections;

    public void freeSelections() {
        savedSelections = null;
    }

    public Access getAccess() {
        return access;
    }

    /** the access list of the project (index 0: the project's own, that of its access) */
    public AccessControlList getAcl(int index) {
        return index == 0 && getAccess() != null ? getAccess().getAcl() : null;
    }

    public int getActiveBaseline() {
        return getCurrentBaselineIndex();
    }

    /** the stored user field values (UseCache reads a storable expression's saved value there) */
    public UserDataBlock getActiveUserDataBlock() {
        return getUserDataBlock();
    }

    /** every task of the project, in outline order */
    public ExtIterator getAllTasks() {
        return getTaskListIterator();
    }

    public Task getAnchorTask() {
        return anchorTask;
    }

    /** the stored assignment baseline record (its id keys baseline field access), or null */
    public InternalIdProvider getAssignmentBaseline() {
        return assignmentBaseline;
    }

    /** the assignments (labor, then non-labor) of all the project's tasks */
    public ExtIterator getAssignmentIterator() {
        List all = new ArrayList();
        for (ExtIterator it = getAllTasks(); it.hasNext();) {
            all.addAll(((Task) it.next()).getAssignmentList());
        }
        return new CollectionExtIterator(all);
    }

    /** how progress is entered: the tracking options' mode (3, 4: per task) */
    public int getAssignmentMode() {
        return (int) getTrackingMode();
    }

    public long getBaselineDate(int index) {
        Long d = (Long) baselineDates.get(Integer.valueOf(index));
        return d != null ? d.longValue() : -1L;
    }

    /** the span of the current baseline over the project's tasks (-1 without one) */
    public long getBaselineFinish() {
        long finish = -1L;
        for (ExtIterator it = getAllTasks(); it.hasNext();) {
            finish = Math.max(finish, ((Task) it.next()).getBaselineFinish(getCurrentBaselineIndex()));
        }
        return finish;
    }

    public long getBaselineStart() {
        long start = -1L;
        for (ExtIterator it = getAllTasks(); it.hasNext();) {
            long s = ((Task) it.next()).getBaselineStart(getCurrentBaselineIndex());
            if (s >= 0 && (start < 0 || s < start)) {
                start = s;
            }
        }
        return start;
    }

    public long getBufferAdditiveConst() {
        return bufferAdditiveConst;
    }

    public long getBufferDuration() {
        return bufferAdditiveConst;
    }

    public double getBufferPctOfDuration() {
        return bufferPctOfDuration;
    }

    public double getBufferPctOfSafety() {
        return bufferPctOfSafety;
    }

    public WorkSchedule getCalendar() {
        return calendar != null ? calendar : getWorkSchedule();
    }

    public int getChainMode() {
        return chainMode;
    }

    /** the commitments of the project's own requests (request mode 1) */
    public ExtIterator getCommitments() {
        return getSandbox().getResourceCommitmentHash().getProjectCommitments(this);
    }

    public int getCurrentBaselineIndex() {
        return currentBaselineIndex;
    }

    public int getDefaultRateMode() {
        return defaultRateMode;
    }

    /** the Default Resource Assignment Cost Source column's value (ResAssignmentCostSourceField), new assignments' rate mode */
    public int getRateMode() {
        return defaultRateMode;
    }

    public void setRateMode(int rateMode) {
        this.defaultRateMode = rateMode;
    }

    public DelayedSaveProvider.DelayedSave getDelayedSave() {
        if (delayedSave == null) {
            // created on first use and then reused
            delayedSave = new DelayedSaveProvider.TheDelayedSaver(sandbox, this);
        }
        return delayedSave;
    }

    public boolean getDirtyFlag() {
        return isModified();
    }

    public String getDisplayName(int form) {
        return form == 0 ? getName() : getName() + " (" + getVersionText() + ")";
    }

    public ArrayList getDrumObjects() {
        return drumObjects;
    }

    /** the scale durations are written in: the user's default duration scale (Options) */
    public TimeScale getDurationFormat() {
        return getTimeScaleOptions().getDurationScale();
    }

    private DefaultTimeScaleOptions getTimeScaleOptions() {
        return sandbox != null && sandbox.getUserPreferences() != null
            ? sandbox.getUserPreferences().getDefaultTimeScaleOptions() : new DefaultTimeScaleOptions();
    }

    public long getEg() {
        return eg;
    }

    public long getEnValue() {
        return startTimeValue;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public double getFeedingBufferPercent() {
        return bufferPctOfDuration;
    }

    public int getFilter() {
        return filterMode;
    }

    public int getFilterMode() {
        return filterMode;
    }

    public long getFinishDate() {
        return finishDate;
    }

    /** the finish a reverse leveling pass holds the tasks to: the project's finish */
    public long getFinishLimit() {
        return getFinishDate();
    }

    public long getFinishTimeValue() {
        return finishTimeValue;
    }

    public GanttOverride getGanttOverride() {
        return ganttOverride;
    }

    public Icon getIcon() {
        return getVersionIcon(getVersion());
    }

    /** the project's ID; a project not given one of its own (by a form, an import) is known by its name */
    public String getId() {
        return id != null ? id : getName();
    }

    public InterLink getInterLink() {
        return interLink;
    }

    public long getInternalId() {
        return internalId;
    }

    /** the resource request mode: 1 the project holds the requests, 2 its work packages do */
    public long getKind() {
        return getResourceRequestMode();
    }

    public long getLastModDate() {
        return lastModified;
    }

    public long getLastModified() {
        return lastModified;
    }

    /** the project's locked work packages as the server holds them (task internal id -> person id) */
    public HashMap getLockedWorkPackages() {
        if (getInternalId() <= 0)
            return new HashMap();
        return GetLockedWPsReqProcessor.getLockedWorkPackages(this);
    }

    public BasicUser getManager() {
        return manager;
    }

    public String getName() {
        return name;
    }

    /** The project's name, as lists and chart categories show it. */
    @Override
    public String toString() {
        return getName();
    }

    public Task getNextTask(Task task) {
        int i = taskList.indexOf(task);
        if (taskList.isEmpty()) {
            return null;
        }
        return (Task) taskList.get(i < 0 || i + 1 >= taskList.size() ? 0 : i + 1);
    }

    public Object getOutlineItem() {
        return outlineItem;
    }

    public long getOutlineLevelCount() {
        return outlineLevelCount;
    }

    /** iterates the tasks in outline order from the given one (itself first) */
    public ExtIterator getOutlineNode(OutlineListNode from) {
        int index = Math.max(0, taskList.indexOf(from));
        return new CollectionExtIterator(new ArrayList(taskList.subList(index, taskList.size())));
    }

    public BasicUser getOwner() {
        return owner;
    }

    /** the organizations that perform the project: those set, else the entire organization */
    public PerformingOrgs getPerformingOrgs() {
        if (performingOrgs == null && sandbox != null && sandbox.getRootOrganization() != null)
            return PerformingOrgs.create(sandbox.getRootOrganization());
        return performingOrgs;
    }

    public Object getPerformingOrgsView() {
        return performingOrgsView;
    }

    public long getPeriodEp() {
        return syncStartDate;
    }

    public long getPeriodEq() {
        return syncLatestFinishDate;
    }

    public PortfolioFolder getPortfolioFolder() {
        return portfolioFolder;
    }

    public Task getPreviousTask(Task task) {
        int i = taskList.indexOf(task);
        if (taskList.isEmpty()) {
            return null;
        }
        return (Task) taskList.get(i <= 0 ? taskList.size() - 1 : i - 1);
    }

    public int getPriority() {
        return priority;
    }

    public Project getProject() {
        return project;
    }

    public ExtIterator getProjectAssignments() {
        return getAssignmentIterator();
    }

    /** the stored project baseline record (its id keys baseline field access), or null */
    public InternalIdProvider getProjectBaseline() {
        return projectBaseline;
    }

    public double getProjectBufferPercent() {
        return bufferPctOfSafety;
    }

    public long getProjectID() {
        return getInternalId();
    }

    /** The project's key as the access updates send it (its internal id). */
    public long getLongId() {
        return getInternalId();
    }

    public Organization getProjectOrganization() {
        return projectOrganization;
    }

    public long getProjectType() {
        return getResourceRequestMode();
    }

    /** 1 once the project has been published (it has a publish date), else 0 */
    public long getPublishedCount() {
        return getPublishDate() >= 0 ? 1 : 0;
    }

    /** the internal id of the project's published version (version 0 keeps the id), -1 before its first publish */
    public long getPublishedId() {
        return getPublishDate() >= 0 ? getInternalId() : -1L;
    }

    /** the date the time axis marks for the project ("As Of date of current project") */
    public long getReferenceDate() {
        return getStatusDate();
    }

    public long getReferenceFinish() {
        return getSavedFinish();
    }

    public long getReferenceStart() {
        return getSavedStartOrNone();
    }

    public long getResourceAggregation() {
        return resourceAggregation;
    }

    public long getResourceRequestMode() {
        return resourceRequestMode;
    }

    public long getSavedFinish() {
        return savedFinish;
    }

    public long getSavedStart() {
        return savedStart;
    }

    public Object getScheduleState() {
        return scheduleState;
    }

    /** this project in another version (0: the published one) when open, else this one */
    public Project getSlot(int version) {
        if (version == getVersion() || sandbox == null) {
            return this;
        }
        Project p = sandbox.getProjectRegistry().find(getInternalId(), version);
        return p != null ? p : this;
    }

    public BasicUser getSponsor() {
        return sponsor;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getStartTimeValue() {
        return startTimeValue;
    }

    public int getStatus() {
        return status;
    }

    public long getStatusDate() {
        return statusDate;
    }

    public long getStatusDateValue() {
        return statusDateValue;
    }

    /** the text of a project value named by its column: Name, ID, Version */
    public String getStringField(String name) {
        if ("Name".equalsIgnoreCase(name)) {
            return getName();
        }
        if ("ID".equalsIgnoreCase(name)) {
            return getId();
        }
        if ("Version".equalsIgnoreCase(name)) {
            return versionName(getVersion());
        }
        return null;
    }

    /** iterates the tasks (only leaf tasks unless withSummaries) that meet a criteria */
    public ExtIterator getTaskIterator(Criteria criteria, boolean withSummaries) {
        List list = new ArrayList();
        for (Object o : taskList) {
            Task t = (Task) o;
            if ((withSummaries || !t.hasChildren()) && (criteria == null || criteria.accepts(t))) {
                list.add(t);
            }
        }
        return new CollectionExtIterator(list);
    }

    /** the project's tasks by internal id (Long) */
    public HashMap getTaskMap() {
        HashMap map = new HashMap();
        for (Object o : taskList) {
            Task t = (Task) o;
            map.put(Long.valueOf(t.getInternalId()), t);
        }
        return map;
    }

    /** every task of the project, in outline order */
    public ExtIterator getTasks() {
        return getTaskListIterator();
    }

    public Map getTasksByInternalId() {
        return getTaskMap();
    }

    /** the unit buffers are rounded up to (a day until the buffer dialog sets another) */
    public TimeScale getTimeScale() {
        return timeScale != null ? timeScale : TimeScale.day;
    }

    /** the tracking source (the Tracking Options dialog's and the project form's): its tracking options' mode */
    public long getTrackingMode() {
        return getTrackingOptions().getTrackingMode();
    }

    /** the project's tracking options (the tracking options dialog edits them), the defaults at first */
    public TrackingOptions getTrackingOptions() {
        if (trackingOptions == null) {
            trackingOptions = new TrackingOptions();
        }
        return trackingOptions;
    }

    /** the project's tasks in outline order, as a list and as a tree model */
    public TaskOutlineList getTreeModel() {
        if (treeModel == null) {
            treeModel = new TaskOutlineList(this);
        }
        return treeModel;
    }

    public String getUniqueTaskId() {
        return newTaskId();
    }

    public int getVersion() {
        return version;
    }

    /** the icon of a version of an inactive project */
    public static Icon getVersionBadgeIcon(int version) {
        return versionIcon(version == 0 ? "projpublishedinactive.png" : "projversioninactive.png");
    }

    private static final Map versionIcons = new HashMap();

    /** the icon of a project version (version 0, the published one, has its own) */
    public static Icon getVersionIcon(int version) {
        return versionIcon(version == 0 ? "projpublished.png" : "projversion.png");
    }

    private static synchronized Icon versionIcon(String name) {
        Icon icon = (Icon) versionIcons.get(name);
        if (icon == null) {
            icon = ImageUtil.loadIcon(name);
            versionIcons.put(name, icon);
        }
        return icon;
    }

    public String getVersionText() {
        return versionName(getVersion());
    }

    public boolean getVisible() {
        return visible;
    }

    public long getWbsReportingMethod() {
        return getResourceRequestMode();
    }

    /** The project's place in the workflow of its type; made on first use. */
    private WorkFlowState workflowState;

    /** The workflow put in the project's WorkFlowField (a type definition's owner holds the one picked). */
    private transient WorkFlowItem typeWorkFlow;

    /** the workflow definition of the project's type (projects' workflows are those of provider 1), or null */
    private WorkFlowItem getWorkFlowItem(Sandbox sb) {
        SettableType type = getType(sb);
        if (type == null || type.getWorkFlowItemId() <= 0) {
            return null;
        }
        return sb.getWorkFlowItems(1).findByInternalId(type.getWorkFlowItemId());
    }

    /** the workflow node the project is at (null when its type has no workflow) */
    public WorkFlowNode getWorkFlowNode(Sandbox sb) {
        WorkFlowItem item = getWorkFlowItem(sb);
        if (item == null) {
            return null;
        }
        if (workflowState == null) {
            workflowState = new WorkFlowState(item, Client.getCurrentUser().getInternalID());
        } else {
            workflowState.ensureValidState(sb, item);
        }
        return item.findNodeById(workflowState.getLatestNodeId());
    }

    // ---- WorkFlowInfoProvider: the workflow of the project's type

    @Override
    public WorkFlowItem getItem(Sandbox sb) {
        return getWorkFlowItem(sb);
    }

    @Override
    public WorkFlowState getState(Sandbox sb) {
        if (getWorkFlowItem(sb) == null) {
            return null;
        }
        // made on first use, as the node is looked up
        getWorkFlowNode(sb);
        return workflowState;
    }

    @Override
    public WorkFlowNode getNode(Sandbox sb) {
        return getWorkFlowNode(sb);
    }

    /** the nodes the project went through (its workflow history) */
    @Override
    public List getAssignees(Sandbox sb) {
        WorkFlowItem item = getItem(sb);
        WorkFlowState state = getState(sb);
        if (item == null || state == null || state.getHistoryNodeIds() == null) {
            return null;
        }
        List result = new ArrayList();
        for (Object id : state.getHistoryNodeIds()) {
            result.add(item.findNodeById(((Long) id).longValue()));
        }
        return result;
    }

    @Override
    public Boolean isActive3() {
        return Boolean.valueOf(isActive());
    }

    /** Takes the action of that index at the project's current node (the state form's buttons, the vote column). */
    @Override
    public boolean isActionAllowed(Sandbox sb, int actionType) {
        return performAction(sb, actionType);
    }

    @Override
    public String getLabel() {
        return getName();
    }

    /** the scale work is written in: the user's default effort scale (Options) */
    public TimeScale getWorkFormat() {
        return getTimeScaleOptions().getEffortScale();
    }

    public Object getWorkPackages() {
        return workPackages;
    }

    /** The project's work schedule; a project given none (read from a file or made through the API) takes the domain's default. */
    public WorkSchedule getWorkSchedule() {
        if (workSchedule == null && sandbox != null) {
            setWorkSchedule(sandbox.getWorkSchedules().getDefaultSchedule());
        }
        return workSchedule;
    }

    /** The project's work schedule, as its requests spread their effort over it. */
    public WorkSchedule getWorkScheduleField() {
        return getWorkSchedule();
    }

    /**
     * The validation rule the project is held to on save and publish: the rule its validationRule
     * names among its sandbox's project validation rules (null when it names none).
     */
    public ProjectValidationRule getWorkflow() {
        if (validationRule == null || validationRule.length() == 0 || sandbox == null) {
            return null;
        }
        return sandbox.getProjectValidationRules().findByName(new LocalizableString(validationRule));
    }


    /** the project's start dragged in the Gantt view */
    public void moveStart(long start) {
        setStartTimeValue(start);
        setModified();
    }

    /** true when the current user may read the project */
    public boolean hasAccessRights() {
        return hasPermission(0);
    }

    public boolean hasBufferTask() {
        for (Object o : taskList) {
            if (((Task) o).isBuffer()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCriticalTasks() {
        for (Object o : taskList) {
            if (((Task) o).isCritical()) {
                return true;
            }
        }
        return false;
    }

    /** true when a change of the given task waits for a delayed save */
    public boolean hasDelayedChange(long taskInternalId) {
        Collection pending = delayedSave != null ? delayedSave.getPendingChanges() : null;
        if (pending == null)
            return false;
        for (Object o : pending) {
            FieldDataProvider provider = ((DynamicPersistentObject) o).getProvider();
            if (provider instanceof ViewFieldDataProvider) {
                Task task = ((ViewFieldDataProvider) provider).getTask(sandbox);
                if (task != null && task.getInternalId() == taskInternalId)
                    return true;
            } else if (provider instanceof Task && ((Task) provider).getInternalId() == taskInternalId) {
                return true;
            }
        }
        return false;
    }

    public boolean hasFlaggedTask() {
        for (Object o : taskList) {
            if (((Task) o).getFlags() != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPermission(int type) {
        return access == null || access.hasPermission(type);
    }

    /** field permission (0 read, 1 write) of the project's own requests: as the project's access gives it */
    public boolean checkPermission(Field field, int permission) {
        if (permission == 1 && !isEditable()) {
            return false;
        }
        return hasPermission(permission);
    }

    /** true when the current user may write the given version of a project open in the sandbox */
    public static boolean hasProjectAccess(Sandbox sb, long internalId, int version) {
        Project p = sb.getProjectRegistry().find(internalId, version);
        return p == null || p.hasPermission(1);
    }

    public boolean hasSessionInfo() {
        return getSessionID() != 0L;
    }

    public boolean hasStoredTasks() {
        for (Object o : taskList) {
            if (!((Task) o).hasTemporaryId()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSummaryTasks() {
        for (Object o : taskList) {
            if (((Task) o).isSummary()) {
                return true;
            }
        }
        return false;
    }

    public boolean honorsConstraints() {
        return honorConstraints;
    }

    /** makes each task a subtask of the task above it at its level */
    public void indent(CollectionExtIterator tasks) throws UndoOperationException {
        refuseIfReadOnly();
        for (tasks.reset(); tasks.hasNext(); ) {
            Task t = (Task) tasks.next();
            Task prev = taskList.indexOf(t) > 0 ? getPreviousTask(t) : null;
            while (prev != null && prev.getLevel() > t.getLevel()) {
                prev = prev.getParentTask();
            }
            if (prev == null || prev.getLevel() != t.getLevel()) {
                continue;
            }
            if (t.getParentTask() != null) {
                t.getParentTask().children.remove(t);
            }
            t.recordParentForUndo();
            t.parentTask = null;
            prev.addChild(t);
        }
        updateOutline();
        // the new summaries take their dates from their subtasks
        reschedule();
    }

    /** the settings of a new project: starts today, planning mode, dates honoured */
    public void initDefaults() {
        // a new project starts today, at the beginning of its first working day
        long now = Util.getToday();
        startDate = now;
        startTimeValue = now;
        finishDate = now;
        finishTimeValue = now;
        planningMode = true;
        honorConstraints = true;
        scheduledBackward = false;
        editable = true;
        readOnly = false;
        // a new project works on the domain's default schedule
        if (sandbox != null) {
            setWorkSchedule(sandbox.getWorkSchedules().getDefaultSchedule());
        }
        setModified();
    }

    /** resets the project's caches after it is read */
    public void initialize() {
        invalidate();
        taskIndex.rebuild();
    }

    public boolean insertAfter(Task task, Task after) {
        addTaskAfter(task, after);
        initNewTask(task);
        return true;
    }

    public boolean insertBefore(Task task, Task before) {
        addTaskBefore(task, before);
        initNewTask(task);
        setModified();
        return true;
    }

    /** a task new to the project (no id yet) gets its id, number and dates as an inserted one does */
    private void initNewTask(Task task) {
        if (task.getTaskId() == null) {
            task.initInserted();
        }
    }

    /** puts the project and feeding buffers into the critical chain */
    public void insertBuffers() throws UndoOperationException {
        refuseIfReadOnly();
        // the project buffer follows the tasks that end the chain (leaf tasks without successors);
        // its length is the buffer share of the chain's durations plus the fixed addition
        List chain = new ArrayList();
        List ends = new ArrayList();
        long chainFinish = Long.MIN_VALUE;
        for (Object o : taskList) {
            Task t = (Task) o;
            if (t.hasChildren() || t.isBuffer()) {
                continue;
            }
            chain.add(t);
            if (t.getSuccessorLinks().hasNext() == false) {
                ends.add(t);
                chainFinish = Math.max(chainFinish, t.getFinish());
            }
        }
        if (ends.isEmpty()) {
            return;
        }
        long length = bufferLength(chain, getProjectBufferPercent());
        Task buffer = new Task(sandbox, this);
        buffer.setName(resources.getString("ProjectBufferName"));
        buffer.setTaskId(newTaskId());
        buffer.makeBuffer(true);
        buffer.setStart(chainFinish);
        buffer.setDuration(length);
        addTask(buffer);
        for (Object o : ends) {
            ((Task) o).addSuccessor(buffer);
        }
        updateTaskList();
        setModified();
    }

    /**
     * a buffer's length over its chain by the buffer dialog's calculation method: the root of the
     * sum of the squared durations (chain mode 0, the dialog's default), the dialog's percent of
     * the remaining durations (mode 2, percent of duration), else the buffer's share of them
     */
    private long bufferLength(List chain, double percent) {
        long length;
        if (chainMode == 0) {
            length = CritChain.sqrtBufferLength(chain, bufferAdditiveConst, new ArrayList<Task>());
        } else if (chainMode == 2) {
            length = CritChain.scaledDurationSum(chain, bufferPctOfDuration, bufferAdditiveConst);
        } else {
            length = CritChain.linearBufferLength(chain, percent, bufferAdditiveConst, new ArrayList<Task>());
        }
        // rounded up to the unit the buffer dialogs' "Round up to nearest" leaves on the project
        return CritChain.roundUpToScale(length, getTimeScale());
    }

    /** inserts tasks after a task (at the end when after is null: a drop on the blank row) */
    public void insertTasks(ExtIterator tasks, Task after, boolean renumber) {
        Task prev = after;
        for (tasks.reset(); tasks.hasNext(); ) {
            Task t = (Task) tasks.next();
            addTaskAfter(t, prev);
            prev = t;
        }
        if (renumber) {
            renumberTasks2();
        }
        updateTaskList();
    }

    public void invalidate() {
        loadState.reset();
        hashMinder.reset();
        assignmentCache.reset();
    }

    public void invalidateSchedules() {
        scheduled = false;
        scheduleState = null;
        hashMinder.invalidate();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isChainLocked() {
        return chainLocked;
    }

    /**
     * the whole project (not only some of its work packages) is locked for this user's session, or
     * is a copy checked out to the offline server (held under the offline session's negative id,
     * its lock not the system's); such a copy is checked out whether or not it is open offline
     */
    public boolean isCheckedOut() {
        return isFullProject() && (isLockedByCurrentUser()
                || getSessionID() < 0L && getInternalLock() != Long.MAX_VALUE);
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isConnectToProjectBuffer() {
        return connectToProjectBuffer;
    }

    /** a project whose critical chain mode is set (mode 0: plain critical path project) */
    public boolean isCritChain() {
        return critChain || mode != 0;
    }

    public boolean isDateBased() {
        return dateBased;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /** a summary-only project (of a project list) is edited directly: its assignments are their own providers, as NonLaborAssignment's */
    public boolean isDirectEdit() {
        return isSummaryOnly();
    }

    public boolean isEditable() {
        return !readOnly && !frozen;
    }

    public boolean isForwardScheduled() {
        return !scheduledBackward;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public boolean isFullProject() {
        return !partiallyLoaded;
    }

    public boolean isFullyOpen() {
        return fullyOpen && !partiallyLoaded;
    }

    /** true when the current user of the session may not see every task (tasks must be released) */
    public boolean isHiddenFor(ClientSession session) {
        return isPartiallyLoaded();
    }

    public boolean isHonorRequiredDates() {
        return honorRequiredDates;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isNetworkEditable() {
        return networkEditable;
    }

    public boolean isOrgRestricted() {
        return orgRestricted;
    }

    public boolean isOutlined() {
        return outlined;
    }

    public boolean isPartiallyLoaded() {
        return partiallyLoaded;
    }

    /** a project is persistent once saved: it has its stored internal id (as a task's) */
    public boolean isPersistent() {
        return getInternalId() > 0;
    }

    /** true for a project formula field whose value is kept with the project */
    public static boolean isPersistentFormula(Field field) {
        return isStorableExpression(field);
    }

    public boolean isPlanner() {
        return planner;
    }

    public boolean isPlanningMode() {
        return planningMode;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /** A read-only project refuses a change: the undo operation it belongs to is aborted. */
    private void refuseIfReadOnly() throws UndoOperationException {
        if (readOnly) {
            throw new UndoOperationException();
        }
    }

    public boolean isReadOnlyState() {
        return readOnlyState;
    }

    /** true when the project came up read-only (opened so, or its lock was refused) */
    public boolean isReady() {
        return readOnly;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public boolean isScheduledBackward() {
        return scheduledBackward;
    }

    public boolean isScheduledFromFinish() {
        return scheduledBackward;
    }

    /** a template (version 15): its permissions are the special versions' (AccessPooBundle) */
    public boolean isSpecialVersion() {
        return version == 15;
    }

    /** true for a project field computed by an expression: its value can be stored (cached) */
    public static boolean isStorableExpression(Field field) {
        field = unwrapField(field);
        return field instanceof DefaultField && field.getProviderId() == FDP_ID
                && ((DefaultField) field).expression != null;
    }

    public boolean isSummaryOnly() {
        return summaryOnly;
    }

    /** true when the whole project is loaded (not only some of its work packages) */
    public boolean isTemplateFlag() {
        return isFullProject();
    }

    public boolean isTrackingMode() {
        return !planningMode;
    }

    public boolean isUnloaded() {
        return unloaded;
    }

    public boolean isVersionCompatible() {
        return versionCompatible;
    }

    /** iterates the tasks in outline order from the given one (itself first) */
    public ExtIterator iteratorFrom(OutlineNode from) {
        return taskList.extIteratorAt(from);
    }

    public void load() {
        ensureLoaded();
    }

    public static List load(Project.ServerProjLoader loader, boolean flag, boolean flag2) {
        return readAll(loader);
    }

    /** opens a project of a session by internal id and version (locked when writable) */
    public static Project load(ClientSession session, Sandbox sb, long internalId, int version, boolean writable) {
        return openClientProject(session, sb, internalId, version, writable);
    }

    /** opens fully every project of the iterator that is only partly loaded */
    public static void loadAll(Sandbox sb, ExtIterator projects, Object openType, int level) {
        for (projects.reset(); projects.hasNext(); ) {
            Project p = (Project) projects.next();
            if (p.needsLoading()) {
                p.setSandbox(sb);
                p.openFullAnywhere();
            }
            p.loadState.setLoaded(level, true);
        }
    }

    public static List loadList(PersistentObjectLoader loader, boolean changeContextToProject, boolean flag) {
        return readAll(loader);
    }

    /** reloads the project's strings (the type names among them) for the current locale */
    public static void loadObjectiveTypes() {
        resources = ExtResourceBundle.forBaseName("projectplanner.Project");
        resourceBundle = resources;
        bundle = resources;
    }

    public static List loadProjects(Project.ServerProjLoader loader, boolean withWorkPackages, boolean flag) {
        return readAll(loader);
    }

    /** the projects a batch load gave */
    public static class LoadResult {
        private final List projects = new ArrayList();

        public ExtIterator getProjects() {
            return new CollectionExtIterator(projects);
        }
    }

    /** finishes loading a batch of opened projects (their tasks), locked when writable */
    public static LoadResult loadProjects(Sandbox sb, ExtIterator projects, boolean writable, int level) {
        LoadResult result = new LoadResult();
        for (projects.reset(); projects.hasNext(); ) {
            Project p = (Project) projects.next();
            p.setSandbox(sb);
            if (p.needsLoading()) {
                p.openFullAnywhere();
            }
            // the resources its assignments name are loaded, then the assignments point at them
            ValidateRequirements requirements = new ValidateRequirements();
            p.collectRequirements(sb, requirements);
            sb.validate(requirements, false);
            p.attachToSandbox(sb, null);
            // a project that could not be locked for this session comes up read-only
            if (writable && !p.isLockedByCurrentUser()) {
                if (p.lockProject(false, true) == 0) {
                    p.setReady(true);
                } else {
                    SessionData sd = Client.getSessionData();
                    p.setLockOwner(sd.getInternalPersonID(), sd.getSessionID());
                    p.setReady(false);
                }
            } else {
                p.setReady(!writable);
            }
            p.loadState.setLoaded(level, true);
            result.projects.add(p);
        }
        return result;
    }

    /**
     * completes a project read from its blob in a sandbox, its assignments on the sandbox's
     * resources; false when the user may not see it
     */
    public boolean loadSelf(Sandbox sb, boolean loaded, int level) {
        prepareForSandbox(sb);
        // assignments pointed at the sandbox's own resources are no change to save
        setModified(false);
        setLoaded(loaded);
        loadState.setLoaded(level, loaded);
        if (!hasAccessRights()) {
            return false;
        }
        fixTaskBackLinks();
        return true;
    }

    public void loadTasks() {
        ensureLoaded();
    }

    /** reads the project's work packages when they are not loaded yet */
    public void loadWorkPackages(Object context) {
        if (workPackages == null && sandbox != null && sandbox.isServerSide()) {
            Database db = sandbox.getDatabase();
            DBMetaData meta = db.getMetaData();
            String where = "WHERE " + WorkPackageTableDef.projectIdColumn.getFullName(meta) + " = " + getInternalId()
                    + " AND " + WorkPackageTableDef.versionColumn.getFullName(meta) + " = " + getVersion();
            try {
                setWorkPackages(WorkPackage.loadList(new ServerBlobLoader(db, where, WorkPackageTableDef.workPackageObjColumn)));
            } catch (Exception e) {
                throw new IllegalStateException("Loading work packages failed", e);
            }
        }
        mHasWorkPackages = workPackages instanceof Collection && !((Collection) workPackages).isEmpty();
    }

    /**
     * Locks the project for the current user's session: 0 not locked, 1 partly (work packages),
     * 2 fully. A free project is locked; with force, the user's own lock held by another
     * session is taken over.
     */
    public int lockProject(boolean force, boolean entire) {
        ClientSession session = Util.getClientSession();
        long lockOwner = force ? Client.getCurrentUser().getPersonID() : 0L;
        return ProjectLockReqProcessor.requestLock(session, this, lockOwner, entire, force, false);
    }

    /** true when the current user manages the project */
    public boolean managedByMe() {
        BasicUser me = Client.getCurrentUser();
        return me != null && me.equals(manager);
    }

    public long markChanged() {
        setModified();
        lastModified = System.currentTimeMillis();
        return lastModified;
    }

    public void markDirty() {
        setModified();
    }

    public void markInterLinksUpdated() {
        hashMinder.invalidate(12);
        setModified();
    }

    public void markModified() {
        setModified();
    }

    /** true when only the skeleton of the project is loaded */
    public boolean needsLoading() {
        return !isFullyOpen() || isUnloaded();
    }

    public boolean needsRefresh() {
        return !loadState.isLoaded(1);
    }

    public String newTaskId() {
        // the new task is usually in the list already (see Task.initInserted)
        int n = Math.max(1, taskList.size());
        while (findTaskByUid(String.valueOf(n)) != null) {
            n++;
        }
        return String.valueOf(n);
    }

    public void notifyChanged() {
        setModified();
    }

    /** opens the whole project, locked unless readOnly */
    public void open(boolean readOnly) {
        Project p = openClientProject(null, sandbox, getInternalId(), getVersion(), !readOnly);
        if (p != null) {
            restoreFrom(p);
        }
    }

    /** opens a project by its ID (name) and version key */
    public static Project open(Object context, Sandbox sb, String projectId, Object versionKey, boolean writable) {
        int version = versionKey instanceof Number ? ((Number) versionKey).intValue() : 1;
        return openClientProjectByQuery(context, sb, projectId, version, writable);
    }

    /** opens the project wherever it is kept (client session or the sandbox's database) */
    public void openAnywhere(long asOfTime) {
        if (needsLoading()) {
            openFullAnywhere();
        }
    }

    /** opens a project through a client session by internal id and version (locked when writable) */
    public static Project openClientProject(Object context, Sandbox sb, long internalId, int version, boolean writable) {
        ClientSession session = toSession(context);
        String where = buildWhereByInternalId(session.getDBReqHeader().getMetaData(), internalId, version, false);
        return openProject(sb, new ClientProjLoader(session, where, writable), true, true, false, writable ? 1 : 0);
    }

    private static ClientSession toSession(Object context) {
        if (context instanceof ClientSession) {
            return (ClientSession) context;
        }
        return Util.getClientSession();
    }

    /** opens a project through a client session by its ID and version */
    public static Project openClientProjectByQuery(Object context, Sandbox sb, String projectId, int version, boolean writable) {
        ClientSession session = toSession(context);
        DBMetaData meta = session.getDBReqHeader().getMetaData();
        String where = "WHERE " + ProjectTableDef.idCol.getFullName(meta) + " = " + jdbcQuote(projectId)
                + " AND " + ProjectTableDef.versionCol.getFullName(meta) + " = " + version;
        return openProject(sb, new ClientProjLoader(session, where, writable), true, true, false, writable ? 1 : 0);
    }

    public static Project openClientProjectDefault(Object context, Sandbox sb, long internalId, int version, boolean writable) {
        return openClientProject(context, sb, internalId, version, writable);
    }

    public void openFull(Object location) {
        openFullAnywhere();
    }

    /** loads the whole project (its key set by setSessionInfo) into this object */
    public void openFullAnywhere() {
        loadAnywhere(ProjectTableDef.projectObjCol);
        fullyOpen = true;
        unloaded = false;
    }

    /** reads the project of this key from the column through the client session, or on the server
        from the sandbox's database, and takes its state */
    private void loadAnywhere(ColDef column) {
        PersistentObjectLoader loader;
        if (sandbox != null && sandbox.isServerSide()) {
            Database db = sandbox.getDatabase();
            loader = new ServerBlobLoader(db,
                    buildWhereByInternalId(db.getMetaData(), getInternalId(), getVersion(), false), column);
        } else {
            ClientSession session = Util.getClientSession();
            loader = new ClientBlobLoader(session, column,
                    buildWhereByInternalId(session.getDBReqHeader().getMetaData(), getInternalId(), getVersion(), false), false);
        }
        List list = readAll(loader);
        if (list.isEmpty()) {
            setLoaded(false);
            return;
        }
        Sandbox keep = sandbox;
        restoreFrom((Project) list.get(0));
        setSandbox(keep);
        fixTaskBackLinks();
        setLoaded(true);
    }

    /** opens the one project a loader gives into a sandbox; null when none is found or it may
        not be seen */
    public static Project openProject(Sandbox sb, PersistentObjectLoader loader,
            boolean changeContextToProject, boolean threaded, boolean skeleton, int level) {
        List list = threaded ? threadedLoadList(loader, changeContextToProject, true) : loadList(loader, changeContextToProject, true);
        if (list == null || list.isEmpty()) {
            return null;
        }
        Project p = (Project) list.get(0);
        if (!p.loadSelf(sb, loader.isLoaded(), Math.max(level, 1))) {
            return null;
        }
        p.fullyOpen = !skeleton;
        if (sb != null) {
            sb.getProjectRegistry().register(p);
        }
        return p;
    }

    /** reads a project on the server from the database into a (server side) sandbox */
    public static Project openServerProject(Sandbox sb, Database db,
            long internalId, int version, boolean full) {
        String where = buildWhereByInternalId(db.getMetaData(), internalId, version, false);
        List list = readAll(new ServerProjLoader(db, where));
        if (list.isEmpty()) {
            return null;
        }
        Project p = (Project) list.get(0);
        p.clientSide = false;
        p.bindToSandbox(sb);
        p.fullyOpen = full;
        return p;
    }

    /** loads the skeleton (project values, no tasks) of the project of this key */
    public void openSkeletonAnywhere() {
        if (!isLoaded()) {
            loadAnywhere(ProjectTableDef.skeletonProjectObjCol);
            fullyOpen = false;
        }
    }

    /** moves each task up one level, after its former parent */
    public void outdent(CollectionExtIterator tasks) throws UndoOperationException {
        refuseIfReadOnly();
        for (tasks.reset(); tasks.hasNext(); ) {
            Task t = (Task) tasks.next();
            Task parent = t.getParentTask();
            if (parent == null) {
                continue;
            }
            parent.children.remove(t);
            t.recordParentForUndo();
            t.parentTask = null;
            if (parent.getParentTask() != null) {
                parent.getParentTask().addChild(t);
            }
        }
        updateOutline();
        // the new summaries take their dates from their subtasks
        reschedule();
    }

    /** schedules the project again after an edit in the Gantt view */
    public void rescheduleAndRecalculate() {
        reschedule();
        recalculate();
    }

    /**
     * Performs the workflow action of the given index at the project's current node: the action is
     * recorded for the current user and the project moves on when the action's condition is met
     * (the responsible people are the project's managers). The state name is kept in workFlowState.
     * False when the node has no action of that index.
     */
    public boolean performAction(Sandbox sb, int actionIndex) {
        WorkFlowNode node = getWorkFlowNode(sb);
        if (node == null) {
            return false;
        }
        WorkFlowItem item = getWorkFlowItem(sb);
        ResponsiblePeopleProvider managers = s -> {
            List names = new ArrayList();
            for (BasicUser u : new BasicUser[] { getManager(), getManager2(), getManager3() }) {
                if (u != null) {
                    names.add(u.getLoginID());
                }
            }
            return names;
        };
        for (Object o : node.getActions()) {
            WorkFlowAction action = (WorkFlowAction) o;
            if (action.getActionIndex() != actionIndex) {
                continue;
            }
            long userId = Client.getCurrentUser().getInternalID();
            try {
                if (workflowState.advance(userId, actionIndex, action, item, managers, this, System.currentTimeMillis())) {
                    WorkFlowNode current = item.findNodeById(workflowState.getLatestNodeId());
                    if (current != null) {
                        setWorkFlowState(current.getName());
                    }
                }
            } catch (ExtException e) {
                // the workflow refused the action (e.g. a listener vetoed it)
                throw new IllegalStateException(e.getMessage(), e);
            }
            setModified();
            return true;
        }
        return false;
    }

    /** loads what the load flags ask for: 1 the skeleton, 2 the whole project */
    public void preload(long loadFlags) {
        if ((loadFlags & 2) != 0) {
            ensureLoaded();
        } else if ((loadFlags & 1) != 0) {
            openSkeletonAnywhere();
        }
    }

    public void prepare(FieldSandbox fs) {
        ensureLoaded(fs);
        ensureCalculated();
    }

    /** gets the project ready to be converted (to another project type): every level loaded */
    public void prepareForConversion() {
        ensureLoaded();
        fixTaskBackLinks();
    }

    /** binds the project, its tasks and their assignments to a sandbox */
    public void prepareForSandbox(Sandbox sb) {
        attachToSandbox(sb, null);
    }

    /** binds the project and its tasks to a sandbox; prepareForSandbox binds their assignments once the sandbox holds what they use */
    private void bindToSandbox(Sandbox sb) {
        setSandbox(sb);
        for (Object o : taskList) {
            ((Task) o).bindToSandbox(sb);
        }
        taskIndex.rebuild();
    }

    /** gets the project ready to be stored: computed values current, no client-only state */
    public void prepareForStore() {
        computeFields();
        clearObsoleteProperties();
    }

    public void prepareSave() {
        commitChanges();
        renumberTasks2();
        prepareForStore();
    }

    /** clears the schedule marks before the tasks are scheduled again */
    public void prepareSchedule() {
        for (Object o : taskList) {
            ((Task) o).setProcessed(false);
        }
        invalidateSchedules();
    }

    public void prepareTasks() {
        fixTaskBackLinks();
        renumberTasks2();
    }

    /** an assignment's rate or rate mode changed: costs are recomputed (the edits that change
     *  one mark the project themselves; a new assignment, as a task's default one read by an
     *  export, leaves it unchanged) */
    public void ratesChanged() {
        invalidateCosts();
        recalculateCosts();
    }

    /** rebuilds the outline (levels, numbers, index) after tasks were moved between projects */
    public void rebuildStructure() {
        fixTaskBackLinks();
        updateOutline();
    }

    public void recalculate() {
        // rolls the dates of the summary tasks up from their subtasks, then the project's dates
        long projectStart = Long.MAX_VALUE;
        long projectFinish = Long.MIN_VALUE;
        ExtIterator top = getChildren();
        while (top.hasNext()) {
            Task t = (Task) top.next();
            rollUp(t);
            if (t.getStart() >= 0) {
                projectStart = Math.min(projectStart, t.getStart());
            }
            projectFinish = Math.max(projectFinish, t.getFinish());
        }
        if (projectStart <= projectFinish) {
            startTimeValue = projectStart;
            setFinishTimeValue(projectFinish);
        }
    }

    /** computes the assignments' costs again */
    public void recalculateCosts() {
        // the assignments' costs are computed on demand: the cached values are dropped
        dm.clear();
        assignmentCache.invalidate();
        hashMinder.invalidate(11);
    }

    /** the assignments changed in the save: the cached assignment lookups are dropped */
    public void recordAssignmentChanges(Database db) {
        assignmentCache.invalidate();
        hashMinder.invalidate();
    }

    public void refresh() {
        reschedule();
        recalculate();
        fireProjectChanged();
    }

    public void refreshBaselines() {
        hashMinder.invalidate(10);
        fireProjectChanged();
    }

    /** the critical chain changed: buffers' lengths and schedule again */
    public void refreshChain() {
        updateSchedule();
        fireProjectChanged();
    }

    public void refreshFromSandbox(FieldSandbox fs) {
        if (fs instanceof Sandbox) {
            prepareForSandbox((Sandbox) fs);
        }
        ensureCalculated();
    }

    public void refreshInterLinks() {
        // the linked values of the tasks (and the project) are taken from their sources again
        List linked = new ArrayList();
        if (getInterLink() != null) {
            linked.add(this);
        }
        for (Object o : taskList) {
            if (((Task) o).getInterLink() != null) {
                linked.add(o);
            }
        }
        InterLink.applyToAll(sandbox, new CollectionExtIterator(linked));
        markInterLinksUpdated();
    }

    public void refreshTasks() {
        taskIndex.rebuild();
    }

    public void release() {
        invalidate();
    }

    /** reads the project of the given key again */
    public void reload(long internalId, int version) {
        setSessionInfo(internalId, version);
        setLoaded(false);
        openSkeletonAnywhere();
    }

    public void reloadContents() {
        openFullAnywhere();
    }

    /** after a save the server gave the new tasks their ids: the task index follows */
    /**
     * The tasks got new internal ids: the map of their former ids (see getTasksByInternalId)
     * then gives each former id its new one (Long), as the server's copies of view data need.
     */
    public void remapInternalIds(Map previous) {
        taskIndex.rebuild();
        if (previous != null) {
            for (Object o : previous.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                e.setValue(Long.valueOf(((Task) e.getValue()).getInternalId()));
            }
        }
    }

    /** removes the resource links (links the critical chain put between tasks of one resource) */
    public void removeResourceLinks() {
        for (Object o : taskList) {
            Task t = (Task) o;
            Object[] links = t.predecessorLinkList.toArray();
            for (Object l : links) {
                TaskLink link = (TaskLink) l;
                if (link.isCritChainResLink()) {
                    t.removePredecessorLink(link);
                    if (link.getPredecessor() != null) {
                        link.getPredecessor().removeSuccessorLink(link);
                    }
                }
            }
        }
        setModified();
    }

    /** takes the task selections off the project (into the collection) for the save */
    public boolean removeSelections(Collection selected) {
        for (Object o : taskList) {
            Task t = (Task) o;
            if (t.isSelected()) {
                selected.add(t);
                t.setSelected(false);
            }
        }
        savedSelections = selected;
        return !selected.isEmpty();
    }

    public void removeTaskTree(Task task) {
        ExtIterator d = task.descendantIterator(true);
        List all = new ArrayList();
        while (d.hasNext()) {
            all.add(d.next());
        }
        for (int i = all.size() - 1; i >= 0; i--) {
            ((Task) all.get(i)).remove(getSandbox(), this);
        }
        setModified();
    }

    /**
     * numbers the tasks in outline order: a task keeps its number (as the renumber dialog gave it)
     * while it is above the one before it, else it takes the next one (a new task has none); the
     * number is also the task's outline index (the task table's OutlineIndex)
     */
    public void renumberTasks2() {
        int n = 0;
        for (Object o : taskList) {
            n = Math.max(((Task) o).getTaskNumber(), n + 1);
            ((Task) o).setTaskNumber(n);
            ((Task) o).setOutlineNumber(n);
        }
    }

    public void reschedule() {
        // forward pass over the task links: each task keeps its duration and starts as early as its
        // predecessors allow (finish-to-start 0, start-to-start 1, finish-to-finish 2,
        // start-to-finish 3, each shifted by the link's lag), but not before the project start
        Set done = new HashSet();
        for (Object o : taskList) {
            schedule((Task) o, done, new HashSet());
        }
        recalculate();
        // backward pass: the latest finish each task may have without moving the project's finish
        Set late = new HashSet();
        for (Object o : taskList) {
            scheduleLate((Task) o, late);
        }
        setModified();
    }

    public void reset() {
        invalidate();
        hasChanges = false;
        tasksChanged = false;
    }

    /** takes the project's dates from its tasks */
    public void resetDates() {
        savedStart = startTimeValue;
        savedFinish = finishTimeValue;
        recalculate();
    }

    public void resetForServer() {
        clientSide = false;
        clearObsoleteProperties();
    }

    public void resetPosition() {
        clearSlotSchedules();
    }

    /** takes over the state of another copy of the project (e.g. one opened again) */
    public void restoreFrom(Project other) {
        for (Class c = Project.class; c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    f.set(this, f.get(other));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        fixTaskBackLinks();
    }

    /** puts a removed task back into the project */
    public void restoreTask(Task task) {
        if (!taskList.contains(task)) {
            addTask(task);
        }
        updateTaskList();
    }

    public boolean restrictsToPerformingOrgs() {
        return orgRestricted;
    }

    public void save() {
        saveDefault(getVersion(), null, 0);
    }

    /** saves the project through a session; false when the save failed */
    public boolean save(ClientSession session, int oldVersion, BitSet rights, int flags) {
        try {
            ProjectProcessor.ProcessResult result = ProjectProcessor.saveProject(session, this, oldVersion, rights, flags);
            hasChanges = false;
            // the server's messages (a publish a validation rule refuses, ...), shown as a
            // background save's are (SaveResponseThread)
            if (result != null && result.getMessage().length() > 0) {
                new ProjectProcessor.MessageDialogThread(result.getMessage(), true).run();
            }
            // the project's resource requests are saved with it
            if (result != null && sandbox != null) {
                sandbox.getRequestMap().saveProject(this);
            }
            return result != null;
        } catch (ExtException e) {
            MessageDialog.showError(e.getMessage());
            return false;
        } catch (Exception e) {
            ErrorProcessing.report(e);
            return false;
        }
    }

    public boolean saveDefault(int oldVersion, BitSet rights, int flags) {
        return save(Util.getClientSession(), oldVersion, rights, flags);
    }

    /**
     * Gives the project and its tasks their stored internal ids before they are sent to the
     * server: those with temporary ids (new ones) get ids of the session's block; with release
     * (the project is saved as a new one) every task and the project get new ids and the tasks
     * are unlocked.
     */
    public void saveTasks(ClientSession session, boolean release) throws ExtException {
        if (getInternalId() != -99L && (release || getInternalId() <= 0)) {
            long former = getInternalId();
            boolean registered = sandbox != null && sandbox.isRegistered(this);
            setInternalId(session.allocateId());
            // the sandbox's lists know the project under its new id
            if (sandbox != null) {
                sandbox.getProjectList().unmapProject(former, this);
            }
            if (registered) {
                sandbox.unregister(this);
                sandbox.register(this);
            }
        }
        for (Object o : taskList) {
            Task t = (Task) o;
            if (release || t.hasTemporaryId()) {
                t.setInternalId(session.allocateId());
            }
            t.markSaved();
            if (release) {
                t.setLocked(false);
            }
        }
        tasksChanged = false;
    }

    public void setAccess(Access access2) {
        this.access = access2;
    }

    public void setActive(boolean item) {
        this.active = item;
    }

    /** saves the tasks' current dates into a baseline (mode 1: all tasks) */
    public void setBaseline(int index, int mode) {
        for (Object o : taskList) {
            ((Task) o).saveBaseline(index, mode);
        }
        setBaselineDate(index, System.currentTimeMillis());
        updateBaselines();
    }

    /**
     * Notes that tasks were saved into a baseline by a client: the baseline is dated now and the
     * project's baselines are brought up to date.
     */
    public void setBaselineSaved(int index, long clientId) {
        setBaselineDate(index, System.currentTimeMillis());
        updateBaselines();
    }

    public void setBaselineDate(int index, long date) {
        baselineDates.put(Integer.valueOf(index), Long.valueOf(date));
        setModified();
    }

    public void setBufferAdditiveConst(long id) {
        this.bufferAdditiveConst = id;
    }

    public void setBufferPctOfDuration(double value) {
        this.bufferPctOfDuration = value;
    }

    public void setBufferPctOfSafety(double value) {
        this.bufferPctOfSafety = value;
    }

    public void setChainMode(int index) {
        this.chainMode = index;
    }

    public void setConnectToProjectBuffer(boolean flag) {
        this.connectToProjectBuffer = flag;
    }

    public void setCritChainParams(int chainMode, double projectBufferPercent, double feedingBufferPercent, long bufferDuration) {
        this.chainMode = chainMode;
        // the same values the buffer dialog keeps (project and feeding buffer size, added duration)
        this.bufferPctOfSafety = projectBufferPercent;
        this.bufferPctOfDuration = feedingBufferPercent;
        this.bufferAdditiveConst = bufferDuration;
        setModified();
    }

    /**
     * Makes baseline slot {@code value} (0-based, an Integer from the Set Current Baseline dialog)
     * the one the views and the baseline fields read through {@link #getCurrentBaselineIndex()}.
     * The change is recorded for undo inside an active undo sequence.
     */
    public void setCurrentBaseline(Object value) {
        this.currentBaseline = value;
        if (!(value instanceof Number)) {
            return;
        }
        final int index = ((Number) value).intValue();
        if (index == currentBaselineIndex || index < 0) {
            return;
        }
        final int previous = currentBaselineIndex;
        ExtUndoManager undo = ExtUndoManager.getActiveManager();
        if (undo != null && undo.isSequenceActive()) {
            undo.addEdit(new ExtUndo("Set current baseline") {
                @Override
                public void undo() {
                    super.undo();
                    currentBaselineIndex = previous;
                    refreshBaselines();
                }

                @Override
                public void redo() {
                    super.redo();
                    currentBaselineIndex = index;
                    refreshBaselines();
                }
            });
        }
        currentBaselineIndex = index;
        setModified();
    }

    public void setDateBased(boolean flag) {
        this.dateBased = flag;
    }

    public void setDates(long start, long finish, boolean setSaved) {
        startDate = start;
        startTimeValue = start;
        finishDate = finish;
        finishTimeValue = finish;
        if (setSaved) {
            savedStart = start;
            savedFinish = finish;
        }
    }

    public void setDbStateAll(int index) {
        this.dbStateAll = index;
    }

    public void setDrumObjects(LinkedNodeList drums) {
        drumObjects = drums == null ? null : new ArrayList(drums);
    }

    /** moves the project's start (as Synchronize Projects does); the start before is recorded in the open undo sequence */
    public long setEnValue(long value) {
        long old = startTimeValue;
        ExtUndoManager um = ExtUndoManager.getActiveManager();
        if (um != null && um.isSequenceActive())
            um.addUndo(new UndoObjectEdit(new UndoObjectEdit.ObjectChanger() {
                public Object get(int index) { return startTimeValue; }
                public void set(int index, Object value) { setStartTimeValue((Long) value); }
            }, "Project start"));
        setStartTimeValue(value);
        return old;
    }

    /** the set of task ids a filter mode keeps (null: all tasks) */
    private transient HashSet filterSet;

    public void setFilter(int mode, HashSet taskIds) {
        filterMode = mode;
        filterSet = taskIds;
    }

    /** the tasks the filter keeps (the work packages being saved), null for all */
    public HashSet getFilterSet() {
        return filterSet;
    }

    public void setFinishTimeValue(long finish) {
        finishTimeValue = finish;
        finishDate = finish;
    }

    public void setGanttOverride(GanttOverride ganttOverride2) {
        this.ganttOverride = ganttOverride2;
    }

    public void setHonorConstraints(boolean flag) {
        this.honorConstraints = flag;
    }

    /** sets the project's id; the id before is recorded in the open undo sequence */
    public void setId(String name) {
        ExtUndoManager um = ExtUndoManager.getActiveManager();
        if (um != null && um.isSequenceActive())
            um.addUndo(new UndoObjectEdit(new UndoObjectEdit.ObjectChanger() {
                public Object get(int index) { return id; }
                public void set(int index, Object value) { id = (String) value; }
            }, "Project id"));
        this.id = name;
    }

    public void setInterLink(InterLink interLink2) {
        this.interLink = interLink2;
    }

    public void setInternalId(long id) {
        this.internalId = id;
    }

    /** the project's internal id, as a skeleton or a synchronized project gives it */
    public void setInternalId3(long id) {
        setInternalId(id);
    }

    public void setLastModified(long personId, long time) {
        lastModifiedBy = personId;
        lastModified = time;
    }

    /** moves a task to an outline level (under the task above it) */
    public void setLevel(Task task, int level) throws UndoOperationException {
        while (task.getLevel() < level) {
            int before = task.getLevel();
            indent(new CollectionExtIterator(Collections.singletonList(task)));
            if (task.getLevel() == before) {
                break;
            }
        }
        while (task.getLevel() > level) {
            outdent(new CollectionExtIterator(Collections.singletonList(task)));
        }
    }

    public void setLoaded(boolean flag) {
        this.loaded = flag;
    }

    public void setManager(BasicUser basicUser) {
        this.manager = basicUser;
    }

    /** sets the project's name (the name getName answers); an ID that was the name follows it */
    public void setName6(Object name6) {
        if (id != null && id.equals(getName())) {
            id = (String) name6;
        }
        setName((String) name6);
    }

    public void setOptions(Object value) {
        this.options = value;
    }

    public void setOwner(BasicUser basicUser) {
        this.owner = basicUser;
    }

    public void setPerformingOrgs(PerformingOrgs performingOrgs2) {
        this.performingOrgs = performingOrgs2;
    }

    public void setPortfolioFolder(PortfolioFolder portfolioFolder2) {
        this.portfolioFolder = portfolioFolder2;
    }

    /** the project's manager (its first manager, see setManager) */
    public void setProjectManager(BasicUser projectManager) {
        setManager(projectManager);
    }

    public void setPublishDate(long id) {
        this.publishDate = id;
    }

    public void setReady(boolean flag) {
        this.readOnly = flag;
    }

    public void setRefreshing(boolean flag) {
        this.refreshing = flag;
    }

    public void setRevision(long id) {
        this.revision = id;
    }

    public void setSandbox(Sandbox sandbox2) {
        this.sandbox = sandbox2;
    }

    public void setSaveLock(long id) {
        this.saveLock = id;
    }

    public void setSavedFlag(boolean flag) {
        this.savedFlag = flag;
    }

    public void setScheduleState(Object value) {
        this.scheduleState = value;
    }

    public void setSession(Object offlineSession) {
        this.session = offlineSession;
    }

    /** sets the key of a project to be opened (see openFullAnywhere) */
    public void setSessionInfo(long internalId, int version) {
        setInternalId(internalId);
        setVersion(version);
        setSessionID(internalId);
    }

    /**
     * Gives the project the type; with applyDefaults (a project made new of the type, NewAction)
     * the type's Target/Data pairs (its validation rule, ...) are set on the project.
     */
    public void setSettableType(SettableType type, boolean applyDefaults) {
        typeId = type == null ? 0L : type.getInternalId();
        if (applyDefaults) {
            if (type != null && sandbox != null) {
                type.applyFieldData(sandbox, this);
            }
            setModified();
        }
    }

    public void setSponsor(BasicUser basicUser) {
        this.sponsor = basicUser;
    }

    public void setStartTimeValue(long start) {
        startTimeValue = start;
        startDate = start;
    }

    public void setStatusDateValue(long id) {
        this.statusDateValue = id;
    }

    public void setSummaryOnly(boolean flag) {
        this.summaryOnly = flag;
    }

    public void setSuspended(boolean flag) {
        this.suspended = flag;
    }


    public void setTimeScale(TimeScale scale) {
        this.timeScale = scale;
        this.timeScaleOrdinal = scale != null ? scale.getOrdinal() : -1;
    }

    public void setTrackingMode(int mode) {
        getTrackingOptions().setTrackingMode(mode);
    }

    public void setVersion(int index) {
        this.version = index;
    }

    public void setWorkPackages(Object value) {
        this.workPackages = value;
    }

    public void setWorkSchedule(WorkSchedule schedule) {
        workSchedule = schedule;
        calendar = schedule;
    }

    private transient boolean fieldCache;

    public void startFieldCache() {
        fieldCache = true;
    }

    public void stopFieldCache() {
        fieldCache = false;
        hashMinder.invalidate();
    }

    public void switchToPlanningMode() {
        planningMode = true;
        chainLocked = false;
        setModified();
        fireProjectChanged();
    }

    /** tracking locks the chain: its buffers stay as planned and the chain budget may be saved */
    public void switchToTrackingMode() {
        planningMode = false;
        chainLocked = true;
        setModified();
        fireProjectChanged();
    }

    /** sets the height of the project's row in the Gantt view */
    public void setRowHeight(int height) {
        rowHeight = height;
        setModified();
    }

    public ExtIterator taskIterator() {
        return getTaskListIterator();
    }

    public ExtListIterator taskListIterator() {
        return taskList.extListIterator();
    }

    /** reads the projects of a loader on a worker thread (the caller waits for it) */
    public static LinkedNodeList threadedLoadList(final PersistentObjectLoader loader,
            boolean changeContextToProject, boolean all) {
        final LinkedNodeList list = new LinkedNodeList();
        final RuntimeException[] failure = new RuntimeException[1];
        Thread worker = new Thread("ProjectLoader") {
            @Override
            public void run() {
                try {
                    list.addAll(readAll(loader));
                } catch (RuntimeException e) {
                    failure[0] = e;
                }
            }
        };
        StaticContainer.registerThread(worker);
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            StaticContainer.threadContainers.remove(worker);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        return list;
    }

    /**
     * moves this project's tasks (a template opened for Insert Template) into the target project
     * after the given task (at its end when null), as new tasks of the target with their outline and links
     */
    public boolean transferTask(Project target, Task after) {
        if (target == null || target == this || taskList.isEmpty()) {
            return false;
        }
        Task prev = after;
        if (after != null) {
            ExtIterator sub = after.getSubtasks(true);
            while (sub.hasNext()) {
                prev = (Task) sub.next();
            }
        }
        for (Object o : new ArrayList(taskList)) {
            Task task = (Task) o;
            taskList.remove(task);
            task.setInternalId(0L);
            task.setTaskId(null);
            target.addTaskAfter(task, prev);
            if (task.getParentTask() == null && after != null && after.getParentTask() != null) {
                after.getParentTask().addChild(task);
            }
            task.markModified();
            prev = task;
        }
        target.renumberTasks2();
        target.updateTaskList();
        setModified();
        target.setModified();
        return true;
    }

    public void unitsChanged() {
        recalculateCosts();
        reschedule();
        setModified();
    }

    /** releases the project's lock (and its tasks' locks) held by the session */
    public boolean unlockAll(ClientSession session, boolean refetch) {
        try {
            boolean ok = ProjectUnlockReqProcessor.unlockProject(session, this, refetch);
            if (ok) {
                setInternalLock(0L);
                for (Object o : taskList) {
                    ((Task) o).setLocked(false);
                }
            }
            return ok;
        } catch (ExtException e) {
            return false;
        }
    }

    public void unlockForCurrentUser() {
        if (isLockedByCurrentUser()) {
            unlockAll(Util.getClientSession(), false);
        }
    }

    public void unlockTask(Task task) {
        unlockTask(Util.getClientSession(), task, false, false);
    }

    /** releases the lock on one task (its work package) */
    public void unlockTask(ClientSession session, Task task, boolean refetch, boolean withSubtasks) {
        task.setLocked(false);
        if (withSubtasks) {
            ExtIterator sub = task.getSubtasks(true);
            while (sub.hasNext()) {
                ((Task) sub.next()).setLocked(false);
            }
        }
    }

    /** the field a view based field stands for (the field itself when it wraps none) */
    public static Field unwrapField(Field field) {
        while (field instanceof ViewBasedField
                && ((ViewBasedField) field).getSourceField() != null
                && ((ViewBasedField) field).getSourceField() != field) {
            field = ((ViewBasedField) field).getSourceField();
        }
        return field;
    }

    /** sets the lengths of the given buffers from the current chain parameters; returns how many */
    public int updateCritChainTasks(ArrayList buffers) {
        int count = 0;
        for (Object o : buffers) {
            Task buffer = (Task) o;
            if (buffer.getProject() != this || !buffer.isBuffer()) {
                continue;
            }
            // the chain is every task that leads into the buffer, measured as insertBuffers does;
            // the length is working time on the buffer's calendar
            List chain = new ArrayList();
            List open = new ArrayList();
            open.add(buffer);
            while (!open.isEmpty()) {
                ExtIterator preds = ((Task) open.remove(0)).predecessorIterator();
                while (preds.hasNext()) {
                    Task pred = ((TaskLink) preds.next()).getPredecessor();
                    if (pred != null && !pred.isBuffer() && !chain.contains(pred)) {
                        chain.add(pred);
                        open.add(pred);
                    }
                }
            }
            double percent = buffer.getSuccessorLinks().hasNext() ? getFeedingBufferPercent() : getProjectBufferPercent();
            long length = bufferLength(chain, percent);
            buffer.setDuration(length);
            count++;
        }
        if (count > 0) {
            setModified();
        }
        return count;
    }

    /** puts the task list in outline order (parents before their subtasks) and renumbers it */
    public void updateOutline() {
        List ordered = new ArrayList();
        ExtIterator top = getChildren();
        while (top.hasNext()) {
            Task t = (Task) top.next();
            ordered.add(t);
            ExtIterator sub = t.descendantIterator(false);
            while (sub.hasNext()) {
                ordered.add(sub.next());
            }
        }
        if (ordered.size() == taskList.size()) {
            taskList.clear();
            taskList.addAll(ordered);
        }
        renumberTasks2();
        updateTaskList();
        setModified();
    }

    public void updateOutlineLevels() {
        for (Object o : taskList) {
            Task t = (Task) o;
            t.setOutlineLevel(t.getLevel());
        }
    }

    public void updateRollups() {
        recalculate();
    }

    public void updateSchedule() {
        prepareSchedule();
        reschedule();
        recalculate();
        scheduled = true;
    }

    public void updateTaskOrder() {
        updateOutline();
    }

    public void updateTasks() {
        reschedule();
        recalculate();
        fireLinksChanged();
    }

    public void updateTotals() {
        recalculate();
        recalculateCosts();
    }

    public boolean usesOrganizationRates() {
        return defaultRateMode == 1;
    }

    public static String versionName(int version) {
        if (version == 0) {
            return resources.getString("Published_version");
        }
        return MessageFormat.format(resources.getString("Version_0_"), new Object[] {Integer.valueOf(version)});
    }

    /** the transfer flavour of a dragged project */
    public static DataFlavor getTransferFlavor() {
        return new NamedDataFlavor(Project.class.getName(), byte[].class, "Project");
    }



    /* Fields of a project (Project.*Field, provider FDP_ID): ids with evidence are kept (id 0 and name 1 by
       OpenSaveGrid/AddTaskGrid, scheduled start/finish 7/8, work schedule 10, baseline start/finish 29/30 by
       SampleProject's expressions, type 132 and validation rule 133 by WorkFlowSetupObject, and the ids SampleProject
       passes); the others are numbered in the order SampleProject, then SampleXMLProject, add them. */

    /** The sum of a task field (provider Task.FDP_ID) over the project's tasks without subtasks. */
    public double sumOfTasks(FieldSandbox sandbox, int taskFieldId) {
        Field field = FieldSandboxUtilities.findFieldByIds(sandbox, Task.FDP_ID, taskFieldId);
        double sum = 0;
        ExtIterator it = getAllTasks();
        if (field == null || it == null) {
            return 0;
        }
        for (it.reset(); it.hasNext();) {
            Task t = (Task) it.next();
            if (t.isParent()) {
                continue;
            }
            FieldData d = field.fetchData(sandbox, t, null);
            if (d != null) {
                sum += d.getDoubleValue();
            }
        }
        return sum;
    }

    /** The labor (labor) or non-labor assignments of all the project's tasks. */
    public ExtIterator assignmentsOfTasks(boolean labor) {
        ArrayList result = new ArrayList();
        ExtIterator it = getAllTasks();
        if (it != null) {
            for (it.reset(); it.hasNext();) {
                Task t = (Task) it.next();
                ExtIterator a = labor ? t.getLaborAssignmentIterator() : t.getNonLaborAssignmentIterator();
                if (a != null) {
                    for (a.reset(); a.hasNext();) {
                        result.add(a.next());
                    }
                }
            }
        }
        return new CollectionExtIterator(result);
    }

    /** The resources (labor) or cost items of the project's assignments. */
    public ExtIterator resourcesOfTasks(boolean labor) {
        return Task.resourcesOf(assignmentsOfTasks(labor));
    }

    public ExtIterator workPackageTasks() {
        ArrayList result = new ArrayList();
        ExtIterator it = getAllTasks();
        if (it != null) {
            for (it.reset(); it.hasNext();) {
                Task t = (Task) it.next();
                if (t.isWorkPackage()) {
                    result.add(t);
                }
            }
        }
        return new CollectionExtIterator(result);
    }

    /** The drums (critical chain) that are resources (resources) or cost items. */
    public ExtIterator drumObjects(boolean resources) {
        ArrayList result = new ArrayList();
        List drums = getDrumObjects();
        if (drums != null) {
            for (Object o : drums) {
                boolean isResource = o instanceof Resource && !(o instanceof Cost);
                if (isResource == resources && !(o instanceof JobClassification)) {
                    result.add(o);
                }
            }
        }
        return new CollectionExtIterator(result);
    }

    /** The drums (critical chain) that are job classifications. */
    public ExtIterator drumJobClasses() {
        ArrayList result = new ArrayList();
        List drums = getDrumObjects();
        if (drums != null) {
            for (Object o : drums) {
                if (o instanceof JobClassification) {
                    result.add(o);
                }
            }
        }
        return new CollectionExtIterator(result);
    }

    /** The project's type (SettableType), found by its id in the sandbox's project type list. */
    @Override
    public SettableType getType(FieldSandbox fs) {
        if (typeId == 0 || !(fs instanceof Sandbox)) {
            return null;
        }
        return ((Sandbox) fs).getTypeList(FDP_ID).findById(typeId);
    }

    @Override
    public void setType(SettableType type) {
        setSettableType(type, false);
    }

    /* Values of the project fields (Project.*Field) that nothing else keeps. */
    public void setStatusDate(long value) {
        this.statusDate = value;
    }

    public void setHonorRequiredDates(boolean value) {
        this.honorRequiredDates = value;
    }

    private boolean approved;

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean value) {
        this.approved = value;
    }

    private long createDate;

    public long getCreateDate() {
        return createDate;
    }

    private int defaultDistributionType;

    public int getDefaultDistributionType() {
        return defaultDistributionType;
    }

    public void setDefaultDistributionType(int value) {
        this.defaultDistributionType = value;
    }

    private int defaultEVMethod;

    public int getDefaultEVMethod() {
        return defaultEVMethod;
    }

    public void setDefaultEVMethod(int value) {
        this.defaultEVMethod = value;
    }

    private long finishConstraint;

    public long getFinishConstraint() {
        return finishConstraint;
    }

    public void setFinishConstraint(long value) {
        this.finishConstraint = value;
    }

    private boolean fixedProject;

    public boolean isFixedProject() {
        return fixedProject;
    }

    public void setFixedProject(boolean value) {
        this.fixedProject = value;
    }

    private int generation;

    public int getGeneration() {
        return generation;
    }

    private String interlinkSourceInfo;

    public String getInterlinkSourceInfo() {
        return interlinkSourceInfo;
    }

    public void setInterlinkSourceInfo(String value) {
        this.interlinkSourceInfo = value;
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

    public void setPriority(int value) {
        this.priority = value;
    }

    private String loggedInUsersPermissions;

    public String getLoggedInUsersPermissions() {
        return loggedInUsersPermissions;
    }

    private BasicUser manager2;

    public BasicUser getManager2() {
        return manager2;
    }

    public void setManager2(BasicUser value) {
        this.manager2 = value;
    }

    private BasicUser manager3;

    public BasicUser getManager3() {
        return manager3;
    }

    public void setManager3(BasicUser value) {
        this.manager3 = value;
    }

    private int maxTaskId;

    public int getMaxTaskId() {
        return maxTaskId;
    }

    public void setMaxTaskId(int value) {
        this.maxTaskId = value;
    }

    private int ordinalRank;

    public int getOrdinalRank() {
        return ordinalRank;
    }

    public void setOrdinalRank(int value) {
        this.ordinalRank = value;
    }

    private double ordinalsMetric;

    public double getOrdinalsMetric() {
        return ordinalsMetric;
    }

    public void setOrdinalsMetric(double value) {
        this.ordinalsMetric = value;
    }

    private String parentAssignments;

    public String getParentAssignments() {
        return parentAssignments;
    }

    public void setParentAssignments(String value) {
        this.parentAssignments = value;
    }

    private double percentComplete;

    public double getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(double value) {
        this.percentComplete = value;
    }

    private long prevPublishedDate;

    public long getPrevPublishedDate() {
        return prevPublishedDate;
    }

    public long getPublishDate() {
        return publishDate;
    }

    public void setResourceRequestMode(long value) {
        this.resourceRequestMode = value;
    }

    public void setOrgRestricted(boolean value) {
        this.orgRestricted = value;
    }

    private int savedStatus;

    public int getSavedStatus() {
        return savedStatus;
    }

    private double scaledMetric;

    public double getScaledMetric() {
        return scaledMetric;
    }

    public void setScaledMetric(double value) {
        this.scaledMetric = value;
    }

    private double scaledRank;

    public double getScaledRank() {
        return scaledRank;
    }

    public void setScaledRank(double value) {
        this.scaledRank = value;
    }

    public void setForwardScheduled(boolean value) {
        this.scheduledBackward = !value;
    }

    public long getTypeId() {
        return typeId;
    }

    public void setTypeId(long value) {
        this.typeId = value;
    }

    private boolean singleCriticalPath;

    public boolean isSingleCriticalPath() {
        return singleCriticalPath;
    }

    public void setSingleCriticalPath(boolean value) {
        this.singleCriticalPath = value;
    }

    private int softAsgnMatch;

    public int getSoftAsgnMatch() {
        return softAsgnMatch;
    }

    public void setSoftAsgnMatch(int value) {
        this.softAsgnMatch = value;
    }

    private int softAssignmentCostSource;

    public int getSoftAssignmentCostSource() {
        return softAssignmentCostSource;
    }

    public void setSoftAssignmentCostSource(int value) {
        this.softAssignmentCostSource = value;
    }

    /** the date the project's tasks may start from: its start date */
    public long getStartConstraint() {
        return startDate;
    }

    public void setStartConstraint(long value) {
        UndoObjectEdit edit = new UndoObjectEdit(new UndoObjectEdit.ObjectChanger() {
            public Object get(int index) { return startTimeValue; }
            public void set(int index, Object value) { setStartTimeValue((Long) value); }
        }, "Project start");
        setStartTimeValue(value);
        // the tasks move with the project's start, as a typed task date moves them
        reschedule();
        // recorded after the tasks' moves, so an undo puts the start back before they are scheduled again
        ExtUndoManager um = ExtUndoManager.getActiveManager();
        if (um != null && um.isSequenceActive())
            um.addUndo(edit);
    }

    private long syncLatestFinishDate = -1L;

    public long getSyncLatestFinishDate() {
        return syncLatestFinishDate;
    }

    public void setSyncLatestFinishDate(long value) {
        this.syncLatestFinishDate = value;
    }

    private long syncStartDate = -1L;

    public long getSyncStartDate() {
        return syncStartDate;
    }

    public void setSyncStartDate(long value) {
        this.syncStartDate = value;
    }

    private boolean timesheetReviewBeforeApply;

    public boolean isTimesheetReviewBeforeApply() {
        return timesheetReviewBeforeApply;
    }

    public void setTimesheetReviewBeforeApply(boolean value) {
        this.timesheetReviewBeforeApply = value;
    }

    private boolean timesheetReviewBeforeApproval;

    public boolean isTimesheetReviewBeforeApproval() {
        return timesheetReviewBeforeApproval;
    }

    public void setTimesheetReviewBeforeApproval(boolean value) {
        this.timesheetReviewBeforeApproval = value;
    }

    private boolean trackActFromSrcOnly;

    public boolean isTrackActFromSrcOnly() {
        return trackActFromSrcOnly;
    }

    public void setTrackActFromSrcOnly(boolean value) {
        this.trackActFromSrcOnly = value;
    }

    private boolean useMaxTaskId;

    public boolean isUseMaxTaskId() {
        return useMaxTaskId;
    }

    public void setUseMaxTaskId(boolean value) {
        this.useMaxTaskId = value;
    }

    private boolean usePromotionAnalysis;

    public boolean isUsePromotionAnalysis() {
        return usePromotionAnalysis;
    }

    public void setUsePromotionAnalysis(boolean value) {
        this.usePromotionAnalysis = value;
    }

    private String validationRule;

    public String getValidationRule() {
        return validationRule;
    }

    public void setValidationRule(String value) {
        this.validationRule = value;
    }

    private String workFlowState;

    public String getWorkFlowState() {
        return workFlowState;
    }

    public void setWorkFlowState(String value) {
        this.workFlowState = value;
    }

    public static class ACWPField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ACWPField() {
            // Serialization only
        }

        public ACWPField(Sandbox sandbox) {
            super(FDP_ID, 47, 1, SampleProject.resourceBundle, "ACWPFld", new XMLFieldItem("ACWP", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 75));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class ActiveField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ActiveField() {
            // Serialization only
        }

        public ActiveField(Sandbox sandbox) {
            super(FDP_ID, 74, 1, SampleProject.resourceBundle, "ActiveFld", new XMLFieldItem("Active", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldBooleanData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldBooleanData(sandbox, o.isActive());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setActive(((FieldBooleanData) data).booleanValue());
            o.setModified();
        }
    }

    public static class ActualCostField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ActualCostField() {
            // Serialization only
        }

        public ActualCostField(Sandbox sandbox) {
            super(FDP_ID, 19, 1, SampleProject.resourceBundle, "ActualCostFld", new XMLFieldItem("ActualCost", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 60));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class ActualCostItemCostField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ActualCostItemCostField() {
            // Serialization only
        }

        public ActualCostItemCostField(Sandbox sandbox) {
            super(FDP_ID, 18, 1, SampleProject.resourceBundle, "ActualCostItemCostFld", new XMLFieldItem("ActualCostItemCost", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 59));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class ActualLaborCostField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ActualLaborCostField() {
            // Serialization only
        }

        public ActualLaborCostField(Sandbox sandbox) {
            super(FDP_ID, 17, 1, SampleProject.resourceBundle, "ActualLaborCostFld", new XMLFieldItem("ActualLaborCost", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 58));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class ActualLaborEffortField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ActualLaborEffortField() {
            // Serialization only
        }

        public ActualLaborEffortField(Sandbox sandbox) {
            super(FDP_ID, 16, 1, SampleProject.resourceBundle, "ActualLaborEffortFld", new XMLFieldItem("ActualLaborEffort", false, false), new FieldEffortData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldEffortData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldEffortData(sandbox, o.sumOfTasks(sandbox, 57), TimeScale.hour);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class ApprovedField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ApprovedField() {
            // Serialization only
        }

        public ApprovedField(Sandbox sandbox) {
            super(FDP_ID, 42, 1, SampleProject.resourceBundle, "ApprovedFld", new XMLFieldItem("Approved", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldBooleanData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldBooleanData(sandbox, o.isApproved());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setApproved(((FieldBooleanData) data).booleanValue());
            o.setModified();
        }
    }

    public static class AsOfDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public AsOfDateField() {
            // Serialization only
        }

        public AsOfDateField(Sandbox sandbox) {
            super(FDP_ID, 39, 1, SampleProject.resourceBundle, "AsOfDateFld", new XMLFieldItem("AsOfDate", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDateData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDateData(sandbox, o.getStatusDate());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setStatusDate(data.getLongValue());
            o.setModified();
        }
    }

    public static class BCWPField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BCWPField() {
            // Serialization only
        }

        public BCWPField(Sandbox sandbox) {
            super(FDP_ID, 53, 1, SampleProject.resourceBundle, "BCWPFld", new XMLFieldItem("BCWP", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 81));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class BCWSField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BCWSField() {
            // Serialization only
        }

        public BCWSField(Sandbox sandbox) {
            super(FDP_ID, 50, 1, SampleProject.resourceBundle, "BCWSFld", new XMLFieldItem("BCWS", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 78));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    /** The date a numbered baseline (zero-based index) was saved. */
    public static class BaseSavedDateField extends DefaultField {
        public static final long serialVersionUID = 1L;
        private int baselineIndex;

        public BaseSavedDateField() {
            // Serialization only
        }

        public BaseSavedDateField(Sandbox sandbox, int fieldId, String key, int baselineIndex) {
            super(FDP_ID, fieldId, 1, SampleProject.resourceBundle, key, new FieldDateData(sandbox), FieldDataOperator.none());
            this.baselineIndex = baselineIndex;
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDateData(sandbox);
            }
            return new FieldDateData(sandbox, ((Project) fdp).getBaselineDate(baselineIndex));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // set when the baseline is saved
        }
    }

    public static class BaselineCostField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BaselineCostField() {
            // Serialization only
        }

        public BaselineCostField(Sandbox sandbox) {
            super(FDP_ID, 27, 1, SampleProject.resourceBundle, "BaselineCostFld", new XMLFieldItem("BaselineCost", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 72));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class BaselineCostItemCostField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BaselineCostItemCostField() {
            // Serialization only
        }

        public BaselineCostItemCostField(Sandbox sandbox) {
            super(FDP_ID, 26, 1, SampleProject.resourceBundle, "BaselineCostItemCostFld", new XMLFieldItem("BaselineCostItemCost", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 71));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class BaselineFinishField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BaselineFinishField() {
            // Serialization only
        }

        public BaselineFinishField(Sandbox sandbox) {
            super(FDP_ID, 30, 1, SampleProject.resourceBundle, "BaselineFinishFld", new XMLFieldItem("BaselineFinish", false, false), new FieldDateData(sandbox), FieldDataOperator.getMaxOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDateData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDateData(sandbox, o.getBaselineFinish());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // set when a baseline is saved
        }
    }

    public static class BaselineLaborCostField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BaselineLaborCostField() {
            // Serialization only
        }

        public BaselineLaborCostField(Sandbox sandbox) {
            super(FDP_ID, 25, 1, SampleProject.resourceBundle, "BaselineLaborCostFld", new XMLFieldItem("BaselineLaborCost", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 70));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class BaselineLaborEffortField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BaselineLaborEffortField() {
            // Serialization only
        }

        public BaselineLaborEffortField(Sandbox sandbox) {
            super(FDP_ID, 24, 1, SampleProject.resourceBundle, "BaselineLaborEffortFld", new XMLFieldItem("BaselineLaborEffort", false, false), new FieldEffortData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldEffortData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldEffortData(sandbox, o.sumOfTasks(sandbox, 69), TimeScale.hour);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class BaselineStartField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BaselineStartField() {
            // Serialization only
        }

        public BaselineStartField(Sandbox sandbox) {
            super(FDP_ID, 29, 1, SampleProject.resourceBundle, "BaselineStartFld", new XMLFieldItem("BaselineStart", false, false), new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDateData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDateData(sandbox, o.getBaselineStart());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // set when a baseline is saved
        }
    }


    public static class ClosedField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ClosedField() {
            // Serialization only
        }

        public ClosedField(Sandbox sandbox) {
            super(FDP_ID, 68, 1, SampleProject.resourceBundle, "ClosedFld", new XMLFieldItem("Closed", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldBooleanData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldBooleanData(sandbox, o.isClosed());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // closed through the project's status
        }
    }

    public static class CostItemACWPField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public CostItemACWPField() {
            // Serialization only
        }

        public CostItemACWPField(Sandbox sandbox) {
            super(FDP_ID, 46, 1, SampleProject.resourceBundle, "CostItemACWPFld", new XMLFieldItem("CostItemACWP", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 74));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class CostItemBCWPField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public CostItemBCWPField() {
            // Serialization only
        }

        public CostItemBCWPField(Sandbox sandbox) {
            super(FDP_ID, 52, 1, SampleProject.resourceBundle, "CostItemBCWPFld", new XMLFieldItem("CostItemBCWP", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 80));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class CostItemBCWSField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public CostItemBCWSField() {
            // Serialization only
        }

        public CostItemBCWSField(Sandbox sandbox) {
            super(FDP_ID, 49, 1, SampleProject.resourceBundle, "CostItemBCWSFld", new XMLFieldItem("CostItemBCWS", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 77));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class CostItemReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public CostItemReferenceField() {
            // Serialization only
        }

        public CostItemReferenceField(Sandbox sandbox) {
            super(FDP_ID, 56, 16, SampleProject.resourceBundle, "CostItemReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.resourcesOfTasks(false);
        }
    }

    public static class CreateDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public CreateDateField() {
            // Serialization only
        }

        public CreateDateField(Sandbox sandbox) {
            super(FDP_ID, 57, 1, SampleProject.resourceBundle, "CreateDateFld", new XMLFieldItem("CreateDate", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDateData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDateData(sandbox, o.getCreateDate());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /** An undo step that schedules the project again (its critical path) after the steps before it are undone or redone. */
    public static class CriticalPathExecuteForUndo extends ExtUndo {
        private final Project project;

        public CriticalPathExecuteForUndo(Project project) {
            this.project = project;
        }

        @Override
        public void undo() {
            super.undo();
            project.reschedule();
        }

        @Override
        public void redo() {
            super.redo();
            project.reschedule();
        }
    }

    public static class CurrentBaselineField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public CurrentBaselineField() {
            // Serialization only
        }

        public CurrentBaselineField(Sandbox sandbox) {
            super(FDP_ID, 28, 1, SampleProject.resourceBundle, "CurrentBaselineFld", new XMLFieldItem("CurrentBaseline", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getCurrentBaseline());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // chosen in the baseline dialog
        }
    }

    public static class DefaultDistributionTypeField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public DefaultDistributionTypeField() {
            // Serialization only
        }

        public DefaultDistributionTypeField(Sandbox sandbox) {
            super(FDP_ID, 87, 1, SampleProject.resourceBundle, "DefaultDistributionTypeFld", new XMLFieldItem("DefaultDistributionType", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getDefaultDistributionType());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setDefaultDistributionType((int) data.getLongValue());
            o.setModified();
        }
    }

    public static class DefaultEVMethodField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public DefaultEVMethodField() {
            // Serialization only
        }

        public DefaultEVMethodField(Sandbox sandbox) {
            super(FDP_ID, 43, 1, SampleProject.resourceBundle, "DefaultEVMethodFld", new XMLFieldItem("DefaultEVMethod", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getDefaultEVMethod());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setDefaultEVMethod((int) data.getLongValue());
            o.setModified();
        }
    }

    public static class DrumCostReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public DrumCostReferenceField() {
            // Serialization only
        }

        public DrumCostReferenceField(Sandbox sandbox) {
            super(FDP_ID, 125, 16, SampleProject.resourceBundle, "DrumCostReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.drumObjects(false);
        }
    }

    public static class DrumJobClassesReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public DrumJobClassesReferenceField() {
            // Serialization only
        }

        public DrumJobClassesReferenceField(Sandbox sandbox) {
            super(FDP_ID, 126, 16, SampleProject.resourceBundle, "DrumJobClassesReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.drumJobClasses();
        }
    }

    public static class DrumResourceReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public DrumResourceReferenceField() {
            // Serialization only
        }

        public DrumResourceReferenceField(Sandbox sandbox) {
            super(FDP_ID, 124, 16, SampleProject.resourceBundle, "DrumResourceReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.drumObjects(true);
        }
    }

    /**
     * An exposed field as the selects of its column take it (PersistentObject's extra columns): a copy with the
     * field's id, column and data, sent with a request instead of the field of the sandbox.
     */
    public static class ExposedFieldSurrogate extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ExposedFieldSurrogate() {
            // Serialization only
        }

        public ExposedFieldSurrogate(DefaultField field) {
            super(field);
            setFieldId(field.getFieldId());
        }

        /** The column goes with the field whatever its kind (the field's own stream keeps only mappable or indexed ones). */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            super.writeExternal(out);
            out.writeObject(getColDef());
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExternal(in);
            setColDef((ColDef) in.readObject());
        }

        /** The value read from the column goes to the provider's user data block (exposed mode), where the purge and project access lists read it. */
        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider p, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            p.getUserDataBlock().putExposedFieldData(null, this, p, data, null, true);
        }
    }

    public static class FileModeField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public FileModeField() {
            // Serialization only
        }

        public FileModeField(Sandbox sandbox) {
            super(FDP_ID, 11, 1, SampleProject.resourceBundle, "FileModeFld", new XMLFieldItem("FileMode"), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getMode());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setMode((int) data.getLongValue());
            o.setModified();
        }
    }

    public static class FinishConstraintField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public FinishConstraintField() {
            // Serialization only
        }

        public FinishConstraintField(Sandbox sandbox) {
            super(FDP_ID, 111, 1, SampleProject.resourceBundle, "FinishConstraintFld", new XMLFieldItem("FinishConstraint", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDateData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDateData(sandbox, o.getFinishConstraint());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setFinishConstraint(data.getLongValue());
            o.setModified();
        }
    }

    public static class FixedProjectField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public FixedProjectField() {
            // Serialization only
        }

        public FixedProjectField(Sandbox sandbox) {
            super(FDP_ID, 103, 1, SampleProject.resourceBundle, "FixedProjectFld", new XMLFieldItem("FixedProject", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldBooleanData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldBooleanData(sandbox, o.isFixedProject());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setFixedProject(((FieldBooleanData) data).booleanValue());
            o.setModified();
        }
    }

    public static class GenerationField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public GenerationField() {
            // Serialization only
        }

        public GenerationField(Sandbox sandbox) {
            super(FDP_ID, 86, 1, SampleProject.resourceBundle, "GenerationFld", new XMLFieldItem("Generation", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getGeneration());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class HonorReqDatesField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public HonorReqDatesField() {
            // Serialization only
        }

        public HonorReqDatesField(Sandbox sandbox) {
            super(FDP_ID, 67, 1, SampleProject.resourceBundle, "HonorReqDatesFld", new XMLFieldItem("HonorReqDates", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldBooleanData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldBooleanData(sandbox, o.isHonorRequiredDates());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setHonorRequiredDates(((FieldBooleanData) data).booleanValue());
            o.setModified();
        }
    }

    public static class IdField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public IdField() {
            // Serialization only
        }

        public IdField(Sandbox sandbox) {
            super(FDP_ID, 0, 1, SampleProject.resourceBundle, "IdFld", new XMLFieldItem("Id"), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            // a project, or the row of one (BasicProject) an open dialog lists
            if (!(fdp instanceof BasicProjectInfoProvider)) {
                return new FieldStringData(sandbox);
            }
            BasicProjectInfoProvider o = (BasicProjectInfoProvider) fdp;
            return new FieldStringData(sandbox, o.getId());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setId(((FieldStringData) data).getStringValue());
            o.setModified();
        }
    }

    public static class InitiatorField extends UserNameField {
        public static final long serialVersionUID = 1L;

        public InitiatorField() {
            // Serialization only
        }

        public InitiatorField(Sandbox sandbox) {
            super(sandbox, FDP_ID, 37, 1, SampleProject.resourceBundle, "InitiatorFld", new XMLFieldItem("Initiator", false, false));
        }

        @Override
        public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider fdp) {
            return fdp instanceof Project ? ((Project) fdp).getOwner() : null;
        }

        @Override
        public void setUser(FieldSandbox sandbox, FieldDataProvider fdp, BasicUser user) {
            Project o = (Project) fdp;
            o.setOwner(user);
            o.setModified();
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

    public static class InterlinkSourceInfoField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public InterlinkSourceInfoField() {
            // Serialization only
        }

        public InterlinkSourceInfoField(Sandbox sandbox) {
            super(FDP_ID, 60, 1, SampleProject.resourceBundle, "InterlinkSourceInfoFld", new XMLFieldItem("InterlinkSourceInfo", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldStringData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldStringData(sandbox, o.getInterlinkSourceInfo());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class IssuesField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public IssuesField() {
            // Serialization only
        }

        public IssuesField(Sandbox sandbox) {
            super(FDP_ID, 36, 1, SampleProject.resourceBundle, "IssuesFld", new XMLFieldItem("Issues", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getIssueCount());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class LaborACWPField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public LaborACWPField() {
            // Serialization only
        }

        public LaborACWPField(Sandbox sandbox) {
            super(FDP_ID, 45, 1, SampleProject.resourceBundle, "LaborACWPFld", new XMLFieldItem("LaborACWP", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 73));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class LaborAssignmentReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public LaborAssignmentReferenceField() {
            // Serialization only
        }

        public LaborAssignmentReferenceField(Sandbox sandbox) {
            super(FDP_ID, 15, 16, SampleProject.resourceBundle, "LaborAssignmentReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.assignmentsOfTasks(true);
        }
    }

    public static class LaborBCWPField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public LaborBCWPField() {
            // Serialization only
        }

        public LaborBCWPField(Sandbox sandbox) {
            super(FDP_ID, 51, 1, SampleProject.resourceBundle, "LaborBCWPFld", new XMLFieldItem("LaborBCWP", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 79));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class LaborBCWSField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public LaborBCWSField() {
            // Serialization only
        }

        public LaborBCWSField(Sandbox sandbox) {
            super(FDP_ID, 48, 1, SampleProject.resourceBundle, "LaborBCWSFld", new XMLFieldItem("LaborBCWS", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 76));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class LastModByField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public LastModByField() {
            // Serialization only
        }

        public LastModByField(Sandbox sandbox) {
            super(FDP_ID, 59, 1, SampleProject.resourceBundle, "LastModByFld", new XMLFieldItem("LastModBy", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldStringData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldStringData(sandbox, o.getLastModBy());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class LastModDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public LastModDateField() {
            // Serialization only
        }

        public LastModDateField(Sandbox sandbox) {
            super(FDP_ID, 58, 1, SampleProject.resourceBundle, "LastModDateFld", new XMLFieldItem("LastModDate", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDateData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDateData(sandbox, o.getLastModDate());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class LevelPriorityField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public LevelPriorityField() {
            // Serialization only
        }

        public LevelPriorityField(Sandbox sandbox) {
            super(FDP_ID, 13, 1, SampleProject.resourceBundle, "LevelPriorityFld", new XMLFieldItem("LevelPriority", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getPriority());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setPriority((int) data.getLongValue());
            o.setModified();
        }
    }

    public static class LoggedInUsersPermissionsField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public LoggedInUsersPermissionsField() {
            // Serialization only
        }

        public LoggedInUsersPermissionsField(Sandbox sandbox) {
            super(FDP_ID, 104, 1, SampleProject.resourceBundle, "LoggedInUsersPermissionsFld", new XMLFieldItem("LoggedInUsersPermissions", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldStringData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldStringData(sandbox, o.getLoggedInUsersPermissions());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class Manager1Field extends UserNameField {
        public static final long serialVersionUID = 1L;

        public Manager1Field() {
            // Serialization only
        }

        public Manager1Field(Sandbox sandbox) {
            super(sandbox, FDP_ID, 2, 1, SampleProject.resourceBundle, "Manager1Fld", new XMLFieldItem("Manager1", false, false));
        }

        @Override
        public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider fdp) {
            return fdp instanceof Project ? ((Project) fdp).getManager() : null;
        }

        @Override
        public void setUser(FieldSandbox sandbox, FieldDataProvider fdp, BasicUser user) {
            Project o = (Project) fdp;
            o.setManager(user);
            o.setModified();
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

    public static class Manager2Field extends UserNameField {
        public static final long serialVersionUID = 1L;

        public Manager2Field() {
            // Serialization only
        }

        public Manager2Field(Sandbox sandbox) {
            super(sandbox, FDP_ID, 3, 1, SampleProject.resourceBundle, "Manager2Fld", new XMLFieldItem("Manager2", false, false));
        }

        @Override
        public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider fdp) {
            return fdp instanceof Project ? ((Project) fdp).getManager2() : null;
        }

        @Override
        public void setUser(FieldSandbox sandbox, FieldDataProvider fdp, BasicUser user) {
            Project o = (Project) fdp;
            o.setManager2(user);
            o.setModified();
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

    public static class Manager3Field extends UserNameField {
        public static final long serialVersionUID = 1L;

        public Manager3Field() {
            // Serialization only
        }

        public Manager3Field(Sandbox sandbox) {
            super(sandbox, FDP_ID, 4, 1, SampleProject.resourceBundle, "Manager3Fld", new XMLFieldItem("Manager3", false, false));
        }

        @Override
        public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider fdp) {
            return fdp instanceof Project ? ((Project) fdp).getManager3() : null;
        }

        @Override
        public void setUser(FieldSandbox sandbox, FieldDataProvider fdp, BasicUser user) {
            Project o = (Project) fdp;
            o.setManager3(user);
            o.setModified();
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

    public static class MaxTaskIdField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public MaxTaskIdField() {
            // Serialization only
        }

        public MaxTaskIdField(Sandbox sandbox) {
            super(FDP_ID, 64, 1, SampleProject.resourceBundle, "MaxTaskIdFld", new XMLFieldItem("MaxTaskId", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getMaxTaskId());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setMaxTaskId((int) data.getLongValue());
            o.setModified();
        }
    }

    public static class NameField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public NameField() {
            // Serialization only
        }

        public NameField(Sandbox sandbox) {
            super(FDP_ID, 1, 1, SampleProject.resourceBundle, "NameFld", new XMLFieldItem("Name"), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            // a project, or the row of one (BasicProject) an open dialog lists
            if (!(fdp instanceof BasicProjectInfoProvider)) {
                return new FieldStringData(sandbox);
            }
            BasicProjectInfoProvider o = (BasicProjectInfoProvider) fdp;
            return new FieldStringData(sandbox, o.getName());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setName(((FieldStringData) data).getStringValue());
            o.setModified();
        }
    }

    public static class NonLaborAssignmentReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public NonLaborAssignmentReferenceField() {
            // Serialization only
        }

        public NonLaborAssignmentReferenceField(Sandbox sandbox) {
            super(FDP_ID, 54, 16, SampleProject.resourceBundle, "NonLaborAssignmentReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.assignmentsOfTasks(false);
        }
    }

    public static class OrdinalRankField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public OrdinalRankField() {
            // Serialization only
        }

        public OrdinalRankField(Sandbox sandbox) {
            super(FDP_ID, 78, 1, SampleProject.resourceBundle, "OrdinalRankFld", new XMLFieldItem("OrdinalRank", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getOrdinalRank());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setOrdinalRank((int) data.getLongValue());
            o.setModified();
        }
    }

    public static class OrdinalsMetricField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public OrdinalsMetricField() {
            // Serialization only
        }

        public OrdinalsMetricField(Sandbox sandbox) {
            super(FDP_ID, 80, 1, SampleProject.resourceBundle, "OrdinalsMetricFld", new XMLFieldItem("OrdinalsMetric", false, false), new FieldDoubleData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDoubleData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDoubleData(sandbox, o.getOrdinalsMetric());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setOrdinalsMetric(data.getDoubleValue());
            o.setModified();
        }
    }

    public static class OrganizationReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public OrganizationReferenceField() {
            // Serialization only
        }

        public OrganizationReferenceField(Sandbox sandbox) {
            super(FDP_ID, 70, 16, SampleProject.resourceBundle, "OrganizationReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.getOwnerOrganization();
        }
    }

    public static class OwningOrgField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public OwningOrgField() {
            // Serialization only
        }

        public OwningOrgField(Sandbox sandbox) {
            super(FDP_ID, 41, 1, SampleProject.resourceBundle, "OwningOrgFld", new XMLFieldItem("OwningOrg", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldStringData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldStringData(sandbox, o.getOwnerOrganization() == null ? "" : o.getOwnerOrganization().toString());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // chosen through the organization reference
        }
    }

    public static class ParentAssignmentsField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ParentAssignmentsField() {
            // Serialization only
        }

        public ParentAssignmentsField(Sandbox sandbox) {
            super(FDP_ID, 75, 1, SampleProject.resourceBundle, "ParentAssignmentsFld", new XMLFieldItem("ParentAssignments", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldStringData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldStringData(sandbox, o.getParentAssignments());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setParentAssignments(((FieldStringData) data).getStringValue());
            o.setModified();
        }
    }

    public static class PercentCompleteField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public PercentCompleteField() {
            // Serialization only
        }

        public PercentCompleteField(Sandbox sandbox) {
            super(FDP_ID, 62, 1, SampleProject.resourceBundle, "PercentCompleteFld", new XMLFieldItem("PercentComplete", false, false), new FieldDoubleData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDoubleData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDoubleData(sandbox, o.getPercentComplete());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class PerformingOrgReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public PerformingOrgReferenceField() {
            // Serialization only
        }

        public PerformingOrgReferenceField(Sandbox sandbox) {
            super(FDP_ID, 71, 16, SampleProject.resourceBundle, "PerformingOrgReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.getPerformingOrgs() == null ? null : o.getPerformingOrgs().extIterator();
        }
    }

    public static class PerformingOrgsField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public PerformingOrgsField() {
            // Serialization only
        }

        public PerformingOrgsField(Sandbox sandbox) {
            super(FDP_ID, 9, 1, SampleProject.resourceBundle, "PerformingOrgsFld", new XMLFieldItem("PerformingOrgs", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldStringData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldStringData(sandbox, o.getPerformingOrgs() == null ? "" : o.getPerformingOrgs().toString());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class PortfolioFolderField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public PortfolioFolderField() {
            // Serialization only
        }

        public PortfolioFolderField(Sandbox sandbox) {
            super(FDP_ID, 77, 1, SampleProject.resourceBundle, "PortfolioFolderFld", new XMLFieldItem("PortfolioFolder", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldStringData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldStringData(sandbox, o.getPortfolioFolder() == null ? "" : o.getPortfolioFolder().toString());
        }

        /** Puts the project in the portfolio folder of the typed name (none when no folder has it). */
        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setPortfolioFolder((PortfolioFolder) ((Sandbox) sandbox).getRootPortfolioFolder().findByName(((FieldStringData) data).getStringValue()));
            o.setModified();
        }
    }

    public static class PrevPublishedDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public PrevPublishedDateField() {
            // Serialization only
        }

        public PrevPublishedDateField(Sandbox sandbox) {
            super(FDP_ID, 85, 1, SampleProject.resourceBundle, "PrevPublishedDateFld", new XMLFieldItem("PrevPublishedDate", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDateData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDateData(sandbox, o.getPrevPublishedDate());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }




    public static class PublishedDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public PublishedDateField() {
            // Serialization only
        }

        public PublishedDateField(Sandbox sandbox) {
            super(FDP_ID, 63, 1, SampleProject.resourceBundle, "PublishedDateFld", new XMLFieldItem("PublishedDate", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDateData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDateData(sandbox, o.getPublishDate());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class RemainingCostField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public RemainingCostField() {
            // Serialization only
        }

        public RemainingCostField(Sandbox sandbox) {
            super(FDP_ID, 23, 1, SampleProject.resourceBundle, "RemainingCostFld", new XMLFieldItem("RemainingCost", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 64));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class RemainingCostItemCostField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public RemainingCostItemCostField() {
            // Serialization only
        }

        public RemainingCostItemCostField(Sandbox sandbox) {
            super(FDP_ID, 22, 1, SampleProject.resourceBundle, "RemainingCostItemCostFld", new XMLFieldItem("RemainingCostItemCost", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 63));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class RemainingLaborCostField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public RemainingLaborCostField() {
            // Serialization only
        }

        public RemainingLaborCostField(Sandbox sandbox) {
            super(FDP_ID, 21, 1, SampleProject.resourceBundle, "RemainingLaborCostFld", new XMLFieldItem("RemainingLaborCost", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 62));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class RemainingLaborEffortField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public RemainingLaborEffortField() {
            // Serialization only
        }

        public RemainingLaborEffortField(Sandbox sandbox) {
            super(FDP_ID, 20, 1, SampleProject.resourceBundle, "RemainingLaborEffortFld", new XMLFieldItem("RemainingLaborEffort", false, false), new FieldEffortData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldEffortData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldEffortData(sandbox, o.sumOfTasks(sandbox, 61), TimeScale.hour);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class ReportSpecificLaborAssignmentReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public ReportSpecificLaborAssignmentReferenceField() {
            // Serialization only
        }

        public ReportSpecificLaborAssignmentReferenceField(Sandbox sandbox) {
            super(FDP_ID, 136, 16, SampleProject.resourceBundle, "ReportSpecificLaborAssignmentReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.assignmentsOfTasks(true);
        }
    }

    public static class ReportSpecificNonLaborAssignmentReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public ReportSpecificNonLaborAssignmentReferenceField() {
            // Serialization only
        }

        public ReportSpecificNonLaborAssignmentReferenceField(Sandbox sandbox) {
            super(FDP_ID, 137, 16, SampleProject.resourceBundle, "ReportSpecificNonLaborAssignmentReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.assignmentsOfTasks(false);
        }
    }

    public static class ReportSpecificTaskReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public ReportSpecificTaskReferenceField() {
            // Serialization only
        }

        public ReportSpecificTaskReferenceField(Sandbox sandbox) {
            super(FDP_ID, 135, 16, SampleProject.resourceBundle, "ReportSpecificTaskReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.getAllTasks();
        }
    }

    public static class RequestModeField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public RequestModeField() {
            // Serialization only
        }

        public RequestModeField(Sandbox sandbox) {
            super(FDP_ID, 83, 1, SampleProject.resourceBundle, "RequestModeFld", new XMLFieldItem("RequestMode", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, (int) o.getResourceRequestMode());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setResourceRequestMode(data.getLongValue());
            o.setModified();
        }
    }

    public static class ResourceReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public ResourceReferenceField() {
            // Serialization only
        }

        public ResourceReferenceField(Sandbox sandbox) {
            super(FDP_ID, 55, 16, SampleProject.resourceBundle, "ResourceReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.resourcesOfTasks(true);
        }
    }

    public static class RestrictOrgsField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public RestrictOrgsField() {
            // Serialization only
        }

        public RestrictOrgsField(Sandbox sandbox) {
            super(FDP_ID, 102, 1, SampleProject.resourceBundle, "RestrictOrgsFld", new XMLFieldItem("RestrictOrgs", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldBooleanData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldBooleanData(sandbox, o.isOrgRestricted());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setOrgRestricted(((FieldBooleanData) data).booleanValue());
            o.setModified();
        }
    }

    public static class SavedStatusField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public SavedStatusField() {
            // Serialization only
        }

        public SavedStatusField(Sandbox sandbox) {
            super(FDP_ID, 44, 1, SampleProject.resourceBundle, "SavedStatusFld", new XMLFieldItem("SavedStatus", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getSavedStatus());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class ScaledMetricField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ScaledMetricField() {
            // Serialization only
        }

        public ScaledMetricField(Sandbox sandbox) {
            super(FDP_ID, 82, 1, SampleProject.resourceBundle, "ScaledMetricFld", new XMLFieldItem("ScaledMetric", false, false), new FieldDoubleData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDoubleData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDoubleData(sandbox, o.getScaledMetric());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setScaledMetric(data.getDoubleValue());
            o.setModified();
        }
    }

    public static class ScaledRankField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ScaledRankField() {
            // Serialization only
        }

        public ScaledRankField(Sandbox sandbox) {
            super(FDP_ID, 79, 1, SampleProject.resourceBundle, "ScaledRankFld", new XMLFieldItem("ScaledRank", false, false), new FieldDoubleData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDoubleData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDoubleData(sandbox, o.getScaledRank());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setScaledRank(data.getDoubleValue());
            o.setModified();
        }
    }

    public static class ScheduleDirectionField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ScheduleDirectionField() {
            // Serialization only
        }

        public ScheduleDirectionField(Sandbox sandbox) {
            super(FDP_ID, 112, 1, SampleProject.resourceBundle, "ScheduleDirectionFld", new XMLFieldItem("ScheduleDirection", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldBooleanData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldBooleanData(sandbox, o.isForwardScheduled());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setForwardScheduled(((FieldBooleanData) data).booleanValue());
            o.setModified();
        }
    }

    public static class ScheduleMethodField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ScheduleMethodField() {
            // Serialization only
        }

        public ScheduleMethodField(Sandbox sandbox) {
            super(FDP_ID, 115, 1, SampleProject.resourceBundle, "ScheduleMethodFld", new XMLFieldItem("ScheduleMethod", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getChainMode());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setChainMode((int) data.getLongValue());
            o.setModified();
        }
    }

    public static class ScheduledFinishField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ScheduledFinishField() {
            // Serialization only
        }

        public ScheduledFinishField(Sandbox sandbox) {
            super(FDP_ID, 8, 1, SampleProject.resourceBundle, "ScheduledFinishFld", new XMLFieldItem("ScheduledFinish", false, false), new FieldDateData(sandbox), FieldDataOperator.getMaxOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDateData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDateData(sandbox, o.getFinishTimeValue());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setFinishTimeValue(data.getLongValue());
            o.setModified();
        }
    }

    public static class ScheduledStartField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ScheduledStartField() {
            // Serialization only
        }

        public ScheduledStartField(Sandbox sandbox) {
            super(FDP_ID, 7, 1, SampleProject.resourceBundle, "ScheduledStartFld", new XMLFieldItem("ScheduledStart", false, false), new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDateData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDateData(sandbox, o.getStartTimeValue());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setStartTimeValue(data.getLongValue());
            o.setModified();
        }
    }


    public static class SettableTypeField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public SettableTypeField() {
            // Serialization only
        }

        public SettableTypeField(Sandbox sandbox) {
            super(FDP_ID, 132, 1, SampleProject.resourceBundle, "SettableTypeFld", new XMLFieldItem("SettableType", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, (int) o.getTypeId());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // chosen in the project type dialog
        }
    }

    public static class SingleCriticalPathField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public SingleCriticalPathField() {
            // Serialization only
        }

        public SingleCriticalPathField(Sandbox sandbox) {
            super(FDP_ID, 6, 1, SampleProject.resourceBundle, "SingleCriticalPathFld", new XMLFieldItem("SingleCriticalPath", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldBooleanData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldBooleanData(sandbox, o.isSingleCriticalPath());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setSingleCriticalPath(((FieldBooleanData) data).booleanValue());
            o.setModified();
        }
    }

    public static class SoftAsgnMatchField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public SoftAsgnMatchField() {
            // Serialization only
        }

        public SoftAsgnMatchField(Sandbox sandbox) {
            super(FDP_ID, 76, 1, SampleProject.resourceBundle, "SoftAsgnMatchFld", new XMLFieldItem("SoftAsgnMatch", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getSoftAsgnMatch());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setSoftAsgnMatch((int) data.getLongValue());
            o.setModified();
        }
    }

    public static class SoftAssignmentCostSourceField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public SoftAssignmentCostSourceField() {
            // Serialization only
        }

        public SoftAssignmentCostSourceField(Sandbox sandbox) {
            super(FDP_ID, 69, 1, SampleProject.resourceBundle, "SoftAssignmentCostSourceFld", new XMLFieldItem("SoftAssignmentCostSource", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getSoftAssignmentCostSource());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setSoftAssignmentCostSource((int) data.getLongValue());
            o.setModified();
        }
    }

    /**
     * The issue count column of one issue type (one per type, kept in step with the types by
     * collaboration.IssueType.syncSpecialIssueFields): counts the project's issues of that type.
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
            super(FDP_ID, fieldId, sandbox, SampleProject.resourceBundle, "SpecialIssuesFld");
            this.typeId = typeId;
            this.typeName = issueName;
            setIssueName(issueName);
        }

        /** shows the field under the issue type's name */
        public void setIssueName(String issueName) {
            typeName = issueName;
            setName(issueName);
        }

        private boolean isOfType(IssueObject issue) {
            return issue.getIssueTypeId() == typeId;
        }

        @Override
        public FieldData fetchData(FieldSandbox fieldSandbox, FieldDataProvider provider, Slot requestedSlots) {
            ExtIterator issues = ((Sandbox) fieldSandbox).getIssueCache().iteratorFor(provider);
            int open = 0, closed = 0, overdue = 0;
            if (issues != null) {
                long now = System.currentTimeMillis();
                issues.reset();
                while (issues.hasNext()) {
                    IssueObject issue = (IssueObject) issues.next();
                    if (!isOfType(issue) || !isValidIssueId(issue.getInternalId()))
                        continue;
                    // as the issues column: a project counts only the issues linked to no task
                    if (provider instanceof Project && issue.loadTask((Sandbox) fieldSandbox) != null)
                        continue;
                    if (issue.getStatus() == 0) {
                        if (now > issue.getDueDate().getTime())
                            overdue++;
                        else
                            open++;
                    } else if (issue.getStatus() == 1)
                        closed++;
                }
            }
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
            ExtIterator issues = sb.getIssueCache().iteratorFor(provider);
            if (issues == null)
                return;
            issues.reset();
            while (issues.hasNext()) {
                IssueObject issue = (IssueObject) issues.next();
                if (!isOfType(issue) || !isValidIssueId(issue.getInternalId()))
                    continue;
                CollaborationDataCache cache = CollaborationComponent.getDataCache();
                ForumThreadSearchResult result = cache.getSearchHandler().findThreadSearchResult(issue.getInternalId());
                if (result != null) {
                    cache.getSearchHandler().activateThread(result);
                    return;
                }
            }
        }
    }

    public static class StartConstraintField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public StartConstraintField() {
            // Serialization only
        }

        public StartConstraintField(Sandbox sandbox) {
            super(FDP_ID, 5, 1, SampleProject.resourceBundle, "StartConstraintFld", new XMLFieldItem("StartConstraint"), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDateData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDateData(sandbox, o.getStartConstraint());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setStartConstraint(data.getLongValue());
            o.setModified();
        }
    }

    public static class StartedField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public StartedField() {
            // Serialization only
        }

        public StartedField(Sandbox sandbox) {
            super(FDP_ID, 61, 1, SampleProject.resourceBundle, "StartedFld", new XMLFieldItem("Started", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldBooleanData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldBooleanData(sandbox, o.getStatusDate() > 0 && o.getStartTimeValue() <= o.getStatusDate());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class SyncLatestFinishDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public SyncLatestFinishDateField() {
            // Serialization only
        }

        public SyncLatestFinishDateField(Sandbox sandbox) {
            super(FDP_ID, 119, 1, SampleProject.resourceBundle, "SyncLatestFinishDateFld", new XMLFieldItem("SyncLatestFinishDate", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDateData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDateData(sandbox, o.getSyncLatestFinishDate());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setSyncLatestFinishDate(data.getLongValue());
            o.setModified();
        }
    }

    public static class SyncStartDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public SyncStartDateField() {
            // Serialization only
        }

        public SyncStartDateField(Sandbox sandbox) {
            super(FDP_ID, 116, 1, SampleProject.resourceBundle, "SyncStartDateFld", new XMLFieldItem("SyncStartDate", false, false), new FieldDateData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldDateData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldDateData(sandbox, o.getSyncStartDate());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setSyncStartDate(data.getLongValue());
            o.setModified();
        }
    }

    /**
     * The project's task list in outline order seen both as a list and as a tree model: the
     * root is the project, whose children are the top-level tasks; a task's children are its
     * subtasks. Levels count from 0 for a top-level task.
     */
    public static class TaskOutlineList extends AbstractList implements TreeModel {
        private final Project project;

        public TaskOutlineList(Project project) {
            this.project = project;
        }

        @Override
        public Object get(int index) {
            return project.taskList.get(index);
        }

        @Override
        public int size() {
            return project.taskList.size();
        }

        @Override
        public int indexOf(Object o) {
            return project.taskList.indexOf(o);
        }

        /** the children of a task, or the top-level tasks for the project */
        private List children(Object parent) {
            if (parent instanceof Task) {
                return ((Task) parent).children;
            }
            List top = new ArrayList();
            for (Object o : project.taskList) {
                if (((Task) o).parentTask == null) {
                    top.add(o);
                }
            }
            return top;
        }

        public Object getRoot() {
            return project;
        }

        public Object getChild(Object parent, int index) {
            return children(parent).get(index);
        }

        public int getChildCount(Object parent) {
            return children(parent).size();
        }

        public int getIndexOfChild(Object parent, Object child) {
            return children(parent).indexOf(child);
        }

        public boolean isLeaf(Object node) {
            return getChildCount(node) == 0;
        }

        public void valueForPathChanged(TreePath path, Object newValue) {
        }

        public void addTreeModelListener(TreeModelListener l) {
        }

        public void removeTreeModelListener(TreeModelListener l) {
        }

        /** a task placed in the list (the API's TaskOutlineList.add) joins the project there */
        @Override
        public void add(int index, Object element) {
            Task task = (Task) element;
            project.addTaskBefore(task, index < size() ? (Task) get(index) : null);
            project.initNewTask(task);
            project.setModified();
        }

        /** makes the task (with its subtasks) the last child of its previous sibling */
        public void indent(Object node) throws UndoOperationException {
            Task task = (Task) node;
            List siblings = children(task.parentTask);
            int index = siblings.indexOf(task);
            if (index <= 0) {
                throw new UndoOperationException("indent");
            }
            ((Task) siblings.get(index - 1)).addChild(task);
        }

        /** makes the task the next sibling of its parent; its following siblings become its children */
        public void outdent(Object node) throws UndoOperationException {
            Task task = (Task) node;
            Task parent = task.parentTask;
            if (parent == null) {
                throw new UndoOperationException("outdent");
            }
            int index = parent.children.indexOf(task);
            List following = new ArrayList(parent.children.subList(index + 1, parent.children.size()));
            parent.children.remove(task);
            for (Object o : following) {
                task.addChild((Task) o);
            }
            Task grandParent = parent.parentTask;
            task.parentTask = grandParent;
            if (grandParent != null) {
                grandParent.children.add(grandParent.children.indexOf(parent) + 1, task);
            }
        }

        /** indents or outdents the task until it stands at the given level */
        public void setLevel(Object node, int level) throws UndoOperationException {
            Task task = (Task) node;
            while (task.getLevel() < level) {
                indent(task);
            }
            while (task.getLevel() > level) {
                outdent(task);
            }
        }
    }

    public static class TaskReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public TaskReferenceField() {
            // Serialization only
        }

        public TaskReferenceField(Sandbox sandbox) {
            super(FDP_ID, 12, 16, SampleProject.resourceBundle, "TaskReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.getAllTasks();
        }
    }

    public static class TimesheetObjectReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public TimesheetObjectReferenceField() {
            // Serialization only
        }

        public TimesheetObjectReferenceField(Sandbox sandbox) {
            super(FDP_ID, 138, 16, SampleProject.resourceBundle, "TimesheetObjectReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.assignmentsOfTasks(true);
        }
    }

    public static class TimesheetReviewBeforeApplyField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public TimesheetReviewBeforeApplyField() {
            // Serialization only
        }

        public TimesheetReviewBeforeApplyField(Sandbox sandbox) {
            super(FDP_ID, 105, 1, SampleProject.resourceBundle, "TimesheetReviewBeforeApplyFld", new XMLFieldItem("TimesheetReviewBeforeApply", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldBooleanData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldBooleanData(sandbox, o.isTimesheetReviewBeforeApply());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setTimesheetReviewBeforeApply(((FieldBooleanData) data).booleanValue());
            o.setModified();
        }
    }

    public static class TimesheetReviewBeforeApprovalField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public TimesheetReviewBeforeApprovalField() {
            // Serialization only
        }

        public TimesheetReviewBeforeApprovalField(Sandbox sandbox) {
            super(FDP_ID, 106, 1, SampleProject.resourceBundle, "TimesheetReviewBeforeApprovalFld", new XMLFieldItem("TimesheetReviewBeforeApproval", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldBooleanData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldBooleanData(sandbox, o.isTimesheetReviewBeforeApproval());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setTimesheetReviewBeforeApproval(((FieldBooleanData) data).booleanValue());
            o.setModified();
        }
    }

    public static class TotalCostField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public TotalCostField() {
            // Serialization only
        }

        public TotalCostField(Sandbox sandbox) {
            super(FDP_ID, 35, 1, SampleProject.resourceBundle, "TotalCostFld", new XMLFieldItem("TotalCost", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 68));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class TotalCostItemCostField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public TotalCostItemCostField() {
            // Serialization only
        }

        public TotalCostItemCostField(Sandbox sandbox) {
            super(FDP_ID, 33, 1, SampleProject.resourceBundle, "TotalCostItemCostFld", new XMLFieldItem("TotalCostItemCost", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 67));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class TotalLaborCostField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public TotalLaborCostField() {
            // Serialization only
        }

        public TotalLaborCostField(Sandbox sandbox) {
            super(FDP_ID, 32, 1, SampleProject.resourceBundle, "TotalLaborCostFld", new XMLFieldItem("TotalLaborCost", false, false), new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldCostData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldCostData(sandbox, o.sumOfTasks(sandbox, 66));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class TotalLaborEffortField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public TotalLaborEffortField() {
            // Serialization only
        }

        public TotalLaborEffortField(Sandbox sandbox) {
            super(FDP_ID, 34, 1, SampleProject.resourceBundle, "TotalLaborEffortFld", new XMLFieldItem("TotalLaborEffort", false, false), new FieldEffortData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldEffortData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldEffortData(sandbox, o.sumOfTasks(sandbox, 65), TimeScale.hour);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // rolled up from the tasks
        }
    }

    public static class TrackActFromSrcOnlyField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public TrackActFromSrcOnlyField() {
            // Serialization only
        }

        public TrackActFromSrcOnlyField(Sandbox sandbox) {
            super(FDP_ID, 73, 1, SampleProject.resourceBundle, "TrackActFromSrcOnlyFld", new XMLFieldItem("TrackActFromSrcOnly", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldBooleanData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldBooleanData(sandbox, o.isTrackActFromSrcOnly());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setTrackActFromSrcOnly(((FieldBooleanData) data).booleanValue());
            o.setModified();
        }
    }

    public static class TrackingSourceField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public TrackingSourceField() {
            // Serialization only
        }

        public TrackingSourceField(Sandbox sandbox) {
            super(FDP_ID, 14, 1, SampleProject.resourceBundle, "TrackingSourceFld", new XMLFieldItem("TrackingSource", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, (int) o.getTrackingMode());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setTrackingMode((int) data.getLongValue());
            o.setModified();
        }
    }

    public static class UseMaxTaskIdField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public UseMaxTaskIdField() {
            // Serialization only
        }

        public UseMaxTaskIdField(Sandbox sandbox) {
            super(FDP_ID, 107, 1, SampleProject.resourceBundle, "UseMaxTaskIdFld", new XMLFieldItem("UseMaxTaskId", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldBooleanData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldBooleanData(sandbox, o.isUseMaxTaskId());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setUseMaxTaskId(((FieldBooleanData) data).booleanValue());
            o.setModified();
        }
    }

    public static class UsePromotionAnalysisField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public UsePromotionAnalysisField() {
            // Serialization only
        }

        public UsePromotionAnalysisField(Sandbox sandbox) {
            super(FDP_ID, 108, 1, SampleProject.resourceBundle, "UsePromotionAnalysisFld", new XMLFieldItem("UsePromotionAnalysis", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldBooleanData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldBooleanData(sandbox, o.isUsePromotionAnalysis());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setUsePromotionAnalysis(((FieldBooleanData) data).booleanValue());
            o.setModified();
        }
    }

    public static class ValidationRuleField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ValidationRuleField() {
            // Serialization only
        }

        public ValidationRuleField(Sandbox sandbox) {
            super(FDP_ID, 133, 1, SampleProject.resourceBundle, "ValidationRuleFld", new XMLFieldItem("ValidationRule", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldStringData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldStringData(sandbox, o.getValidationRule());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setValidationRule(((FieldStringData) data).getStringValue());
            o.setModified();
        }
    }

    public static class VersionField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public VersionField() {
            // Serialization only
        }

        public VersionField(Sandbox sandbox) {
            super(FDP_ID, 38, 1, SampleProject.resourceBundle, "VersionFld", new XMLFieldItem("Version", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getVersion());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // set when the project is saved
        }
    }

    public static class WithPerformingOrgs implements Serializable {
        public static final long serialVersionUID = 1L;
        /** The access list the project's summary row carries before the project is loaded. */
        public AccessControlList acl;
        /** The performing organizations of the project. */
        public PerformingOrgs orgs;
    }

    /** The workflow a project type names (SettableType.getWorkFlowItemId reads it); a project follows its type's. */
    public static class WorkFlowField extends com.selsaza.psnext.workflow.WorkFlowField {
        public static final long serialVersionUID = 1L;

        public WorkFlowField() {
            // Serialization only
        }

        public WorkFlowField(Sandbox sandbox) {
            super(sandbox, FDP_ID, 40, SampleProject.resourceBundle, "WorkFlowFld", new XMLFieldItem("WorkFlow", false, false));
        }

        @Override
        public WorkFlowItem getWorkFlow(FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.typeWorkFlow != null ? o.typeWorkFlow : o.getWorkFlowItem(Util.getSandbox());
        }

        @Override
        public void setWorkFlow(FieldDataProvider fdp, WorkFlowItem workflow) {
            if (fdp instanceof Project) {
                ((Project) fdp).typeWorkFlow = workflow;
            }
        }
    }

    public static class WorkFlowStateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public WorkFlowStateField() {
            // Serialization only
        }

        public WorkFlowStateField(Sandbox sandbox) {
            super(FDP_ID, 109, 1, SampleProject.resourceBundle, "WorkFlowStateFld", new XMLFieldItem("WorkFlowState", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldStringData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldStringData(sandbox, o.getWorkFlowState());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    /** The vote column: the states the current node's actions lead to; picking one takes that action (isActionAllowed). */
    public static class WorkFlowStateVoteField extends com.selsaza.psnext.workflow.WorkFlowStateVoteField {
        public static final long serialVersionUID = 1L;

        public WorkFlowStateVoteField() {
            // Serialization only
        }

        public WorkFlowStateVoteField(Sandbox sandbox) {
            super(sandbox, FDP_ID, 110, SampleProject.resourceBundle, "WorkFlowStateVoteFld");
        }
    }

    public static class WorkPackageReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public WorkPackageReferenceField() {
            // Serialization only
        }

        public WorkPackageReferenceField(Sandbox sandbox) {
            super(FDP_ID, 72, 16, SampleProject.resourceBundle, "WorkPackageReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Project)) {
                return null;
            }
            Project o = (Project) fdp;
            return o.workPackageTasks();
        }
    }

    public static class WorkScheduleField extends com.selsaza.psnext.framework.WorkScheduleField {
        public static final long serialVersionUID = 1L;

        public WorkScheduleField() {
            // Serialization only
        }

        public WorkScheduleField(Sandbox sandbox) {
            super(sandbox, FDP_ID, 10, new XMLFieldItem("WorkSchedule"), false);
            initBundle(SampleProject.resourceBundle, "WorkScheduleFld");
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldWorkScheduleData(sandbox);
            }
            return new FieldWorkScheduleData(sandbox, ((Project) fdp).getWorkSchedule());
        }

        /** The schedule chosen in the project dialog; its tasks are worked on it (getCalendar). */
        @Override
        public void putWorkSchedule(FieldDataProvider fdp, WorkSchedule schedule) {
            ((Project) fdp).setWorkSchedule(schedule);
        }

        @Override
        public WorkSchedule getWorkSchedule(FieldDataProvider fdp) {
            return ((Project) fdp).getWorkSchedule();
        }
    }

    public static class XMLCalendarUIDField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLCalendarUIDField() {
            // Serialization only
        }

        public XMLCalendarUIDField(Sandbox sandbox) {
            super(FDP_ID, 143, 1, SampleProject.resourceBundle, "XMLCalendarUIDFld", new XMLFieldItem("CalendarUID", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldStringData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldStringData(sandbox, o.getWorkSchedule() == null ? "" : o.getWorkSchedule().toString());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class XMLFileModeField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLFileModeField() {
            // Serialization only
        }

        public XMLFileModeField(Sandbox sandbox) {
            super(FDP_ID, 142, 1, SampleProject.resourceBundle, "XMLFileModeFld", new XMLFieldItem("FileMode", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getMode());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setMode((int) data.getLongValue());
            o.setModified();
        }
    }

    public static class XMLManager1Field extends UserNameField {
        public static final long serialVersionUID = 1L;

        public XMLManager1Field() {
            // Serialization only
        }

        public XMLManager1Field(Sandbox sandbox) {
            super(sandbox, FDP_ID, 139, 1, SampleProject.resourceBundle, "XMLManager1Fld", new XMLFieldItem("Manager1", false, false));
        }

        @Override
        public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider fdp) {
            return fdp instanceof Project ? ((Project) fdp).getManager() : null;
        }

        @Override
        public void setUser(FieldSandbox sandbox, FieldDataProvider fdp, BasicUser user) {
            Project o = (Project) fdp;
            o.setManager(user);
            o.setModified();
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

    public static class XMLManager2Field extends UserNameField {
        public static final long serialVersionUID = 1L;

        public XMLManager2Field() {
            // Serialization only
        }

        public XMLManager2Field(Sandbox sandbox) {
            super(sandbox, FDP_ID, 140, 1, SampleProject.resourceBundle, "XMLManager2Fld", new XMLFieldItem("Manager2", false, false));
        }

        @Override
        public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider fdp) {
            return fdp instanceof Project ? ((Project) fdp).getManager2() : null;
        }

        @Override
        public void setUser(FieldSandbox sandbox, FieldDataProvider fdp, BasicUser user) {
            Project o = (Project) fdp;
            o.setManager2(user);
            o.setModified();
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

    public static class XMLManager3Field extends UserNameField {
        public static final long serialVersionUID = 1L;

        public XMLManager3Field() {
            // Serialization only
        }

        public XMLManager3Field(Sandbox sandbox) {
            super(sandbox, FDP_ID, 141, 1, SampleProject.resourceBundle, "XMLManager3Fld", new XMLFieldItem("Manager3", false, false));
        }

        @Override
        public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider fdp) {
            return fdp instanceof Project ? ((Project) fdp).getManager3() : null;
        }

        @Override
        public void setUser(FieldSandbox sandbox, FieldDataProvider fdp, BasicUser user) {
            Project o = (Project) fdp;
            o.setManager3(user);
            o.setModified();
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

    public static class XMLParentAssignmentsField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLParentAssignmentsField() {
            // Serialization only
        }

        public XMLParentAssignmentsField(Sandbox sandbox) {
            super(FDP_ID, 145, 1, SampleProject.resourceBundle, "XMLParentAssignmentsFld", new XMLFieldItem("ParentAssignments", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldStringData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldStringData(sandbox, o.getParentAssignments());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setParentAssignments(((FieldStringData) data).getStringValue());
            o.setModified();
        }
    }

    /** Whether the project is scheduled forward from its start (XML export/import form). */
    public static class XMLScheduleFromStart extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLScheduleFromStart() {
            // Serialization only
        }

        public XMLScheduleFromStart(Sandbox sandbox) {
            super(FDP_ID, 148, 1, SampleProject.resourceBundle, "ScheduleFromStartFld", new XMLFieldItem("ScheduleFromStart", false, false), new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            return new FieldBooleanData(sandbox, fdp instanceof Project && ((Project) fdp).isForwardScheduled());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setForwardScheduled(((FieldBooleanData) data).booleanValue());
            o.setModified();
        }
    }

    public static class XMLSoftAsgnMatchField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLSoftAsgnMatchField() {
            // Serialization only
        }

        public XMLSoftAsgnMatchField(Sandbox sandbox) {
            super(FDP_ID, 146, 1, SampleProject.resourceBundle, "XMLSoftAsgnMatchFld", new XMLFieldItem("SoftAsgnMatch", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getSoftAsgnMatch());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setSoftAsgnMatch((int) data.getLongValue());
            o.setModified();
        }
    }

    public static class XMLTrackingSourceField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLTrackingSourceField() {
            // Serialization only
        }

        public XMLTrackingSourceField(Sandbox sandbox) {
            super(FDP_ID, 144, 1, SampleProject.resourceBundle, "XMLTrackingSourceFld", new XMLFieldItem("TrackingSource", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, (int) o.getTrackingMode());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Project o = (Project) fdp;
            o.setTrackingMode((int) data.getLongValue());
            o.setModified();
        }
    }

    public static class XMLVersionField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLVersionField() {
            // Serialization only
        }

        public XMLVersionField(Sandbox sandbox) {
            super(FDP_ID, 147, 1, SampleProject.resourceBundle, "XMLVersionFld", new XMLFieldItem("Version", false, false), new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Project)) {
                return new FieldIntegerData(sandbox);
            }
            Project o = (Project) fdp;
            return new FieldIntegerData(sandbox, o.getVersion());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }


    /**
     * A version of projects (0 the working version, 1 and up the saved ones) as offered in the
     * version choosers: its label, its number and its bit in version masks. Two entries are equal
     * when their version numbers are.
     */
    public static class ProjectVersion implements Serializable {
        public static final long serialVersionUID = 1L;
        protected final String label;
        protected final int version;
        protected final int bit;

        public ProjectVersion(String label, int version) {
            this.label = label;
            this.version = version;
            this.bit = version;
        }

        public ProjectVersion(int version, int bit) {
            this.label = versionName(version);
            this.version = version;
            this.bit = bit;
        }

        public int getVersion() {
            return version;
        }

        /** the version number the entry stands for */
        public int getBit() {
            return bit;
        }

        /** the entry's bit in a mask of versions (none for the special negative entries) */
        public int getMask() {
            return bit < 0 || bit > 30 ? 0 : 1 << bit;
        }

        /** true when the entry's version is in the mask */
        public boolean hasFlags(int mask) {
            return (mask & getMask()) != 0;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ProjectVersion && ((ProjectVersion) o).version == version;
        }

        @Override
        public int hashCode() {
            return version;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** an entry standing for several versions at once (such as "all") */
    public static class ProjectVersionMask extends ProjectVersion {
        public static final long serialVersionUID = 1L;
        private final int mask;

        public ProjectVersionMask(String label, int mask) {
            super(label, -1);
            this.mask = mask;
        }

        @Override
        public int getMask() {
            return mask;
        }
    }

    /** the project's node at the root of the outline view */
    public static class ProjectOutlineNode implements Node, Serializable,
        OutlineView.OutlineNodeProvider, FieldDataProviderProvider {
        public static final long serialVersionUID = 1L;

        /** the project, whose fields the node shows */
        @Override
        public FieldDataProvider getFieldDataProvider() {
            return project;
        }

        @Override
        public int getFieldDataProviderId() {
            return project.getFieldDataProviderId();
        }

        /** the project as an outline item: its top level tasks are the node's children */
        @Override
        public OutlineNode getOutlineNode() {
            return project;
        }
        private final Project project;
        private int posX = -1;
        private int posY = -1;

        public ProjectOutlineNode(Project project) {
            this.project = project;
        }

        public Project getProject() {
            return project;
        }

        /** makes the subordinate node's task a top level task of the project */
        public boolean indentNode(Node subordinate) {
            if (!(subordinate instanceof Task.TaskNode)) {
                return false;
            }
            Task t = ((Task.TaskNode) subordinate).getTask();
            if (t.getParentTask() != null) {
                t.getParentTask().children.remove(t);
                t.parentTask = null;
            }
            project.addTask(t);
            project.setModified();
            return true;
        }

        /** the link from the project to a top level task cannot be deleted */
        public boolean rejectLinkDelete(Node subordinate) {
            return false;
        }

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

    /** loads projects from the server's Project table (their object blob) for a where clause */
    public static class ServerProjLoader extends ServerBlobLoader {
        public ServerProjLoader(Database database, String where) {
            super(database, where, ProjectTableDef.projectObjCol);
        }
    }

    /** loads projects through a client session (from the server) for a where clause */
    public static class ClientProjLoader extends ClientBlobLoader {
        public ClientProjLoader(ClientSession session, String where, boolean forUpdate) {
            super(session, ProjectTableDef.projectObjCol, where, forUpdate);
        }
    }

    /** reads every project a loader gives */
    private static List readAll(PersistentObjectLoader loader) {
        List list = new ArrayList();
        try {
            loader.connect();
            try {
                PersistentObject o;
                while ((o = loader.loadObject()) != null) {
                    if (o instanceof Project) {
                        ((Project) o).afterLoad();
                    }
                    list.add(o);
                }
            } finally {
                loader.disconnect();
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Loading projects failed", e);
        }
        return list;
    }
}
