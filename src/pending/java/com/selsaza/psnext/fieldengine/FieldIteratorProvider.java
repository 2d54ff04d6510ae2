package com.selsaza.psnext.fieldengine;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.ComboCache;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.mywork.MyAssignmentInputs;
import com.selsaza.psnext.mywork.MyTaskInputs;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectIDProvider;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.projectplanner.TaskStep;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.NestedIterator;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

public class FieldIteratorProvider implements FDPContextProvider {

    public static interface FieldIteratorFilterProvider {
        public FilterField getFilterField();

        public ExpressionField getExpressionField();

        public int getFilterType();

        public int getLevel();

        public int getDepth();

        public Slot getSlot();

        public int getMode();

        public boolean acceptsLevel(int i);

        public boolean acceptsType(int i);

        public boolean hasFilterValues();

        public boolean accepts(Sandbox sandbox, FieldDataProvider fdp);

        public boolean acceptsObject(Object obj);

        public boolean isLevelEnabled(int level);

        public boolean isActive();
    }

    public static class SPKey
            extends ComboCache.ComboKey {
        public SPKey(ProjectIDProvider pid) {
            super(pid.getProjectID(), pid.getVersion());
        }

        public SPKey(long spid, int vid) {
            super(spid, vid);
        }

        public SPKey(TaskIDProvider tid) {
            super(tid.getProjectId(), tid.getVersion());
        }

        @Override
        public int hashCode() {
            // Only the id feeds the hash, never the version, so keys that equals treats as
            // matching (same id, one version -1) always land in the same bucket. The cast keeps
            // only the low 32 bits of the id.
            return (int) getId();
        }

        @Override
        public boolean equals(Object other) {
            // Any ComboKey can match, not only SPKey, so equality may not be symmetric when the
            // other key's class defines equals differently.
            if (other instanceof ComboCache.ComboKey) {
                ComboCache.ComboKey ck = (ComboCache.ComboKey) other;
                if (getId() == ck.getId()) {
                    // a version of -1 matches any version
                    return getVersion() == ck.getVersion() ||
                           getVersion() == -1 ||
                           ck.getVersion() == -1;
                }
            }
            return false;
        }
    }

    private interface ContextGrabber {
        public void setContext(int id, Object ctx);

        public FieldDataProvider getContext(int id);

        public void clear();

        public void copyFrom(ContextGrabber other);

        public Object getValue();

        public void setValue(Object obj);

        public Object getBySandbox(Sandbox sandbox);

        public void assignState(Object state);

        public FieldDataProvider findProvider(int id, Object extra);

        public Object getInSandbox(Sandbox sandbox);

        public void loadSnapshot(Object state);
    }

    private interface ContextGrabberWithPrev
            extends ContextGrabber {
        public FieldDataProvider getPrevContext(int id);

        public Object clone();
    }

    public interface GroupByIteratorProvider {
        public ExtIterator iterateGroup(int groupBy);
    }

    private static final ResourceBundle bundle = ExtResourceBundle.forBaseName(
            "fieldengine.FieldIteratorProvider");
    public static final String[] levelNames = new String[] {
            bundle.getString("None"),
            bundle.getString("Parents_Only"),
            bundle.getString("Children_Only"),
            bundle.getString("Specific_Levels")};
    public static final boolean[] flags = new boolean[34];
    private Sandbox sandbox;
    private long contextId;
    private Slot slot;
    private WorkSchedule schedule;
    private WorkSchedule altSchedule;
    public GroupByIteratorProvider groupBy = null;
    public Object contextValue = null;
    private LinkedNodeList<Project> projects = new LinkedNodeList<Project>();
    private LinkedNodeList entries = new LinkedNodeList();
    public HashSet<SPKey> projectKeys = new HashSet<SPKey>();
    public HashSet<SPKey> taskKeys = new HashSet<SPKey>();
    private LinkedNodeList<TaskIDProvider> taskIds = new
            LinkedNodeList<TaskIDProvider>();
    private Stack stack;
    public transient HashSet[] hashSets;
    public boolean filtered = false;
    public boolean active = false;
    public long asOfTime;
    public Object extra;
    public ContextGrabber grabber;
    public ContextGrabberWithPrev grabberWithPrev;
    public Object context;
    public Object auxState;

    static {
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
    private int depth = 0;
    private FilterField filterField = null;
    private ExtIterator cachedIterator = null;

    public FieldIteratorProvider(Sandbox sandbox) {
        this(sandbox, 128L);
    }

    public FieldIteratorProvider(Sandbox sandbox, long scopeId) {
        this.stack = new Stack();
        this.sandbox = sandbox;
        this.contextId = scopeId;

        this.grabberWithPrev = new CHWithPrev();
        this.grabber = new CH();
        this.extra = null;
        // Any scope other than the default 128 starts at depth 3.
        if (scopeId != 128L) {
            this.depth = 3;
        }
    }

    public void deepCopyFrom(FieldIteratorProvider that) {
        // Copying onto itself would clear the collections it is reading from, so this case is
        // rejected.
        if (that == this) {
            Verify.check(false, "Should only deep copy to a different object.");
            return;
        }
        this.sandbox = that.sandbox;
        this.altSchedule = that.altSchedule;
        this.grabber.copyFrom(that.grabber);
        this.grabberWithPrev.copyFrom(that.grabberWithPrev);
        this.extra = DataHolder.copyArray(that.extra);
        this.schedule = that.schedule;
        this.slot = that.slot;
        this.context = that.context;

        this.auxState = that.auxState;

        if (that.hashSets != null) {
            // The new array always has 34 slots, while the loop copies only as many as the source
            // array holds. Each set is copied, so later changes on either side stay separate.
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
        // Projects and entries are copied element by element into fresh lists, so the two objects
        // never share list nodes.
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

    public final void setContext(int id, Object ctx) {
        // Id 0 denotes the user data block. resolveContext returns the sandbox's block for it, so
        // a context is never stored under that id.
        if (id == 0) {
            return;
        }
        this.grabberWithPrev.setContext(id, ctx);
    }

    public final void putContext(int id, Object ctx) {
        if (id == 0) {
            return;
        }
        // view providers also register a holder under the underlying provider's id
        if ((id < -1) && (ctx instanceof ViewFieldDataProvider)) {
            FieldDataProviderProvider fdpp =
                    ((ViewFieldDataProvider) ctx).createHolder(this.sandbox);
            if (fdpp != null) {
                this.grabberWithPrev.setContext(fdpp.getFieldDataProviderId(),
                                                fdpp);
            }
        }
        this.grabberWithPrev.setContext(id, ctx);
    }

    public boolean hasContext(ContextGrabber grabber, int id) {
        // Id 0 always counts as present because it resolves to the user data block.
        if (id == 0) {
            return true;
        }
        if (grabber.getContext(id) == null) {
            return false;
        }
        return true;
    }

    public FieldDataProvider resolveContext(ContextGrabber grabber, int id) {
        if (id == 0) {
            return this.sandbox.getUserDataBlock();
        }
        FieldDataProvider fdp = grabber.getContext(id);
        if (fdp != null) {
            // Providers of providers are resolved lazily. The resolved result replaces the holder
            // in the grabber, so later lookups skip this step, and a null result is stored as
            // well.
            if ((fdp instanceof FieldDataProviderProvider)) {
                fdp = ((FieldDataProviderProvider) fdp).getFieldDataProvider();
                grabber.setContext(id, fdp);

                if (fdp == null) {

                    return null;
                }
            }
            // A resolved project context is opened as of asOfTime before it is returned.
            if (id == 1) {
                ((Project) fdp).openAnywhere(this.asOfTime);
            }
        }
        return fdp;
    }

    @Override
    public final FieldDataProvider getCurrent(int id) {
        return resolveContext(this.grabberWithPrev, id);
    }

    public final boolean hasCurrent(int id) {
        return hasContext(this.grabberWithPrev, id);
    }

    public final void setCurrent(int id, Object ctx) {
        this.grabber.setContext(id, ctx);
    }

    public final FieldDataProvider getCurrentBase(int id) {
        return this.grabber.getContext(id);
    }

    public final FieldDataProvider getPreviousOr(int id) {
        return this.grabberWithPrev.findProvider(id, this.extra);
    }

    public final FieldDataProvider getPrevAt(int id) {
        return this.grabberWithPrev.getPrevContext(id);
    }

    public FieldDataProvider getProjectContext() {
        return this.grabberWithPrev.getContext(1);
    }

    private Project currentProject() {
        return (Project) getCurrent(1);
    }

    private boolean hasProject() {
        return hasCurrent(1);
    }

    private Task currentTask() {
        return (Task) getCurrent(2);
    }

    private boolean hasTask() {
        return hasCurrent(2);
    }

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

    public LaborResource getResource() {
        LaborResource r = (LaborResource) getCurrent(6);
        // When no resource is in context, this falls back to the labor resource of the current
        // user, if one is set.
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

    @Override
    public Sandbox getSandbox() {
        return this.sandbox;
    }

    public long getScope() {
        return this.contextId;
    }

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
                // Slots whose static flag is set keep their sets across clearAll. Every other slot
                // is dropped.
                if ((this.hashSets[i] != null) && (!flags[i])) {
                    this.hashSets[i] = null;
                }
            }
        }
        this.groupBy = null;
        this.contextValue = null;
    }

    public void beginLoad(Slot slot, boolean fullReset) {
        this.extra = this.grabberWithPrev.getBySandbox(this.sandbox);
        this.schedule = getSchedule();
        this.slot = slot;
        this.context = null;
        this.auxState = null;
        // Without a full reset and with no project in context, the project, entry and key lists
        // are kept as they are.
        if ((!fullReset) && (!hasProject())) {
            return;
        }
        this.projects.clear();
        this.entries.clear();
        this.projectKeys.clear();
        this.taskKeys.clear();
        this.taskIds.clear();
        // After a reset with no project in context, all lists stay empty.
        if (!hasProject()) {
            return;
        }
        Project p = currentProject();
        if (p == null) {
            return;
        }
        this.projects.add(p);
        this.entries.add(p);
        this.projectKeys.add(new SPKey(p));
    }

    public void setList(int id, LinkedNodeList list) {
        // Id -1 is ignored. Id 1 also rebuilds the project lists, after which the list is still
        // copied into the slot-1 set.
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
        // setForId is expected to return a non-null set, which is then replaced by the list's
        // contents.
        HashSet hs = setForId(id);
        hs.clear();
        hs.addAll(list);
    }

    public void addItem(Object obj) {
        this.entries.add(obj);
    }

    public Iterator iterateItems() {
        return this.entries.iterator();
    }

    public void collect(Collection output, int id) {
        HashSet hs = getProviders(id);

        // A provider already in context wins. The level's set is narrowed to just that provider,
        // and only that provider is output.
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

    public void collectDefault(Collection output) {
        collect(output, 1);
    }

    public void collectAll(Collection output) {
        collect(output, 6);
        collect(output, 10);
        collect(output, 11);
        collect(output, 7);
        collect(output, 8);
        collect(output, 9);
    }

    public Iterator iterateLevel(int id) {
        // Level 1 (projects) is never iterated through here, and neither is a level that has no
        // set.
        if ((id == 1) || (this.hashSets == null) || (this.hashSets[id] == null)) {
            return null;
        }
        return this.hashSets[id].iterator();
    }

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

    public String toHtmlLabel() {

        Iterator i = iterateItems();
        if (i.hasNext()) {
            int len = 0;
            StringBuffer b = new StringBuffer("<html>");
            b.append(i.next().toString());
            // Subtracts the six characters of "<html>" so that only the visible text is counted.
            // After more than 110 visible characters, the next separator becomes a line break and
            // the count restarts.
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

    public void appendSection(StringBuffer buf, int filterId, String label) {
        StringBuffer bufx = new StringBuffer();
        // Items are built into a separate buffer so that an empty section adds neither a label nor
        // a separator.
        appendItems(bufx, filterId, 0);
        if (bufx.length() > 0) {
            if (buf.length() > 0) {
                buf.append("<br>");
            }
            buf.append("<B>");
            buf.append(label);
            buf.append("</B> ");
            // Long item lists start on their own line below the bold label.
            if (bufx.length() > 110) {
                buf.append("<br>");
            }
            buf.append(bufx);
        }
    }

    private int appendItems(StringBuffer buf, int filterId, int len) {
        HashSet set = getProviders(filterId);
        if (set != null) {
            // Hierarchical categories sort before everything else and keep their tree order. Other
            // objects sort by their toString text. Two objects with equal text collapse into one
            // entry in the TreeSet.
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
                    // Root categories show their plain name. Nested ones show a path starting at
                    // level 1.
                    if (c.getParent() == null) {
                        value = obj.toString();
                    } else {
                        value = c.getPathName(1, -1);
                    }
                } else {
                    value = obj.toString();
                }
                len += value.length();
                buf.append(value);
            }   }
        return len;
    }

    public void addTask(TaskIDProvider t) {
        this.taskIds.add(t);
        this.taskKeys.add(new SPKey(t));
    }

    public ExtListIterator projectIterator() {
        return this.projects.extListIterator();
    }

    public Collection getProjects() {
        return this.projects;
    }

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
            // When projects are kept, each one is added to the entries again, so repeated calls
            // can list the same project more than once.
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

    public void addObject(Object obj) {
        if ((obj instanceof FieldDataProvider)) {
            addItem((FieldDataProvider) obj);
        }
    }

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

    public void addProject(Project p) {
        addProjectIfAbsent(p);
        this.projectKeys.add(new SPKey(p));
    }

    public void addProjectIfAbsent(Project p) {
        HashSet xs = getProviders(1);
        // Skips the project list only when the slot-1 set already holds it. The entries list still
        // gets the project either way.
        if ((xs == null) || (!xs.contains(p))) {
            this.projects.add(p);
        }
        addObject(p);
    }

    public void resetAll() {
        clearAll();
        commitSchedule();
    }

    public void commitSchedule() {
        // The state captured in extra by beginLoad is saved into the prev-aware grabber, and the
        // schedule becomes the alternate schedule.
        this.grabberWithPrev.assignState(this.extra);
        this.grabber.clear();
        this.altSchedule = this.schedule;
        this.groupBy = null;
        this.contextValue = null;
    }

    public void pushState() {
        pushTo(this.stack);
    }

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

    public void recordDelta() {
        // The delta is read even when it is then discarded by the early return below.
        UserDataBlock.WithDelta updates = this.sandbox.getUserDataBlock().getDelta();
        // Only a frame whose top entry is still the null placeholder from pushTo gets the delta.
        // An empty stack or an already filled frame leaves the stack unchanged.
        if ((this.stack.isEmpty()) || (this.stack.peek() != null)) {
            return;
        }
        this.stack.pop();
        this.stack.push(updates);
    }

    /**
     * Pops in the reverse of the order pushTo pushes: delta slot first, then alternate schedule,
     * then the prev-aware grabber's value, then the plain grabber's value. Each state therefore
     * takes exactly four stack entries.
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

    public static void copyStack(Stack source, Stack dest) {
        if (source.isEmpty()) {
            return;
        }
        // Reads absolute positions 0 to 3, so only the bottom frame on the source stack is copied.
        // The two grabber values are copied as arrays, while the schedule and delta are shared by
        // reference.
        dest.push(DataHolder.copyArray(source.get(0)));
        dest.push(DataHolder.copyArray(source.get(1)));
        dest.push(source.get(2));
        dest.push(source.get(3));
    }

    public void restoreFromStack(Stack s) {
        // Reads the bottom frame by absolute index and leaves the stack unchanged, unlike popFrom.
        // The order matches the push order in pushTo.
        Object xs = s.get(3);
        if (xs != null) {
            this.sandbox.getUserDataBlock().applyDelta(xs);
        }
        this.altSchedule = ((WorkSchedule) s.get(2));
        this.grabberWithPrev.setValue(s.get(1));
        this.grabber.setValue(s.get(0));
    }

    public Object snapshotState(Object extraState) {
        // Holds five entries even though the initial capacity is four. restoreSnapshot relies on
        // this exact order: grabber, prev-aware grabber, alternate schedule, extra state, context.
        Vector s = new Vector(4);
        s.add(this.grabber.getInSandbox(getSandbox()));
        s.add(this.grabberWithPrev.getInSandbox(getSandbox()));
        s.add(this.altSchedule);
        s.add(extraState);
        s.add(this.context);
        return s;
    }

    public void restoreSnapshot(Object snapshot) {
        Vector ss = (Vector) snapshot;
        this.context = ss.get(4);
        // The delta at index 3 is always applied here, with no null check, unlike popFrom and
        // restoreFromStack.
        this.sandbox.getUserDataBlock().applyDelta(ss.get(3));
        this.altSchedule = ((WorkSchedule) ss.get(2));
        this.grabberWithPrev.loadSnapshot(ss.get(1));
        this.grabber.loadSnapshot(ss.get(0));
    }

    public ExtIterator buildIterator(FieldDataProvider fdp, int id, FieldIteratorFilterProvider ifp) {
        // A flagged task or hierarchical category at its own level iterates its summary children
        // directly.
        if ((fdp != null) && (fdp.getFieldDataProviderId() == id) && (DefaultFieldListProvider.isFlagged(id)) && (((fdp instanceof Task)) || ((fdp instanceof BasicHierarchicalCategory)))) {
            return fdp.getSummaryIterator();
        }
        // A view provider does not iterate over its own level.
        if ((id < -1) && (fdp != null) && (fdp.getFieldDataProviderId() == id)) {
            return null;
        }
        ExtIterator ret = iteratorFor(id, ifp);
        // Returns null when the single candidate is the provider already being iterated, so that
        // an object is not nested under itself.
        if (((ret instanceof OneObjectExtIterator)) && (fdp != null) && (((FieldDataProvider) ret.peek()).getFieldDataProviderId() == fdp.getFieldDataProviderId())) {
            return null;
        }
        return applyCriteria(ret, getCriteria(id));
    }

    public ExtIterator buildSummaryIterator(FieldDataProvider fdp, int id, FieldIteratorFilterProvider ifp) {
        if ((fdp != null) && (DefaultFieldListProvider.isFlagged(fdp.getFieldDataProviderId()))) {
            boolean atTop = id == fdp.getFieldDataProviderId();
            // Below the top level, an object already in context is the only candidate at that
            // level.
            if ((!atTop) && (hasCurrent(id))) {
                return new OneObjectExtIterator(getCurrent(id));
            }
            ExtIterator itr = fdp.getSummaryIterator();
            if (atTop) {
                return itr;
            }
            if (itr != null) {
                // Each summary child is expanded into the requested level through the group
                // provider.
                return new NestedIterator(itr, summaryGroupProvider(id, ifp));
            }
        }
        return buildIterator(fdp, id, ifp);
    }
}
