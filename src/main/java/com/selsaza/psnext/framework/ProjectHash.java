/*
 * Indexes, for one assignment source, the assignments it has in each project, mapping a project's
 * internal id to an array of ProjectData in which slot version+1 holds that version and slot 0 the
 * planner copy. Finders route a project's assignments into the hashes of all sources of one kind.
 * loadAssignmentsCoreLevel selects usage rows in batches, and loadAssignmentBatch, on a worker
 * thread, fills data for projects already in the sandbox and queues missing projects and tasks for
 * one batched fetch. Iterators walk the stored data by version mask, totals come from stored
 * resource profiles unless planner data makes a hash dirty, and publishing rewrites those stored
 * profiles.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBError;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.FilteredResourceProfile;
import com.selsaza.psnext.projectplanner.JobClassInTask;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.CostInTask;
import com.selsaza.psnext.projectplanner.ResInTask;
import com.selsaza.psnext.projectplanner.ResourceProfile;
import com.selsaza.psnext.projectplanner.SkeletonProject;
import com.selsaza.psnext.projectplanner.SkillInTask;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskProvider;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.projectplanner.UsedInTask;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.io.EOFException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Used by the data engine to load assignments without loading all the project
 * data. Keeps, per project id, the data of each loaded version.
 */
public class ProjectHash extends HashMap {

    public static final long serialVersionUID = 8064238959789723828L;
    /**
     * Bundle for the progress message shown while a batch loads and for the interruption text
     * thrown by loadInWorkerThread and loadAssignmentsOrFail.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.ProjectHash");

    /**
     * True if the hash has been completely loaded, active projects and all
     * assignments.
     */
    private boolean fullyLoaded = false;
    /**
     * True if the hash has been loaded at level 1.
     */
    private boolean baseLoaded = false;
    /**
     * True if the hash has been loaded at the planner level (-1).
     */
    private boolean plannerLoaded = false;
    /*
     * When set in planner mode, totals are computed from the loaded
     * assignments rather than from the stored resource profile.
     */
    private boolean dirty = false;

    /**
     * Only the planner flag counts here: once a level 1 or full load has also happened, this
     * answers false. AllProjectIterator uses it to list a project whose data slot is present but
     * empty, which it otherwise skips.
     */
    public boolean isPlannerLoaded() {
        return !fullyLoaded && !baseLoaded && plannerLoaded;
    }

    /**
     * Holds the assignments of one project version that match the owning hash's source. project is
     * null while that project waits for a deferred fetch in loadAssignmentBatch. pending starts
     * true and is cleared by adding a task or an assignment; loadAssignmentBatch also sets it
     * directly, leaving it true only for planner-level loads.
     */
    public static class ProjectData {
        public Project project;
        public Collection entries;
        public boolean pending = true;

        /**
         * Emptiness decides whether iterators skip this version: ProjectIterator, Assignerator,
         * AllProjectIterator and AllAssignmentIterator all pass over data with no entries, and
         * nonEmptyAssignments leaves such data out of recomputed totals.
         */
        public boolean isEmpty() {
            return entries.isEmpty();
        }

        /**
         * Leaves both project and entries null. TaskProjectData uses this constructor and assigns
         * both itself; any other user must set entries before isEmpty or an iterator runs on it.
         */
        public ProjectData() {
        }

        public ProjectData(Project project) {
            this.project = project;
            // The TreeSet uses assignmentComparator, so two assignment objects with the same first
            // and second key count as one and only the first one added stays.
            entries = new TreeSet(getAssignmentComparator());
        }

        /**
         * Adds each assignment of the task that the provider matches. A task with no matching
         * assignment still clears pending, so the data counts as examined even if it stays empty.
         */
        public void addTaskAssignments(Task task, HashProvider provider) {
            pending = false;
            ExtIterator iterator = task.getAssignments();
            iterator.reset();
            while (iterator.hasNext()) {
                Assignment assignment = (Assignment) iterator.next();
                if (provider.matchesAssignment(assignment)) {
                    entries.add(assignment);
                    // The check runs once for each matching assignment, and it fires when the
                    // task's project is a planner project. getProjectData sends planner projects
                    // through refreshProject rather than through this method.
                    Verify.check(!task.getProject().isPlanner(), "updating assignmentset with planner data without doing complete load");
                }
            }
        }

        public void addAssignment(Assignment assignment) {
            pending = false;
            entries.add(assignment);
        }

        /**
         * With planner true, the collection is wrapped in a criteria filter that keeps only
         * assignments whose owner project exists and is a planner project.
         */
        public ExtIterator assignmentIterator(boolean planner) {
            ExtIteratorAdapter result = new CollectionExtIterator(entries);
            if (planner) {
                result = new CriteriaExtIterator(result, new PlannerLoadedOnlyCriteria());
            }
            return result;
        }

        /**
         * Builds the whole task list up front, in entry order, adding a task only when it differs
         * from the previous entry's task. Entries are sorted by task sort index, so the
         * assignments of one task sit together whenever tasks have distinct sort indexes, and each
         * such task then appears once. With planner true, tasks whose project is missing or is not
         * a planner project are left out.
         */
        public ExtIterator taskIterator(boolean planner) {
            LinkedNodeList list = new LinkedNodeList();
            Task lastTask = null;
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Assignment assignment = (Assignment) iterator.next();
                Task task = assignment.getTask();
                if (!planner || (task.getProject() != null && task.getProject().isPlanner())) {
                    if (task != lastTask) {
                        list.add(task);
                        lastTask = task;
                    }
                }
            }
            return list.extIterator();
        }
    }

    /**
     * Tracks, for one kind of assignment source, which assignments are used
     * where.
     */
    public static interface HashFinder {

        /**
         * Looks up a source object by internal id. loadAssignmentBatch switches to the returned
         * provider whenever the usage rows move on to another object id. updateProfiles does the
         * same lookup for each collected id and skips ids that give null.
         */
        public HashProvider getProvider(long internalID);

        /** The hash this finder keeps for the provider with that internal id, null if none. */
        public ProjectHash findHash(long internalID);

        /**
         * Routes one assignment, at the given project version, into the hash of each source of
         * this finder's kind that it belongs to.
         */
        public void addAssignment(Assignment assignment, int version);

        /**
         * Routes every assignment of the task. registerTasks calls it for each task of a project
         * before it marks the finder's level on that project.
         */
        public void addTask(Task task, int version);

        /**
         * In SourceFinder this clears only the set of ids collected for a profile update. The kept
         * hashes survive; clearHashes is what empties them.
         */
        public void reset();

        public void loadProject(Project project);

        /**
         * The project load-state level that records this finder's kind as registered. The finders
         * here use 6, 11, 8 and 9, the same levels that refreshProject marks.
         */
        public int getLevel();

        /**
         * The class name handed to selectFromDB as the row filter when usage rows are selected
         * through this finder.
         */
        public String getFilter();

        /**
         * The usage table whose rows list, for each source object id, the projects, versions and
         * tasks that use it.
         */
        public UsedInTask.TableDef getTableDef();

        /**
         * Ids of sources whose stored profiles the next publish must rewrite. collectResources and
         * removeStaleIds add to it, and updateProfiles empties it once every id has been written.
         */
        public HashSet getIdSet();

        public static interface WithServerSupport extends HashFinder {
            public ProjectHash getServerProvider(long id);
        }
    };

    /**
     * The finder of a sandbox's labor resources (its laborFinder, load level 6) or cost items (its
     * costFinder, level 11): their hashes, and the ids of those whose profiles a save updates.
     */
    public static class SourceFinder implements HashFinder {
        /**
         * The sandbox whose resource and cost sources, skills and job classifications supply the
         * providers.
         */
        protected final Sandbox sandbox;
        /**
         * Chooses, in every method, between the labor-resource side (true) and the cost-item side
         * (false).
         */
        private final boolean labor;
        private final HashSet idSet = new HashSet();
        /**
         * Hashes kept by internal id for providers that do not keep their own. The map grows
         * lazily and is not emptied by reset.
         */
        private final HashMap hashes = new HashMap();

        public SourceFinder(Sandbox sandbox, boolean labor) {
            this.sandbox = sandbox;
            this.labor = labor;
        }

        @Override
        public HashProvider getProvider(long internalID) {
            // Returns null when the source has no object with that id. Callers such as
            // updateProfiles test for null and skip the id.
            return labor ? sandbox.getResourceSource().findById(internalID) : sandbox.getCostSource().findById(internalID);
        }

        @Override
        public ProjectHash findHash(long internalID) {
            // a cost item keeps its own hash; a labor resource's is kept here (LaborResource.getHash
            // asks this finder)
            if (labor)
                return getKeptHash(internalID);
            // A cost item answers with its own hash. The result is null when no cost item has the
            // id.
            HashProvider provider = getProvider(internalID);
            return provider != null ? provider.getHash(sandbox) : null;
        }

        /** The hash kept here for the provider with that internal id, made when first asked. */
        protected ProjectHash getKeptHash(long internalID) {
            // Never returns null: the first request for an id creates and keeps an empty hash,
            // even when no provider has that id.
            ProjectHash hash = (ProjectHash) hashes.get(internalID);
            if (hash == null) {
                hash = new ProjectHash();
                hashes.put(internalID, hash);
            }
            return hash;
        }

        @Override
        public void addAssignment(Assignment assignment, int version) {
            // An assignment whose resource is of the other kind is ignored. A task can therefore
            // be fed to both the labor and the cost finder, and each keeps only its own
            // assignments.
            Resource resource = assignment.getResource();
            if (labor ? resource instanceof LaborResource : resource instanceof Cost)
                resource.getHash(sandbox).addAssignment(assignment, version);
        }

        @Override
        public void addTask(Task task, int version) {
            // The version is passed on unchanged. The receiving hash's addAssignment then decides
            // from its own loaded flags whether to keep the assignment.
            ExtIterator assignments = task.getAssignments();
            for (assignments.reset(); assignments.hasNext();)
                addAssignment((Assignment) assignments.next(), version);
        }

        @Override
        public void reset() {
            // Only the pending-update ids are dropped; the kept hashes and their loaded flags stay
            // as they are.
            idSet.clear();
        }

        @Override
        public void loadProject(Project project) {
            ExtIterator tasks = project.getTasks();
            for (tasks.reset(); tasks.hasNext();)
                addTask((Task) tasks.next(), project.getVersion());
        }

        @Override
        public int getLevel() {
            // Labor resources use level 6 and cost items level 11, matching what refreshProject
            // marks and what refresh checks.
            return labor ? 6 : 11;
        }

        @Override
        public String getFilter() {
            return (labor ? ResInTask.class : CostInTask.class).getName();
        }

        @Override
        public UsedInTask.TableDef getTableDef() {
            return labor ? ResInTask.tableDef : CostInTask.tableDef;
        }

        @Override
        public HashSet getIdSet() {
            return idSet;
        }
    }

    /**
     * The finder of a sandbox's job classifications (its jobClassHashFinder, load level 8) or skills
     * (its skillHashFinder, level 9): on a client their hashes are kept here by internal id and hold
     * the labor assignments working under the job classification or skill.
     */
    public static class CategoryFinder extends SourceFinder {
        /**
         * Selects skills (true) or job classifications (false). The superclass is fixed to labor,
         * so findHash answers from hashes kept here by internal id.
         */
        private final boolean skills;

        public CategoryFinder(Sandbox sandbox, boolean skills) {
            super(sandbox, true);
            this.skills = skills;
        }

        @Override
        public HashProvider getProvider(long internalID) {
            // The cast gives both branches the HashProvider type. The result is null when the
            // sandbox has no such skill or job classification.
            return skills ? (HashProvider) sandbox.findSkill(internalID) : sandbox.findJobClassification(internalID);
        }

        @Override
        public void addAssignment(Assignment assignment, int version) {
            // Only labor assignments carry skills or a job classification; any other assignment is
            // dropped.
            if (!(assignment instanceof LaborAssignment))
                return;
            LaborAssignment laborAssignment = (LaborAssignment) assignment;
            if (skills) {
                // An assignment with several effective skills lands in the hash of each, so it is
                // counted under every one of those skills. A null skill list adds nothing.
                LinkedNodeList skillList = laborAssignment.getEffectiveSkills();
                if (skillList != null)
                    for (Iterator it = skillList.iterator(); it.hasNext();)
                        findHash(((HierarchicalCategory) it.next()).getInternalId()).addAssignment(assignment, version);
            } else if (laborAssignment.getEffectiveJobClassification() != null)
                findHash(laborAssignment.getEffectiveJobClassification().getInternalId()).addAssignment(assignment, version);
        }

        @Override
        public int getLevel() {
            return skills ? 9 : 8;
        }

        @Override
        public String getFilter() {
            return (skills ? SkillInTask.class : JobClassInTask.class).getName();
        }

        @Override
        public UsedInTask.TableDef getTableDef() {
            return skills ? SkillInTask.tableDef : JobClassInTask.tableDef;
        }
    }

    /**
     * A hash whose per-version data holds tasks instead of assignments, through TaskProjectData.
     */
    public static class ForTasks extends ProjectHash {

        @Override
        public ProjectData createData(Project project) {
            return new TaskProjectData(project);
        }
    }

    /**
     * Stores tasks ordered by taskComparator. Adding a task ignores the provider's matching and
     * leaves pending set.
     */
    static class TaskProjectData extends ProjectData {
        public TaskProjectData(Project project) {
            this.project = project;
            entries = new TreeSet(taskComparator);
        }

        @Override
        public void addTaskAssignments(Task task, HashProvider provider) {
            // Every task passed in is kept, whether or not the provider matches any of its
            // assignments.
            entries.add(task);
        }

        @Override
        public void addAssignment(Assignment assignment) {
            // An assignment is reduced to its task, so many assignments of one task leave a single
            // entry.
            entries.add(assignment.getTask());
        }
    };

    /**
     * Creates a ProjectData object. It's virtualized to simplify the creation
     * of replacement classes.
     */
    public ProjectData createData(Project project) {
        return new ProjectData(project);
    }

    /**
     * Return the ProjectData for the project's version, or null if none is
     * stored.
     */
    private ProjectData getData(Project project) {
        // Planner projects use version -1, so their data lives in slot 0, and version v lives in
        // slot v+1. For version 2 the slot is 3, and an array of length 3 then gives null rather
        // than an index error.
        int version = (project.isPlanner()) ? -1 : project.getVersion();
        ProjectData[] array = (ProjectData[]) get(new Long(project.getInternalId()));
        if (array == null || array.length <= version + 1)
            return null;
        return array[version + 1];
    }

    private ProjectData getOrCreateData(Project project) {
        // Despite the name, this always replaces the slot with fresh, empty data and drops
        // whatever was stored there before.
        int version = (project.isPlanner()) ? -1 : project.getVersion();
        return storeData(project, version);
    }

    /**
     * Create and store new data for a specific version, growing the array as
     * needed.
     */
    private ProjectData storeData(Project project, int version) {
        // New arrays get at least three slots, so the planner copy, version 0 and version 1 fit
        // without growing. For version 4 the array is sized 6 and the data goes into slot 5. A
        // grown array replaces the old one in the map after the older slots are copied across.
        Long id = new Long(project.getInternalId());
        ProjectData[] array = (ProjectData[]) get(id);
        if (array == null) {
            array = new ProjectData[Math.max(3, version + 2)];
            put(id, array);
        } else if (array.length < version + 2) {
            ProjectData[] newArray = new ProjectData[version + 2];
            System.arraycopy(array, 0, newArray, 0, array.length);
            array = newArray;
            put(id, array);
        }
        // createData is overridable, so a ForTasks hash gets TaskProjectData here.
        ProjectData result = createData(project);
        array[version + 1] = result;
        return result;
    }

    /**
     * Store the given data for a project id and version.
     */
    private ProjectData putData(long projectID, int version, ProjectData result) {
        // Same sizing rules as storeData, but stores the caller's data object as given. That
        // object may have a null project while the project waits for a deferred fetch.
        Long id = new Long(projectID);
        ProjectData[] array = (ProjectData[]) get(id);
        if (array == null) {
            array = new ProjectData[Math.max(3, version + 2)];
            put(id, array);
        } else if (array.length < version + 2) {
            ProjectData[] newArray = new ProjectData[version + 2];
            System.arraycopy(array, 0, newArray, 0, array.length);
            array = newArray;
            put(id, array);
        }
        array[version + 1] = result;
        return result;
    }

    private static void registerTasks(Project project, HashFinder finder) {
        // Each task is routed with the project's own version, and the finder files every
        // assignment into the matching source hashes. The project's load state then records the
        // finder's level; getProjectData and loadAssignmentBatch test that level before
        // registering the project again.
        int version = project.getVersion();
        ExtIterator iterator = project.getTasks();
        iterator.reset();
        while (iterator.hasNext()) {
            Task task = (Task) iterator.next();
            finder.addTask(task, version);
        }
        project.loadState.setLoaded(finder.getLevel(), false);
    }

    private static void collectTaskIds(Sandbox sandbox, Project project, HashSet ids) {
        // Refreshes every task of the project with -1. When ids is given, it also records the
        // summary tasks that are not skeletons; refreshProject then leaves out the saved tasks
        // whose parent is one of them.
        ExtIterator iterator = project.getTasks();
        iterator.reset();
        while (iterator.hasNext()) {
            Task task = (Task) iterator.next();
            if (ids != null && task.isSummary() && !task.isSkeleton())
                ids.add(new Long(task.getInternalId()));
            sandbox.refreshTask(task, -1);
        }
    }

    private static void refreshProject(Sandbox sandbox, Project project, boolean isFull) {
        // Stays true unless a full refresh meets a partially loaded project, in which case every
        // source level is set as not loaded.
        boolean loaded = true;
        // For a partial refresh of a partially loaded project, the saved copy with the same id and
        // version supplies the missing tasks. That copy comes from the sandbox or, failing that,
        // from SkeletonProject.findProject, and is then initialized and registered with the
        // sandbox.
        if (!isFull && project.isPartiallyLoaded()) {
            HashSet ids = new HashSet();
            collectTaskIds(sandbox, project, ids);
            Project saved = sandbox.findProject(project.getInternalId(), project.getVersion());
            if (saved == null) {
                saved = SkeletonProject.findProject(sandbox, project.getInternalId(), project.getVersion());
                // Without any saved copy no level is marked, so the project still lacks its levels
                // and a later refresh reaches it again.
                if (saved == null)
                    return;
                saved.initialize();
                saved.setSandbox(sandbox);
                sandbox.addProject(saved);
            }
            if (saved.isUnloaded())
                saved.load();
            ExtIterator iterator = saved.getTasks();
            iterator.reset();
            while (iterator.hasNext()) {
                Task task = (Task) iterator.getCurrent();
                Task parent = task.getParent();
                if (parent == null || !ids.contains(new Long(parent.getInternalId()))) {
                    /* load and refresh the tasks whose parent was not collected */
                    if (task.isSkeleton())
                        task.load();
                    sandbox.refreshTask(task, -1);
                }
                iterator.next();
            }
        } else {
            // A full refresh, or a project that is not partial, only refreshes the project's own
            // tasks. A partially loaded project still gets its levels set as not loaded.
            collectTaskIds(sandbox, project, null);
            if (project.isPartiallyLoaded())
                loaded = false;
        }
        /*
         * Declare this project loaded.
         */
        project.loadState.setLoaded(6, loaded);
        // Levels 6, 11, 8 and 9 are the labor, cost, job classification and skill finder levels,
        // and refreshAllSources uses 7 for organizations, so every kind of source is marked
        // together.
        project.loadState.setLoaded(11, loaded);
        project.loadState.setLoaded(8, loaded);
        project.loadState.setLoaded(9, loaded);
        project.loadState.setLoaded(7, loaded);
    }

    /**
     * A source of assignments whose hash is kept per sandbox.
     */
    public static interface HashProvider {
        /**
         * Each provider answers with its hash for the given sandbox; TempHashProvider returns the
         * same private hash whatever sandbox is passed.
         */
        public ProjectHash getHash(Sandbox sandbox);

        /**
         * Decides which assignments of a task go into this provider's data when tasks are added
         * directly rather than through a finder.
         */
        public boolean matchesAssignment(Assignment assignment);

        /**
         * Used on partially loaded projects to decide which skeleton tasks getProjectData must
         * load for this provider.
         */
        public boolean matchesTask(Task task);

        /**
         * The usage table selected from when this provider is loaded on its own rather than
         * through a finder.
         */
        public UsedInTask.TableDef getTableDef2();

        public String getFilter();

        /**
         * The id written to the stored resource profile row, and the key that massGetProfiles and
         * updateProfiles match profiles on.
         */
        public long getInternalId2();

        /**
         * May be null, as TempHashProvider's is; getProjectData then builds the data directly from
         * the project's tasks.
         */
        public HashFinder getFinder(Sandbox sandbox);

        /**
         * Answering true lets the totals methods take their values from the stored resource
         * profile.
         */
        public boolean isResource();

        public void reset();

        /**
         * Temporary providers have no stored profile row. updateProfiles uses their in-memory
         * profile, and massGetProfiles skips them.
         */
        public boolean isTemp();

        public ResourceProfile getResourceProfile(Sandbox sandbox);

        public void setResourceProfile(ResourceProfile scratch);
    }

    /**
     * Returns the provider's data for the project's version. The data is built when it is missing,
     * when it belongs to a different Project object, or, for planner projects, when the finder's
     * level is not yet loaded. The result can still be null, for instance when the finder's level
     * is already set but nothing was stored for this project.
     */
    public ProjectData getProjectData(Project project, HashProvider provider) {
        ProjectData result = getData(project);
        boolean isNeedsFullRefresh = false;
        if (project.isPlanner()) {
            // checkLoaded is asked with true here; a planner project needs a refresh whenever its
            // finder level is not loaded.
            isNeedsFullRefresh = !project.loadState.checkLoaded(provider.getFinder(project.getSandbox()).getLevel(), true);
        }
        if (result == null || result.project != project || isNeedsFullRefresh) {
            if (project.isPlanner()) {
                // The refresh is left to refreshProject, which sets every source level, and the
                // slot is then read again rather than built here.
                refreshProject(project.getSandbox(), project, false);
                /* read the data again after the refresh */
                result = getData(project);
            } else {
                HashFinder finder = provider.getFinder(project.getSandbox());
                // Once the project carries the finder's level, its assignments have already been
                // routed, so the slot is returned as it stands, possibly null, without loading
                // anything.
                if (finder != null && project.loadState.isLoaded(finder.getLevel()))
                    return result;
                if (project.isUnloaded())
                    project.load();
                boolean stale = false;
                if (project.isPartiallyLoaded()) {
                    /*
                     * Load the skeleton tasks the provider uses; any other
                     * skeleton task keeps the finder's data from being used.
                     */
                    ExtIterator iterator = project.getTasks();
                    iterator.reset();
                    while (iterator.hasNext()) {
                        Task task = (Task) iterator.next();
                        if (task.isSkeleton()) {
                            if (provider.matchesTask(task))
                                task.load();
                            else
                                stale = true;
                        }
                    }
                }
                // Without a finder, or with skeleton tasks still unloaded, the data is rebuilt for
                // this provider alone from each task, replacing the slot. Otherwise registerTasks
                // routes every task through the finder, filling the hashes of all sources of that
                // kind at once, and the slot is read back.
                if (stale || finder == null) {
                    result = getOrCreateData(project);
                    ExtIterator iterator = project.getTasks();
                    iterator.reset();
                    while (iterator.hasNext()) {
                        Task task = (Task) iterator.next();
                        result.addTaskAssignments(task, provider);
                    }
                } else {
                    registerTasks(project, finder);
                    result = getData(project);
                }
            }
        }
        return result;
    }

    /**
     * withFuture true asks for level 1, answered by baseLoaded; false asks for level 0, answered
     * only by fullyLoaded.
     */
    public boolean isLoaded(boolean withFuture) {
        return isLoadedLevel((withFuture) ? 1 : 0);
    }

    /**
     * A full load satisfies every level. Levels 1 and -1 have their own flags, and any other level
     * counts as loaded only after a full load. For example, after setLoaded(1) level 1 is loaded
     * but level 0 is not.
     */
    public boolean isLoadedLevel(int level) {
        if (fullyLoaded)
            return true;
        if (level == 1)
            return baseLoaded;
        if (level == -1)
            return plannerLoaded;
        return false;
    }

    /**
     * Levels other than 0, 1 and -1 leave no mark, so a load at such a level is repeated on every
     * request.
     */
    public void setLoaded(int level) {
        if (level == 0)
            fullyLoaded = true;
        else if (level == 1)
            baseLoaded = true;
        else if (level == -1)
            plannerLoaded = true;
    }

    public static void refresh(Sandbox sandbox) {
        refresh(sandbox, false);
    }

    /**
     * Out-of-date planner data is pruned first. Then each project missing any of the five source
     * levels is refreshed. alreadyExclusive is handed both to checkLoaded and to refreshProject as
     * its isFull flag.
     */
    public static void refresh(Sandbox sandbox, boolean alreadyExclusive) {
        refreshAllSources(sandbox);
        ExtIterator iterator = sandbox.iterateByType(164033L);
        iterator.reset();
        while (iterator.hasNext()) {
            Project project = (Project) iterator.next();
            if (!project.loadState.checkLoaded(6, alreadyExclusive)
                    || !project.loadState.checkLoaded(11, alreadyExclusive)
                    || !project.loadState.checkLoaded(9, alreadyExclusive)
                    || !project.loadState.checkLoaded(7, alreadyExclusive)
                    || !project.loadState.checkLoaded(8, alreadyExclusive))
                refreshProject(sandbox, project, alreadyExclusive);
        }
    }

    public static void refreshAllSources(Sandbox sandbox) {
        /*
         * Drop out of date level-0 data from the hashes of every kind of
         * source.
         */
        refreshByLevel(sandbox, sandbox.getResourceSource().allItems(), 6);
        refreshByLevel(sandbox, sandbox.getCostSource().allItems(), 11);
        refreshByLevel(sandbox, sandbox.getJobClassificationRoot().getSubtreeIterator(), 8);
        refreshByLevel(sandbox, sandbox.getSkillRoot().getSubtreeIterator(), 9);
        // only the organizations of the tree that are hash providers (Organization itself keeps none)
        List organizationProviders = new ArrayList();
        ExtIterator organizations = sandbox.getOrganizationRoot().getSubtreeIterator();
        for (organizations.reset(); organizations.hasNext();) {
            Object organization = organizations.next();
            // Only tree nodes that implement HashProvider are passed on, because refreshByLevel
            // casts every item to that type.
            if (organization instanceof HashProvider)
                organizationProviders.add(organization);
        }
        refreshByLevel(sandbox, new CollectionExtIterator(organizationProviders), 7);
    }

    /**
     * When some project lacks the level, each provider's slot 0 is checked. Data whose project no
     * longer has the level is dropped, and the hash ends up dirty exactly when at least one
     * remaining slot 0 entry is nonempty. In planner mode that dirty flag makes totals be
     * recomputed from assignments.
     */
    private static void refreshByLevel(Sandbox sandbox, ExtIterator iterator, int level) {
        /*
         * check if any project needs the data, if no projects need the data
         * then there is no reason to check the sources
         */
        boolean compute = false;
        ExtIterator projects = sandbox.iterateByType(164033L);
        projects.reset();
        while (projects.hasNext()) {
            Project project = (Project) projects.next();
            if (!project.loadState.isLoaded(level)) {
                compute = true;
                break;
            }
        }
        if (compute) {
            iterator.reset();
            while (iterator.hasNext()) {
                HashProvider provider = (HashProvider) iterator.next();
                ProjectHash schedule = provider.getHash(sandbox);
                // dirty is recomputed from scratch for each provider, so a hash whose planner data
                // was all dropped stops being dirty.
                schedule.dirty = false;
                for (Object obj : schedule.values()) {
                    ProjectData[] array = (ProjectData[]) obj;
                    if ((array != null) && (array[0] != null)) {
                        if (!array[0].project.loadState.isLoaded(level)) {
                            /* clear data that is out of date */
                            array[0] = null;
                        } else if (!array[0].isEmpty())
                            schedule.dirty = true;
                    }
                }
            }
        }
    }

    /**
     * Resets the given providers and clears their hashes.
     */
    public static void clearHashes(Sandbox sandbox, Iterator iterator) {
        // Each provider is reset before its hash is emptied. All four flags drop, so the next
        // loadProviderLevel call selects the provider's usage rows again.
        while (iterator.hasNext()) {
            HashProvider provider = (HashProvider) iterator.next();
            provider.reset();
            ProjectHash sourceHash = provider.getHash(sandbox);
            sourceHash.fullyLoaded = false;
            sourceHash.baseLoaded = false;
            sourceHash.plannerLoaded = false;
            sourceHash.dirty = false;
            sourceHash.clear();
        }
    }

    /**
     * Drops the data of the project's version from each provider's hash and
     * invalidates the project's cached state.
     */
    public static void invalidateProject(Sandbox sandbox, int cachingEnum, Iterator providers, Project project) {
        // Every invalidation clears fullyLoaded. Only version 0 also clears the planner and base
        // flags, since the queries for those levels select version 0 rows. The slot is nulled only
        // when the array already reaches it; version 1, for example, clears slot 2 of a length-3
        // array.
        int version = project.getVersion();
        Long key = new Long(project.getInternalId());
        while (providers.hasNext()) {
            HashProvider provider = (HashProvider) providers.next();
            ProjectHash hash = provider.getHash(sandbox);
            hash.fullyLoaded = false;
            if (version == 0) {
                hash.plannerLoaded = false;
                hash.baseLoaded = false;
            }
            ProjectData[] array = (ProjectData[]) hash.get(key);
            if (array != null && version + 1 < array.length)
                array[version + 1] = null;
        }
        /* clean any necessary cached data for the current object */
        project.loadState.invalidate(cachingEnum);
    }

    public void addAssignment(Assignment assignment, int version) {
        /*
         * Planner assignments are always added and mark the hash dirty; other
         * versions only while their level is not loaded yet.
         */
        Project lock = assignment.getTask().getProject();
        // The level tested depends on the owning project's version, not on the version argument. A
        // version 0 project tests level 1 (base or full), and any other project tests level 0
        // (full only). So after setLoaded(1), an assignment of a version 0 project is refused
        // while one of a version 2 project is still added.
        if (version == -1 || !isLoaded(lock.getVersion() == 0)) {
            getDataForVersion(lock, version).addAssignment(assignment);
            if (version == -1)
                dirty = true;
        }
    }

    /**
     * Return the stored data for a version, creating it when absent.
     */
    private ProjectData getDataForVersion(Project project, int version) {
        // Reuses the existing data for the version, and falls back to storeData, which also grows
        // the array, only when that slot is absent.
        ProjectData[] array = (ProjectData[]) get(new Long(project.getInternalId()));
        if (array == null || version + 1 >= array.length || array[version + 1] == null)
            return storeData(project, version);
        else
            return array[version + 1];
    }

    /**
     * Load an iterator of projects into the hash, or all projects when the
     * iterator is empty.
     */
    public static ExtIterator loadAssignments(Sandbox sandbox, ExtIterator iterator,
            HashProvider provider, boolean all) {
        // prepareProjects sees the iterator before it is consumed. Load mode 1 picks level 1
        // (version 0 rows only), and any other mode picks level 0 (all versions).
        sandbox.prepareProjects(iterator);
        int version = (sandbox.getLoadMode() == 1) ? 1 : 0;
        return loadAssignmentsAt(sandbox, iterator, provider, version, all);
    }

    /**
     * The projects (of the iterator, or all when it is empty) in which the labor resources of the
     * organization (those whose organization is it, as SingleOrgCriteria matches) are assigned;
     * each project once.
     */
    public static ExtIterator projectsFor(Sandbox sandbox, ExtIterator iterator, Organization organization,
            boolean all) {
        // The LinkedHashSet keeps first-seen order and lists a project once, even when several
        // resources of the organization use it. The caller's iterator is reset before each
        // resource, since loadAssignments consumes it, and once more at the end.
        LinkedHashSet projects = new LinkedHashSet();
        for (Object o : sandbox.getLaborResourceList().getOrganizedPOs()) {
            if (!(o instanceof LaborResource) || !organization.equals(((LaborResource) o).getOrganization()))
                continue;
            iterator.reset();
            ExtIterator it = loadAssignments(sandbox, iterator, (LaborResource) o, all);
            it.reset();
            while (it.hasNext())
                projects.add(it.next());
        }
        iterator.reset();
        return new CollectionExtIterator(projects);
    }

    /**
     * The assignments of the labor resources whose organization is in the scope (an organization
     * and those below it, see Sandbox.getOrganizationScope); the index is the sandbox's
     * organization index, not needed for this scan of the resource list.
     */
    public static ExtIterator assignmentsForOrganizations(Sandbox sandbox, Set scope, Object index) {
        // Each labor resource whose organization is in the scope is loaded through
        // loadAllAssignments at the sandbox's load mode, and its assignments are appended in
        // resource order. Objects that are not labor resources, or whose organization is outside
        // the scope, are skipped.
        List assignments = new ArrayList();
        for (Object o : sandbox.getLaborResourceList().getOrganizedPOs()) {
            if (!(o instanceof LaborResource) || !scope.contains(((LaborResource) o).getOrganization()))
                continue;
            ExtIterator it = loadAllAssignments(sandbox, (LaborResource) o);
            it.reset();
            while (it.hasNext())
                assignments.add(it.next());
        }
        return new CollectionExtIterator(assignments);
    }

    public static ExtIterator loadAssignmentsAt(Sandbox sandbox, ExtIterator iterator,
            HashProvider provider, int level, boolean allInProgress) {
        try {
            // With projects given, each project's data is computed first, and the iterator is
            // reset so ProjectIterator can walk it again and yield only projects with nonempty
            // data. With none given, the provider is loaded at the given level and every stored
            // project is listed, using the load mode as version mask. When allInProgress is set,
            // an empty iterator gives an empty result instead.
            if (iterator.hasNext()) {
                while (iterator.hasNext()) {
                    Project project = (Project) iterator.next();
                    provider.getHash(sandbox).getProjectData(project, provider);
                }
                iterator.reset();
                return provider.getHash(sandbox).projectIterator(iterator);
            } else if (!allInProgress) {
                loadProviderLevel(sandbox, provider, level, false);
                return provider.getHash(sandbox).allProjects(sandbox.getLoadMode(), sandbox.getOpenMode(), false);
            }
        } catch (LoadInterruptedException e) {
        }
        // An interrupted load also ends here, with an empty iterator rather than an exception.
        return new LinkedNodeList.EmptyListItr();
    }

    /**
     * An openMode of 0 makes matchesFilter keep only active projects.
     */
    public ExtIterator allProjects(int level, boolean isActivate) {
        return allProjects(level, 0, isActivate);
    }

    public ExtIterator allProjects(int level, int openMode, boolean activate) {
        return new AllProjectIterator(level, openMode, activate);
    }

    /**
     * The returned iterator must be reset before use, because ProjectIterator does not position
     * itself.
     */
    public ExtIterator projectIterator(ExtIterator iterator) {
        return new ProjectIterator(iterator);
    }

    /**
     * @return an iterator of tasks for the projects listed in the iterator,
     *         or of all loaded projects if the iterator is empty.
     */
    public static ExtIterator loadProjectTasks(Sandbox sandbox, ExtIterator iterator,
            HashProvider provider) {
        return loadTaskIteratorFor(sandbox, iterator, provider, false);
    }

    /**
     * planned limits the tasks, through Taskerator, to those of planner projects. With no projects
     * given, the provider is loaded at level 1 in load mode 1 and at level 0 otherwise, and every
     * task is iterated with the load mode as version mask.
     */
    public static ExtIterator loadTaskIteratorFor(Sandbox sandbox, ExtIterator iterator,
            HashProvider provider, boolean planned) {
        try {
            if (iterator.hasNext()) {
                while (iterator.hasNext()) {
                    Project project = (Project) iterator.next();
                    provider.getHash(sandbox).getProjectData(project, provider);
                }
                iterator.reset();
                return provider.getHash(sandbox).taskerator(iterator, planned);
            } else {
                boolean isPlannerLoad = sandbox.getLoadMode() == 1;
                loadProvider(sandbox, provider, isPlannerLoad, false);
                return provider.getHash(sandbox).allTasks(sandbox.getLoadMode());
            }
        } catch (LoadInterruptedException e) {
            return new LinkedNodeList.EmptyListItr();
        }
    }

    /**
     * Load the provider and return the projects of level 1.
     */
    public static ExtIterator loadPlannerAssignments(Sandbox sandbox, HashProvider provider) {
        // Loads at level 1 with early set, so deferred tasks have their requirements validated
        // before they are attached. It then lists the projects with version 0 data (mask 1),
        // calling openSkeletonAnywhere on each one as it is listed.
        try {
            loadProvider(sandbox, provider, true, true);
            return provider.getHash(sandbox).allProjects(1, sandbox.getOpenMode(), true);
        } catch (LoadInterruptedException e) {
            return new LinkedNodeList.EmptyListItr();
        }
    }

    public static ExtIterator loadProjectTaskIterator(Sandbox sandbox, HashProvider provider) {
        try {
            // After a level 1 load, yields each project with nonempty version 0 data followed by
            // that project's tasks.
            loadProvider(sandbox, provider, true, false);
            return provider.getHash(sandbox).projectTasks();
        } catch (LoadInterruptedException e) {
            return new LinkedNodeList.EmptyListItr();
        }
    }

    public ExtIterator allTasks(int level) {
        return new AllTaskIterator(level);
    }

    public ExtIterator taskerator(ExtIterator iterator, boolean plannerOnly) {
        return new Taskerator(iterator, plannerOnly);
    }

    public ExtIterator projectTasks() {
        return new ProjectTaskIterator(true);
    }

    /**
     * An iterator of assignments for the iterator of projects, and if none are given, of assignments of all level projects.
     */
    public static ExtIterator assignmentIterator(Sandbox sandbox, ExtIterator iterator,
            HashProvider provider) {
        // The per-project branch loads through getProjectData, which declares no
        // LoadInterruptedException, so only the all-projects branch needs the guard that
        // loadAllAssignments provides.
        if (iterator.hasNext()) {
            while (iterator.hasNext()) {
                Project project = (Project) iterator.next();
                provider.getHash(sandbox).getProjectData(project, provider);
            }
            iterator.reset();
            return provider.getHash(sandbox).assignerator(iterator);
        } else {
            return loadAllAssignments(sandbox, provider);
        }
    }

    /**
     * Loads at level 1 in planner load mode and at level 0 otherwise; the version mask is the load
     * mode itself.
     */
    public static ExtIterator loadAllAssignments(Sandbox sandbox, HashProvider provider) {
        try {
            loadProvider(sandbox, provider, sandbox.getLoadMode() == 1, false);
            return provider.getHash(sandbox).allAssignments(sandbox.getLoadMode());
        } catch (LoadInterruptedException e) {
            return new LinkedNodeList.EmptyListItr();
        }
    }

    public ExtIterator assignerator(ExtIterator iterator) {
        return new Assignerator(iterator);
    }

    public ExtIterator allAssignments(int level) {
        return new AllAssignmentIterator(level);
    }

    /**
     * The loaded assignments of the hash whose dates meet the range from start to end; with
     * withFuture those starting after end are kept as well.
     */
    public ExtIterator itemsBetween(long start, long end, boolean withFuture) {
        // Keeps assignments that overlap the closed range. With start 10 and end 20, one running 5
        // to 12 is kept, one running 21 to 30 only with withFuture, and one running 2 to 8 never.
        // It reads every stored version (mask 511) without loading anything first.
        List result = new ArrayList();
        ExtIterator it = allAssignments(0);
        for (it.reset(); it.hasNext();) {
            Object next = it.next();
            if (!(next instanceof Assignment))
                continue;
            Assignment a = (Assignment) next;
            if (a.getFinish() >= start && (withFuture || a.getStart() <= end))
                result.add(a);
        }
        return new CollectionExtIterator(result);
    }

    /** The loaded assignments of the hash that finish at or after start. */
    public Iterator itemsFrom(long start) {
        return itemsBetween(start, Long.MAX_VALUE, true);
    }

    public static ExtIterator assignmentsBy(Sandbox sandbox, ExtIterator iterator,
            HashFinder finder) {
        try {
            // Loads every provider of the iterator through the finder, at level 1 in planner load
            // mode and at level 0 otherwise. It then resets the iterator and walks each provider's
            // hash in turn, with the load mode as version mask.
            loadAssignmentsWith(sandbox, iterator,
                    sandbox.getLoadMode() == 1, finder);
            iterator.reset();
            return new AssignmentByIterator(sandbox, iterator, sandbox.getLoadMode());
        } catch (LoadInterruptedException e) {
            return new LinkedNodeList.EmptyListItr();
        }
    }

    public ExtIterator plannerAssignments() {
        return new PlannerAssignmentIterator();
    }

    /**
     * Loads the provider, then iterates its planner assignments in planner
     * mode, else its level 1 assignments.
     *
     * @throws LoadInterruptedException
     */
    public ExtIterator loadPlannerAssignmentsFor(Sandbox sandbox, HashProvider provider)
            throws LoadInterruptedException {
        // The provider is loaded, but the returned iterators walk this hash, which need not be
        // provider.getHash(sandbox).
        loadProvider(sandbox, provider, true, false);
        if (sandbox.isPlannerMode())
            return new PlannerAssignmentIterator();
        else
            return new AllAssignmentIterator(1);
    }

    /**
     * Makes sure the project's data exists for the provider, then iterates it without planner
     * filtering; absent data gives an empty iterator.
     */
    public static ExtIterator assignmentsOf(Project project, HashProvider provider) {
        ProjectHash hash = provider.getHash(project.getSandbox());
        hash.getProjectData(project, provider);
        return hash.assignmentsOfProject(project);
    }

    /*
     * Return an iterator of the assignments of the given project data, with
     * empty data weeded out.
     */
    private ExtIterator plannerOnlyAssignments(ExtIterator input) {
        return new PlannerOnlyAssignmentIterator(input);
    }

    /**
     * The assignments of all nonempty project data of the sandbox's projects.
     */
    public static ExtIterator nonEmptyAssignments(Sandbox sandbox, HashProvider provider) {
        // Calls getProjectData for every project of the sandbox, which may load or refresh it, and
        // keeps the nonempty data. The resulting iterator applies no planner filter to the
        // assignments.
        ProjectHash hash = provider.getHash(sandbox);
        LinkedNodeList list = new LinkedNodeList();
        ExtIterator iterator = sandbox.iterateByType(164033L);
        iterator.reset();
        while (iterator.hasNext()) {
            Project project = (Project) iterator.next();
            ProjectData data = hash.getProjectData(project, provider);
            if (data != null && !data.isEmpty())
                list.add(data);
        }
        return hash.plannerOnlyAssignments(list.extIterator());
    }

    public ExtIterator assignmentsOfProject(Project project) {
        // A null project or absent data gives an empty adapter, so updateProfiles adds nothing for
        // a published project the provider does not use.
        if (project != null) {
            ProjectData data = getData(project);
            if (data != null) {
                return data.assignmentIterator(false);
            }
        }
        return new ExtIteratorAdapter();
    }

    /**
     * For collecting data on projects during publishing of project and project
     * plans.
     */
    public static void collectResources(Project project, Database database, DBReqHeader header,
            SessionData sessionData,
            Sandbox sandbox) throws ExtException {
        // Only version 0 is collected. Each assignment goes to the labor or cost finder, which
        // files it in the resource's hash, and the resource's id is marked for a profile update;
        // resources of other kinds are skipped. The ids stored for the project's version 0 usage
        // rows are then added as well, so a resource no longer used still has this project removed
        // from its profile.
        int version = project.getVersion();
        if (version == 0) {
            ExtIterator iterator = project.getTasks();
            iterator.reset();
            while (iterator.hasNext()) {
                Task next = (Task) iterator.next();
                ExtIterator assignments = next.getAssignments();
                assignments.reset();
                while (assignments.hasNext()) {
                    Assignment assignment = (Assignment) assignments.next();
                    Resource resource = assignment.getResource();
                    if (resource instanceof LaborResource) {
                        sandbox.laborFinder.addAssignment(assignment, version);
                        sandbox.laborFinder.getIdSet().add(new Long(resource.getInternalID()));
                    } else if (resource instanceof Cost) {
                        sandbox.costFinder.addAssignment(assignment, version);
                        sandbox.costFinder.getIdSet().add(new Long(resource.getInternalID()));
                    }
                }
            }
            if (database != null)
                removeOldResources(project.getInternalId(), database, header, sessionData, sandbox);
        }
    }

    public static void removeOldResources(long id, Database database, DBReqHeader header,
            SessionData sessionData,
            Sandbox sandbox) throws ExtException {
        removeStaleIds(id, database, header, sessionData, sandbox, sandbox.laborFinder);
        removeStaleIds(id, database, header, sessionData, sandbox, sandbox.costFinder);
    }

    /**
     * Adds to the finder's id set the ids stored as used by the current
     * version of the project.
     */
    private static void removeStaleIds(long id, Database database, DBReqHeader header,
            SessionData sessionData,
            Sandbox sandbox, HashFinder finder) throws ExtException {
        ResultSet result = null;
        try {
            HashSet updateSet = finder.getIdSet();
            UsedInTask.TableDef tableDef = finder.getTableDef();
            // SelectInTask reads only the object id column, and distinct leaves one row per
            // source. The first column of each row is added to the set, where an id already
            // present stays once.
            result = new SelectInTask(tableDef).select(database,
                    "distinct WHERE "
                            + tableDef.projectId.getFullName(header.getMetaData()) + " = "
                            + Long.toString(id) + " AND "
                            + tableDef.projectVersion.getFullName(header.getMetaData()) + " = 0 ",
                    null);
            while (result.next()) {
                updateSet.add(new Long(PersistentObject.getLongFromResultSet(result, 1)));
            }
        } catch (Exception e) {
            throw ExtException.wrap(e, "Failed during ProjectHash.removeOld");
        } finally {
            SelectInTask.close(result);
        }
    }

    /**
     * When publishing a project, make sure all resources that we may have used
     * have their profiles updated.
     */
    public static void updateResourceProfiles(List projects, Database database,
            DBReqHeader header, SessionData sessionData, Sandbox sandbox, boolean needToRemove)
            throws ExtException {
        // Opens its own connection from the header rather than using the database argument. It
        // sets auto-commit so each profile insert or update takes effect at once, and always
        // closes the connection, ignoring errors on close.
        Database guaranteedConnection = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
        try {
            // HashFinderReq lists the collected ids the sandbox cannot find, and validateWith runs
            // with them on the new connection before any profile is touched. updateProfiles still
            // skips any id that has no provider afterwards.
            sandbox.validateWith(guaranteedConnection, new HashFinderReq(sandbox), true);
            guaranteedConnection.getConnection().setAutoCommit(true);
            updateProfiles(projects, guaranteedConnection, sessionData, sandbox, sandbox.laborFinder,
                    needToRemove);
            updateProfiles(projects, guaranteedConnection, sessionData, sandbox, sandbox.costFinder,
                    needToRemove);
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed during ProjectHash.updateResourceProfiles");
        } finally {
            try {
                guaranteedConnection.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Requires the resources and costs of the finders' id sets that the
     * sandbox does not have.
     */
    static class HashFinderReq extends ValidateRequirements {
        /**
         * Labor ids missing from the resource source go through addIdTwoBoxed, and cost ids
         * missing from the cost source go through addIdThreeBoxed. Ids already present add
         * nothing.
         */
        public HashFinderReq(Sandbox sandbox) {
            Iterator iterator = sandbox.laborFinder.getIdSet().iterator();
            while (iterator.hasNext()) {
                Long longEquivalent = (Long) iterator.next();
                Object resource = sandbox.getResourceSource().findById(
                        longEquivalent.longValue());
                if (resource == null)
                    addIdTwoBoxed(longEquivalent);
            }
            iterator = sandbox.costFinder.getIdSet().iterator();
            while (iterator.hasNext()) {
                Long longEquivalent = (Long) iterator.next();
                Object cost = sandbox.getCostSource().findById(
                        longEquivalent.longValue());
                if (cost == null)
                    addIdThreeBoxed(longEquivalent);
            }
        }
    }

    /**
     * For each collected id that has a provider, loads or creates its profile, removes each
     * published project from it, adds back that project's current assignments from the provider's
     * hash, and writes the profile. Ids whose stored blob could not be decoded get a new profile
     * and are listed in an exception, which is thrown only after every id has been written and the
     * set cleared.
     */
    private static void updateProfiles(List projects, Database database, SessionData sessionData,
            Sandbox sandbox, HashFinder finder, boolean needToRemove) throws ExtException {
        LinkedNodeList missing = null;
        try {
            HashSet updateSet = finder.getIdSet();
            Iterator iterator = updateSet.iterator();
            // One scratch object serves every id. A decoded object replaces it, and later ids then
            // write their profile and id into whichever object it currently holds.
            ResourceProfileObject resource = new ResourceProfileObject();
            boolean needToInsert = false;
            while (iterator.hasNext()) {
                Long id = (Long) iterator.next();
                HashProvider provider = finder.getProvider(id.longValue());
                if (provider != null) {
                    ResourceProfile profile;
                    boolean isUpdate = false;
                    // Stored providers read their profile row by object id; temporary providers
                    // keep their profile in memory.
                    if (!provider.isTemp()) {
                        String query = "WHERE "
                                + ResourceProfileTableDef.objectIdColumn.getFullName(database.getMetaData()) + " = " +
                                PersistentObject
                                        .jdbcQuote(Long.toString(provider.getInternalId2()));
                        ResultSet result = PersistentObject.blobSelect(database, query,
                                ResourceProfileTableDef.resourceDataColumn);
                        try {
                            // A row whose blob decodes to null gets a new profile and is reported
                            // by name. The row still exists, so it is updated rather than
                            // inserted, with isUpdate false.
                            if (result.next()) {
                                ResourceProfileObject loaded = (ResourceProfileObject) PersistentObject
                                        .loadFromBlobResultSet(result, ResourceProfileTableDef.resourceDataColumn,
                                                database.getMetaData());
                                if (loaded == null) {
                                    resource.resourceProfile = new ResourceProfile();
                                    resource.internalID = provider.getInternalId2();
                                    // The name comes from the resource source even for cost ids.
                                    // Ids with no resource are shown as "Res ID" followed by the
                                    // number.
                                    Object name = sandbox.getResourceSource().findById(provider.getInternalId2());
                                    if (name == null)
                                        name = "Res ID (" + provider.getInternalId2() + ")";
                                    if (missing == null)
                                        missing = new LinkedNodeList();
                                    missing.add(name);
                                } else {
                                    resource = loaded;
                                    isUpdate = true;
                                }
                            } else {
                                // With no stored row, the work starts from an empty profile, which
                                // is inserted at the end.
                                resource.resourceProfile = new ResourceProfile();
                                resource.internalID = provider.getInternalId2();
                                needToInsert = true;
                            }
                        } finally {
                            PersistentObject.close(result);
                        }
                        profile = resource.resourceProfile;
                        result = null;
                        // The provider is given the profile before assignments are added, so its
                        // in-memory profile and the written one are the same object.
                        provider.setResourceProfile(profile);
                    } else {
                        profile = provider.getResourceProfile(sandbox);
                        // An EMPTY profile is swapped for a new one, which is then inserted.
                        if (profile == ResourceProfile.EMPTY) {
                            profile = new ResourceProfile();
                            needToInsert = true;
                        }
                        resource.resourceProfile = profile;
                        resource.internalID = provider.getInternalId2();
                    }
                    /*
                     * add the projects, and the assignments of the projects
                     * with an id, to the profile.
                     */
                    Iterator updateProjects = projects.iterator();
                    while (updateProjects.hasNext()) {
                        Project project = (Project) updateProjects.next();
                        // Removing the project first keeps a republish from counting it twice. A
                        // project whose id string is empty contributes no assignments, so
                        // publishing it only takes it out of the profile.
                        profile.removeProject(project.getInternalId());
                        if (project.getId().length() > 0) {
                            Iterator assignments = provider.getHash(sandbox)
                                    .assignmentsOfProject(project);
                            while (assignments.hasNext()) {
                                profile.addAssignment((Assignment) assignments.next());
                            }
                        }
                    }
                    // needToInsert is cleared after each insert, so the next id is updated unless
                    // it also lacks a row.
                    if (needToInsert) {
                        resource.insert(database, sessionData, null);
                        needToInsert = false;
                    } else {
                        resource.update(database, sessionData, null, isUpdate);
                    }
                    // With needToRemove set, the provider is reset after its profile has been
                    // written.
                    if (needToRemove) {
                        provider.reset();
                    }
                }
            }
            // The id set is emptied only after every id has succeeded; an exception thrown earlier
            // leaves it untouched.
            updateSet.clear();
        } catch (Exception e) {
            throw ExtException.wrap(e, "Failed during ProjectHash.updateResourceProfiles");
        }
        // The missing-profile report is raised after all the writes, so the rewritten profiles
        // stay in place even though the caller receives an error.
        if (missing != null) {
            StringBuffer buffer = new StringBuffer(
                    "The following resource(s) had NULL resource profiles objects which had to be reinitalized.\nAny projects using these resources must be republished in order to get an accurate profiles.\n");
            Iterator finish = missing.iterator();
            while (finish.hasNext()) {
                Object name = finish.next();
                buffer.append(name);
                if (finish.hasNext()) {
                    buffer.append("; ");
                }
            }
            throw new ExtException(buffer.toString());
        }
    }

    /**
     * For a resource outside planner mode, or one whose hash is not dirty, the value comes
     * straight from the stored profile. Otherwise a resource sums the profile seen through
     * FilteredResourceProfile plus the effort of each assignment in the sandbox projects' nonempty
     * data. Any other provider sums the effort of the assignments from loadPlannerAssignmentsFor.
     * The dirty flag read is the provider's hash's, not this hash's.
     */
    public double sumAssignments(Sandbox sandbox, HashProvider provider,
            Assignment.DataProvider assignmentProvider)
            throws LoadInterruptedException {
        if (provider.isResource() && (!sandbox.isPlannerMode() || !provider.getHash(sandbox).dirty)) {
            return assignmentProvider.profileValue(provider.getResourceProfile(sandbox));
        } else {
            sandbox.prepareTotals();
            double total = 0;
            ExtIterator assignments;
            if (provider.isResource()) {
                ResourceProfile profile = provider.getResourceProfile(sandbox);
                total = assignmentProvider.profileValue(new FilteredResourceProfile(sandbox, profile));
                assignments = nonEmptyAssignments(sandbox, provider);
            } else {
                assignments = loadPlannerAssignmentsFor(sandbox, provider);
            }
            assignments.reset();
            while (assignments.hasNext()) {
                total += assignmentProvider.getEffort((Assignment) assignments.next());
            }
            return total;
        }
    }

    /**
     * Makes the same choice as sumAssignments, limited to the buckets from startBucket to
     * endBucket in both the profile and each assignment.
     */
    public double sumAssignmentsInRange(Sandbox sandbox, HashProvider provider,
            Assignment.DataProvider assignmentProvider, long startBucket, long endBucket)
            throws LoadInterruptedException {
        if (provider.isResource() && (!sandbox.isPlannerMode() || !provider.getHash(sandbox).dirty)) {
            return assignmentProvider.profileValueInRange(provider.getResourceProfile(sandbox), startBucket, endBucket);
        } else {
            sandbox.prepareTotals();
            double total = 0;
            ExtIterator assignments;
            if (provider.isResource()) {
                ResourceProfile profile = provider.getResourceProfile(sandbox);
                total = assignmentProvider.profileValueInRange(new FilteredResourceProfile(sandbox, profile),
                        startBucket,
                        endBucket);
                assignments = nonEmptyAssignments(sandbox, provider);
            } else {
                assignments = loadPlannerAssignmentsFor(sandbox, provider);
            }
            assignments.reset();
            while (assignments.hasNext()) {
                total += assignmentProvider.getEffort((Assignment) assignments.next(), startBucket,
                        endBucket);
            }
            return total;
        }
    }

    /**
     * Follows the same path as sumAssignments but yields cost data. In the recomputed case, each
     * assignment's cost is added in place onto the running total.
     */
    public FieldCostData costOf(Sandbox sandbox, HashProvider provider,
            Assignment.DataProvider assignmentProvider)
            throws LoadInterruptedException {
        if (provider.isResource() && (!sandbox.isPlannerMode() || !provider.getHash(sandbox).dirty)) {
            return assignmentProvider.profileCost(provider.getResourceProfile(sandbox));
        } else {
            sandbox.prepareTotals();
            // Starts from a new FieldCostData. The resource branch replaces it with the filtered
            // profile's cost before assignments are added onto it.
            FieldCostData total = new FieldCostData();
            ExtIterator assignments;
            if (provider.isResource()) {
                ResourceProfile profile = provider.getResourceProfile(sandbox);
                total = assignmentProvider.profileCost(new FilteredResourceProfile(sandbox, profile));
                assignments = nonEmptyAssignments(sandbox, provider);
            } else {
                assignments = loadPlannerAssignmentsFor(sandbox, provider);
            }
            assignments.reset();
            while (assignments.hasNext()) {
                total.addInPlace(assignmentProvider.assignmentCost((Assignment) assignments.next()));
            }
            return total;
        }
    }

    /**
     * Range form of costOf, limited to the given buckets in both the profile and each assignment.
     */
    public FieldCostData costOfInRange(Sandbox sandbox, HashProvider provider,
            Assignment.DataProvider assignmentProvider, long startBucket, long endBucket)
            throws LoadInterruptedException {
        if (provider.isResource() && (!sandbox.isPlannerMode() || !provider.getHash(sandbox).dirty)) {
            return assignmentProvider.profileCostInRange(provider.getResourceProfile(sandbox), startBucket, endBucket);
        } else {
            sandbox.prepareTotals();
            FieldCostData total = new FieldCostData();
            ExtIterator assignments;
            if (provider.isResource()) {
                ResourceProfile profile = provider.getResourceProfile(sandbox);
                total = assignmentProvider.profileCostInRange(new FilteredResourceProfile(sandbox, profile),
                        startBucket,
                        endBucket);
                assignments = nonEmptyAssignments(sandbox, provider);
            } else {
                assignments = loadPlannerAssignmentsFor(sandbox, provider);
            }
            assignments.reset();
            while (assignments.hasNext()) {
                total.addInPlace(assignmentProvider.assignmentCostInRange((Assignment) assignments.next(), startBucket,
                        endBucket));
            }
            return total;
        }
    }

    /**
     * Stops at the first hit: the profile check comes first, then each assignment. The answer is
     * false only when nothing has data in the buckets.
     */
    public boolean anyAssignment(Sandbox sandbox, HashProvider provider,
            Assignment.DataProvider assignmentProvider, long startBucket, long endBucket)
            throws LoadInterruptedException {
        if (provider.isResource() && (!sandbox.isPlannerMode() || !provider.getHash(sandbox).dirty)) {
            return assignmentProvider.profileHasValueInRange(provider.getResourceProfile(sandbox), startBucket, endBucket);
        } else {
            sandbox.prepareTotals();
            ExtIterator assignments;
            if (provider.isResource()) {
                ResourceProfile profile = provider.getResourceProfile(sandbox);
                if (assignmentProvider.profileHasValueInRange(new FilteredResourceProfile(sandbox, profile),
                        startBucket,
                        endBucket))
                    return true;
                assignments = nonEmptyAssignments(sandbox, provider);
            } else {
                assignments = loadPlannerAssignmentsFor(sandbox, provider);
            }
            assignments.reset();
            while (assignments.hasNext()) {
                if (assignmentProvider.hasData((Assignment) assignments.next(), startBucket,
                        endBucket))
                    return true;
            }
            return false;
        }
    }

    /**
     * Loads through the labor finder at level 1 and turns an interruption into an unchecked
     * exception carrying the bundle's message.
     */
    public static void loadAssignmentsOrFail(Sandbox sandbox, ExtIterator providers) {
        try {
            loadAssignmentsFor(sandbox, providers, true);
        } catch (LoadInterruptedException e) {
            throw new RuntimeException(resourceBundle.getString("Assignment_Load_Interrupted"));
        }
    }

    /**
     * A task already recorded as missing for this project, id and version returns null without a
     * database round trip. A new miss is recorded, so later calls skip the load too.
     */
    public static Task findOrLoadTask(Sandbox sandbox, long projectID, long taskId, int version) {
        if (sandbox.getMissingTasks().contains(projectID, taskId, version))
            return null;
        TempHashProvider provider = new TempHashProvider();
        // Loads the task at the given version under no parent (0), using a throwaway provider
        // whose resource id is -1, so the collected data stays in that provider's private hash.
        provider.loadTaskInto(sandbox, -1L, projectID, version, 0L, taskId);
        Task result = sandbox.findTask(projectID, taskId, version);
        if (result == null)
            sandbox.getMissingTasks().add(projectID, taskId, version);
        return result;
    }

    /**
     * Load the assignments of the given providers through the finder.
     *
     * @throws LoadInterruptedException
     */
    public static void loadAssignmentsWith(Sandbox sandbox, ExtIterator providers, boolean withFuture,
            HashFinder finder) throws LoadInterruptedException {
        // levelBoolean true loads level 1 (version 0 rows only) and false loads level 0.
        // stopAtEarly is off, so tasks are attached without validating their requirements first.
        loadAssignmentsCore(sandbox, providers, withFuture, false, finder, null);
    }

    /**
     * Load the assignments of the given providers through the labor finder.
     *
     * @throws LoadInterruptedException
     */
    public static void loadAssignmentsFor(Sandbox sandbox, ExtIterator providers, boolean withCurrent)
            throws LoadInterruptedException {
        loadAssignmentsCore(sandbox, providers, withCurrent, false, sandbox.laborFinder, null);
    }

    public static void loadCostAssignments(Sandbox sandbox, ExtIterator providers, boolean withCurrent)
            throws LoadInterruptedException {
        // Same as loadAssignmentsFor, but through the cost finder and its usage table.
        loadAssignmentsCore(sandbox, providers, withCurrent, false, sandbox.costFinder, null);
    }

    public static void loadAssignmentsCore(Sandbox sandbox, ExtIterator providers,
            boolean levelBoolean, boolean stopAtEarly,
            HashFinder finder, HashProvider provider) throws LoadInterruptedException {
        int level = levelBoolean ? 1 : 0;
        loadAssignmentsCoreLevel(sandbox, providers, level, stopAtEarly, finder, provider);
    }

    public static void loadAssignmentsCoreLevel(Sandbox sandbox, ExtIterator providers, int level,
            boolean stopAtEarly,
            HashFinder finder, HashProvider provider) throws LoadInterruptedException {
        // A null iterator loads nothing and marks nothing.
        if (providers == null)
            return;
        UsedInTask.TableDef tableDef;
        String filter;
        // A single provider supplies its own table and filter and, unless a finder is given, its
        // own finder. Otherwise the finder's table and filter serve all the providers, which must
        // then be of the finder's kind.
        if (provider != null) {
            tableDef = provider.getTableDef2();
            filter = provider.getFilter();
            if (finder == null)
                finder = provider.getFinder(sandbox);
        } else {
            tableDef = finder.getTableDef();
            filter = finder.getFilter();
        }
        providers.reset();
        // Each call to selectUsed consumes up to 999 providers not yet loaded from the shared
        // iterator, so the loop runs one query per batch until the iterator is used up.
        while (providers.hasNext()) {
            Collection usages = selectUsed(sandbox, providers, tableDef, filter, level);
            if (usages == null)
                return;
            if (!usages.isEmpty())
                loadInWorkerThread(usages.iterator(), sandbox, finder, provider, level,
                        stopAtEarly);
        }
        /*
         * mark the hash of every provider as loaded at this level.
         */
        providers.reset();
        // Every provider is marked, including those skipped as already loaded. An interruption
        // throws before this point, so a cancelled load leaves the hashes unmarked and the next
        // call selects again.
        while (providers.hasNext()) {
            provider = (HashProvider) providers.next();
            ProjectHash hash = provider.getHash(sandbox);
            hash.setLoaded(level);
        }
    }

    /**
     * Single object form of this method.
     */
    public static void loadProvider(Sandbox sandbox, HashProvider provider, boolean current,
            boolean early) throws LoadInterruptedException {
        int level = (current) ? 1 : 0;
        loadProviderLevel(sandbox, provider, level, early);
    }

    /**
     * Single object form of this method for a generic level.
     */
    public static void loadProviderLevel(Sandbox sandbox, HashProvider provider, int level,
            boolean early) throws LoadInterruptedException {
        // The database is skipped entirely when the hash already counts as loaded at the level.
        ProjectHash hash = provider.getHash(sandbox);
        if (!hash.isLoadedLevel(level)) {
            loadAssignmentsCoreLevel(sandbox, new OneObjectExtIterator(provider), level, early,
                    null, provider);
        }
    }

    /**
     * Load the rows of the usage iterator in a worker thread, throwing when
     * the load was interrupted.
     */
    private static boolean loadInWorkerThread(final Iterator ids, final Sandbox sandbox,
            final HashFinder finder, final HashProvider provider,
            final int level, final boolean stopAtEarly) throws LoadInterruptedException {
        // The worker cannot throw across threads, so its exception is parked in this one-slot
        // array and rethrown on the calling thread once the manager returns.
        final Throwable[] failure = new Throwable[1];
        WorkerThreadManager manager = new WorkerThreadManager(
                15000) {

            @Override
            public Object doWork(WorkerThreadManager outer) {
                outer.setMessage(ProjectHash.resourceBundle.getString("Loading_Assignment_data_"));
                try {
                    ProjectHash.loadAssignmentBatch(ids, sandbox, finder, provider, level, stopAtEarly);
                } catch (Exception e) {
                    e.printStackTrace();
                    failure[0] = e;
                }
                return null;
            }
        };
        manager.executeDefault();
        // A cancellation is recorded on the sandbox through loadInterrupted as well as thrown to
        // the caller.
        if (manager.wasCancelled()) {
            sandbox.loadInterrupted = true;
            throw new LoadInterruptedException(ProjectHash.resourceBundle.getString("Assignment_Load_Interrupted"));
        }
        // Any other failure also surfaces as LoadInterruptedException, carrying the failure's
        // text.
        if (failure[0] != null)
            throw new LoadInterruptedException(failure[0].toString());
        return true;
    }

    /**
     * Walks usage rows, which must arrive ordered by object id, project id and version. It keeps
     * the current provider, project, version and parent task, so lookups repeat only when one of
     * them changes. For each task it either adds assignments at once or queues the project or task
     * for a batched fetch after the walk. The fetched objects are attached to the sandbox, and
     * their data is stored in the hashes at the end.
     */
    public static void loadAssignmentBatch(Iterator ids, Sandbox sandbox, HashFinder finder,
            HashProvider provider, int level, boolean stopAtEarly) {
        ProjectLoadList deferredProjectRequest = new ProjectLoadList();
        TaskLoadList deferredTaskRequest = new TaskLoadList();
        // The MIN_VALUE markers mean nothing has been seen yet, so the first row always triggers a
        // provider or project lookup.
        long currentProviderId = Long.MIN_VALUE;
        long currentProjectId = Long.MIN_VALUE;
        long currentTaskId = Long.MIN_VALUE;
        int currentVersion = Integer.MIN_VALUE;
        ProjectHash hash = null;
        ProjectData projectData = null;
        if (provider != null) {
            hash = provider.getHash(sandbox);
            currentProviderId = provider.getInternalId2();
        }
        // step records how the current project is available. 0: it is not in the sandbox, so its
        // tasks must be fetched. 1: it is present but unloaded or partially loaded, so tasks are
        // looked up one by one. 2: it is fully loaded, and the finder, if there is one, registers
        // all of its tasks.
        int step = 0;
        while (ids.hasNext()) {
            UsedInTask usedInTask = (UsedInTask) ids.next();
            // Each taskList row holds a parent task id first, 0 for none, followed by the tasks
            // under it that use the object.
            for (int taskId = 0; taskId < usedInTask.taskList.length; taskId++) {
                long existingTask = usedInTask.taskList[taskId][0];
                for (int parent = 1; parent < usedInTask.taskList[taskId].length; parent++) {
                    long newTask = usedInTask.taskList[taskId][parent];
                    // With a finder, a new object id switches to that provider and its hash and
                    // forgets the current project. Without a finder every row belongs to the
                    // single provider, and project ids must then never decrease.
                    if (finder != null && usedInTask.objectId != currentProviderId) {
                        provider = finder.getProvider(usedInTask.objectId);
                        hash = provider.getHash(sandbox);
                        currentProviderId = usedInTask.objectId;
                        currentProjectId = Long.MIN_VALUE;
                        currentVersion = Integer.MIN_VALUE;
                    } else {
                        Verify.require(usedInTask.projectId >= currentProjectId,
                                "Projects must be presented in order");
                    }
                    // A row is skipped only in a level 0 load of a version 0 row when the hash
                    // already holds a base load, because that load already filled version 0.
                    if (level != 0 || usedInTask.projectVersion != 0 || !hash.baseLoaded) {
                        if (usedInTask.projectId != currentProjectId || usedInTask.projectVersion != currentVersion) {
                            Project ownProject = sandbox.findProject(usedInTask.projectId, usedInTask.projectVersion);
                            // An absent project gets placeholder data with no project. The
                            // placeholder is stored now and filled in when the deferred project
                            // fetch calls setProject; pending stays true only for planner-level
                            // loads.
                            if (ownProject == null) {
                                projectData = hash.createData(null);
                                deferredProjectRequest.addRequest(provider, usedInTask.projectId,
                                        usedInTask.projectVersion, projectData);
                                putDataFor(hash, usedInTask.projectId, usedInTask.projectVersion, projectData);
                                step = 0;
                                projectData.pending = level == -1;
                            } else {
                                // A present project reuses its slot or gets new data.
                                // Planner-level loads leave pending as it was.
                                projectData = hash.getData(ownProject);
                                if (projectData == null) {
                                    projectData = hash.getOrCreateData(ownProject);
                                }
                                if (level != -1) {
                                    projectData.pending = false;
                                }
                                if (ownProject.isUnloaded() || ownProject.isPartiallyLoaded()) {
                                    step = 1;
                                } else {
                                    step = 2;
                                    // A fully loaded project is passed to noteUnloaded. When the
                                    // finder's level is not yet set on it, all of its tasks are
                                    // routed through the finder, which fills the hashes of every
                                    // source of that kind.
                                    sandbox.noteUnloaded(ownProject);
                                    if (finder != null && !ownProject.loadState.isLoaded(finder.getLevel()))
                                        registerTasks(ownProject, finder);
                                }
                            }
                            currentProjectId = usedInTask.projectId;
                            currentVersion = usedInTask.projectVersion;
                            // Resetting the parent marker to 0 forces the parent check below for a
                            // nonzero parent on the first row of a new project.
                            currentTaskId = 0;
                        }
                        if (existingTask != currentTaskId) {
                            // A nonzero parent is itself queued, under parent 0, when its project
                            // is absent, or when the project is partial and the parent is not yet
                            // in the sandbox, so that loadTasks can attach children under it.
                            // Planner-level loads queue nothing.
                            if (existingTask != 0 && level != -1) {
                                if (step == 0) {
                                    deferredTaskRequest.addTaskRequest(existingTask,
                                            usedInTask.projectVersion,
                                            projectData, provider, 0, currentProjectId,
                                            currentVersion);
                                } else if (step == 1 && sandbox.findTask(usedInTask.projectId, existingTask,
                                        usedInTask.projectVersion) == null) {
                                    deferredTaskRequest.addTaskRequest(existingTask,
                                            usedInTask.projectVersion,
                                            projectData, provider, 0, currentProjectId,
                                            currentVersion);
                                }
                            }
                            currentTaskId = existingTask;
                        }
                        /*
                         * Don't load the project assignments when we're loading a plan
                         */
                        if (level != -1) {
                            // For an absent project the task is queued with its parent. For a
                            // partial project, a task already in the sandbox has its assignments
                            // added now and a missing one is queued. A fully loaded project needs
                            // nothing here.
                            if (step == 0) {
                                deferredTaskRequest.addTaskRequest(newTask, usedInTask.projectVersion,
                                        projectData, provider, existingTask, currentProjectId,
                                        currentVersion);
                            } else if (step == 1) {
                                Task task = sandbox.findTask(usedInTask.projectId, newTask, usedInTask.projectVersion);
                                if (task == null) {
                                    deferredTaskRequest.addTaskRequest(newTask, usedInTask.projectVersion,
                                            projectData, provider, existingTask, currentProjectId,
                                            currentVersion);
                                } else {
                                    projectData.addTaskAssignments(task, provider);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Collects the requirements of fetched tasks when stopAtEarly is set; they are validated
        // for each batch and cleared before the next.
        ValidateRequirements deferredRequirementRequests = new ValidateRequirements();
        Iterator doItLater = deferredProjectRequest.keySet().iterator();
        // Each loadProjects call consumes up to 999 keys from the shared key iterator. A null
        // list, which a failed fetch gives, or an interrupted thread ends the loop and leaves the
        // remaining requests unfilled.
        while (doItLater.hasNext() && !Thread.currentThread().isInterrupted()) {
            List projectList = loadProjects(doItLater, sandbox.getServerDatabase());
            if (projectList == null)
                break;
            deferredProjectRequest.loadProjects(projectList.iterator(), sandbox);
        }
        // a loaded project brings its tasks (their rows keep no object of their own)
        deferredTaskRequest.applyLoadedTasks(sandbox);
        // Tasks that arrived with their projects were just taken out of the list, so only the rest
        // are fetched here, again in batches.
        doItLater = deferredTaskRequest.keySet().iterator();
        while (doItLater.hasNext() && !Thread.currentThread().isInterrupted()) {
            List taskVersions = loadTasks(doItLater, sandbox.getServerDatabase());
            if (taskVersions == null)
                break;
            Iterator tasks = taskVersions.iterator();
            // With stopAtEarly, the batch's requirements are validated into the sandbox before any
            // task is attached, and the list is then walked again from the start.
            if (stopAtEarly && !taskVersions.isEmpty()) {
                while (tasks.hasNext()) {
                    ((Task) tasks.next()).collectRequirements(sandbox, deferredRequirementRequests);
                }
                sandbox.validate(deferredRequirementRequests, true);
                deferredRequirementRequests.clearAll();
                tasks = taskVersions.iterator();
            }
            deferredTaskRequest.loadTasks(tasks, sandbox);
        }
        // Project requests are stored first, then task requests, which store data only where a
        // project's slot is still empty.
        deferredProjectRequest.applyAll(sandbox);
        deferredTaskRequest.applyAll(sandbox);
    }

    /**
     * With a server database the project rows are read locally; otherwise they come through a
     * remote select.
     */
    private static List loadProjects(Iterator doItLater, Database database) {
        if (database != null) {
            return selectLocal(database, doItLater, ProjectTableDef.idVersionCol, ProjectTableDef.projectObjCol, null, null);
        } else {
            return selectRemote(doItLater, ProjectTableDef.idVersionCol, ProjectTableDef.projectObjCol, null, null);
        }
    }

    /**
     * Task rows are ordered by project id and then outline index, which lets loadTasks reuse its
     * project and parent lookups across consecutive tasks.
     */
    private static List loadTasks(Iterator doItLater, Database database) {
        if (database != null) {
            return selectLocal(database, doItLater, TaskTableDef.idVersionCol, TaskTableDef.taskObjCol, TaskTableDef.projectIdCol,
                    TaskTableDef.outlineIndexCol);
        } else {
            return selectRemote(doItLater, TaskTableDef.idVersionCol, TaskTableDef.taskObjCol, TaskTableDef.projectIdCol,
                    TaskTableDef.outlineIndexCol);
        }
    }

    /**
     * Fetch the object(s) of interest from the server.
     */
    public static List selectRemote(Iterator doItLater, ColDef mainKey, ColDef sortKey,
            ColDef scrollField, ColDef varField) {
        // Consumes one batch of keys from doItLater and sends the query with the client's request
        // header. Warnings are reported together as one message. Any failure is reported, the
        // connection closed and null returned, which ends the caller's fetch loop.
        ServletConnection connection = null;
        try {
            String query = buildInClause(Client.getReqHeader().getMetaData(), doItLater, mainKey,
                    scrollField, varField);
            connection = PersistentObject.beginRemoteBlobSelect(
                    Client.getServerAddress(),
                    Client.getReqHeader(), sortKey, query);
            ArrayList result = (ArrayList) PersistentObject.getRemoteBlobSelectList(connection);
            ArrayList warnings = PersistentObject.endRemoteBlobSelect(connection);
            // Cleared after endRemoteBlobSelect, so the error path leaves this connection alone.
            connection = null;
            if (!warnings.isEmpty()) {
                StringBuffer warningMessages = new StringBuffer(
                        resourceBundle.getString("SELECT_warning_s_reported"));
                for (int i = 0; i < warnings.size(); i++) {
                    DBError err = (DBError) warnings.get(i);
                    warningMessages.append("\n");
                    warningMessages.append(err.formatMessage());
                }
                ErrorProcessing.reportMessage(warningMessages.toString());
            }
            return result;
        } catch (Exception e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                }
            }
            ErrorProcessing.report(e);
            return null;
        }
    }

    /**
     * Fetch the object(s) of interest from the local data store.
     */
    public static List selectLocal(Database database, Iterator doItLater, ColDef mainKey,
            ColDef sortKey,
            ColDef scrollField, ColDef varField) {
        // Runs the same batched query against the local database; the column passed as sortKey
        // holds the stored object. Any failure is reported and gives null, which ends the caller's
        // fetch loop.
        try {
            String query = buildInClause(database.getMetaData(), doItLater, mainKey,
                    scrollField, varField);
            ArrayList result = new ArrayList();
            ResultSet resultSet = null;
            try {
                resultSet = PersistentObject.blobSelect(database, query.toString(), sortKey);
                while (resultSet.next()) {
                    PersistentObject loaded = PersistentObject.loadFromBlobResultSet(resultSet, sortKey,
                            database.getMetaData());
                    // a row whose object is kept with its project's has none of its own
                    if (loaded != null)
                        result.add(loaded);
                }
            } catch (Exception e) {
                ErrorProcessing.report(e);
                return null;
            } finally {
                PersistentObject.close(resultSet);
            }
            return result;
        } catch (Exception e) {
            ErrorProcessing.report(e);
            return null;
        }
    }

    /**
     * @param database
     * @param doItLater
     * @param varField
     * @param mainKey
     * @return The query string
     */
    public static String buildInClause(DBMetaData database, Iterator doItLater, ColDef mainKey,
            ColDef scrollField, ColDef varField) {
        // Takes at most 999 keys, or stops once the text passes 5000 characters, and leaves the
        // rest of doItLater for the next call. With a scroll field, rows are ordered by it and
        // then by varField.
        StringBuffer query = new StringBuffer("WHERE ");
        query.append(mainKey.getFullName(database));
        query.append(" in ( ");
        boolean needComma = false;
        int count = 0;
        while (doItLater.hasNext()) {
            count++;
            ComboCache.ComboKey key = (ComboCache.ComboKey) doItLater.next();
            if (needComma) {
                query.append(", ");
            } else {
                needComma = true;
            }
            // The internal id is shifted left four bits and the version goes in the low bits: id 5
            // at version 1 gives 81. Keys stay distinct only while versions are below 16.
            query.append(key.getInternalId() << 4 | key.getVersion());
            if (query.length() > 5000 || count >= 999) {
                // if the query is getting too large or we've wrapped up 999
                // keys, break.
                break;
            }
        }
        query.append(" )");
        if (scrollField != null) {
            query.append(" ORDER BY ");
            query.append(scrollField.getFullName(database));
            if (varField != null) {
                query.append(", ");
                query.append(varField.getFullName(database));
            }
        }
        return query.toString();
    }

    /**
     * Select the usages of the next batch of providers not yet loaded at the
     * level.
     */
    private static Collection selectUsed(Sandbox sandbox, Iterator providers,
            UsedInTask.TableDef tableDef, String filter, int level) {
        // A null query means every provider in the batch is already loaded or none remained; the
        // empty list lets the caller move on.
        String query = buildUsedQuery(sandbox, sandbox.getMetaData(), providers, tableDef, level);
        if (query != null) {
            ArrayList result = new ArrayList();
            PersistentObject.selectFromDB(sandbox, result, query, filter);
            return result;
        } else {
            return new ArrayList(0);
        }
    }

    public static String buildUsedQuery(Sandbox sandbox, DBMetaData dbmd, Iterator providers,
            UsedInTask.TableDef tableDef, int level) {
        // Restricts the rows to version 0 for every level except 0, and to the object ids of
        // providers not yet loaded at the level, up to 999 of them or about 5000 characters. Each
        // provider must also be a FieldDataProvider, since getInternalId supplies the id. Null is
        // returned when no provider needed loading.
        StringBuffer query = new StringBuffer("WHERE ");
        if (level != 0) {
            query.append(tableDef.projectVersion.getFullName(dbmd));
            query.append(" = 0 AND ");
        }
        query.append(tableDef.objectId.getFullName(dbmd));
        query.append(" in ( ");
        boolean needComma = false;
        int count = 0;
        while (providers.hasNext()) {
            HashProvider provider = (HashProvider) providers.next();
            ProjectHash hash = provider.getHash(sandbox);
            if (!hash.isLoadedLevel(level)) {
                count++;
                if (needComma)
                    query.append(" , ");
                else
                    needComma = true;
                query.append(((FieldDataProvider) provider).getInternalId());
                if (query.length() > 5000 || count >= 999)
                    break;
            }
        }
        // The order by object, project and version is what loadAssignmentBatch relies on to group
        // rows and to check that projects do not go backwards.
        if (needComma) {
            query.append(" )  ORDER BY ");
            query.append(tableDef.objectId.getFullName(dbmd));
            query.append(", ");
            query.append(tableDef.projectId.getFullName(dbmd));
            query.append(", ");
            query.append(tableDef.projectVersion.getFullName(dbmd));
            return query.toString();
        } else
            return null;
    }

    /**
     * Pairs a data object with the provider whose assignments it collects, so one fetched task or
     * project can feed several hashes.
     */
    static class Maker {
        public ProjectData data;
        public HashProvider provider;

        public Maker(ProjectData dataObj, HashProvider providerObj) {
            data = dataObj;
            provider = providerObj;
        }

        public void loadTask(Task task) {
            data.addTaskAssignments(task, provider);
        }
    }

    /**
     * One fetch request per task key. The parent and project the task must be attached to come
     * from the first requester; later requesters only add makers.
     */
    static class TaskLoadRequest {
        public static final long serialVersionUID = -6082920773113897266L;
        public long parentTaskId;
        public long projectId;
        public int projectVersion;
        private LinkedNodeList makers = new LinkedNodeList();

        public TaskLoadRequest(ProjectData data, HashProvider provider, long existingTask,
                long existingProject,
                int projectVersion) {
            addMaker(data, provider);
            parentTaskId = existingTask;
            projectId = existingProject;
            this.projectVersion = projectVersion;
        }

        /**
         * Null data adds no maker, so the task is still fetched and attached but feeds no hash.
         */
        public void addMaker(ProjectData data, HashProvider provider) {
            if (data != null) {
                makers.add(new Maker(data, provider));
            }
        }

        /**
         * Adds the task's matching assignments to every requester's data.
         */
        public void applyTask(Task parent) {
            Iterator iterator = makers.iterator();
            while (iterator.hasNext()) {
                Maker maker = (Maker) iterator.next();
                maker.loadTask(parent);
            }
        }

        /**
         * Stores each requester's data in its provider's hash unless that project version already
         * has data, so data collected earlier is not overwritten. Data whose project is still null
         * stores nothing.
         */
        public void applyTo(Sandbox sandbox) {
            Iterator iterator = makers.iterator();
            while (iterator.hasNext()) {
                Maker maker = (Maker) iterator.next();
                Project project = maker.data.project;
                if (project != null) {
                    ProjectHash hash = maker.provider.getHash(sandbox);
                    ProjectData oldData = getDataFor(hash, project);
                    if (oldData == null) {
                        putDataFor(hash, project.getInternalId(), project.getVersion(), maker.data);
                    }
                }
            }
        }
    }

    private static class TaskLoadList extends HashMap {
        public static final long serialVersionUID = -6285762551921273124L;

        public void addTaskRequest(long taskId, int version, ProjectData setToSet,
                HashProvider provider, long existingTask, long existingProject,
                int existingProjectVersion) {
            // A task wanted by several providers is fetched once, with each requester added as a
            // maker.
            ComboCache.ComboKey key = new ComboCache.ComboKey(taskId, version);
            TaskLoadRequest request = (TaskLoadRequest) get(key);
            if (request == null) {
                put(key, new TaskLoadRequest(setToSet, provider, existingTask, existingProject,
                        existingProjectVersion));
            } else if (setToSet != null)
                request.addMaker(setToSet, provider);
        }

        public TaskLoadRequest getRequest(Task task) {
            return (TaskLoadRequest) get(new ComboCache.ComboKey(task.getInternalId(), task.getVersion()));
        }

        /**
         * Attaches each fetched task to its project and parent as found in the sandbox, then feeds
         * the requesters' data. The project and parent lookups repeat only when the request's
         * project, version or parent changes. A task whose project is not in the sandbox is left
         * unattached and feeds nothing.
         */
        public void loadTasks(Iterator withRequest, Sandbox sandbox) {
            long lastExistingTask = Long.MAX_VALUE;
            long lastExistingProject = Long.MAX_VALUE;
            long lastExistingDate = Long.MAX_VALUE;
            long lastExistingProjectVersion = Long.MAX_VALUE;
            Project existingProject = null;
            Task existingTask = null;
            Collection existingList = null;
            while (withRequest.hasNext()) {
                Task task = (Task) withRequest.next();
                TaskLoadRequest request = getRequest(task);
                if (request != null) {
                    if (lastExistingProject != request.projectId
                            || lastExistingProjectVersion != request.projectVersion) {
                        existingProject = sandbox.findProject(request.projectId,
                                request.projectVersion);
                        if (existingProject != null)
                            existingList = sandbox.getTaskList(existingProject);
                        else
                            existingList = null;
                        lastExistingProject = request.projectId;
                        lastExistingProjectVersion = request.projectVersion;
                    }
                    if (lastExistingTask != request.parentTaskId || lastExistingDate != request.projectVersion) {
                        // Parent 0 means no parent task, so attachTo receives null.
                        if (request.parentTaskId == 0)
                            existingTask = null;
                        else
                            existingTask = sandbox.findTask(lastExistingProject,
                                    request.parentTaskId, request.projectVersion);
                        lastExistingTask = request.parentTaskId;
                        lastExistingDate = request.projectVersion;
                    }
                    /*
                     * Only attach the task when its project is present.
                     */
                    if (existingProject != null && existingList != null) {
                        task.attachTo(sandbox, existingProject, existingTask);
                        sandbox.addTask(existingList, task);
                        request.applyTask(task);
                    }
                }
            }
        }

        /** Applies, and takes from the list, the requests whose task came with its loaded project. */
        public void applyLoadedTasks(Sandbox sandbox) {
            // Tasks already in the sandbox, brought by a just-fetched project, are applied and
            // stored now and removed through the iterator, so they are not fetched a second time.
            for (Iterator it = entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                TaskLoadRequest request = (TaskLoadRequest) entry.getValue();
                Task task = sandbox.findTask(request.projectId, ((ComboCache.ComboKey) entry.getKey()).getInternalId(), request.projectVersion);
                if (task != null) {
                    request.applyTask(task);
                    request.applyTo(sandbox);
                    it.remove();
                }
            }
        }

        /**
         * Stores the data of the remaining requests; requests whose project never arrived store
         * nothing.
         */
        public void applyAll(Sandbox sandbox) {
            Iterator iterator = values().iterator();
            while (iterator.hasNext()) {
                TaskLoadRequest request = (TaskLoadRequest) iterator.next();
                request.applyTo(sandbox);
            }
        }
    }
    private static class ProjectLoadList extends HashMap {

        public static final long serialVersionUID = -5743372962208684745L;

        /**
         * Several providers waiting on one project version share one request, each with its own
         * maker.
         */
        public void addRequest(HashProvider provider, long internalID, int version,
                ProjectData result) {
            ComboCache.ComboKey key = new ComboCache.ComboKey(internalID, version);
            ProjectLoadRequest request = (ProjectLoadRequest) get(key);
            if (request == null) {
                put(key, new ProjectLoadRequest(result, provider));
            } else {
                request.add(new Maker(result, provider));
            }
        }

        public ProjectLoadRequest getRequest(Project project) {
            return (ProjectLoadRequest) get(new ComboCache.ComboKey(project.getInternalId(), project
                    .getVersion()));
        }

        /**
         * Each fetched project is initialized, attached to the sandbox, marked loaded and added
         * before its requesters' data point at it.
         */
        public void loadProjects(Iterator withRequest, Sandbox sandbox) {
            while (withRequest.hasNext()) {
                Project project = (Project) withRequest.next();
                project.initialize();
                project.setSandbox(sandbox);
                project.setLoaded(true);
                sandbox.addProject(project);
                ProjectLoadRequest request = getRequest(project);
                request.setProject(project);
            }
        }

        public void applyAll(Sandbox sandbox) {
            Iterator iterator = values().iterator();
            while (iterator.hasNext()) {
                ProjectLoadRequest request = (ProjectLoadRequest) iterator.next();
                request.applyResults(sandbox);
            }
        }
    }

    static class ProjectLoadRequest extends LinkedList {

        public static final long serialVersionUID = -5429812878799152236L;

        public ProjectLoadRequest(ProjectData result, HashProvider provider) {
            add(new Maker(result, provider));
        }

        /**
         * Fills in the placeholder data created by loadAssignmentBatch, which is already stored in
         * the hash under the project's id and version.
         */
        public void setProject(Project project) {
            Iterator iterator = iterator();
            while (iterator.hasNext()) {
                Maker maker = (Maker) iterator.next();
                maker.data.project = project;
            }
        }

        /**
         * Stores data only where the hash has none for that version, and skips data whose project
         * never arrived.
         */
        public void applyResults(Sandbox sandbox) {
            Iterator iterator = iterator();
            while (iterator.hasNext()) {
                Maker maker = (Maker) iterator.next();
                Project project = maker.data.project;
                if (project != null) {
                    ProjectHash hash = maker.provider.getHash(sandbox);
                    if (getDataFor(hash, project) == null) {
                        putDataFor(hash, project.getInternalId(), project.getVersion(), maker.data);
                    }
                }
            }
        }
    }

    /**
     * Walks the hash's version arrays, yielding a project once for each selected version whose
     * data is nonempty, or for any present data when the hash is only planner-loaded, and whose
     * activity matches the open mode. It must be reset before use, because the constructor leaves
     * it unpositioned.
     */
    private class AllProjectIterator extends ExtIteratorAdapter {
        public ExtIterator projectIterator = null;
        public Project current;
        public ProjectData[] currentDatas;
        public int nextIndex = 1;
        public int levelMask;
        public int openMode;
        public int endIndex;
        public boolean activate = false;

        /**
         * Level 0 becomes mask 511, which isLevelSelected turns into slots 1 through 9, that is
         * versions 0 to 8. Any other value is used as the mask itself.
         */
        public AllProjectIterator(int level, int openMode, boolean activate) {
            this.levelMask = level;
            this.activate = activate;
            if (level == 0)
                this.levelMask = 511;
            else
                this.levelMask = level;
            this.openMode = openMode;
        }

        public AllProjectIterator(AllProjectIterator iterator) {
            if (iterator.projectIterator != null)
                projectIterator = (ExtIterator) iterator.projectIterator.clone();
            current = iterator.current;
            activate = iterator.activate;
            levelMask = iterator.levelMask;
            currentDatas = iterator.currentDatas;
            nextIndex = iterator.nextIndex;
            endIndex = iterator.endIndex;
            openMode = iterator.openMode;
        }

        /**
         * Masks 1 and 2 narrow the scan to one slot, slot 1 for version 0 and slot 2 for version
         * 1, clipped to the array's length. Any other mask scans from slot 1 onward and lets
         * isLevelSelected pick. Slot 0, the planner copy, is never visited.
         */
        public void setRange() {
            if (levelMask == 1) {
                nextIndex = 1;
                endIndex = Math.min(2, currentDatas.length);
            } else if (levelMask == 2) {
                nextIndex = 2;
                endIndex = Math.min(3, currentDatas.length);
            } else {
                nextIndex = 1;
                endIndex = currentDatas.length;
            }
        }

        /**
         * Bit level-1 of the mask selects slot level: mask 3 selects slots 1 and 2, and mask 4
         * selects only slot 3.
         */
        public boolean isLevelSelected(int level) {
            return ((1 << (-1 + level)) & levelMask) != 0;
        }

        /**
         * Open mode 0 keeps active projects, 1 keeps inactive ones, and any other value keeps all.
         */
        public boolean matchesFilter(boolean isActive) {
            switch (openMode) {
                case 0:
                    return isActive;
                case 1:
                    return !isActive;
                default:
                    return true;
            }
        }

        @Override
        public void reset() {
            // Starts over from a fresh view of the hash's values and positions current on the
            // first match.
            projectIterator = new CollectionExtIterator(ProjectHash.this.values());
            currentDatas = null;
            if (projectIterator.hasNext()) {
                currentDatas = (ProjectData[]) projectIterator.next();
                if (currentDatas != null)
                    setRange();
            }
            advance();
        }

        @Override
        public Object getCurrent() {
            return current;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public Object next() {
            Project result = current;
            advance();
            return result;
        }

        /**
         * Resumes the current array at nextIndex, so a project with several selected versions is
         * yielded once per version, and then moves on to later arrays. current becomes null when
         * all are used up.
         */
        public void advance() {
            while (currentDatas != null) {
                for (int level = nextIndex; level < endIndex; level++) {
                    ProjectData data = currentDatas[level];
                    if (data == null || !isLevelSelected(level))
                        continue;
                    boolean empty = data.isEmpty();
                    if ((!empty || isPlannerLoaded()) && data.project != null
                            && matchesFilter(data.project.isActive())) {
                        current = data.project;
                        // With activate set, each project has openSkeletonAnywhere called before
                        // it is handed out.
                        if (activate) {
                            current.openSkeletonAnywhere();
                        }
                        nextIndex = level + 1;
                        return;
                    }
                }
                if (projectIterator.hasNext()) {
                    currentDatas = (ProjectData[]) projectIterator.next();
                    if (currentDatas != null)
                        setRange();
                } else
                    currentDatas = null;
            }
            current = null;
        }

        @Override
        public Object clone() {
            return new AllProjectIterator(this);
        }
    }

    /**
     * A look-ahead iterator over the assignments of the given projects. next holds the item to
     * hand out, and the per-project iterator is replaced by the next project's as soon as it runs
     * dry, so hasNext is only a null check.
     */
    private class Assignerator extends ExtIteratorAdapter {
        public ExtIterator projects = null;
        public ExtIterator current = null;
        public Object next;
        public boolean withPlanner = false;

        /**
         * The copy clones both underlying iterators, so it can advance independently of the
         * original.
         */
        public Assignerator(Assignerator baseIterator) {
            if (baseIterator.projects != null)
                projects = (ExtIterator) baseIterator.projects.clone();
            if (baseIterator.current != null)
                current = (ExtIterator) baseIterator.current.clone();
            next = baseIterator.next;
            withPlanner = baseIterator.withPlanner;
        }

        public Assignerator() {
            withPlanner = false;
        }

        public Assignerator(ExtIterator providers) {
            this(providers, false);
        }

        /**
         * reset runs inside the constructor, so an iterator built this way is ready to use at
         * once.
         */
        public Assignerator(ExtIterator providers, boolean selected) {
            projects = providers;
            reset();
            withPlanner = selected;
        }

        @Override
        public void reset() {
            projects.reset();
            advanceProject();
            advanceAssignment();
        }

        @Override
        public Object getCurrent() {
            return next;
        }

        public ExtIterator iteratorFor(ProjectData result) {
            return result.assignmentIterator(withPlanner);
        }

        /**
         * Projects without data, or with empty data, are skipped; current stays null when none
         * remain.
         */
        public void advanceProject() {
            current = null;
            while (projects.hasNext()) {
                Project project = (Project) projects.next();
                ProjectData data = getDataFor(ProjectHash.this, project);
                if (data != null && !data.isEmpty()) {
                    current = iteratorFor(data);
                    break;
                }
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public Object next() {
            Object result = next;
            advanceAssignment();
            return result;
        }

        /**
         * Moving to the next project right after the last item keeps next valid for hasNext.
         */
        public void advanceAssignment() {
            if (current != null && current.hasNext()) {
                next = current.next();
                if (!current.hasNext()) {
                    advanceProject();
                }
            } else
                next = null;
        }

        @Override
        public Object clone() {
            return new Assignerator(this);
        }
    }

    /**
     * Iterates the assignments of each provider in turn.
     */
    public static class AssignmentByIterator extends ExtIteratorAdapter {
        public ExtIterator projects = null;
        public ExtIterator current = null;
        public int level;
        public Assignment nextAssignment;
        public Sandbox sandbox;

        /**
         * level is the version mask handed to each provider's allAssignments, so the same versions
         * are read for every provider.
         */
        public AssignmentByIterator(Sandbox sandbox, ExtIterator providers,
                int level) {
            this.projects = providers;
            this.level = level;
            this.sandbox = sandbox;
            reset();
        }

        public AssignmentByIterator(AssignmentByIterator baseIterator) {
            if (baseIterator.projects != null)
                projects = (ExtIterator) baseIterator.projects.clone();
            if (baseIterator.current != null)
                current = (ExtIterator) baseIterator.current.clone();
            nextAssignment = baseIterator.nextAssignment;
            sandbox = baseIterator.sandbox;
        }

        @Override
        public void reset() {
            projects.reset();
            advanceProvider();
            advanceAssignment();
        }

        @Override
        public Object getCurrent() {
            return nextAssignment;
        }

        /**
         * Each provider's iterator is reset before its first item is tested, and providers with no
         * assignments are passed over.
         */
        public void advanceProvider() {
            current = null;
            while (projects.hasNext()) {
                HashProvider provider = (HashProvider) projects.next();
                current = provider.getHash(sandbox).allAssignments(level);
                current.reset();
                if (current.hasNext()) {
                    break;
                }
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
            return nextAssignment != null;
        }

        @Override
        public Object next() {
            Assignment result = nextAssignment;
            advanceAssignment();
            return result;
        }

        public void advanceAssignment() {
            if (current != null && current.hasNext()) {
                nextAssignment = (Assignment) current.next();
                if (!current.hasNext()) {
                    advanceProvider();
                }
            } else
                nextAssignment = null;
        }

        @Override
        public Object clone() {
            return new AssignmentByIterator(this);
        }
    }

    /**
     * Orders assignments by the sort index of their task, then by the
     * assignments' own ordering.
     */
    private static final Comparator assignmentComparator = new Comparator() {
        @Override
        public boolean equals(Object obj) {
            return obj == this;
        }

        // Two assignments with the same first and second keys compare equal, so a sorted set keeps
        // one of them. Otherwise the task's sort index decides, and compareAssignment breaks ties
        // between assignments of tasks with the same index.
        @Override
        public int compare(Object pakobj1, Object pakobj2) {
            Assignment obj1 = (Assignment) pakobj1;
            Assignment obj2 = (Assignment) pakobj2;
            if (obj1 == obj2 || (obj1.getFirstKey() == obj2.getFirstKey() && obj1.getSecondKey() == obj2.getSecondKey()))
                return 0;
            if (obj1.getTask().getSortIndex() == obj2.getTask().getSortIndex())
                return obj1.compareAssignment(obj2);
            if (obj1.getTask().getSortIndex() > obj2.getTask().getSortIndex())
                return 1;
            return -1;
        }
    };

    /**
     * Orders tasks by their sort index.
     */
    public static final Comparator taskComparator = new Comparator() {
        @Override
        public boolean equals(Object obj) {
            return obj == this;
        }

        // Equal sort indexes compare as equal, so a TreeSet keeps only the first of two tasks that
        // share an index. A failed cast or lookup prints its trace and also counts as equal.
        @Override
        public int compare(Object pakobj1, Object pakobj2) {
            try {
                TaskProvider pakTask1 = (TaskProvider) pakobj1;
                TaskProvider pakTask2 = (TaskProvider) pakobj2;
                if (pakTask1.getTask().getSortIndex() < pakTask2.getTask().getSortIndex())
                    return -1;
                if (pakTask1.getTask().getSortIndex() <= pakTask2.getTask().getSortIndex())
                    return 0;
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    };

    /**
     * Selects the usage rows of a usage table.
     */
    public static class SelectInTask extends UsedInTask {
        public static final long serialVersionUID = -3421244489644183121L;
        public UsedInTask.TableDef tableDef;

        public SelectInTask(UsedInTask.TableDef definition) {
            super();
            tableDef = definition;
        }

        /**
         * Handles only the object id column, so a select through this class yields just source
         * ids, which removeStaleIds reads as the first column.
         */
        @Override
        public void processColumns(ProcessColControl control) throws DBInterfaceException {
            objectId = processColumn(control, tableDef.objectId, objectId, true);
        }
    }

    /**
     * Reference field resolving to the assignments of a source.
     */
    public static class AssignReferenceField extends ReferenceField {
        public static final long serialVersionUID = -8849442669268041891L;

        public AssignReferenceField() {
        }

        public AssignReferenceField(int fieldNumber, int folderNumber, Sandbox sandbox) {
            this(fieldNumber, folderNumber, sandbox, resourceBundle, "_Assignment_");
        }

        public AssignReferenceField(int fieldNumber, int folderNumber, Sandbox sandbox,
                ResourceBundle bundle, String bundleStub) {
            super(fieldNumber, folderNumber, 16, bundle, bundleStub, new FieldReferenceData(sandbox),
                    FieldDataOperator.referenceOperator());
        }

        @Override
        public String getLabelName(boolean softUnit) {
            return "[Assignment]";
        }

        @Override
        public boolean isMultiValued() {
            // The field stands for many values because it resolves to every assignment of a
            // source.
            return true;
        }

        /**
         * The field is looped over in expressions, like its many assignments.
         */
        @Override
        public boolean isLoop() {
            return true;
        }

        /**
         * A sandbox with a reference resolver delegates to it with code 5. Otherwise every
         * assignment of the source is loaded at the sandbox's load mode, which requires the
         * provider to be a HashProvider.
         */
        @Override
        public Object resolveTarget(FieldSandbox fieldSandbox, FieldDataProvider fdp) {
            if (fdp != null) {
                Sandbox sandbox = (Sandbox) fieldSandbox;
                if (sandbox.referenceResolver != null) {
                    return sandbox.referenceResolver.resolve(5, fdp);
                }
                return loadAllAssignments(sandbox, (HashProvider) fdp);
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox fieldSandbox) {
            if (fieldSandbox instanceof Sandbox) {
                // Lists the sandbox's assignable sources; a field sandbox of any other type gets
                // null.
                return ((Sandbox) fieldSandbox).getAssignableSource().listAll();
            }
            return null;
        }
    }

    /**
     * Assignment reference field limited to labor assignments with a
     * resource.
     *
     * @see Criteria
     */
    public static class HardAssignReferenceField extends AssignReferenceField implements
            Criteria {

        public static final long serialVersionUID = -7338910837792665068L;

        public HardAssignReferenceField() {
            super();
            setOptionTwenty(true);
        }

        public HardAssignReferenceField(int fieldNumber, int folderNumber, Sandbox sandbox) {
            super(fieldNumber, folderNumber, sandbox, resourceBundle, "_Hard_Assignment_");
            setOptionTwenty(true);
        }

        @Override
        public Object resolveTarget(FieldSandbox fieldSandbox, FieldDataProvider fdp) {
            if (fdp != null) {
                // The inherited iterator is wrapped so that only objects this field's accepts
                // passes are returned.
                ExtIterator result = (ExtIterator) super.resolveTarget(fieldSandbox, fdp);
                return new CriteriaExtIterator(result, this);
            } else {
                return null;
            }
        }

        @Override
        public String getLabelName(boolean softUnit) {
            return "[HardAsgn]";
        }

        @Override
        public boolean accepts(Object obj) {
            if (!(obj instanceof LaborAssignment))
                return false;
            return ((LaborAssignment) obj).getResource() != null;
        }
    }

    /**
     * Assignment reference field limited to labor assignments without a
     * resource.
     *
     * @see Criteria
     */
    public static class SoftAssignReferenceField extends AssignReferenceField implements
            Criteria {

        public static final long serialVersionUID = -7968402509069313071L;

        public SoftAssignReferenceField() {
            super();
            setOptionTwenty(true);
        }

        public SoftAssignReferenceField(int fieldNumber, int folderNumber, Sandbox sandbox) {
            super(fieldNumber, folderNumber, sandbox, resourceBundle, "_Soft_Assignment_");
            setOptionTwenty(true);
        }

        @Override
        public Object resolveTarget(FieldSandbox fieldSandbox, FieldDataProvider fdp) {
            if (fdp != null) {
                ExtIterator result = (ExtIterator) super.resolveTarget(fieldSandbox, fdp);
                return new CriteriaExtIterator(result, this);
            } else {
                return null;
            }
        }

        @Override
        public String getLabelName(boolean softUnit) {
            return "[SoftAsgn]";
        }

        @Override
        public boolean accepts(Object obj) {
            if (!(obj instanceof LaborAssignment))
                return false;
            return ((LaborAssignment) obj).getResource() == null;
        }
    }

    /**
     * Accepts providers whose hash is dirty, and anything that is not a
     * provider.
     *
     * @see Criteria
     */
    public static class PlannerLoadedCriteria implements Criteria {
        public Sandbox sandbox;

        public PlannerLoadedCriteria(Sandbox sandbox) {
            this.sandbox = sandbox;
        }

        @Override
        public boolean accepts(Object obj) {
            if (obj instanceof ProjectHash.HashProvider) {
                return isDirty(((ProjectHash.HashProvider) obj).getHash(sandbox));
            }
            return true;
        }

        @Override
        public Object clone() {
            return new PlannerLoadedCriteria(sandbox);
        }
    }

    /**
     * Accepts assignments of planner projects.
     *
     * @see Criteria
     */
    private static class PlannerLoadedOnlyCriteria implements Criteria {
        /**
         * The criteria holds no state, so one instance can be shared instead of copied.
         */
        @Override
        public Object clone() {
            return this;
        }

        /**
         * Anything that is not an assignment, and any assignment without an owner project, is
         * rejected.
         */
        @Override
        public boolean accepts(Object obj) {
            if (obj instanceof Assignment) {
                return ((Assignment) obj).getOwnerProject() != null && ((Assignment) obj).getOwnerProject().isPlanner();
            }
            return false;
        }
    }

    /**
     * Iterates the given projects that have nonempty data.
     */
    private class ProjectIterator extends ExtIteratorAdapter {
        public ExtIterator projects = null;
        public Project current;

        /**
         * Not positioned until reset is called.
         */
        public ProjectIterator(ExtIterator providers) {
            projects = providers;
        }

        public ProjectIterator(ProjectIterator baseIterator) {
            if (baseIterator.projects != null)
                projects = (ExtIterator) baseIterator.projects.clone();
            current = baseIterator.current;
        }

        @Override
        public void reset() {
            projects.reset();
            advance();
        }

        @Override
        public Object getCurrent() {
            return current;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public Object next() {
            Project result = current;
            advance();
            return result;
        }

        /**
         * Leaves current on the next given project whose data is nonempty, or on null when none
         * remain.
         */
        public void advance() {
            while (projects.hasNext()) {
                current = (Project) projects.next();
                ProjectData data = getDataFor(ProjectHash.this, current);
                if (data != null && !data.isEmpty()) {
                    return;
                }
            }
            current = null;
        }

        @Override
        public Object clone() {
            return new ProjectIterator(this);
        }
    }

    /**
     * Yields, for every project with nonempty version 0 data, first the project and then its
     * tasks, so the items mix Project and Task objects. It must be reset before use.
     */
    private class ProjectTaskIterator extends ExtIteratorAdapter {
        public ExtIterator projects = null;
        public ExtIterator tasks = null;
        public Object next;
        public boolean includeActivated;

        public ProjectTaskIterator(boolean includeActivated) {
            this.includeActivated = includeActivated;
        }

        public ProjectTaskIterator(ProjectTaskIterator baseIterator) {
            if (baseIterator.projects != null)
                projects = (ExtIterator) baseIterator.projects.clone();
            if (baseIterator.tasks != null)
                tasks = (ExtIterator) baseIterator.tasks.clone();
            next = baseIterator.next;
            includeActivated = baseIterator.includeActivated;
        }

        @Override
        public void reset() {
            projects = new CollectionExtIterator(ProjectHash.this.values());
            tasks = null;
            advance();
        }

        @Override
        public Object getCurrent() {
            return next;
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public Object next() {
            Object result = next;
            advance();
            return result;
        }

        public void advance() {
            if (tasks != null && tasks.hasNext()) {
                // Each entry yields its task through TaskProvider.
                next = ((TaskProvider) tasks.next()).getTask();
            } else {
                while (projects.hasNext()) {
                    ProjectData datas[] = (ProjectData[]) projects.next();
                    if (datas == null)
                        continue;
                    // Only slot 1, version 0, is read. Every array has that slot, since arrays are
                    // created with at least three slots.
                    ProjectData data = datas[1];
                    if (data != null && data.project != null && !data.isEmpty()) {
                        next = data.project;
                        if (includeActivated) {
                            data.project.openSkeletonAnywhere();
                        }
                        tasks = data.taskIterator(false);
                        return;
                    }
                }
                next = null;
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object clone() {
            return new ProjectTaskIterator(this);
        }
    }

    /**
     * Iterates the tasks of the given projects.
     */
    private class Taskerator extends Assignerator {

        /**
         * selected limits the tasks to those of planner projects.
         */
        public Taskerator(ExtIterator providers, boolean selected) {
            super(providers, selected);
        }

        public Taskerator(Taskerator baseIterator) {
            super(baseIterator);
        }

        @Override
        public ExtIterator iteratorFor(ProjectData result) {
            return result.taskIterator(withPlanner);
        }

        @Override
        public Object clone() {
            return new Taskerator(this);
        }
    }

    /**
     * Iterates the assignments of all stored versions selected by the level
     * mask.
     */
    private class AllAssignmentIterator extends Assignerator {

        /**
         * datas is the array being scanned and nextIndex the slot to resume from, so successive
         * calls walk every selected version of one project before moving on.
         */
        public ProjectData[] datas;
        public int nextIndex;
        public int endIndex;
        public int levelMask = 0;

        /**
         * Not positioned until reset is called; level 0 means mask 511.
         */
        public AllAssignmentIterator(int level) {
            super();
            super.projects = new CollectionExtIterator(ProjectHash.this.values());
            datas = null;
            nextIndex = 1;
            if (level == 0)
                this.levelMask = 511;
            else
                this.levelMask = level;
        }

        public AllAssignmentIterator(AllAssignmentIterator baseIterator) {
            super(baseIterator);
            datas = baseIterator.datas;
            nextIndex = baseIterator.nextIndex;
            endIndex = baseIterator.endIndex;
            levelMask = baseIterator.levelMask;
        }

        @Override
        public void reset() {
            // Dropping the current array makes reset start again from the first project.
            datas = null;
            super.reset();
        }

        public void setRange() {
            if (levelMask == 1) {
                nextIndex = 1;
                endIndex = Math.min(2, datas.length);
            } else if (levelMask == 2) {
                nextIndex = 2;
                endIndex = Math.min(3, datas.length);
            } else {
                nextIndex = 1;
                endIndex = datas.length;
            }
        }

        public boolean isLevelSelected(int level) {
            return ((1 << (-1 + level)) & levelMask) != 0;
        }

        /**
         * Combines the per-array scan of AllProjectIterator with Assignerator's look-ahead: each
         * nonempty selected slot becomes the current assignment iterator in turn.
         */
        @Override
        public void advanceProject() {
            super.current = null;
            while (super.projects.hasNext() || datas != null) {
                if (datas == null) {
                    datas = (ProjectData[]) super.projects.next();
                    if (datas != null) {
                        setRange();
                    }
                }
                if (datas != null) {
                    for (int level = nextIndex; level < endIndex; level++) {
                        ProjectData object = datas[level];
                        if (object != null && !object.isEmpty()
                                && isLevelSelected(level)) {
                            super.current = iteratorFor(object);
                            nextIndex = level + 1;
                            return;
                        }
                    }
                    datas = null;
                }
            }
        }

        @Override
        public Object clone() {
            return new AllAssignmentIterator(this);
        }
    }

    /**
     * Iterates the tasks of all stored versions selected by the level mask.
     */
    private class AllTaskIterator extends AllAssignmentIterator {
        public AllTaskIterator(int level) {
            super(level);
        }

        public AllTaskIterator(AllTaskIterator baseIterator) {
            super(baseIterator);
        }

        @Override
        public ExtIterator iteratorFor(ProjectData result) {
            return result.taskIterator(false);
        }

        @Override
        public Object clone() {
            return new AllTaskIterator(this);
        }
    }

    /**
     * Iterates the assignments of an iterator of project data.
     */
    public class PlannerOnlyAssignmentIterator extends Assignerator {
        /**
         * The input's items are ProjectData objects, not projects, and the constructor does not
         * reset the iterator.
         */
        public PlannerOnlyAssignmentIterator(ExtIterator providers) {
            super();
            projects = providers;
        }

        public PlannerOnlyAssignmentIterator(PlannerOnlyAssignmentIterator baseIterator) {
            super(baseIterator);
        }

        @Override
        public void advanceProject() {
            current = null;
            while (projects.hasNext()) {
                ProjectData object = (ProjectData) projects.next();
                if (object != null && !object.isEmpty()) {
                    current = object.assignmentIterator(false);
                    break;
                }
            }
        }

        @Override
        public Object clone() {
            return new PlannerOnlyAssignmentIterator(this);
        }
    }

    /**
     * Iterates, per project, the assignments of the planner version, or of
     * version 0 when there is no planner data.
     */
    public class PlannerAssignmentIterator extends Assignerator {
        /**
         * Covers every project in the hash and must be reset before use.
         */
        public PlannerAssignmentIterator() {
            super();
            projects = new CollectionExtIterator(ProjectHash.this.values());
        }

        public PlannerAssignmentIterator(PlannerAssignmentIterator baseIterator) {
            super(baseIterator);
        }

        /**
         * Falls back to version 0 only when the planner slot is null. A present but empty planner
         * entry causes the whole project to be skipped.
         */
        @Override
        public void advanceProject() {
            current = null;
            while (projects.hasNext()) {
                ProjectData datas[] = (ProjectData[]) projects.next();
                if (datas == null)
                    continue;
                ProjectData object = datas[0];
                if (object == null)
                    object = datas[1];
                if (object != null && !object.isEmpty()) {
                    current = object.assignmentIterator(false);
                    break;
                }
            }
        }

        @Override
        public Object clone() {
            return new PlannerAssignmentIterator(this);
        }
    }

    /**
     * The stored resource profile of a resource.
     */
    public static class ResourceProfileObject extends PersistentObject {

        public static final long serialVersionUID = -1930527004248461981L;
        public ResourceProfile resourceProfile;
        public long internalID;

        public ResourceProfileObject() {
            super();
        }

        public ResourceProfileObject(long resourceID, ResourceProfile resourceProfile) {
            super();
            internalID = resourceID;
            this.resourceProfile = resourceProfile;
        }

        /**
         * The id is written as text and parsed back when read; text that does not parse leaves
         * internalID unchanged. The profile itself travels in the blob column.
         */
        @Override
        public void processColumns(ProcessColControl control) throws DBInterfaceException {
            String idStr = processColumn(control, ResourceProfileTableDef.objectIdColumn,
                    Long.toString(internalID), true);
            if (idStr != null && idStr.length() > 0) {
                try {
                    internalID = Long.parseLong(idStr);
                } catch (NumberFormatException e) {
                }
            }
            processBlobColumn(control, ResourceProfileTableDef.resourceDataColumn, false);
        }

        /**
         * Fetches one profile from the server database or, when there is none, from the server
         * through the client, and ties the profile to the sandbox. Any other outcome, including an
         * id with no stored profile, gives ResourceProfile.EMPTY.
         */
        public static ResourceProfile getProfile(Sandbox sandbox, long resourceId) {
            Map map;
            if (sandbox.getServerDatabase() != null) {
                map = serverGetResourceProfiles(sandbox.getServerDatabase(), new long[] {
                        resourceId });
            } else {
                map = clientGetResourceProfiles(
                        new long[] { resourceId });
            }
            if (map != null && !map.isEmpty()) {
                Object result = map.get(new Long(resourceId));
                if (result instanceof ResourceProfile) {
                    ((ResourceProfile) result).setSandbox(sandbox);
                    return (ResourceProfile) result;
                }
                Verify.check(result == null, "Bad profile returned");
            }
            return ResourceProfile.EMPTY;
        }

        /**
         * Reads from the iterator's current position without resetting it. Temporary providers and
         * those whose hash is dirty are left out. The rest are fetched in one request keyed by id,
         * and every requested provider ends up with either its profile or EMPTY.
         */
        public static void massGetProfiles(Sandbox sandbox, ExtIterator profilees) {
            Map requestMap = new HashMap();
            while (profilees.hasNext()) {
                Object next = profilees.next();
                if (next instanceof Field.RangeLimitedFDP) {
                    next = ((Field.RangeLimitedFDP) next).getProvider();
                }
                HashProvider provider = (HashProvider) next;
                if (!provider.isTemp() && !isDirty(provider.getHash(sandbox))) {
                    // Keyed by id, so when two providers share an id only the last one is sent and
                    // receives the profile.
                    requestMap.put(new Long(provider.getInternalId2()), provider);
                }
            }
            long[] ids = new long[requestMap.keySet().size()];
            Iterator keyIter = requestMap.keySet().iterator();
            int index = 0;
            while (keyIter.hasNext()) {
                ids[index++] = ((Long) keyIter.next()).longValue();
            }
            Map newProfiles;
            if (sandbox.getServerDatabase() != null) {
                newProfiles = serverGetResourceProfiles(sandbox.getServerDatabase(), ids);
            } else {
                newProfiles = clientGetResourceProfiles(ids);
            }
            if (newProfiles != null && !newProfiles.isEmpty()) {
                for (Iterator loop = newProfiles.entrySet().iterator(); loop.hasNext();) {
                    Map.Entry entry = (Map.Entry) loop.next();
                    // Removing each answered provider leaves in the map exactly those still owed a
                    // profile, which the final loop sets to EMPTY.
                    HashProvider profileRecipient = (HashProvider) requestMap
                            .remove(entry.getKey());
                    if (profileRecipient != null) {
                        ResourceProfile resultingProfile = (ResourceProfile) entry.getValue();
                        if (resultingProfile != null) {
                            profileRecipient.setResourceProfile(resultingProfile);
                        } else {
                            profileRecipient.setResourceProfile(ResourceProfile.EMPTY);
                        }
                    } else {
                        Verify.check(false,
                                ("Returned an ID in getResourceProfiles that we didn't send or no longer exists:" + entry
                                        .getKey()));
                    }
                }
            }
            for (Iterator loop = requestMap.values().iterator(); loop.hasNext();) {
                HashProvider leftOver = (HashProvider) loop.next();
                leftOver.setResourceProfile(ResourceProfile.EMPTY);
            }
        }

        /**
         * Sends the id array to the server's getResourceProfiles entry and reads back one object.
         * Anything other than a Map gives null, and any failure is reported and gives null; the
         * connection is closed either way.
         */
        private static Map clientGetResourceProfiles(long[] resourceIds) {
            ServletConnection connection = null;
            try {
                connection = new ServletConnection(Client.getServerAddress(),
                        "getResourceProfiles");
                connection.getOutputStream().writeObject(resourceIds);
                connection.send();
                connection.receiveResponse();
                Object resultObject = null;
                try {
                    resultObject = connection.getInputStream().readObject();
                } catch (EOFException e) {
                    throw new ExtException(
                            "EOF exception while trying to get ResourceProfiles from server");
                }
                connection.close();
                connection = null;
                if (!(resultObject instanceof Map)) {
                    return null;
                }
                return (Map) resultObject;
            } catch (Throwable t) {
                ErrorProcessing.reportWithContext(t, "Problems getting ResourceProfiles from server");
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Throwable t) {
                    }
                }
            }
            return null;
        }

        /**
         * Every id is first put in the map with a null profile, so the result names each requested
         * id and ids with no stored row keep null. Ids go out in IN lists of up to 999, or fewer
         * once the query reaches 5000 characters, so 2500 ids take at least three queries. A
         * single id uses an equality test instead, and an empty array gives an empty map.
         */
        private static Map serverGetResourceProfiles(Database database, long[] resourceIds) {
            Map resultMap = new HashMap();
            int id = 0;
            while (id < resourceIds.length) {
                int idCount = 0;
                boolean needComma = false;
                StringBuffer query = new StringBuffer();
                query.append(" WHERE ");
                query.append(ResourceProfileTableDef.objectIdColumn.getFullName(database.getMetaData()));
                if (resourceIds.length != 1) {
                    query.append(" in (");
                    while (id < resourceIds.length) {
                        if (idCount < 999 && query.length() < 5000) {
                            idCount++;
                        } else {
                            break;
                        }
                        if (needComma)
                            query.append(", ");
                        else
                            needComma = true;
                        Long next = new Long(resourceIds[id++]);
                        query.append(PersistentObject.jdbcQuote(next.toString()));
                        resultMap.put(next, null);
                    }
                    query.append(")");
                } else {
                    query.append(" = ");
                    query.append(PersistentObject.jdbcQuote(Long.toString(resourceIds[0])));
                    resultMap.put(new Long(resourceIds[0]), null);
                    needComma = true;
                    id = resourceIds.length;
                }
                if (!needComma)
                    continue;
                // every requested id stays in the map; found ones get their profile
                ArrayList resources = new ArrayList();
                boolean result = PersistentObject.selectBlobFromDB(database, resources, query
                        .toString(),
                        ResourceProfileTableDef.resourceDataColumn, false);
                // A failed select triggers Verify.require and stops the loop; the ids of later
                // batches are then absent from the map.
                if (!result) {
                    Verify.require(false, "Problems processing ResourceProfile.remoteMassGet.");
                    break;
                }
                Iterator iterator = resources.iterator();
                while (iterator.hasNext()) {
                    ResourceProfileObject obj = (ResourceProfileObject) iterator.next();
                    resultMap.put(new Long(obj.internalID), obj.resourceProfile);
                }
            }
            return resultMap;
        }

        /**
         * Reads the requested resource ids and writes back their profiles.
         */
        public static void doGetResourceProfile(ObjectInputStream in, ObjectOutputStream out,
                SessionData sessionData) throws ExtException {
            // Server side of clientGetResourceProfiles: reads the id array, queries with a
            // connection made from the session header, then writes a basicSuccess marker followed
            // by the map. Failures while reading or querying are wrapped and thrown before
            // anything is written.
            Database database = null;
            DBReqHeader header = sessionData.getDBReqHeader();
            Map resultMap = null;
            try {
                // The filter rejects any class other than long[] and anything nested below the top
                // object, so readObject can only produce a long array or fail.
                in.setObjectInputFilter(new ObjectInputFilter() {
                    @Override
                    public ObjectInputFilter.Status checkInput(ObjectInputFilter.FilterInfo info) {
                        Class<?> type = info.serialClass();
                        if (type != null && type != long[].class)
                            return ObjectInputFilter.Status.REJECTED;
                        if (info.depth() > 1)
                            return ObjectInputFilter.Status.REJECTED;
                        return ObjectInputFilter.Status.ALLOWED;
                    }
                });
                long[] resourceIds = (long[]) in.readObject();
                in.close();
                database = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
                resultMap = serverGetResourceProfiles(database, resourceIds);
            } catch (Throwable t) {
                throw ExtException.wrap(t, "Failed in doGetResourceProfile");
            } finally {
                // The connection is closed whether or not the query worked, and errors on close
                // are ignored.
                if (database != null) {
                    try {
                        database.close();
                    } catch (Throwable t) {
                    }
                }
            }
            try {
                out.writeObject("basicSuccess");
                out.writeObject(resultMap);
                out.flush();
            } catch (Throwable t) {
                throw ExtException.wrap(t, "Failed writing results in profiles.");
            }
        }
    }

    /**
     * Provider used to load a single task into the sandbox.
     */
    static class TempHashProvider implements HashProvider {
        /**
         * Selects which assignments match; it is -1 until loadTaskInto sets it.
         */
        public long resourceId = -1L;
        /**
         * A private hash used only for this provider's loads, so the data collected here stays out
         * of the sandbox's source hashes.
         */
        public ProjectHash hash = new ProjectHash();

        public TempHashProvider() {
        }

        @Override
        public ProjectHash getHash(Sandbox sandbox) {
            return hash;
        }

        @Override
        public boolean matchesAssignment(Assignment assignment) {
            Resource resource = assignment.getResource();
            if (resource != null) {
                return resource.getInternalID() == resourceId;
            }
            return false;
        }

        @Override
        public boolean matchesTask(Task task) {
            return task.findAssignmentByResourceId(resourceId) != null;
        }

        @Override
        public UsedInTask.TableDef getTableDef2() {
            return null;
        }

        @Override
        public String getFilter() {
            return null;
        }

        @Override
        public long getInternalId2() {
            return -1L;
        }

        @Override
        public HashFinder getFinder(Sandbox sandbox) {
            // With no finder, loadAssignmentBatch keeps this provider for every row, and
            // getProjectData builds data straight from the tasks.
            return null;
        }

        @Override
        public boolean isResource() {
            return false;
        }

        @Override
        public void reset() {
        }

        @Override
        public boolean isTemp() {
            return true;
        }

        @Override
        public ResourceProfile getResourceProfile(Sandbox sandbox) {
            return null;
        }

        @Override
        public void setResourceProfile(ResourceProfile profile) {
        }

        /**
         * Builds one usage row for the task and runs loadAssignmentBatch on the current thread, at
         * level 1 with stopAtEarly. A missing project or task is therefore fetched, validated and
         * attached as needed.
         */
        public void loadTaskInto(Sandbox sandbox, long resourceId, long projectId, int version,
                long parentTaskId, long taskId) {
            this.resourceId = resourceId;
            ResInTask task = new ResInTask();
            task.setKeys(-1L, projectId, version, parentTaskId, taskId);
            ProjectHash.loadAssignmentBatch(new OneObjectExtIterator(task), sandbox, null, this, 1, true);
        }
    }

    public ProjectHash() {
    }

    public static Comparator getAssignmentComparator() {
        return assignmentComparator;
    }

    /**
     * Gives static code, such as the criteria and massGetProfiles, access to a hash's private
     * dirty flag.
     */
    public static boolean isDirty(ProjectHash hash) {
        return hash.dirty;
    }

    /**
     * Static entry to the private slot lookup, used by the load requests and iterators.
     */
    public static ProjectData getDataFor(ProjectHash hash, Project project) {
        return hash.getData(project);
    }

    /**
     * Static entry to the private slot store; the array grows as putData requires.
     */
    public static ProjectData putDataFor(ProjectHash hash, long id, int version,
            ProjectData result) {
        return hash.putData(id, version, result);
    }

}
