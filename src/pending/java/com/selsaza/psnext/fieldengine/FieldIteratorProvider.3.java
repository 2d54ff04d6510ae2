package com.selsaza.psnext.fieldengine;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.ForumFileHash;
import com.selsaza.psnext.framework.IssueHash;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.ResourceCommitmentHash;
import com.selsaza.psnext.framework.ResourceRequestHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TasksheetAssignmentHash;
import com.selsaza.psnext.framework.TasksheetTaskHash;
import com.selsaza.psnext.framework.TimesheetHash;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.AssignmentIDProvider;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.LaborAssignmentIterator;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignmentIterator;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectIDProvider;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.projectplanner.TaskLinkIterator;
import com.selsaza.psnext.projectplanner.TaskStepIterator;
import com.selsaza.psnext.reports.Block;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.util.BasicNestedIterator;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorProvider;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Slot;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.ResourceBundle;

/**
 * Supplies iterators over each type of data provider, narrowed by the objects of the current context.
 */
public class FieldIteratorProvider implements FDPContextProvider {
    private static final ResourceBundle bundle = ExtResourceBundle.loadBundle("fieldengine.FieldIteratorProvider");
    private Sandbox sandbox;

    /**
     * Localized names of the level filter modes
     */
    public static final String[] levelNames = { bundle.getString("None"), bundle.getString("Parents_Only"),
            bundle.getString("Children_Only"), bundle.getString("Specific_Levels") };

    /**
     * There are 34 entries, one per index used with this array.
     */
    public static final boolean[] flags = new boolean[34];

    private long contextId;

    private Slot slot;

    private WorkSchedule schedule;
    private WorkSchedule altSchedule;

    public Object contextValue = null;

    private LinkedNodeList entries = new LinkedNodeList();

    public HashSet<SPKey> projectKeys = new HashSet<>();

    public HashSet<SPKey> taskKeys = new HashSet<>();

    private LinkedNodeList<TaskIDProvider> taskIds = new LinkedNodeList();

    /**
     * This field is transient, so it is not kept when the object is serialized.
     */
    public transient HashSet[] hashSets;

    public boolean active = false;

    public long asOfTime;

    public Object extra;

    public ContextGrabber grabber;

    public ContextGrabberWithPrev grabberWithPrev;

    public Object context;

    public Object auxState;

    private FilterField filterField = null;

    private ExtIterator cachedIterator = null;

    /**
     * This interface is used in iteratorFor. It allows clients like Block to filter the records
     */
    public interface FieldIteratorFilterProvider {
        FilterField getFilterField();

        ExpressionField getExpressionField();

        int getFilterType();

        int getLevel();

        int getDepth();

        Slot getSlot();

        int getMode();

        boolean acceptsLevel(int levelId);

        boolean acceptsType(int typeId);

        boolean hasFilterValues();

        boolean acceptsProvider(Sandbox sandbox, FieldDataProvider value);

        boolean acceptsObject(Object value);

        boolean isLevelEnabled(int levelId);

        boolean isActive();
    }

    /**
     * this class is used in the code formula to wrap the resulting global object into a fdp
     */
    public class GlobalValueWrapper implements MemoryManagedFieldDataProvider {
        /**
         * This wraps a value from a code formula as a field data provider. It has provider id 0
         * and internal id -1, no summary, and is not undoable. Its field list, user data and
         * holder all come from the sandbox globals.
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
            return 0;
        }

        @Override
        public FieldListProvider getFieldListProvider( FieldSandbox sbx) {
            return ((Sandbox) sbx).getGlobals().getFieldListProvider(sbx);
        }

        @Override
        public long getInternalId() {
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

    static public class DirectUserIteratorProvider implements ExtIteratorProvider {
        public Sandbox sandbox;

        public DirectUserIteratorProvider( Sandbox sandbox ) {
            this.sandbox = sandbox;
        }

        /**
         * This maps a category to its direct users, and a user to itself. A labor resource maps to
         * the user with the resource's internal id, which may be null. Anything else gives an
         * empty iterator.
         */
        @Override
        public ExtIterator nestedIterator( Object o ) {
            if (o instanceof BasicHierarchicalCategory)
                return sandbox.directUsers((BasicHierarchicalCategory) o);
            if (o instanceof BasicUser) {
                return new OneObjectExtIterator(o);
            }

            if (o instanceof ResourceProvider) {
                Resource resource = ((ResourceProvider) o).getResource(sandbox);
                if (resource instanceof LaborResource) {
                    BasicUser user = sandbox.getUserHash().findUser(resource.getInternalId());
                    return new OneObjectExtIterator(user);
                }
            }

            return new LinkedNodeList.EmptyListItr();
        }
    }

    static public class DirectResourceIteratorProvider implements ExtIteratorProvider {
        public Sandbox sandbox;

        public DirectResourceIteratorProvider( Sandbox sandbox ) {
            this.sandbox = sandbox;
        }

        /**
         * This maps a category to its direct resources, and a labor resource to itself. Anything
         * else, including non-labor resources, gives an empty iterator.
         */
        @Override
        public ExtIterator nestedIterator( Object o ) {
            if (o instanceof BasicHierarchicalCategory)
                return sandbox.directResources((BasicHierarchicalCategory) o);

            if (o instanceof ResourceProvider) {
                Resource resource = ((ResourceProvider) o).getResource(sandbox);
                if (resource instanceof LaborResource) {
                    return new OneObjectExtIterator(resource);
                }
            }

            return new LinkedNodeList.EmptyListItr();
        }
    }

    static public class HashIteratorProvider implements ExtIteratorProvider {
        public Project project;

        public HashIteratorProvider( Project project ) {
            this.project = project;
        }

        /**
         * The object must be a ProjectHash.HashProvider, otherwise the cast fails.
         */
        @Override
        public ExtIterator nestedIterator( Object o ) {
            return ProjectHash.projectAssignments(project, (ProjectHash.HashProvider) o);
        }
    }

    /**
     * This accepts resource providers whose resource job class is not in the excluded set. Objects
     * that are not resource providers always pass. clone returns the same instance, so clones
     * share the excluded set.
     */
    class NoJCParentInHashCriteria implements Criteria {
        public HashSet excludedParents;

        public NoJCParentInHashCriteria( HashSet excludedParents ) {
            this.excludedParents = excludedParents;
        }

        @Override
        public boolean accepts( Object o ) {
            if (o instanceof ResourceProvider) {
                return !excludedParents.contains(((ResourceProvider) o).getResource(sandbox).getJobClassification());
            } else {
                return true;
            }
        }

        @Override
        public Object clone() {
            return this;
        }

    }

    public ExtIterator iteratorFor( int typeId, FieldIteratorFilterProvider fifp ) {

        // an interrupted thread gets an empty iterator instead of a full iteration
        if (Thread.currentThread().isInterrupted()) {
            return new LinkedNodeList.EmptyListItr();
        }

        ExtIterator result = null;

        // custom view types
        if (typeId < -1) {

            String clause = null;
            FilterField ff = fifp != null ? fifp.getFilterField() : null;
            if (ff != null && ff.getProviderId() == typeId && (ff.getFlags() & 0x40000) != 0)
                clause = ff.toSqlClause(sandbox, typeId, (Slot) null);

            ViewFieldListProvider vflp = getSandbox().getViewProvider(typeId);
            if (vflp == null)
                return new LinkedNodeList.EmptyListItr();
            result = vflp.iterateRecords(this, vflp.addViewCriteria(this, viewCriteria()), clause);
        }

        // Ids above 1000 select the current base object of type (typeId - 1000), so 1007 gives the
        // current base of type 7. It is returned as a singleton at once and skips the switch and
        // the final start call.
        if (typeId > 1000) {
            return singletonIterator(getCurrentBase(typeId - 1000));
        }

        switch (typeId) {
            //
            // Globals
            //
            case 0: {
                result = singletonIterator(sandbox.getGlobals());
                break;
            }

            //
            // Project
            //
            case 1: {
                if (hasProject()) {
                    result = singletonIterator(currentProject());
                } else if (currentIssue() != null) {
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
                    // With a resource in context and timesheet level 14 enabled, projects are kept
                    // only if the resource has timesheet entries on them. The id set hs is filled
                    // before it is read lazily by ProjectIDCriteria. The ids added from the
                    // project hash for level 5 therefore also pass, because they go into the same
                    // set that the criteria already holds.
                    if (fifp != null && fifp.isLevelEnabled(14)) {
                        result = getProviderIterator(fifp);
                        HashSet hs = new HashSet();
                        // The timesheet ids are collected only when there are candidate projects
                        // at all. With no projects, hs stays empty and the plain empty iterator is
                        // kept.
                        if (result.hasNext()) {
                            sandbox.getTimesheetHash().collectProjectIds(currentResource().getKey(), hs);
                            result = new CriteriaExtIterator(result, new ProjectIDCriteria(hs));
                        }

                        // also accept the projects found through the project hash
                        if (fifp.isLevelEnabled(5)) {
                            ExtIterator extIterator = ProjectHash.projectsFor(sandbox, getProviderIterator(fifp),
                                    currentResource(), false);
                            extIterator.start();
                            while (extIterator.hasNext()) {
                                Project project = (Project) extIterator.next();
                                // This adds to the set already captured by ProjectIDCriteria
                                // above, so these projects are accepted too when the iterator is
                                // later walked.
                                hs.add(new Long(project.getInternalId()));
                            }
                        }
                    } else {
                        result = ProjectHash.projectsFor(sandbox, getProviderIterator(fifp), currentResource(), false);
                    }
                } else if (currentCost() != null) {
                    result = ProjectHash.projectsFor(sandbox, getProviderIterator(fifp), currentCost(), false);
                } else if (currentJobClass() != null) {
                    result = ProjectHash.projectsFor(sandbox, getProviderIterator(fifp), currentJobClass(), false);
                } else if (currentSkill() != null) {
                    result = ProjectHash.projectsFor(sandbox, getProviderIterator(fifp), currentSkill(), false);
                } else if (currentOrganization() != null) {
                    result = projectsForOrganization(currentOrganization(), fifp);
                } else if (currentTimesheet() != null) {
                    result = singletonIterator(currentTimesheet().getProject());
                } else {
                    // With no narrowing object in context, all projects from the provider are
                    // used. A project filter field with flag 0x40000 is applied as a row criteria,
                    // and every project must pass PreLoadCriteria for asOfTime.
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
            // Block
            //
            case 2: {
                result = singletonIterator(fifp);
                break;
            }

            //
            // Task
            //
            case 3:
            case 101:
            case 102: {
                if (currentTaskLink() != null) {
                    result = singletonIterator(currentTaskLink());
                } else {
                    result = getDefaultIterator(fifp);

                    // The work-package filter on task and project keys applies unless the block
                    // has level option 0 set. A fifp that is not a Block always gets it, if either
                    // key set is non-empty.
                    if ( !(fifp instanceof Block) || ((Block) fifp).levelOptions == null
                            || !((Block) fifp).levelOptions.get(0)) {
                        if (!taskKeys.isEmpty() || !projectKeys.isEmpty()) {
                            Criteria criteria = new WPfilterFormulaCriteria(taskKeys, projectKeys, sandbox,
                                    getProviders(2));
                            result = new CriteriaExtIterator(result, criteria);
                        }
                    }

                    // This wraps the tasks into a task link iterator. The flag is true only for
                    // type 101, so 3, 101 and 102 differ only here.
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
                    result = new TaskStepIterator(getDefaultIterator(fifp));
                }
                break;
            }

            //
            // Labor assignment
            //
            case 5: {
                if (hasAssignment()) {
                    result = singletonIterator(currentAssignment());
                } else if (currentTimesheet() != null) {
                    result = singletonIterator(currentTimesheet().getAssignment());
                } else if (currentResource() != null) {
                    if (hasTask())
                        result = new LaborAssignmentIterator(singletonIterator(currentTask()), currentResource());
                    else {
                        if (hasProject())
                            result = ProjectHash.projectAssignments(currentProject(), currentResource());
                        else
                            result = ProjectHash.assignmentsAcross(sandbox, getProviderIterator(fifp), currentResource());
                    }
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
                    result = new LaborAssignmentIterator(getDefaultIterator(fifp), currentOrganization(),
                            currentJobClass(), currentSkill());
                } else {
                    // With neither resource nor task in context, assignments are reached through
                    // projects when any projects exist. Otherwise they are reached from the
                    // resources behind the current skill, job class, organization, or the provider
                    // sets 6 to 9.
                    ExtIterator sub1 = getProviderIterator(fifp);

                    if (sub1.hasNext()) {
                        HashSet resourceSet = getProviders(6);
                        Criteria criteria = null;
                        ExtIterator sub2;
                        // The resource source is chosen in order of preference: explicit resources
                        // (set 6), the organization iterator, then job classes (set 8), then
                        // skills (set 9). The provider sets that are not used as the source are
                        // chained into one criteria.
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
                                // Organizations whose parent is also in set 7 are dropped, so that
                                // a resource under nested selected organizations is not reached
                                // twice.
                                sub2 = new CriteriaExtIterator(sub2, new NoOrgParentInHashCriteria(getProviders(7)));
                                if (getProviders(8) != null) {
                                    criteria = new JCCriteria(sandbox, getProviders(8), criteria);
                                }
                                if (getProviders(9) != null) {
                                    criteria = new SkillCriteria(sandbox, getProviders(9), criteria);
                                }
                            }
                        } else {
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

                        // When no resource source was found, every assignment of each provider
                        // project is walked, narrowed by the current organization, job class and
                        // skill.
                        if (sub2 != null) {
                            // With a current project, each source resource is looked up in that
                            // one project's hash. Otherwise every provider project is crossed with
                            // the resource source.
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
                            result = new BasicNestedIterator(sub1, new ProjectAssignmentIteratorProvider(
                                    currentOrganization(), currentJobClass(), currentSkill()));
                        }
                    } else if (currentSkill() != null) {
                        result = ProjectHash.assignmentsForCategory(sandbox, currentSkill());
                        if (currentOrganization() != null) {
                            result = new CriteriaExtIterator(result,
                                    new SingleOrgCriteria(currentOrganization()));
                        }
                        if (currentJobClass() != null) {
                            result = new CriteriaExtIterator(result,
                                    new SingleJobClassCriteria(currentJobClass()));
                        }
                    } else if (currentJobClass() != null) {
                        result = ProjectHash.assignmentsForCategory(sandbox, currentJobClass());
                        if (currentOrganization() != null) {
                            result = new CriteriaExtIterator(result,
                                    new SingleOrgCriteria(currentOrganization()));
                        }
                    } else if (currentOrganization() != null) {
                        ExtIterator sub2 = null;
                        if (fifp != null && fifp.acceptsObject(currentOrganization()))
                            sub2 = sandbox.allResources(currentOrganization());
                        else
                            sub2 = sandbox.directResources(currentOrganization());

                        result = ProjectHash.assignmentsForProviders(sandbox, sub2,
                                sandbox.laborHashProvider);
                    } else {
                        ExtIterator sub2 = null;
                        Criteria criteria = null;
                        HashSet resourceSet = getProviders(6);
                        if (resourceSet == null) {
                            HashSet jobClassSet = getProviders(8);
                            if (jobClassSet == null) {
                                HashSet orgSet = getProviders(7);
                                if (orgSet == null) {
                                    // With only skills selected (set 9), the whole resource list
                                    // is scanned under the skill criteria. With no provider sets
                                    // at all, sub2 stays null and the result stays null, which
                                    // ends as an empty iterator.
                                    if (getProviders(9) != null) {
                                        criteria = new SkillCriteria(sandbox, getProviders(9), criteria);
                                    }
                                    if (criteria != null) {
                                        sub2 = sandbox.getResourceRoot().resourceIterator();
                                    }
                                } else {
                                    // Resources are taken directly under each selected
                                    // organization whose parent is not also selected. Deeper
                                    // levels are reached through the selected descendants
                                    // themselves.
                                    sub2 = new BasicNestedIterator(new CriteriaExtIterator(orgSet, new NoOrgParentInHashCriteria(orgSet)),
                                            new DirectResourceIteratorProvider(sandbox));
                                    if (getProviders(9) != null) {
                                        criteria = new SkillCriteria(sandbox, getProviders(9), criteria);
                                    }
                                }
                            } else {
                                // The same de-duplication as for organizations, applied to
                                // selected job classes.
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
                            // criteria may still be null here when only set 6 was given and no
                            // other sets.
                            result = ProjectHash.assignmentsForProviders(sandbox, new CriteriaExtIterator(sub2, criteria),
                                    sandbox.laborHashProvider);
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
                    result = singletonIterator(getCurrent(6));
                    break;
                }

                if (hasAssignment()) {
                    if (currentAssignment() != null && currentAssignment().getResource() != null)
                        result = singletonIterator(currentAssignment().getResource());
                    else
                        result = new LinkedNodeList.EmptyListItr();
                } else if (currentTimesheet() != null) {
                    result = singletonIterator(currentTimesheet().getResource());
                } else if (hasTask()) {
                    // Resources are gathered into a set, so that a resource assigned several times
                    // to the task appears once. Only resources matching the current organization,
                    // job class and skill are kept.
                    HashSet hs = new HashSet();
                    ExtIterator iterator = currentTask().laborAssignments();
                    iterator.start();
                    while (iterator.hasNext()) {
                        LaborResource resource = (LaborResource) ((LaborAssignment) iterator.next()).getResource();
                        if (resource != null
                                && resource.matches(currentOrganization(), currentJobClass(), currentSkill()))
                            hs.add(resource);
                    }
                    result = new CollectionExtIterator(hs);
                } else if (hasProject()) {
                    // Without a task, a project limits resources to those in its performing
                    // organizations.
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
                    if (currentSkill() != null) {
                        // acceptsObject on the category decides whether the whole subtree of
                        // resources (allResources) or only the direct members are iterated. The
                        // same rule is used throughout the switch.
                        if (fifp.acceptsObject(currentSkill()))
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
                        // With nothing in context, resources come from the organization iterator
                        // with nested duplicates removed, or else from the selected job classes.
                        // If neither exists, all resources are used.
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
                result = organizationIterator(sandbox.getOrganizationRoot(), fifp);
                break;
            }

            //
            // Job Classification
            //
            case 8: {
                // A filtering provider that accepts this level takes over. A Block with filter
                // values walks the category tree with its own values, and any filter type other
                // than 2 uses the generic category walk. Filter type 2 falls through to the
                // context rules below.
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

                if (currentJobClass() != null) {
                    result = singletonIterator(currentJobClass());
                } else if (hasAssignment() && (currentAssignment().getResource() instanceof LaborResource))
                    result = singletonIterator(currentAssignment().getResource().getJobClassification());
                else if (hasAssignment() && currentAssignment().getJobClassification() != null) {
                    result = singletonIterator(currentAssignment().getJobClassification());
                } else if (getResource() != null) {
                    result = singletonIterator(getResource().getJobClassification());
                } else if (currentTimesheet() != null) {
                    result = singletonIterator(currentTimesheet().getOrganization());
                } else if (hasProject() || hasTask()) {
                    // The job classes used by the labor assignments of the project or task are
                    // collected into a set, so each one is listed once. Null classes are skipped.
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
                    // Under an organization, the distinct job classes of its resources are listed.
                    // The resources are cast to LaborResource, so these iterators must hold only
                    // labor resources.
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
                        result = applyFilter(sandbox.getJobClassificationRoot().descendants(), fifp, 8);
                    }
                }
                break;
            }

            //
            // Skill
            //
            case 9: {

                if ((fifp != null) && (fifp.acceptsLevel(9))) {
                    if (fifp.hasFilterValues() && (fifp instanceof Block)) {
                        result = getBlockIterator((Block) fifp, sandbox.getSkillRoot(), currentSkill(), 9);
                        break;
                    } else if (fifp.getFilterType() != 2) {
                        result = getCategoryIterator(fifp, sandbox.getSkillRoot(), currentSkill(), 9);
                        break;
                    }
                }

                // This returns a singleton directly, without the final start call.
                if (currentSkill() != null) {
                    return singletonIterator(currentSkill());
                } else if (hasProject() || hasTask()) {
                    HashSet hs = new HashSet();
                    ExtIterator fullExtIterator = new LaborAssignmentIterator(getDefaultIterator(fifp),
                            currentOrganization(), currentJobClass(), currentSkill());
                    fullExtIterator.start();
                    while (fullExtIterator.hasNext()) {
                        // getSkills may return null, and a null list is skipped.
                        LinkedNodeList list = ((LaborAssignment) fullExtIterator.next()).getSkills();
                        if (list != null)
                            hs.addAll(list);
                    }
                    result = new CollectionExtIterator(hs);
                } else {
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
                        // Without project or task, skills come from the assignment's labor
                        // resource first, then from the assignment's own skill list, then from the
                        // current resource, and then from the timesheet's resource.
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
                if (currentUser() != null)
                    result = singletonIterator(currentUser());
                else if (currentResource() != null)
                    result = singletonIterator(getSandbox().getUserHash().findUser(currentResource().getUserId()));
                else if (currentTimesheet() != null)
                    result = singletonIterator(getSandbox().getUserHash().findUser(currentTimesheet().getResource().getUserId()));
                else if (currentTaskInputs() != null)
                    result = singletonIterator(getSandbox().getUserHash().findUser(currentTaskInputs().userId));
                else if (currentAssignmentInputs() != null)
                    result = singletonIterator(getSandbox().getUserHash().findUser(currentAssignmentInputs().userId));
                else {
                    // With no direct user source, users are reached through the resources directly
                    // under each selected organization, with nested selections removed. Otherwise
                    // every user is iterated, then narrowed by organization and by the selected
                    // users in set 10.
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
                if (currentCost() != null) {
                    result = singletonIterator(currentCost());
                } else if (currentNonLabor() != null) {
                    // When the non-labor assignment has no cost resource, result stays null and
                    // becomes an empty iterator.
                    if (currentNonLabor().getResource() != null) {
                        result = singletonIterator(currentNonLabor().getResource());
                    }
                } else if (hasTask()) {
                    // A task's cost accounts are collected once each, kept only when they belong
                    // to the current organization and, if a cost category is current, have that
                    // category. This loop uses current() before next(), unlike the
                    // next()-returning loops elsewhere.
                    HashSet hs = new HashSet();
                    ExtIterator iterator = currentTask().nonLaborAssignments();
                    iterator.start();
                    while (iterator.hasNext()) {
                        NonLaborAssignment assignment = (NonLaborAssignment) iterator.current();
                        Cost cost = assignment.getCost();
                        if (cost.belongsTo(currentOrganization())) {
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

                // The cost category narrowing is applied after any of the branches above,
                // including the singleton cost.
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
                if (currentNonLabor() != null) {
                    result = singletonIterator(currentNonLabor());
                } else if (currentCost() != null) {
                    if (hasTask()) {
                        result = new NonLaborAssignmentIterator(singletonIterator(currentTask()), currentCost());
                    } else {
                        if (hasProject()) {
                            result = ProjectHash.projectAssignments(currentProject(),
                                    currentCost());
                        } else {
                            result = ProjectHash.assignmentsAcross(sandbox, getProviderIterator(fifp), currentCost());
                        } // if (project)
                    } // if (task)
                } else if (hasTask()) {
                    result = new NonLaborAssignmentIterator(getDefaultIterator(fifp),
                            currentOrganization(), currentCostCategory());
                } else {
                    // This mirrors the labor assignment rules: through provider projects when
                    // there are any, otherwise from cost accounts under the organization, or from
                    // all costs passing the type 11 criteria.
                    ExtIterator sub = getProviderIterator(fifp);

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
                            result = ProjectHash.assignmentsForProviders(sandbox, costAccountIterator,
                                    sandbox.nonLaborHashProvider);
                        } else {
                            // When there is no type 11 criteria, result stays null. The category
                            // wrap below is then built over null.
                            Criteria criteria = getCriteria(11);
                            if (criteria != null) {
                                result = new CriteriaExtIterator(sandbox.getCostHash().costIterator(),
                                        criteria);
                                result = ProjectHash.assignmentsForProviders(sandbox, result,
                                        sandbox.nonLaborHashProvider);
                            }
                        }

                        if (currentCostCategory() != null) {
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
                if (currentTimesheet() != null) {
                    result = singletonIterator(currentTimesheet());
                } else {

                    TimesheetHash tsh = sandbox.getTimesheetHash();

                    // A timesheet filter field with flag 0x40000 becomes an SQL clause that is
                    // passed into the timesheet hash queries.
                    String clause = null;
                    FilterField ff = fifp != null ? fifp.getFilterField() : null;
                    if (ff != null && ff.getProviderId() == 14
                            && (ff.getFlags() & 0x40000) != 0)
                        clause = ff.toSqlClause(sandbox, 14, (Slot) null);

                    if (hasAssignment()) {
                        // The context objects here are read through grabberWithPrev, whose type 5
                        // entry must be an AssignmentIDProvider and whose type 2 entry must be a
                        // TaskIDProvider.
                        AssignmentIDProvider ap = (AssignmentIDProvider) grabberWithPrev.getContext(5);
                        singletonIterator(tsh.findObject(ap.getProjectId(), ap.getResourceId()));
                        result = tsh.iteratorForAssignment(currentAssignment());
                    } else if (getResource() != null) {
                        if (hasTask()) {
                            // With a task and a resource, only the single timesheet keyed by the
                            // task's project id and the resource's user id is used.
                            long pid = ((TaskIDProvider) grabberWithPrev.getContext(2)).getProjectId();
                            result = singletonIterator(tsh.findObject(pid, getResource().getUserId()));
                        } else if (hasProject()) {
                            long pid = ((ProjectIDProvider) grabberWithPrev
                                    .getContext(1)).getProjectID();
                            result = tsh.iteratorForIdCriteria(pid, getResource().getInternalId());
                        } else {
                            result = tsh.iteratorForResourceFiltered(getResource(), clause);
                        }
                    } else if (hasTask()) {
                        long pid = ((TaskIDProvider) grabberWithPrev.getContext(2)).getProjectId();
                        result = tsh.assignmentIterator(pid, clause);
                    } else if (hasProject()) {
                        long pid = ((ProjectIDProvider) grabberWithPrev
                                .getContext(1)).getProjectID();
                        result = tsh.projectIterator(pid, clause);
                    } else {
                        ExtIterator sub = getProviderIterator(fifp);

                        if (sub.hasNext()) {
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
                    // With no cost, category or non-labor context, selectIterator decides which
                    // categories are listed.
                    result = selectIterator(fifp);
                }

                break;
            }

            case 16: {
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
                            // With no projects, issues are hashed by the organizations from the
                            // organization iterator.
                            result = findIterator(0, false);
                            if (result != null) {
                                result = ih.hashedByOrganization(result);
                            }
                        }
                    }

                    // A current user either supplies the issues on its own, when nothing else
                    // matched, or further narrows the issues already found to those involving that
                    // user.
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

                // The current portfolio object is used only if it really is a PortfolioFolder.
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
                if (getCurrent(20) != null) {
                    result = singletonIterator(getCurrent(20));
                } else {
                    ResourceRequestHash rrh = sandbox.getResourceRequestHash();
                    ResourceCommitment rc = (ResourceCommitment) getCurrent(21);

                    if (rc != null && rc.getRequest() != null) {
                        result = singletonIterator(rc.getRequest());
                        // The request came straight from the commitment, so rc is cleared. That
                        // skips the id scan further down.
                        rc = null;
                    } else if (hasTask()) {
                        result = rrh.taskIterator(currentTask());
                        if (currentOrganization() != null) {
                            result = new CriteriaExtIterator(result,
                                    new SingleOrgCriteria(currentOrganization()));
                        }
                    } else if (hasProject()) {
                        result = rrh.projectIterator(currentProject());
                        if (currentOrganization() != null) {
                            result = new CriteriaExtIterator(result,
                                    new SingleOrgCriteria(currentOrganization()));
                        }
                    } else if (currentOrganization() != null) {
                        result = rrh
                                .organizationIterator(currentOrganization());
                    } else {
                        ExtIterator sub = getProviderIterator(fifp);

                        if (sub.hasNext()) {
                            result = rrh.hashedByProject(sub);
                        } else {
                            result = findIterator(0, false);
                            if (result != null) {
                                result = rrh.hashedByOrganization(result);
                            } else {
                                // This is a last resort once no project or organization iterator
                                // exists: the commitment loads its request from the sandbox.
                                // Clearing rc afterwards skips the id scan.
                                if (rc != null && rc.loadRequest(sandbox) != null) {
                                    result = singletonIterator(rc.getRequest());
                                    rc = null;
                                }
                            }
                        }
                    }

                    if (result != null) {
                        if (currentJobClass() != null) {
                            result = new CriteriaExtIterator(result,
                                    new SingleJobClassCriteria(currentJobClass()));
                        }

                        if (currentSkill() != null) {
                            result = new CriteriaExtIterator(result,
                                    new SingleSkillCriteria(currentSkill()));
                        }

                        // When a commitment is current but its request object is not yet attached,
                        // the request is found by a linear scan of the gathered requests, matching
                        // on the commitment's request id. The match is stored back on the
                        // commitment, so the result becomes a single request. If nothing matches,
                        // the commitment's request is left unchanged.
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
                if (getCurrent(21) != null) {
                    result = singletonIterator(getCurrent(21));
                } else {
                    if (getCurrent(20) != null) {
                        ResourceRequest rr = (ResourceRequest) getCurrent(20);
                        result = rr.getCommitmentIterator();
                    } else {
                        ResourceCommitmentHash rch = sandbox.getResourceCommitmentHash();

                        if (hasTask()) {
                            result = rch.taskIterator(currentTask());
                        } else if (hasProject()) {
                            result = rch.projectIterator(currentProject());
                        } else if (currentResource() != null) {
                            result = rch.resourceIterator(currentResource());
                        } else {
                            ExtIterator sub = getProviderIterator(fifp);

                            if (sub.hasNext()) {
                                result = rch.hashedByProject(sub);
                            } else {

                                ExtIterator sub1 = null;

                                Criteria criteria = null;

                                HashSet resourceSet = getProviders(6);
                                if (resourceSet == null) {
                                    HashSet jobClassSet = getProviders(8);
                                    // An empty job class set is treated like no set, and the code
                                    // falls back to organizations or skills.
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
                                    // criteria may be null when only set 6 or only organizations
                                    // are given.
                                    result = rch.hashedByResource(new CriteriaExtIterator(sub1, criteria));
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
                if (getCurrent(28) != null) {
                    result = singletonIterator(getCurrent(28));
                    break;
                }

                // With provider projects, the folder items of each project are listed. The current
                // user, or the user of the current resource, restricts the items. When that
                // resource has no user, the result is empty, but the criteria step is still
                // skipped because criteria stays null.
                ExtIterator sub = getProviderIterator(fifp);
                if (sub.hasNext()) {
                    result = new BasicNestedIterator(sub, new ExtIteratorProvider() {
                        @Override
                        public ExtIterator nestedIterator( Object object ) {
                            if (object instanceof FieldDataProvider) {
                                return new CollectionExtIterator(sandbox.getFolderItemHash()
                                        .itemsForProject(((FieldDataProvider) object).getInternalId()));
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
                            result = new LinkedNodeList.EmptyListItr();
                        }
                    } else {
                        // Without a user, items are narrowed by organization (the current one, or
                        // else set 7) and by the selected resources in set 6, with the conditions
                        // combined.
                        if (currentOrganization() != null) {
                            criteria = combineCriteria(criteria, new SingleOrgCriteria(currentOrganization()));
                        } else if (getProviders(7) != null) {
                            criteria = new OrganizationalCriteria(sandbox, getProviders(7), criteria);
                        }
                        HashSet resourceSet = getProviders(6);
                        if (resourceSet != null) {
                            criteria = combineCriteria(criteria, new UserIDCriteria(resourceSet));
                        }
                    }
                    if (criteria != null) {
                        result = new CriteriaExtIterator(result, criteria);
                    }
                    break;
                }

                // With no projects, items are grouped under their owning folders and limited to
                // the current portfolio folder if there is one.
                ExtIterator folders = folderIterator();
                if (folders.hasNext()) {
                    result = new BasicNestedIterator(folders, new ExtIteratorProvider() {
                        @Override
                        public ExtIterator nestedIterator( Object object ) {
                            if (object instanceof FieldDataProvider) {
                                return new CollectionExtIterator(sandbox.getFolderItemHash()
                                        .itemsForOwner(((FieldDataProvider) object).getInternalId()));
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
                    result = new CollectionExtIterator(sandbox.getFolderItemHash().itemsInFolder(getCurrent(19).getInternalId()));
                    break;
                }
                // This returns all folder items without the final start call.
                return new CollectionExtIterator(sandbox.getFolderItemHash().allItems());
            }

            case 29: {
                if (currentForum() != null) {
                    result = sandbox.getForumPostHash().postsFor(currentForum());
                } else if (currentIssue() != null) {
                    result = sandbox.getIssuePostHash().postsFor(currentIssue());
                }
                break;
            }

            case 31: {
                // Type 31 is the current config object, else the data providers of the current
                // bundle, else every config item.
                if (hasCurrent(31)) {
                    result = singletonIterator(getCurrent(31));
                } else if (hasCurrent(32)) {
                    // loop over all objects of the current bundle
                    result = new CollectionExtIterator(((SolutionBundle) getCurrent(32)).getDataProviders());
                } else {
                    result = new CollectionExtIterator(ConfigItems.collectConfigItems(sandbox));
                }
                break;
            }

            case 32: {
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
                if (hasCurrent(33)) {
                    result = singletonIterator(getCurrent(33));
                } else {
                    result = new CollectionExtIterator(sandbox.getSetupGlobals());
                }
                break;
            }

            case 104: {
                if (hasProject()) {
                    // With a current project, only its performing organizations are listed, after
                    // the level filter for type 7.
                    result = new CriteriaExtIterator(applyFilter(sandbox.getOrganizationRoot().descendants(), fifp, 7),
                            new PerformingOrgsCriteria(currentProject()));
                } else {
                    result = organizationIterator(sandbox.getOrganizationRoot(), fifp);
                }
                break;
            }

            case 105: {
                Organization organization;
                // A dated organization tree is built only when the filter provider carries a slot.
                // Otherwise the live organization root is iterated.
                if (fifp != null && fifp.getSlot() != null) {
                    long date = fifp.getSlot().getDate();
                    LinkedNodeList list = new LinkedNodeList();
                    sandbox.getOrganizationRoot().collectNodes(list);
                    sandbox.getOtherOrganizations().collectNodes(list);
                    // replace each organization by a detached copy
                    ListIterator listIterator = list.listIterator();
                    while (listIterator.hasNext()) {
                        Organization original = (Organization) listIterator.next();
                        Organization copy = new Organization();
                        copy.copyFrom(original);
                        copy.setInternalId(original.getInternalId());
                        copy.setParentKey(original.getParentKey());
                        listIterator.set(copy);
                    }
                    organization = new Organization();
                    organization.setSandbox(sandbox);
                    Organization placeholder = new Organization();
                    placeholder.setSandbox(sandbox);
                    placeholder.setInternalId(-99999L);
                    // This builds a dated tree under a fresh root, using the placeholder
                    // organization, from the main and the other organizations as of the slot date.
                    BasicHierarchicalCategory.buildTree(list, organization, false, placeholder, date, true);
                } else {
                    organization = sandbox.getOrganizationRoot();
                }
                result = organizationIterator(organization, fifp);
                break;
            }

            case 106: {
                // each value of the block's code field is wrapped as a data provider
                if (fifp instanceof Block) {
                    Field field = ((Block) fifp).getCodeField();
                    if (field != null) {
                        FieldData fd = field.fetchData((FieldSandbox) sandbox, (FieldDataProvider) sandbox.getGlobals(),
                                (Slot) null);
                        if (fd != null) {
                            ExtIterator sub;
                            if (!(fd instanceof FieldListData)) {
                                sub = singletonIterator(fd);
                            } else {
                                sub = ((FieldListData) fd).extIterator();
                            }
                            return new BasicNestedIterator(sub, new ExtIteratorProvider() {
                                @Override
                                public ExtIterator nestedIterator( Object object ) {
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

        // Branches that find nothing leave result null. This is replaced by an empty list
        // iterator, so callers never get null.
        if (result == null) {
            result = new LinkedNodeList().newIterator();
        }

        // the iterator is always returned started
        result.start();

        return result;
    }

}
