/*
 * Builds the iterators a report or field engine walks, from the current objects and the selections
 * held for each provider id. The typed accessors fix what each id holds: 1 a project, 2 a task, 5
 * a labor assignment, 6 a labor resource, 7 an organization, and so on. Callers register current
 * objects with setContext or putContext and selected objects with addObject, setList or
 * addProject. iteratorFor then picks, for a requested id, the narrowest source the currents allow
 * and wraps it in criteria built from the per-id selection sets. Current objects live in two
 * holders, grabberWithPrev with paired current and previous slots and the flat grabber; beginLoad,
 * commitSchedule and the push, pop and snapshot methods save and restore them around nested
 * iteration. The static resolvers and matchesContext map one provider to related providers or test
 * a view record against the currents.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.approval.ApprovalPerson;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.ForumPost;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.ComboCache;
import com.selsaza.psnext.framework.ForumFileHash;
import com.selsaza.psnext.framework.IssueHash;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.ResourceCommitmentHash;
import com.selsaza.psnext.framework.ResourceRequestHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TasksheetAssignmentHash;
import com.selsaza.psnext.framework.TasksheetTaskHash;
import com.selsaza.psnext.framework.TimesheetHash;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.mail.BatchAsgnSumPerson;
import com.selsaza.psnext.mail.BatchIssueSumPerson;
import com.selsaza.psnext.mywork.CalendarInputs;
import com.selsaza.psnext.mywork.MyAssignmentInputs;
import com.selsaza.psnext.mywork.MyTaskInputs;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.portfoliocontrol.SandboxRankingData;
import com.selsaza.psnext.projectplanner.AsgnSummaryPerson;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.AssignmentIDProvider;
import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.LaborAssignmentIterator;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignmentIterator;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectIDProvider;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.projectplanner.TaskIterator;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.projectplanner.TaskLinkIterator;
import com.selsaza.psnext.projectplanner.TaskProvider;
import com.selsaza.psnext.projectplanner.TaskStep;
import com.selsaza.psnext.projectplanner.TaskStepIterator;
import com.selsaza.psnext.reports.BasicBlock;
import com.selsaza.psnext.reports.Block;
import com.selsaza.psnext.reports.GroupBySortIterator;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.util.BasicNestedIterator;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.CompoundCriteria;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorProvider;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LogicalCriteria;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NestedIterator;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.SkeletalCriteria;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Implements FDPContextProvider, whose getCurrent and getSandbox are the entry points field code
 * uses. The rest of the class serves report blocks: it builds their iterators, runs them through
 * processBlock and evaluates fields with getFieldData. Most state is per instance and not
 * synchronized. The static members are flags, contextFlags, the resolvers and the iterator
 * providers; they touch no instance state except through the sandbox passed in.
 */
public class FieldIteratorProvider implements FDPContextProvider {

    /**
     * Filter and level settings that a block or filter hands to iteratorFor and the criteria
     * builders. getFilterType picks the level rule used by levelCriteria and getLevelCriteria: 0
     * none, 1 parents only, 2 leaves only, 3 a level range. getMode names the provider id whose
     * selection set buildCriteria and hasFilters apply.
     */
    public static interface FieldIteratorFilterProvider {
        public FilterField getFilterField();

        public ExpressionField getExpressionField();

        /**
         * The value is read as 0 to 3 by the level code, the same order as levelNames. Type 2 also
         * makes the job class, skill, portfolio and organization cases skip getCategoryIterator.
         */
        public int getFilterType();

        /**
         * Lower bound of the level range for filter type 3; levelCriteria uses it as both bounds,
         * getLevelCriteria pairs it with getDepth.
         */
        public int getLevel();

        /**
         * Upper bound of the level range that specificLevelCriteria takes from a filter in
         * getLevelCriteria.
         */
        public int getDepth();

        /**
         * Date range of the filter. Case 105 of iteratorFor builds organizations as of its start,
         * and FilterFormulaCriteria passes it to field evaluation.
         */
        public Slot getSlot();

        /**
         * Provider id whose selection set is applied to the block's items, through
         * getProviders(getMode()).
         */
        public int getMode();

        /**
         * Asked with a provider id (2, 5, 7, 8, 9, 14 and 19 here) to decide whether hierarchy
         * filtering, or a special project lookup in case 1, applies to that id.
         */
        public boolean acceptsLevel(int i);

        /**
         * Gates getLevelCriteria: a type the filter does not accept gets no level criteria at all.
         */
        public boolean acceptsType(int i);

        /** Whether the filter applies to the loop item at this index; by default to none. */
        public default boolean acceptsIndex(int index) {
            return false;
        }

        public boolean hasFilterValues();

        /**
         * When true for the current organization, job class, skill or cost owner, iteratorFor uses
         * all resources or costs below it; when false, only the direct ones.
         */
        public boolean acceptsObject(Object obj);

        /**
         * When true, PortfolioCriteria in getProviderIterator also accepts projects in subfolders
         * of the current folder.
         */
        public boolean isActive();

        /**
         * Determine if sandbox/object accepted by this filter
         */
        public boolean accepts3(Sandbox sb, FieldDataProvider field);
    }

    /**
     * Project-and-version key kept in projectKeys and taskKeys and used by the work package
     * criteria. Equality compares internal ids and treats a version of -1 on either side as a
     * wildcard. hashCode uses only the id, so a wildcard key lands in the same bucket as every
     * version of its project and HashSet.contains can match it. Example: a set holding (42, 3)
     * contains (42, -1) but not (42, 2).
     */
    public static class SPKey
            extends ComboCache.ComboKey {
        /**
         * Keyed by the project id and version the provider reports.
         */
        public SPKey(ProjectIDProvider pid) {
            super(pid.getProjectID(), pid.getVersion());
        }

        /**
         * Raw key from an id and a version; matchesContext and WPfilterFormulaCriteria build keys
         * this way from view records and task ids.
         */
        public SPKey(long spid, int vid) {
            super(spid, vid);
        }

        /**
         * A task id provider yields its project's id and version, not a task id, so keys built
         * here group tasks by project version.
         */
        public SPKey(TaskIDProvider tid) {
            super(tid.getProjectID(), tid.getVersion());
        }

        /** A task's key is its project's: only the project id and version make the key. */
        public SPKey(Task task) {
            this(task.getProject());
        }

        @Override
        public int hashCode() {
            // Truncates the id to int. The version is left out of the hash, as the -1 wildcard in
            // equals needs.
            return (int) getInternalId();
        }

        @Override
        public boolean equals(Object other) {
            // Any ComboKey may be compared, not only SPKey; only the internal id and the version
            // take part.
            if (other instanceof ComboCache.ComboKey) {
                ComboCache.ComboKey ck = (ComboCache.ComboKey) other;
                if (getInternalId() == ck.getInternalId()) {
                    // a version of -1 matches any version
                    return getVersion() == ck.getVersion() ||
                           getVersion() == -1 ||
                           ck.getVersion() == -1;
                }
            }
            return false;
        }
    }

    /**
     * Holder of current providers keyed by provider id; CH and CHWithPrev implement it over
     * DataHolder. getValue and setValue copy the raw provider array for the push and pop stack.
     * getInSandbox and loadSnapshot go through provider holders for snapshots. getBySandbox and
     * assignState convert between paired slots and a flat array of currents.
     */
    private interface ContextGrabber {
        public void setContext(int id, Object ctx);

        public FieldDataProvider getContext(int id);

        public void clear();

        public void copyFrom(ContextGrabber other);

        public Object getValue();

        public void setValue(Object obj);

        /**
         * Returns the current providers as a flat array; beginLoad stores it in extra.
         */
        public Object getBySandbox(Sandbox sandbox);

        /**
         * Writes a flat array back as the current slots; commitSchedule uses it with extra.
         */
        public void assignState(Object state);

        /**
         * Searches the array passed as extra, not the holder's own slots.
         */
        public FieldDataProvider findProvider(int id, Object extra);

        public Object getInSandbox(Sandbox sandbox);

        public void loadSnapshot(Object state);
    }

    /**
     * Holder with a previous slot beside each current one; getPrevAt reads the previous slots and
     * copyGrabber clones it.
     */
    private interface ContextGrabberWithPrev
            extends ContextGrabber {
        public FieldDataProvider getPrevContext(int id);

        public Object clone();
    }

    /**
     * Supplies grouped iterators; groupByIterator delegates to one stored in contextValue.
     */
    public interface GroupByIteratorProvider {
        public ExtIterator iterateGroup(int groupBy);
    }

    private static final ResourceBundle bundle = ExtResourceBundle.forBaseName(
            "fieldengine.FieldIteratorProvider");
    /**
     * Labels indexed by filter type 0 to 3, the values getFilterType returns to levelCriteria and
     * getLevelCriteria.
     */
    public static final String[] levelNames = new String[] {
            bundle.getString("None"),
            bundle.getString("Parents_Only"),
            bundle.getString("Children_Only"),
            bundle.getString("Specific_Levels")};
    /**
     * Indexed by provider id 0 to 33. A true entry keeps that id's selection set through clearAll;
     * the static block below sets ids 1, 6, 7, 8, 9, 10, 11 and 19.
     */
    public static final boolean[] flags = new boolean[34];
    /**
     * Source of every hash, root and lookup the iterators use; deepCopyFrom shares it with the
     * source.
     */
    private Sandbox sandbox;
    /**
     * Scope of the iteration. 128, the default, draws projects from a project list in
     * getProviderIterator. Other values go through context projects or view iterators there,
     * change findIterator, and in matchesContext select the folder test for 2, 4 and 32768.
     */
    private long contextId;
    private Slot slot;
    /**
     * Schedule captured by beginLoad from altSchedule; commitSchedule makes it the committed
     * altSchedule again.
     */
    private WorkSchedule schedule;
    /**
     * Committed schedule, read by getSchedule and saved in each stack frame and snapshot.
     */
    private WorkSchedule altSchedule;
    /**
     * Cleared by clearAll and commitSchedule.
     */
    public GroupByIteratorProvider groupBy = null;
    /**
     * When it holds a GroupByIteratorProvider, groupByIterator delegates to it; cleared together
     * with groupBy.
     */
    public Object contextValue = null;
    /**
     * Projects chosen for the iteration, in order. projectIterator, getProjects and the default
     * scope of getProviderIterator read it.
     */
    private LinkedNodeList<Project> projects = new LinkedNodeList<Project>();
    /**
     * Every selected item in insertion order, projects included; the label methods print these.
     */
    private LinkedNodeList entries = new LinkedNodeList();
    /**
     * Keys of the chosen projects; with taskKeys they drive WPfilterFormulaCriteria,
     * buildCriteriaForId, viewCriteria and matchesContext.
     */
    public HashSet<SPKey> projectKeys = new HashSet<SPKey>();
    /**
     * Keys added by addTask, built from each task's project id and version.
     */
    public HashSet<SPKey> taskKeys = new HashSet<SPKey>();
    /**
     * Task id providers added by addTask; getTasks opens work packages among them into tasks.
     */
    private LinkedNodeList<TaskIDProvider> taskIds = new
            LinkedNodeList<TaskIDProvider>();
    /**
     * Holds four-value frames pushed by pushState and popped by popState; see pushTo.
     */
    private Stack stack;
    /**
     * Selection sets indexed by provider id, created lazily with 34 entries by setForId.
     * getProviders treats a missing or empty set as no selection.
     */
    public transient HashSet[] hashSets;
    public boolean filtered = false;
    public boolean active = false;
    /**
     * Time passed to Project.openAnywhere when the current project is resolved, and to
     * PreLoadCriteria when projects are iterated.
     */
    public long asOfTime;
    /**
     * Flat array of the current providers, captured by beginLoad from grabberWithPrev.
     * commitSchedule writes it back, and getPreviousOr and collect search it.
     */
    public Object extra;
    /**
     * Flat holder written by setCurrent and read by getCurrentBase and by iteratorFor for ids
     * above 1000.
     */
    public ContextGrabber grabber;
    /**
     * Paired current and previous holder used by every getCurrent, hasCurrent and putContext call.
     */
    public ContextGrabberWithPrev grabberWithPrev;
    /**
     * Carried into snapshots at index 4 and restored from them; clearAll and beginLoad set it to
     * null.
     */
    public Object context;
    /**
     * Shared by deepCopyFrom and cleared by clearAll and beginLoad.
     */
    public Object auxState;
    /** Whether report cells that have no border of their own are drawn with one. */
    public boolean showCellBorders;

    static {
        // Marks the ids whose selection sets survive clearAll; all other entries stay false.
        boolean[] flags = FieldIteratorProvider.flags;
        flags[1] = true;
        flags[19] = true;
        flags[6] = true;
        flags[10] = true;
        flags[11] = true;
        flags[7] = true;
        flags[8] = true;
        flags[9] = true;
    }
    /**
     * Filter mode bit set, read by matchesFilterMode through Sandbox.hasBit and written by
     * setFilterMode. The constructor sets 3 for any scope other than 128.
     */
    private int depth = 0;
    /**
     * Field whose boolean value ResourceCriteria requires of labor resources; buildCriteriaForId
     * also adds ResourceCriteria when it is set.
     */
    private FilterField filterField = null;
    /**
     * Project iterator preset by setIterator. getProviderIterator returns it, reset, until
     * setDirty(true) drops it.
     */
    private ExtIterator cachedIterator = null;

    /**
     * Default scope 128.
     */
    public FieldIteratorProvider(Sandbox sandbox) {
        this(sandbox, 128L);
    }

    /**
     * The grabbers start empty: CHWithPrev with room for 10 slots, that is 5 pairs, and CH with 5.
     * Both arrays grow on demand in setProvider.
     */
    public FieldIteratorProvider(Sandbox sandbox, long scopeId) {
        this.stack = new Stack();
        this.sandbox = sandbox;
        this.contextId = scopeId;

        this.grabberWithPrev = new CHWithPrev();
        this.grabber = new CH();
        this.extra = null;
        // Any non-default scope starts with filter mode 3, which buildCriteriaForId reads before
        // adding ResourceCriteria.
        if (scopeId != 128L) {
            this.depth = 3;
        }
    }

    /**
     * Copies state from another provider. The grabber contents and extra are copied arrays; the
     * selection sets, task ids, keys and lists are new collections with the same elements.
     * Sandbox, schedules, slot, context and auxState are shared references. Scope, filter mode,
     * asOfTime and filter field are left as they are, and copying into itself fails a Verify check
     * and changes nothing.
     */
    public void deepCopyFrom(FieldIteratorProvider that) {
        if (that == this) {
            Verify.check(false, "Should only deep copy to a different object.");
            return;
        }
        this.sandbox = that.sandbox;
        this.altSchedule = that.altSchedule;
        this.grabber.copyFrom(that.grabber);
        this.grabberWithPrev.copyFrom(that.grabberWithPrev);
        // A fresh array, so later writes to this provider's extra do not reach the source.
        this.extra = DataHolder.copyArray(that.extra);
        this.schedule = that.schedule;
        this.slot = that.slot;
        this.context = that.context;

        this.auxState = that.auxState;

        if (that.hashSets != null) {
            // New array of 34 holding copied sets; ids without a set stay null.
            this.hashSets = new HashSet[34];
            for (int i = 0; i < that.hashSets.length; i++) {
                if (that.hashSets[i] != null) {
                    this.hashSets[i] = new HashSet(that.hashSets[i]);
                }
            }
        } else {
            this.hashSets = null;
        }
        this.taskIds = new LinkedNodeList<TaskIDProvider>(that.taskIds);
        this.taskKeys = new HashSet<SPKey>(that.taskKeys);
        // The projects are copied one by one into a new list, so the two providers no longer share
        // it.
        this.projects = new LinkedNodeList<Project>();
        Iterator itr = that.projects.iterator();
        while (itr.hasNext()) {
            ((LinkedNodeList) this.projects).add(itr.next());
        }
        this.entries = new LinkedNodeList();
        Iterator itr2 = that.entries.iterator();
        while (itr2.hasNext()) {
            this.entries.add(itr2.next());
        }
        this.projectKeys = new HashSet<SPKey>(that.projectKeys);
        this.filtered = that.filtered;
    }

    /**
     * Id 0 is never stored, because resolveContext answers id 0 with the sandbox's user data
     * holder. Unlike putContext, no extra holder is registered for view providers.
     */
    public final void setContext(int id, Object ctx) {
        if (id == 0) {
            return;
        }
        this.grabberWithPrev.setContext(id, ctx);
    }

    /**
     * Main way to make an object current. Null clears the id's slot, and CHWithPrev drops the pair
     * when it is the last one and its previous slot is empty.
     */
    public final void putContext(int id, Object ctx) {
        if (id == 0) {
            return;
        }
        // view providers also register a holder under the underlying provider's id
        if ((id < -1) && (ctx instanceof ViewFieldDataProvider)) {
            // createHolder may give null; then only the view itself is stored.
            FieldDataProviderProvider fdpp =
                    ((ViewFieldDataProvider) ctx).createHolder(this.sandbox);
            if (fdpp != null) {
                this.grabberWithPrev.setContext(fdpp.getFieldDataProviderId(),
                                                fdpp);
            }
        }
        // The object itself is always stored under the id given, whatever kind it reports.
        this.grabberWithPrev.setContext(id, ctx);
    }

    /**
     * Makes the object the current provider of its own kind: the kind is the one the object (a
     * portfolio, project, task, resource ...) gives; an object of no kind is not registered.
     */
    public final void setContext(Object ctx) {
        int id;
        // a project's summary (a tree's project entry) is no project: whoever selects it adds its
        // project (see resolveContext, which opens the current project)
        if (ctx instanceof BasicProject) {
            return;
        } else if (ctx instanceof FieldDataProviderProvider) {
            id = ((FieldDataProviderProvider) ctx).getFieldDataProviderId();
        } else if (ctx instanceof FieldDataProvider) {
            id = ((FieldDataProvider) ctx).getFieldDataProviderId();
        } else {
            // Objects that are neither providers nor holders are ignored.
            return;
        }
        putContext(id, ctx);
    }

    /**
     * Adds an object picked under a container (a resource or user under its organization ...):
     * the object is added as an item of the iteration and the container, when it is a provider,
     * becomes the current provider of its kind.
     */
    public void addChild(Object parent, Object child) {
        // The child goes through addObject, so a child that is no FieldDataProvider is dropped; a
        // null parent leaves the currents alone.
        addObject(child);
        if (parent != null) {
            setContext(parent);
        }
    }

    /**
     * Alias of putContext, as are setData, setParameter, setIteratorContext and setProvider below.
     */
    public void addDataProvider(int id, Object ctx) {
        putContext(id, ctx);
    }

    public void setData(int id, Object ctx) {
        putContext(id, ctx);
    }

    public void setParameter(int id, Object ctx) {
        putContext(id, ctx);
    }

    public void setIteratorContext(int id, Object ctx) {
        putContext(id, ctx);
    }

    /** Starts a new selection: the projects, tasks and objects selected before are dropped. */
    public void reset() {
        // clearItems(true) empties the sets, lists and keys; resetAll then clears the currents and
        // commits the schedule again.
        clearItems(true);
        resetAll();
    }

    /**
     * Static aliases of getFieldDataProvider, which resolves a related provider and opens it when
     * it is a project.
     */
    public static FieldDataProvider findProvider(Sandbox sandbox, FieldDataProvider source, int targetId) {
        return getFieldDataProvider(sandbox, source, targetId);
    }

    public static FieldDataProvider getRelated(Sandbox sandbox, FieldDataProvider source, int targetId) {
        return getFieldDataProvider(sandbox, source, targetId);
    }

    public static FieldDataProvider getRelatedProvider(Sandbox sandbox, FieldDataProvider source, int targetId) {
        return getFieldDataProvider(sandbox, source, targetId);
    }

    public static FieldDataProvider getFieldDataProvider2(Sandbox sandbox, FieldDataProvider source, int targetId) {
        return getFieldDataProvider(sandbox, source, targetId);
    }

    /**
     * Id 0 always counts as present, matching resolveContext's user data holder. Other ids need a
     * stored object, which may still be an unresolved holder.
     */
    public boolean hasContext(ContextGrabber grabber, int id) {
        if (id == 0) {
            return true;
        }
        if (grabber.getContext(id) == null) {
            return false;
        }
        return true;
    }

    /**
     * Reads an id through the given holder: id 0 gives the user data holder, stored holders become
     * providers, and a project is opened before being returned.
     */
    public FieldDataProvider resolveContext(ContextGrabber grabber, int id) {
        if (id == 0) {
            return this.sandbox.getUserDataHolder();
        }
        FieldDataProvider fdp = grabber.getContext(id);
        if (fdp != null) {
            // A stored holder is swapped for the provider it yields and stored back, so later
            // lookups skip the holder. When it yields null the slot is cleared and null returned.
            if ((fdp instanceof FieldDataProviderProvider)) {
                fdp = ((FieldDataProviderProvider) fdp).getFieldDataProvider();
                grabber.setContext(id, fdp);

                if (fdp == null) {

                    return null;
                }
            }
            // The current project is opened at asOfTime on every resolution, not only the first.
            if (id == 1) {
                ((Project) fdp).openAnywhere(this.asOfTime);
            }
        }
        return fdp;
    }

    /**
     * Reads the current slot of grabberWithPrev, resolving holders; getProvider is an alias.
     */
    @Override
    public final FieldDataProvider getCurrent(int id) {
        return resolveContext(this.grabberWithPrev, id);
    }

    public final FieldDataProvider getProvider(int id) {
        return getCurrent(id);
    }

    /**
     * Presence test on grabberWithPrev without resolving, so a holder counts even if it would
     * resolve to null.
     */
    public final boolean hasCurrent(int id) {
        return hasContext(this.grabberWithPrev, id);
    }

    /**
     * Writes the flat grabber, which iteratorFor reads for ids above 1000; for example id 1005
     * yields the grabber's provider of id 5.
     */
    public final void setCurrent(int id, Object ctx) {
        this.grabber.setContext(id, ctx);
    }

    /**
     * Returns the grabber's entry without resolving holders.
     */
    public final FieldDataProvider getCurrentBase(int id) {
        return this.grabber.getContext(id);
    }

    /**
     * Looks up the id in extra, the array captured by beginLoad, not in the live slots.
     */
    public final FieldDataProvider getPreviousOr(int id) {
        return this.grabberWithPrev.findProvider(id, this.extra);
    }

    /**
     * Reads the previous slot of the id's pair in grabberWithPrev.
     */
    public final FieldDataProvider getPrevAt(int id) {
        return this.grabberWithPrev.getPrevContext(id);
    }

    /**
     * Returns the stored object without resolving holders or opening the project, unlike
     * currentProject.
     */
    public FieldDataProvider getProjectContext() {
        return this.grabberWithPrev.getContext(1);
    }

    /**
     * Typed accessors over getCurrent. Each cast fixes what an id holds: 1 project, 2 task, 3 task
     * link, 4 task step, 5 labor assignment, 6 labor resource, 7 organization, 8 job
     * classification, 9 skill, 10 user, 11 cost, 12 non-labor assignment, 14 timesheet, 15 cost
     * category, 16 task inputs, 17 issue, 18 assignment inputs, 22 forum file.
     */
    private Project currentProject() {
        return (Project) getCurrent(1);
    }

    /**
     * True when anything is stored under id 1, even a holder that later resolves to null.
     */
    private boolean hasProject() {
        return hasCurrent(1);
    }

    private Task currentTask() {
        return (Task) getCurrent(2);
    }

    private boolean hasTask() {
        return hasCurrent(2);
    }

    /**
     * Like getProjectContext, the raw stored task or holder.
     */
    public FieldDataProvider getTaskContext() {
        return this.grabberWithPrev.getContext(2);
    }

    private LaborAssignment currentAssignment() {
        return (LaborAssignment) getCurrent(5);
    }

    private boolean hasAssignment() {
        return hasCurrent(5);
    }

    private TaskLink currentTaskLink() {
        return (TaskLink) getCurrent(3);
    }

    private TaskStep currentTaskStep() {
        return (TaskStep) getCurrent(4);
    }

    private NonLaborAssignment currentNonLabor() {
        return (NonLaborAssignment) getCurrent(12);
    }

    private LaborResource currentResource() {
        return (LaborResource) getCurrent(6);
    }

    /**
     * Falls back to the current user's labor resource when no resource is current.
     */
    public LaborResource getResource() {
        LaborResource r = (LaborResource) getCurrent(6);
        if ((r == null) && (currentUser() != null)) {
            return currentUser().getLaborResource(this.sandbox);
        }
        return r;
    }

    private Cost currentCost() {
        return (Cost) getCurrent(11);
    }

    private CostCategory currentCostCategory() {
        return (CostCategory) getCurrent(15);
    }

    private Organization currentOrganization() {
        return (Organization) getCurrent(7);
    }

    private JobClassification currentJobClass() {
        return (JobClassification) getCurrent(8);
    }

    private Skill currentSkill() {
        return (Skill) getCurrent(9);
    }

    private BasicUser currentUser() {
        return (BasicUser) getCurrent(10);
    }

    private TimesheetObject currentTimesheet() {
        return (TimesheetObject) getCurrent(14);
    }

    private IssueObject currentIssue() {
        return (IssueObject) getCurrent(17);
    }

    private ForumFile currentForum() {
        return (ForumFile) getCurrent(22);
    }

    private MyTaskInputs currentTaskInputs() {
        return (MyTaskInputs) getCurrent(16);
    }

    private MyAssignmentInputs currentAssignmentInputs() {
        return (MyAssignmentInputs) getCurrent(18);
    }

    /**
     * Used by the inner criteria through sandboxOf and directly by callers.
     */
    @Override
    public Sandbox getSandbox() {
        return this.sandbox;
    }

    /**
     * The scope given to the constructor, 128 by default.
     */
    public long getScope() {
        return this.contextId;
    }

    /**
     * Drops the currents, extra, schedule, slot, context and auxState, and the selection sets of
     * ids not flagged in flags. The lists, keys and altSchedule are left as they are.
     */
    public void clearAll() {
        this.extra = null;
        this.schedule = null;
        this.slot = null;
        this.context = null;
        this.auxState = null;
        this.grabber.clear();
        this.grabberWithPrev.clear();
        if (this.hashSets != null) {
            for (int i = 0; i < 34; i++) {
                // Flagged ids keep both their set object and its contents.
                if ((this.hashSets[i] != null) && (!flags[i])) {
                    this.hashSets[i] = null;
                }
            }
        }
        this.groupBy = null;
        this.contextValue = null;
    }

    /**
     * Opens a load. extra captures the live currents and schedule the committed altSchedule.
     * Without fullReset and without a current project the selections stay; otherwise the lists and
     * keys are cleared and reseeded with the current project alone, if one resolves.
     */
    public void beginLoad(Slot slot, boolean fullReset) {
        this.extra = this.grabberWithPrev.getBySandbox(this.sandbox);
        this.schedule = getSchedule();
        this.slot = slot;
        this.context = null;
        this.auxState = null;
        // A load that neither resets fully nor has a project keeps the earlier selections.
        if ((!fullReset) && (!hasProject())) {
            return;
        }
        this.projects.clear();
        this.entries.clear();
        this.projectKeys.clear();
        this.taskKeys.clear();
        this.taskIds.clear();
        // Reached with fullReset and no project: everything has been cleared and nothing is added.
        if (!hasProject()) {
            return;
        }
        Project p = currentProject();
        if (p == null) {
            return;
        }
        // The current project becomes the only chosen project, item and key.
        this.projects.add(p);
        this.entries.add(p);
        this.projectKeys.add(new SPKey(p));
    }

    /**
     * Replaces the selection set for the id with the list's items. For id 1 it also rebuilds
     * projects, entries and projectKeys from the list and clears task ids and keys; id -1 is
     * ignored.
     */
    public void setList(int id, LinkedNodeList list) {
        if (id == -1) {
            return;
        }
        if (id == 1) {
            this.projects.clear();
            this.entries.clear();
            this.taskIds.clear();
            this.taskKeys.clear();
            this.projectKeys.clear();
            for (Object aList : list) {
                this.projects.add((Project) aList);
                this.entries.add((Project) aList);
                this.projectKeys.add(new SPKey((Project) aList));
            }
        }
        // setForId creates the set when missing, so an empty list still leaves an allocated, empty
        // set.
        HashSet hs = setForId(id);
        hs.clear();
        hs.addAll(list);
    }

    /**
     * Items only feed the labels and clearItems; they are not a selection set.
     */
    public void addItem(Object obj) {
        this.entries.add(obj);
    }

    public Iterator iterateItems() {
        return this.entries.iterator();
    }

    /**
     * Adds the id's selections to output. A provider of that id in extra, captured by beginLoad,
     * wins: it becomes the only member of the selection set and the only item added. No set and no
     * such provider adds nothing.
     */
    public void collect(Collection output, int id) {
        HashSet hs = getProviders(id);

        FieldDataProvider fdp = getPreviousOr(id);
        if (fdp != null) {
            if (hs != null) {
                hs.clear();
                hs.add(fdp);
            }
            output.add(fdp);
        } else if (hs != null) {
            output.addAll(hs);
        }
    }

    /**
     * The project selections.
     */
    public void collectDefault(Collection output) {
        collect(output, 1);
    }

    /**
     * Resources, users, costs, organizations, job classifications and skills, in that order.
     */
    public void collectAll(Collection output) {
        collect(output, 6);
        collect(output, 10);
        collect(output, 11);
        collect(output, 7);
        collect(output, 8);
        collect(output, 9);
    }

    /**
     * Null for id 1 and for ids with no set, but an allocated empty set still yields an empty
     * iterator.
     */
    public Iterator iterateLevel(int id) {
        if ((id == 1) || (this.hashSets == null) || (this.hashSets[id] == null)) {
            return null;
        }
        return this.hashSets[id].iterator();
    }

    /**
     * Joins the items with "; "; no items gives the empty string.
     */
    public String toLabelString() {
        StringBuffer buf = null;
        for (Iterator i = iterateItems(); i.hasNext(); ) {
            if (buf == null) {
                buf = new StringBuffer(i.next().toString());
            }
            else {
                buf.append("; ");
                buf.append(i.next().toString());
            }   }
        if (buf == null) {
            return "";
        }
        return buf.toString();
    }

    /**
     * Wraps the items in html and breaks with ";<br>" once the running line passes 110 characters.
     * Example: items of 100, 20 and 5 characters give the first two joined by "; " (length 120),
     * then ";<br>" before the third. Null when there are no items.
     */
    public String toHtmlLabel() {

        Iterator i = iterateItems();
        if (i.hasNext()) {
            int len = 0;
            StringBuffer b = new StringBuffer("<html>");
            b.append(i.next().toString());
            // Subtracts the 6 characters of "<html>", so len is the first item's length.
            len = b.length() - 6;
            while (i.hasNext()) {
                if (len > 110) {
                    b.append(";<br>");
                    len = 0;
                } else {
                    b.append("; ");
                }

                String text = i.next().toString();
                len += text.length();
                b.append(text);
            }
            b.append("</html>");
            return b.toString();
        }
        return null;
    }

    /**
     * Plain text of the selections of ids 6, 10, 11, 7, 8 and 9 joined by "; ". appendItems
     * returns the running length, which is passed to the next call.
     */
    public String describeLevels() {
        StringBuffer buf = new StringBuffer("");
        // start far below the wrap limit so no line break is inserted
        int len = -1000000;
        len = appendItems(buf, 6, len);
        len = appendItems(buf, 10, len);
        len = appendItems(buf, 11, len);
        len = appendItems(buf, 7, len);
        len = appendItems(buf, 8, len);
        len = appendItems(buf, 9, len);
        return buf.toString();
    }

    /**
     * One bold-labelled html section per id with selections; null when all are empty.
     */
    public String describeSummary() {
        StringBuffer buf = new StringBuffer();
        appendSection(buf, 6, bundle.getString("Resources_"));
        appendSection(buf, 10, bundle.getString("Users_"));
        appendSection(buf, 11, bundle.getString("Cost_Items_"));
        appendSection(buf, 7, bundle.getString("Organizations_"));
        appendSection(buf, 8, bundle.getString("Job_Classifications_"));
        appendSection(buf, 9, bundle.getString("Skills_"));
        if (buf.length() > 0) {
            buf.insert(0, "<html>");
            buf.append("</html>");
            return buf.toString();
        }
        return null;
    }

    /**
     * Builds the section in its own buffer starting from length 0, so its items wrap. A <br>
     * separates sections, and another follows the label when the items run longer than 110
     * characters.
     */
    public void appendSection(StringBuffer buf, int filterId, String label) {
        StringBuffer bufx = new StringBuffer();
        appendItems(bufx, filterId, 0);
        if (bufx.length() > 0) {
            if (buf.length() > 0) {
                buf.append("<br>");
            }
            buf.append("<B>");
            buf.append(label);
            buf.append("</B> ");
            if (bufx.length() > 110) {
                buf.append("<br>");
            }
            buf.append(bufx);
        }
    }

    /**
     * Appends the id's selections sorted, each preceded by "; " when the buffer already has text,
     * or by ";<br>" once len passes 110, after which len restarts. Returns the updated len; an id
     * with no selection appends nothing.
     */
    private int appendItems(StringBuffer buf, int filterId, int len) {
        HashSet set = getProviders(filterId);
        if (set != null) {
            // Categories come first in hierarchy order, other objects after them by toString.
            // Objects the comparator calls equal, such as two with the same text, end up as one
            // entry.
            Set filteredSet = new TreeSet(new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    if ((o1 instanceof BasicHierarchicalCategory)) {
                        if ((o2 instanceof BasicHierarchicalCategory)) {
                            return ((BasicHierarchicalCategory) o1).
                                    compareHierarchyPosition((
                                            BasicHierarchicalCategory) o2);
                        }
                        return -1;
                    }
                    if ((o2 instanceof BasicHierarchicalCategory)) {
                        return 1;
                    }
                    return o1.toString().compareTo(o2.toString());
                }
            });
            filteredSet.addAll(set);
            for (Iterator it = filteredSet.iterator(); it.hasNext(); ) {
                String value = null;
                if (len > 110) {
                    buf.append(";<br>");
                    len = 0;
                } else if (buf.length() > 0) {
                    buf.append("; ");
                }
                Object obj = it.next();
                if ((obj instanceof BasicHierarchicalCategory)) {
                    BasicHierarchicalCategory c = (BasicHierarchicalCategory) obj;
                    // A top category prints its toString, a child category substring(1, -1) of
                    // itself.
                    if (c.getParent() == null) {
                        value = obj.toString();
                    } else {
                        value = c.substring(1, -1);
                    }
                } else {
                    value = obj.toString();
                }
                // Only the text length counts toward wrapping, not the separators.
                len += value.length();
                buf.append(value);
            }   }
        return len;
    }

    /**
     * Task keys use the task's project id and version (see SPKey), so each added task marks its
     * project version in taskKeys.
     */
    public void addTask(TaskIDProvider t) {
        this.taskIds.add(t);
        this.taskKeys.add(new SPKey(t));
    }

    /**
     * List iterator over the chosen projects; getProviderIterator uses it in the default scope.
     */
    public ExtListIterator projectIterator() {
        return this.projects.extListIterator();
    }

    /**
     * The live list, not a copy.
     */
    public Collection getProjects() {
        return this.projects;
    }

    /**
     * Empties every selection set, which stays allocated. With clearProjects it also empties
     * projects, entries, task ids and all keys; without, the projects are appended to entries
     * again.
     */
    public void clearItems(boolean clearProjects) {
        if (this.hashSets != null) {
            for (int i = 0; i < this.hashSets.length; i++) {
                if (this.hashSets[i] != null) {
                    this.hashSets[i].clear();
                }
            }
        }
        if (clearProjects) {
            this.projects.clear();
        } else {
            ExtIterator itr = this.projects.extIterator();
            while (itr.hasNext()) {
                FieldDataProvider p = (FieldDataProvider) itr.next();
                addItem(p);
            }
        }
        if (clearProjects) {
            this.entries.clear();
            this.taskIds.clear();
            this.taskKeys.clear();
            this.projectKeys.clear();
        }
    }

    /**
     * Only FieldDataProviders are kept: they go into entries and into the set of their own id.
     */
    public void addObject(Object obj) {
        if ((obj instanceof FieldDataProvider)) {
            addItem(obj);
            addProvider((FieldDataProvider) obj);
        }
    }

    /**
     * When the old object is a provider, the new one becomes current under the old one's id. A
     * non-provider old object only adds a provider new one to entries; other cases do nothing.
     */
    public void replaceIfProvider(Object oldObj, Object newObj) {
        if ((oldObj instanceof FieldDataProvider)) {
            if ((newObj instanceof FieldDataProvider)) {
                putContext(((FieldDataProvider) oldObj).
                            getFieldDataProviderId(), (FieldDataProvider) newObj);
            }
        } else if ((newObj instanceof FieldDataProvider)) {
            addItem((FieldDataProvider) newObj);
        }
    }

    public void setProvider(int contextId, Object providerObj) {
        putContext(contextId, (FieldDataProvider) providerObj);
    }

    /**
     * addProjectIfAbsent plus the project's key in projectKeys.
     */
    public void addProject(Project p) {
        addProjectIfAbsent(p);
        this.projectKeys.add(new SPKey(p));
    }

    /**
     * The projects list skips a project already in the id 1 set, but addObject still appends it to
     * entries and the set.
     */
    public void addProjectIfAbsent(Project p) {
        HashSet xs = getProviders(1);
        if ((xs == null) || (!xs.contains(p))) {
            this.projects.add(p);
        }
        addObject(p);
    }

    /**
     * clearAll followed by commitSchedule; extra is null by then, so the currents end up empty.
     */
    public void resetAll() {
        clearAll();
        commitSchedule();
    }

    /**
     * Writes extra back as the currents of grabberWithPrev with empty previous slots (a null extra
     * leaves it empty). It also clears grabber and makes schedule the committed altSchedule.
     */
    public void commitSchedule() {
        this.grabberWithPrev.assignState(this.extra);
        this.grabber.clear();
        this.altSchedule = this.schedule;
        this.groupBy = null;
        this.contextValue = null;
    }

    /**
     * Saves the holders and schedule on the internal stack; pair each call with popState.
     */
    public void pushState() {
        pushTo(this.stack);
    }

    /**
     * Pushes a four-value frame: the grabber array, the grabberWithPrev array, altSchedule, and a
     * null slot. popFrom pops the same four in reverse. copyStack and restoreFromStack read
     * indexes 0 to 3, so they work on a stack holding one frame.
     */
    public void pushTo(Stack something) {
        something.push(this.grabber.getValue());
        something.push(this.grabberWithPrev.getValue());
        something.push(this.altSchedule);
        // placeholder for the user data delta, filled in by recordDelta
        something.push(null);
    }

    public void popState() {
        popFrom(this.stack);
    }

    /**
     * Fetches the user data block's delta and, if the top frame's slot is still null, stores it
     * there. With an empty stack or a filled slot the delta is not kept.
     */
    public void recordDelta() {
        UserDataBlock.WithDelta updates = this.sandbox.getUserDataBlock().getDelta();
        if ((this.stack.isEmpty()) || (this.stack.peek() != null)) {
            return;
        }
        this.stack.pop();
        this.stack.push(updates);
    }

    /**
     * A stored delta is applied to the user data block before the schedule and holders are
     * restored.
     */
    public void popFrom(Stack ss) {
        Object xs = ss.pop();
        if (xs != null) {
            this.sandbox.getUserDataBlock().applyDelta(xs);
        }
        this.altSchedule = ((WorkSchedule) ss.pop());
        this.grabberWithPrev.setValue(ss.pop());
        this.grabber.setValue(ss.pop());
    }

    /**
     * Copies the first frame of source onto dest, with fresh copies of both grabber arrays and the
     * schedule and delta shared. An empty source copies nothing.
     */
    public static void copyStack(Stack source, Stack dest) {
        if (source.isEmpty()) {
            return;
        }
        dest.push(DataHolder.copyArray(source.get(0)));
        dest.push(DataHolder.copyArray(source.get(1)));
        dest.push(source.get(2));
        dest.push(source.get(3));
    }

    /**
     * Restores from the frame at indexes 0 to 3 without popping, so NestedGroupIteratorProvider
     * can restore the same frame for every group.
     */
    public void restoreFromStack(Stack s) {
        Object xs = s.get(3);
        if (xs != null) {
            this.sandbox.getUserDataBlock().applyDelta(xs);
        }
        this.altSchedule = ((WorkSchedule) s.get(2));
        this.grabberWithPrev.setValue(s.get(1));
        this.grabber.setValue(s.get(0));
    }

    /**
     * Five-element snapshot: grabber holders, grabberWithPrev holders (through getInSandbox, so
     * providers become holders), altSchedule, the caller's extraState, and context.
     */
    public Object snapshotState(Object extraState) {
        Vector s = new Vector(4);
        s.add(this.grabber.getInSandbox(getSandbox()));
        s.add(this.grabberWithPrev.getInSandbox(getSandbox()));
        s.add(this.altSchedule);
        s.add(extraState);
        s.add(this.context);
        return s;
    }

    /**
     * Element 3 is applied as a user data delta. The holders load lazily and resolve on first
     * access through DataHolder.resolve.
     */
    public void restoreSnapshot(Object snapshot) {
        Vector ss = (Vector) snapshot;
        this.context = ss.get(4);
        this.sandbox.getUserDataBlock().applyDelta(ss.get(3));
        this.altSchedule = ((WorkSchedule) ss.get(2));
        this.grabberWithPrev.loadSnapshot(ss.get(1));
        this.grabber.loadSnapshot(ss.get(0));
    }

    /**
     * Iterator of the id's objects below fdp, or null when there is nothing to iterate beneath it.
     */
    public ExtIterator buildIterator(FieldDataProvider fdp, int id, FieldIteratorFilterProvider ifp) {
        // A flagged task or category asked for its own id iterates its summary iterator.
        if ((fdp != null) && (fdp.getFieldDataProviderId() == id) && (DefaultFieldListProvider.isFlagged(id)) && (((fdp instanceof Task)) || ((fdp instanceof BasicHierarchicalCategory)))) {
            return fdp.getSummaryIterator();
        }
        // A view record asked for its own view id yields nothing.
        if ((id < -1) && (fdp != null) && (fdp.getFieldDataProviderId() == id)) {
            return null;
        }
        ExtIterator ret = iteratorFor(id, ifp);
        // A single-object result of the same kind as fdp also yields nothing, since that object is
        // fdp's own level.
        if (((ret instanceof OneObjectExtIterator)) && (fdp != null) && (((FieldDataProvider) ret.peek()).getFieldDataProviderId() == fdp.getFieldDataProviderId())) {
            return null;
        }
        // The id's selection criteria are applied last.
        return applyCriteria(ret, getCriteria(id));
    }

    /**
     * For a flagged fdp: at its own id, the summary iterator; for another id, the current object
     * of that id if any, else the summary items each expanded through summaryGroupProvider into
     * that id's iterator. Other cases fall back to buildIterator.
     */
    public ExtIterator buildSummaryIterator(FieldDataProvider fdp, int id, FieldIteratorFilterProvider ifp) {
        if ((fdp != null) && (DefaultFieldListProvider.isFlagged(fdp.getFieldDataProviderId()))) {
            boolean atTop = id == fdp.getFieldDataProviderId();
            if ((!atTop) && (hasCurrent(id))) {
                return new OneObjectExtIterator(getCurrent(id));
            }
            ExtIterator itr = fdp.getSummaryIterator();
            if (atTop) {
                return itr;
            }
            if (itr != null) {
                return new NestedIterator(itr, summaryGroupProvider(id, ifp));
            }
        }
        return buildIterator(fdp, id, ifp);
    }

	/**
	 * Applied to an organization selection set before expanding it into resources, costs or users.
	 * An organization that is not a resource provider passes; one that is, and every other
	 * organization provider, is dropped when its organization is in the set. clone returns this
	 * same instance, so the set is shared.
	 */
	class NoOrgParentInHashCriteria implements Criteria {

		public HashSet excludedOrgs;

		public NoOrgParentInHashCriteria(HashSet items) {
			excludedOrgs = items;
		}

		public boolean accepts(Object item) {
			if (item instanceof Organization && item instanceof OrganizationProvider) {
				if (item instanceof ResourceProvider)
					return !excludedOrgs.contains(((ResourceProvider) item).getResource(sandbox).getOrganization());
				return true;
			}
			return !excludedOrgs.contains(((OrganizationProvider) item).getOrganization());
		}

		public Object clone() {
			return this;
		}
	}

	/**
	 * Non-resource items pass; a resource provider is dropped when its resource's job
	 * classification is in the set.
	 */
	class NoJCParentInHashCriteria implements Criteria {

		public HashSet excludedParents;

		public NoJCParentInHashCriteria(HashSet set) {
			excludedParents = set;
		}

		public boolean accepts(Object item) {
			return !(item instanceof ResourceProvider) || !excludedParents
					.contains(((ResourceProvider) item).getResource(sandbox).getJobClassification());
		}

		public Object clone() {
			return this;
		}
	}

	/**
	 * Resource providers whose labor resource has any skill in the set are dropped; everything
	 * else passes.
	 */
	class NoSkillParentInHashCriteria implements Criteria {

		public HashSet excludedSkills;

		public NoSkillParentInHashCriteria(HashSet set) {
			excludedSkills = set;
		}

		public boolean accepts(Object item) {
			if (item instanceof ResourceProvider) {
				Resource r = ((ResourceProvider) item).getResource(sandbox);
				if (r instanceof LaborResource) {
					ExtIterator iter = ((LaborResource) r).getSkillList().extIterator();
					for (iter.rewind(); iter.hasNext();) {
						Skill skill = (Skill) iter.next();
						if (excludedSkills.contains(skill))
							return false;
					}
				}
			}
			return true;
		}

		public Object clone() {
			return this;
		}
	}

	/**
	 * Runs one block: each item is made current under the block's context id and handed to the
	 * processor with its date range. Grouped blocks hand over each group head with its group
	 * iterator and set no context. Returns false without calling done() when the thread is
	 * interrupted.
	 */
	public boolean processBlock(BasicBlock block, FieldIteratorProvider.DataLoopProcessor processor) {
		// every data will have the same ranges in a block so if it is a dateblock
		// we get the range once.
		Slot blockRange = null;
		Slot itemRange = null;
		// For a date block the range comes from getSlot and initRange, once per block; other
		// blocks pass a null range.
		if (block.isDateBlock()) {
			blockRange = this.getSlot();
			block.initRange(this.getSandbox(), blockRange, true);
		}
		itemRange = blockRange;
		ExtIterator it = this.blockIterator(block);
		if (!block.isGrouped()) {
			// the block's context is put back after its items (as the group iterators do), so what
			// the report iterates next is not narrowed to the last item
			FieldDataProvider previous = this.getCurrent(block.getContextId());
			it.rewind();
			// An interrupt is checked before and after each item, so at most one item runs after
			// it.
			while (it.hasNext() && !Thread.currentThread().isInterrupted()) {
				Object obj = it.next();
				FieldDataProvider fdp;
				if (obj instanceof Field.RangeLimitedFDP) {
					Field.RangeLimitedFDP rlfdp = (Field.RangeLimitedFDP) obj;
					fdp = rlfdp.getProvider();

					// A range-limited item narrows the block range to its own window. Plain items
					// use the block range.
					itemRange = rlfdp.intersect(blockRange);
				} else {
					fdp = (FieldDataProvider) obj;
					itemRange = blockRange;
				}
				// Each item replaces the previous one in the same context slot; previous is put
				// back after the loop.
				this.putContext(block.getContextId(), fdp);
				processor.onBlockItem(this, fdp, itemRange, block);
				if (Thread.currentThread().isInterrupted())
					break;
			}
			this.putContext(block.getContextId(), previous);
		} else {
			GroupBySortIterator iter = (GroupBySortIterator) it;
			while (iter.hasNext()) {
				// The group iterator is requested before next() is called on the grouping
				// iterator.
				ExtListIterator group = iter.groupIterator();
				FieldDataProvider fdp;
				Object obj = iter.next();
				if (obj instanceof Field.RangeLimitedFDP) {
					Field.RangeLimitedFDP rlfdp = (Field.RangeLimitedFDP) obj;
					fdp = rlfdp.getProvider();

					itemRange = rlfdp.intersect(blockRange);
				} else {
					fdp = (FieldDataProvider) obj;
					itemRange = blockRange;
				}
				processor.onGroupItem(this, fdp, itemRange, block, group);
			}
		}
		// After an interrupted run the processor never sees done().
		if (Thread.currentThread().isInterrupted())
			return false;
		processor.done();
		return true;
	}

	/**
	 * Callback for processBlock: onBlockItem for each item of an ungrouped block, onGroupItem for
	 * each group head, and done once after an uninterrupted run.
	 */
	public interface DataLoopProcessor {
		void onGroupItem(FieldIteratorProvider ifc, FieldDataProvider provider, Slot range, BasicBlock block,
				ExtIterator groupIterator);

		void onBlockItem(FieldIteratorProvider ifc, FieldDataProvider provider, Slot range, BasicBlock block);

		void done();
	}

	/**
	 * Null unless contextValue is a GroupByIteratorProvider.
	 */
	public ExtIterator groupByIterator(int id) {
		if (contextValue instanceof GroupByIteratorProvider) {
			return ((GroupByIteratorProvider) contextValue).iterateGroup(id);
		}
		return null;
	}

	/**
	 * Accepts providers for which the field gives boolean true; any other value, a non-provider or
	 * a FieldGetDataException rejects. equals treats all instances as equal.
	 */
	public static class SimpleFilterFieldCriteria implements Criteria {

		public Sandbox sandbox;
		public Field field;

		public SimpleFilterFieldCriteria(Sandbox s, Field f) {
			field = f;
			sandbox = s;
		}

		public boolean equals(Object o) {
			return o instanceof SimpleFilterFieldCriteria;
		}

		public boolean accepts(Object target) {
			if (target instanceof FieldDataProvider) {
				FieldDataProvider fdp = (FieldDataProvider) target;

				try {
					FieldData data = field.getDataChecked(sandbox, fdp, null);
					if (data instanceof FieldBooleanData && ((FieldBooleanData) data).getValue())
						return true;
				} catch (FieldGetDataException e) {
				}
			}
			return false;
		}

		/**
		 * The clone shares the sandbox and field.
		 */
		public Object clone() {
			return new SimpleFilterFieldCriteria(sandbox, field);
		}
	}

	/**
	 * Builds the block's items: iteratorFor the block's source id with the block as filter, then
	 * the block's criteria, then grouping or sorting when either is set. The result is rewound; a
	 * null block, or a null from iteratorFor, gives null.
	 */
	public ExtIterator blockIterator(BasicBlock block) {
		ExtIterator result = null;
		if (block != null) {
			result = iteratorFor(block.getSource(), block);
			if (result != null) {
				result = filterIterator(result, block);
				if (block.getGroupBy() != null || block.getSortBy() != null)
					result = GroupBySortIterator.groupBySort(this, result, block);
				result.rewind();
			}
		}
		return result;
	}

	/**
	 * getFilteredFieldData without a filter field.
	 */
	public FieldData getFieldData(FieldDataProvider fdp, Field f, Slot range, FieldDataOperator operator, BasicBlock block,
			ExtIterator blockIterator) {
		return getFilteredFieldData(fdp, f, range, operator, block, blockIterator, (ExpressionField) null);
	}

	/**
	 * Evaluates a field for fdp over the iterator resolveIterator picks, optionally restricted by
	 * a boolean filter field.
	 */
	public FieldData getFilteredFieldData(FieldDataProvider fdp, Field f, Slot range, FieldDataOperator operator, BasicBlock block,
			ExtIterator blockIterator, Field filterField) {
		FieldData result = null;
		if (f != null) {
			ExtIterator iterator = resolveIterator(f.getProviderId(), f, fdp, block, blockIterator);
			// With no iterator, a field of provider 0 reads the sandbox's value provider instead
			// of fdp.
			if (iterator == null && f.getProviderId() == 0)
				fdp = this.sandbox.getValueProvider();

			// The filter field either narrows the iterator or, when there is none and the filter
			// belongs to fdp's kind, must accept fdp; otherwise the result is null.
			if (filterField != null) {
				SimpleFilterFieldCriteria filter = new SimpleFilterFieldCriteria(getSandbox(), filterField);
				if (iterator != null) {
					iterator = new CriteriaExtIterator(iterator, filter);
				} else if (fdp != null && filterField.getProviderId() == fdp.getFieldDataProviderId()) {
					if (!filter.accepts(fdp))
						return null;
				}
			}
			// With a range, a field that has no match in it gives null before any data is fetched.
			if (range != null && !f.hasAnyMatch(getSandbox(), fdp, range, iterator, operator))
				return null;
			// A failed fetch also gives null.
			try {
				result = f.getDataForced(getSandbox(), fdp, range, iterator, operator);
			} catch (FieldGetDataException e) {
			}
		}
		return result;
	}

	/**
	 * Chooses the iterator a field is computed over: none for constants and provider 0 fields, the
	 * group for grouped blocks, else buildIterator.
	 */
	public ExtIterator resolveIterator(int context, Field f, FieldDataProvider fdp, BasicBlock block,
			ExtIterator blockIterator) {

		if (f instanceof ConstantField)
			return null;
		// passing iterator is passed as the thing we iterate on
		if (block.isGrouped() && blockIterator != null) {
			// When the field is the block's selection, only the group's first item is used.
			if (block.getSelectionField() == f && blockIterator != null) { // data is selection
				blockIterator.rewind();
				return new OneObjectExtIterator(blockIterator.next());
			} else { // data is context
				if (blockIterator != null) {
					// A clone keeps the caller's position.
					ExtIterator context2 = (ExtIterator) blockIterator.clone();
					context2.rewind();
					if (block.getContextId() == context) {
						return context2;
					} else {
						if (context != 0) {
							// For another context, each group item is expanded through
							// summaryGroupProvider into that context's iterator; context 0 falls
							// through to the code below.
							return new BasicNestedIterator(context2, summaryGroupProvider(context, block));
						}
					}
				}
			}
		}
		if (f != null) {
			if (f.getProviderId() == 0)
				return null; // value provider
		}
		return buildIterator(fdp, context, block);
	}

	// Creates an instance of OneObjectExtIterator, unless the input object is null in
	// which case an empty iterator is returned
	public static ExtIterator singletonIterator(Object item) {
		// A null item gives an empty iterator instead of a one-item iterator of null.
		if (item != null)
			return new OneObjectExtIterator(item);
		return new LinkedNodeList.EmptyListItr();
	}

	/**
	 * A ViewCriteria over this provider when any current, key or selection that views filter on is
	 * present, else null, which leaves view records unfiltered.
	 */
	private Criteria viewCriteria() {
		boolean isView = hasCurrent(1) || hasCurrent(7) || hasCurrent(11) || hasCurrent(6)

				|| hasCurrent(2) || hasCurrent(5) || hasCurrent(12)

				|| hasCurrent(14) || hasCurrent(22)
				|| hasCurrent(17) || hasCurrent(10) || hasCurrent(9) || hasCurrent(19)

				|| !projectKeys.isEmpty() || !taskKeys.isEmpty()

				|| getProviders(7) != null || getProviders(19) != null
				|| getProviders(9) != null

				|| getProviders(11) != null
				|| getProviders(6) != null
				|| getProviders(10) != null;

		return isView ? new ViewFieldListProvider.ViewCriteria(this) : null;
	}

	/**
	 * The resource selection set itself; else the first present of the organization, job class and
	 * skill sets, filtered and expanded into each category's direct resources. Null when none of
	 * these is selected.
	 */
	public ExtIterator resourceIterator() {
		HashSet providers;
		if ((providers = getProviders(6)) != null) {
			return new CollectionExtIterator(providers);
		} else {
			Criteria criteria = null;
			if ((providers = getProviders(7)) == null) {
				if ((providers = getProviders(8)) == null) {
					if ((providers = getProviders(9)) == null) {
						return null;
					} else {
						criteria = new NoSkillParentInHashCriteria(providers);
					}
				} else {
					criteria = new NoJCParentInHashCriteria(providers);
				}
			} else {
				criteria = new NoOrgParentInHashCriteria(providers);
			}
			if (criteria != null)
				return new BasicNestedIterator(new CriteriaExtIterator(providers, criteria),
						new DirectResourceIteratorProvider(sandbox));
			else
				return null;
		}
	}
	
	/**
	 * Expands a category into its direct resources and a resource provider into its labor
	 * resource. Anything else, a non-labor resource included, gives an empty iterator.
	 */
	public static class DirectResourceIteratorProvider implements ExtIteratorProvider {
		public Sandbox sandbox;

		public DirectResourceIteratorProvider(Sandbox s) {
			sandbox = s;
		}

    @Override
    public ExtIterator getIterator(Object group) {
      if (group instanceof BasicHierarchicalCategory) {
        return sandbox.directResourcesOf((BasicHierarchicalCategory) group);
      } else if (group instanceof ResourceProvider) {
        Resource r = ((ResourceProvider) group).getResource(sandbox);
        if (r instanceof LaborResource) {
          return new OneObjectExtIterator(r);
        }
      }

      return new LinkedNodeList.EmptyListItr();
    }
	}
	
	/**
	 * The cost selection set; else the direct costs of the selected organizations; else null.
	 */
	public ExtIterator costIterator() {
		HashSet providers;
		if ((providers = getProviders(11)) != null)
			return new CollectionExtIterator(providers);
		else {
			NoOrgParentInHashCriteria criteria = null;
			if ((providers = getProviders(7)) != null) {
				criteria = new NoOrgParentInHashCriteria(providers);
				if (criteria != null)
					return new BasicNestedIterator(new CriteriaExtIterator(providers, criteria), new DirectCostIteratorProvider(sandbox));
				else
					return null;
			} else
				return null;
		}
	}

    /**
     * this class is used in the code formula to wrap the resulting global object into a fdp
     */
    public class GlobalValueWrapper implements MemoryManagedFieldDataProvider {
        /**
         * Wraps a value computed for case 106 of iteratorFor; the value is exposed through
         * getValue.
         */
        public Object value;

        public GlobalValueWrapper( Object value ) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public int getFieldDataProviderId() {
            // Id 0 places the wrapper among the globals; fields and user data come from the
            // globals object.
            return 0;
        }

        @Override
        public FieldListProvider getFieldListProvider( FieldSandbox sbx) {
            return ((Sandbox) sbx).getGlobals().getFieldListProvider(sbx);
        }

        @Override
        public long getInternalId() {
            // Internal id -1 and no summary iterator.
            return -1L;
        }

        @Override
        public ExtIterator getSummaryIterator() {
            return null;
        }

        @Override
        public UserDataBlock getUserDataBlock() {
            return sandbox.getGlobals().getUserDataBlock();
        }

        @Override
        public boolean isUndoable() {
            return false;
        }

        @Override
        public FieldDataProviderProvider getFDPHolder( Sandbox sandbox ) {
            return sandbox.getGlobals();
        }
    }

    /**
     * Expands a category into its direct users; a user stays itself, and a labor resource becomes
     * the user found by its internal id.
     */
    static public class DirectUserIteratorProvider implements ExtIteratorProvider {
        public Sandbox sandbox;

        public DirectUserIteratorProvider( Sandbox sandbox ) {
            this.sandbox = sandbox;
        }

    @Override
    public ExtIterator getIterator(Object group) {
      if (group instanceof BasicHierarchicalCategory) {
        return sandbox.directUsersOf((BasicHierarchicalCategory) group);
      } else if (group instanceof BasicUser) {
        return new OneObjectExtIterator(group);
      } else if (group instanceof ResourceProvider) {
        Resource r = ((ResourceProvider) group).getResource(sandbox);
        if (r instanceof LaborResource) {
          BasicUser user = sandbox.getUsers().getByResourceId(r.getInternalId());
          return new OneObjectExtIterator(user);
        }
      }

      return new LinkedNodeList.EmptyListItr();
    }
    }

    /**
     * For each hash provider group, the assignments of the fixed project through
     * ProjectHash.assignmentsOf.
     */
    static public class HashIteratorProvider implements ExtIteratorProvider {
        public Project project;

        public HashIteratorProvider( Project project ) {
            this.project = project;
        }

    @Override
    public ExtIterator getIterator(Object group) {
      return ProjectHash.assignmentsOf(project, (ProjectHash.HashProvider) group);
    }
    }

    /**
     * Main dispatch: returns the objects of kind typeId that fit the current objects and
     * selections, with the filter provider narrowing hierarchy levels. Each case prefers the most
     * specific current, the object of that kind first, then objects it can be derived from, and
     * falls back to sandbox-wide sources filtered by the selection sets. A null result becomes an
     * empty iterator, and results are started before return.
     */
    public ExtIterator iteratorFor( int typeId, FieldIteratorFilterProvider fifp ) {

        // an interrupted thread gets an empty iterator instead of a full iteration
        if (Thread.currentThread().isInterrupted()) {
            return new LinkedNodeList.EmptyListItr();
        }

        ExtIterator result = null;

        // custom view types
        if (typeId < -1) {

            String clause = null;
            // A filter field of this view with flag bit 0x40000 is handed to the view as an SQL
            // clause.
            FilterField ff = fifp != null ? fifp.getFilterField() : null;
            if (ff != null && ff.getProviderId() == typeId && (ff.getFlags() & 0x40000) != 0)
                clause = ff.toSqlClause(sandbox, typeId, (Slot) null);

            // An unknown view gives an empty iterator.
            ViewFieldListProvider vflp = getSandbox().getViewProvider(typeId);
            if (vflp == null)
                return new LinkedNodeList.EmptyListItr();
            // The view's result stays in result. No case matches a negative id, so it is started
            // and returned after the switch.
            result = vflp.iterateRecords(this, vflp.addViewCriteria(this, viewCriteria()), clause);
        }

        // Ids above 1000 read the flat grabber: typeId 1005 yields its provider of id 5, or
        // nothing.
        if (typeId > 1000) {
            return singletonIterator(getCurrentBase(typeId - 1000));
        }

        switch (typeId) {
            //
            // Globals
            //
            case 0: {
                // Globals are a single object.
                result = singletonIterator(sandbox.getGlobals());
                break;
            }

            //
            // Project
            //
            case 1: {
                // The project comes from the first current that names one: project, issue, forum
                // file, assignment, non-labor assignment, task, task step, task link. A resource,
                // cost, job class, skill or organization selects projects through the project
                // hash, and a timesheet gives its project.
                if (hasProject()) {
                    result = singletonIterator(currentProject());
                } else if (currentIssue() != null) {
                    // An issue or forum file without a project yields nothing instead of falling
                    // further.
                    Project project = currentIssue().getProject(sandbox);
                    if (project != null)
                        result = singletonIterator(project);
                    else
                        result = new LinkedNodeList.EmptyListItr();
                } else if (currentForum() != null) {
                    Project project = currentForum().getProject(sandbox);
                    if (project != null)
                        result = singletonIterator(project);
                    else
                        result = new LinkedNodeList.EmptyListItr();
                } else if (hasAssignment()) {
                    result = singletonIterator(currentAssignment().getProject());
                } else if (currentNonLabor() != null) {
                    result = singletonIterator(currentNonLabor().getProject());
                } else if (hasTask()) {
                    result = singletonIterator(currentTask().getProject());
                } else if (currentTaskStep() != null) {
                    result = singletonIterator(currentTaskStep().getTask().getProject());
                } else if (currentTaskLink() != null) {
                    result = singletonIterator(currentTaskLink().getProject());
                } else if (currentResource() != null) {
                    // With the timesheet level (14) accepted, projects are limited to the ids the
                    // timesheet hash lists for the resource.
                    if (fifp != null && fifp.acceptsLevel(14)) {
                        result = getProviderIterator(fifp);
                        HashSet hs = new HashSet();
                        if (result.hasNext()) {
                            sandbox.getTimesheetHash().collectResourceIds(currentResource().getKey(), hs);
                            // The criteria keeps hs itself, so ids added below for level 5 are
                            // accepted too. When the provider iterator is empty no criteria is
                            // set.
                            result = new CriteriaExtIterator(result, new ProjectIDCriteria(hs));
                        }

                        // also accept the projects found through the project hash
                        if (fifp.acceptsLevel(5)) {
                            // The project hash iterator is run to the end here only to add its
                            // projects' ids to hs.
                            ExtIterator extIterator = ProjectHash.loadAssignments(sandbox, getProviderIterator(fifp),
                                    currentResource(), false);
                            extIterator.start();
                            while (extIterator.hasNext()) {
                                Project project = (Project) extIterator.next();
                                hs.add(new Long(project.getInternalId()));
                            }
                        }
                    } else {
                        // Otherwise projects with assignments of the resource, found through the
                        // project hash.
                        result = ProjectHash.loadAssignments(sandbox, getProviderIterator(fifp), currentResource(), false);
                    }
                } else if (currentCost() != null) {
                    result = ProjectHash.loadAssignments(sandbox, getProviderIterator(fifp), currentCost(), false);
                } else if (currentJobClass() != null) {
                    result = ProjectHash.loadAssignments(sandbox, getProviderIterator(fifp), currentJobClass(), false);
                } else if (currentSkill() != null) {
                    result = ProjectHash.loadAssignments(sandbox, getProviderIterator(fifp), currentSkill(), false);
                } else if (currentOrganization() != null) {
                    result = ProjectHash.projectsFor(sandbox, getProviderIterator(fifp), currentOrganization(), false);
                } else if (currentTimesheet() != null) {
                    result = singletonIterator(currentTimesheet().getProject());
                } else {
                    // No current at all: the scope's projects, narrowed by a project filter field
                    // flagged 0x40000, each preloaded at asOfTime as it passes.
                    result = getProviderIterator(fifp);
                    FilterField filterField1 = fifp != null ? fifp.getFilterField() : null;
                    if (filterField1 != null && filterField1.getProviderId() == 1
                            && (filterField1.getFlags() & 0x40000) != 0) {
                        result = new CriteriaExtIterator(result, new SimpleFilterFieldCriteria(sandbox, filterField1));
                    }
                    result = new CriteriaExtIterator(result, new PreLoadCriteria(asOfTime));
                } // else
                break;
            }

            //
            // Task
            //
            case 2: {
                // Tasks come from getDefaultIterator.
                result = getDefaultIterator(fifp);
                break;
            }

            //
            // Task link
            //
            case 3:
            // Ids 101 and 102 iterate task links as well; TaskLinkIterator gets true only for 101.
            case 101:
            case 102: {
                if (currentTaskLink() != null) {
                    result = singletonIterator(currentTaskLink());
                } else {
                    result = getDefaultIterator(fifp);

                    // Unless the block's levelOptions has bit 0 set, tasks are limited to the
                    // chosen projects and tasks, with the task selection set as an extra formula.
                    if ( !(fifp instanceof Block) || ((Block) fifp).levelOptions == null
                            || !((Block) fifp).levelOptions.get(0)) {
                        if (!taskKeys.isEmpty() || !projectKeys.isEmpty()) {
                            Criteria criteria = new WPfilterFormulaCriteria(taskKeys, projectKeys, sandbox,
                                    getProviders(2));
                            result = new CriteriaExtIterator(result, criteria);
                        }
                    }

                    result = new TaskLinkIterator(result, typeId == 101);
                }
                break;
            }

            //
            // TaskStep
            //
            case 4: {
                if (currentTaskStep() != null) {
                    result = singletonIterator(currentTaskStep());
                } else {
                    // Task steps of the default tasks.
                    result = new TaskStepIterator(getDefaultIterator(fifp));
                }
                break;
            }

            //
            // Labor assignment
            //
            case 5: {
                // Labor assignments from the most specific current: the assignment, the
                // timesheet's assignment, the resource's assignments (on the task, the project or
                // the scope's projects), the task's assignments, then the selections.
                if (hasAssignment()) {
                    result = singletonIterator(currentAssignment());
                } else if (currentTimesheet() != null) {
                    result = singletonIterator(currentTimesheet().getAssignment());
                } else if (currentResource() != null) {
                    if (hasTask())
                        result = new LaborAssignmentIterator(singletonIterator(currentTask()), currentResource());
                    else {
                        if (hasProject())
                            result = ProjectHash.assignmentsOf(currentProject(), currentResource());
                        else
                            result = ProjectHash.assignmentIterator(sandbox, getProviderIterator(fifp), currentResource());
                    }
                    // The current organization, job class and skill narrow the resource's
                    // assignments.
                    if (currentOrganization() != null) {
                        result = new CriteriaExtIterator(result, new SingleOrgCriteria(currentOrganization()));
                    }
                    if (currentJobClass() != null) {
                        result = new CriteriaExtIterator(result, new SingleJobClassCriteria(currentJobClass()));
                    }
                    if (currentSkill() != null) {
                        result = new CriteriaExtIterator(result, new SingleSkillCriteria(currentSkill()));
                    }
                } else if (hasTask()) {
                    // The task's labor assignments matching the current organization, job class
                    // and skill.
                    result = new LaborAssignmentIterator(getDefaultIterator(fifp), currentOrganization(),
                            currentJobClass(), currentSkill());
                } else {
                    // No current resource or task: sub1 holds the scope's projects.
                    ExtIterator sub1 = getProviderIterator(fifp);

                    if (sub1.hasNext()) {
                        HashSet resourceSet = getProviders(6);
                        Criteria criteria = null;
                        ExtIterator sub2;
                        // Without a resource selection, sub2 is the organization selection (mode
                        // 1: organizations and labor resources), else the job classes, else the
                        // skills; each later selection adds criteria.
                        if (resourceSet == null) {
                            sub2 = findIterator(1, true);
                            if (sub2 == null) {
                                HashSet jobClassSet = getProviders(8);
                                if (jobClassSet == null) {
                                    HashSet skillSet = getProviders(9);
                                    if (skillSet != null) {
                                        sub2 = new CollectionExtIterator(skillSet);
                                    }
                                } else {
                                    sub2 = new CollectionExtIterator(jobClassSet);
                                    if (getProviders(9) != null) {
                                        criteria = new SkillCriteria(sandbox, getProviders(9), criteria);
                                    }
                                }
                            } else {
                                // Items whose organization is itself selected are dropped before
                                // expansion.
                                sub2 = new CriteriaExtIterator(sub2, new NoOrgParentInHashCriteria(getProviders(7)));
                                if (getProviders(8) != null) {
                                    criteria = new JCCriteria(sandbox, getProviders(8), criteria);
                                }
                                if (getProviders(9) != null) {
                                    criteria = new SkillCriteria(sandbox, getProviders(9), criteria);
                                }
                            }
                        } else {
                            // With a resource selection, the organization, job class and skill
                            // selections become chained criteria on its assignments.
                            sub2 = new CollectionExtIterator(resourceSet);
                            if (getProviders(7) != null) {
                                criteria = new OrganizationalCriteria(sandbox, getProviders(7), criteria);
                            }
                            if (getProviders(8) != null) {
                                criteria = new JCCriteria(sandbox, getProviders(8), criteria);
                            }
                            if (getProviders(9) != null) {
                                criteria = new SkillCriteria(sandbox, getProviders(9), criteria);
                            }
                        }

                        if (sub2 != null) {
                            // With a current project, the assignments of sub2's items in that
                            // project; otherwise, for each project of sub1, the assignments of
                            // each sub2 item.
                            if (hasProject()) {
                                result = new BasicNestedIterator(sub2, new HashIteratorProvider(currentProject()));
                            } else {
                                result = new BasicNestedIterator(sub1, new ProjectHashIteratorProvider(sub2));
                            }
                            if (criteria != null) {
                                result = new CriteriaExtIterator(result, criteria);
                            }
                            if (currentOrganization() != null) {
                                result = new CriteriaExtIterator(result, new SingleOrgCriteria(currentOrganization()));
                            }
                            if (currentSkill() != null) {
                                result = new CriteriaExtIterator(result, new SingleSkillCriteria(currentSkill()));
                            }
                            if (currentJobClass() != null) {
                                result = new CriteriaExtIterator(result, new SingleJobClassCriteria(currentJobClass()));
                            }
                        } else {
                            // No selections: every assignment of each project, tested by
                            // ProjectAssignmentIteratorProvider against the current organization,
                            // job class and skill.
                            result = new BasicNestedIterator(sub1, new ProjectAssignmentIteratorProvider(
                                    currentOrganization(), currentJobClass(), currentSkill()));
                        }
                    } else if (currentSkill() != null) {
                        // No projects in scope: the current skill, job class or organization
                        // selects assignments sandbox-wide.
                        result = ProjectHash.loadAllAssignments(sandbox, currentSkill());
                        if (currentOrganization() != null) {
                            result = new CriteriaExtIterator(result,
                                    new SingleOrgCriteria(currentOrganization()));
                        }
                        if (currentJobClass() != null) {
                            result = new CriteriaExtIterator(result,
                                    new SingleJobClassCriteria(currentJobClass()));
                        }
                    } else if (currentJobClass() != null) {
                        result = ProjectHash.loadAllAssignments(sandbox, currentJobClass());
                        if (currentOrganization() != null) {
                            result = new CriteriaExtIterator(result,
                                    new SingleOrgCriteria(currentOrganization()));
                        }
                    } else if (currentOrganization() != null) {
                        ExtIterator sub2 = null;
                        // acceptsObject picks all resources under the organization, else only the
                        // direct ones; the same rule recurs below for job classes, skills and
                        // costs.
                        if (fifp != null && fifp.acceptsObject(currentOrganization()))
                            sub2 = sandbox.allResources(currentOrganization());
                        else
                            sub2 = sandbox.directResources(currentOrganization());

                        result = ProjectHash.assignmentsBy(sandbox, sub2,
                                sandbox.laborFinder);
                    } else {
                        // Last fallback: resources from the selections (the resource set, else job
                        // classes, else organizations, else the whole resource tree when skills
                        // are selected), filtered and turned into their assignments. With no
                        // selection at all, result stays null.
                        ExtIterator sub2 = null;
                        Criteria criteria = null;
                        HashSet resourceSet = getProviders(6);
                        if (resourceSet == null) {
                            HashSet jobClassSet = getProviders(8);
                            if (jobClassSet == null) {
                                HashSet orgSet = getProviders(7);
                                if (orgSet == null) {
                                    if (getProviders(9) != null) {
                                        criteria = new SkillCriteria(sandbox, getProviders(9), criteria);
                                    }
                                    if (criteria != null) {
                                        sub2 = sandbox.getResourceRoot().resourceIterator();
                                    }
                                } else {
                                    sub2 = new BasicNestedIterator(new CriteriaExtIterator(orgSet, new NoOrgParentInHashCriteria(orgSet)),
                                            new DirectResourceIteratorProvider(sandbox));
                                    if (getProviders(9) != null) {
                                        criteria = new SkillCriteria(sandbox, getProviders(9), criteria);
                                    }
                                }
                            } else {
                                sub2 = new BasicNestedIterator(new CriteriaExtIterator(jobClassSet,
                                        new NoJCParentInHashCriteria(jobClassSet)),
                                        new DirectResourceIteratorProvider(sandbox));
                                if (getProviders(7) != null) {
                                    criteria = new OrganizationalCriteria(sandbox, getProviders(7), criteria);
                                }
                                if (getProviders(9) != null) {
                                    criteria = new SkillCriteria(sandbox, getProviders(9), criteria);
                                }
                            }
                        } else {
                            sub2 = new CollectionExtIterator(resourceSet);
                            if (getProviders(8) != null) {
                                criteria = new JCCriteria(sandbox, getProviders(8), criteria);
                            }
                            if (getProviders(7) != null) {
                                criteria = new OrganizationalCriteria(sandbox, getProviders(7), criteria);
                            }
                            if (getProviders(9) != null) {
                                criteria = new SkillCriteria(sandbox, getProviders(9), criteria);
                            }
                        }

                        if (sub2 != null) {
                            result = ProjectHash.assignmentsBy(sandbox, new CriteriaExtIterator(sub2, criteria),
                                    sandbox.laborFinder);
                        }
                    }
                }

                break;
            }

            //
            // Resource
            //
            case 6: {
                // this resolves the case where the selected object is a resource
                if (getCurrent(6) != null) {
                    // A current resource is the whole answer.
                    result = singletonIterator(getCurrent(6));
                    break;
                }

                // Derived resources: the assignment's resource, the timesheet's resource, the
                // resources of the task's labor assignments matching the current organization, job
                // class and skill, or the project's performing-organization resources.
                if (hasAssignment()) {
                    if (currentAssignment() != null && currentAssignment().getResource() != null)
                        result = singletonIterator(currentAssignment().getResource());
                    else
                        result = new LinkedNodeList.EmptyListItr();
                } else if (currentTimesheet() != null) {
                    result = singletonIterator(currentTimesheet().getResource(sandbox));
                } else if (hasTask()) {
                    HashSet hs = new HashSet();
                    ExtIterator iterator = currentTask().laborAssignmentIterator();
                    iterator.start();
                    while (iterator.hasNext()) {
                        LaborResource resource = (LaborResource) ((LaborAssignment) iterator.next()).getResource();
                        if (resource != null
                                && resource.matches(currentOrganization(), currentJobClass(), currentSkill()))
                            hs.add(resource);
                    }
                    result = new CollectionExtIterator(hs);
                } else if (hasProject()) {
                    result = new CriteriaExtIterator(sandbox.getResourceRoot().resourceIterator(),
                            new PerformingOrgsCriteria(currentProject()));
                    if (currentOrganization() != null) {
                        result = new CriteriaExtIterator(result, new SingleOrgCriteria(currentOrganization()));
                    }
                    if (currentJobClass() != null) {
                        result = new CriteriaExtIterator(result, new SingleJobClassCriteria(currentJobClass()));
                    }
                    if (currentSkill() != null) {
                        result = new CriteriaExtIterator(result, new SingleSkillCriteria(currentSkill()));
                    }
                } else {
                    // Without project or task, the current skill, job class or organization
                    // selects all or direct resources, and the others narrow them.
                    if (currentSkill() != null) {
                        if (fifp != null && fifp.acceptsObject(currentSkill()))
                            result = sandbox.allResources(currentSkill());
                        else
                            result = sandbox.directResources(currentSkill());

                        if (currentJobClass() != null) {
                            result = new CriteriaExtIterator(result, new SingleJobClassCriteria(currentJobClass()));
                        }
                        if (currentOrganization() != null) {
                            result = new CriteriaExtIterator(result, new SingleOrgCriteria(currentOrganization()));
                        }
                    } else if (currentJobClass() != null) {
                        if (fifp.acceptsObject(currentJobClass()))
                            result = sandbox.allResources(currentJobClass());
                        else
                            result = sandbox.directResources(currentJobClass());

                        if (currentOrganization() != null) {
                            result = new CriteriaExtIterator(result, new SingleOrgCriteria(currentOrganization()));
                        }
                    } else if (currentOrganization() != null) {
                        if (fifp.acceptsObject(currentOrganization()))
                            result = sandbox.allResources(currentOrganization());
                        else
                            result = sandbox.directResources(currentOrganization());
                    } else {
                        // Else the organization selection (mode 1) or the job class selection
                        // expanded to direct resources, or the whole resource tree.
                        ExtIterator sub = findIterator(1, true);

                        if (sub == null) {
                            HashSet iteratorSet = getProviders(8);
                            if (iteratorSet != null) {
                                sub = new CriteriaExtIterator(iteratorSet, new NoJCParentInHashCriteria(iteratorSet));
                            }
                        } else {
                            sub = new CriteriaExtIterator(sub,
                                    new NoOrgParentInHashCriteria(getProviders(7)));
                        }

                        if (sub != null) {
                            result = new BasicNestedIterator(sub, new DirectResourceIteratorProvider(sandbox));
                        } else {
                            result = sandbox.getResourceRoot().resourceIterator();
                        }
                    }
                }
                break;
            }

            //
            // Organization
            //
            case 7: {
                // Organizations come from getOrganizationIterator over the sandbox's organization
                // root.
                result = getOrganizationIterator(sandbox.getOrganizationRoot(), fifp);
                break;
            }

            //
            // Job Classification
            //
            case 8: {
                // With job class levels accepted, a block with filter values uses getBlockIterator
                // and any filter type other than 2 uses getCategoryIterator; type 2 falls through
                // to the derived lookups.
                if (fifp != null && fifp.acceptsLevel(8)) {
                    if (fifp.hasFilterValues() && fifp instanceof Block) {
                        result = getBlockIterator((Block) fifp, sandbox.getJobClassificationRoot(),
                                currentJobClass(), 8);
                        break;
                    } else if (fifp.getFilterType() != 2) {
                        result = getCategoryIterator(fifp, sandbox.getJobClassificationRoot(),
                                currentJobClass(), 8);
                        break;
                    }
                }

                // Otherwise the current job class, or that of the assignment's labor resource, the
                // assignment, the resource or the timesheet.
                if (currentJobClass() != null) {
                    result = singletonIterator(currentJobClass());
                } else if (hasAssignment() && (currentAssignment().getResource() instanceof LaborResource))
                    result = singletonIterator(currentAssignment().getResource().getJobClassification());
                else if (hasAssignment() && currentAssignment().getJobClassification() != null) {
                    result = singletonIterator(currentAssignment().getJobClassification());
                } else if (getResource() != null) {
                    result = singletonIterator(getResource().getJobClassification());
                } else if (currentTimesheet() != null) {
                    result = singletonIterator(currentTimesheet().getJobClassification());
                } else if (hasProject() || hasTask()) {
                    // For a project or task, the distinct job classes of their labor assignments.
                    HashSet hs = new HashSet();
                    ExtIterator fullExtIterator = new LaborAssignmentIterator(getDefaultIterator(fifp),
                            currentOrganization(), currentJobClass(), currentSkill());
                    fullExtIterator.start();
                    while (fullExtIterator.hasNext()) {
                        JobClassification jobClass = (((LaborAssignment) fullExtIterator.next()).getJobClassification());
                        if (jobClass != null)
                            hs.add(jobClass);
                    }
                    result = new CollectionExtIterator(hs);
                } else {
                    // Else the distinct job classes of the organization's resources.
                    if (currentOrganization() != null) {
                        ExtIterator resourceIterator;

                        if (fifp.acceptsObject(currentOrganization()))
                            resourceIterator = sandbox.allResources(currentOrganization());
                        else
                            resourceIterator = sandbox.directResources(currentOrganization());

                        HashSet hs = new HashSet();
                        resourceIterator.start();
                        while (resourceIterator.hasNext()) {
                            JobClassification classification = ((LaborResource) resourceIterator.next()).getJobClassification();
                            if (classification != null)
                                hs.add(classification);
                        }
                        result = new CollectionExtIterator(hs);
                    } else {
                        // No context at all: every job class, level-filtered.
                        result = applyFilter(sandbox.getJobClassificationRoot().descendants(), fifp, 8);
                    }
                }
                break;
            }

            //
            // Skill
            //
            case 9: {

                // Same level handling as job classes, over the skill root.
                if ((fifp != null) && (fifp.acceptsLevel(9))) {
                    if (fifp.hasFilterValues() && (fifp instanceof Block)) {
                        result = getBlockIterator((Block) fifp, sandbox.getSkillRoot(), currentSkill(), 9);
                        break;
                    } else if (fifp.getFilterType() != 2) {
                        result = getCategoryIterator(fifp, sandbox.getSkillRoot(), currentSkill(), 9);
                        break;
                    }
                }

                if (currentSkill() != null) {
                    // A current skill is returned directly.
                    return singletonIterator(currentSkill());
                } else if (hasProject() || hasTask()) {
                    // For a project or task, the distinct skills of their labor assignments.
                    HashSet hs = new HashSet();
                    ExtIterator fullExtIterator = new LaborAssignmentIterator(getDefaultIterator(fifp),
                            currentOrganization(), currentJobClass(), currentSkill());
                    fullExtIterator.start();
                    while (fullExtIterator.hasNext()) {
                        LinkedNodeList list = ((LaborAssignment) fullExtIterator.next()).getSkills();
                        if (list != null)
                            hs.addAll(list);
                    }
                    result = new CollectionExtIterator(hs);
                } else {
                    // Else the distinct skills of the organization's resources, or the skills of
                    // the assignment, resource or timesheet, or every skill level-filtered.
                    if (currentOrganization() != null) {
                        ExtIterator resourceIterator;

                        if (fifp.acceptsObject(currentOrganization()))
                            resourceIterator = sandbox.allResources(currentOrganization());
                        else
                            resourceIterator = sandbox.directResources(currentOrganization());

                        HashSet hs = new HashSet();
                        resourceIterator.start();
                        while (resourceIterator.hasNext()) {
                            LinkedNodeList list = ((LaborResource) resourceIterator.next()).getSkills();
                            if (list != null && !list.isEmpty())
                                hs.addAll(list);
                        }

                        result = new CollectionExtIterator(hs);
                    } else {
                        if (hasAssignment() && (currentAssignment().getResource() instanceof LaborResource))
                            result = ((LaborResource) currentAssignment().getResource()).getSkills()
                                    .extIterator();
                        else if (hasAssignment() && (currentAssignment().getSkills() != null))
                            result = currentAssignment().getSkills().extIterator();
                        else if (getResource() != null)
                            result = getResource().getSkills().extIterator();
                        else if (currentTimesheet() != null) {
                            result = currentTimesheet().getResource().getSkills().extIterator();
                        } else
                            result = applyFilter(sandbox.getSkillRoot().descendants(), fifp, 9);
                    }
                }

                break;
            }

            //
            // User
            //
            case 10: {
                // Users: the current user, or the user of the current resource, the timesheet's
                // resource, or the row id of task or assignment inputs.
                if (currentUser() != null)
                    result = singletonIterator(currentUser());
                else if (currentResource() != null)
                    result = singletonIterator(getSandbox().getUserHash().findUser(currentResource().getUserId()));
                else if (currentTimesheet() != null)
                    result = singletonIterator(getSandbox().getUserHash().findUser(currentTimesheet().getResource().getUserId()));
                else if (currentTaskInputs() != null)
                    result = singletonIterator(getSandbox().getUserHash().findUser(currentTaskInputs().rowId));
                else if (currentAssignmentInputs() != null)
                    result = singletonIterator(getSandbox().getUserHash().findUser(currentAssignmentInputs().rowId));
                else {
                    // Else the organization selection (mode 3: organizations, labor resources and
                    // users) expanded to direct users, or all users; the current organization and
                    // the user selection narrow them.
                    ExtIterator sub = findIterator(3, true);
                    if (sub != null) {
                        sub = new CriteriaExtIterator(sub,
                                new NoOrgParentInHashCriteria(getProviders(7)));
                        result = new BasicNestedIterator(sub, new DirectUserIteratorProvider(sandbox));
                    } else {
                        result = getSandbox().getUserHash().userIterator();
                    }

                    if (currentOrganization() != null)
                        result = new CriteriaExtIterator(result, new SingleOrgCriteria(currentOrganization()));

                    HashSet userSet = getProviders(10);
                    if (userSet != null && !userSet.isEmpty()) {
                        result = new CriteriaExtIterator(result, new UserIDCriteria(userSet));
                    }
                }

                break;
            }

            //
            //  Cost Accounts.
            //
            case 11: {
                // Costs: the current cost, the non-labor assignment's resource, the task's costs
                // within the current organization and category, the project's
                // performing-organization costs, the organization's costs, or all costs.
                if (currentCost() != null) {
                    result = singletonIterator(currentCost());
                } else if (currentNonLabor() != null) {
                    if (currentNonLabor().getResource() != null) {
                        result = singletonIterator(currentNonLabor().getResource());
                    }
                } else if (hasTask()) {
                    HashSet hs = new HashSet();
                    ExtIterator iterator = currentTask().nonLaborAssignmentIterator();
                    iterator.start();
                    while (iterator.hasNext()) {
                        // current() reads the item before next() advances at the end of the loop.
                        NonLaborAssignment assignment = (NonLaborAssignment) iterator.current();
                        Cost cost = assignment.getCost();
                        if (cost.isWithinOrg(currentOrganization())) {
                            if (currentCostCategory() == null
                                    || cost.getCategory() == currentCostCategory())
                                hs.add(cost);
                        }
                        iterator.next();
                    }
                    result = new CollectionExtIterator(hs);
                } else if (hasProject()) {
                    result = new CriteriaExtIterator(sandbox.getCostHash().costIterator(),
                            new PerformingOrgsCriteria(currentProject()));
                } else if (currentOrganization() != null) {
                    if (fifp.acceptsObject(currentOrganization()))
                        result = sandbox.allCosts(currentOrganization());
                    else
                        result = sandbox.directCosts(currentOrganization());
                } else {
                    result = sandbox.getCostHash().costIterator();
                }

                // A current cost category narrows any branch.
                if (currentCostCategory() != null) {
                    result = new CriteriaExtIterator(result,
                            new CostCategory.CostCategoryCostCriteria(currentCostCategory()));
                }
                break;
            }

            //
            //  Non Labor Assignment - use same logic as for LaborAssignments
            //
            case 12: {
                // Non-labor assignments follow the same order as labor ones, with cost and cost
                // category in place of resource, job class and skill.
                if (currentNonLabor() != null) {
                    result = singletonIterator(currentNonLabor());
                } else if (currentCost() != null) {
                    if (hasTask()) {
                        result = new NonLaborAssignmentIterator(singletonIterator(currentTask()), currentCost());
                    } else {
                        if (hasProject()) {
                            result = ProjectHash.assignmentsOf(currentProject(),
                                    currentCost());
                        } else {
                            result = ProjectHash.assignmentIterator(sandbox, getProviderIterator(fifp), currentCost());
                        } // if (project)
                    } // if (task)
                } else if (hasTask()) {
                    result = new NonLaborAssignmentIterator(getDefaultIterator(fifp),
                            currentOrganization(), currentCostCategory());
                } else {
                    ExtIterator sub = getProviderIterator(fifp);

                    // Scope projects nested into their non-labor assignments, tested against
                    // organization and category.
                    if (sub.hasNext()) {
                        result = new BasicNestedIterator(sub, new ProjectAssignmentIteratorProvider(
                                currentOrganization(), currentCostCategory()));
                    } else {
                        if (currentOrganization() != null) {
                            ExtIterator costAccountIterator;

                            if (fifp.acceptsObject(currentOrganization()))
                                costAccountIterator = sandbox
                                        .allCosts(currentOrganization());
                            else
                                costAccountIterator = sandbox
                                        .directCosts(currentOrganization());
                            result = ProjectHash.assignmentsBy(sandbox, costAccountIterator,
                                    sandbox.costFinder);
                        } else {
                            // When there is no type 11 criteria, result stays null. The category
                            // wrap below is then skipped.
                            Criteria criteria = getCriteria(11);
                            if (criteria != null) {
                                result = new CriteriaExtIterator(sandbox.getCostHash().costIterator(),
                                        criteria);
                                result = ProjectHash.assignmentsBy(sandbox, result,
                                        sandbox.costFinder);
                            }
                        }

                        if (currentCostCategory() != null && result != null) {
                            result = new CriteriaExtIterator(result,
                                    new CostCategory.CostCategoryAssignmentCriteria(currentCostCategory()));
                        }
                    } // if (sub.hasNext())
                } // else if (hasTask())

                break;
            }

            //
            // Timesheet
            //
            case 14: {
                // Timesheets: the current one, else from the assignment, the resource (by task,
                // project or alone), the task's or project's timesheets, or the scope's projects,
                // narrowed or taken by resources.
                if (currentTimesheet() != null) {
                    result = singletonIterator(currentTimesheet());
                } else {

                    TimesheetHash tsh = sandbox.getTimesheetHash();

                    // A timesheet filter field flagged 0x40000 becomes an SQL clause passed to
                    // most timesheet hash calls below.
                    String clause = null;
                    FilterField ff = fifp != null ? fifp.getFilterField() : null;
                    if (ff != null && ff.getProviderId() == 14
                            && (ff.getFlags() & 0x40000) != 0)
                        clause = ff.toSqlClause(sandbox, 14, (Slot) null);

                    if (hasAssignment()) {
                        AssignmentIDProvider ap = (AssignmentIDProvider) grabberWithPrev.getContext(5);
                        singletonIterator(tsh.findObject(ap.getProjectID(), ap.getResourceId()));
                        // For a current assignment, the timesheet hash's iterator for that
                        // assignment.
                        result = tsh.iteratorForAssignment(currentAssignment());
                    } else if (getResource() != null) {
                        // For a resource: the timesheet of the task's project and the resource's
                        // user id, the project's timesheets for the resource, or all the
                        // resource's timesheets.
                        if (hasTask()) {
                            long pid = ((TaskIDProvider) grabberWithPrev.getContext(2)).getProjectID();
                            result = singletonIterator(tsh.findObject(pid, getResource().getUserId()));
                        } else if (hasProject()) {
                            long pid = ((ProjectIDProvider) grabberWithPrev
                                    .getContext(1)).getProjectID();
                            result = tsh.iteratorForIdCriteria(pid, getResource().getInternalId());
                        } else {
                            result = tsh.iteratorForResourceFiltered(getResource(), clause);
                        }
                    } else if (hasTask()) {
                        long pid = ((TaskIDProvider) grabberWithPrev.getContext(2)).getProjectID();
                        result = tsh.assignmentIterator(pid, clause);
                    } else if (hasProject()) {
                        long pid = ((ProjectIDProvider) grabberWithPrev
                                .getContext(1)).getProjectID();
                        result = tsh.projectIterator(pid, clause);
                    } else {
                        ExtIterator sub = getProviderIterator(fifp);

                        if (sub.hasNext()) {
                            // Timesheets of the scope's projects, narrowed by the current
                            // organization, job class and skill.
                            result = tsh.projectHashIterator(sub, clause);
                            if (currentOrganization() != null) {
                                result = new CriteriaExtIterator(result,
                                        new SingleOrgCriteria(currentOrganization()));
                            }
                            if (currentJobClass() != null) {
                                result = new CriteriaExtIterator(result,
                                        new SingleJobClassCriteria(currentJobClass()));
                            }
                            if (currentSkill() != null) {
                                result = new CriteriaExtIterator(result,
                                        new SingleSkillCriteria(currentSkill()));
                            }
                        } else {
                            // No projects in scope: timesheets of the direct resources of the
                            // current skill or job class, or of the organization's resources.
                            if (currentSkill() != null) {
                                result = tsh.resourceHashIterator(
                                        sandbox.directResources(currentSkill()), clause);
                                if (currentJobClass() != null) {
                                    result = new CriteriaExtIterator(result,
                                            new SingleJobClassCriteria(currentJobClass()));
                                }
                                if (currentOrganization() != null) {
                                    result = new CriteriaExtIterator(result,
                                            new SingleOrgCriteria(currentOrganization()));
                                }
                            } else if (currentJobClass() != null) {
                                result = tsh.resourceHashIterator(
                                        sandbox.directResources(currentJobClass()), clause);
                                if (currentOrganization() != null) {
                                    result = new CriteriaExtIterator(result,
                                            new SingleOrgCriteria(currentOrganization()));
                                }
                            } else if (currentOrganization() != null) {
                                ExtIterator resourceIterator;

                                if (fifp.acceptsObject(currentOrganization()))
                                    resourceIterator = sandbox
                                            .allResources(currentOrganization());
                                else
                                    resourceIterator = sandbox
                                            .directResources(currentOrganization());

                                result = tsh.resourceHashIterator(resourceIterator,
                                        clause);
                            } else if (getProviders(7) != null
                                    || getProviders(8) != null
                                    || getProviders(9) != null
                                    || getProviders(6) != null) {
                                // With only selections, resources passing getCriteria(6) are
                                // turned into their timesheets; with no selection, result stays
                                // null.
                                Criteria criteria = getCriteria(6);
                                if (criteria != null) {
                                    result = new CriteriaExtIterator(sandbox.getResourceRoot()
                                            .resourceIterator(), criteria);
                                    result = tsh.resourceHashIterator(result, clause);
                                }
                            }
                        }
                    }
                }
                break;
            }

            //
            //  Cost Category
            //
            case 15: {
                // Cost categories: the current one, the current cost's or non-labor assignment's
                // category, else selectIterator.
                if (currentCostCategory() != null) {
                    result = singletonIterator(currentCostCategory());
                } else if (currentCost() != null) {
                    CostCategory category = currentCost().getCategory();
                    if (category != null) {
                        result = singletonIterator(category);
                    }
                } else if (currentNonLabor() != null) {
                    CostCategory category = currentNonLabor().getCost().getCategory();
                    if (category != null) {
                        result = singletonIterator(category);
                    }
                } else {
                    result = selectIterator(fifp);
                }

                break;
            }

            case 16: {
                // Task inputs of the current task, project, or the default tasks.
                if (currentTaskInputs() != null) {
                    result = singletonIterator(currentTaskInputs());
                } else {
                    TasksheetTaskHash tth = sandbox.getTasksheetTaskHash();
                    if (hasTask()) {
                        result = tth.iterateByTask(currentTask());
                    } else if (hasProject()) {
                        result = tth.iterateByProject(currentProject());
                    } else {
                        result = tth.wrapByTask(getDefaultIterator(fifp));
                    }
                }
                break;
            }

            //
            // Issue
            //
            case 17: {
                // Issues of the task, project or organization, of the scope's projects, or of the
                // organization selection (mode 0). The current user then narrows them, or alone
                // gives the user's issues.
                if (currentIssue() != null) {
                    result = singletonIterator(currentIssue());
                } else {
                    IssueHash ih = sandbox.getIssueHash();
                    if (hasTask()) {
                        result = ih.taskIterator(currentTask());
                    } else if (hasProject()) {
                        result = ih.projectIterator(currentProject());
                    } else if (currentOrganization() != null) {
                        result = ih.organizationIterator(currentOrganization());
                    } else {
                        ExtIterator sub = getProviderIterator(fifp);

                        if (sub.hasNext()) {
                            result = ih.hashedByProject(sub);
                        } else {
                            result = findIterator(0, false);
                            if (result != null) {
                                result = ih.hashedByOrganization(result);
                            }
                        }
                    }

                    if (result == null) {
                        if (currentUser() != null) {
                            result = ih.userIterator(currentUser());
                        }
                    } else if (currentUser() != null) {
                        result = new CriteriaExtIterator(result, ih.involvingUserCriteria(currentUser()));
                    }
                }
                break;
            }

            case 18: {
                // Assignment inputs follow the timesheet pattern: assignment, resource with task
                // or project, task, project, scope projects, then resources.
                if (currentAssignmentInputs() != null) {
                    result = singletonIterator(currentAssignmentInputs());
                } else {
                    TasksheetAssignmentHash tah = sandbox.getTasksheetAssignmentHash();
                    if (hasAssignment()) {
                        result = tah.iterateByAssignment(currentAssignment());
                    } else {
                        if (getResource() != null) {
                            if (hasTask()) {
                                result = tah.iterateByTaskAndResource(currentTask(), getResource());
                            } else if (hasProject()) {
                                result = tah.iterateByProjectAndResource(currentProject(), getResource());
                            } else {
                                result = tah.iterateByResource(getResource());
                            }
                        } else if (hasTask()) {
                            result = tah.iterateByTask(currentTask());
                        } else if (hasProject()) {
                            result = tah.iterateByProject(currentProject());
                        } else {
                            ExtIterator sub = getProviderIterator(fifp);

                            if (sub.hasNext()) {
                                result = tah.wrapByProject(sub);
                                if (currentOrganization() != null) {
                                    result = new CriteriaExtIterator(result,
                                            new SingleOrgCriteria(currentOrganization()));
                                }
                                if (currentJobClass() != null) {
                                    result = new CriteriaExtIterator(result,
                                            new SingleJobClassCriteria(currentJobClass()));
                                }
                                if (currentSkill() != null) {
                                    result = new CriteriaExtIterator(result,
                                            new SingleSkillCriteria(currentSkill()));
                                }
                            } else {
                                if (currentSkill() != null) {
                                    result = tah.wrapByResource(sandbox.directResources(currentSkill()));
                                    if (currentJobClass() != null) {
                                        result = new CriteriaExtIterator(result,
                                                new SingleJobClassCriteria(currentJobClass()));
                                    }
                                    if (currentOrganization() != null) {
                                        result = new CriteriaExtIterator(result,
                                                new SingleOrgCriteria(currentOrganization()));
                                    }
                                } else if (currentJobClass() != null) {
                                    result = tah
                                            .wrapByResource(sandbox.directResources(currentJobClass()));
                                    if (currentOrganization() != null) {
                                        result = new CriteriaExtIterator(result,
                                                new SingleOrgCriteria(currentOrganization()));
                                    }
                                } else if (currentOrganization() != null) {
                                    ExtIterator resourceIterator;

                                    if (fifp.acceptsObject(currentOrganization()))
                                        resourceIterator = sandbox
                                                .allResources(currentOrganization());
                                    else
                                        resourceIterator = sandbox
                                                .directResources(currentOrganization());

                                    result = tah.wrapByResource(resourceIterator);
                                } else if (getProviders(7) != null
                                        || getProviders(8) != null
                                        || getProviders(9) != null
                                        || getProviders(6) != null) {
                                    Criteria criteria = getCriteria(6);
                                    if (criteria != null) {
                                        result = new CriteriaExtIterator(sandbox.getResourceRoot()
                                                .resourceIterator(), criteria);
                                        result = tah.wrapByResource(result);
                                    }
                                }
                            }
                        }
                    }
                }

                break;
            }

            //
            // Portfolio folder
            //
            case 19: {

                // Same level handling as job classes, over the portfolio root.
                if (fifp != null && fifp.acceptsLevel(19)) {
                    if (fifp.hasFilterValues() && fifp instanceof Block) {
                        result = getBlockIterator((Block) fifp, sandbox.getPortfolioRoot(),
                                (OutlineNode) getCurrent(19), 19);
                        break;
                    } else if (fifp.getFilterType() != 2) {
                        result = getCategoryIterator(fifp, sandbox.getPortfolioRoot(),
                                (OutlineNode) getCurrent(19), 19);
                        break;
                    }
                }

                // A current portfolio folder, else the project's folder, else every folder
                // level-filtered.
                FieldDataProvider fdp = getCurrent(19);
                if (fdp instanceof PortfolioFolder) {
                    result = singletonIterator(fdp);
                } else if (hasProject()) {
                    result = singletonIterator(currentProject().getPortfolioFolder());
                } else {
                    result = applyFilter(sandbox.getPortfolioRoot().descendants(), fifp, 19);
                }
                break;
            }

            //
            // Resource request
            //
            case 20: {
                // Resource requests: the current one, a commitment's request, the task's,
                // project's or organization's requests, or those of scope projects or selected
                // organizations.
                if (getCurrent(20) != null) {
                    result = singletonIterator(getCurrent(20));
                } else {
                    ResourceRequestHash rrh = sandbox.getResourceRequestHash();
                    ResourceCommitment rc = (ResourceCommitment) getCurrent(21);

                    // A current commitment with a request gives that request; rc is set to null so
                    // the scan below is skipped.
                    if (rc != null && rc.getRequest() != null) {
                        result = singletonIterator(rc.getRequest());
                        rc = null;
                    } else if (hasTask()) {
                        result = rrh.getTaskRequests(currentTask());
                        if (currentOrganization() != null) {
                            result = new CriteriaExtIterator(result,
                                    new SingleOrgCriteria(currentOrganization()));
                        }
                    } else if (hasProject()) {
                        result = rrh.getProjectRequests(currentProject());
                        if (currentOrganization() != null) {
                            result = new CriteriaExtIterator(result,
                                    new SingleOrgCriteria(currentOrganization()));
                        }
                    } else if (currentOrganization() != null) {
                        result = rrh
                                .getOrganizationRequests(currentOrganization());
                    } else {
                        ExtIterator sub = getProviderIterator(fifp);

                        if (sub.hasNext()) {
                            result = rrh.getProjectRequestsOf(sub);
                        } else {
                            result = findIterator(0, false);
                            if (result != null) {
                                result = rrh.getOrganizationRequestsOf(result);
                            } else {
                                // Last fallback: the commitment loads its own request.
                                if (rc != null && rc.loadRequest(sandbox) != null) {
                                    result = singletonIterator(rc.getRequest());
                                    rc = null;
                                }
                            }
                        }
                    }

                    // The current job class and skill narrow any found requests.
                    if (result != null) {
                        if (currentJobClass() != null) {
                            result = new CriteriaExtIterator(result,
                                    new SingleJobClassCriteria(currentJobClass()));
                        }

                        if (currentSkill() != null) {
                            result = new CriteriaExtIterator(result,
                                    new SingleSkillCriteria(currentSkill()));
                        }

                        // A commitment still held means result holds candidate requests: the one
                        // whose id is the commitment's request id is stored in it and becomes the
                        // result.
                        if (rc != null) {
                            // linear scan over all the requests found
                            result.start();
                            while (result.hasNext()) {
                                ResourceRequest resourceRequest = (ResourceRequest) result.next();
                                if (resourceRequest.getInternalId() == rc.getRequestId()) {
                                    rc.setRequest(resourceRequest);
                                    break;
                                }
                            } // while (result.hasNext())
                            result = singletonIterator(rc.getRequest());
                        } // if (rc != null)
                    }

                } // else
                break;
            }

            //
            // Resource commitment
            //
            case 21: {
                // Resource commitments: the current one, the current request's, or those of the
                // task, project or resource, else of scope projects or selected resources.
                if (getCurrent(21) != null) {
                    result = singletonIterator(getCurrent(21));
                } else {
                    if (getCurrent(20) != null) {
                        ResourceRequest rr = (ResourceRequest) getCurrent(20);
                        result = rr.getCommitmentIterator();
                    } else {
                        ResourceCommitmentHash rch = sandbox.getResourceCommitmentHash();

                        if (hasTask()) {
                            result = rch.getTaskCommitments(currentTask());
                        } else if (hasProject()) {
                            result = rch.getProjectCommitments(currentProject());
                        } else if (currentResource() != null) {
                            result = rch.getResourceCommitments(currentResource());
                        } else {
                            ExtIterator sub = getProviderIterator(fifp);

                            if (sub.hasNext()) {
                                result = rch.getProjectCommitmentsOf(sub);
                            } else {

                                // Commitments of resources chosen through the selections, with the
                                // same choice as for labor assignments.
                                ExtIterator sub1 = null;

                                Criteria criteria = null;

                                HashSet resourceSet = getProviders(6);
                                if (resourceSet == null) {
                                    HashSet jobClassSet = getProviders(8);
                                    if (jobClassSet != null && !jobClassSet.isEmpty()) {
                                        sub1 = new BasicNestedIterator(new CriteriaExtIterator(jobClassSet,
                                                new NoJCParentInHashCriteria(jobClassSet)), new DirectResourceIteratorProvider(
                                                sandbox));
                                        if (getProviders(7) != null) {
                                            criteria = new OrganizationalCriteria(sandbox,
                                                    getProviders(7), criteria);
                                        }
                                        if (getProviders(9) != null) {
                                            criteria = new SkillCriteria(sandbox, getProviders(9),
                                                    criteria);
                                        }
                                    } else {
                                        HashSet orgSet = getProviders(7);
                                        if (orgSet == null) {
                                            if (getProviders(9) != null) {
                                                criteria = new SkillCriteria(sandbox, getProviders(9),
                                                        criteria);
                                            }
                                            if (criteria != null) {
                                                sub1 = sandbox.getResourceRoot().resourceIterator();
                                            }
                                        } else {
                                            sub1 = new BasicNestedIterator(new CriteriaExtIterator(orgSet,
                                                    new NoOrgParentInHashCriteria(orgSet)), new DirectResourceIteratorProvider(
                                                    sandbox));
                                            if (getProviders(9) != null) {
                                                criteria = new SkillCriteria(sandbox, getProviders(9),
                                                        criteria);
                                            }
                                        }
                                    }
                                } else {
                                    sub1 = new CollectionExtIterator(resourceSet);
                                    if (getProviders(8) != null) {
                                        criteria = new JCCriteria(sandbox, getProviders(8), criteria);
                                    }
                                    if (getProviders(7) != null) {
                                        criteria = new OrganizationalCriteria(sandbox,
                                                getProviders(7), criteria);
                                    }
                                    if (getProviders(9) != null) {
                                        criteria = new SkillCriteria(sandbox, getProviders(9),
                                                criteria);
                                    }
                                }
                                if (sub1 != null) {
                                    result = rch.getResourceCommitmentsOf(new CriteriaExtIterator(sub1, criteria));
                                }
                            }
                        }
                    }
                }
                break;
            }

            //
            // Forum file
            //
            case 22: {
                // Forum files follow the issue pattern, with the forum file hash.
                if (getCurrent(22) != null) {
                    result = singletonIterator(getCurrent(22));
                } else {
                    ForumFileHash ffh = sandbox.getForumFileHash();

                    if (hasTask()) {
                        result = ffh.iteratorForTask(currentTask());
                    } else if (hasProject()) {
                        result = ffh.iteratorForProject(currentProject());
                    } else if (currentOrganization() != null) {
                        result = ffh.iteratorForOrganization(currentOrganization());
                    } else {
                        ExtIterator sub = getProviderIterator(fifp);
                        if (sub.hasNext()) {
                            result = ffh.iteratorByProject(sub);
                        } else {
                            result = findIterator(0, false);
                            if (result != null) {
                                result = ffh.iteratorByOrganization(result);
                            }
                        }
                    }

                    if (result == null) {
                        if (currentUser() != null) {
                            result = ffh.iteratorForUser(currentUser());
                        }
                    } else if (currentUser() != null) {
                        result = new CriteriaExtIterator(result, ffh.criteriaForUser(currentUser()));
                    }
                }
                break;
            }

            case 28: {
                // Ranking data objects; a current one is the whole answer.
                if (getCurrent(28) != null) {
                    result = singletonIterator(getCurrent(28));
                    break;
                }

                // Objects ranked per project of the scope, narrowed to the current user, the user
                // of the current resource, or the organization and resource selections.
                ExtIterator sub = getProviderIterator(fifp);
                if (sub.hasNext()) {
                    result = new BasicNestedIterator(sub, new ExtIteratorProvider() {
                        @Override
                        public ExtIterator getIterator(Object object ) {
                            if (object instanceof FieldDataProvider) {
                                return new CollectionExtIterator(sandbox.getRankingData()
                                        .getObjectsByCriteria(((FieldDataProvider) object).getInternalId()));
                            }
                            return null;
                        }
                    });
                    Criteria criteria = null;
                    if (currentUser() != null) {
                        LinkedNodeList list = new LinkedNodeList();
                        list.add(currentUser());
                        criteria = new UserIDCriteria(list);
                    } else if (currentResource() != null) {
                        BasicUser user = getSandbox().getUserHash().findUser(currentResource().getUserId());
                        if (user != null) {
                            LinkedNodeList list = new LinkedNodeList();
                            list.add(user);
                            criteria = new UserIDCriteria(list);
                        } else {
                            // A resource with no user gives nothing; the criteria stays null, so
                            // the empty iterator is kept.
                            result = new LinkedNodeList.EmptyListItr();
                        }
                    } else {
                        if (currentOrganization() != null) {
                            criteria = combine(criteria, new SingleOrgCriteria(currentOrganization()));
                        } else if (getProviders(7) != null) {
                            criteria = new OrganizationalCriteria(sandbox, getProviders(7), criteria);
                        }
                        HashSet resourceSet = getProviders(6);
                        if (resourceSet != null) {
                            // UserIDCriteria compares by internal id, so resources in set 6 match
                            // users with equal ids.
                            criteria = combine(criteria, new UserIDCriteria(resourceSet));
                        }
                    }
                    if (criteria != null) {
                        result = new CriteriaExtIterator(result, criteria);
                    }
                    break;
                }

                // No projects in scope: the ranking objects of every portfolio folder, limited to
                // the current folder; else the current folder's objects; else all objects.
                ExtIterator folders = sandbox.getPortfolioRoot().descendants();
                if (folders.hasNext()) {
                    result = new BasicNestedIterator(folders, new ExtIteratorProvider() {
                        @Override
                        public ExtIterator getIterator(Object object ) {
                            if (object instanceof FieldDataProvider) {
                                return new CollectionExtIterator(sandbox.getRankingData()
                                        .getObjectsByPortfolio(((FieldDataProvider) object).getInternalId()));
                            }
                            return null;
                        }
                    });
                    if (getCurrent(19) != null) {
                        result = new CriteriaExtIterator(result,
                                new PortfolioCriteria((PortfolioFolder) getCurrent(19)));
                    }
                    break;
                }

                if (getCurrent(19) != null) {
                    result = new CollectionExtIterator(sandbox.getRankingData().getObjectsByPortfolio(getCurrent(19).getInternalId()));
                    break;
                }
                // Returned directly, so the start() after the switch is not applied.
                return new CollectionExtIterator(sandbox.getRankingData().getAllRankingObjects());
            }

            case 29: {
                // Posts of the current forum file, else of the current issue; neither gives an
                // empty iterator.
                if (currentForum() != null) {
                    result = sandbox.getForumPostHash().postsFor(currentForum());
                } else if (currentIssue() != null) {
                    result = sandbox.getIssuePostHash().postsFor(currentIssue());
                }
                break;
            }

            case 31: {
                // Configuration items: the current one, those of the current bundle, or all.
                if (hasCurrent(31)) {
                    result = singletonIterator(getCurrent(31));
                } else if (hasCurrent(32)) {
                    // loop over all objects of the current bundle
                    result = new CollectionExtIterator(((SolutionBundle) getCurrent(32)).getDataProviders());
                } else {
                    // Neither current: all configuration items of the sandbox.
                    result = new CollectionExtIterator(ConfigItems.collectConfigItems(sandbox));
                }
                break;
            }

            case 32: {
                // Solution bundles: the current one, those containing the current configuration
                // item, or all.
                if (hasCurrent(32)) {
                    result = singletonIterator(getCurrent(32));
                } else if (hasCurrent(31)) {
                    // the bundles that contain the current object
                    CollectionExtIterator sub = new CollectionExtIterator(sandbox.getSolutionBundles());
                    result = new CriteriaExtIterator(sub,
                            new SolutionBundle.ContainsObjectCriteria(getCurrent(31)));
                } else {
                    result = new CollectionExtIterator(sandbox.getSolutionBundles());
                }
                break;
            }

            case 33: {
                // Setup globals: the current one or all of them.
                if (hasCurrent(33)) {
                    result = singletonIterator(getCurrent(33));
                } else {
                    result = new CollectionExtIterator(sandbox.getSetupGlobals());
                }
                break;
            }

            case 104: {
                // Organizations; with a current project, only its performing organizations.
                if (hasProject()) {
                    result = new CriteriaExtIterator(applyFilter(sandbox.getOrganizationRoot().descendants(), fifp, 7),
                            new PerformingOrgsCriteria(currentProject()));
                } else {
                    result = getOrganizationIterator(sandbox.getOrganizationRoot(), fifp);
                }
                break;
            }

            case 105: {
                Organization organization;
                // With a filter slot, organizations as of the slot's start. Each organization of
                // the root and of the other organizations is replaced by a detached copy keeping
                // its id and parent id, and mergeIntoList gets a new root and a placeholder
                // organization of internal id -99999.
                if (fifp != null && fifp.getSlot() != null) {
                    long date = fifp.getSlot().getStart();
                    LinkedNodeList list = new LinkedNodeList();
                    BasicHierarchicalCategory.collectNodes(sandbox.getOrganizationRoot(), list);
                    BasicHierarchicalCategory.collectNodes(sandbox.getOtherOrganizations(), list);
                    // replace each organization by a detached copy
                    ListIterator listIterator = list.listIterator();
                    while (listIterator.hasNext()) {
                        Organization original = (Organization) listIterator.next();
                        Organization copy = new Organization();
                        copy.copyFrom(original);
                        copy.setInternalId(original.getInternalId());
                        copy.setParentId(original.getParentId());
                        listIterator.set(copy);
                    }
                    organization = new Organization();
                    organization.setSandbox(sandbox);
                    Organization placeholder = new Organization();
                    placeholder.setSandbox(sandbox);
                    placeholder.setInternalId(-99999L);
                    BasicHierarchicalCategory.mergeIntoList(list, organization, false, placeholder, date, true);
                } else {
                    // Without a slot, the sandbox's own tree.
                    organization = sandbox.getOrganizationRoot();
                }
                result = getOrganizationIterator(organization, fifp);
                break;
            }

            case 106: {
                // each value of the block's code field is wrapped as a data provider
                if (fifp instanceof Block) {
                    Field field = ((Block) fifp).getCodeField();
                    if (field != null) {
                        // The field is fetched against the globals without a range; list data
                        // gives one item per entry, any other value one item.
                        FieldData fd = field.fetchData((FieldSandbox) sandbox, (FieldDataProvider) sandbox.getGlobals(),
                                (Slot) null);
                        if (fd != null) {
                            ExtIterator sub;
                            if (!(fd instanceof FieldListData)) {
                                sub = singletonIterator(fd);
                            } else {
                                sub = ((FieldListData) fd).extIterator();
                            }
                            // Returned directly, not started by the code after the switch.
                            return new BasicNestedIterator(sub, new ExtIteratorProvider() {
                                @Override
                                public ExtIterator getIterator(Object object ) {
                                    return new OneObjectExtIterator(new GlobalValueWrapper(object));
                                }
                            });
                        }
                    }
                }
                return new LinkedNodeList.EmptyListItr();
            }

            default:
                break;

        } // switch

        // Every branch that leaves result null ends here with an empty iterator.
        if (result == null) {
            result = new LinkedNodeList().newIterator();
        }

        // the iterator is always returned started
        result.start();

        return result;
    }
  private static final ResourceBundle resourceBundle = ExtResourceBundle.getBundle("fieldengine.FieldIteratorProvider");

  /**
   * Tests items of an organization selection set. Organizations always pass; mode 1 adds labor
   * resources, mode 2 costs, mode 3 labor resources and users, and any other mode nothing else.
   */
  static class MixedOrgCriteria implements Criteria {
    private int mode;

    public MixedOrgCriteria(int mode) { this.mode = mode; }

    @Override
    public boolean accepts(Object object) {
      if (object instanceof Organization) return true;
      if (mode == 1) return object instanceof LaborResource;
      if (mode == 2) return object instanceof Cost;
      if (mode == 3) return (object instanceof LaborResource || object instanceof BasicUser);
      return false;
    }

    @Override
    public Object clone() {
      return new MixedOrgCriteria(mode);
    }
    
  }
  
  /**
   * Accepts members of the set it was given; the clone shares the set.
   */
  static class SetCriteria implements Criteria {
    private Set items;
    public SetCriteria(Set items) { this.items = items; }
    @Override
    public boolean accepts(Object item) { return items.contains(item); }
    @Override
    public Object clone() { return new SetCriteria(items); }
  }
  /**
   * Accepts objects whose organization equals the given one; range-limited wrappers are unwrapped
   * first. equals treats all instances as equal.
   */
  static class SingleOrgCriteria implements Criteria {
    public Organization organization;

    public SingleOrgCriteria(Organization organization) { this.organization = organization; }

    public SingleOrgCriteria(SingleOrgCriteria copy) { this(copy.organization); }

    @Override
    public boolean equals(Object object) {
      return (object instanceof SingleOrgCriteria);
    }

    @Override
    public boolean accepts(Object object) {
      if (object instanceof Field.RangeLimitedFDP) object = ((Field.RangeLimitedFDP)object).getProvider();
      if (object instanceof OrganizationProvider) {
        Organization org;
        // An organization with a non-zero effective time is compared with a historical object's
        // organization at that time; other objects use their present organization.
        if (organization.getEffectiveTime() != 0 && object instanceof OrganizationProvider.Historical) {
          org = ((OrganizationProvider.Historical)object).getOrganization(organization.getEffectiveTime());
        }
        else {
          org = ((OrganizationProvider)object).getOrganization();
        }
        return organization.equals(org);
      }
      return false;
    }

    @Override
    public Object clone() {
      return new SingleOrgCriteria(this);
    }

  }

  /**
   * Null older criteria give newer alone; otherwise a CompoundCriteria of both.
   */
  public Criteria combine(Criteria older, Criteria newer) {
    if (older == null) return newer;
    return new CompoundCriteria(older, newer);
  }

  /**
   * Organization selections as an iterator. In scope 128, the items of set 7 passing
   * MixedOrgCriteria(mode), or null when none passes. In other scopes, when isSandbox is false,
   * the scope's view iterator for id 7 if it has items; otherwise null.
   */
  private ExtIterator findIterator(int mode, boolean isSandbox) {
    ExtIterator iterator;
    if (contextId != 128L) {
      if (!isSandbox && (iterator = getSandbox().getSandboxObject().getViewIterator(contextId, 7)) != null) {
        iterator.reset();
        if (iterator.hasNext()) return iterator;
      }
    }
    else {
      HashSet items = getProviders(7);
      if (items != null) {
        Criteria criteria = new MixedOrgCriteria(mode);
        for (Object object : items) {
          if (criteria.accepts(object)) return new CriteriaExtIterator(new CollectionExtIterator(items), criteria);
        }
      }
    }
    return null;
  }

  /**
   * Users for the current user or resource, else all cached users narrowed by the current
   * organization or the organization and user selections; with none of these, empty.
   */
  private ExtIterator buildIterator() {
    Criteria criteria = null;
    if (currentUser() != null) return singletonIterator(currentUser());
    if (currentResource() != null) return singletonIterator(getSandbox().getUserCache().getUser(currentResource().getPersonInternalId()));

    if (currentOrganization() != null) {
      criteria = new SingleOrgCriteria(currentOrganization());
    }
    else if (getProviders(7) != null) {
      criteria = new OrganizationalCriteria(sandbox, getProviders(7), criteria);
    }

    HashSet userValues = getProviders(10);
    if (userValues != null) {
      criteria = combine(criteria, new UserIDCriteria(userValues));
    }
    if (criteria != null) {
      return new CriteriaExtIterator(getSandbox().getUserCache().getUsers(), criteria);
    }
    return new LinkedNodeList.EmptyListItr();
  }
  
  /**
   * Level filtering first, as for job classes. Then the current organization, or that of the first
   * current object that has one: issue, forum file, resource, user, cost, assignment resource,
   * non-labor resource, cost category, timesheet. Otherwise all descendants of topLevelOrg,
   * level-filtered.
   */
  public ExtIterator getOrganizationIterator(Organization topLevelOrg, FieldIteratorFilterProvider filterProvider) {
    if (filterProvider != null && filterProvider.acceptsLevel(7)) {
      if (filterProvider.hasFilterValues() && filterProvider instanceof Block) {
        return getBlockIterator((Block)filterProvider, topLevelOrg, currentOrganization(), 7);
      }
      if (filterProvider.getFilterType() != 2) {
        return getCategoryIterator(filterProvider, topLevelOrg,currentOrganization(), 7);
      }
    }
    
    if (currentOrganization() != null) return singletonIterator(currentOrganization());

    if (currentIssue() != null) {
      Organization org = currentIssue().getOrganization();
      // An issue or forum file without an organization yields nothing rather than falling further.
      if (org != null) return singletonIterator(org);
      return new LinkedNodeList.EmptyListItr();
    }

    if (currentForum() != null) {
      Organization org = currentForum().getOrganization();
      if (org != null) return singletonIterator(org);
      return new LinkedNodeList.EmptyListItr();
    }
    
    if (getResource() != null) return singletonIterator(getResource().getOrganization());
    
    if (currentUser() != null) return singletonIterator(currentUser().getOrganization());

    if (currentCost() != null) return singletonIterator(currentCost().getOrganization());
    
    if (hasAssignment() && currentAssignment().getResource() != null) {
      return singletonIterator(currentAssignment().getResource().getOrganization());  
    }

    if (currentNonLabor() != null && currentNonLabor().getResource() != null) {
      return singletonIterator(currentNonLabor().getResource().getOrganization());  
    }

    if (currentCostCategory() != null) return singletonIterator(currentCostCategory().getOrganization());

    if (currentTimesheet() != null) return singletonIterator(currentTimesheet().getOrganization());
    
    return applyFilter(topLevelOrg.descendants(), filterProvider, 7);
  }
  
  /**
   * Below a current node, its children, level-filtered; at the top, filter type 3 gives every node
   * at the filter level and other types the selected node nearest the top.
   */
  public ExtIterator getCategoryIterator(FieldIteratorFilterProvider provider, BasicHierarchicalCategory top, OutlineNode current, int type) {
    ExtIterator iterator;
    if (current != null) { // a current node is set: continue with its children
      iterator = current.getChildren();
      if (iterator != null) iterator = applyFilter(iterator, provider, type);
    }
    else { // no current node, first level
      switch (provider.getFilterType()) {
      case 3: {
        iterator = nodesAtLevel(provider.getLevel(), (OutlineNode)top);
        break;
      }

      default: {
        iterator = singletonIterator(findTopNode((OutlineNode)top, type));
        break;
      }

      }
    }
    return iterator;

  }

  public ExtIterator getBlockIterator(Block provider, BasicHierarchicalCategory top, OutlineNode current, int type) {
    // At hierarchy level 0 the block's criteria pick matching descendants. A first pass collects
    // their ancestors into loopSet; the criteria then also accept those ancestors, when the block
    // has criteria, and require the level criteria, so each match comes with the nodes above it.
    if (provider.hierarchyLevel == 0) {
      ExtIterator allDecendants = top.descendants();
      LogicalCriteria topCriteria = new LogicalCriteria();
      Criteria rangeCriteria = buildCriteria(provider);
      topCriteria.addAlternative(rangeCriteria);
      ExtIterator blocks = new CriteriaExtIterator(allDecendants, topCriteria);
      // loopSet is replaced on every level 0 build; the deeper levels below read it.
      provider.loopSet = new HashSet();
      blocks.reset();
      while (blocks.hasNext()) {
        Object current1 = blocks.next();
        if (current1 instanceof OutlineNode) {
          // collect all ancestors of the matching nodes
          OutlineNode parent = ((OutlineNode) current1).getParentNode();
          while (parent != null) {
            provider.loopSet.add(parent);
            parent = parent.getParentNode();
          }
        }
      }
      // Without block criteria no ancestor alternative is added.
      if (rangeCriteria != null) topCriteria.addAlternative(new SetCriteria(provider.loopSet));
      topCriteria.setPrerequisite(levelCriteria((FieldIteratorFilterProvider)provider));
      return blocks;
    }
    // Below a current node, children pass when in loopSet or when they meet both the block
    // criteria and the currents criteria of the type; the level criteria is a prerequisite.
    if (current != null ) {
      ExtIterator iterator = current.getChildren();
      if (iterator == null) return null;
      LogicalCriteria criteria = new LogicalCriteria();
      Criteria innerCriteria = buildCriteria(provider);
      Criteria outerCriteria;
      if (innerCriteria != null) outerCriteria = new CompoundCriteria(innerCriteria, getCurrentsCriteria(type,provider));
      else outerCriteria = getCurrentsCriteria(type,provider);
      criteria.addAlternative(new SetCriteria(provider.loopSet));
      criteria.addAlternative(outerCriteria);
      criteria.setPrerequisite(getLevelCriteria((FieldIteratorFilterProvider)provider, type));
      return new CriteriaExtIterator(iterator, criteria);
    }
    // Neither level 0 nor a current node: null.
    return null;
  }
  
  /** Whether fields of provider fieldProviderId apply to the objects of category categoryId. */
  public static boolean isCompatible(int categoryId, int fieldProviderId) {
    // Swaps the arguments into isFieldApplicable.
    return isFieldApplicable(fieldProviderId, categoryId);
  }

  /**
   * For fixed ids 1 to 33 the answer is relationTable[dataCategory][fieldId]. Any other field id
   * is a view, applicable only to categories 1, 2, 6, 11 and 19 through the view's relation; a
   * fixed field with a category outside 1 to 33 is false.
   */
  public static boolean isFieldApplicable(int fieldId, int dataCategory) {
    if (fieldId > 0 && fieldId < 34) {
      if (dataCategory > 0 && dataCategory < 34) {
        return (FieldListProvider.relationTable[dataCategory][fieldId] != 0);
      }
    }
    else {
      switch (dataCategory) {
      case 1:
      case 2: 
      case 6:
      case 11: 
      case 19: {
        ViewFieldListProvider view = Util.getSandbox().getViewFieldListProvider(fieldId);
        if (view != null) {
          return view.getRelation(dataCategory) != 0;
        }
        break;
      }
      }
    }
    
    return false;
  }
  
  /**
   * Opens a resulting project at time 0, unlike the instance methods that use asOfTime.
   */
  public static FieldDataProvider getFieldDataProvider(Sandbox sandbox, FieldDataProvider source, int targetId) {
    FieldDataProvider target = resolveFieldDataProvider(sandbox, source, targetId);
    if (target instanceof Project) {
      ((Project)target).openAnywhere(0L);
    }
    return target;
  }
  
  // Maps a provider to its related provider of the requested category id.
  public static FieldDataProvider resolveFieldDataProvider(Sandbox sandbox, FieldDataProvider source, int targetId) {
    // Id 0 resolves to the sandbox object even for a null source.
    if (targetId == 0) return sandbox.getSandboxObject();
    if (source == null) return null;
    // Same kind: the source itself.
    if (source.getFieldDataProviderId() == targetId) return source;

    // A view record resolves fixed ids through its own fields; a view target goes through
    // findViewFieldDataProvider.
    if (source.getFieldDataProviderId() < -1 && source instanceof ViewFieldDataProvider && targetId > 0) {
      return ((ViewFieldDataProvider)source).resolveField(sandbox, targetId);
    }
    
    if (targetId < -1) {
      return findViewFieldDataProvider(sandbox, source, targetId);
    }

    // Each case follows the source's own links, and pairs not listed give null. The casts follow
    // the source id, so a source must be the type its id stands for.
    switch (source.getFieldDataProviderId()) {

    case 1: {
      switch (targetId) {
      case 7: return ((Project)source).getProjectOrganization();
      case 19: return ((Project)source).getPortfolioFolder();
      }
      break;
    }

    case 2: {
      switch (targetId) {
      case 1: return ((Task)source).getProject();
      case 16: {
        // The first task inputs row of the task, or null.
        ExtIterator iterator = sandbox.getTasksheetTaskHash().iterateByTask((Task)source);
        if (iterator != null) {
          iterator.reset();
          if (iterator.hasNext()) {
            return (FieldDataProvider)iterator.next();
          }
        }
        return null;
      }
      case 19: return ((Task)source).getProject().getPortfolioFolder();
      }
      break;
    }

    case 4: {
      switch (targetId) {
      case 1: return ((TaskStep)source).getTask().getProject();
      case 2: return ((TaskStep)source).getTask();
      case 19: return ((TaskStep)source).getTask().getProject().getPortfolioFolder();
      }
      break;
    }

    case 5: {
      switch (targetId) {
      case 1: return ((Assignment)source).getProject();
      case 2: return ((Assignment)source).getTask();
      case 6: return (LaborResource) ((Assignment)source).getResource();
      case 7: return ((Assignment)source).getOrganization();
      case 8: return ((LaborAssignment)source).getJobClassification();
      case 14: return sandbox.getTimesheetHash().findObjectForAssignment((Assignment)source);
      case 18: return sandbox.getTasksheetAssignmentHash().findByAssignment((Assignment)source);
      case 19: return ((Assignment)source).getProject().getPortfolioFolder();
      }
      break;
    }

    case 6: {
      switch (targetId) {
      case 7: return ((Resource)source).getOrganization();
      case 8: return ((Resource)source).getJobClassification();
      case 10: { 
        return sandbox.getUserCache().getUser(((Resource)source).getInternalID());
      }
      }
      break;
    }
    
    case 10: {
      switch (targetId) {
      case 6: return ((BasicUser)source).getLaborResource(sandbox);
      case 7: return ((BasicUser)source).getOrganization();
      case 8: return ((BasicUser)source).getJobClassification();
      }
      break;
    }

    case 11: {
      switch (targetId) {
      case 7: return ((Cost)source).getOrganization();
      case 15: return ((Cost)source).getCostCategory();
      }
      break;
    }

    case 12: {
      switch (targetId) {
      case 1: return ((Assignment)source).getProject();
      case 2: return ((Assignment)source).getTask();
      case 7: return ((Assignment)source).getOrganization();
      case 11: return (Cost) ((Assignment)source).getResource();
      case 15: {
        if (((Assignment)source).getResource() != null) {
          return ((Cost) ((Assignment)source).getResource()).getCostCategory();
        }
        break;
      }
      case 19: return ((Assignment)source).getProject().getPortfolioFolder();
      }
      break;
    }

    case 14: {
      switch (targetId) {
      case 1: return ((TimesheetObject)source).getProject();
      case 2: return ((TimesheetObject)source).getTask();
      case 5: return ((TimesheetObject)source).getAssignment();
      case 6: return ((TimesheetObject)source).getResource();
      case 7: return ((TimesheetObject)source).getOrganization();
      case 8: return ((TimesheetObject)source).getJobClassification();
      case 10: { 
        return sandbox.getUserCache().getUser(((TimesheetObject)source).getResource(sandbox).getInternalId());
      }
      case 19: return ((TimesheetObject)source).getProject().getPortfolioFolder();
      }
      break;
    }

    case 15: {
      switch (targetId) {
      case 7: return ((CostCategory)source).getOrganization();
      }
      break;
    }

    case 16: {
      switch (targetId) {
      case 1: return ((MyTaskInputs)source).findProject(sandbox);
      case 2: return ((MyTaskInputs)source).findTask(sandbox);
      case 10: { 
        return sandbox.getUserCache().getUser(((MyTaskInputs)source).rowId);
      }
      case 19: return ((MyTaskInputs)source).findProject(sandbox).getPortfolioFolder();
      }
      break;
    }

    case 17:
    {
      switch (targetId) 
      {
      case 1:
          return ((IssueObject)source).loadProject(sandbox);
      case 2:
          return ((IssueObject)source).loadTask(sandbox);
      case 7:
          return ((IssueObject)source).getOrganization();
      case 19:
      {
          Project project = ((IssueObject)source).loadProject(sandbox);
          if (project != null)
              return project.getPortfolioFolder();
          break;
      }
      }
      break;
    }

    case 18: {
      switch (targetId) {
      case 1: return ((MyAssignmentInputs)source).findProject(sandbox);
      case 2: return ((MyAssignmentInputs)source).findTask(sandbox);
      case 5: return ((MyAssignmentInputs)source).findAssignment(sandbox);
      case 6: return ((MyAssignmentInputs)source).getLaborResource(sandbox);
      case 10: { 
        return sandbox.getUserCache().getUser(((MyAssignmentInputs)source).rowId);
      }
      case 19: return ((MyAssignmentInputs)source).findProject(sandbox).getPortfolioFolder();
      }
      break;
    }

    case 20: {
      switch (targetId) {
      case 1: return ((ResourceRequest)source).getOrLoadProject(sandbox);
      case 2: return ((ResourceRequest)source).getTask(sandbox);
      case 7: return ((ResourceRequest)source).getOrganization();
      case 8: return ((ResourceRequest)source).getJobClassification();
      case 19: {
        Project project = ((ResourceRequest)source).getOrLoadProject(sandbox);
        if (project != null) return project.getPortfolioFolder();
        break;
      }
      }
      break;
    }

    case 21: {
      switch (targetId) {
      case 1: {
        ResourceCommitment commitment = (ResourceCommitment)source;
        if (commitment.findRequest(sandbox) != null)
          return commitment.getRequest().getOrLoadProject(sandbox);
        break;
      }
      case 7: return ((ResourceCommitment)source).getOrganization();
      case 19: {
        ResourceCommitment commitment = (ResourceCommitment)source;
        if (commitment.findRequest(sandbox) != null) {
          Project project = commitment.getRequest().getOrLoadProject(sandbox);
          if (project != null) return project.getPortfolioFolder();
        } 
        break;
      } 
      case 20: return ((ResourceCommitment)source).findRequest(sandbox);
      }
      break;
    }

    case 22: {
        switch (targetId) {
        case 1: 
            return ((ForumFile)source).getOrCreateProject(sandbox);

        case 2: 
            return ((ForumFile)source).getTask(sandbox);

        case 7: 
            return ((ForumFile)source).getOrganization();

        case 19: {
            Project project = ((ForumFile)source).getOrCreateProject(sandbox);
            if (project != null)
                return project.getPortfolioFolder();
            break;
        }
        }
        break;
    }

    case 23: {
      switch (targetId) {
      case 7: return ((ApprovalPerson)source).getOrganization();
      }
      break;
    }

    case 24: {
      switch (targetId) {
      case 7: return ((CalendarInputs)source).getOrganization(sandbox);
      }
      break;
    }

    case 25: {
      switch (targetId) {
      case 1: return ((AsgnSummaryPerson)source).getProject();
      case 2: return ((AsgnSummaryPerson)source).getTask();
      case 5: return ((AsgnSummaryPerson)source).getAssignment();
      case 6: return ((AsgnSummaryPerson)source).getResource();
      case 7: return ((AsgnSummaryPerson)source).getOrganization();
      }
      break;
    }
    
    case 26: {
      switch (targetId) {
      case 1: return ((BatchAsgnSumPerson)source).getProject();
      case 2: return ((BatchAsgnSumPerson)source).findTask();
      case 5: return ((BatchAsgnSumPerson)source).findAssignment();
      case 6: return ((BatchAsgnSumPerson)source).getResource();
      case 7: return ((BatchAsgnSumPerson)source).getOrganization();
      }
      break;
    }

    case 27: {
      switch (targetId) {
      case 1: return ((BatchIssueSumPerson)source).getProject();
      case 2: return ((BatchIssueSumPerson)source).getTask();
      case 5: return ((BatchIssueSumPerson)source).getAssignment();
      case 6: return ((BatchIssueSumPerson)source).getResource();
      case 7: return ((BatchIssueSumPerson)source).getOrganization();
      }
      break;
    }

    case 28: {
      switch (targetId) {
      case 1: return ((SandboxRankingData.RankingDataObject)source).getProject();
      case 10: return ((SandboxRankingData.RankingDataObject)source).getUser();
      case 19: return ((SandboxRankingData.RankingDataObject)source).getPortfolioFolder();
      }
      break;
    }
    
    case 29: {
      // Use the post's parent, then recurse to find data.
      FieldDataProvider parent = ((ForumPost)source).resolveParent(sandbox);
      switch (targetId) {
      case 1:
      case 2: 
      case 7: 
      // Portfolio, project, task and organization are resolved from the parent; issue and forum
      // file are returned only when the parent is of that type.
      case 19: return resolveFieldDataProvider(sandbox, parent, targetId);

      case 17: {
        if (parent instanceof IssueObject) return parent;
        break;
      }

      case 22: {
        if (parent instanceof ForumFile) return parent;
        break;
      }
      }
      break;
    }
    
    }
    return null;
  }

  /**
   * Works only for relation value 1 between the source's view and the target. A throwaway provider
   * in the sandbox's default scope, with the source as its only current, iterates the target view,
   * and the first record is returned. Verify reports a second record, but the first is still
   * returned.
   */
  public static FieldDataProvider findViewFieldDataProvider(Sandbox sandbox, FieldDataProvider source, int targetId) {
    if (source == null) return null;
    int dataCategory = source.getFieldDataProviderId();
    if ( sandbox.getView(dataCategory).getRelation(sandbox, targetId) != 1) return null;
    FieldIteratorProvider provider = new FieldIteratorProvider(sandbox, sandbox.defaultContextId);
    provider.putContext(dataCategory, (Object)source);
    ExtIterator iterator = provider.iteratorFor(targetId, (FieldIteratorFilterProvider)null);
    iterator.reset();
    if (iterator.hasNext()) {
      try {
        return (FieldDataProvider)iterator.next();
      }
      finally {
        Verify.check( ! iterator.hasNext(), "Too many view records returned.  (View assumed to be one to one)");
      }
    }
    return null;
  }

   /// Criteria that accepts everything, preloading each project it sees.
   static class PreLoadCriteria implements Criteria
   {
      /**
       * Passed to Project.preload for each project seen.
       */
      public long loadFlags = 0L;

      public PreLoadCriteria(long loadFlags)
      {
         this.loadFlags = loadFlags;
      }

      public PreLoadCriteria(PreLoadCriteria criteria)
      {
         loadFlags = criteria.loadFlags;
      }

      @Override
      public boolean equals(Object o)
      {
         return o instanceof PreLoadCriteria;
      }

      @Override
      public boolean accepts(Object o)
      {
         // Rejects every item once the thread is interrupted.
         if (Thread.currentThread().isInterrupted())
            return false;
         // Preloads with loadFlags: asOfTime in case 1 of iteratorFor and in getIterator(int), -1
         // in the task block preload.
         if (o instanceof Project)
            ((Project) o).preload(loadFlags);
         return true;
      }

      @Override
      public Object clone()
      {
         return new PreLoadCriteria(this);
      }
   }
   
   ///
   /// This method resolves a FieldDataProvider given another FieldDataProvider
   /// and an indication of what class of provider is needed.  The resolved provider
   /// will relate to the original provider in some logical way (Project owning a Task, etc).
   ///
   /// @param provider the provider that is a starting point for resolving a new provider.
   /// @param id the id of the provider type required by the relationship
   /// @return the provider that from the indicated relationship, or null.
   public FieldDataProvider resolveProvider(FieldDataProvider provider, int id)
   {
      if (provider == null)
         return null;

      int objectId = provider.getFieldDataProviderId();
      if (objectId == id)
         return provider; // shortcut if they're the same.

      if (id == 0)
      {
         // Id 0 maps to the sandbox's root provider here, where the static resolver uses the
         // sandbox object.
         return sandbox.getRootProvider();
      }

      if (provider.getFieldDataProviderId() < -1 && provider instanceof ViewFieldDataProvider && id > 0)
         return ((ViewFieldDataProvider)provider).resolveIteratorField(this, id);
      if (id < -1)
         return findViewFieldDataProvider(sandbox, provider, id);

      // Except for forum posts (29), the cases read this instance's current objects, not the
      // argument; the argument's kind only picks the case. The result therefore reflects the
      // argument only when it is the current object of its kind.
      switch (objectId)
      {
         case 1: // project
            switch (id)
            {
               case 7:
                  return currentProject().getOwnerOrganization();
            }
            break;
         case 2: // task
            switch (id)
            {
               case 1:
                  return currentTask().getProject();
               // The task's labor assignment whose resource is the current resource, compared by
               // identity; none found gives null.
               case 5:
                  if (currentResource() != null)
                  {
                     ExtIterator i = currentTask().laborAssignmentIterator();
                     for (i.reset(); i.hasNext();)
                     {
                        Assignment a = (Assignment)i.next();
                        if (a.getResource() == currentResource())
                        {
                           return a;
                        }
                     }
                  }
                  break;
               // Likewise the non-labor assignment of the current cost on the current task.
               case 12:
                  if (currentCost() != null)
                  {
                     ExtIterator i = currentTask().nonLaborAssignmentIterator();
                     for (i.reset(); i.hasNext();)
                     {
                        NonLaborAssignment a = (NonLaborAssignment)i.next();
                        if (a.getCost() == currentCost())
                        {
                           return a;
                        }
                     }
                  }
                  break;
               case 19:
                  return currentTask().getProject().getPortfolioFolder();
            }
            break;
         case 4: // task step
            switch (id)
            {
               case 1:
                  return currentTaskStep().getTask().getProject();
               case 2:
                  return currentTaskStep().getTask();
               case 19:
                  return currentTaskStep().getTask().getProject().getPortfolioFolder();
            }
            break;
         case 5: // labor assignment
            switch (id)
            {
               case 1:
                  return currentAssignment().getProject();
               case 2:
                  return currentAssignment().getTask();
               case 6:
                  return (LaborResource)currentAssignment().getResource();
               case 7:
                  return currentAssignment().getOrganization();
               case 8:
                  return currentAssignment().getJobClassification();
               case 19:
                  return currentAssignment().getProject().getPortfolioFolder();
            }
            break;
         case 6: // labor resource
            switch (id)
            {
               case 5:
                  if (hasTask())
                  {
                     ExtIterator i = currentTask().laborAssignmentIterator();
                     for (i.reset(); i.hasNext();)
                     {
                        Assignment a = (Assignment)i.next();
                        if (a.getResource() == currentResource())
                        {
                           return a;
                        }
                     }
                  }
                  break;
               case 7:
                  return ((LaborResource)getCurrent(6)).getOrganization();
               case 8:
                  return ((LaborResource)getCurrent(6)).getJobClassification();
               case 10:
                  return sandbox.getUserDirectory().findUser(currentResource().getPersonInternalId());
            }
            break;
         case 10: // user
            switch (id)
            {
               case 6:
                  return currentUser().getLaborResource(sandbox);
               case 7:
                  return currentUser().getOrganization();
               case 8:
                  return currentUser().getJobClassification();
            }
            break;
         case 11: // cost
            switch (id)
            {
               case 7:
                  return currentCost().getOrganization();
               case 12:
                  if (hasTask())
                  {
                     ExtIterator i = currentTask().nonLaborAssignmentIterator();
                     for (i.reset(); i.hasNext();)
                     {
                        NonLaborAssignment a = (NonLaborAssignment)i.next();
                        if (a.getCost() == currentCost())
                        {
                           return a;
                        }
                     }
                  }
                  break;
               case 15:
                  return currentCost().getCostCategory();
            }
            break;
         case 12: // cost assignment
            switch (id)
            {
               case 1:
                  return currentNonLabor().getProject();
               case 2:
                  return currentNonLabor().getTask();
               case 7:
                  return currentNonLabor().getOrganization();
               case 11:
                  return (Cost)currentNonLabor().getResource();
               case 15:
                  if (currentNonLabor().getResource() != null)
                     return ((Cost)currentNonLabor().getResource()).getCostCategory();
                  break;
               case 19:
                  return currentNonLabor().getProject().getPortfolioFolder();
            }
            break;
         case 14: // timesheet
            switch (id)
            {
               case 1:
                  return currentTimesheet().getProject();
               case 2:
                  return currentTimesheet().getTask();
               case 5:
                  return currentTimesheet().getAssignment();
               case 6:
                  return currentTimesheet().getResource();
               case 7:
                  return currentTimesheet().getOrganization();
               case 8:
                  return currentTimesheet().getJobClassification();
               case 10:
                  return sandbox.getUserDirectory().findUser(currentTimesheet().getResource(sandbox).getInternalId());
               case 19:
                  return currentTimesheet().getProject().getPortfolioFolder();
            }
            break;
         case 15: // cost category
            switch (id)
            {
               case 7:
                  return currentCostCategory().getOrganization();
            }
            break;
         case 16: // task inputs
            switch (id)
            {
               case 1:
                  return currentTaskInputs().findProject(sandbox);
               case 2:
                  return currentTaskInputs().findTask(sandbox);
               case 10:
                  return sandbox.getUserDirectory().findUser(currentTaskInputs().rowId);
               case 19:
                  return currentTaskInputs().findProject(sandbox).getPortfolioFolder();
            }
            break;
         case 17: // issue
            switch (id)
            {
               case 1:
                  return currentIssue().getProject(sandbox);
               case 7:
                  return currentIssue().getOrganization();
               case 19:
               {
                  Project p = currentIssue().getProject(sandbox);
                  if (p != null)
                     return p.getPortfolioFolder();
                  break;
               }
            }
            break;
         case 18: // assignment inputs
            switch (id)
            {
               case 1:
                  return currentAssignmentInputs().findProject(sandbox);
               case 2:
                  return currentAssignmentInputs().findTask(sandbox);
               case 5:
                  return currentAssignmentInputs().findAssignment(sandbox);
               case 6:
                  return currentAssignmentInputs().getLaborResource(sandbox);
               case 10:
                  return sandbox.getUserDirectory().findUser(currentAssignmentInputs().rowId);
               case 19:
                  return currentAssignmentInputs().findProject(sandbox).getPortfolioFolder();
            }
            break;
         case 20: // resource request
            switch (id)
            {
               case 1:
                  return ((ResourceRequest)getCurrent(20)).getProject();
               case 2:
                  return ((ResourceRequest)getCurrent(20)).getTask(sandbox);
               case 7:
                  return ((ResourceRequest)getCurrent(20)).getOrganization();
               case 8:
                  return ((ResourceRequest)getCurrent(20)).getJobClassification();
               case 19:
               {
                  Project p = ((ResourceRequest)getCurrent(20)).getProject();
                  if (p != null)
                     return p.getPortfolioFolder();
                  break;
               }
            }
            break;
         case 21: // resource commitment
            switch (id)
            {
               case 1:
               {
                  ResourceCommitment current = (ResourceCommitment)getCurrent(21);
                  if (current.findRequest(sandbox) != null)
                     return current.getRequest().getProject();
                  break;
               }
               case 7:
                  return ((ResourceCommitment)getCurrent(21)).getOrganization();
               case 19:
               {
                  ResourceCommitment current = (ResourceCommitment)getCurrent(21);
                  if (current.findRequest(sandbox) != null)
                  {
                     Project proj = current.getRequest().getProject();
                     if (proj != null)
                        return proj.getPortfolioFolder();
                  }
                  break;
               }
               case 20:
                  return ((ResourceCommitment)getCurrent(21)).findRequest(sandbox);
            }
            break;
         case 22: // forum file
            switch(id)
            {
               case 1:
                  return currentForum().getProject(sandbox);
               case 7:
                  return ((ForumFile)getCurrent(22)).getOrganization();
               case 19:
               {
                  Project p = currentForum().getProject(sandbox);
                  if (p != null)
                     return p.getPortfolioFolder();
                  break;
               }
            }
            break;
         case 23: // approval person
            switch(id)
            {
               case 7:
                  return ((ApprovalPerson)getCurrent(23)).getOrganization();
            }
            break;
         case 24: // calendar inputs
            switch(id)
            {
               case 7:
                  return ((CalendarInputs)getCurrent(24)).getOrganization(sandbox);
            }
            break;
         case 25: // assignment summary person
            switch(id)
            {
               case 1:
                  return ((AsgnSummaryPerson)getCurrent(25)).getProject();
               case 2:
                  return ((AsgnSummaryPerson)getCurrent(25)).getTask();
               case 5:
                  return ((AsgnSummaryPerson)getCurrent(25)).getAssignment();
               case 6:
                  return ((AsgnSummaryPerson)getCurrent(25)).getResource();
               case 7:
                  return ((AsgnSummaryPerson)getCurrent(25)).getOrganization();
            }
            break;
         case 26: // batch assignment summary person
            switch(id)
            {
               case 1:
                  return ((BatchAsgnSumPerson)getCurrent(26)).getProject();
               case 2:
                  return ((BatchAsgnSumPerson)getCurrent(26)).findTask();
               case 5:
                  return ((BatchAsgnSumPerson)getCurrent(26)).findAssignment();
               case 6:
                  return ((BatchAsgnSumPerson)getCurrent(26)).getResource();
               case 7:
                  return ((BatchAsgnSumPerson)getCurrent(26)).getOrganization();
            }
            break;
         case 27: // batch issue summary person
            switch(id)
            {
               case 1:
                  return ((BatchIssueSumPerson)getCurrent(27)).getProject();
               case 2:
                  return ((BatchIssueSumPerson)getCurrent(27)).getTask();
               case 5:
                  return ((BatchIssueSumPerson)getCurrent(27)).getAssignment();
               case 6:
                  return ((BatchIssueSumPerson)getCurrent(27)).getResource();
               case 7:
                  return ((BatchIssueSumPerson)getCurrent(27)).getOrganization();
            }
            break;
         case 28: // portfolio ranking data
            switch(id)
            {
               case 1:
                  return ((SandboxRankingData.RankingDataObject)getCurrent(28)).getProject();
               case 10:
                  return ((SandboxRankingData.RankingDataObject)getCurrent(28)).getUser();
               case 19:
                  return ((SandboxRankingData.RankingDataObject)getCurrent(28)).getPortfolioFolder();
            }
            break;
         case 29:
            // Forum posts go to the static resolver, which resolves through the post's parent.
            return resolveFieldDataProvider(getSandbox(), provider, id);
      }

      return null;
   }

   /**
    * Get the filtered iterator for the given dynamic field ID.
    * 
    * @param objectPart
    *           the dynamic field ID to build the iterator for
    * @param provider
    *           the field data provider used as the current context while
    *           the iterator is built
    * @return an iterator filtered by the criteria of objectPart
    */
   public ExtIterator getFilteredIterator(int objectPart, FieldDataProvider provider)
   {
      int objectId = provider.getFieldDataProviderId();
      
      // View records are refused: putContext would register them under a view id.
      Verify.check(objectId >= -1, "getFilteredIterator should not be called with View FDPs.");
      
      // Get the saved current which will be restored later 
      FieldDataProvider saved = getCurrent(objectId);

      // Set the provider as the current
      putContext(objectId, (Object) provider);
      
      // The objects are built while provider is current; the saved object, possibly null, is put
      // back afterwards.
      ExtIterator i0 = iteratorFor(objectPart, (FieldIteratorFilterProvider)null);

      // Restore the current
      putContext(objectId, (Object) saved);
      
      // Selection criteria of objectPart apply after the context is restored.
      return applyCriteria(i0, getCriteria(objectPart));
   }
   
   /**
    * Simple fetch of iterator for the ContextId.
    * @return an iterator for the ContextId or the current project.
    */
   public ExtIterator getIterator() {
      return getProviderIterator((FieldIteratorFilterProvider) null);
   }
   
   /**
    * Simple fetch of iterator for the Filter and ContextId.
    * @param otpOrNull a filter or Block provider to check.
    * @return an iterator for the ContextId or the current project.
    */
   public ExtIterator getProviderIterator(FieldIteratorFilterProvider otpOrNull)
   {
      // A preset iterator wins over everything, a current project included.
      if ( cachedIterator != null )
      {
         cachedIterator.reset();
         return cachedIterator;
      }
      
      ExtIterator i0 = null;
      // A current project is the only project.
      if (hasProject())
         i0 = singletonIterator(currentProject());
      else
      {
         if (contextId == 128L)
         {
            // Default scope 128: the project list of the sandbox's iteratorProvider when set, else
            // this provider's own list. Scopes with any of the bits 0x8006 use the sandbox's
            // context projects, others the root's view iterator for id 1.
            i0 = (sandbox.iteratorProvider != null ? sandbox.iteratorProvider : this).projectIterator();
         }
         else if ((contextId & 0x8006L) != 0L)
            i0 = sandbox.getContextProjects(contextId);
         else
            i0 = sandbox.getRootProvider().getViewIterator(contextId, 1);
         // if the data provider is a folder then restrict to the folder contents
         FieldDataProvider iftt = getCurrent(19);
         // A current portfolio folder restricts projects to it; its subfolders count only when the
         // filter is active.
         if (iftt instanceof PortfolioFolder)
         {
            i0 = new CriteriaExtIterator(i0, new PortfolioCriteria((PortfolioFolder) iftt, otpOrNull != null && otpOrNull.isActive(), null));
         }
      }
      // Every result is reset before return, the cached one too.
      i0.reset();
      return i0;
   }

   /**
    * Add the hashed items within the sandbox's range to a collection
    * 
    * @param s
    *           the collection to add to
    * @param i
    *           the iterator of hash providers, may be null
    */
   private void addHashedItems(Collection s, ExtIterator i)
   {
      if (i != null)
      {
         for (i.reset(); i.hasNext();)
         {
            ProjectHash.HashProvider hp = (ProjectHash.HashProvider) i.next();
            // Items between the sandbox range start and end; the false argument is passed through.
            ExtIterator hi = hp.getHash(sandbox).itemsBetween(sandbox.getRangeStart(), sandbox.getRangeEnd(), false);
            hi.reset();
            while (hi.hasNext())
               s.add(hi.next());
         }
      }
   }

   /**
    * Return an iterator over the assignments and cost assignments of
    * the given organization, or of the current organization's hashes
    * when the filter does not accept it.
    * @param o
    *           an organization object
    * @param dfipo
    *           a field criteria object to be filtered by
    * @return an iterator that contains the collected assignments
    */
   private ExtIterator getOrgAssignmentIterator(Organization o, FieldIteratorFilterProvider dfipo)
   {
      try
      {
         ExtIterator ai;
         ExtIterator ci;
         // If the filter accepts o, the hashes of o and everything below it; otherwise the direct
         // hashes of the current organization.
         if (dfipo.acceptsObject(o))
         {
            ai = sandbox.allAssignmentHashes(o);
            ci = sandbox.allCostHashes(o);
         }
         else
         {
            ai = sandbox.assignmentHashes(currentOrganization());
            ci = sandbox.costHashes(currentOrganization());
         }

         // Assignments are loaded before the hashes are read; an interrupted load gives an empty
         // iterator.
         ProjectHash.loadAssignmentsFor(sandbox, ai, false);
         ProjectHash.loadAssignmentsFor(sandbox, ci, false);
         // A set removes duplicates between labor and cost items.
         HashSet<Object> s = new HashSet<Object>();

         // add all the assignments to the set
         addAllHashedItems(s, ai);
         // and add all the cost assignments to the set
         addAllHashedItems(s, ci);

         return new CollectionExtIterator(s);
      }
      catch (LoadInterruptedException e)
      {
         return new LinkedNodeList.EmptyListItr<Object>();
      }
   }

   /**
    * Copy the hashed objects from the sandbox's range start onwards into a collection
    * 
    * @param s
    *           the collection to add elements to
    * @param i
    *           the iterator of hash providers
    */
   private void addAllHashedItems(Collection s, ExtIterator i)
   {
      for (i.reset(); i.hasNext();)
      {
         ProjectHash.HashProvider hp = (ProjectHash.HashProvider) i.next();
         // From the range start on, with no end bound, unlike addHashedItems.
         Iterator hi = hp.getHash(sandbox).itemsFrom(sandbox.getRangeStart());
         while (hi.hasNext())
            s.add(hi.next());
      }
   }
   
   /**
    * Tasks for the current context: the task itself; the task of the current issue, forum file,
    * assignment, timesheet, non-labor assignment or task step. Otherwise, tasks of projects
    * selected through a query filter, a current resource, cost, job class, skill or organization,
    * the current project, or the scope's projects.
    */
   private ExtIterator getDefaultIterator(FieldIteratorFilterProvider otp)
   {
      if (hasTask())
      {
         return singletonIterator(currentTask());
      }
      else if (currentIssue() != null)
      {
         // An issue or forum file without a task gives nothing.
         if (currentIssue().getTask(sandbox) != null)
            return singletonIterator(currentIssue().getTask(sandbox));
         else
            return new LinkedNodeList.EmptyListItr<Object>();
      }
      else if (currentForum() != null)
      {
         if (currentForum().getTask(sandbox) != null)
            return singletonIterator(currentForum().getTask(sandbox));
         else
            return new LinkedNodeList.EmptyListItr<Object>();
      }
      else if (hasAssignment())
      {
         // An assignment without a task link looks it up with findTask; none found gives nothing.
         LaborAssignment asgn = currentAssignment();
         Task t = asgn.getTask();
         if( t == null )
         {
           t = asgn.findTask(); 
         }
         if( t != null )
            return new TaskIterator(t, null);
         return new LinkedNodeList.EmptyListItr<Object>();   
      }
      else if (currentTimesheet() != null)
      {
         Task t = currentTimesheet().getTask();
         return new TaskIterator(t, null);
      }
      else if (hasCurrent(12))
      {
         NonLaborAssignment nla = currentNonLabor();
         Task t = nla.getTask();
         if( t == null )
         {
            t = nla.findTask(); 
         }
         if( t != null )
            return new TaskIterator(t, null);
         return new LinkedNodeList.EmptyListItr<Object>();   
      }
      else if (currentTaskStep() != null)
      {
         return new TaskIterator(currentTaskStep().getTask(), null);
      }
      else
      {
         // a task filter field carrying the 0x40000 flag is resolved through a query
         if( otp != null )
         {
            // A task filter field flagged 0x40000 becomes a WHERE clause for the sandbox's task
            // query over the scope's projects.
            FilterField ff = otp.getFilterField();
            if( ff != null && ff.getProviderId() == 2 && 
                  (ff.getFlags() & 0x40000)!=0 )
            {
               String where = ff.toSqlClause(sandbox, 2, (Slot) null);
               return sandbox.getTaskQuery().select(getProviderIterator(otp), where);
            }
         }

         // loadProjectTasks takes the scope's projects and the current category object.
         if (currentResource() != null)
            return ProjectHash.loadProjectTasks(sandbox, getProviderIterator(otp), currentResource());
         else if (currentCost() != null)
            return ProjectHash.loadProjectTasks(sandbox, getProviderIterator(otp), currentCost());
         else if (currentJobClass() != null)
            return ProjectHash.loadProjectTasks(sandbox, getProviderIterator(otp), currentJobClass());
         else if (currentSkill() != null)
            return ProjectHash.loadProjectTasks(sandbox, getProviderIterator(otp), currentSkill());
         else if (currentOrganization() != null)
            return getOrgAssignmentIterator(currentOrganization(), otp);
         else if (hasProject())   
            return createTaskIterator(sandbox, singletonIterator(currentProject()), null);
         else
            return createTaskIterator(sandbox, getProviderIterator(otp), null);
      }
   }
   
   /**
    * Create a TaskIterator for tasks within the Projects in this iterator,
    * first handing each project that needs loading to the sandbox.
    * 
    * @param originator the sandbox holding the projects
    * @param i0 the iterator of Projects.
    * @param criteria an optional iterator criteria.
    * @return an iterator of tasks within the given projects.
    */
   static public ExtIterator createTaskIterator(Sandbox originator, ExtIterator i0, Criteria criteria )
   {
      // Loads every project that needs it before its tasks are iterated; the same iterator is then
      // handed to TaskIterator.
      i0.reset();
      for (; i0.hasNext();)
      {
         Project p = (Project) i0.next();
         if (p.needsLoading())
               originator.loadProject(p);
      }

      return new TaskIterator(i0, criteria);
   }
   
   /**
    * Tasks for a block with task level filtering, using loopSet much as the hierarchical
    * getBlockIterator does.
    */
   private ExtIterator getBlockIterator(FieldIteratorFilterProvider otp)
   {
      if (otp != null && otp.acceptsLevel(2))
      {
         if (otp.hasFilterValues() && otp instanceof Block)
         {
            Block theBlock = (Block) otp;
            // Hierarchy level 0: all projects are preloaded first by running the project iterator
            // through PreLoadCriteria(-1).
            if (theBlock.hierarchyLevel == 0)
            {
               // we are pre-loading the projects...
               {
                  // force loading of projects
                  ExtIterator ci2 = iteratorFor(1, (FieldIteratorFilterProvider) null);
                  ci2 = new CriteriaExtIterator(ci2, new PreLoadCriteria(-1L));
                  // let's run the iterator to load all the projects...
                  ci2.reset();
                  while (ci2.hasNext())
                     ci2.next();
               }

               // The block criteria go into the TaskIterator when setCriteriaOnce takes them, else
               // wrap it.
               ExtIterator oi = getDefaultIterator(otp);
               // do ALL the CPU work in this iterator...
               Criteria test = buildCriteria(otp);
               if ( !(oi instanceof TaskIterator) ||
                  !((TaskIterator)oi).setCriteriaOnce(test))
                  oi = new CriteriaExtIterator(oi, test);
               
               // loopSet holds the matches plus all their ancestors, in ProjectHash.taskComparator
               // order; the result is that set under the level criteria.
               theBlock.loopSet = new TreeSet<>( ProjectHash.taskComparator );
               
               for (oi.reset(); oi.hasNext(); )
               {
                  Object inItem = oi.next();
                  theBlock.loopSet.add(inItem);
                  // add parents if available
                  if (inItem instanceof OutlineNode)
                  {
                     OutlineNode onn = ((OutlineNode) inItem).getParent2();
                     while (onn != null)
                     {
                        theBlock.loopSet.add(onn);
                        onn = onn.getParent2();
                     }
                  }
               }

               oi = new CriteriaExtIterator( new CollectionExtIterator(theBlock.loopSet), levelCriteria(otp));
               return oi;
            }
            else
            {
               // Deeper levels: the current task's children, loaded first, pass when in loopSet or
               // when they meet the block criteria and TaskCurrentsCriteria; the task level
               // criteria is a prerequisite. No current task falls to the code below.
               Task psTask = currentTask();
               if (psTask != null)
               {
                  psTask.loadChildren();

                  ExtIterator i1 = psTask.childIterator();
                  if (i1 == null)
                  {
                     return null;
                  }
                  
                  Criteria childCrit = buildCriteria(otp);
                  LogicalCriteria test = new LogicalCriteria();
                  Criteria taskComparison;
                  if (childCrit != null)
                  {
                     taskComparison = new CompoundCriteria( childCrit, new TaskCurrentsCriteria());
                  } else
                  {
                     taskComparison = new TaskCurrentsCriteria();
                  }

                  test.addAlternative(new SetCriteria(((Block)otp).loopSet));
                  test.addAlternative(taskComparison);

                  test.setPrerequisite( getLevelCriteria(otp, 2) );
                  return new CriteriaExtIterator(i1, test);
               } 
            }
            
         }
         // Without filter values: the current task's children level-filtered, or, with no
         // resource, organization, job class or skill current, the tasks of the scope's projects
         // under the level criteria.
         if (hasTask())
         {
            currentTask().loadChildren();
            ExtIterator i = currentTask().childIterator();
            if (i == null)
            {
               return null;
            }
            return applyFilter(i, otp, 2);
         }
         else if (currentResource() == null && currentOrganization() == null && currentJobClass() == null && currentSkill() == null)
         {
            return createTaskIterator(sandbox, getProviderIterator(otp), levelCriteria(otp));
         }
      }
      // Any other case: the default tasks, level-filtered.
      return applyFilter(getDefaultIterator(otp), otp, 2);
   }
    private LinkedNodeList<Project> _projects = new LinkedNodeList<>();

    /*
     *  Returns a copy of the context grabber
     *
     */
    public Object copyGrabber() {
        // An independent CHWithPrev with the same entries; the providers themselves are shared.
        return grabberWithPrev.clone();
    }

    /*---------------------------------------inner class MatchesFDPIDCriteria-----------------------------------*/
    class MatchesFDPIDCriteria implements Criteria {
        /**
         * Accepts providers of exactly this id; getIterator(int) uses it on mixed sets 7, 8 and 9.
         * clone returns this.
         */
        public int fdpId;
        public MatchesFDPIDCriteria(int fdpId){
            this.fdpId = fdpId;
        }
        @Override
        public boolean accepts(Object obj) {
            if (obj instanceof FieldDataProvider){
                return ((FieldDataProvider) obj).getFieldDataProviderId() == fdpId;
            }
            return false;
        }
        @Override
        public Object clone(){
            return this;
        }
    }
    /*---------------------------------------inner class NestedSummaryGroupIteratorProvider-----------------------------------*/
    /**
     * Builds the iterator for a given object with that object set as the current context
     */
    class NestedSummaryGroupIteratorProvider implements ExtIteratorProvider {

        public int fdpId;
        public FieldIteratorFilterProvider filterProvider;

        public NestedSummaryGroupIteratorProvider(int fdpId, FieldIteratorFilterProvider filterProvider) {
            this.fdpId = fdpId;
            this.filterProvider = filterProvider;
        }

    @Override
    public ExtIterator getIterator(Object group) {
      FieldDataProvider fdp = (group instanceof Field.RangeLimitedFDP ? ((Field.RangeLimitedFDP) group)
          .getProvider()
          : (FieldDataProvider) group);
      // The previous current is put back in finally, even when building fails.
      FieldDataProvider oldProvider = getCurrent(fdp.getFieldDataProviderId());
      putContext(fdp.getFieldDataProviderId(), fdp);
      try {
        return buildIterator(fdp, fdpId, filterProvider);
      } finally {
        putContext(fdp.getFieldDataProviderId(), oldProvider);
      }
    }
    }

    /*---------------------------------------inner class childrenCriteria-----------------------------------*/
    static class childrenCriteria implements Criteria {
        /**
         * True keeps outline nodes with children, false keeps leaves; range-limited wrappers are
         * unwrapped and other objects rejected.
         */
        public boolean children;

        public childrenCriteria(boolean children) {
            this.children = children;
        }
        @Override
        public boolean equals(Object obj) {
            return (obj instanceof childrenCriteria) && ((childrenCriteria) obj).children == children;
        }

        @Override
        public boolean accepts(Object obj) {
            if (obj instanceof Field.RangeLimitedFDP)
                obj = ((Field.RangeLimitedFDP) obj).getProvider();
            if (obj instanceof OutlineNode)
                return ((OutlineNode) obj).hasChildren() == children;
            return false;
        }
        @Override
        public Object clone() {
            return new childrenCriteria(children);
        }
    }

    /*-------------------------------------- selecting place to get base iterator --------------------------------*/
    /**
     * Select the encompassing object for the searched objects.
     *
     * @param filterProvider
     * @return the Iterator.
     */
    private ExtIterator selectIterator(FieldIteratorFilterProvider filterProvider) {

        // Project or task: the internal ids, as Long, of the costs on the default tasks'
        // assignments within the current organization. Each assignment is cast to
        // NonLaborAssignment.
        if (hasTask() || hasProject()) {
            // collect the costs of the non-labor assignments of the tasks
            HashSet costs = new HashSet();
            ExtIterator iter = getDefaultIterator(filterProvider);
            for (iter.reset(); iter.hasNext();) {
                Task task = (Task) iter.next();
                ExtIterator as = task.getAssignments();
                for (as.reset(); as.hasNext(); as.next()) {
                    Cost cost = ((NonLaborAssignment) as.peek()).getCost();
                    if (cost.isWithinOrg(currentOrganization()))
                        costs.add(Long.valueOf(cost.getInternalId()));
                }
            }
            return new CollectionExtIterator(costs);
        }
        // Else the current organization's primary iterator when the filter accepts it, the
        // secondary one otherwise; else the sandbox's projects.
        if (currentOrganization() != null) {
            if (filterProvider.acceptsObject(currentOrganization()))
                return currentOrganization().getPrimaryIterator();
            return currentOrganization().getSecondaryIterator();
        }
        return sandbox.getProjects();
    }

    /**
     * Recursive visit. Collects the nodes at the given level underneath the node.
     *
     * @param accepted
     * @param level
     * @param node
     */
    private void collectNodesAtLevel(LinkedNodeList accepted, int level, OutlineNode node) {
        // Adds nodes whose outline level equals the target and descends only through shallower
        // nodes. Example: asked for level 2 from a level 0 root, it visits the level 1 children,
        // collects their level 2 children and goes no deeper.
        int myLevel = node.getOutlineLevel();
        if (myLevel == level) {
            accepted.add(node);
        } else if (myLevel < level) {

            for (ExtIterator iter = node.getChildren(); iter != null && iter.hasNext();) {
                collectNodesAtLevel(accepted, level,  (OutlineNode) iter.next());
            }
        }
    }

    /**
     * Fresh list per call, in visiting order.
     */
    private ExtIterator nodesAtLevel(int level, OutlineNode node) {
        LinkedNodeList accepted = new LinkedNodeList();
        collectNodesAtLevel(accepted, level, node);
        return accepted.extIterator();
    }

    /**
     * Among the selections of the given id, read through getIterator(int), the node with the
     * smallest outline level. Ties go to whichever of the two comes first among currentNode's
     * parent's children; with no selections, root is returned.
     */
    private OutlineNode findTopNode(OutlineNode root, int level) {
        OutlineNode min = root;
        int minLevel = Integer.MAX_VALUE;
        ExtIterator iterChildren = getIterator(level);
        for (iterChildren.reset(); iterChildren.hasNext();) {
            OutlineNode currentNode =  (OutlineNode) iterChildren.next();
            if (currentNode.getOutlineLevel() < minLevel) {
                minLevel = currentNode.getOutlineLevel();
                min = currentNode;
            } else if (currentNode.getOutlineLevel() == minLevel) {
                // among siblings on the same level, the first one wins
                Iterator parentIterChildren = currentNode.getParent2().getChildren();
                while (parentIterChildren.hasNext()) {
                    OutlineNode next = (OutlineNode) parentIterChildren.next();
                    if (next == min) {
                        break;
                    }

                    if (next == currentNode) {
                        min = currentNode;
                        break;
                    }
                }
            }
        }
        return min;
    }

    /*--------------------------------- level criteria ---------------------------------------*/
    /**
     * Returns an appropriate criteria for the given level filter provider
     * @param provider gives level filtering data; may be null
     * @return either a hierarchical criteria on the level, or a children criteria depending upon which filter is used.
     */
    public Criteria levelCriteria(FieldIteratorFilterProvider provider) {
        if (provider != null) {
            // Types 0 and 1 test level 0, 1 also requiring children; 2 keeps leaves; 3 exactly
            // getLevel. A type outside 0 to 3 gives null.
            switch (provider.getFilterType()) {
                case 0:
                    return new specificLevelCriteria(0, 0);

                case 1:
                    return new CompoundCriteria(new specificLevelCriteria(0, 0), new childrenCriteria(true));

                case 2:
                    return new childrenCriteria(false);

                case 3:
                    return new specificLevelCriteria(provider.getLevel(), provider.getLevel());
            }
        }
        Verify.check(provider != null, "Should always have a filter when this method is called");
        return null;
    }

    /**
     * Unwrapped iterator when there is no filter or no level criteria for the type.
     */
    public static ExtIterator applyFilter(ExtIterator iterator, FieldIteratorFilterProvider provider, int type) {
        if (provider != null) {
            Criteria levelCriteria = getLevelCriteria(provider, type);
            if (levelCriteria != null) {
                return new CriteriaExtIterator(iterator, levelCriteria);
            }
        }
        return iterator;
    }
    public static Criteria getLevelCriteria(FieldIteratorFilterProvider levelProvider, int type) {
        // Only when the filter accepts the type: 0 none, 1 parents, 2 leaves, 3 getLevel to
        // getDepth. Otherwise null, which leaves iterators unwrapped.
        if (levelProvider != null && levelProvider.acceptsType(type)) {
            switch (levelProvider.getFilterType()) {
                case 0:
                    return null;

                case 1:
                    return new childrenCriteria(true);

                case 2:
                    return new childrenCriteria(false);

                case 3:
                    return new specificLevelCriteria(levelProvider);
            }
        }
        return null;
    }
    /*---------------------------------------contexts------------------------------------------*/
    private HashSet setForId(int index) {
        // Creates the array of 34 and the id's set on first use; index must lie in 0 to 33.
        if (hashSets == null)
            hashSets = new HashSet[34];
        if (hashSets[index] == null)
            hashSets[index] = new HashSet();
        return hashSets[index];
    }
    /**
     * Files the provider under its own id.
     */
    public void addProvider(FieldDataProvider fdp) {
        putProvider(fdp.getFieldDataProviderId(), fdp);
    }

    public void putProvider(int fdpId, FieldDataProvider entry) {
        setForId(fdpId).add(entry);
    }

    /**
     * Null outside 1 to 33, with no array, no set, or an empty set. Callers read null as no
     * selection and use the live set otherwise.
     */
    public HashSet getProviders(int fdpId) {
        return fdpId > 0 && fdpId < 34 && hashSets != null && hashSets[fdpId] != null
                && !hashSets[fdpId].isEmpty() ? hashSets[fdpId] : null;
    }
    public boolean hasProviders(int id) {
        return hashSets != null && hashSets[id] != null && !hashSets[id].isEmpty();
    }

    // Gets the tasks, opening the work packages as needed
    public LinkedNodeList getTasks() {
        // Work packages are opened into tasks; entries that are neither tasks nor open into one
        // are skipped.
        LinkedNodeList tasks = new LinkedNodeList();
        for (Object object : taskIds) {
            Object value = object;
            if (object instanceof BasicWorkPackage)
                value = ((BasicWorkPackage) object).openTask(getSandbox());
            if (value instanceof Task)
                tasks.add(value);
        }
        return tasks;
    }

    /*---------------------------------filters----------------------------------------------*/
    /**
     * Return true if the filter provider has filters identified.
     *
     * @param filterProvider
     * @return true if the filter has filters.
     */
    private boolean hasFilters(FieldIteratorFilterProvider filterProvider) {
        // A filter counts when it has a filter field, an expression field, or a selection for its
        // mode.
        return filterProvider != null && (filterProvider.getFilterField() != null || filterProvider.getExpressionField() != null || (getProviders(filterProvider.getMode())) != null);
    }

    /*---------------------------------- slot----------------------------------------*/

    /**
     * Does this provider have a slot
     *
     * @return true if this has a slot
     */
    public boolean hasSlot() {
        return slot != null;
    }

    /**
     * The explicit slot, else the span from the earliest project start to the latest project
     * finish of the scope; no projects gives a zero-length slot at the sandbox's now. Example:
     * projects spanning 10..50 and 30..80 give 10..80.
     */
    public Slot getSlot() {
        if (slot != null)
            return slot;

        ExtIterator iter = getIterator();
        if (iter.hasNext()) {
            // find the date range for all the projects
            long start = Long.MAX_VALUE;
            long finish = Long.MIN_VALUE;
            while (iter.hasNext()) {
                Project proj = (Project) iter.next();
                if (proj.getStartTimeValue() < start)
                    start = proj.getStartTimeValue();
                if (proj.getFinishTimeValue() > finish)
                    finish = proj.getFinishTimeValue();
            }
            return new Slot(start, finish);
        }
        long time = sandbox.getNow();
        return new Slot(time, time);
    }

    /*---------------------------------------schedule--------------------------------------*/
    /**
     * Get the schedule set on this provider
     *
     * @return the schedule or null if not set.
     */
    public WorkSchedule getSchedule() {
        // Returns altSchedule, the committed one, not the value captured by beginLoad.
        return altSchedule;
    }

    public void setSchedule(WorkSchedule sched) {
        altSchedule = sched;
    }

    public WorkSchedule computeSchedule() {
        // if all projects share the same schedule, return it
        WorkSchedule first = null;
        // The work schedule all scope projects share by range; any difference, or no projects,
        // gives a new default schedule named from the bundle.
        for (ExtIterator iter = getIterator(); iter.hasNext();) {
            Project project = (Project) iter.next();
            if (first == null)
                first = project.getWorkScheduleField();
            else if (!first.hasSameRanges(project.getWorkScheduleField())) {
                first = null;
                break;
            }
        }
        if (first == null) {
            first = WorkSchedule.createDefault();
            first.setName(bundle.getString("AllPeriodCalendarName"));
        }
        return first;
    }

    /*---------------------------------criteria building-----------------------------------------------*/

    public ExtIterator filterIterator(ExtIterator iterator, FieldIteratorFilterProvider filterProvider) {
        // Criteria from the filter provider applied with applyCriteria.
        Criteria criteria = buildCriteria(filterProvider);
        return applyCriteria(iterator, criteria);
    }

    public ExtIterator applyCriteria(ExtIterator iterator, Criteria criteria) {
        // A task iterator may take the criteria itself
        if (criteria != null) {
            // A TaskIterator may take the criteria itself once; otherwise, or when it refuses, a
            // CriteriaExtIterator wraps it. Null criteria leave the iterator as is.
            if (iterator instanceof TaskIterator && ((TaskIterator) iterator).setCriteriaOnce(criteria))
                return iterator;
            iterator = new CriteriaExtIterator(iterator, criteria);
        }
        return iterator;
    }

    /**
     * Add criteria from the filter provider
     *
     * @param filterProvider
     *            the provider
     * @return a Criteria or null if no criteria are needed.
     */
    public Criteria buildCriteria(FieldIteratorFilterProvider filterProvider) {
        // The mode picks the selection set; the filter provider must not be null.
        int mode = filterProvider.getMode();
        boolean nested = false;
        boolean masking = false;
        // A block counts as nested when it or any parent block has a loopType above 1000, and as
        // masking when it uses a hierarchy over a HierarchyMaskingField.
        if (filterProvider instanceof Block) {
            Block block = (Block) filterProvider;
            if (block.usesHierarchy() && block.getSourceField() instanceof HierarchyMaskingField)
                masking = true;
            while (block != null) {
                if (block.loopType > 1000) {
                    nested = true;
                    break;
                }
                block = (Block) block.getParent2();
            }
        }
        // If nested, the locally collected providers are not applied
        Criteria criteria = nested ? null : buildCriteriaForId(mode, filterProvider);
        // Filter fields, an expression field, a selection for the mode, or masking wrap the
        // criteria in FilterFormulaCriteria; nested blocks pass no selection set.
        if (masking || hasFilters(filterProvider))
            criteria = new FilterFormulaCriteria(sandbox, filterProvider, nested ? null : getProviders(mode), criteria);
        return criteria;
    }
    public Criteria getCriteria(int id) {
        // Criteria for an id without a filter: the flag-table criteria plus the id's selection set
        // as allowed providers.
        Criteria criteria = buildCriteriaForId(id, null);
        HashSet providers = getProviders(id);
        if (providers != null) // the providers contribute further criteria
            criteria = new FilterFormulaCriteria(sandbox, providers, criteria);
        return criteria;
    }

    public boolean matchesFilterMode(int val) {
        // The filter mode in depth is a bit set tested with Sandbox.hasBit.
        int tmp = getFilterMode();
        return Sandbox.hasBit(tmp, val);
    }

    public void setFilterField(FilterField field) {
        // Fields with option twenty are refused with a message and the old field stays; null
        // clears it.
        if (field != null) {
            if (!field.isOptionTwenty())
                filterField = field;
            else
                MessageDialog.showMessage(bundle.getString("Ref_field"), 2);
        } else
            filterField = field;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public void setIterator(ExtIterator aa) {
        // The next getProviderIterator calls return this iterator, reset, until setDirty(true).
        cachedIterator = aa;
    }

    private boolean dirty;
    /**
     * Nesting depth of open beginUpdate brackets.
     */
    private int updateDepth;

    /** Marks the provider's iteration stale: a preset iterator is dropped so the next one is built anew. */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (dirty) {
            cachedIterator = null;
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /** Opens a bracket of changes to the data the provider iterates; brackets nest. */
    public void beginUpdate() {
        updateDepth++;
    }

    /** Closes a bracket opened by beginUpdate; closing the outermost one makes the provider dirty. */
    public void endUpdate() {
        if (updateDepth > 0 && --updateDepth == 0) {
            setDirty(true);
        }
    }

    public boolean setFilterMode(int mode) {
        // Stores the mode in depth and always reports success.
        depth = mode;
        return true;
    }

    public int getFilterMode() {
        return depth;
    }

    private Criteria buildCriteriaForId(int id, FieldIteratorFilterProvider filterProvider) {
        // Chains criteria by the flag tables of FieldListProvider for ids 1 to 33. In order: work
        // package keys unless hidden level 0, organization selections unless hidden level 6, job
        // class and skill selections for group ids, then ResourceCriteria for resource ids unless
        // the filter mode is 3 with nothing to check. Each new criteria wraps the previous one.
        Criteria criteria = null;
        if (id > 0 && id < 34) {
            if (FieldListProvider.workPackageFlags[id] && (!(filterProvider instanceof Block) || (((Block) filterProvider).hiddenLevels == null || !((Block) filterProvider).hiddenLevels
                    .get(0)))) {
                if (!(taskKeys.isEmpty() && projectKeys.isEmpty()))
                    criteria = new WPfilterFormulaCriteria(taskKeys, projectKeys, criteria);
            }
            if (FieldListProvider.organizationFlags[id]  && (!(filterProvider instanceof Block) || (((Block) filterProvider).hiddenLevels == null || !((Block) filterProvider).hiddenLevels.get(6))) && getProviders(7) != null)
                criteria = new OrganizationalCriteria(sandbox, getProviders(7), criteria);
            if (FieldListProvider.groupFlags[id]) {
                if (getProviders(8) != null)
                    criteria = new JCCriteria(sandbox, getProviders(8), criteria);

                if (getProviders(9) != null)
                    criteria = new SkillCriteria(sandbox, getProviders(9), criteria);
            }
            // add a generic resource criteria
            if (FieldListProvider.resourceFlags[id] && (getFilterMode() != 3 || getProviders(6) != null
                    || getProviders(11) != null || getFilterField() != null))
                criteria = new ResourceCriteria(criteria);
        }
        return criteria;
    }

    /**
     * Get a provider for the nested group by iterator
     *
     * @return a provider for the nested group by iterator
     */
    public ExtIteratorProvider nestedGroupProvider(BasicBlock groupField) {
        // A NestedGroupIteratorProvider captures this provider's state when created.
        return new NestedGroupIteratorProvider(groupField);
    }

    public ExtIteratorProvider summaryGroupProvider(int fdpId, FieldIteratorFilterProvider filterProvider) {
        // Provider that makes each group item current and builds the id's iterator below it.
        return new NestedSummaryGroupIteratorProvider(fdpId, filterProvider);
    }

    /**
     * Select the currents criteria for the given fdp
     *
     * @param fdpId
     * @param filterProvider
     * @return the criteria
     */
    public Criteria getCurrentsCriteria(int fdpId, FieldIteratorFilterProvider filterProvider) {
        // Only ids 7, 8 and 9 have currents criteria; any other id fails a Verify check and gives
        // null.
        switch (fdpId) {
        case 7:
            return new OrgCurrentsCriteria();
        case 8:
            return new JobClassCurrentsCriteria(filterProvider);
        case 9:
            return new SkillCurrentsCriteria(filterProvider);
        default:
            Verify.check(false, "Called getCurrentsCriteria with an FDP that doesn't have processing defined.");
            return null;
        }
    }

    // Return an iterator over the default iteration type for the block
    public ExtIterator getIterator(int defaultIterationType) {
        // Id 1: the chosen projects, preloaded at asOfTime. Ids 6, 10 and 11: collectIterator.
        // Others: the id's selections, where 7, 8 and 9 keep only items of that kind.
        ExtIterator iterator = null;
        switch (defaultIterationType) {
        case 1:
            iterator = projectIterator();
            iterator = new CriteriaExtIterator(iterator, new PreLoadCriteria(asOfTime));
            break;
        case 6:
        case 10:
        case 11:
            iterator = collectIterator(defaultIterationType);
            break;
        default:
            Collection providers = getProviders(defaultIterationType);
            if (providers != null && !providers.isEmpty()) {
                iterator = new CollectionExtIterator(providers);
                if (defaultIterationType == 7
                        || defaultIterationType == 9
                        || defaultIterationType == 8)
                    iterator = new CriteriaExtIterator(iterator, new MatchesFDPIDCriteria(defaultIterationType));
            } else
                iterator = new LinkedNodeList.EmptyListItr();
            break;
        }
        return iterator;
    }

    public boolean collectMatches(int id, int limitTo, Set collector, boolean matchesSomething) {
        // Gathers items of kind limitTo from the id's selections into collector, or, when
        // matchesSomething is already true, into a fresh set used to prune collector to the common
        // items. Users and resources are converted into each other by internal id. Returns whether
        // anything has matched so far; with no selections for the id, matchesSomething unchanged.
        Collection providers = getProviders(id);
        if (providers != null && !providers.isEmpty()) {
            Set set = collector;
            if (matchesSomething)
                set = new HashSet();
            boolean foundNothing = true;
            for (Object object : providers) {
                if (object instanceof FieldDataProvider) {
                    FieldDataProvider fdp = (FieldDataProvider) object;
                    if (fdp.getFieldDataProviderId() == limitTo) {
                        set.add(object);
                        foundNothing = false;
                    } else if (limitTo == 10) {
                        if (fdp.getFieldDataProviderId() == 6) {
                            foundNothing = false;
                            // A resource selected while users are wanted is replaced by the user
                            // with its internal id.
                            BasicUser user = sandbox.getUserManager().findUser(fdp.getInternalId());
                            if (user != null)
                                set.add(user);
                        }
                    } else if (limitTo == 6) {
                        // From the user set every provider is looked up as a resource by its
                        // internal id.
                        if (id == 10) {
                            // convert to resource
                            LaborResource resource = sandbox.getResourceManager().findById(fdp.getInternalId());
                            if (resource != null)
                                set.add(resource);
                            foundNothing = false;
                        } else {
                            if (fdp.getFieldDataProviderId() == 10)
                                foundNothing = false;
                        }
                    }
                }
            }
            // Only a set that found something prunes, so a selection with no items of the kind
            // does not empty the result.
            if (matchesSomething && !foundNothing) {
                // prune the collector
                for (Iterator iter = collector.iterator(); iter.hasNext();) {
                    if (!set.contains(iter.next()))
                        iter.remove();
                }
            }
            return matchesSomething || !foundNothing || !collector.isEmpty();
        }

        return matchesSomething;
    }
    /**
     * Collects the objects of the given type matched by the providers, narrowing the result with each
     * further provider type that has matches.
     * @param filterMatchId
     * @return an iterator over the collected objects
     */
    public ExtIterator collectIterator(int filterMatchId) {
        // Collects the objects of the given kind from its own selections, then narrows by
        // organizations, job classes, skills and the user or resource cross-set. Example:
        // resources {A, B} selected and an organization selection holding resource B and an
        // organization give {B}; the organization itself is ignored.
        TreeSet set = new TreeSet(Util.comparator);
        boolean haveStuff = collectMatches(filterMatchId, filterMatchId, set, false);
        boolean matched = collectMatches(7, filterMatchId, set, haveStuff);
        // Costs are narrowed by organizations only.
        if (filterMatchId != 11) {
            haveStuff = collectMatches(8, filterMatchId, set, matched);
            matched = collectMatches(9, filterMatchId, set, haveStuff);
            if (filterMatchId == 6)
                collectMatches(10, filterMatchId, set, matched);
            else if (filterMatchId == 10)
                collectMatches(6, filterMatchId, set, matched);
        }
        return new CollectionExtIterator(set);
    }

    public Resource resolveResource(Resource inline, long iteratorResourceId, ViewFieldDataProvider bagProvider, boolean lookFirst) {
        // An inline resource is returned as is.
        if (inline != null)
            return inline;
        Resource resource = inline;
        // Id Long.MAX_VALUE means the record names the resource in key 3: the resource manager is
        // tried unless lookFirst, then the archive. Any other id is looked up in the manager, then
        // the archive.
        if (iteratorResourceId == Long.MAX_VALUE) {
            String key = bagProvider.getKeyString(3);
            if (!lookFirst)
                resource = getSandbox().getResourceManager().getByName(key);
            if (resource == null)
                resource = getSandbox().getResourceArchive().getByName(key);
            else resource.getInternalID();
        } else {
            resource = getSandbox().getResourceManager().findById(iteratorResourceId);
            if (resource == null)
                resource = getSandbox().getResourceArchive().findById(iteratorResourceId);
        }
        return resource;
    }

	public static final boolean[] contextFlags = new boolean[34];

	public transient HashSet[] providerSets;

	public boolean invalid = false;

	public boolean caching = false;

	/**
	 * Tests a view record against the currents in the given holder and this provider's keys and
	 * selections. Record keys: 0 project, 2 task, 3 resource, 4 organization, 5 job class, 6
	 * portfolio folder, 7 issue, 8 forum file. Long.MIN_VALUE marks an absent key, Long.MAX_VALUE
	 * a key given as text through getKeyString, and version -1 matches any version; any mismatch
	 * returns false.
	 */
	public boolean matchesContext(ViewFieldDataProvider object, Object context) {
		ContextGrabber grabber = (ContextGrabber) context;

		long projectId = object.getKey(0);
		long taskId = object.getKey(2);
		int versionId = object.getVersion();

		// Check the project
		if (projectId != Long.MIN_VALUE) {
			BasicProjectInfoProvider currentProject = null;
			// The current project comes from slot 1, else from the task slot; holders that are
			// BasicProjectInfoProvider are used without resolving or opening.
			Object currentProjectObject = grabber.getContext(1);
			if (currentProjectObject instanceof BasicProjectInfoProvider)
				currentProject = (BasicProjectInfoProvider) currentProjectObject;
			else if (currentProjectObject != null)
				currentProject = (Project) (resolveContext(grabber, 1));
			if (currentProject == null) {
				// Try deducing the project from the task
				Object currentTaskObject = grabber.getContext(2);
				if (currentTaskObject instanceof BasicProjectInfoProvider)
					currentProject = (BasicProjectInfoProvider) currentTaskObject;
				else if (currentTaskObject != null) {
					Task currentTask = (Task) (resolveContext(grabber, 2));
					if (currentTask != null) {
						Project currentProject2 = currentTask.getProject();
						currentProject = currentProject2;
					}
				}
			}
			if (currentProject != null) {
				if (projectId == Long.MAX_VALUE)
				{
					if (!currentProject.getId().equals(object.getKeyString(0)))
						return false;
				} else {
					if (currentProject.getProjectID() != projectId)
						return false;
				}

				if (currentProject.getVersion() != versionId && versionId != -1)
					return false;
			} else if (contextId == 4L || contextId == 32768L || contextId == 2L) {
				// No current project in scopes 4, 32768 or 2: the record's project must sit in the
				// current portfolio folder.
				PortfolioFolder folder = (PortfolioFolder) (resolveContext(grabber, 19));
				if (folder == null)
					return false;
				Project project = null;
				if (projectId == Long.MAX_VALUE) {
					project = sandbox.findProject(object.getKeyString(0), versionId, contextId);
				} else {
					project = sandbox.findProject(projectId, versionId, contextId);
				}

				if (project == null || project.getPortfolioFolder() != folder) {
					return false;
				}
			}
			// Project keys apply when no task keys are set or the record has no task.
			if ((taskKeys == null || taskKeys.isEmpty() || (taskId == Long.MIN_VALUE)) && projectKeys != null
					&& !projectKeys.isEmpty()) {
				if (projectId == Long.MAX_VALUE) {
					Project value = object.getProject(sandbox);
					if (value != null)
						projectId = value.getInternalId();
				}
				// An SPKey with the record's version, where -1 matches any project version.
				if (!projectKeys.contains

				(new SPKey(projectId, versionId))) {
					return false;
				}
			}
		}
		// Check the task
		if (taskId != Long.MIN_VALUE) {
			Object currentTaskObject = null;
			if (taskId == Long.MAX_VALUE) {
				// A text task key is compared with the current task's getName15.
				currentTaskObject = (Task) getCurrent(2);
				if (currentTaskObject != null && !((Task) currentTaskObject).getName15().equals(object.getKeyString(2)))
					return false;
			} else if ((currentTaskObject = (TaskIDProvider) grabber.getContext(2)) != null && ((TaskIDProvider) currentTaskObject).getTaskId() != taskId)
				return false;

			if (currentTaskObject != null && (currentTaskObject instanceof Task ? ((Task) currentTaskObject).getVersion() : ((TaskIDProvider) currentTaskObject).getVersion()) != versionId && versionId != -1)
				return false;
			// With task keys, the record task's owner task must be keyed, or its project.
			if (taskKeys != null && !taskKeys.isEmpty()) {
				Task va = null;
				if (object.getTask(getSandbox()) != null) {
					va = object.getTask(getSandbox()).getOwnerTask();
				}
				if (va == null || (!taskKeys.contains(new SPKey(va)) && !projectKeys.contains(new SPKey(va.getProject()))))
					return false;
			}
		}

		// If class field data provider is available,
		// - the current resource is contained in (or is) the class field data
		// provider
		Resource resource = null;
		// Resource key: compared with the current resource, else the current user's labor resource
		// or the user itself, else the current cost.
		long resourceId = object.getKey(3);
		if (resourceId != Long.MIN_VALUE) {
			boolean fromCostObject = false;
			FieldDataProvider tmp = resolveContext(grabber, 6);
			if (tmp == null) {
				FieldDataProvider user = (BasicUser) resolveContext(grabber, 10);
				if (user != null) {
					tmp = ((BasicUser) user).getLaborResource(sandbox);
					if (tmp == null)
						tmp = user;
				}
			}
			if (tmp == null) {
				tmp = resolveContext(grabber, 11); // can return Cost value
				fromCostObject = true;
			}
			FieldDataProvider currentResource = tmp;
			if (currentResource != null) {
				if ((resource = resolveResource(resource, resourceId, object, fromCostObject)) != null)
					resourceId = resource.getInternalID();
				// Fall back to the user named by the resource key
				if (resource == null && resourceId == Long.MAX_VALUE && currentResource != null) {
					String resourceName = object.getKeyString(3);
					BasicUser user = getSandbox().getUserDirectory().getUserByName(resourceName);
					if (user != null) {
						resourceId = user.getInternalId();
					}
				}
				if (currentResource.getInternalId() != resourceId)
					return false;
			}
			// With a task key as well, the current assignment or non-labor assignment, else the
			// current timesheet, must match task, resource and version.
			if (taskId != Long.MIN_VALUE) {
				fromCostObject = false;
				Assignment assignment = (Assignment) resolveContext(grabber, 5);
				if (assignment == null) {
					tmp = resolveContext(grabber, 12); // can return Cost value
					fromCostObject = true;
					assignment = (Assignment) tmp;
				}
				if (assignment != null) {
					if ((resource = resolveResource(resource, resourceId, object, fromCostObject)) != null)
						resourceId = resource.getInternalID();
					if (taskId == Long.MAX_VALUE) {
						if (!assignment.getTask().getName15().equals(object.getKeyString(2)))
							return false;
					} else {
						if (assignment.getTaskID() != taskId)
							return false;
					}
					if (assignment.getResourceId() != resourceId || assignment.getVersion() != versionId)
						return false;
				} else {// no current assignment
					TimesheetObject currentTimesheet = (TimesheetObject) resolveContext(grabber, 14);
					if (currentTimesheet != null) {
						if ((resource = resolveResource(resource, resourceId, object, false)) != null)
							resourceId = resource.getInternalID();
						if (taskId == Long.MAX_VALUE) {
							if (!currentTimesheet.getTask().getName15().equals(object.getKeyString(2)))
								return false;
						} else {
							if (currentTimesheet.taskId != taskId)
								return false;
						}
						if (currentTimesheet.resourceId != resourceId)
							return false;
					}
				}
			}
			// Check the resource against the resource, generic resource,
			// organization, job classification and skill contexts
			if (hasProviders(6) || hasProviders(11) || hasProviders(7) || hasProviders(8) || resolveContext(grabber, 9) != null
					|| hasProviders(9)) {
				// Any resource-side selection or a current skill requires the record's resource to
				// resolve. Non-generic resources must be in the resource set, have the current
				// skill, and be in the skill set or have one of its skills; generic ones must be
				// in the cost set.
				if ((resource = resolveResource(resource, resourceId, object, false)) == null) {
					return false;
				}
				resourceId = resource.getInternalID();

				if (!resource.isGeneric()) {
					HashSet resources = getProviders(6);
					if (resources != null) {
						if ((resource == null || !resources.contains(resource))) {
							return false;
						}
					}
					Skill val = (Skill) (resolveContext(grabber, 9));
					if (val != null) {
						boolean res = true;

						if (resource instanceof LaborResource) {
							// Verify if current skill is included in resource
							// skill
							ExtIterator iter = ((LaborResource) resource).getSkillList().extIterator();
							iter.reset();
							while (iter.hasNext()) {
								Skill resourceSkill = (Skill) iter.next();
								if (val.equals(resourceSkill)) {
									res = false;
									break;
								}
							}

							if (res) {
								return false;
							}
						}
					}
					// Check if either resource or one of its skill is included
					// in group by skills
					resources = getProviders(9);
					if (resources != null) {
						boolean res = true;

						if (resource != null) {
							if (resources.contains(resource)) {
								res = false;
							}

							if (resource instanceof LaborResource) {
								ExtIterator iter = ((LaborResource) resource).getSkillList().extIterator();
								iter.reset();
								while (iter.hasNext()) {
									Skill resourceSkill = (Skill) iter.next();
									if (resources.contains(resourceSkill)) {
										res = false;
										break;
									}
								}
							}
						}

						if (res) {
							return false;
						}
					}
				} else {
					HashSet genericResources = getProviders(11);
					if (genericResources != null
							&& ((resource == null) || !genericResources.contains(resource))) {
						return false;
					}
				}
			}
		}
		// Check the organization, job classification, portfolio folder,
		// issue and forum file contexts
		long organizationId = object.getKey(4);
		if (organizationId != Long.MIN_VALUE) {
			Organization val = (Organization) (resolveContext(grabber, 7));
			if (val != null && (val.getInternalId() != organizationId))
				return false;

			// Organization selections accept the record's organization or the resource itself.
			HashSet values = getProviders(7);
			if (values != null) {
				if (!values.contains(getSandbox().getOrganization(organizationId))) {
					if (resource == null || !values.contains(resource))
						return false;
				}
			}
		}

		long jobClassId = object.getKey(5);
		if (jobClassId != Long.MIN_VALUE) {
			JobClassification val = (JobClassification) (resolveContext(grabber, 8));
			if (val != null && (val.getInternalId() != jobClassId))
				return false;

			// Job class selections accept the record's job class or a non-generic resource itself.
			HashSet values = getProviders(8);
			if (values != null) {
				if (!values.contains(getSandbox().getJobClassification(jobClassId))) {
					if (resource == null || resource.isGeneric() || !values.contains(resource))
						return false;
				}
			}
		}

		long portfolioId = object.getKey(6);
		if (portfolioId != Long.MIN_VALUE) {
			PortfolioFolder val = (PortfolioFolder) (resolveContext(grabber, 19));
			if (val != null) {
				if (val.getInternalId() != portfolioId)
					return false;
			}
			// Portfolio selections must contain the record's folder.
			HashSet values = getProviders(19);
			if (values != null) {
				if (!values.contains(getSandbox().getFolder(portfolioId))) {
					return false;
				}
			}

		}
		long issueId = object.getKey(7);
		if (issueId != Long.MIN_VALUE) {
			IssueObject obj = (IssueObject) (resolveContext(grabber, 17));
			if (obj != null) {
				if (obj.getInternalId() != issueId)
					return false;
			}
		}

		long forumId = object.getKey(8);
		if (forumId != Long.MIN_VALUE) {
			ForumFile file = (ForumFile) (resolveContext(grabber, 22));
			if (file != null) {
				if (file.getInternalId() != forumId)
					return false;
			}
		}
		
		return true;
	}

	/**
	 * Static accessors for the inner criteria classes; isFlagged tells whether an assignment is
	 * current.
	 */
	public static Sandbox sandboxOf(FieldIteratorProvider fip) {
		return fip.sandbox;
	}

	public static FilterField filterFieldOf(FieldIteratorProvider fip) {
		return fip.filterField;
	}

	public static IssueObject issueOf(FieldIteratorProvider fip) {
		return fip.currentIssue();
	}

	public static ForumFile forumFileOf(FieldIteratorProvider fip) {
		return fip.currentForum();
	}

	public static boolean isFlagged(FieldIteratorProvider fip) {
		return fip.hasAssignment();
	}

	public static LaborAssignment laborAssignmentOf(FieldIteratorProvider fip) {
		return fip.currentAssignment();
	}

	public static TimesheetObject timesheetOf(FieldIteratorProvider fip) {
		return fip.currentTimesheet();
	}

	public static TaskStep taskStepOf(FieldIteratorProvider fip) {
		return fip.currentTaskStep();
	}

	public static NonLaborAssignment nonLaborAssignmentOf(FieldIteratorProvider fip) {
		return fip.currentNonLabor();
	}

	public static LaborResource laborResourceOf(FieldIteratorProvider fip) {
		return fip.currentResource();
	}

	public static Cost costOf(FieldIteratorProvider fip) {
		return fip.currentCost();
	}

	public static JobClassification jobClassificationOf(FieldIteratorProvider fip) {
		return fip.currentJobClass();
	}

	public static Skill skillOf(FieldIteratorProvider fip) {
		return fip.currentSkill();
	}

	public static Organization organizationOf(FieldIteratorProvider fip) {
		return fip.currentOrganization();
	}

	public static CostCategory costCategoryOf(FieldIteratorProvider fip) {
		return fip.currentCostCategory();
	}

	public static boolean isProjectLevelOf(FieldIteratorProvider fip) {
		return fip.hasProject();
	}

	public static boolean isTaskLevelOf(FieldIteratorProvider fip) {
		return fip.hasTask();
	}

	public static ExtIterator filteredIteratorOf(FieldIteratorProvider fip, FieldIteratorFilterProvider filter) {
		ExtIterator iter = fip.getDefaultIterator(filter);
		return iter;
	}

	/**
	 * Flat holder: each entry is a provider, at most one per provider id, with room for 5 to
	 * start.
	 */
	private static class CH extends DataHolder implements ContextGrabber {

		public CH() {
			this(5);
		}

		public CH(int size) {
			super(size);
		}

		@Override
		public void copyFrom(ContextGrabber obj) {
			super.copyFrom((DataHolder) obj);
		}

		/**
		 * May return null if there is not a context object of the requested type.
		 */
		@Override
		public FieldDataProvider getContext(int contextId) {
			ensureResolved();
			// Linear scan over count entries; null gaps are skipped.
			for (int i = 0; i < count; i++) {
				if (getProvider(i) != null && getProvider(i).getFieldDataProviderId() == contextId)
					return getProvider(i);
			}
			return null;
		}

		@Override
		public void setContext(int contextId, Object obj) {
			// Replaces the entry of the same id in place. Clearing the last entry shrinks count by
			// one, while clearing an inner one leaves a null gap; a new id fills the last gap
			// seen, else appends.
			int freeSlot = -1;
			for (int i = 0; i < count; i++) {
				if (getProvider(i) == null) {
					freeSlot = i;
				} else if (getProvider(i).getFieldDataProviderId() == contextId) {
					setProvider(i, (FieldDataProvider) obj);
					if (obj == null) {
						if (i == count-1)
							count--;
					}
					return;
				}
			}

			if (obj != null) {
				if (freeSlot == -1)
					freeSlot = count++;
				setProvider(freeSlot, (FieldDataProvider) obj);
			}
		}

		@Override
		public final FieldDataProvider findProvider(int providerId, Object in) {
			// Searches a flat provider array passed in, the form extra has.
			if (in instanceof FieldDataProvider[]) {
				FieldDataProvider[] array = (FieldDataProvider[]) in;
				for (int j = 0; j < array.length; j++) {
					if ((array[j] != null) && array[j].getFieldDataProviderId() == providerId)
						return array[j];
				}
			}

			return null;
		}
	}

	/**
	 * Paired holder: slot 2k holds the current provider and slot 2k+1 the previous one for the
	 * same id. getContext reads even slots and getPrevContext odd ones; room for 10 slots to
	 * start.
	 */
	private static class CHWithPrev extends CH implements ContextGrabberWithPrev {

		public CHWithPrev() {
			this(10);
		}

		public CHWithPrev(int size) {
			super(size);
		}

		@Override
		public Object clone() {
			// Sized to count; copyFrom grows the array when needed anyway.
			CHWithPrev withPrev = new CHWithPrev(count);
			withPrev.copyFrom((ContextGrabber) this);
			return withPrev;
		}

		@Override
		public FieldDataProvider getContext(int id) {
			return getProviderInSlot(0, id);
		}

		@Override
		public FieldDataProvider getPrevContext(int id) {
			return getProviderInSlot(1, id);
		}

		public FieldDataProvider getProviderInSlot(int slot, int id) {
			ensureResolved();
			// Steps by two from the start slot, so current and previous never mix.
			for (int i = slot; i < count; i += 2) {
				if (getProvider(i) != null && getProvider(i).getFieldDataProviderId() == id)
					return getProvider(i);
			}
			return null;
		}

		@Override
		public void setContext(int id, Object obj) {
			// differentiate objects by the first of each pair
			FieldDataProvider inSlot;
			int freeSlot = -1;
			for (int i = 0; i < count; i += 2) {
				int inSlotId;
				inSlot = getProvider(i);
				if (inSlot == null) {
					// An empty current slot is identified by its previous slot's id; a pair with
					// both slots empty is free.
					FieldDataProvider prevInSlot = getProvider(i + 1);
					if (prevInSlot == null) {
						freeSlot = i;
						continue;
					}
					inSlotId = prevInSlot.getFieldDataProviderId();
				} else
					inSlotId = inSlot.getFieldDataProviderId();
				if (id == inSlotId) {
					setProvider(i, (FieldDataProvider) obj);
					// Only when the current slot was already empty, the pair matched through its
					// previous, and the pair is last, are both slots dropped.
					if (obj == null && inSlot == null && i + 1 == count - 1) {
						count -= 2;
					}
					return;
				}
			}

			// A new id fills the last free pair found, else appends a pair, with its previous slot
			// cleared.
			if (obj != null) {
				if (freeSlot == -1) {
					freeSlot = count;
					count += 2;
				}
				setProvider(freeSlot, (FieldDataProvider) obj);
				setProvider(freeSlot + 1, null);
			}
		}

	}

  /**
   * Provider array with a live count and an optional lazy array of holders. Every read path
   * resolves the lazy array first, so a snapshot loaded with loadSnapshot does no work until the
   * holder is used.
   */
  private static abstract class DataHolder {
    private FieldDataProvider[] providers;
    // Provider holders waiting to be resolved into providers on first access
    private Object lazyValue;
    public int count;

    public DataHolder(int depth) {
      providers = new FieldDataProvider[depth];
    }

    public final void clear() {
      // Clearing also discards a pending snapshot.
      lazyValue = null;

      for (int i = 0; i < count; i++)
        providers[i] = null;
      count = 0;
      reset();
    }

    public void reset() {
    }

    public void onCopy(DataHolder other) {
    }

    public final void copyFrom(DataHolder other) {
      // Copies the first other.count entries, growing the array when short, and nulls the rest of
      // the old range; other's array is read directly.
      onCopy(other);

      if (providers.length < other.count) {
        providers = new FieldDataProvider[other.count];
      }
      int i;
      for (i = 0; i < other.count; i++)
        providers[i] = other.providers[i];
      for (; i < count; i++)
        providers[i] = null;

      count = other.count;
    }

    public final void ensureResolved() {
      if (lazyValue != null) {
        resolve();
      }
    }

    public final FieldDataProvider getProvider(int index) {
      if (lazyValue != null)
        resolve();

      // Indexes outside the array give null.
      if (index >= 0 && index < providers.length) {
        return providers[index];
      }
      return null;
    }

    public final void setProvider(int i, FieldDataProvider provider) {
      // Writing past the end grows the array to index plus 2, room for a full pair.
      if (i >= providers.length) {
        FieldDataProvider newProviders[] = new FieldDataProvider[i + 2];
        System.arraycopy(providers, 0, newProviders, 0,
            Math.min(providers.length, i + 2));
        providers = newProviders;
      }
      providers[i] = provider;
    }

    public final Object getValue() {
      if (lazyValue != null)
        resolve();

      // Copy of the first count entries; null when empty, which setValue takes back as empty.
      if (count > 0) {
        FieldDataProvider[] array = new FieldDataProvider[count];
        for (int i = 0; i < count; i++) {
          array[i] = providers[i];
        }
        return array;
      }
      return null;
    }

    public final void setValue(Object value) {
      // Copies the array in and nulls the old entries past it.
      lazyValue = null;

      int copy = 0;
      if (value != null) {
        FieldDataProvider[] externalProviders = (FieldDataProvider[]) value;
        for (; copy < externalProviders.length; copy++)
          providers[copy] = externalProviders[copy];
      }

      while (count - 1 >= copy) {
        providers[count - 1] = null;
        count--;
      }

      count = copy;
    }

    public final Object getInSandbox(Sandbox sandbox) {
      if (lazyValue != null)
        resolve();

      // Holder form of the entries: memory-managed providers give their holder, holders stay as
      // they are, and anything else becomes null and is lost on restore.
      if (count > 0) {
        FieldDataProviderProvider[] array = new FieldDataProviderProvider[count];
        for (int i = 0; i < count; i++) {
          if (providers[i] != null) {
            if (providers[i] instanceof MemoryManagedFieldDataProvider) {
              array[i] = ((MemoryManagedFieldDataProvider) providers[i])
                  .getFDPHolder(sandbox);
            } else if (providers[i] instanceof FieldDataProviderProvider) {
              array[i] = (FieldDataProviderProvider) providers[i];
            } else {
              array[i] = null;
            }
          } else {
            array[i] = null;
          }
        }
        return array;
      }
      return null;
    }

    public final void loadSnapshot(Object value) {
      // Keeps the holder array for resolve; null clears at once.
      lazyValue = value;

      if (lazyValue == null)
        clear();
    }

    public final void resolve() {
      // Turns each holder into its provider, null holders into null, and sets count to the array
      // length.
      FieldDataProviderProvider[] externalProviders = (FieldDataProviderProvider[]) lazyValue;
      lazyValue = null;

      int copy = 0;
      for (; copy < externalProviders.length; copy++) {
        if (externalProviders[copy] != null)
          providers[copy] = externalProviders[copy].getFieldDataProvider();
        else
          providers[copy] = null;
      }

      while (count - 1 >= copy) {
        providers[count - 1] = null;
        count--;
      }

      count = copy;
    }

    public final static Object copyArray(Object value) {
      // Shallow copy of a provider array; null stays null.
      if (value != null) {
        FieldDataProvider[] externalProviders = (FieldDataProvider[]) value;
        FieldDataProvider[] result = new FieldDataProvider[externalProviders.length];
        for (int i = 0; i < externalProviders.length; i++)
          result[i] = externalProviders[i];
        return result;
      }
      return null;
    }

    public Object getBySandbox(Sandbox sandbox) {
      if (lazyValue != null)
        resolve();

      // Flat array of the current, even, slots, count/2 long. A view provider whose contextId
      // equals its pair index is replaced by resolveProvider(sandbox, index). Example: count 6
      // gives slots 0, 2 and 4 as entries 0, 1 and 2.
      FieldDataProvider[] array = new FieldDataProvider[count / 2];
      for (int i = 0; i < count / 2; i++) {
        FieldDataProvider provider = providers[i * 2];
        if (provider instanceof ViewFieldDataProvider) {
          ViewFieldDataProvider vfdp = (ViewFieldDataProvider) provider;
          if (vfdp.contextId == i) {
            provider = vfdp.resolveProvider(sandbox, i);
          }
        }
        array[i] = provider;
      }

      return array;
    }

    public void assignState(Object value) {
      lazyValue = null;

      // Inverse of getBySandbox: entry k goes to slot 2k with slot 2k+1 cleared, and count becomes
      // twice the length; a null or non-array value empties the holder.
      int copy = 0;
      if (value instanceof FieldDataProvider[]) {
        FieldDataProvider[] externalProviders = (FieldDataProvider[]) value;

        for (; copy < externalProviders.length; copy++) {
          providers[copy * 2] = externalProviders[copy];
          providers[copy * 2 + 1] = null;
        }
      }

      copy *= 2;

      while (count - 1 >= copy) {
        providers[count - 1] = null;
        count--;
      }

      count = copy;
    }
  }

  /**
   * Expands an organization into its direct costs and a resource provider into its cost; anything
   * else gives an empty iterator.
   */
  public static class DirectCostIteratorProvider implements
      ExtIteratorProvider {
    public Sandbox sandbox;

    public DirectCostIteratorProvider(Sandbox sandbox) {
      this.sandbox = sandbox;
    }

    @Override
    public ExtIterator getIterator(Object group) {
      if (group instanceof Organization) {
        return sandbox.directCostsOf((Organization) group);
      } else if (group instanceof ResourceProvider) {
        Resource r = ((ResourceProvider) group).getResource(sandbox);
        if (r instanceof Cost) {
          return new OneObjectExtIterator(r);
        }
      }
      return new LinkedNodeList.EmptyListItr();
    }
  }

  /**
   * Accepts a job class belonging to the current context: that of the assignment's labor resource,
   * of the assignment, the resource or the timesheet. Without project or task it uses the current
   * organization's resources, or accepts all; otherwise the labor assignments of the default
   * tasks.
   */
  class JobClassCurrentsCriteria implements Criteria {
    public FieldIteratorFilterProvider filter;

    public JobClassCurrentsCriteria(FieldIteratorFilterProvider filter) {
      this.filter = filter;
    }

    @Override
    public Object clone() {
      return new JobClassCurrentsCriteria(filter);
    }

    @Override
    public boolean accepts(Object obj) {
      if (isFlagged(FieldIteratorProvider.this)
          && laborAssignmentOf(FieldIteratorProvider.this).getResource() instanceof LaborResource) {
        return obj.equals(laborAssignmentOf(FieldIteratorProvider.this)
            .getResource().getJobClassification());
      } else if (isFlagged(FieldIteratorProvider.this)
          && laborAssignmentOf(FieldIteratorProvider.this).getJobClassification() != null) {
        return obj.equals(laborAssignmentOf(FieldIteratorProvider.this).getJobClassification());
      } else if (getResource() != null) {
        return obj.equals(getResource().getJobClassification());
      } else if (timesheetOf(FieldIteratorProvider.this) != null) {
        return obj
            .equals(timesheetOf(FieldIteratorProvider.this).getJobClassification());
      } else if (!isProjectLevelOf(FieldIteratorProvider.this)
          && !isTaskLevelOf(FieldIteratorProvider.this)) {
        if (organizationOf(FieldIteratorProvider.this) != null) {
          ExtIterator ai;
          if (filter.acceptsObject(organizationOf(FieldIteratorProvider.this))) {
            ai = sandboxOf(FieldIteratorProvider.this)
                .allResourcesOf(organizationOf(FieldIteratorProvider.this));
          } else {
            ai = sandboxOf(FieldIteratorProvider.this)
                .directResourcesOf(organizationOf(FieldIteratorProvider.this));
          }

          ai.reset();

          while (ai.hasNext()) {
            if (obj.equals(((LaborResource) ai.next()).getJobClassification())) {
              return true;
            }
          }
          return false;
        } else {
          return true;
        }
      } else {
        ExtIterator ai = new LaborAssignmentIterator(filteredIteratorOf(
            FieldIteratorProvider.this, filter),
            organizationOf(FieldIteratorProvider.this),
            jobClassificationOf(FieldIteratorProvider.this),
            skillOf(FieldIteratorProvider.this));

        ai.reset();

        while (ai.hasNext()) {
          if (obj.equals(((LaborAssignment) ai.next()).getJobClassification())) {
            return true;
          }
        }
        return false;
      }
    }
  }

  /**
   * Chained criteria: the delegate must accept first. Then the object's job classification must be
   * in the set, or its resource must be; view records are tested only through the resource branch.
   */
  static class JCCriteria implements Criteria {
    public HashSet allowed;
    public Criteria delegate;
    public Sandbox sandbox;

    public JCCriteria(Sandbox sandbox, HashSet allowed, Criteria delegate) {
      this.allowed = allowed;
      this.delegate = delegate;
      this.sandbox = sandbox;
    }

    public JCCriteria(JCCriteria clone) {
      this(clone.sandbox, clone.allowed, clone.delegate);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof JCCriteria;
    }

    @Override
    public boolean accepts(Object obj) {
      if (delegate != null && !delegate.accepts(obj)) {
        return false;
      }
      if (obj instanceof Field.RangeLimitedFDP) {
        obj = ((Field.RangeLimitedFDP) obj).getProvider();
      }
      JobClassification classification = null;
      if (obj instanceof ViewFieldDataProvider) {
        long objectId = ((ViewFieldDataProvider) obj).getObjectId();
        sandbox.findById(objectId);
      } else if (obj instanceof JobClassificationProvider) {
        classification = ((JobClassificationProvider) obj).getJobClassification();
      }
      if (classification != null && allowed.contains(classification)) {
        return true;
      }
      if (obj instanceof ResourceProvider) {
        Resource resource = ((ResourceProvider) obj).getResource(sandbox);
        if (resource != null) {
          return allowed.contains(resource);
        }
      }
      return false;
    }

    @Override
    public Object clone() {
      return new JCCriteria(this);
    }
  }

  /**
   * Captures this provider's state when constructed. For each group item it restores that frame,
   * makes the item current under its id (a view record under its contextId), iterates the block's
   * data provider id, and then puts the old current back.
   */
  public class NestedGroupIteratorProvider implements ExtIteratorProvider {
    public Stack stack = new Stack();
    public BasicBlock block;

    public NestedGroupIteratorProvider(BasicBlock block) {
      // The frame is taken now, so every group starts from the state at construction.
      pushTo(stack);
      this.block = block;
    }

    @Override
    public ExtIterator getIterator(Object group) {
      FieldDataProvider fdp = (group instanceof Field.RangeLimitedFDP ? ((Field.RangeLimitedFDP) group)
          .getProvider()
          : (FieldDataProvider) group);
      restoreFromStack(stack);

      int fdpId = fdp.getFieldDataProviderId();
      if (fdp instanceof ViewFieldDataProvider) {
        fdpId = ((ViewFieldDataProvider) fdp).contextId;
      }

      FieldDataProvider oldProvider = getCurrent(fdpId);
      putContext(fdpId, fdp);
      try {
        return FieldIteratorProvider.this.iteratorFor(block.getDataProviderId(), block);
      } finally {
        putContext(fdpId, oldProvider);
      }
    }
  }

  /**
   * Checks in order: the allowed set, the inner criteria, the filter's accepts3, then its filter
   * and expression fields.
   */
  static class FilterFormulaCriteria implements Criteria {
    public Sandbox sandbox;
    public HashSet allowedProviders;
    public FieldIteratorFilterProvider filter;
    public Criteria innerCriteria;

    public FilterFormulaCriteria(Sandbox sandbox, HashSet allowedProviders,
        Criteria inner) {
      this(sandbox, null, allowedProviders, inner);
    }

    public FilterFormulaCriteria(Sandbox sandbox, FieldIteratorFilterProvider filter, HashSet allowedProviders,
        Criteria inner) {
      this.sandbox = sandbox;
      this.allowedProviders = allowedProviders;
      this.innerCriteria = inner;
      this.filter = filter;
    }

    public FilterFormulaCriteria(FilterFormulaCriteria clone) {
      this(clone.sandbox, clone.filter, clone.allowedProviders, clone.innerCriteria);
    }

    @Override
    public boolean equals(Object obj) {
      // Equal when the filters have equal filter and expression fields and the allowed sets and
      // inner criteria are equal.
      if (!(obj instanceof FilterFormulaCriteria)) {
        return false;
      }

      FilterFormulaCriteria other = (FilterFormulaCriteria)obj;
      if (filter == null) {
        if (other.filter != null) {
          return false;
        }
      } else if (other.filter == null) {
        return false;
      } else {
        if (filter.getFilterField() == null) {
          if (other.filter.getFilterField() != null) {
            return false;
          }
        } else if (other.filter.getFilterField() == null || !filter.getFilterField().equals(other.filter.getFilterField())) {
          return false;
        }

        if (filter.getExpressionField() == null) {
          if (other.filter.getExpressionField() != null) {
            return false;
          }
        } else if (other.filter.getExpressionField() == null || !filter.getExpressionField().equals(other.filter.getExpressionField())) {
          return false;
        }
      }

      if (allowedProviders == null) {
        if (other.allowedProviders != null) {
          return false;
        }
      } else if (other.allowedProviders == null || !allowedProviders.equals(other.allowedProviders)) {
        return false;
      }

      if (innerCriteria == null) {
        if (other.innerCriteria != null) {
          return false;
        }
      } else if (other.innerCriteria == null || !innerCriteria.equals(other.innerCriteria)) {
        return false;
      }

      return true;
    }

    @Override
    public boolean accepts(Object o) {
      FieldDataProvider fdp;

      if (o instanceof Field.RangeLimitedFDP) {
        fdp = ((Field.RangeLimitedFDP) o).getProvider();
      } else if (o instanceof FieldDataProvider) {
        fdp = (FieldDataProvider) o;
      } else {
        return false;
      }

      if (allowedProviders != null && !containsProvider(allowedProviders, fdp)) {
        return false;
      }

      if (innerCriteria != null && !innerCriteria.accepts(o)) {
        return false;
      }

      if (filter != null) {
        if (!filter.accepts3(sandbox, fdp)) {
          return false;
        }

        // An active block filter ends the tests after accepts3.
        if (filter instanceof BasicBlock && ((BasicBlock) filter).usesBlockFilter() && ((BasicBlock) filter).isBlockFilterActive()) {
          return true;
        }

        Field field = filter.getFilterField();

        if (field != null) {
          // An object of another kind than the field's provider is accepted at once, without the
          // expression field being tested.
          if (fdp.getFieldDataProviderId() != field.getProviderId()) {
            return true;
          }

          if (!matchesField(field, fdp)) {
            return false;
          }
        }

        field = filter.getExpressionField();

        if (field != null) {
          if (fdp.getFieldDataProviderId() != field.getProviderId()) {
            return true;
          }

          if (!matchesField(field, fdp)) {
            return false;
          }
        }
      }

      return true;
    }

    @Override
    public Object clone() {
      return new FilterFormulaCriteria(this);
    }

    /**
     * True only for boolean true data. A task field on a task reads the task's summary iterator,
     * and a fetch error gives false.
     */
    public boolean matchesField(Field f, FieldDataProvider fdp) {
      try {
        ExtIterator subIter = null;

        if (f.getProviderId() == 2) {
          if (fdp != null) {
            if (fdp.getFieldDataProviderId() == 2) {
              subIter = fdp.getSummaryIterator();
            }
          }
        }

        FieldData fd = f.getDataForced(sandbox, fdp, filter.getSlot(), subIter, null);

        if (fd instanceof FieldBooleanData) {
          if (((FieldBooleanData) fd).getValue()) {
            return true;
          }
        }
      } catch (FieldGetDataException fexc) {
      }

      return false;
    }

    public boolean containsProvider(HashSet hashSet, FieldDataProvider prov) {
      if (!hashSet.contains(prov)) {
        return false;
      }
      return true;
    }
  }
    /**
     * Accepts providers whose resource passes the type check, the filter field
     * and the provider sets of the resource, user, organization and cost modes.
     */
    class ResourceCriteria implements Criteria
    {
        public Criteria filter;
        public ResourceCriteria(Criteria filter)
        {
            this.filter = filter;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof ResourceCriteria;
        }

        @Override
        public boolean accepts(Object o)
        {
            if (filter != null && !filter.accepts(o)) return false;

            if (o instanceof Field.RangeLimitedFDP)
            {
                o = ((Field.RangeLimitedFDP) o).getProvider();
            }

            // check type
            if (o instanceof ResourceProvider)
            {
                // Resources need a type bit in the filter mode. Labor resources must pass
                // filterField, the resource set, then the user set, whose answer is final, and the
                // organization set (organization or the resource itself); they are rejected when
                // costs are selected.
                ResourceProvider itemProvider = (ResourceProvider) o;
                Resource item = itemProvider.getResource(sandbox);

                // generic type checking
                if (item != null && !matchesFilterMode(item.getType()))
                {
                    return false;
                }

                if (item instanceof LaborResource)
                {
                    if (filterField != null)
                    {
                        // Do field check
                        try
                        {
                            FieldData data = filterField.fetchData(sandbox, (LaborResource) item, null);
                            boolean valid = data instanceof FieldBooleanData && ((FieldBooleanData) data).getValue();

                            if (!valid) return false;
                        }
                        catch (FieldGetDataException e)
                        {
                            return false;
                        }
                    }

                    // Check Resource
                    HashSet list = getProviders(6);

                    if (list != null && !list.contains(item))
                    {
                        return false;
                    }

                    list = getProviders(10);

                    if (list != null)
                    {
                        // get user
                        BasicUser user = sandbox.getUserFinder().getUserById(item.getInternalID());

                        if( user != null )
                        {
                            if (list.contains(user)) return true;
                        }

                        return false;
                    }

                    list = getProviders(7);

                    if (list != null)
                    {
                        if (!list.contains(item.getOrganization()) && !list.contains(item)) return false;
                    }

                    list = getProviders(11);

                    if (list != null) return false; // not a cost

                    return true; // accept
                }
                else if( item instanceof Cost )
                {
                    // Costs must be in the cost set, or fail when resources or users are selected.
                    HashSet list = getProviders(11);

                    if( list != null)
                        return list.contains(item);

                    if (getProviders(6) != null) return false; // not a resource
                    if (getProviders(10) != null) return false; // not a resource
                }
                else // not a resource, verify that we're not checking for resources
                if (item == null)
                {
                    // A provider with no resource: a user passes only through the user set and
                    // only when no resources are selected; anything else fails when resources,
                    // users or costs are selected.
                    if (o instanceof BasicUser)
                    {
                        if (getProviders(6) != null) return false; // not a resource

                        HashSet list = getProviders(10);

                        if (list != null)
                        {
                            if (list.contains(o))
                            {
                                return true;
                            }
                            else
                            {
                                return false;
                            }
                        }
                    }

                    if (getProviders(6) != null) return false;
                    if (getProviders(10) != null) return false;
                    if (getProviders(11) != null) return false;
                }
            }

            // Objects that are not resource providers pass.
            return true;
        }

        @Override
        public Object clone()
        {
            return new ResourceCriteria(filter);
        }
    }

    /** 
     * Accepts assignments whose resource is in the given set.
     */
    static class ResCostCriteria implements Criteria
    {
        public Criteria filter;
        public HashSet costs;

        public ResCostCriteria(HashSet costs, Criteria filter)
        {
            this.filter = filter;
            this.costs = costs;
        }

        public ResCostCriteria(ResCostCriteria copy)
        {
            this(copy.costs, copy.filter);
        }

        @Override
        public boolean accepts(Object o)
        {
            if (filter != null && !filter.accepts(o)) return false;

            if (o instanceof Field.RangeLimitedFDP)
            {
                o = ((Field.RangeLimitedFDP) o).getProvider();
            }

            // Only assignments pass, and only when their resource is in the set.
            if (o instanceof Assignment)
            {
                Assignment assign = (Assignment) o;

                if (assign.getResource() != null)
                {
                    if (costs.contains(assign.getResource()))
                    {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public Object clone()
        {
            return new ResCostCriteria(this);
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof ResCostCriteria;
        }
    }

    /**
     * Accepts objects whose organization, user or resource is in the given set.
     */
    static class OrganizationalCriteria implements Criteria
    {
        public HashSet orgs;
        public Criteria filter;
		public Sandbox sandbox;

		public OrganizationalCriteria( Sandbox sandbox, HashSet orgs, Criteria filter)
        {
            this.orgs = orgs;
            this.filter = filter;
            this.sandbox = sandbox;
        }

        public OrganizationalCriteria(OrganizationalCriteria copy)
        {
            this(copy.sandbox, copy.orgs, copy.filter);
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof OrganizationalCriteria;
        }

        @Override
        public boolean accepts(Object o)
        {
            if (filter != null && !filter.accepts(o)) return false;

            if (o instanceof Field.RangeLimitedFDP)
            {
                o = ((Field.RangeLimitedFDP) o).getProvider();
            }

            if (o instanceof ViewFieldDataProvider)
            {
                ViewFieldDataProvider vfdp = (ViewFieldDataProvider)o;

                // View records match through their detail key as an organization id or their
                // resource id as a resource in the set; -1 marks the key as absent.
                long detailKey = vfdp.getDetailKey();
                if( detailKey != -1 )
                    if( orgs.contains(sandbox.getOrganizationById(detailKey)))
                        return true;

                detailKey = vfdp.getResourceId();
                if( detailKey != -1 )
                    if( orgs.contains(sandbox.getResourceFinder().getResourceById(detailKey)))
                        return true;

                return false;
            }

            if (o instanceof OrganizationProvider)
            {
                OrganizationProvider item = (OrganizationProvider) o;

                Organization org = item.getOrganization();

                if (org != null)
                {
                    if (orgs.contains(org))
                    {
                        return true;
                    }
                }
            }

            // Users and resources are tested as members of the set themselves.
            if (o instanceof User)
            {
                if (orgs.contains((User) o))
                {
                    return true;
                }
            }

            if (o instanceof ResourceProvider)
            {
                ResourceProvider item = (ResourceProvider) o;

                Resource rsc = item.getResource(sandbox);

                if (rsc != null)
                {
                    return (orgs.contains(rsc));
                }
            }

            return false;
        }

        @Override
        public Object clone()
        {
            return new OrganizationalCriteria(this);
        }
    }

    /**
     * Nests a HashIteratorProvider over each project of the source iterator.
     */
    public static class ProjectHashIteratorProvider implements ExtIteratorProvider
    {
        public ExtIterator sourceIterator;
        public ProjectHashIteratorProvider(ExtIterator sourceIterator) {this.sourceIterator = sourceIterator;}
        @Override
        public ExtIterator getIterator(Object container)
        {
            // The same source iterator object is nested again for every project.
            return new BasicNestedIterator(sourceIterator, new HashIteratorProvider((Project) container));
        }
    }
    
    /**
     * Accepts projects and ranking objects in the folder, by identity, or with includeSubfolders
     * in any folder below it. The filter must accept first; other objects fail.
     */
    public static class PortfolioCriteria implements Criteria
    {
    	public PortfolioFolder folder;
    	public Criteria filter;
    	public boolean includeSubfolders;
    	
    	public PortfolioCriteria(PortfolioFolder theFolder)
    	{
    		this(theFolder, false, null);
    	}
    	
    	public PortfolioCriteria(PortfolioFolder theFolder, Criteria filter)
    	{
    		this(theFolder, false, filter);
    	}
    	
    	public PortfolioCriteria(PortfolioFolder theFolder, boolean includeSubfolders, Criteria filter)
    	{
    		folder = theFolder;
    		this.filter = filter;
    		this.includeSubfolders = includeSubfolders;
    	}
    	
    	@Override
    	public boolean equals(Object obj) 
    	{
    		return obj instanceof PortfolioCriteria;
    	}
    	
    	public boolean isInFolder(PortfolioFolder pFolder)
        {
	        if (pFolder == folder)
	        {
		    return true;
	        }
	        if (includeSubfolders && pFolder != null)
	        {
		    for (PortfolioFolder parent = (PortfolioFolder)pFolder.getParent(); parent != null; parent = (PortfolioFolder)parent.getParent())
		    {
		        if (parent == folder)
		        {
			        return true;
		        }
		    }
	        }
	        return false;
		}

		@Override
		public boolean accepts(Object obj) 
		{
    		if (filter == null || filter.accepts(obj))
    		{
        		PortfolioFolder pFolder = null;
        		if (obj instanceof Project)
        		{
        			pFolder = ((Project)obj).getPortfolioFolder();
        			return isInFolder(pFolder);
        		}
        		else if (obj instanceof SandboxRankingData.RankingDataObject)
        		{
        			pFolder = ((SandboxRankingData.RankingDataObject)obj).getPortfolioFolder();
        			return isInFolder(pFolder);
        		}
    		}

    		return false;
		}
    	
    	@Override
    	public Object clone() 
    	{
    		return new PortfolioCriteria(folder, includeSubfolders, filter);
    	}
    }
    
    /**
     * Resources and costs pass when the project's performing organizations contain them, and
     * organization providers when their organization is contained. Anything else fails a Verify
     * check and is rejected.
     */
    public static class PerformingOrgsCriteria implements Criteria
    {
    	public PerformingOrgs performingOrgs;
    	
    	/**
    	 * Initializes the performing orgs criteria with the PO from the project.
    	 */
    	public PerformingOrgsCriteria(Project fromProject)
    	{
    		performingOrgs = fromProject.getPerformingOrgs();
    	}
    	
    	public PerformingOrgsCriteria(PerformingOrgs performingOrgs) {
			this.performingOrgs = performingOrgs;
		}

		public PerformingOrgsCriteria(PerformingOrgsCriteria original)
		{
			performingOrgs = original.performingOrgs;
		}
		
		@Override
		public boolean accepts(Object o)
        {
            if (o instanceof Field.RangeLimitedFDP)
            {
                o = ((Field.RangeLimitedFDP) o).getProvider();
            }
            
            if (o instanceof Resource) {
				return performingOrgs.containsResource((Resource) o);
			} else if (o instanceof Cost) {
				return performingOrgs.containsResource((Cost) o);
			} else if (o instanceof OrganizationProvider) {
				return performingOrgs.containsOrganizationOf((OrganizationProvider) o);
			}
			else
			{
				Verify.check(false, "Called PerformingOrgs Criteria when object has no associated org.");
			}
			
			return false;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof PerformingOrgsCriteria;
		}

		@Override
		public Object clone()
		{
			return new PerformingOrgsCriteria(this);
		}
    }
    
    static class ProjectIDCriteria implements Criteria
    {
    	public HashSet projectIds; // ids are Long objects, not longs
    	
    	public ProjectIDCriteria(HashSet ids)
    	{
    		projectIds = ids;
    	}
    	
	    @Override
	    public boolean equals(Object o)
	    {
	    	return o instanceof ProjectIDCriteria && projectIds.equals(((ProjectIDCriteria)o).projectIds);
	    }

		@Override
		public boolean accepts(Object object)
        {
            if (object instanceof Field.RangeLimitedFDP)
            {
                object = ((Field.RangeLimitedFDP) object).getProvider();
            }
            
            if (object instanceof Project) {
				Project project = (Project)object;
				// Boxing to Long matters: the set holds Long values, as case 1 of iteratorFor
				// fills it.
				return projectIds.contains(new Long(project.getInternalId()));
			}
			return false;
		}

		@Override
		public Object clone()
		{
			return new ProjectIDCriteria(projectIds);
		}
    }
    
    /**
     * Provider and criteria in one: getIterator gives a project's assignments filtered by this
     * object's accepts. An assignment passes when its kind matches and it has each organization,
     * job class, cost category and skill whose id is not -1.
     */
    public static class ProjectAssignmentIteratorProvider implements ExtIteratorProvider, Criteria
    {
    	// Provider id that accepted assignments must have; the ids below are filters, -1 meaning none.
    	public int fieldDataProviderId;
    	
    	public long organizationId;
    	public long classificationId;
    	public long skillId;
    	
    	public long costCategoryId;
    	
    	public ProjectAssignmentIteratorProvider(Organization organization, JobClassification classification, Skill skill)
    	{
    		fieldDataProviderId = 5;
    		
    		organizationId = organization != null ? organization.getInternalId() : -1;
    		classificationId = classification != null ? classification.getInternalId() : -1;
    		skillId = skill != null ? skill.getInternalId() : -1;
    		
    		costCategoryId = -1;
    	}
    	
    	public ProjectAssignmentIteratorProvider(Organization organization, CostCategory costCategory)
    	{
    		fieldDataProviderId = 12;
    		
    		organizationId = organization != null ? organization.getInternalId() : -1;
    		classificationId = -1;
    		skillId = -1;
    		costCategoryId = costCategory != null ? costCategory.getInternalId() : -1;
    	}
    	
    	public ProjectAssignmentIteratorProvider(ProjectAssignmentIteratorProvider copy)
    	{
    		this.fieldDataProviderId = copy.fieldDataProviderId;
    		organizationId = copy.organizationId;
    		classificationId = copy.classificationId;
    		skillId = copy.skillId;
    		costCategoryId = copy.costCategoryId;
    	}
    	
    	@Override
    	public Object clone() {
			return new ProjectAssignmentIteratorProvider(this);
		}

		@Override
		public boolean equals(Object obj) {
    		if (obj instanceof ProjectAssignmentIteratorProvider)
    		{
    			ProjectAssignmentIteratorProvider other = (ProjectAssignmentIteratorProvider)obj;
    			return fieldDataProviderId == other.fieldDataProviderId && organizationId == other.organizationId &&
    			classificationId == other.classificationId && skillId == other.skillId;
    		}
    		
    		return false;
    	}

		@Override
		public ExtIterator getIterator(Object object) {
			if (object instanceof Project)
    		{
    			Project project = (Project)object;
    			
    			// The object is both the nested provider and the criteria applied to each
    			// project's assignments.
    			return new CriteriaExtIterator(project.getAssignmentIterator(), this);
    		}

			Verify.check(false, "Not a project: " + object.getClass().toString());
			return new LinkedNodeList.EmptyListItr();
		}

		@Override
		public boolean accepts(Object object) 
		{
			if (object instanceof Assignment ) 
	        {
				Assignment assignment = (Assignment)object;

				if (assignment.getFieldDataProviderId() != fieldDataProviderId) return false;

			    if (organizationId != -1)
			    {
			    	Organization org = assignment.getOrganization();

			    	if (org == null || org.getInternalId() != organizationId) return false;
			    }
	        	
			    if (classificationId != -1)
			    {
			    	JobClassification jc = ((LaborAssignment)assignment).getJobClassification();

			    	if (jc == null || jc.getInternalId() != classificationId) return false;
			    }
	        	
			    if (costCategoryId != -1)
			    {
			    	Cost cost = ((NonLaborAssignment)assignment).getCost();
			    	CostCategory category = cost != null ? cost.getCostCategory() : null;

			    	if (category == null || category.getInternalId() != costCategoryId) return false;
			    }
	        	
			    // Trivial case
			    if (skillId == -1) return true;
			    
			    // Skill
			    ExtIterator i = ((LaborAssignment)assignment).getSkills().extIterator();
			    // The assignment passes when any of its skills has the skill id.
			    i.rewind();
			    while (i.hasNext())
			    {
			    	Skill s = (Skill)i.next();
			    	
			    	if (s.getInternalId() == skillId) return true;
			    }

			    return false;
	        }
			
			return false;
		}
    }
    
    /**
     * Accepts the organization of the first current object that has one: issue, forum file,
     * resource, cost, assignment resource, non-labor resource, cost category, timesheet. With none
     * of them it rejects everything.
     */
    class OrgCurrentsCriteria implements Criteria {

		public OrgCurrentsCriteria() {}

		@Override
		public Object clone() {
			return new OrgCurrentsCriteria();
		}

		@Override
		public boolean accepts(Object object) {
			if (issueOf(FieldIteratorProvider.this) != null) {
				return object.equals(issueOf(FieldIteratorProvider.this).getOrganization());
			}
			if (forumFileOf(FieldIteratorProvider.this) != null) {
				return object.equals(forumFileOf(FieldIteratorProvider.this).getOrganization());
			}
			if (getResource() != null ) {
				return  object.equals(getResource().getOrganization());
			}
			if (costOf(FieldIteratorProvider.this) != null) {
				return object.equals(costOf(FieldIteratorProvider.this).getOrganization());
			}
			if ((isFlagged(FieldIteratorProvider.this) && laborAssignmentOf(FieldIteratorProvider.this).getResource() != null)) {
				return object.equals(laborAssignmentOf(FieldIteratorProvider.this).getResource().getOrganization());
			}
			if (nonLaborAssignmentOf(FieldIteratorProvider.this) != null && nonLaborAssignmentOf(FieldIteratorProvider.this).getResource() != null) {
				return object.equals(nonLaborAssignmentOf(FieldIteratorProvider.this).getResource().getOrganization());
			}
			if (costCategoryOf(FieldIteratorProvider.this) != null) {
				return object.equals(costCategoryOf(FieldIteratorProvider.this).getOrganization());
			}
			if (timesheetOf(FieldIteratorProvider.this) != null) {
				return object.equals(timesheetOf(FieldIteratorProvider.this).getOrganization());
			}
			return false;
		}
    	
    }
    private long timestamp;
    private WorkSchedule workSchedule;
    private WorkSchedule altWorkSchedule;
    public GroupByIteratorProvider groupByProvider = null;
    public Object groupByObject = null;
    private LinkedNodeList items = new LinkedNodeList<>();
    public HashSet<SPKey> spKeys = new HashSet<>();
    public HashSet<SPKey> otherSpKeys = new HashSet<>();

    /**
     * Criteria for limiting workpackages to a level range
     */
    static class WorkPackageTopLevelCriteria implements Criteria {
        public int minLevel, maxLevel;
        public boolean includeAll;
        public HashSet keys;

        public WorkPackageTopLevelCriteria(WorkPackageTopLevelCriteria cop) {
            this(cop.minLevel, cop.maxLevel, cop.keys, cop.includeAll);
        }

        private WorkPackageTopLevelCriteria(int minLevel, int maxLevel, HashSet keys, boolean includeAll) {
            this.minLevel = minLevel;
            this.maxLevel = maxLevel;
            this.keys = keys;
            this.includeAll = includeAll;
        }

        public boolean accepts(Object object) {
            // if provider strip to objects
            if (object instanceof Field.RangeLimitedFDP) object = ((Field.RangeLimitedFDP) object).getProvider();

            // Tasks of a keyed project are accepted only at outline level minLevel; work packages
            // of other projects when includeAll or within minLevel..maxLevel; any other task or
            // object is rejected.
            if (object instanceof Task) {
                final Task task = (Task) object;
                if (keys.contains(new SPKey(task.getProject()))) {
                    // top level
                    int level = task.getOutlineLevel();
                    return level >= minLevel && level <= minLevel;
                } else if (task.isWorkPackage()) {
                    // workpackage
                    if (includeAll) return true;

                    int level = task.getOutlineLevel();
                    return level >= minLevel && level <= maxLevel;
                } else {
                    // after workpackage
                    return false;
                }
            }

            return false;
        }

        @Override
        public Object clone() {
            return new WorkPackageTopLevelCriteria(this);
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof WorkPackageTopLevelCriteria)) return false;

            return ((WorkPackageTopLevelCriteria) object).minLevel == this.minLevel && ((WorkPackageTopLevelCriteria) object).maxLevel == this.maxLevel;
        }
    }

    /**
     * Accept Tasks matching a formula parenting criteria
     */
    static class WPfilterFormulaCriteria implements Criteria, SkeletalCriteria {
        public Criteria criteria;          // optional filter criteria (task)
        public HashSet projectKeys;        // keys of the work package tasks
        public HashSet versionKeys;        // keys of the projects

        /**
         * Built from iteratorFor with taskKeys and projectKeys; a non-null expression set adds a
         * FilterFormulaCriteria over those allowed providers.
         */
        public WPfilterFormulaCriteria(HashSet projectKeys, HashSet versionKeys, Sandbox sandbox, HashSet expressions) {
            this(projectKeys, versionKeys, (Criteria) null);
            if (expressions != null)
                this.criteria = new FilterFormulaCriteria(sandbox, expressions, null);
        }

        public WPfilterFormulaCriteria(HashSet projectKeys, HashSet versionKeys, Criteria filter) {
            this.projectKeys = projectKeys;
            this.versionKeys = versionKeys;
            criteria = filter;
        }

        public WPfilterFormulaCriteria(WPfilterFormulaCriteria cop) {
            projectKeys = cop.projectKeys;
            versionKeys = cop.versionKeys;
            this.criteria = cop.criteria;
        }

        @Override
        public boolean equals(Object object) {
            if (!super.equals(object))
                return false;

            return (object instanceof WPfilterFormulaCriteria)
                    && ((WPfilterFormulaCriteria) object).projectKeys.equals(projectKeys)
                    && ((WPfilterFormulaCriteria) object).versionKeys.equals(versionKeys);

        }

        @Override
        public Object clone() {
            return new WPfilterFormulaCriteria(this);
        }

        public boolean accepts(Object object) {
            if (criteria != null && !criteria.accepts(object)) return false;

            // if provider strip to objects
            if (object instanceof Field.RangeLimitedFDP) object = ((Field.RangeLimitedFDP) object).getProvider();

            // Task id providers: with no task keys the project key must match; otherwise a key
            // built from the task id, or the project key.
            if (object instanceof TaskIDProvider) {
                // task, match to provider
                final TaskIDProvider provider = (TaskIDProvider) object;
                if (projectKeys.isEmpty()) {
                    // project filters match version keys
                    return versionKeys.contains(new SPKey(provider.getProjectID(), provider.getVersion()));
                }

                // do we contain the task ID or the version that contains this task
                return projectKeys.contains(new SPKey(provider.getTaskId(), provider.getVersion()))
                        || versionKeys.contains(new SPKey(provider.getProjectID(), provider.getVersion()));
            } else if (object instanceof TaskProvider) {
                // Task providers: SPKey(parent) keys by the work package's project, as SPKey(Task)
                // does.
                final Task task = ((TaskProvider) object).getTask();
                if (task != null) {

                    if (projectKeys.isEmpty()) {
                        // project filters match version keys
                        return versionKeys.contains(new SPKey(task.getProject()));
                    }

                    // do we contain the task ID or the version that contains this task
                    final Task parent = task.getWorkPackage();
                    return (parent != null && projectKeys.contains(new SPKey(parent)))
                            || versionKeys.contains(new SPKey(task.getProject()));
                }
            }

            // Objects without a task pass.
            return true;
        }

        @Override
        public boolean matches(Object object) {
            // Skeleton test for work packages only: keyed by project or by SPKey(task), with an
            // inner skeletal criteria consulted when present; anything else gives false.
            if (object instanceof TaskProvider) {
                final Task task = ((TaskProvider) object).getTask();
                if (task != null && task.isWorkPackage()) {

                    // do we contain the task ID or the version that contains this task
                    if (projectKeys.isEmpty()) {
                        // project filters match version keys
                        if (versionKeys == null || !versionKeys.contains(new SPKey(task.getProject())))
                            return false;
                    } else if (!projectKeys.contains(new SPKey(task))) return false;
                    return criteria == null || !(criteria instanceof SkeletalCriteria)
                            || ((SkeletalCriteria) criteria).matches(object);
                }
            }

            return false;
        }
    }

    /**
     * List iterator wrapping an ExtIterator and tracking its position
     */
    public static class WrapperIterator implements ExtListIterator {
        public ExtIterator iterator;
        /**
         * Counts next() calls minus previous() calls since reset.
         */
        public int index = 0;

        public WrapperIterator(ExtIterator iterator) {
            this.iterator = iterator;
        }

        @Override
        public void reset() {
            iterator.reset();
            index = 0;
        }

        @Override
        public void moveToEnd() {
            iterator.moveToEnd();
            index = 99;
        }

        @Override
        public boolean hasPrevious() {
            return iterator.hasPrevious();
        }

        @Override
        public Object previous() {
            index--;
            return iterator.previous();
        }

        @Override
        public Object next() {
            index++;
            return iterator.next();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Object peek() {
            return iterator.peek();
        }

        @Override
        public Object current() {
            return iterator.peek();
        }

        @Override
        public void seek(Object object) {
            // restart and stop in front of the given object
            reset();
            while (hasNext()) {
                if (peek() == object) {
                    return;
                }
                next();
            }
        }

        @Override
        public int nextIndex() {
            return index;
        }

        @Override
        public int previousIndex() {
            return index - 1;
        }

        @Override
        public Object clone() {
            return new WrapperIterator((ExtIterator) iterator.clone());
        }

        @Override
        public void remove() {
            iterator.remove();
        }

        /**
         * Writes are ignored; the wrapped iterator stays unchanged.
         */
        @Override
        public void set(Object object) {
        }

        @Override
        public void add(Object object) {
        }

        @Override
        public void flush() {
        }

        @Override
        public void insertItem(Object object) {
        }

        @Override
        public void replaceItem(Object object) {
        }
    }

    /**
     * Criteria accepting outline nodes within a level range
     */
    static class specificLevelCriteria implements Criteria {
        public int minLevel, maxLevel;

        /**
         * From a filter: getLevel to getDepth inclusive.
         */
        public specificLevelCriteria(final FieldIteratorFilterProvider provider) {
            this.minLevel = provider.getLevel();
            this.maxLevel = provider.getDepth();
        }

        public specificLevelCriteria(int minLevel, int maxLevel) {
            this.minLevel = minLevel;
            this.maxLevel = maxLevel;
        }

        public specificLevelCriteria(specificLevelCriteria cop) {
            this.minLevel = cop.minLevel;
            this.maxLevel = cop.maxLevel;
        }

        @Override
        public boolean equals(Object object) {
            return (object instanceof specificLevelCriteria)
                    && ((specificLevelCriteria) object).minLevel == this.minLevel && ((specificLevelCriteria) object).maxLevel == this.maxLevel;
        }

        public boolean accepts(Object object) {
            // if provider strip to objects
            if (object instanceof Field.RangeLimitedFDP) object = ((Field.RangeLimitedFDP) object).getProvider();

            // Range-limited wrappers are unwrapped; objects that are not outline nodes fail.
            if (object instanceof OutlineNode) {
                final int level = ((OutlineNode) object).getOutlineLevel();
                return level >= minLevel && level <= maxLevel;
            }

            return false;
        }

        @Override
        public Object clone() {
            return new specificLevelCriteria(this);
        }
    }


    /**
     * Accepts users contained in a set, ordered by internal ID
     */
    static class UserIDCriteria implements Criteria {
        public TreeSet userIds;

        /**
         * Populate a set
         *
         * @param userIDs users
         */
        public UserIDCriteria(final Collection userIDs) {
            // Ordered by internal id with nulls first, so contains matches any provider with the
            // same internal id, user or not.
            this.userIds = new TreeSet(new Comparator() {
                public int compare(Object l, Object r) {
                    if (l == null) {
                        return r == null ? 0 : -1;
                    }

                    if (r == null) {
                        return 1;
                    }

                    final long lID = ((FieldDataProvider) l).getInternalId();
                    final long rID = ((FieldDataProvider) r).getInternalId();
                    if (lID < rID) {
                        return -1;
                    } else if (lID > rID) {
                        return 1;
                    }

                    return 0;
                }

                public boolean equals(Object object) {
                    return false;
                }
            });

            this.userIds.addAll(userIDs);
        }

        /**
         * Equal only when sharing the same set instance, which clone keeps.
         */
        @Override
        public boolean equals(Object object) {
            return (object instanceof UserIDCriteria)
                    && this.userIds == ((UserIDCriteria) object).userIds;
        }

        private UserIDCriteria() {
        }

        public boolean accepts(Object object) {
            if (object instanceof Field.RangeLimitedFDP) object = ((Field.RangeLimitedFDP) object).getProvider();

            // Users are tested directly, ranking objects through their user; anything else fails.
            if (object instanceof BasicUser) {
                return this.userIds.contains(object);
            } else if (object instanceof SandboxRankingData.RankingDataObject) {
                return this.userIds.contains(((SandboxRankingData.RankingDataObject) object).getUser());
            }

            return false;
        }

        public Object clone() {
            final UserIDCriteria criteria = new UserIDCriteria();
            criteria.userIds = this.userIds;
            return criteria;
        }
    }

    /**
     * Accepts objects with a single job classification
     */
    static class SingleJobClassCriteria implements Criteria {
        public long classId;

        /**
         * @param classification job classification
         */
        public SingleJobClassCriteria(final JobClassification classification) {
            // Only the id is kept; view records compare their aux key with it.
            this.classId = classification.getInternalId();
        }

        @Override
        public boolean equals(Object object) {
            return (object instanceof SingleJobClassCriteria);
        }

        public SingleJobClassCriteria(SingleJobClassCriteria c) {
            this.classId = c.classId;
        }

        public boolean accepts(Object object) {
            if (object instanceof Field.RangeLimitedFDP) object = ((Field.RangeLimitedFDP) object).getProvider();

            if (object instanceof ViewFieldDataProvider) {
                // check to see if the auxkey is equivalent
                return ((ViewFieldDataProvider) object).getAuxKey() == classId;
            } else if (object instanceof JobClassificationProvider) {
                JobClassification classification = ((JobClassificationProvider) object).getJobClassification();
                return classification != null && classification.getInternalId() == classId;
            }

            return false;
        }

        public Object clone() {
            return new SingleJobClassCriteria(this);
        }
    }

    /**
     * Accepts objects having a single skill
     */
    static class SingleSkillCriteria implements Criteria {
        public Skill skill;

        public SingleSkillCriteria(final Skill skill) {
            this.skill = skill;
        }

        public boolean accepts(Object object) {
            if (object instanceof Field.RangeLimitedFDP) object = ((Field.RangeLimitedFDP) object).getProvider();

            // Accepts skills providers whose skill list contains the skill; a null list fails.
            if (object instanceof SkillsProvider) {
                LinkedNodeList skills = ((SkillsProvider) object).getSkills();
                if (skills != null)
                    return skills.contains(skill);
            }

            return false;
        }

        public SingleSkillCriteria(SingleSkillCriteria c) {
            this(c.skill);
        }

        @Override
        public boolean equals(Object object) {
            return (object instanceof SingleSkillCriteria);
        }

        public Object clone() {
            return new SingleSkillCriteria(this);
        }
    }

    /**
     * Accepts objects having one of a set of skills
     */
    static class SkillCriteria implements Criteria {
        public HashSet skills;
        public Criteria filter;     // secondary filter
        public Sandbox sandbox;

        /**
         * Populate a set
         *
         * @param sbox    sandbox
         * @param skills  set
         * @param filters secondary filter
         */
        public SkillCriteria(final Sandbox sbox, final HashSet skills, final Criteria filters) {
            this.skills = skills;
            this.filter = filters;
            this.sandbox = sbox;
        }

        @Override
        public boolean equals(Object object) {
            return (object instanceof SkillCriteria);
        }

        public SkillCriteria(SkillCriteria c) {
            this(c.sandbox, c.skills, c.filter);
        }

        /**
         * The secondary filter must accept first. Then any of the object's skills in the set, or
         * its resource in the set, passes.
         */
        public boolean accepts(Object object) {
            if (filter != null && !filter.accepts(object)) return false;

            LinkedNodeList fieldSkills = null;
            if (object instanceof Field.RangeLimitedFDP) object = ((Field.RangeLimitedFDP) object).getProvider();

            if (object instanceof SkillsProvider) {
                fieldSkills = ((SkillsProvider) object).getSkills();
            }

            // check object skill sets
            if (fieldSkills != null) {
                Iterator skillIter = fieldSkills.iterator();
                while (skillIter.hasNext()) {
                    final Object skillObj = skillIter.next();
                    if (skills.contains(skillObj)) {
                        return true;
                    }
                }
            }

            // check skill relative to object
            if (object instanceof ResourceProvider) {
                final Resource resource = ((ResourceProvider) object).getResource(sandbox);
                if (resource != null) {
                    return skills.contains(resource);
                }
            }

            return false;
        }

        public Object clone() {
            return new SkillCriteria(this);
        }
    }

    /**
     * Accepts a skill belonging to the current context: a skill of the project's or task's labor
     * assignments, of the current organization's resources, of the assignment's resource or the
     * assignment, of the resource or of the timesheet's resource. With none of these, every skill
     * passes.
     */
    class SkillCurrentsCriteria implements Criteria {
        public FieldIteratorFilterProvider filterProvider;        // secondary set

        /**
         * Population currents skill set
         *
         * @param filterProvider secondary set for objects being tested
         */
        public SkillCurrentsCriteria(final FieldIteratorFilterProvider filterProvider) {
            this.filterProvider = filterProvider;
        }

        public boolean accepts(Object object) {
            if (isProjectLevelOf(FieldIteratorProvider.this) || isTaskLevelOf(FieldIteratorProvider.this)) {
                // check the skills of the matching labor assignments
                final ExtIterator laborIter = new LaborAssignmentIterator(filteredIteratorOf(FieldIteratorProvider.this, filterProvider),
                        organizationOf(FieldIteratorProvider.this), jobClassificationOf(FieldIteratorProvider.this), skillOf(FieldIteratorProvider.this));
                laborIter.reset();
                while (laborIter.hasNext()) {
                    final Object laborObj = laborIter.next();
                    final LinkedNodeList skills = ((LaborAssignment) laborObj).getSkills();
                    if (skills != null && skills.contains(object)) return true;
                }

                return false;
            } else if (organizationOf(FieldIteratorProvider.this) != null) {
                // we are looking at the resources organization or a specific set of its resources
                final ExtIterator idIter = (filterProvider.acceptsObject(organizationOf(FieldIteratorProvider.this))
                        ? sandboxOf(FieldIteratorProvider.this).singletonIterator(organizationOf(FieldIteratorProvider.this))
                        : sandboxOf(FieldIteratorProvider.this).lookupIterator(organizationOf(FieldIteratorProvider.this)));

                idIter.reset();
                while (idIter.hasNext()) {
                    final LinkedNodeList skills = ((LaborResource) idIter.next()).getSkills();
                    if (skills != null && skills.contains(object)) return true;
                }

                return false;
            } else if (isFlagged(FieldIteratorProvider.this) && laborAssignmentOf(FieldIteratorProvider.this).getResource() instanceof LaborResource) {
                return ((LaborResource) laborAssignmentOf(FieldIteratorProvider.this).getResource()).getSkills()
                        .contains(object);
            } else if (isFlagged(FieldIteratorProvider.this) && laborAssignmentOf(FieldIteratorProvider.this).getSkills() != null) {
                return laborAssignmentOf(FieldIteratorProvider.this).getSkills().contains(object);
            } else if (getResource() != null) {
                return getResource().getSkills().contains(object);
            } else if (timesheetOf(FieldIteratorProvider.this) != null) {
                return timesheetOf(FieldIteratorProvider.this).getResource().getSkills().contains(object);
            } else {
                return true;
            }
        }

        public Object clone() {
            return new SkillCurrentsCriteria(filterProvider);
        }
    }

    /**
     * Accepts the task of the first current issue, forum file, assignment, timesheet, task step or
     * non-labor assignment. Otherwise a task passes when it has an assignment of the current
     * resource or cost, or one with the current job class, skill or organization; anything else
     * passes.
     */
    class TaskCurrentsCriteria implements Criteria {
        public TaskCurrentsCriteria() {
        }

        public boolean accepts(Object object) {
            if (issueOf(FieldIteratorProvider.this) != null) {
                return object.equals(issueOf(FieldIteratorProvider.this).getTask(sandboxOf(FieldIteratorProvider.this)));
            } else if (forumFileOf(FieldIteratorProvider.this) != null) {
                return object.equals(forumFileOf(FieldIteratorProvider.this).getTask(sandboxOf(FieldIteratorProvider.this)));
            } else if (isFlagged(FieldIteratorProvider.this) && laborAssignmentOf(FieldIteratorProvider.this).getTask() != null) {
                return (object.equals(laborAssignmentOf(FieldIteratorProvider.this).getTask()));
            } else if (timesheetOf(FieldIteratorProvider.this) != null) {
                return (object.equals(timesheetOf(FieldIteratorProvider.this).getTask()));
            } else if (taskStepOf(FieldIteratorProvider.this) != null) {
                return (object.equals(taskStepOf(FieldIteratorProvider.this).getTask()));
            } else if (nonLaborAssignmentOf(FieldIteratorProvider.this) != null
                    && nonLaborAssignmentOf(FieldIteratorProvider.this).getTask() != null) {
                return (object.equals(nonLaborAssignmentOf(FieldIteratorProvider.this).getTask()));
            } else if (object instanceof Task) {
                Task objTask = (Task) object;
                if (laborResourceOf(FieldIteratorProvider.this) != null) {
                    return objTask.findAssignment((Resource) laborResourceOf(FieldIteratorProvider.this), (Assignment) null) != null;
                } else if (costOf(FieldIteratorProvider.this) != null) {
                    return objTask.findAssignment((Resource) costOf(FieldIteratorProvider.this), (Assignment) null) != null;
                } else if (jobClassificationOf(FieldIteratorProvider.this) != null) {
                    return objTask.hasAssignmentWithClassification(jobClassificationOf(FieldIteratorProvider.this));
                } else if (skillOf(FieldIteratorProvider.this) != null) {
                    return objTask.hasAssignmentWithSkill(skillOf(FieldIteratorProvider.this));
                } else if (organizationOf(FieldIteratorProvider.this) != null) {
                    return objTask.hasAssignmentInOrganization(organizationOf(FieldIteratorProvider.this));
                }
            }

            // With no current that constrains tasks, every object is accepted.
            return true;
        }

        public Object clone() {
            return new TaskCurrentsCriteria();
        }
    }
}

