package com.selsaza.psnext.fieldengine;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.projectplanner.TaskIterator;
import com.selsaza.psnext.reports.BasicBlock;
import com.selsaza.psnext.reports.Block;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.CompoundCriteria;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorProvider;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

// FieldIteratorProvider provides the iterators and filtering criteria used to walk the objects of report blocks.
// Iterators may iterate over OutlineNodes or FieldDataProviders.
public class FieldIteratorProvider implements FDPContextProvider {
    private static final ResourceBundle bundle = ExtResourceBundle.forBaseName("fieldengine.FieldIteratorProvider");

    public final static String[] levelNames = {bundle.getString("None"),
            bundle.getString("Parents_Only"),
            bundle.getString("Children_Only"),
            bundle.getString("Specific_Levels")};
    public final static boolean[] flags = new boolean[34];
    private LinkedNodeList<Project> _projects = new LinkedNodeList<>();
    public HashSet<SPKey> projectKeys = new HashSet<>();
    private LinkedNodeList<TaskIDProvider> taskIds = new LinkedNodeList<>();
    public HashSet<SPKey> taskKeys = new HashSet<>();
    public boolean active = false;
    public ContextGrabber grabber;
    public ContextGrabberWithPrev grabberWithPrev;
    public Object contextValue = null;
    public Object context;
    public long asOfTime;
    public Object extra;

    private Slot slot;
    private WorkSchedule schedule;
    private WorkSchedule altSchedule;
    private int depth = 0;
    private FilterField filterField = null;

    private ExtIterator cachedIterator = null;

    public GroupByIteratorProvider groupBy = null;
    private Sandbox sandbox;
    public transient HashSet[] hashSets;
    private LinkedNodeList entries = new LinkedNodeList<>();
    public Object auxState;

    /*---------------------------------------interface FieldIteratorFilterProvider-----------------------------------*/
    public interface FieldIteratorFilterProvider {
        public boolean acceptsProvider(Sandbox sandbox, FieldDataProvider fdp);

        public boolean acceptsObject(Object obj);

        int getFilterType();

        int getLevel();

        boolean acceptsLevel(int level);

        Slot getSlot();

        FilterField getFilterField();

        ExpressionField getExpressionField();

        boolean hasFilterValues();

        int getDepth();

        int getMode();

        boolean acceptsType(int type);

        boolean isActive();

        boolean isLevelEnabled(int level);
    }

    /*
     *  Returns a copy of the context grabber
     *
     */
    public Object copyGrabber() {
        return grabberWithPrev.clone();
    }

    /*---------------------------------------inner class MatchesFDPIDCriteria-----------------------------------*/
    class MatchesFDPIDCriteria implements Criteria {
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
            // The criteria is immutable after construction, so the same instance serves as its
            // clone.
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
        public ExtIterator iterator(Object obj) {
            FieldDataProvider fdp = null;
            // Range-limited wrappers are unwrapped so that the context and id come from the
            // underlying provider.
            if (obj instanceof Field.RangeLimitedFDP)
                fdp = ((Field.RangeLimitedFDP) obj).getProvider();
            else
                fdp = (FieldDataProvider) obj;
            // The current provider of this id is swapped in only for the build, so the iterator is
            // built with fdp as context. The finally block restores the old value even when
            // building throws.
            FieldDataProvider old = getCurrent(fdp.getFieldDataProviderId());
            putContext(fdp.getFieldDataProviderId(), fdp);
            try {
                return buildIterator(fdp, fdpId, filterProvider);
            } finally {
                // restore the previous context
                putContext(fdp.getFieldDataProviderId(), old);
            }
        }
    }
    /*---------------------------------------inner class PreLoadCriteria-----------------------------------*/
    static class PreLoadCriteria implements Criteria {
        public long loadDepth = 0;
        public PreLoadCriteria(long loadDepth) {
            this.loadDepth = loadDepth;
        }
        public PreLoadCriteria(PreLoadCriteria that) {
            loadDepth = that.loadDepth;
        }
        @Override
        public boolean equals(Object obj) {
            // All PreLoadCriteria compare equal whatever their loadDepth.
            return obj instanceof PreLoadCriteria;
        }

        @Override
        public boolean accepts(Object obj) {
            // An interrupted thread rejects every remaining project and stops further opening. The
            // project is opened as a side effect of filtering.
            if (Thread.currentThread().isInterrupted())
                return false;
            if (obj instanceof Project) {
                Project p = (Project) obj;
                p.openAnywhere(loadDepth);
            }
            return true;
        }
        @Override
        public Object clone() {
            return new PreLoadCriteria(this);
        }
    }

    /*---------------------------------------inner class childrenCriteria-----------------------------------*/
    static class childrenCriteria implements Criteria {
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
            // Range-limited wrappers are tested by their underlying provider. Objects that are not
            // outline nodes are always rejected.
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

        // With tasks or projects present, the result iterates the keys of the non-labor costs that
        // apply to the current organization, not the tasks themselves. Duplicates collapse in the
        // set.
        if (hasTask() || hasProject()) {
            // collect the costs of the non-labor assignments of the tasks
            HashSet costs = new HashSet();
            ExtIterator iter = getDefaultIterator(filterProvider);
            for (iter.reset(); iter.hasNext();) {
                Task task = (Task) iter.next();
                ExtIterator as = task.getAssignments();
                for (as.reset(); as.hasNext(); as.next()) {
                    Cost cost = ((NonLaborAssignment) as.peek()).getCost();
                    if (cost.appliesTo(currentOrganization()))
                        costs.add(cost.getKey());
                }
            }
            return new CollectionExtIterator(costs);
        }
        if (currentOrganization() != null) {
            // Chooses the primary iterator when the filter accepts the organization itself,
            // otherwise the secondary one.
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
        int myLevel = node.getOutlineLevel();
        if (myLevel == level) {
            accepted.add(node);
        } else if (myLevel < level) {

            // Recursion stops below the target level, and a null child iterator is treated as a
            // leaf.
            for (ExtIterator iter = node.getChildren(); iter != null && iter.hasNext();) {
                collectNodesAtLevel(accepted, level,  (OutlineNode) iter.next());
            }
        }
    }

    private ExtIterator nodesAtLevel(int level, OutlineNode node) {
        LinkedNodeList accepted = new LinkedNodeList();
        collectNodesAtLevel(accepted, level, node);
        return accepted.extIterator();
    }

    private OutlineNode findTopNode(OutlineNode root, int level) {
        OutlineNode min = root;
        int minLevel = Integer.MAX_VALUE;
        ExtIterator iterChildren = getIterator(level);
        for (iterChildren.reset(); iterChildren.hasNext();) {
            OutlineNode currentNode =  (OutlineNode) iterChildren.next();
            // Keeps the shallowest node. When levels tie, the parent's children are scanned and
            // whichever of the two comes first wins. Returns root when the iterator is empty.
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
            switch (provider.getFilterType()) {
                // Filter types: 0 keeps level 0 only, 1 keeps level 0 nodes with children, 2 keeps
                // leaves, and 3 keeps exactly the provider's level.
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
        // Reached for a null provider, or for a filter type outside 0..3, which returns null
        // without failing the check.
        Verify.check(provider != null, "Should always have a filter when this method is called");
        return null;
    }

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
        if (levelProvider != null && levelProvider.acceptsType(type)) {
            switch (levelProvider.getFilterType()) {
                // Type 0 needs no filtering, so applyFilter passes the iterator through unchanged.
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
        // Lazily created with one slot per provider id 0..33; an id outside that range throws.
        if (hashSets == null)
            hashSets = new HashSet[34];
        if (hashSets[index] == null)
            hashSets[index] = new HashSet();
        return hashSets[index];
    }
    public void addProvider(FieldDataProvider fdp) {
        putProvider(fdp.getFieldDataProviderId(), fdp);
    }

    public void putProvider(int fdpId, FieldDataProvider entry) {
        setForId(fdpId).add(entry);
    }

    public HashSet getProviders(int fdpId) {
        // Returns null rather than an empty set, so callers can test for providers with a single
        // null check. Ids 0 and 34 and above always give null.
        return fdpId > 0 && fdpId < 34 && hashSets != null && hashSets[fdpId] != null
                && !hashSets[fdpId].isEmpty() ? hashSets[fdpId] : null;
    }
    public boolean hasProviders(int id) {
        // Unlike getProviders, the id is not range checked; 34 or more throws
        // ArrayIndexOutOfBoundsException once hashSets exists.
        return hashSets != null && hashSets[id] != null && !hashSets[id].isEmpty();
    }

    // Gets the tasks, opening the work packages as needed
    public LinkedNodeList getTasks() {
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
     * Get the slot
     *
     * @return the slot
     */
    public Slot getSlot() {
        if (slot != null)
            return slot;

        // Without a set slot, this spans the earliest project start to the latest finish. With no
        // projects, it is a zero-length slot at the sandbox's current time.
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
        return altSchedule;
    }

    public void setSchedule(WorkSchedule sched) {
        altSchedule = sched;
    }

    public WorkSchedule computeSchedule() {
        // if all projects share the same schedule, return it
        WorkSchedule first = null;
        // Returns a shared schedule only if every project's ranges match the first. Otherwise, or
        // with no projects, a new default schedule with the all-period name is returned.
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
        Criteria criteria = buildCriteria(filterProvider);
        return applyCriteria(iterator, criteria);
    }

    public ExtIterator applyCriteria(ExtIterator iterator, Criteria criteria) {
        // A task iterator may take the criteria itself
        if (criteria != null) {
            // setCriteriaOnce may refuse, for example when the iterator already holds a criteria;
            // the iterator is then wrapped instead, so the criteria is never lost.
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
        int mode = filterProvider.getMode();
        boolean nested = false;
        boolean masking = false;
        if (filterProvider instanceof Block) {
            Block block = (Block) filterProvider;
            if (block.usesHierarchy() && block.getSourceField() instanceof HierarchyMaskingField)
                masking = true;
            while (block != null) {
                if (block.getIndex() > 1000) {
                    nested = true;
                    break;
                }
                block = (Block) block.getParent2();
            }
        }
        // If nested, the locally collected providers are not applied
        Criteria criteria = nested ? null : buildCriteriaForId(mode, filterProvider);
        // A hierarchy masking source field forces a FilterFormulaCriteria even when the provider
        // has no filter field, expression field or collected providers.
        if (masking || hasFilters(filterProvider))
            criteria = new FilterFormulaCriteria(sandbox, filterProvider, nested ? null : getProviders(mode), criteria);
        return criteria;
    }
    public Criteria getCriteria(int id) {
        Criteria criteria = buildCriteriaForId(id, null);
        HashSet providers = getProviders(id);
        if (providers != null) // the providers contribute further criteria
            criteria = new FilterFormulaCriteria(sandbox, providers, criteria);
        return criteria;
    }

    public boolean matchesFilterMode(int val) {
        int tmp = getFilterMode();
        return Sandbox.hasBit(tmp, val);
    }

    public void setFilterField(FilterField field) {
        if (field != null) {
            // Fields with option twenty are refused with a message, and the previous filter field
            // is kept.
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
        cachedIterator = aa;
    }

    /**
     * The filter mode is stored in depth, and the call always reports success.
     */
    public boolean setFilterMode(int mode) {
        depth = mode;
        return true;
    }

    public int getFilterMode() {
        return depth;
    }

    private Criteria buildCriteriaForId(int id, FieldIteratorFilterProvider filterProvider) {
        Criteria criteria = null;
        // Ids outside 1..33 get no criteria. The upper bound matches the size of the hashSets
        // array.
        if (id > 0 && id < 34) {
            // Work package filtering is skipped when a Block excludes level 0. It only applies
            // once at least one task or project key has been collected.
            if (FieldListProvider.workPackageFlags[id] && (!(filterProvider instanceof Block) || (((Block) filterProvider).excludedLevels == null || !((Block) filterProvider).excludedLevels
                    .get(0)))) {
                if (!(taskKeys.isEmpty() && projectKeys.isEmpty()))
                    criteria = new WPfilterFormulaCriteria(taskKeys, projectKeys, criteria);
            }
            // Organization criteria are skipped when a Block excludes level 6, and need collected
            // providers under id 7.
            if (FieldListProvider.organizationFlags[id]  && (!(filterProvider instanceof Block) || (((Block) filterProvider).excludedLevels == null || !((Block) filterProvider).excludedLevels.get(6))) && getProviders(7) != null)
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
        return new NestedGroupIteratorProvider(groupField);
    }

    public ExtIteratorProvider summaryGroupProvider(int fdpId, FieldIteratorFilterProvider filterProvider) {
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
        ExtIterator iterator = null;
        switch (defaultIterationType) {
        case 1:
            iterator = projectIterator();
            // Projects are opened at asOfTime while being iterated.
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
                // Providers of ids 7, 8 and 9 are restricted to entries whose own provider id
                // matches, since a set may hold other types.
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
        Collection providers = getProviders(id);
        if (providers != null && !providers.isEmpty()) {
            // When something was already matched, this pass collects into a scratch set so that
            // the collector can later be pruned to the intersection.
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
                            BasicUser user = sandbox.getUserManager().findUser(fdp.getInternalId());
                            if (user != null)
                                set.add(user);
                        }
                    } else if (limitTo == 6) {
                        // Providers under id 10 are mapped to labor resources. Every one counts as
                        // found, even when no resource exists for its internal id.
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
            // If this pass found nothing, the collector is left as is, so an id with no relevant
            // providers does not empty the result.
            if (matchesSomething && !foundNothing) {
                // prune the collector
                for (Iterator iter = collector.iterator(); iter.hasNext();) {
                    if (!set.contains(iter.next()))
                        iter.remove();
                }
            }
            // True if anything matched before, in this pass, or the collector still holds objects.
            return matchesSomething || !foundNothing || !collector.isEmpty();
        }

        // No providers under this id means no change to the collector or the matched state.
        return matchesSomething;
    }
    /**
     * Collects the objects of the given type matched by the providers, narrowing the result with each
     * further provider type that has matches.
     * @param filterMatchId
     * @return an iterator over the collected objects
     */
    public ExtIterator collectIterator(int filterMatchId) {
        // Each further collectMatches call intersects the set, but only after an earlier step
        // found something. Example: if ids 6 and 7 both have matches, only objects matched by both
        // stay; if 6 is empty, the matches of 7 fill the set.
        TreeSet set = new TreeSet(Util.comparator);
        boolean haveStuff = collectMatches(filterMatchId, filterMatchId, set, false);
        boolean matched = collectMatches(7, filterMatchId, set, haveStuff);
        // Type 11 is narrowed by organizations (id 7) only, never by 8, 9, 6 or 10.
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
        // A non-null inline resource always wins.
        if (inline != null)
            return inline;
        Resource resource = inline;
        // Long.MAX_VALUE marks a lookup by key from the bag provider, not by id. The archive is
        // searched only when the manager is skipped (lookFirst) or finds nothing.
        if (iteratorResourceId == Long.MAX_VALUE) {
            String key = bagProvider.getKeyString(3);
            if (!lookFirst)
                resource = getSandbox().getResourceManager().findByKey(key);
            if (resource == null)
                resource = getSandbox().getResourceArchive().findByKey(key);
            else resource.getInternalID();
        } else {
            resource = getSandbox().getResourceManager().findById(iteratorResourceId);
            if (resource == null)
                resource = getSandbox().getResourceArchive().findById(iteratorResourceId);
        }
        return resource;
    }
}
