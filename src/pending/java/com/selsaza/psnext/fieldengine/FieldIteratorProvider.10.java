package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.ComboCache;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.portfoliocontrol.SandboxRankingData;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.LaborAssignmentIterator;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectIDProvider;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.projectplanner.TaskProvider;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.SkeletalCriteria;
import com.selsaza.psnext.util.Slot;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;

public class FieldIteratorProvider implements FDPContextProvider {
    private final static ResourceBundle bundle = ExtResourceBundle
            .forBaseName("fieldengine.FieldIteratorProvider");
    public final static String[] levelNames = {
            bundle.getString("None"),
            bundle.getString("Parents_Only"),
            bundle.getString("Children_Only"),
            bundle.getString("Specific_Levels")
    };

    public transient HashSet[] hashSets;

    public final static boolean[] flags = new boolean[34];

    private Sandbox sandbox;
    private long timestamp;
    private Slot slot;
    private WorkSchedule workSchedule;
    private WorkSchedule altWorkSchedule;
    public GroupByIteratorProvider groupByProvider = null;
    public Object groupByObject = null;
    private LinkedNodeList<Project> projects = new LinkedNodeList<>();
    private LinkedNodeList items = new LinkedNodeList<>();
    public HashSet<SPKey> spKeys = new HashSet<>();
    public HashSet<SPKey> otherSpKeys = new HashSet<>();
    private LinkedNodeList<TaskIDProvider> taskIds = new LinkedNodeList<>();
    public boolean active = false;

    /**
     * Provides extra filtering of iterators, examine extra fields & levels
     */
    public static interface FieldIteratorFilterProvider {
        /**
         * Get the active filter field
         */
        public FilterField getFilterField();

        public ExpressionField getExpressionField();

        public int getFilterType();

        /**
         * Get the filter level
         *
         * @return Level value
         */
        public int getLevel();

        public int getDepth();

        public Slot getSlot();

        public int getMode();

        /**
         * Decide if filter level conforms to the level choice
         *
         * @param level Level
         * @return true if level includes by level choice
         */
        public boolean acceptsLevel(int level);

        /**
         * Decide if object's filter type conforms to the filter type choice
         *
         * @param filterType Filter Type
         * @return true if type is filtered
         */
        public boolean acceptsType(int filterType);

        /**
         * Indicate whether a non-null filter value is set
         *
         * @return true if filter value is set
         */
        public boolean hasFilterValues();

        /**
         * Determine if sandbox/object accepted by this filter
         */
        public boolean accepts3(Sandbox sb, FieldDataProvider field);

        public boolean acceptsObject(Object object);

        public boolean isLevelEnabled(int level);

        /**
         * Filter is non-null
         */
        public boolean isActive();
    }

    /**
     * Saved object for storing a pair for hashing
     */
    public static class SPKey extends ComboCache.ComboKey {
        /**
         * All three constructors build the key from a project ID and a version.
         */
        public SPKey(ProjectIDProvider project) {
            super(project.getProjectID(), project.getVersion());
        }

        /**
         * A task key holds the task's project ID, not its own task ID.
         */
        public SPKey(TaskIDProvider task) {
            super(task.getProjectId(), task.getVersion());
        }

        public SPKey(long projectID, int version) {
            super(projectID, version);
        }

        @Override
        public int hashCode() {
            // The hash uses only the internal ID and leaves out the version, so keys with the same
            // ID and different versions land in the same bucket, as the version-tolerant equals
            // requires.
            return (int) getInternalId3();
        }

        @Override
        public boolean equals(Object object) {
            // Any ComboKey can compare equal, not only SPKey, so mixed key types in one set can
            // match.
            if (!(object instanceof ComboCache.ComboKey)) return false;

            // equal ID and equal version or one is unversioned
            ComboCache.ComboKey key = (ComboCache.ComboKey) object;
            // A version of -1 matches any version, so (42, -1) equals (42, 3) and (42, 7).
            // Equality is not transitive: (42, 3) and (42, 7) are not equal to each other.
            return getInternalId3() == key.getInternalId3()
                    && (getVersion2() == key.getVersion2() || getVersion2() == -1 || key.getVersion2() == -1);
        }
    }

    /**
     * Criteria for limiting workpackages to a level range
     */
    static class WorkPackageTopLevelCriteria implements Criteria {
        public int minLevel, maxLevel;
        public boolean includeAll;
        public HashSet keys;

        /**
         * Copy constructor used by clone; the keys set is shared with the source, not copied.
         */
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

            if (object instanceof Task) {
                final Task task = (Task) object;
                // A task whose project key is in keys counts as top level and is checked before
                // the work-package test, so a work package in such a project takes the top-level
                // rule.
                if (keys.contains(new SPKey(task.getProject()))) {
                    // top level
                    int level = task.getOutlineLevel();
                    // Top-level tasks of a listed project are accepted only when their outline
                    // level equals minLevel, because the upper bound here is minLevel as well;
                    // maxLevel applies only to work packages.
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

            // Equality compares only the level bounds; two criteria with different keys or
            // includeAll are still equal.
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
            // super.equals is Object identity, so two distinct instances are never equal and the
            // set comparison below decides only for the same instance.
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
            // The secondary criteria sees the original object, before any RangeLimitedFDP
            // unwrapping.
            if (criteria != null && !criteria.accepts(object)) return false;

            // if provider strip to objects
            if (object instanceof Field.RangeLimitedFDP) object = ((Field.RangeLimitedFDP) object).getProvider();

            if (object instanceof TaskIDProvider) {
                // task, match to provider
                final TaskIDProvider provider = (TaskIDProvider) object;
                // With no work-package keys, a task passes only if its project version is in
                // versionKeys.
                if (projectKeys.isEmpty()) {
                    // project filters match version keys
                    return versionKeys.contains(new SPKey(provider.getProjectID(), provider.getVersion()));
                }

                // do we contain the task ID or the version that contains this task
                return projectKeys.contains(new SPKey(provider.getTaskId(), provider.getVersion()))
                        || versionKeys.contains(new SPKey(provider.getProjectID(), provider.getVersion()));
            } else if (object instanceof TaskProvider) {
                final Task task = ((TaskProvider) object).getTask();
                if (task != null) {

                    if (projectKeys.isEmpty()) {
                        // project filters match version keys
                        return versionKeys.contains(new SPKey(task.getProject()));
                    }

                    // do we contain the task ID or the version that contains this task
                    final Task parent = task.getWorkPackage();
                    // A task with no work package can still pass through its project's version
                    // key.
                    return (parent != null && projectKeys.contains(new SPKey(parent)))
                            || versionKeys.contains(new SPKey(task.getProject()));
                }
            }

            // Objects that are neither task nor task provider, and providers with a null task,
            // pass; accepts is permissive where matches is strict.
            return true;
        }

        @Override
        public boolean matches(Object object) {
            // Only work packages can match; every other object returns false.
            if (object instanceof TaskProvider) {
                final Task task = ((TaskProvider) object).getTask();
                if (task != null && task.isWorkPackage()) {

                    // do we contain the task ID or the version that contains this task
                    if (projectKeys.isEmpty()) {
                        // project filters match version keys
                        if (versionKeys == null || !versionKeys.contains(new SPKey(task.getProject())))
                            return false;
                    } else if (!projectKeys.contains(new SPKey(task))) return false;
                    // A secondary criteria that is not skeletal does not limit matches; it is
                    // applied only in accepts.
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
            // After moveToEnd, index is a fixed 99 whatever the real length is, so nextIndex and
            // previousIndex are not reliable afterwards.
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
            // current returns the same element as peek, the one next would return.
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
            // The clone starts with index 0, whatever the source's position.
            return new WrapperIterator((ExtIterator) iterator.clone());
        }

        @Override
        public void remove() {
            iterator.remove();
        }

        /**
         * set, add, refresh, insert and replace do nothing; the list is read-only through this
         * wrapper.
         */
        @Override
        public void set(Object object) {
        }

        @Override
        public void add(Object object) {
        }

        @Override
        public void refresh() {
        }

        @Override
        public void insert(Object object) {
        }

        @Override
        public void replace(Object object) {
        }
    }

    /**
     * Criteria to separate parents and children in a hierarchy
     */
    static class childrenCriteria implements Criteria {
        public boolean children;

        public childrenCriteria(boolean children) {
            this.children = children;
        }

        @Override
        public boolean equals(Object object) {
            return (object instanceof childrenCriteria)
                    && ((childrenCriteria) object).children == this.children;
        }

        public boolean accepts(Object object) {
            // if provider strip to objects
            if (object instanceof Field.RangeLimitedFDP) object = ((Field.RangeLimitedFDP) object).getProvider();

            if (object instanceof OutlineNode) {
                // With children true, only nodes that have children pass (parents); with false,
                // only leaves pass.
                return ((OutlineNode) object).hasChildren() == children;
            }

            // Objects that are not OutlineNode never pass, and neither do any criteria below for
            // an unmatched type.
            return false;
        }

        @Override
        public Object clone() {
            return new childrenCriteria(children);
        }
    }

    /**
     * Criteria accepting outline nodes within a level range
     */
    static class specificLevelCriteria implements Criteria {
        public int minLevel, maxLevel;

        public specificLevelCriteria(final FieldIteratorFilterProvider provider) {
            // The level range comes from the filter's level and depth; both ends are inclusive, so
            // level 2 and depth 4 accept levels 2, 3 and 4.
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
            // The set orders and deduplicates users by internal ID, so distinct objects with the
            // same ID count as one member; nulls sort first.
            this.userIds = new TreeSet(new Comparator() {
                public int compare(Object l, Object r) {
                    if (l == null) {
                        return r == null ? 0 : -1;
                    }

                    if (r == null) {
                        return 1;
                    }

                    // Every non-null element must be a FieldDataProvider, or adding or looking it
                    // up throws ClassCastException.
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

        @Override
        public boolean equals(Object object) {
            // Equality holds only when both criteria share the same set instance, as happens after
            // clone.
            return (object instanceof UserIDCriteria)
                    && this.userIds == ((UserIDCriteria) object).userIds;
        }

        private UserIDCriteria() {
        }

        public boolean accepts(Object object) {
            if (object instanceof Field.RangeLimitedFDP) object = ((Field.RangeLimitedFDP) object).getProvider();

            if (object instanceof BasicUser) {
                return this.userIds.contains(object);
            } else if (object instanceof SandboxRankingData.RankingDataObject) {
                // Ranking data is tested by its user, so its user must also fit the comparator.
                return this.userIds.contains(((SandboxRankingData.RankingDataObject) object).getUser());
            }

            return false;
        }

        public Object clone() {
            final UserIDCriteria criteria = new UserIDCriteria();
            // A clone shares the user set with its source; changes to one show in the other.
            criteria.userIds = this.userIds;
            return criteria;
        }
    }

    /**
     * Accepts objects belonging to a single organization
     */
    static class SingleOrgCriteria implements Criteria {
        public Organization org;

        /**
         * @param org organization
         */
        public SingleOrgCriteria(final Organization org) {
            this.org = org;
        }

        @Override
        public boolean equals(Object object) {
            // Any two SingleOrgCriteria are equal, whatever their organization; the same holds for
            // the job class, skill and SkillCriteria equals below.
            return (object instanceof SingleOrgCriteria);
        }

        public SingleOrgCriteria(SingleOrgCriteria c) {
            this(c.org);
        }

        public boolean accepts(Object object) {
            if (object instanceof Field.RangeLimitedFDP) object = ((Field.RangeLimitedFDP) object).getProvider();

            if (object instanceof OrganizationProvider) {
                Organization filterOrg = null;
                // An at value of 0 means no date, so the current organization is used; a nonzero
                // value is used only when the object is historical.
                if (org.at() != 0 && object instanceof OrganizationProvider.Historical) {
                    // the field is time-dependent and the field iterator specified an "At" date
                    filterOrg = ((OrganizationProvider.Historical) object).getOrganization(org.at());
                } else {
                    filterOrg = ((OrganizationProvider) object).getOrganization();
                }
                // A null organization on the object never matches, because org itself is non-null
                // here.
                return this.org.equals(filterOrg);
            }

            return false;
        }

        public Object clone() {
            return new SingleOrgCriteria(this);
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
            // The classification must be non-null; only its ID is kept.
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

        /**
         * @param skill skill
         */
        public SingleSkillCriteria(final Skill skill) {
            this.skill = skill;
        }

        public boolean accepts(Object object) {
            if (object instanceof Field.RangeLimitedFDP) object = ((Field.RangeLimitedFDP) object).getProvider();

            if (object instanceof SkillsProvider) {
                LinkedNodeList skills = ((SkillsProvider) object).getSkills();
                // A provider with no skill list is rejected.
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

        public boolean accepts(Object object) {
            // The secondary filter sees the unwrapped original object.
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
                    // Any shared skill accepts the object.
                    if (skills.contains(skillObj)) {
                        return true;
                    }
                }
            }

            // check skill relative to object
            if (object instanceof ResourceProvider) {
                final Resource resource = ((ResourceProvider) object).getResource(sandbox);
                if (resource != null) {
                    // When no skill matched, a resource-bearing object passes only if its resource
                    // itself is in the set.
                    return skills.contains(resource);
                }
            }

            return false;
        }

        public Object clone() {
            return new SkillCriteria(this);
        }
    }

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
            // Checks run in priority order; the first context that applies decides, and when none
            // applies the object is accepted.
            if (isAcEnabled(FieldIteratorProvider.this) || isAeEnabled(FieldIteratorProvider.this)) {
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
                    // Every element of the lookup must be a LaborResource.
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
                // The resource's skill list must be non-null here; unlike the checks above, it is
                // not tested for null.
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

    class TaskCurrentsCriteria implements Criteria {
        public TaskCurrentsCriteria() {
        }

        /**
         * The first context present decides; an issue, file, assignment, timesheet or step accepts
         * only its own task.
         */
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

            // Objects with no applicable context pass, including non-tasks in resource contexts.
            return true;
        }

        public Object clone() {
            return new TaskCurrentsCriteria();
        }
    }
}
