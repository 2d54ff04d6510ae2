/*
 * Levels resources for one project or all projects: pending tasks are taken one at a time, and
 * each is moved later (forward) or earlier (reverse) until no period of its span puts an
 * assignment over resource or job-class capacity. A task moves whole or from a split point. run
 * creates ResourceLevelForw or ResourceLevelRev, which registers itself as leveler and drives
 * collectResources, prepare, buildMaps, levelTasks and restoreProjects. During a scan,
 * TimeInfoForw or TimeInfoRev holds the cursor and the current period, AsgnMapData.computeAmount
 * tests each period, and fillSlots supplies the times the cursor can jump to. JobClassMap,
 * ProvJobClassMapData and ProvOrgMap split job-class capacity between performing-organization
 * providers.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.DefaultOutlineNode;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ScalarArrayList;
import com.selsaza.psnext.util.ScalarHashMap;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The fields below are shared by every inner class. run reads reverse, so setReverse must come
 * before run, and leveler stays null until run has created a direction-specific leveler.
 */
public class ResourceLevel implements Runnable {
    /**
     * Looked up by key in levelAll and in both prepare methods for the confirmation and result
     * message texts.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.ResourceLevel");
    /**
     * Assigned in the ResourceLevelBase constructor, so AsgnMapData.getSlots and fillSlots reach
     * the direction in use (isForward, getTimeInfo) through this field.
     */
    public ResourceLevelBase leveler;
    /**
     * Besides choosing ResourceLevelRev in run, this flips the bound used by addSlot, the test in
     * addSlotBounded (keep times below the bound rather than above it), and the side on which
     * alignPeriod rounds up.
     */
    public boolean reverse = false;
    public ResourceLevelStatusDialog statusDialog;
    /**
     * Wall-clock milliseconds of the last status update; levelTasks refreshes the dialog at most
     * every 100 ms, and the gap scans at most every 1000 ms.
     */
    public long lastProgressTime = 0;

    /**
     * Leveling options, externalized in a versioned format and copied field by field. The two
     * filter fields make it an ItemReferencer, so callers can ask whether a filter refers to a
     * given item.
     */
    public static class Preference implements Externalizable, Cloneable, ItemReferencer {
        public static final long serialVersionUID = -7885539310715577606L;

        /**
         * Period used for gap checks (alignPeriod, advancePeriod), for the scan step size, and for
         * the merge distance in CalendarData.
         */
        public TimeScale timeScale = TimeScale.DAY;
        /**
         * clampStart and clampFinish decide in forward prepare whether the start and finish delays
         * of flagged tasks are cleared; clampFinish also gates pulling a constraint date back to
         * the status date. Reverse prepare reads only clampStart.
         */
        public boolean clampStart = true;
        public boolean clampFinish = true;
        /**
         * When set, prepare aligns each flagged, unlocked task to its project's status date.
         */
        public boolean alignToProject = true;
        /**
         * Selects all projects from the sandbox instead of the one at startTime. It also makes
         * AsgnMap.build load every mapped resource's assignments from other projects.
         */
        public boolean allProjects = false;
        /**
         * For markResources, 0 and 1 both select every collected resource and 2 applies
         * resourceFilter; any other value fails a Verify check.
         */
        public int resourceMode = 0;
        /**
         * For markTasks, 0 flags every task, 1 flags the Gantt selection and 2 applies taskFilter;
         * any other value fails a Verify check.
         */
        public int taskMode = 0;
        public Field resourceFilter = null;
        public Field taskFilter = null;
        /**
         * When set, prepare calls resetValue on flagged tasks before delays are cleared.
         */
        public boolean resetTaskFlags = false;
        /**
         * With useRange on, resetLimits takes rangeStart and rangeEnd as the scan's minTime and
         * maxTime; otherwise the limits are -1 and Long.MAX_VALUE.
         */
        public boolean useRange = false;
        public long rangeStart = -1;
        public long rangeEnd = -1;
        /**
         * splitAssignments lets splittable tasks be moved from a split point. With keepSplits
         * false as well, levelTasks uses levelAssignments to move each assignment on its own.
         */
        public boolean splitAssignments = false;
        public boolean keepSplits = true;
        /**
         * When scaleResources is set, getResourceAmount multiplies every capacity by scaleFactor;
         * for example, 8 hours with factor 1.5 counts as 12.
         */
        public boolean scaleResources = false;
        public double scaleFactor = 1.0;
        /**
         * When set, addToLists records a CalendarData for each assignment's work schedule, so
         * getSlots can add calendar boundaries.
         */
        public boolean useCalendars = false;

        public Preference() {
        }

        /**
         * Copies through copyFrom; the filter Field references are shared with pref, not
         * duplicated.
         */
        public Preference(Preference pref) {
            copyFrom(pref);
        }

        /**
         * Returns a copy built by the copy constructor rather than Object.clone, so the filters
         * are shared with this instance.
         */
        @Override
        public Object clone() {
            return new Preference(this);
        }

        /**
         * Every field must appear here as well as in writeExternal and readExternal; a field left
         * out is silently dropped from copies and stored preferences.
         */
        public void copyFrom(Preference pref) {
            timeScale = pref.timeScale;
            clampStart = pref.clampStart;
            clampFinish = pref.clampFinish;
            alignToProject = pref.alignToProject;
            allProjects = pref.allProjects;
            resourceMode = pref.resourceMode;
            taskMode = pref.taskMode;
            resourceFilter = pref.resourceFilter;
            taskFilter = pref.taskFilter;
            resetTaskFlags = pref.resetTaskFlags;
            useRange = pref.useRange;
            rangeStart = pref.rangeStart;
            rangeEnd = pref.rangeEnd;
            splitAssignments = pref.splitAssignments;
            keepSplits = pref.keepSplits;
            scaleResources = pref.scaleResources;
            scaleFactor = pref.scaleFactor;
            useCalendars = pref.useCalendars;
        }

        /**
         * The stream starts with format version 2, followed by the fields in a fixed order that
         * readExternal mirrors. useCalendars and clampFinish come last so readers can skip them
         * for lower versions; new fields belong at the end behind a higher version.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(2);
            out.writeInt(timeScale.getOrdinal());
            out.writeBoolean(clampStart);
            out.writeBoolean(alignToProject);
            out.writeBoolean(allProjects);
            out.writeInt(resourceMode);
            out.writeInt(taskMode);
            // Filters are written in their serial form, or as null when unset.
            out.writeObject((resourceFilter != null) ? resourceFilter.getSerialForm() : null);
            out.writeObject((taskFilter != null) ? taskFilter.getSerialForm() : null);
            out.writeBoolean(resetTaskFlags);
            out.writeBoolean(useRange);
            out.writeLong(rangeStart);
            out.writeLong(rangeEnd);
            out.writeBoolean(splitAssignments);
            out.writeBoolean(keepSplits);
            out.writeBoolean(scaleResources);
            out.writeDouble(scaleFactor);
            out.writeBoolean(useCalendars);
            out.writeBoolean(clampFinish);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // The version decides which trailing fields exist. A version-0 stream leaves
            // useCalendars and clampFinish at their current values, which are false and true on a
            // new instance.
            int version = in.readInt();

            // The time scale is stored as an ordinal and rebuilt with TimeScale.fromUnit.
            timeScale = TimeScale.fromUnit(in.readInt());
            clampStart = in.readBoolean();
            alignToProject = in.readBoolean();
            allProjects = in.readBoolean();
            resourceMode = in.readInt();
            taskMode = in.readInt();
            resourceFilter = (Field)in.readObject();
            taskFilter = (Field)in.readObject();
            resetTaskFlags = in.readBoolean();
            useRange = in.readBoolean();
            rangeStart = in.readLong();
            rangeEnd = in.readLong();
            splitAssignments = in.readBoolean();
            keepSplits = in.readBoolean();
            scaleResources = in.readBoolean();
            scaleFactor = in.readDouble();
            if (version >= 1)
                useCalendars = in.readBoolean();
            if (version >= 2)
                clampFinish = in.readBoolean();
        }

        /**
         * Casts the stored Field; callers check the field for null first, as markResources does.
         */
        public FilterField getResourceFilter() {
            return (FilterField)resourceFilter;
        }

        public FilterField getTaskFilter() {
            return (FilterField)taskFilter;
        }

        /**
         * Replaces both filters with the results of Field.validateField against this sandbox; one
         * set is shared between the two calls.
         */
        public void resolveFields(Sandbox sandbox) {
            HashSet fs = new HashSet<>();

            resourceFilter = Field.validateField(sandbox, resourceFilter, fs);
            taskFilter = Field.validateField(sandbox, taskFilter, fs);
        }

        /**
         * True when either filter refers to itemId; a null filter is passed to Field.refersTo as
         * is.
         */
        @Override
        public boolean referencesItem(Object itemId) {
            if (Field.refersTo(resourceFilter, itemId)) {
                return true;
            }
            if (Field.refersTo(taskFilter, itemId)) {
                return true;
            }
            return false;
        }

    }  // Preference

    /**
     * Passed to getProjectIterator to pick the project when allProjects is off.
     */
    public long startTime;
    public Sandbox sandbox;
    /**
     * Source of the Gantt view selection for task mode 1.
     */
    public Scheduler scheduler;

    /**
     * Either the preference given to the constructor or the user's stored one, used directly for
     * the whole run.
     */
    public Preference preference;

    // Projects to level.
    public ExtIterator<Project> projectIterator;

    /**
     * True when getProjects yielded at least one project; levelAll returns early otherwise.
     */
    public boolean hasTasks;
    /**
     * Walks the tasks of every project from getProjects. It is reset before each pass, and several
     * passes read current() and advance with next() at the end of the loop body.
     */
    public TaskIterator taskIterator;

    // Resource list for the project/tasks.
    // Not all resources will be used.
    public LinkedNodeList<Resource> resources;

    // Current set of tasks to be processed.
    public LinkedNodeList<Task> pendingTasks;

    // Tasks already processed or locked.
    public LinkedNodeList<Task> lockedTasks;

    // Number of tasks to level, used for progress.
    public long taskCount;

    /**
     * Caches, per provider, which collected resources belong to that provider's performing
     * organizations. A provider's list is built on its first request and never refreshed, so
     * resources must be complete (collectResources) before the first call.
     */
    class ProvOrgMap {
        public HashMap<PerfOrgProvider, LinkedNodeList<Resource>> orgResources = new HashMap<>();

        public ProvOrgMap() {
        }

        /**
         * Builds the list by testing every entry of resources against the provider's
         * PerformingOrgs; later calls for the same provider object return the cached list.
         */
        public LinkedNodeList<Resource> getResources(PerfOrgProvider provider) {
            LinkedNodeList<Resource> list = orgResources.get(provider);

            // No entry means the provider has not been seen yet; an empty list is cached like any
            // other.
            if (list == null) {
                list = new LinkedNodeList<>();

                PerformingOrgs porgs = provider.getOrgs();

                ExtListIterator iterResources = resources.extListIterator();
                iterResources.reset();
                while (iterResources.hasNext()) {
                    Resource res = (Resource) iterResources.next();
                    if (porgs.contains(res))
                        list.append(res);
                }

                orgResources.put(provider, list);
            }

            return list;
        }
    }

    /**
     * Created in the constructor and filled lazily during capacity checks.
     */
    public ProvOrgMap provOrgMap;

    /**
     * Holds JobClassMapData for each job classification that owns an assignment and for all their
     * descendants. It also holds per-period capacity totals, which computeAmount rebuilds for each
     * period tested.
     */
    class JobClassMap {
        /**
         * Keyed by the JobClassification itself; getData maps a null key to null.
         */
        private HashMap<JobClassification, JobClassMapData> dataByClass;
        /**
         * Shared cursor for firstData and nextData. firstData restarts it, so only one such walk
         * can run at a time, and nextData must follow a firstData call.
         */
        public Iterator<Map.Entry<JobClassification, JobClassMapData>> iterator = null;

        public JobClassMap() {
            dataByClass = new HashMap<>();
        }

        /**
         * Adds jobClass and, recursively, its whole subtree. A class already present is skipped,
         * so a class reached twice keeps one entry.
         */
        public void addJobClass(JobClassification jobClass) {
            if (getData(jobClass) == null) {
                JobClassMapData newData = new JobClassMapData(jobClass);
                dataByClass.put(jobClass, newData);

                // Every resource the sandbox lists for the class joins newData.resources; one
                // capacity-limited resource is enough to set hasEffortResources.
                ExtListIterator iterClassRes = sandbox.resourcesForJobClass(jobClass);
                iterClassRes.reset();
                while (iterClassRes.hasNext()) {
                    Resource res = (Resource) iterClassRes.next();
                    newData.hasEffortResources |= res.isCapacityLimited();
                    newData.resources.append(res);
                }

                if (jobClass.hasChildren()) {
                    ExtIterator itrChildJobClass = jobClass.childIterator();
                    itrChildJobClass.reset();
                    while (itrChildJobClass.hasNext()) {
                        JobClassification childJobClass = (JobClassification) itrChildJobClass.next();
                        // The child is recorded before the recursive call. Because this runs only
                        // when the parent's entry is new, each parent lists each child once.
                        newData.childClasses.append(childJobClass);

                        addJobClass(childJobClass);
                    }
                }
            }
        }

        /**
         * Must run after every addJobClass call, as AsgnMap.build does. A class whose parent is
         * not in the map becomes a root, and each root starts propagateProviders down its tree.
         */
        public void linkHierarchy() {
            // Second pass to establish proper hierarchy
            for (Map.Entry<JobClassification, JobClassMapData> entry : dataByClass.entrySet()) {
                JobClassMapData data = entry.getValue();

                // Cuts links to parents outside the map, so getRootClass and the ancestor walks
                // stop at mapped classes.
                if (getData(data.parentClass) == null) {
                    data.parentClass = null;
                }
                // Only roots start propagation; each class has one parent, so each class is
                // reached once through its root's descendant walk.
                if (data.parentClass == null) {
                    // propagate provider map
                    propagateProviders(data);
                }
            }
        }

        /**
         * Adds data's providers to every ancestor, then repeats this for each child. After a
         * root's call, each class holds its own providers plus those of all its descendants.
         * Example: root A has child B, whose task provider is P; afterwards A.providers contains P
         * too.
         */
        public void propagateProviders(JobClassMapData data) {
            JobClassMapData parentData;
            // parentData is assigned before the loop update reads it, so the walk follows mapped
            // ancestors up to a root with a null parent.
            for (JobClassification parent = data.parentClass; parent != null; parent = parentData.parentClass) {
                parentData = jobClassMap.getData(parent);

                parentData.providers.putAll(data.providers);
            }

            ExtListIterator iter = data.childClasses.extListIterator();
            iter.reset();
            while (iter.hasNext()) {
                JobClassification childClass = (JobClassification) iter.next();
                propagateProviders(jobClassMap.getData(childClass));
            }
        }

        /**
         * Clears the per-period totals and every provider pool of every class; computeAmount calls
         * this before each accumulate.
         */
        public void reset() {
            for (Map.Entry<JobClassification, JobClassMapData> entry : dataByClass.entrySet()) {
                JobClassMapData data = entry.getValue();
                data.reset();
            }
        }

        /**
         * Top-level accumulation for one period. It finds the root of the tested class, and every
         * provider seen in that tree has its pool transferred toward the current assignment's
         * provider. The totals are then summed from the root down.
         */
        public void accumulate(AsgnMapData asgnMapData, long rangeStart, long rangeEnd, AsgnUsage asgnUsage) {
            // The provider of the task under test; pools from other providers are measured against
            // this one.
            PerfOrgProvider provider = getPerfOrgProvider(asgnMapData.currentAssignment.getTask());

            JobClassMapData jcmData = getData(asgnMapData.overJobClass);
            Verify.check(jcmData != null);
            // The class found by computeAmount must be mapped; its root decides which tree is
            // accumulated.
            JobClassification jobClass = jcmData.getRootClass();

            JobClassMapData rootJCMData = jobClassMap.getData(jobClass);

            // transfer returns early for provider data already transferred since the last reset,
            // so repeated calls in one pass do no extra work.
            for (Map.Entry<PerfOrgProvider, Object> entry : rootJCMData.providers.entrySet()) {
                ProvJobClassMapData pjcmData = rootJCMData.getProvData(entry.getKey());
                pjcmData.transfer(provider, rangeStart, rangeEnd);
            }

            // Each JobClassMapData.accumulate also adds into all its ancestors, so every class
            // ends the pass with its own totals plus those of its descendants.
            accumulate(asgnMapData, jobClass, rangeStart, rangeEnd, asgnUsage);
        }

        /**
         * Visits jobClass and then each child recursively, so each class in the subtree is
         * accumulated once per pass.
         */
        public void accumulate(AsgnMapData asgnMapData, JobClassification jobClass, long rangeStart, long rangeEnd, AsgnUsage asgnUsage) {
            JobClassMapData data = getData(jobClass);
            Verify.check(data != null);

            if (data != null) {
                data.accumulate(asgnMapData, rangeStart, rangeEnd, asgnUsage);

                ExtListIterator iter = data.childClasses.extListIterator();
                iter.reset();
                while (iter.hasNext()) {
                    JobClassification childClass = (JobClassification) iter.next();
                    accumulate(asgnMapData, childClass, rangeStart, rangeEnd, asgnUsage);
                }
            }
        }

        public JobClassMapData getData(JobClassification jobClass) {
            if (jobClass != null) {
                return dataByClass.get(jobClass);
            } else {
                return null;
            }
        }

        /**
         * Starts a walk over all entries in HashMap order; fillSlots uses it to find the classes
         * marked overLimit.
         */
        public JobClassMapData firstData() {
            iterator = dataByClass.entrySet().iterator();
            if (iterator.hasNext()) {
                return iterator.next().getValue();
            } else {
                return null;
            }
        }

        public JobClassMapData nextData() {
            if (iterator.hasNext()) {
                return iterator.next().getValue();
            } else {
                return null;
            }
        }
    }

    public JobClassMap jobClassMap;

    /**
     * Maps each assignment owner, a Resource or a JobClassification, to its AsgnMapData. Only
     * owners of assignments on non-excluded tasks in taskIterator get entries. Only committed
     * assignments enter the lists that capacity checks read.
     */
    class AsgnMap {
        /**
         * Keyed by the owner object. A null owner is never stored, because build skips it and
         * getData returns null for it.
         */
        public HashMap<Object, AsgnMapData> entries = new HashMap<>();

        public AsgnMap() {
        }

        /**
         * Needs taskIterator and jobClassMap to exist. Assignments of the tasks to be leveled go
         * only into each owner's assignmentSet; they reach assignmentList later through addTask,
         * once their task is committed. A task still pending therefore does not count against
         * capacity.
         */
        public void build() {
            // Loop through tasks to construct mapping.
            taskIterator.reset();
            // Reads current() here and advances with next() at the end of the body.
            while (taskIterator.hasNext()) {
                Task t = (Task) taskIterator.current();

                // Tasks excluded from leveling add no owners and no assignments.
                if (!t.isExcludedFromLeveling()) {
                    ExtIterator iter = t.assignmentIterator();
                    iter.reset();
                    while (iter.hasNext()) {
                        Assignment asgn = (Assignment) iter.next();

                        // Assignments without an owner are ignored.
                        Object owner = asgn.getOwner();
                        if (owner != null) {
                            AsgnMapData data = getData(owner);
                            // The first sight of an owner creates its entry; a job-class owner
                            // also registers its subtree in jobClassMap.
                            if (data == null) {
                                data = new AsgnMapData(owner);
                                entries.put(owner, data);
                                if (owner instanceof JobClassification) {
                                    jobClassMap.addJobClass((JobClassification)owner);
                                }
                            }
                            // The task's provider is recorded for each job-class assignment;
                            // providers serves as a set with null values.
                            if (owner instanceof JobClassification) {
                                JobClassMapData jcmData = jobClassMap.getData((JobClassification)owner);
                                Verify.check(jcmData != null);
                                PerfOrgProvider provider = getPerfOrgProvider(asgn.getTask());
                                jcmData.providers.put(provider, null);
                            }
                            // Only the set is updated here; the counted lists are filled by
                            // addTask when the task is committed.
                            data.addAssignment(asgn);
                        }
                    }
                }

                taskIterator.next();
            }

            // Runs once the whole class set is known, so parent cutting and provider propagation
            // see every class.
            jobClassMap.linkHierarchy();

            // With all projects, the mapped resources' assignments from every project are loaded,
            // so work outside the leveled tasks counts as committed usage.
            if (preference.allProjects) {
                // Pull in all resources in map to get their assignments.
                ExtUndoManager.incrementGuard();
                // The guard is decremented in finally, so its count stays balanced even if loading
                // throws.
                try {
                    ProjectHash.refresh(sandbox);
                    ProjectHash.loadAssignmentsOrFail(sandbox, resourceIterator());
                } finally {
                    ExtUndoManager.decrementGuard();
                }

                // Now go through mapping adding any of the resource's assigns
                // not already in the list.
                for (Map.Entry<Object, AsgnMapData> entry : entries.entrySet()) {
                    AsgnMapData data = entry.getValue();
                    // Job-class entries have no resource and are skipped.
                    if (data.resource != null) {
                        ExtIterator iter = data.resource.getAssignmentIterator();
                        iter.reset();
                        while (iter.hasNext()) {
                            Assignment asgn = (Assignment) iter.next();

                            // Skips assignments whose task is locked or excluded from leveling,
                            // and those recorded in the first pass, which arrive later through
                            // addTask.
                            boolean fromActiveTask = (asgn.getTask().isLocked() || asgn.getTask().isExcludedFromLeveling());

                            if (!fromActiveTask && !data.contains2(asgn)) {
                                data.addToLists(asgn);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Drops every cached slot list. levelTasks and the gap scans call this after a task moves,
         * because the cached times describe the old positions.
         */
        public void clearSlots() {
            for (Iterator<Map.Entry<Object, AsgnMapData>> iter = entries.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry<Object, AsgnMapData> entry = iter.next();
                AsgnMapData data = entry.getValue();
                data.slots = null;
            }
        }

        /**
         * Commits a task: each assignment with a mapped owner is appended to that owner's lists,
         * so later capacity checks count it. Assignments with unmapped owners are ignored.
         */
        public void addTask(Task task) {
            ExtIterator iter = task.assignmentIterator();
            iter.reset();
            while (iter.hasNext()) {
                Assignment asgn = (Assignment) iter.next();
                AsgnMapData data = entries.get(asgn.getOwner());
                if (data != null) {
                    data.addToLists(asgn);
                }
            }
        }

        /**
         * Returns null both for a null owner and for an owner with no entry.
         */
        public AsgnMapData getData(Object owner) {
            if (owner != null) {
                return entries.get(owner);
            } else {
                return null;
            }
        }

        /**
         * Returns the committed assignment list, or null for an unmapped owner; sumAssignments
         * treats null as zero.
         */
        public LinkedNodeList<Assignment> getAssignments(Object owner) {
            AsgnMapData data = getData(owner);
            if (data != null) {
                return data.assignmentList;
            } else {
                return null;
            }
        }

        /**
         * True when the task is not excluded and at least one of its assignments has a mapped
         * owner. This decides both candidate order and whether a task is leveled at all.
         */
        public boolean hasAssignments(Task task) {
            if (task.isExcludedFromLeveling()) {
                return false;
            }

            ExtIterator iter = task.assignmentIterator();
            iter.reset();
            while (iter.hasNext()) {
                Assignment asgn = (Assignment) iter.next();
                if (getData(asgn.getOwner()) != null) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Iterates over the resources among the map's owners, skipping job-class entries, in
         * HashMap order.
         */
        public ExtIterator<Resource> resourceIterator() {
            // Prefetching iterator: advance moves to the next entry that has a resource, and
            // hasNext only checks whether one was found. reset must be called before use, because
            // entryIterator starts out null.
            class ResourceEntryIterator extends ExtIteratorAdapter {
                public Iterator<Map.Entry<Object, AsgnMapData>> entryIterator = null;
                public Resource currentResource = null;

                public ResourceEntryIterator() {
                }

                /**
                 * Leaves currentResource null once the entries are exhausted, which ends the
                 * iteration.
                 */
                private void advance() {
                    while (entryIterator.hasNext()) {
                        currentResource = entryIterator.next().getValue().resource;
                        if (currentResource != null) {
                            return;
                        }
                    }
                    currentResource = null;
                }

                @Override
                public void reset() {
                    // Each reset restarts from the first map entry.
                    entryIterator = entries.entrySet().iterator();
                    advance();
                }

                @Override
                public boolean hasNext() {
                    return currentResource != null;
                }

                @Override
                public Object current() {
                    return currentResource;
                }

                @Override
                public Object next() {
                    // Returns the prefetched resource and prefetches the next one.
                    Resource result = currentResource;
                    advance();
                    return result;
                }
            }

            return new ResourceEntryIterator();
        }
    }

    /**
     * Per-owner state: the committed assignments with a parallel calendar list, a cached list of
     * candidate times, and the results of the last computeAmount. Later steps, fillSlots and the
     * callers' flag tests, read those results back.
     */
    class AsgnMapData {
        public Resource resource = null;
        public JobClassification jobClass = null;
        /**
         * Assignments of the tasks to be leveled, recorded by build so the all-projects pass does
         * not add them early; contains2 tests it.
         */
        private HashSet<Assignment> assignmentSet;
        /**
         * Committed assignments counted as usage; they are appended only through addToLists.
         */
        public LinkedNodeList<Assignment> assignmentList;
        /**
         * One entry per assignmentList entry, at the same position. The entry is null when
         * useCalendars is off or the assignment has no work schedule.
         */
        public LinkedNodeList<CalendarData> calendars;
        /**
         * Sorted candidate times, built lazily by getSlots; null means the list must be rebuilt.
         */
        public ScalarArrayList slots;
        /**
         * rangeStart and rangeEnd hold the period last passed to computeAmount; fillSlots trims
         * caches at the edge that faces the scan direction.
         */
        public long rangeStart;
        public long rangeEnd;
        public double amount;
        /**
         * overCapacity means the period fails for this assignment. fullyBlocked means it fails
         * with no committed usage to wait for, so only a rise in capacity can help.
         */
        public boolean overCapacity;
        public boolean fullyBlocked;

        /**
         * totalUsage, capacity, exceeds and noPriorUsage describe the resource's own check;
         * exceeds tells fillSlots to use the resource's slots rather than those of job classes.
         */
        public double totalUsage;
        public double capacity;
        public boolean exceeds;
        public boolean noPriorUsage;
        /**
         * Set by computeAmount and setCurrent; getSlots compares calendar schedules against its
         * work schedule.
         */
        public Assignment currentAssignment;
        /**
         * The job class whose tree is checked after the resource check, or null when no class
         * check applies.
         */
        public JobClassification overJobClass;

        /**
         * The owner must be a Resource or a JobClassification; anything else fails the Verify
         * check.
         */
        public AsgnMapData(Object owner) {
            if (owner instanceof Resource) {
                resource = (Resource) owner;
            } else if (owner instanceof JobClassification) {
                jobClass = (JobClassification)owner;
            }
            Verify.check(resource != null || jobClass != null);

            slots = null;
            rangeStart = -1;
            rangeEnd = -1;
            amount = 0.0;
            overCapacity = false;
            fullyBlocked = false;

            assignmentList = new LinkedNodeList<>();
            calendars = new LinkedNodeList<>();
            assignmentSet = new HashSet<>();
        }

        public void setCurrent(Assignment asgn) {
            currentAssignment = asgn;
        }

        /**
         * Records the assignment in the set only; the counted lists are untouched.
         */
        public void addAssignment(Assignment asgn) {
            assignmentSet.add(asgn);
        }

        /**
         * Membership test against the assignments recorded in build's first pass.
         */
        public boolean contains2(Assignment asgn) {
            return assignmentSet.contains(asgn);
        }

        /**
         * Appends to assignmentList and calendars together to keep them aligned, adding a null
         * calendar entry when calendars are off.
         */
        public void addToLists(Assignment asgn) {
            assignmentList.append(asgn);

            CalendarData calendarData = null;
            if (preference.useCalendars) {
                calendarData = CalendarData.forSchedule(asgn.getWorkSchedule(), ResourceLevel.this);
            }
            calendars.append(calendarData);
        }

        /**
         * Job-class owners are always levelable; resource owners depend on Resource.isLevelable.
         */
        public boolean isLevelable() {
            return ((jobClass != null) || (resource != null && resource.isLevelable()));
        }

        /**
         * Tests one period for one assignment and returns its amount, leaving overCapacity and
         * fullyBlocked for the caller. A capacity-limited resource is checked first. If it fits,
         * or if the owner is a job class with capacity-limited resources, the class tree is
         * checked next.
         */
        public double computeAmount(Assignment asgn, long start, long end, AsgnUsage asgnUsage) {
            overCapacity = false;
            fullyBlocked = false;
            rangeStart = start;
            rangeEnd = end;
            // Callers build periods whose start is at or before their end.
            Verify.check(rangeStart <= rangeEnd);
            currentAssignment = asgn;

            // An out-of-scope task yields 0 here, which callers do not treat as a conflict.
            amount = assignmentAmount(asgn, rangeStart, rangeEnd);

            // The result fields are reset on every call, so values from an earlier period are
            // never read.
            totalUsage = 0.0;
            capacity = 0.0;
            exceeds = false;
            noPriorUsage = false;
            overJobClass = null;
            if (resource != null && resource.isCapacityLimited()) {
                // Committed load of this resource in the period, plus what earlier assignments of
                // the same task already claimed in asgnUsage. Example: capacity 8, committed 5,
                // claimed 0 and amount 4 give 9 > 8, so exceeds is set; committed 5 is above zero,
                // so the period is not fully blocked.
                LinkedNodeList assignments = asgnMap.getAssignments(resource);
                double resAssignedAmount = sumAssignments(assignments, rangeStart, rangeEnd);
                totalUsage = resAssignedAmount + asgnUsage.get(resource);
                capacity = getResourceAmount(resource, rangeStart, rangeEnd);
                if (totalUsage + amount > capacity) {
                    exceeds = true;
                    overCapacity = true;
                    // With nothing committed, the overload comes from this task alone (for
                    // instance amount 10 against capacity 8), so waiting for other work to end
                    // cannot help.
                    if (resAssignedAmount <= 0.0) {
                        noPriorUsage = true;
                        fullyBlocked = true;
                    }
                } else {
                    // A resource that fits still uses up its job class's capacity, so the class is
                    // tested when it is in the map.
                    JobClassification resJobClass = resource.getJobClassification();
                    if (jobClassMap.getData(resJobClass) != null) {
                        overJobClass = resJobClass;
                    }
                }
            } else if (jobClass != null) {
                JobClassMapData jcmData = jobClassMap.getData(jobClass);
                Verify.check(jcmData != null);
                // A job-class owner is tested only if its class has capacity-limited resources;
                // otherwise there is no limit to exceed.
                if (jcmData != null && jcmData.hasEffortResources) {
                    overJobClass = jobClass;
                }
            }
            // Rebuilds the class totals for this period, then tests the checked class and each
            // mapped ancestor. Example: class capacity 16, assigned 10, claimed 0 and amount 8
            // give 18 > 16, so that level is marked overLimit and the period fails.
            if (!overCapacity && overJobClass != null) {
                jobClassMap.reset();
                jobClassMap.accumulate(this, rangeStart, rangeEnd, asgnUsage);

                for (JobClassMapData jcmData = jobClassMap.getData(overJobClass); jcmData != null; jcmData = jobClassMap.getData(jcmData.parentClass)) {
                    if (jcmData.assignedAmount + jcmData.usageAmount + amount > jcmData.capacityAmount) {
                        overCapacity = true;
                        jcmData.overLimit = true;
                        // As for resources, a level with no assigned amount is fully blocked.
                        if (jcmData.assignedAmount <= 0.0) {
                            fullyBlocked = true;
                        }
                    }
                }
            }

            // Callers treat a period as a conflict only when this amount is positive and
            // overCapacity is set.
            return amount;
        }

        /**
         * Uses an empty usage tally, so other assignments of the same task are not counted;
         * levelAssignments tests one assignment at a time.
         */
        public double computeAmountSimple(Assignment asgn, long start, long end) {
            return computeAmount(asgn, start, end, new AsgnUsage());
        }

        /**
         * Returns sorted times, beyond limit, where this owner's committed load stops or resource
         * capacity rises, as seen in the scan direction. The list is built once per cache life.
         * Later calls trim the cache at limit, which removes those entries until clearSlots drops
         * the cache.
         */
        public ScalarArrayList getSlots(long limit) {
            // In reverse, a negative limit means no bound, because addSlotBounded keeps times
            // below the limit there.
            if (limit < 0 && !leveler.isForward()) {
                limit = Long.MAX_VALUE;
            }
            if (slots == null) {
                slots = new ScalarArrayList();

                ExtListIterator assignIter = assignmentList.extListIterator();
                ExtListIterator calendarIter = calendars.extListIterator();
                // Each distinct calendar is merged at most once per build.
                HashSet<CalendarData> usedCalendar = new HashSet<>();

                assignIter.reset();
                calendarIter.reset();
                // Both lists are walked in step, relying on addToLists to keep them aligned.
                while (assignIter.hasNext() && calendarIter.hasNext()) {
                    Assignment asgn = (Assignment) assignIter.next();
                    CalendarData calendarData = (CalendarData) calendarIter.next();

                    // Combine assignment and calendar slots
                    leveler.getTimeInfo().addAssignmentSlots(asgn, null, slots, limit);

                    // currentAssignment must be set before a calendar entry can be compared;
                    // calendars equal to the current assignment's schedule are left out.
                    if (calendarData != null && !usedCalendar.contains(calendarData)
                            && calendarData.schedule != currentAssignment.getWorkSchedule()) {
                        // Add in slots of calendars differing from the current assignment's.
                        leveler.getTimeInfo().addCalendarSlots(calendarData, slots, limit);
                        usedCalendar.add(calendarData);
                    }
                }

                // Include resource as well
                boolean changed = false;
                // Only the resource's capacity changes report changed, which drives the limit
                // update below.
                if (resource != null) {
                    changed = leveler.getTimeInfo().addResourceSlots(resource, slots, null, limit);
                }

                // When capacity times were added, the scan limit is widened to the furthest slot
                // in the scan direction, so the cursor can reach it.
                if (changed && ! slots.isEmpty()) {
                    long bound = leveler.isForward() ? slots.last() : slots.first();
                    leveler.getTimeInfo().updateLimit(bound);
                }
            } else {
                // Forward, times at or before limit are dropped from the front; in reverse, times
                // at or after limit are dropped from the back.
                if (leveler.isForward()) {
                    while (!slots.isEmpty()) {
                        if (slots.first() > limit) {
                            break;
                        }
                        slots.removeFirst();
                    }
                } else {
                    while (!slots.isEmpty()) {
                        if (slots.last() < limit) {
                            break;
                        }
                        slots.removeLast();
                    }
                }
            }

            return slots;
        }

        /**
         * Fills scalars with candidate times from whatever the last computeAmount found over
         * capacity. That is the resource itself when exceeds is set; otherwise it is every class
         * marked overLimit, together with that class's resources.
         */
        public void fillSlots(long timeBound, ScalarArrayList scalars) {
            // The caller's list is emptied first, so it holds only this call's times.
            scalars.clear();
            // The period edge that faces the scan: caches are trimmed at the period start forward
            // and at the period end in reverse.
            long assignBound = leveler.isForward() ? rangeStart : rangeEnd;
            if (exceeds) {
                // exceeds is set only for resource owners, so this lookup returns this owner's own
                // entry.
                AsgnMapData data = asgnMap.getData(resource);
                appendSlots(scalars, data.getSlots(assignBound), timeBound);
            } else {
                // Uses the shared jobClassMap cursor. getSlots does not touch it, so the nested
                // calls keep the walk intact.
                for (JobClassMapData jcmData = jobClassMap.firstData(); jcmData != null; jcmData = jobClassMap.nextData()) {
                    if (jcmData.overLimit) {
                        AsgnMapData data = asgnMap.getData(jcmData.jobClass);
                        if (data != null) {
                            appendSlots(scalars, data.getSlots(assignBound), timeBound);
                        }

                        // A class or resource with no map entry, because nothing assigned to it is
                        // mapped, is skipped.
                        ExtListIterator iterCapacityResources = jcmData.resources.extListIterator();
                        iterCapacityResources.reset();
                        while (iterCapacityResources.hasNext()) {
                            Resource res = (Resource) iterCapacityResources.next();
                            AsgnMapData resData = asgnMap.getData(res);
                            if (resData != null) {
                                appendSlots(scalars, resData.getSlots(assignBound), timeBound);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Merges in ascending order forward and descending order in reverse, passing the
         * direction's sentinel and timeBound to the merge.
         */
        private void appendSlots(ScalarArrayList slots, ScalarArrayList addSlots, long timeBound) {
            if (leveler.isForward()) {
                slots.mergeAscending(addSlots, -1L, timeBound);
            } else {
                slots.mergeDescending(addSlots, Long.MAX_VALUE, timeBound);
            }
        }

    }
    public AsgnMap asgnMap;

    /**
     * Caches the working-time boundaries of one work schedule and extends them lazily. Only the
     * end times of working stretches are kept, and stretches separated by less than one period are
     * merged.
     */
    static class CalendarData {
        public WorkSchedule schedule;
        /**
         * Kept between calls, so a later, longer range continues from where the last one stopped.
         */
        private WorkSchedule.TrackingCriteriaTimeIterator iterator = null;
        /**
         * lastStart and lastEnd bound what slots already covers; -1 means nothing has been
         * computed yet.
         */
        private long lastStart = -1;
        private long lastEnd = -1;
        private ScalarArrayList slots = null;
        /**
         * The run that created the entry, read for its time scale.
         */
        private ResourceLevel level;

        /**
         * Returns null for a null schedule, which addToLists then stores as a null calendar entry.
         */
        public static CalendarData forSchedule(WorkSchedule schedule, ResourceLevel resourceLevel) {
            CalendarData data = null;

            if (schedule != null) {
                // The cache belongs to the shared StaticContainer and not to this run. prepare
                // clears it before the asgnMap build, so data from a previous run is not reused.
                data = (CalendarData) StaticContainer.getInstance().calendarDataCache.get(schedule);
                // There is one CalendarData per schedule while the cache lives; later callers get
                // the first instance, including its level.
                if (data == null) {
                    data = new CalendarData(schedule, resourceLevel);
                    StaticContainer.getInstance().calendarDataCache.put(schedule, data);
                }
            }

            return data;
        }

        /**
         * prepare calls this before AsgnMap.build.
         */
        public static void clearCache() {
            StaticContainer.getInstance().calendarDataCache.clear();
        }

        public CalendarData(WorkSchedule schedule, ResourceLevel resourceLevel) {
            this.schedule = schedule;
            this.level = resourceLevel;
        }

        // Length of one period of the time scale, in working hours.
        private long periodLength(TimeScale scale) {
            // Using the ordinals listed at advancePeriod, 3 gives one hour, 4 one day, 5 five days
            // and 6 twenty days, each day counted as 24 hours; any other ordinal defaults to one
            // day. Example: with an hour tick of H, the weekly scale yields 120H.
            long p = TimeScale.HOUR.getTickLength();
            switch (scale.getOrdinal()) {
                case 3:
                    return p;
                case 4:
                    return p * 24L;
                case 5:
                    return p * 24L * 5L;
                case 6:
                    return p * 24L * 20L;
                default:
                    return p * 24L;
            }
        }

        /**
         * Returns the cached list itself. Callers merge from it, and changing it would change the
         * cache.
         */
        public ScalarArrayList getSlots(long start, long end) {
            advanceTo(start, end);

            return slots;
        }

        /**
         * Restarts from scratch when nothing has been computed or when start moves before
         * lastStart; a later start keeps the entries already computed.
         */
        private void advanceTo(long start, long end) {
            // A new iterator and a new list replace the old ones, so entries from the earlier
            // range are discarded.
            if (iterator == null || start < lastStart) {
                iterator = new WorkSchedule.TrackingCriteriaTimeIterator(schedule, new WorkSchedule.WorkCriteria(), start);
                iterator.reset();
                slots = new ScalarArrayList();

                lastStart = start;
                lastEnd = -1;
            }

            // Extends only when end passes lastEnd, taking working slots until the last stored end
            // reaches end or the schedule runs out.
            if (end > lastEnd) {
                // -1 marks an empty list, so the first working stretch is appended without
                // merging.
                long prevEnd = (slots.size() <= 0) ? -1 : slots.last();
                // Read from the creating run's preference at each extension.
                long pl = periodLength(level.preference.timeScale);
                long end2;
                for (; iterator.hasNext() && end > prevEnd; prevEnd = end2) {
                    Slot slot = (Slot) iterator.next();
                    long start2 = slot.getStart();
                    end2 = slot.getEnd();

                    // A working stretch that starts less than one period after the last stored end
                    // replaces that end. Example on the day scale: days worked 08:00–17:00 are 15
                    // hours apart, under 24, so they merge into one entry. A 63-hour weekend gap
                    // keeps the Friday end as its own entry.
                    if (prevEnd >= 0 && start2 - prevEnd < pl) {
                        // Combine adjacent periods in this case
                        slots.removeLast();
                        slots.append(end2);
                    } else {
                        slots.append(end2);
                    }
                }

                // Recorded even if the schedule ran out before end, so a repeat call with the same
                // end does no work.
                lastEnd = end;
            }
        }
    }
    /**
     * Tree node for one job class, plus its per-period totals. capacityAmount, assignedAmount and
     * usageAmount are rebuilt by reset and accumulate for each tested period, and they include all
     * descendants' amounts.
     */
    class JobClassMapData {
        public JobClassification jobClass;
        /**
         * Parent taken from the classification; linkHierarchy sets it to null when the parent is
         * not mapped.
         */
        public JobClassification parentClass;
        /**
         * Cached lazily by getRootClass.
         */
        public JobClassification rootClass;
        public LinkedNodeList<Resource> resources;
        public LinkedNodeList<JobClassification> childClasses;

        /**
         * Providers of tasks with assignments to this class or its descendants, used as a set with
         * null values.
         */
        public HashMap<PerfOrgProvider, Object> providers;
        /**
         * Per-provider pool state, created on demand by getProvData.
         */
        public HashMap<PerfOrgProvider, ProvJobClassMapData> provData;

        /**
         * Set when any resource of the class is capacity limited; without it, computeAmount skips
         * the class check for job-class owners.
         */
        public boolean hasEffortResources = false;
        public boolean accumulated = false;
        /**
         * Set by computeAmount on each level that is over its limit; fillSlots collects times only
         * from these classes.
         */
        public boolean overLimit = false;
        public double assignedAmount = 0.0;
        public double usageAmount = 0.0;
        public double capacityAmount = 0.0;

        public JobClassMapData(JobClassification jobClass) {
            this.jobClass = jobClass;
            parentClass = (JobClassification) jobClass.getParent();
            rootClass = null;
            resources = new LinkedNodeList<>();
            childClasses = new LinkedNodeList<>();
            providers = new HashMap<>();
            provData = new HashMap<>();
        }

        /**
         * One instance per provider for the life of the map; reset clears its pool but keeps the
         * instance.
         */
        public ProvJobClassMapData getProvData(PerfOrgProvider provider) {
            ProvJobClassMapData provJobClassData = provData.get(provider);
            if (provJobClassData == null) {
                provJobClassData = new ProvJobClassMapData(provider, jobClass);
                provData.put(provider, provJobClassData);
            }

            return provJobClassData;
        }

        /**
         * Walks mapped parents to the top and caches the result. It should only be called after
         * linkHierarchy has fixed the parent links, as accumulate does.
         */
        public JobClassification getRootClass() {
            if (rootClass == null) {
                rootClass = jobClass;
                JobClassMapData data = this;
                while (data != null && data.parentClass != null) {
                    data = jobClassMap.getData(data.parentClass);
                    if (data == null) {
                        break;
                    }
                    rootClass = data.jobClass;
                }
            }

            return rootClass;
        }

        /**
         * Clears this class's totals and all its provider pools before a new period is
         * accumulated.
         */
        public void reset() {
            accumulated = false;
            overLimit = false;
            assignedAmount = 0.0;
            usageAmount = 0.0;
            capacityAmount = 0.0;

            for (Map.Entry<PerfOrgProvider, ProvJobClassMapData> entry : provData.entrySet() ) {
                ProvJobClassMapData data = entry.getValue();
                data.reset();
            }
        }

        /**
         * Adds this class's totals for the period, then adds the same values to every mapped
         * ancestor. Example: resources R1 and R2, both in the provider's organizations with
         * capacity 8 each; R1 has 6 committed and class assignments contribute a share of 4. The
         * result is assigned 10 and capacity 16.
         */
        public void accumulate(AsgnMapData asgnMapData, long rangeStart, long rangeEnd, AsgnUsage asgnUsage) {
            PerfOrgProvider provider = getPerfOrgProvider(asgnMapData.currentAssignment.getTask());
            Resource resource = asgnMapData.resource;

            double asgnAmt = 0.0;
            // Starts from the amounts that earlier assignments of the same task have claimed on
            // this class.
            double usageAmt = asgnUsage.get(jobClass);

            // Class-owned assignments count through computeShare, so each provider's pool absorbs
            // part of them first.
            LinkedNodeList assignments = asgnMap.getAssignments(jobClass);
            if (assignments != null) {
                ExtListIterator iterAssignments = assignments.extListIterator();
                iterAssignments.reset();
                while (iterAssignments.hasNext()) {
                    Assignment asgn = (Assignment) iterAssignments.next();
                    PerfOrgProvider provider2 = getPerfOrgProvider(asgn.getTask());

                    // Limit consideration of job-class-assigned to resource provider/resource to provider of resource.
                    if (resource != null && !provOrgMap.getResources(provider2).contains(resource)) {
                        continue;
                    }
                    // getProvData creates data for a provider not yet seen; computeShare requires
                    // that provider's transfer to have run in this pass.
                    asgnAmt += getProvData(provider2).computeShare(asgn, rangeStart, rangeEnd);
                }
            }

            double capacityAmt = 0.0;

            // Only class resources that belong to the current provider's organizations add
            // capacity, committed named-resource load and claimed usage.
            ExtListIterator iterResources = resources.intersectWith(provOrgMap.getResources(provider)).extListIterator();
            iterResources.reset();
            while (iterResources.hasNext()) {
                Resource res = (Resource) iterResources.next();
                capacityAmt += getResourceAmount(res, rangeStart, rangeEnd);

                LinkedNodeList resAssignments = asgnMap.getAssignments(res);
                asgnAmt += sumAssignments(resAssignments, rangeStart, rangeEnd);
                usageAmt += asgnUsage.get(res);
            }

            // With no capacity for this provider, the assigned load is dropped, so the level
            // compares only claimed usage plus the new amount against zero.
            if (capacityAmt <= 0.0) {
                asgnAmt = 0.0;
            }

            assignedAmount += asgnAmt;
            usageAmount += usageAmt;
            capacityAmount += capacityAmt;
            accumulated = true;

            JobClassMapData parentData;
            // Adds the same amounts to each mapped ancestor, so a parent's totals cover its
            // descendants.
            for (JobClassification parentJobClass = parentClass; parentJobClass != null; parentJobClass = parentData.parentClass) {
                parentData = jobClassMap.getData(parentJobClass);
                if (parentData == null) {
                    break;
                }

                parentData.assignedAmount += asgnAmt;
                parentData.usageAmount += usageAmt;
                parentData.capacityAmount += capacityAmt;
            }
        }
    }
    /**
     * Pool state for one job class and one provider: the capacity of the class's resources that
     * this provider has but the target provider does not. Class-owned assignments from this
     * provider use up the pool first, and only their overflow counts against the target.
     */
    class ProvJobClassMapData {
        public PerfOrgProvider provider;
        public JobClassification jobClass;
        /**
         * Ancestor pool data; transfer adds its pool to each entry along this chain.
         */
        public ProvJobClassMapData parent = null;

        /**
         * Provider the pool was measured against; a non-null value means transfer has already run
         * since the last reset.
         */
        public PerfOrgProvider targetProvider;
        public LinkedNodeList<Resource> resources;
        public double pool = 0.0;

        public ProvJobClassMapData(PerfOrgProvider provider, JobClassification jobClass) {
            this.provider = provider;
            this.jobClass = jobClass;
            targetProvider = null;
            resources = new LinkedNodeList<>();
        }

        /**
         * resources is left as it was; transfer recomputes it whenever the providers differ.
         */
        public void reset() {
            pool = 0.0;
            targetProvider = null;
        }

        /**
         * Measures the pool once per pass, adds it to the parent chain, and repeats for the child
         * classes with the same provider. Example: provider P has R1 and R2, the target has only
         * R2, and the class resources are R1 and R2; the pool is R1's capacity in the period.
         */
        public void transfer(PerfOrgProvider targetProvider, long rangeStart, long rangeEnd) {
            if (this.targetProvider != null) {
                return; // already transferred
            }

            JobClassMapData jcmData = jobClassMap.getData(jobClass);

            // For the same provider nothing is set aside, so its class assignments count in full.
            if (targetProvider == provider) {
                pool = 0.0;
            } else {
                // Resources of this provider minus those of the target, limited to the class's own
                // resources.
                resources = provOrgMap.getResources(provider).differenceWith(provOrgMap.getResources(targetProvider));
                resources = resources.intersectWith(jcmData.resources);

                ExtListIterator iterRes = resources.extListIterator();
                iterRes.reset();
                while (iterRes.hasNext()) {
                    Resource res = (Resource) iterRes.next();

                    pool += getResourceAmount(res, rangeStart, rangeEnd);
                }
            }
            // Set after the pool is measured and before the children recurse, so a repeated visit
            // returns early.
            this.targetProvider = targetProvider;

            // Adds this pool to every ancestor along the parent chain.
            for (ProvJobClassMapData data = parent; data != null; data = data.parent) {
                data.pool += pool;
            }

            // Each child class of the same provider transfers toward the same target.
            ExtListIterator iterJCMData = jcmData.childClasses.extListIterator();
            iterJCMData.reset();
            while (iterJCMData.hasNext()) {
                JobClassification childClass = (JobClassification) iterJCMData.next();
                jobClassMap.getData(childClass).getProvData(provider).transfer(targetProvider, rangeStart, rangeEnd);
            }
        }

        /**
         * Returns how much of one assignment counts against capacity. Example: with a pool of 6, a
         * class assignment of 4 counts 0 and leaves 2; a following one of 5 counts 3 and empties
         * the pool. Named-resource assignments count in full.
         */
        public double computeShare(Assignment asgn, long rangeStart, long rangeEnd) {
            Verify.check(targetProvider != null);

            double share = 0.0;
            double amt = assignmentAmount(asgn, rangeStart, rangeEnd);
            Object owner = asgn.getOwner();
            if (owner instanceof JobClassification) {
                // Count explicit job class assignments first as
                // portion overflowing the pool.

                if (amt > pool) {
                    share = amt - pool;
                    pool = 0.0;
                } else {
                    pool -= amt;
                }
            } else if (owner instanceof Resource) {
                // Count direct named resource assignments in full.

                share = amt;
            }

            return share;
        }
    }
    /**
     * Per-period tally, by owner, of the amounts already claimed by earlier assignments of the
     * task under test; the gap scans create a new one for each period.
     */
    class AsgnUsage {
        public ScalarHashMap<Object> usage = new ScalarHashMap<>();

        public AsgnUsage() {
        }

        /**
         * Adds to the owner's running total.
         */
        public void add(Object obj, double newUsage) {
            double total = get(obj) + newUsage;
            usage.putDouble(obj, total);
        }

        /**
         * Returns the total stored by add for the owner.
         */
        public double get(Object obj) {
            return usage.getDouble(obj);
        }
    }

    // Base class for TimeInfoForw and TimeInfoRev.

    abstract class TimeInfoBase {
        /**
         * minTime and maxTime limit where periods may start and end; resetLimits sets them.
         */
        public long minTime;
        public long maxTime;
        /**
         * task, taskStart and taskEnd are captured by setTask and are not updated when the task
         * moves; isMoved compares the cursor with them.
         */
        public Task task;
        public long taskStart;
        public long taskEnd;
        /**
         * earliestStart and latestFinish span the locked tasks; computeRange recomputes them and
         * begin widens them to cover the current task.
         */
        public long earliestStart;
        public long latestFinish;

        public TimeInfoBase() {
        }

        /**
         * Adds the times where the assignment's rate rises or falls to the two lists; which list
         * receives which depends on the direction's parameter order.
         */
        public abstract void addAssignmentSlots(Assignment assignment, ScalarArrayList decreaseSlots, ScalarArrayList increaseSlots, long timeBound);

        /**
         * Widens the scan limit to include slotTime.
         */
        public abstract void updateLimit(long slotTime);

        /**
         * Adds capacity-change dates to the two lists and reports whether any time was newly
         * added.
         */
        public abstract boolean addResourceSlots(Resource resource, ScalarArrayList allowSlots, ScalarArrayList blockSlots, long timeBound);

        public abstract void addCalendarSlots(CalendarData calendarData, ScalarArrayList slots, long timeBound);

        /**
         * Called once in prepare, before the scans. Without a range the limits are -1 and
         * Long.MAX_VALUE, which the period clamps never reach.
         */
        public void resetLimits() {
            minTime = -1;
            maxTime = Long.MAX_VALUE;
            if (preference.useRange) {
                minTime = preference.rangeStart;
                maxTime = preference.rangeEnd;
            }
        }

        /**
         * Snapshots start and finish; later moves leave these values unchanged.
         */
        public void setTask(Task task) {
            this.task = task;
            taskStart = task.getStart();
            taskEnd = task.getFinish();
        }

        /**
         * Only the reference is cleared; the start and finish snapshots remain.
         */
        public void clearTask() {
            task = null;
        }

        /**
         * One hour on the hour scale, and one day on every other scale, weeks and months included.
         */
        public long getStepSize() {
            long step = TimeScale.HOUR.getTickLength(); // one hour

            if (preference.timeScale != TimeScale.HOUR) {
                step *= 24; // Use days
            }

            return step;
        }

        // Time scale units: 3 hours, 4 days, 5 weeks, 6 months.
        public long advancePeriod(long time) {
            // Using the ordinals listed above, hour, day and week steps keep the time of day,
            // while a month step first goes to the start of the month. Example: 15 January becomes
            // 1 February.
            PlainDate pd = new PlainDate(sandbox.getCalendarSettings(), time);
            switch (preference.timeScale.getOrdinal()) {
                case 3:
                    pd.addHours(1);
                    break;
                case 4:
                    pd.addDays(1);
                    break;
                case 5:
                    pd.addDays(7);
                    break;
                case 6:
                    pd.toStartOfMonth();
                    pd.addMonths(1);
                    break;
                default:
                    pd.addDays(1);
                    break;
            }

            return pd.getMillis();
        }

        /**
         * Mirror of advancePeriod; the month case returns the start of the previous month, so 15
         * January becomes 1 December.
         */
        public long retreatPeriod(long time) {
            PlainDate pd = new PlainDate(sandbox.getCalendarSettings(), time);
            switch (preference.timeScale.getOrdinal()) {
                case 3:
                    pd.subtractHours(1);
                    break;
                case 4:
                    pd.subtractDays(1);
                    break;
                case 5:
                    pd.subtractDays(7);
                    break;
                case 6:
                    pd.toStartOfMonth();
                    pd.subtractMonths(1);
                    break;
                default:
                    pd.subtractDays(1);
                    break;
            }

            return pd.getMillis();
        }

        /**
         * Rounds start down to the start of its period. It then moves up to the next period start
         * when this is the lower edge in the scan direction (range start forward, range end in
         * reverse) and start was not already on a boundary. Example, day scale, forward, with
         * isRangeStart: 10:00 becomes 00:00 of the next day, while 00:00 stays.
         */
        public long alignPeriod(long start, boolean isRangeStart) {
            long result = -1;

            PlainDate pd = new PlainDate(sandbox.getCalendarSettings(), start);
            switch (preference.timeScale.getOrdinal()) {
                case 3:
                    pd.toStartOfHour();
                    break;
                case 4:
                    pd.toStartOfDay();
                    break;
                case 5:
                    pd.toStartOfWeek();
                    break;
                case 6:
                    pd.toStartOfMonth();
                    break;
                default:
                    pd.toStartOfDay();
                    break;
            }

            result = pd.getMillis();

            if (((!reverse && isRangeStart) || (reverse && !isRangeStart)) && result < start) {
                result = advancePeriod(result);
            }

            return result;
        }

        /**
         * Spans the locked tasks from the earliest first start to the latest finish. With no
         * locked tasks the values stay Long.MAX_VALUE and -1 until begin widens them.
         */
        public void computeRange() {
            earliestStart = Long.MAX_VALUE;
            latestFinish = -1;
            ExtListIterator lockedIter = lockedTasks.extListIterator();
            lockedIter.reset();
            while (lockedIter.hasNext()) {
                Task task2 = (Task) lockedIter.next();
                // The current task is added to lockedTasks only after it has been leveled.
                Verify.check(task2 != task);

                if (task2.getFirstStart() < earliestStart) {
                    earliestStart = task2.getFirstStart();
                }
                if (task2.getFinish() > latestFinish) {
                    latestFinish = task2.getFinish();
                }
            }
        }

        /**
         * Collects the task's idle intervals as parallel start and finish lists. The first
         * assignment with rate slots sets them, and each later one intersects them through
         * mergeSlots, so the result holds the times when every assignment is idle. Assignments
         * without rate slots are skipped; if none has any, the lists stay empty.
         */
        public void collectSlots(Task task, ScalarArrayList starts, ScalarArrayList finishes) {
            starts.clear();
            finishes.clear();

            boolean firstAssignment = true;

            ExtIterator iter = task.assignmentIterator();
            iter.reset();
            while (iter.hasNext()) {
                Assignment asgn = (Assignment) iter.next();
                // The first assignment that has rate slots seeds the lists; earlier ones without
                // slots leave them empty.
                if (firstAssignment) {
                    if (collectAssignmentSlots(asgn, starts, finishes)) {
                        firstAssignment = false;
                    }
                    continue;
                }

                // Fresh lists are used for each later assignment, because collectAssignmentSlots
                // clears them when it finds no slots.
                ScalarArrayList starts2 = new ScalarArrayList();
                ScalarArrayList finishes2 = new ScalarArrayList();

                if (collectAssignmentSlots(asgn, starts2, finishes2)) {
                    mergeSlots(starts, finishes, starts2, finishes2);
                }
            }
        }

        /**
         * Adds the gaps before, between and after the rate slots, within the task's start and
         * finish, as intervals. Example: a task from 0 to 10 with rate slots [2,4) and [6,8) gives
         * starts 0, 4, 8 and finishes 2, 6, 10. Without any rate slot, both lists are cleared and
         * false is returned.
         */
        public boolean collectAssignmentSlots(Assignment assignment, ScalarArrayList starts, ScalarArrayList finishes) {
            boolean hasSlots = false;

            if (assignment != null) {
                // Idle time is measured from the task's start, so work that starts later leaves a
                // leading interval.
                long lastEnd = assignment.getTask().getStart();
                ExtIterator rateIter = assignment.rateSlotIterator();
                rateIter.reset();
                while (rateIter.hasNext()) {
                    RateSlot rateSlot = (RateSlot) rateIter.next();
                    hasSlots = true;

                    Slot slot = assignment.toSlot(rateSlot);
                    long thisStart = slot.getStart();
                    long thisEnd = slot.getEnd();

                    // Slots must come in time order; an overlap only raises the expectation, and
                    // the interval logic assumes that order.
                    Verify.expect(lastEnd <= thisStart, "Assignment slots not in order in Resource Leveling");

                    // Touching slots leave no interval between them.
                    if (lastEnd < thisStart) {
                        addSlot(lastEnd, starts);
                        addSlot(thisStart, finishes);
                    }

                    lastEnd = thisEnd;
                }

                // Time after the last rate slot, up to the task finish, is idle too.
                if (lastEnd < assignment.getTask().getFinish()) {
                    addSlot(lastEnd, starts);
                    addSlot(assignment.getTask().getFinish(), finishes);
                }
            }

            if (!hasSlots) {
                starts.clear();
                finishes.clear();
            }

            return hasSlots;
        }

        /**
         * Intersects the intervals in starts1/finishes1, in place, with those in
         * starts2/finishes2; both must be ascending and disjoint. Example: [0,10) with [2,4) and
         * [6,8) becomes [2,4) and [6,8). The first overlap clips it to [2,4) and queues [4,10);
         * that is clipped to [6,8) and queues [8,10); the remainder is dropped when list 2 runs
         * out.
         */
        public void mergeSlots(ScalarArrayList starts1, ScalarArrayList finishes1, ScalarArrayList starts2, ScalarArrayList finishes2) {
            Verify.check(starts1.size() == finishes1.size());
            Verify.check(starts2.size() == finishes2.size());

            // i1/i2 move together through list 1 and j1/j2 through list 2. akept advances list 2,
            // and bkept moves past or deletes the current list-1 interval.
            int i1 = 0, i2 = 0, j1 = 0, j2 = 0;
            while (i1 < starts1.size() && i2 < finishes1.size()) {
                boolean akept = false;
                boolean bkept = false;
                long a1 = starts1.getAt(i1);
                long b1 = finishes1.getAt(i2);
                // -1 marks list 2 as exhausted.
                long a2 = j1 < starts2.size() ? starts2.getAt(j1) : -1;
                long b2 = j2 < finishes2.size() ? finishes2.getAt(j2) : -1;

                Verify.check(a1 >= 0 && b1 >= 0);
                Verify.check(a1 < b1 && (a2 < b2 || (a2 < 0 && b2 < 0)));

                // A list-2 interval wholly before the list-1 interval is passed over. One wholly
                // after it means the list-1 interval has no overlap left, so it is deleted.
                if (a2 >= 0 && b2 >= 0) {
                    if (b2 <= a1) {
                        // No overlap:
                        //   [---) : B-slot
                        //         [---) : A-slot
                        akept = true;
                    } else if (a2 >= b1) {
                        // No overlap:
                        //         [---) : B-slot
                        //   [---) : A-slot
                        starts1.setAt(i1, -1);
                        finishes1.setAt(i2, -1);
                        a1 = -1;
                        b1 = -1;
                        bkept = true;
                    } else {
                        // Overlap:
                        //   [---) : B-slot
                        //     [-------) : A-slot

                        // Update starts1, if necessary
                        if (a2 > a1) {
                            starts1.setAt(i1, a2);
                            a1 = a2;
                        }

                        // Update finishes1 and queue piece after overlap
                        // for another round, if necessary.
                        if (b2 < b1) {
                            // The part of the list-1 interval after list 2's end is inserted as
                            // its own interval and tested in the next round.
                            long prevB1 = b1;
                            finishes1.setAt(i2, b2);
                            b1 = b2;
                            i1++;
                            i2++;
                            starts1.insertAt(i1, b1);
                            finishes1.insertAt(i2, prevB1);
                            akept = true;
                        } else if (b1 < b2) {
                            bkept = true;
                        } else {
                            akept = true;
                            bkept = true;
                        }
                    }
                } else {
                    // Once list 2 is exhausted, each remaining list-1 interval is deleted.
                    starts1.setAt(i1, -1);
                    finishes1.setAt(i2, -1);
                    a1 = -1;
                    b1 = -1;
                    bkept = true;
                }

                // Deleting leaves i1 pointing at the next interval, so the indices advance only
                // past a kept interval.
                if (bkept) {
                    if (a1 < 0 || b1 < 0) {
                        starts1.removeAt(i1);
                        finishes1.removeAt(i2);
                    } else {
                        i1++;
                        i2++;
                    }
                }

                if (akept) {
                    j1++;
                    j2++;
                }
            }
        }

        /**
         * Uses the direction's sentinel bound: forward keeps times from 0 upward, reverse keeps
         * every time below Long.MAX_VALUE.
         */
        public boolean addSlot(long time, ScalarArrayList slots) {
            return addSlotBounded(time, slots, (reverse ? Long.MAX_VALUE : -1));
        }

        /**
         * Inserts time in sorted order only when it lies strictly beyond limit in the scan
         * direction: after it forward, before it in reverse. Returns whether the list changed, and
         * false for a null list.
         */
        public boolean addSlotBounded(long time, ScalarArrayList slots, long limit) {
            boolean changed = false;
            boolean acceptable = (reverse ? time < limit : time > limit);

            if (slots != null && acceptable) {
                changed = slots.addSorted(time);
            }

            return changed;
        }
    }

    /**
     * Forward scan state: the cursor moves from the task's start toward endLimit in steps or jumps
     * through skipBy, and the gap fields hold the period under test.
     */
    class TimeInfoForw extends TimeInfoBase {
        public long cursor;
        /**
         * Upper bound of the scan; it starts from latestFinish and updateLimit widens it.
         */
        public long endLimit;
        public long anchor;
        public long step;
        /**
         * Set by skipBy, so the next advance leaves the jumped-to cursor in place.
         */
        public boolean skipAdvance;

        /**
         * Set when a period was passed without conflict, or when minTime pushed the first period
         * past the cursor. After a split, levelGaps then lets the next successful move record a
         * new fallback.
         */
        public boolean gapFound;
        public long gapStart;
        public long gapEnd;

        /**
         * Last period start to test, derived from the task's finish.
         */
        public long maxStart;

        public TimeInfoForw() {
            super();
        }

        /**
         * Starts at the task's start and lets the scan run to the later of latestFinish and the
         * task's finish, rounded up to a period start.
         */
        public void begin() {
            skipAdvance = false;
            cursor = anchor = this.taskStart;
            // A task that finishes after every locked task still has its whole span scanned.
            if (latestFinish < taskEnd) {
                latestFinish = taskEnd;
            }
            endLimit = alignPeriod(latestFinish, true);
            step = getStepSize();
        }

        public boolean inRange() {
            return (cursor <= endLimit);
        }

        /**
         * Only clears the flag when skipBy has set skipAdvance.
         */
        public void advance() {
            if (skipAdvance) {
                skipAdvance = false;
                return;
            }

            // Example on any scale other than hour: a cursor at Monday 09:00 moves to Tuesday
            // 09:00.
            cursor = anchor + step;
            anchor = cursor;
        }

        public void setCursor(long time) {
            cursor = time;
            anchor = cursor;
        }

        /**
         * Negative intervals are ignored. A jump past endLimit also raises the limit, so the
         * jumped-to time is still in range.
         */
        public void skipBy(long interval) {
            if (interval >= 0) {
                cursor += interval;
                anchor = cursor;
                skipAdvance = true;
                updateLimit(cursor);
            }
        }

        @Override
        public void updateLimit(long slotTime) {
            // Only raises the limit, never lowers it.
            if (slotTime > endLimit) {
                endLimit = slotTime;
            }
        }

        /**
         * True once the cursor has left the start captured by setTask.
         */
        public boolean isMoved() {
            return cursor != taskStart;
        }

        public long getCursor() {
            return cursor;
        }

        /**
         * Sets the first period to the one holding the cursor, clamped up to minTime. The last
         * period start is the task finish rounded up and capped at maxTime. Example, day scale: a
         * cursor at Tuesday 10:00 gives the period Tuesday 00:00 to Wednesday 00:00, and a finish
         * at Thursday 15:00 lets the test run through the period starting Friday 00:00.
         */
        public void computeGap() {
            gapStart = alignPeriod(getCursor(), false);
            gapFound = false;
            // When clamping to minTime moves the first period past the cursor, the first period
            // counts as passed.
            if (gapStart < minTime) {
                gapStart = minTime;
                if (gapStart > getCursor()) {
                    gapFound = true;
                }
            }

            maxStart = alignPeriod(task.getFinish(), true);
            if (maxStart > maxTime) {
                maxStart = maxTime;
            }

            // Ends at the next period boundary, even when gapStart was clamped into the middle of
            // a period.
            gapEnd = advancePeriod(alignPeriod(gapStart, false));
        }

        /**
         * Inclusive, so the period starting at maxStart is tested too.
         */
        public boolean hasGap() {
            return gapStart <= maxStart;
        }

        /**
         * Moves on by one whole period.
         */
        public void nextGap() {
            gapStart = gapEnd;
            gapEnd = advancePeriod(gapEnd);
        }

        public long getGapStart() {
            return gapStart;
        }

        public long getGapEnd() {
            return gapEnd;
        }

        /**
         * Walks the rate slots in order. decreaseSlots gets the starts where the rate rises;
         * increaseSlots gets the starts where it falls, the ends followed by idle time, and the
         * final end. Example: [0,4) at 1, [4,8) at 0.5 and [10,12) at 1 give rises at 0 and 10 and
         * falls at 4, 8 and 12. Only times after timeBound are kept; getSlots passes its list as
         * increaseSlots.
         */
        @Override
        public void addAssignmentSlots(Assignment assignment, ScalarArrayList decreaseSlots, ScalarArrayList increaseSlots, long timeBound) {
            if (assignment != null) {
                double prevAmount = 0.0;
                long prevEnd = -1;

                ExtIterator rateIter = assignment.rateSlotIterator();
                rateIter.reset();
                while (rateIter.hasNext()) {
                    RateSlot rateSlot = (RateSlot) rateIter.next();

                    Slot slot = assignment.toSlot(rateSlot);
                    long slotStart = slot.getStart();
                    long slotEnd = slot.getEnd();
                    double amount = rateSlot.getRate();

                    Verify.check(prevEnd <= slotStart);
                    // An idle stretch after a working slot counts as a drop to zero, so the next
                    // slot is compared against 0.
                    if (prevEnd >= 0 && prevEnd < slotStart && prevAmount > 0.0) {
                        addSlotBounded(prevEnd, increaseSlots, timeBound);
                        prevAmount = 0.0;
                    }

                    if (amount > prevAmount) {
                        addSlotBounded(slotStart, decreaseSlots, timeBound);
                    } else if (amount < prevAmount) {
                        addSlotBounded(slotStart, increaseSlots, timeBound);
                    }

                    prevAmount = amount;
                    prevEnd = slotEnd;
                }

                // Load that is still running at the last slot's end drops there.
                if (prevAmount > 0.0) {
                    addSlotBounded(prevEnd, increaseSlots, timeBound);
                }
            }
        }

        /**
         * Merges the calendar's stretch ends between earliestStart and latestFinish into the given
         * list, passing timeBound and latestFinish to the merge.
         */
        @Override
        public void addCalendarSlots(CalendarData calendarData, ScalarArrayList decreaseSlots, long timeBound) {
            if (decreaseSlots != null) {
                decreaseSlots.mergeAscending(calendarData.getSlots(earliestStart, latestFinish), timeBound, latestFinish);
            }
        }

        /**
         * The first capacity entry only sets the base. Later entries after timeBound go to
         * addSlots when capacity rises and to decreaseSlots when it falls; getSlots passes only
         * addSlots. Returns true when a new time was inserted.
         */
        @Override
        public boolean addResourceSlots(Resource resource, ScalarArrayList addSlots, ScalarArrayList decreaseSlots, long timeBound) {
            boolean changed = false;

            double prevCapacity = 0.0;
            long prevDate = -1;

            ExtListIterator iter = resource.capacityIterator();
            iter.reset();
            while (iter.hasNext()) {
                DatedDoubleSlot slot = (DatedDoubleSlot) iter.next();
                long date = slot.getStart();
                double capacity = slot.getValue();

                if (prevDate < 0) {
                    // The first slot only sets the starting capacity.
                } else if (date > timeBound) {
                    if (addSlots != null && capacity > prevCapacity) {
                        changed |= addSlotBounded(date, addSlots, timeBound);
                    } else if (decreaseSlots != null && capacity < prevCapacity) {
                        changed |= addSlotBounded(date, decreaseSlots, timeBound);
                    }
                }

                prevCapacity = capacity;
                prevDate = date;
            }

            return changed;
        }

        /**
         * Returns time, raised to the task start, or moved to the end of the idle interval
         * containing it if there is one. The intervals come from one assignment or from all of
         * them. Example: with idle intervals [0,2) and [4,6), 5 gives 6 and 3 stays 3.
         */
        public long findFreeTime(long time, Assignment asgn) {
            long result = time;
            if (result < task.getStart()) {
                result = task.getStart();
            }

            ScalarArrayList starts = new ScalarArrayList();
            ScalarArrayList finishes = new ScalarArrayList();

            // With an assignment, only its idle intervals are used; otherwise the intervals common
            // to all the task's assignments are used.
            if (asgn != null) {
                collectAssignmentSlots(asgn, starts, finishes);
            } else {
                collectSlots(task, starts, finishes);
            }

            Verify.check(starts.size() == finishes.size());
            int i = 0, j = 0;
            // The walk stops at the first interval that starts after result, since the intervals
            // are ascending.
            while (i < starts.size() && j < finishes.size()) {
                long a1 = starts.getAt(i++);
                long b1 = finishes.getAt(j++);
                if (a1 <= result && result < b1) {
                    result = b1;
                    break;
                } else if (a1 > result) {
                    break;
                }
            }

            return result;
        }
    }

    /**
     * Reverse scan state, mirroring TimeInfoForw: the cursor moves from the task's finish back
     * toward startLimit, and the gap fields hold the period under test.
     */
    class TimeInfoRev extends TimeInfoBase {
        public long cursor;
        /**
         * Lower bound of the scan; it starts from earliestStart and updateLimit lowers it.
         */
        public long startLimit;
        public long anchor;
        public long step;
        public boolean skipAdvance;
        public long gapEnd;
        public long gapStart;
        public long minStart;

        public TimeInfoRev() {
            super();
        }

        /**
         * Starts at the task's finish and lets the scan run back to the earlier of earliestStart
         * and the task's start, rounded down to a period start.
         */
        public void begin() {
            skipAdvance = false;
            cursor = anchor = this.taskEnd;
            // A task that starts before every locked task still has its whole span scanned.
            if (taskStart < earliestStart) {
                earliestStart = taskStart;
            }
            startLimit = alignPeriod(earliestStart, true);
            step = getStepSize();
        }

        /**
         * The cursor and the limit are expected to stay positive.
         */
        public boolean inRange() {
            Verify.check(cursor > 0);
            Verify.check(startLimit > 0);

            return (cursor >= startLimit);
        }

        public void advance() {
            if (skipAdvance) {
                skipAdvance = false;
                return;
            }

            // Steps back one hour or one day.
            cursor = anchor - step;
            anchor = cursor;
        }

        public void setCursor(long time) {
            cursor = time;
            Verify.check(cursor > 0);
            anchor = cursor;
        }

        /**
         * Jumps back. The next advance is skipped, and startLimit is lowered if the jump passes
         * it.
         */
        public void skipBy(long interval) {
            if (interval >= 0) {
                cursor -= interval;
                Verify.check(cursor > 0);
                anchor = cursor;
                skipAdvance = true;
                updateLimit(cursor);
            }
        }

        @Override
        public void updateLimit(long slotTime) {
            // Only lowers the limit, never raises it.
            if (slotTime < startLimit) {
                startLimit = slotTime;
            }
        }

        /**
         * True once the cursor has left the finish captured by setTask.
         */
        public boolean isMoved() {
            return cursor != taskEnd;
        }

        public long getCursor() {
            Verify.check(cursor > 0);
            return cursor;
        }

        /**
         * Sets the last period to the one ending at or after the cursor, capped at maxTime. The
         * earliest period start is the task start rounded down and raised to minTime. Example, day
         * scale: a cursor at Thursday 15:00 gives the period Thursday 00:00 to Friday 00:00.
         */
        public void computeGap() {
            gapEnd = alignPeriod(getCursor(), false);
            if (gapEnd > maxTime) {
                gapEnd = maxTime;
            }

            minStart = alignPeriod(task.getStart(), true);
            if (minStart < minTime) {
                minStart = minTime;
            }

            // gapEnd is rounded up again, so a cap at maxTime inside a period still yields a whole
            // period.
            gapStart = retreatPeriod(alignPeriod(gapEnd, false));
        }

        /**
         * Inclusive, so the period ending at minStart is still tested.
         */
        public boolean hasGap() {
            return gapEnd >= minStart;
        }

        /**
         * Moves back by one whole period.
         */
        public void nextGap() {
            gapEnd = gapStart;
            gapStart = retreatPeriod(gapStart);
        }

        public long getGapStart() {
            return gapStart;
        }

        public long getGapEnd() {
            return gapEnd;
        }

        /**
         * Same walk as the forward version, but the list parameters come in the other order.
         * getSlots' list, passed third, therefore receives the starts where the rate rises, which,
         * read backward, are where load ends. Only times before timeBound are kept.
         */
        @Override
        public void addAssignmentSlots(Assignment assignment, ScalarArrayList increaseSlots, ScalarArrayList decreaseSlots, long timeBound) {
            if (assignment != null) {
                double prevAmount = 0.0;
                long prevEnd = -1;

                ExtIterator rateIter = assignment.rateSlotIterator();
                rateIter.reset();
                while (rateIter.hasNext()) {
                    RateSlot rateSlot = (RateSlot) rateIter.next();

                    Slot slot = assignment.toSlot(rateSlot);
                    long slotStart = slot.getStart();
                    long slotEnd = slot.getEnd();
                    double amount = rateSlot.getRate();

                    Verify.check(prevEnd <= slotStart);
                    if (prevEnd >= 0 && prevEnd < slotStart && prevAmount > 0.0) {
                        addSlotBounded(prevEnd, increaseSlots, timeBound);
                        prevAmount = 0.0;
                    }

                    if (amount > prevAmount) {
                        addSlotBounded(slotStart, decreaseSlots, timeBound);
                    } else if (amount < prevAmount) {
                        addSlotBounded(slotStart, increaseSlots, timeBound);
                    }

                    prevAmount = amount;
                    prevEnd = slotEnd;
                }

                if (prevAmount > 0.0) {
                    addSlotBounded(prevEnd, increaseSlots, timeBound);
                }
            }
        }

        /**
         * Calendars contribute no candidate times in reverse.
         */
        @Override
        public void addCalendarSlots(CalendarData calendarData, ScalarArrayList decreaseSlots, long timeBound) {
        }

        /**
         * Keeps dates before timeBound. getSlots passes its list as increaseSlots, which receives
         * the dates where capacity falls going forward, that is, where it rises when read
         * backward.
         */
        @Override
        public boolean addResourceSlots(Resource resource, ScalarArrayList increaseSlots, ScalarArrayList decreaseSlots, long timeBound) {
            boolean changed = false;

            double prevCapacity = 0.0;
            long prevDate = -1;

            ExtListIterator iter = resource.capacityIterator();
            iter.reset();
            while (iter.hasNext()) {
                DatedDoubleSlot slot = (DatedDoubleSlot) iter.next();
                long date = slot.getStart();
                double capacity = slot.getValue();

                if (prevDate < 0) {
                    // The first slot only sets the starting capacity.
                } else if (date < timeBound) {
                    if (decreaseSlots != null && capacity > prevCapacity) {
                        changed |= addSlotBounded(date, decreaseSlots, timeBound);
                    } else if (increaseSlots != null && capacity < prevCapacity) {
                        changed |= addSlotBounded(date, increaseSlots, timeBound);
                    }
                }

                prevCapacity = capacity;
                prevDate = date;
            }

            return changed;
        }

        /**
         * Returns time, lowered to the task finish, or moved to the end of an idle interval
         * containing it. Intervals are walked from the last one, stopping at the first that ends
         * before result. Example: with idle intervals [0,2) and [4,6), 5 gives 6 and 3 stays 3.
         */
        public long findFreeTime(long time, Assignment asgn) {
            long result = time;
            if (result > task.getFinish()) {
                result = task.getFinish();
            }

            ScalarArrayList starts = new ScalarArrayList();
            ScalarArrayList finishes = new ScalarArrayList();

            if (asgn != null) {
                collectAssignmentSlots(asgn, starts, finishes);
            } else {
                collectSlots(task, starts, finishes);
            }

            Verify.check(starts.size() == finishes.size());
            int i = starts.size() - 1, j = finishes.size() - 1;
            while (i >= 0 && j >= 0) {
                long a1 = starts.getAt(i--);
                long b1 = finishes.getAt(j--);
                if (a1 <= result && result < b1) {
                    result = b1;
                    break;
                } else if (b1 < result) {
                    break;
                }
            }

            return result;
        }
    }

    /**
     * The task being placed. getResourceAmount reads its capacity key, so it must be set before
     * any capacity query.
     */
    public Task currentTask;
    /**
     * Set by cancel and checked by the task and gap loops, which stop at their next test.
     */
    public boolean cancelled = false;

    /**
     * Caches one PerfOrgProvider per task or project, so the same owner always yields the same
     * object; ProvOrgMap and the per-provider maps use that object as their key.
     */
    public HashMap<Object, PerfOrgProvider> providers;

    /**
     * Wraps the task or project whose performing organizations apply to an assignment; getOrgs
     * returns null if neither was given.
     */
    class PerfOrgProvider {
        private Project project = null;
        private Task task = null;

        public PerfOrgProvider(Object owner) {
            if (owner instanceof Project) {
                project = (Project)owner;
            } else if (owner instanceof Task) {
                task = (Task)owner;
            }
        }

        public PerformingOrgs getOrgs() {
            if (project != null) {
                return project.getPerformingOrgs();
            } else if (task != null) {
                return task.getPerformingOrgs();
            }

            return null;
        }
    }

    /**
     * A task with an organization source task uses that task; otherwise the task's project is the
     * provider.
     */
    public PerfOrgProvider getPerfOrgProvider(Task task) {
        PerfOrgProvider perfOrgProvider = null;

        Task parentTask = task.getOrgSourceTask();
        Object provider;
        if (parentTask != null) {
            provider = parentTask;
        } else {
            provider = task.getProject();
        }

        perfOrgProvider = providers.get(provider);
        if (perfOrgProvider == null) {
            perfOrgProvider = new PerfOrgProvider(provider);
            providers.put(provider, perfOrgProvider);
        }

        return perfOrgProvider;
    }

    // Summary tasks mapped to their active descendants.
    public HashMap<Task, ArrayList<Task>> successorMap;
    // Tasks of all projects being leveled.
    public HashSet<Task> activeTasks;

    /**
     * Projects whose honor-constraints setting prepare switched off; restoreProjects switches them
     * back on. Stays null when no project honored constraints.
     */
    public LinkedNodeList<Project> honorProjects = null;
    /**
     * 0 for success, -10 when the user declines a confirmation, and -1 when the run is cancelled
     * or tasks are left pending. Reverse leveling adds one for each task it could not pull back,
     * and levelAll shows a message for a positive value.
     */
    public int result;

    /**
     * The collections are created empty here; prepare and build fill them. With no pref, the
     * user's stored preference is used.
     */
    public ResourceLevel(
        Sandbox sandbox,
        Scheduler scheduler,
        ResourceLevelStatusDialog statusDialog,
        long startTime,
        Preference pref) {
        this.sandbox = sandbox;
        this.scheduler = scheduler;
        this.statusDialog = statusDialog;
        this.startTime = startTime;
        if (pref != null) {
            preference = pref;
        } else {
            preference = sandbox.getUserOptions().getResourceLevelPreference();
        }

        result = 0;
        asgnMap = new AsgnMap();
        resources = new LinkedNodeList<>();
        pendingTasks = new LinkedNodeList<>();
        lockedTasks = new LinkedNodeList<>();
        provOrgMap = new ProvOrgMap();
        jobClassMap = new JobClassMap();
        successorMap = new HashMap<>();
        activeTasks = new HashSet<>();
        providers = new HashMap<>();
        hasTasks = false;
    }

    /**
     * Must be called before run; the value also affects slot bounds and period rounding.
     */
    public void setReverse(boolean value) {
        reverse = value;
    }

    /**
     * Returns all projects at startTime when allProjects is set, otherwise just the one project;
     * the iterator is reset before it is returned.
     */
    public static ExtIterator<Project> getProjectIterator(Sandbox sandbox, long startTime, Preference preference) {
        ExtIterator<Project> iterator;

        if (preference.allProjects) {
            iterator = sandbox.projectIterator(startTime);
        } else {
            iterator = new OneObjectExtIterator(sandbox.getProject(startTime));
        }

        iterator.reset();

        return iterator;
    }

    /**
     * Creating the leveler here also stores it in leveler, through the base constructor.
     */
    @Override
    public void run() {
        if (reverse) {
            leveler = new ResourceLevelRev();
        } else {
            leveler = new ResourceLevelForw();
        }

        // Runs the whole leveling on the thread that calls run; progress and results reach
        // statusDialog.
        leveler.runLevel();
    }

    /**
     * Only sets the flag; running loops notice it at their next check.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Tasks that are out of scope contribute nothing.
     */
    public double assignmentAmount(Assignment assignment, long start, long end) {
        double amount = 0.0;

        if (!assignment.getTask().isOutOfScope()) {
            amount = assignment.getAmount(start, end);
        }

        return amount;
    }

    public double sumAssignments(LinkedNodeList<Assignment> assignments, long start, long end) {
        double totalAmount = 0.0;
        if (assignments != null) {
            ExtListIterator iter = assignments.extListIterator();
            iter.reset();
            while (iter.hasNext()) {
                Assignment assignment = (Assignment) iter.next();
                totalAmount += assignmentAmount(assignment, start, end);
            }
        }

        return totalAmount;
    }

    /**
     * Capacity of a resource over a period. A labor resource uses its availability when the
     * current task has a capacity key of 0 or more; otherwise the resource's capacity between the
     * two times is used. The result is scaled when scaleResources is set, for example 8 × 1.25 =
     * 10.
     */
    public double getResourceAmount(Resource resource, long start, long end) {
        double amount = 0.0;

        if (resource != null) {
            long n = currentTask.getCapacityKey();

            if (n >= 0 && resource instanceof LaborResource) {
                Slot slot = new Slot(start, end);
                amount = ((LaborResource)resource).getAvailability(1, sandbox, n, slot);
            } else {
                amount = resource.getCapacityBetween(start, end);
            }

            if (preference.scaleResources) {
                amount *= preference.scaleFactor;
            }
        }

        return amount;
    }

    // Resource information
    class ResourceIterator {
        /**
         * Labor resources come first, then the cost entries from sandbox.getCosts().
         */
        private ExtIterator<Resource> primary;
        private ExtIterator<Resource> secondary;

        public ResourceIterator() {
            primary = sandbox.getLaborResources().createIterator();
            secondary = sandbox.getCosts().costIterator();
        }

        public void reset() {
            primary.reset();
            secondary.reset();
        }

        /**
         * True while either source has more resources.
         */
        public boolean hasNext2() {
            return (primary.hasNext() || secondary.hasNext());
        }

        /**
         * Returns null once both sources are exhausted; callers check hasNext2 first.
         */
        public Resource nextResource() {
            Resource resource = null;
            if (primary.hasNext()) {
                resource = primary.next();
            } else if (secondary.hasNext()) {
                resource = secondary.next();
            }

            return resource;
        }
    }

    /**
     * Phase driver shared by both directions: runLevel wraps levelAll in an undo edit, and
     * levelAll calls the abstract phases in order.
     */
    abstract class ResourceLevelBase {
        /**
         * Progress time shown in the dialog: the latest finish so far forward, the earliest start
         * in reverse.
         */
        public long currentTime;

        /**
         * Registers itself before the subclass constructor body runs, so leveler is set as soon as
         * a leveler exists.
         */
        public ResourceLevelBase() {
            leveler = this;
        }

        public abstract boolean prepare();
        public abstract void buildMaps();
        public abstract boolean levelTasks();
        public abstract void restoreProjects();
        public abstract TimeInfoBase getTimeInfo();
        public abstract boolean isForward();

        /**
         * Builds a fresh, reset iterator on every call.
         */
        public ExtIterator<Project> getProjects() {
            return getProjectIterator(sandbox, startTime, preference);
        }

        /**
         * Loads resources under the undo guard, then collects labor and cost resources with their
         * level-selected mark cleared; markResources sets the mark again.
         */
        public void collectResources() {
            ExtUndoManager.incrementGuard();
            sandbox.loadResources();
            ExtUndoManager.decrementGuard();

            ResourceIterator iterResources = new ResourceIterator();
            iterResources.reset();
            while (iterResources.hasNext2()) {
                Resource res = iterResources.nextResource();
                res.setLevelSelected(false);
                resources.append(res);
            }
        }

        /**
         * Sets the level-selected mark and returns how many resources were marked.
         */
        public int markResources() {
            int count = 0;
            switch (preference.resourceMode) {
                case 0:
                case 1: {
                    ExtListIterator iter = resources.extListIterator();
                    iter.reset();
                    while (iter.hasNext()) {
                        ((Resource) iter.next()).setLevelSelected(true);
                        count++;
                    }
                    break;
                }

                case 2: {
                    ExtListIterator iter = resources.extListIterator();
                    iter.reset();
                    while (iter.hasNext()) {
                        Resource res = (Resource) iter.next();
                        // A resource is marked when no filter is set, when it is not a labor
                        // resource, or when the filter accepts it.
                        if (preference.resourceFilter == null || !(res instanceof LaborResource)
                                || preference.getResourceFilter().accepts(sandbox, (LaborResource) res)) {
                            res.setLevelSelected(true);
                            count++;
                        }
                    }
                    break;
                }

                default:
                    Verify.check(false);
                    break;
            }

            return count;
        }

        /**
         * Sets flag 1 on the chosen tasks and returns the count. Flag 1 later decides which tasks
         * passes 2 and 3 adjust and which tasks may be moved by leveling; prepare clears it first.
         */
        public int markTasks() {
            int count = 0;
            switch (preference.taskMode) {
                case 0:
                    // Counts every task while flagging it.
                    for (taskIterator.reset(); taskIterator.hasNext(); count++) {
                        Task t = (Task) taskIterator.next();
                        t.setFlag(1);
                    }
                    break;

                case 1: {
                    // Mode 1 relies on the Gantt view's own flagging of its selection.
                    TaskGanttView selection = scheduler.getTaskGanttView();
                    Verify.check(selection != null);
                    if (selection != null) {
                        count = selection.flagSelected(1);
                    }
                    break;
                }

                case 2:
                    for (taskIterator.reset(); taskIterator.hasNext(); ) {
                        Task t = (Task) taskIterator.next();
                        // Without a filter, every task is flagged.
                        if (preference.taskFilter != null) {
                            if (!preference.getTaskFilter().accepts(sandbox, t)) {
                                continue;
                            }
                        }
                        t.setFlag(1);
                        count++;
                    }
                    break;

                default:
                    Verify.check(false);
                    break;
            }

            return count;
        }

        // Collect Projects/Tasks and prepare them for leveling.
        public void runLevel() {
            try {
                // levelAll's changes are grouped into one undo edit.
                sandbox.getUndoManager().beginEdit("Level_Resources", 101);

                int doneStatus = levelAll();

                sandbox.getUndoManager().endEdit();

                // Signal the dialog that all processing is done.
                if (statusDialog != null) {
                    statusDialog.setResult(doneStatus);
                }
            } catch (Throwable t) {
                // Signal the dialog that processing aborted (failed).
                if (statusDialog != null) {
                    // Any throwable, including those rethrown from levelTasks, ends up here: the
                    // dialog gets a fixed failure code and the error goes to ErrorProcessing.
                    statusDialog.setResult(9999);
                }

                ErrorProcessing.handle(t, "Error during Resource Leveling operation");
            }
        }

        /**
         * Order matters: resources must be collected before prepare builds the map and computes
         * capacities, and buildMaps needs activeTasks from prepare.
         */
        public int levelAll() {
            result = 0;

            // Collect all projects to consider.
            projectIterator = getProjects();

            // No project means nothing to level, and the result stays 0.
            hasTasks = projectIterator.hasNext();
            if (!hasTasks) {
                return result;
            }

            // Put resources in a list for processing.
            collectResources();

            // Collected tasks to consider for leveling.
            taskIterator = new TaskIterator(getProjects(), null);

            // A false result from prepare (declined, cancelled or nothing pending) skips
            // buildMaps, levelTasks and restoreProjects.
            if (prepare()) {
                buildMaps();

                levelTasks();

                // Restore honored projects.
                restoreProjects();
            }

            // Only a positive count, produced by reverse leveling, leads to the message.
            if (result > -10 && result > 0) {
                String message = resourceBundle.getString("Resolve_resource_contention") +
                    Integer.toString(result) + resourceBundle.getString("tasks_due_to_n");
                message += resourceBundle.getString("conflicts_with_completed_portions_");
                message += resourceBundle.getString("In_most_cases_setting_the");
                message += resourceBundle.getString("should_allow_this_function");
                MessageDialog.showMessage(message);
            }

            return result;
        }

    }

    /**
     * Forward leveling: tasks are chosen in dependency order and moved later until their
     * assignments fit.
     */
    class ResourceLevelForw extends ResourceLevelBase {
        /**
         * Maps each task to the active predecessors, and their active descendants, that must be
         * processed before it; built by buildMaps.
         */
        private HashMap<Task, ArrayList<Task>> linkMap;
        /**
         * Scratch list shared by buildMaps and collectLinked.
         */
        private ArrayList<Task> linked = null;
        public TimeInfoForw timeInfo;

        public ResourceLevelForw() {
            super();
            linkMap = new HashMap<>();
            timeInfo = new TimeInfoForw();
        }

        @Override
        public boolean isForward() {
            return true;
        }

        @Override
        public TimeInfoBase getTimeInfo() {
            return timeInfo;
        }

        /**
         * Prepares the tasks for forward leveling and fills pendingTasks. Returns false when the
         * user declines, the run is cancelled, or nothing is pending.
         */
        @Override
        public boolean prepare() {
            boolean confirmed = false;
            ExtIterator<Project> projectIterator2 = getProjects();
            for (projectIterator2.reset(); projectIterator2.hasNext(); ) {
                Project p = projectIterator2.next();
                // One confirmation covers all projects that honor constraints; without a dialog,
                // no question is asked.
                if (p.honorsConstraints()) {
                    if (!confirmed) {
                        if (statusDialog != null && MessageDialog.showConfirm(statusDialog,
                                resourceBundle.getString("Some_project_s_have_the_Honor")) != 0) {
                            result = -10;
                            return false;
                        }

                        honorProjects = new LinkedNodeList<>();
                        confirmed = true;
                    }

                    honorProjects.add(p);
                    // Turned off here and restored by restoreProjects.
                    p.setHonorConstraints(false);
                }
            }

            // Pass 0) Find out if there's any ALAP and issue warning.

            int nTasks = 0;

            for (taskIterator.reset(); taskIterator.hasNext(); ){
                Task task = (Task) taskIterator.current();
                nTasks++;

                task.clearFlag(1);

                if (statusDialog == null || !task.isAlap() || task.isLocked() ||
                    task.hasChildren() || task.isOutOfScope()) {
                    // Continue on without interaction when there is no UI
                    // or the task is not ALAP, locked, a summary task or out of scope.
                    taskIterator.next();
                    continue;
                }

                if (MessageDialog.showConfirm(statusDialog, resourceBundle.getString("Tasks_marked_ALAP")) != 0) {
                    result = -10;
                    return false;
                }

                break;
            }

            // Pass 1) Set level all tasks or selected tasks or leave the current selection.

            markTasks();
            markResources();

            // Pass 2) Reset leveling values of flagged tasks.

            if (preference.resetTaskFlags) {
                for (taskIterator.reset(); taskIterator.hasNext(); ) {
                    Task task = (Task) taskIterator.next();

                    if (task.hasFlag(1)) {
                        task.resetValue(9, 1);
                    }
                    task.update();
                }
            }

            // Pass 3) Remove delays and gaps.
            int proccount = 0;
            for (taskIterator.reset(); !cancelled && taskIterator.hasNext(); ) {
                Task task = (Task) taskIterator.current();

                task.setLeveled(false); // Turn off task levelled flag

                Verify.check(task.getProject().isForwardScheduled(), "Cannot use forward leveling on a reverse scheduled project");

                if (!task.isLocked()) {
                    // Switch ALAP tasks to ASAP, except summary and out-of-scope tasks.
                    if (task.isAlap() && !task.hasChildren() && !task.isOutOfScope()) {
                        task.makeAsap();
                        task.update();
                    }

                    if (task.hasFlag(1)) {
                        if (preference.clampStart || preference.clampFinish) {
                            sandbox.getUpdateQueue().flush();
                            if (task.getStartDelay() > 0) {
                                if (task.getProject().getStatusDate() < 0) {
                                    task.setStartDelay(0);
                                    task.update();
                                } else if (task.getStart() > task.getProject().getStatusDate()) {
                                    task.moveStartTo(task.getProject().getStatusDate());
                                    task.update();
                                }
                            }
                            if (task.getFinishDelay() > 0) {
                                task.setFinishDelay(0);
                                task.update();
                            }
                        }

                        if (task.isDateConstrained() && task.getConstraintDate() >= 0 && preference.clampFinish
                                && task.getConstraintDate() > task.getProject().getStatusDate()) {
                            task.setConstraintDate(task.getProject().getStatusDate());
                            task.update();
                        }

                        if (preference.alignToProject) {
                            task.alignTo(task.getProject().getStatusDate());
                            task.update();
                        }
                    }

                    // Data is stored after each processed task.
                    sandbox.getUpdateQueue().flush();

                    proccount++;

                    if (statusDialog != null) {
                        statusDialog.showMessage(nTasks, proccount, resourceBundle.getString("Removing_delays_and_gaps_"));
                    }
                }

                taskIterator.next();
            }

            if (cancelled) {
                result = -1;
                return false;
            }

            pendingTasks.clear();
            lockedTasks.clear();

            ArrayList<ExtListIterator> schedules = new ArrayList<>();
            for (projectIterator2.reset(); projectIterator2.hasNext() ; ) {
                Project project = (Project) projectIterator2.current();
                ExtListIterator iterator = project.taskListIterator();
                iterator.reset();
                schedules.add(iterator);

                projectIterator2.next();
            }

            timeInfo.resetLimits();

            CalendarData.clearCache();

            asgnMap.build();

            activeTasks.clear();

            int nextTaskId = 0;
            while (true) {
                boolean hasMore = false;

                for (int ix = 0; ix < schedules.size(); ix++) {
                    ExtListIterator iter = schedules.get(ix);
                    if (iter.hasNext()) {
                        Task t = (Task) iter.next();
                        activeTasks.add(t);
                        t.setProcessed(false);
                        if (t.isLocked()) {
                            // Completed tasks, locked
                            lockedTasks.append(t);
                            t.setProcessed(true);
                        } else if (t.getProject().isFrozen()) {
                            // Tasks of frozen projects stay where they are.
                            lockedTasks.append(t);
                            asgnMap.addTask(t);
                            t.setProcessed(true);
                        } else {
                            pendingTasks.append(t);
                        }
                        hasMore = true;
                    }
                }

                if (!hasMore) {
                    break;
                }
            }

            taskCount = pendingTasks.size();

            return (taskCount > 0);
        }

        @Override
        public void restoreProjects() {
            // Restore honored projects.
            if (honorProjects != null) {
                ExtIterator iter = honorProjects.extIterator();
                iter.reset();
                while (iter.hasNext()) {
                    Project project = (Project) iter.next();
                    project.setHonorConstraints(true);
                    project.recalculate();
                }
            }
        }

        /* Find predecessors & descendants of summary tasks for pending tasks. */
        @Override
        public void buildMaps() {
            linkMap.clear();
            successorMap.clear();

            for (taskIterator.reset(); taskIterator.hasNext(); ) {
                Task task = (Task) taskIterator.next();

                linked = new ArrayList<>();
                for (Task parent = task; parent != null; parent = (Task)parent.getParent()) {
                    ExtListIterator linkIter = parent.predecessorLinks();
                    linkIter.reset();
                    while (linkIter.hasNext()) {
                        Task pred = ((TaskLink) linkIter.next()).getPredecessor();
                        if (activeTasks.contains(pred)) {
                            linked.add(pred);
                        }

                        collectLinked(pred);
                    }
                }
                if (linked.size() > 0) {
                    linkMap.put(task, linked);
                }

                if (task.hasChildren() && asgnMap.hasAssignments(task)) {
                    ArrayList<Task> taskList = new ArrayList<>();
                    ExtIterator subtaskIter = task.descendantIterator(true);
                    subtaskIter.reset();
                    while (subtaskIter.hasNext()) {
                        Task subTask = (Task) subtaskIter.next();
                        if (subTask != task && activeTasks.contains(subTask)) {
                            taskList.add(subTask);
                        }
                    }
                    if (taskList.size() > 0) {
                        successorMap.put(task, taskList);
                    }
                }
            }
        }

        private void collectLinked(Task task) {
            if (task.hasChildren()) {
                ExtIterator subtaskIter = task.descendantIterator(true);
                subtaskIter.reset();
                while (subtaskIter.hasNext()) {
                    Task subTask = (Task) subtaskIter.next();
                    if (subTask != task && activeTasks.contains(subTask)) {
                        linked.add(subTask);
                    }
                }
            }
        }

        private boolean isReady(Task task) {
            ArrayList<Task> predList = linkMap.get(task);
            if (predList != null) {
                for (int ix = 0; ix < predList.size(); ix++) {
                    if (!predList.get(ix).isProcessed()) {
                        return false;
                    }
                }
            }

            ArrayList<Task> childList = successorMap.get(task);
            if (childList != null) {
                long lowestStart = Long.MAX_VALUE;
                Task lowestTask = null;
                for (int ix = 0; ix < childList.size(); ix++) {
                    Task subTask = childList.get(ix);
                    if (subTask.getFirstStart() < lowestStart) {
                        lowestStart = subTask.getFirstStart();
                        lowestTask = subTask;
                    }
                }
                if (lowestTask != null && !lowestTask.isProcessed()) {
                    return false;
                }
            }

            return true;
        }


        public long nextCapacityChange(Resource resource, long start) {
            long result = -1;

            if (resource != null) {
                double amount = 0;
                ExtListIterator capIter = resource.capacityIterator();
                for (capIter.reset(); capIter.hasNext(); ) {
                    DatedDoubleSlot slot = (DatedDoubleSlot) capIter.next();

                    long date = slot.getStart();
                    double capacity = slot.getValue();

                    if (date <= start) {
                        amount = capacity;
                        continue;
                    }

                    if (capacity > amount) {
                        result = date;
                        break;
                    }
                }
            }

            return result;
        }

        @Override
        public boolean levelTasks() {
            try {
                Verify.check(result == 0);

                currentTime = -1;
                lastProgressTime = 0;

                timeInfo.computeRange();

                while (pendingTasks.size() > 0 && !cancelled) {
                    if (statusDialog != null && System.currentTimeMillis() - lastProgressTime > 100) {
                        statusDialog.updateProgress(taskCount, (int)(taskCount-pendingTasks.size()), null, -1, currentTime);
                        lastProgressTime = System.currentTimeMillis();
                    }

                    currentTask = null;
                    ExtListIterator bestTaskIter = null;
                    int bestBlockedFlag = 1;

                    int bestMode = 0;
                    int bestPriority = 0;
                    boolean bestHasAssignments = false;

                    ExtListIterator candidateIter = pendingTasks.extListIterator();
                    candidateIter.reset();
                    while (candidateIter.hasNext()) {
                        ExtListIterator iter2 = (ExtListIterator)candidateIter.clone();
                        Task candidateTask = (Task) candidateIter.next();

                        boolean preferFlag = false;

                        boolean candidateSplittable = candidateTask.isSplittable() && preference.splitAssignments;
                        boolean candidateBlockedFlag = (!candidateTask.isMovable() && !candidateTask.isStretchable() && !candidateSplittable) || !candidateTask.hasFlag(1);
                        int candidateMode = candidateTask.getProject().getPriority();
                        int candidatePriority = candidateTask.getPriority();
                        boolean candidateHasAssignments = asgnMap.hasAssignments(candidateTask);

                        if (bestTaskIter != null) {
                            boolean bestSplittable = currentTask.isSplittable() && preference.splitAssignments;
                            boolean bestBlocked = (!currentTask.isMovable() && !currentTask.isStretchable() && !bestSplittable) || !currentTask.hasFlag(1);

                            // Tasks that will not be moved are taken first
                            if (candidateBlockedFlag && !bestBlocked) {
                                preferFlag = true;
                            } else if (!candidateBlockedFlag && !bestBlocked) {
                                if (!candidateHasAssignments && bestHasAssignments) {
                                    // Tasks without assignments are taken first
                                    preferFlag = true;
                                } else if (!candidateHasAssignments && !bestHasAssignments) {
                                    // Neither task has assignments
                                    // Resort to early start
                                    if (candidateTask.getStart() < currentTask.getStart()) {
                                        preferFlag = true;
                                    }
                                } else if (candidateHasAssignments && bestHasAssignments) {
                                    // Both have assignments: lower mode/priority values are taken first
                                    if (candidateMode >= bestMode && (candidateMode != bestMode || candidatePriority >= bestPriority)) {
                                        if (candidateMode == bestMode && candidatePriority == bestPriority) {
                                            // Same priority and has assignments
                                            long candidateLateDelta = candidateTask.getFinish() - currentTask.getStart();
                                            long bestLateDelta = currentTask.getFinish() - candidateTask.getStart();
                                            long bestFloat = currentTask.getLateFinish() - currentTask.getFinish();
                                            long candidateFloat = candidateTask.getLateFinish() - candidateTask.getFinish();
                                            if (candidateLateDelta < 0) candidateLateDelta = 0;
                                            if (bestLateDelta < 0) bestLateDelta = 0;

                                            if (candidateLateDelta <= bestFloat && bestLateDelta > candidateFloat) {
                                                preferFlag = true;
                                            } else if (candidateLateDelta <= bestFloat || bestLateDelta > candidateFloat) {
                                                if (candidateLateDelta <= bestFloat && bestLateDelta <= candidateFloat) {
                                                    // Both fit within their float
                                                    // Choose the one that leaves more float
                                                    if ((bestFloat - candidateLateDelta) > (candidateFloat - bestLateDelta)) {
                                                        preferFlag = true;
                                                    }
                                                } else {
                                                    // Neither fits within its float
                                                    boolean useOther = false;
                                                    if (preference.splitAssignments && candidateTask.getStart() != currentTask.getStart() &&
                                                        candidateTask.getFinish() > currentTask.getStart() &&
                                                        candidateTask.getStart() < currentTask.getFinish()) {

                                                        long candidateDuration = candidateTask.getFinish() - candidateTask.getStart();
                                                        long bestDuration = currentTask.getFinish() - currentTask.getStart();

                                                        if (candidateSplittable && candidateTask.getStart() < currentTask.getStart()) {
                                                            if (bestDuration <= candidateFloat || bestDuration < candidateLateDelta) {
                                                                useOther = true;
                                                            }
                                                        } else if (bestSplittable && candidateTask.getStart() > currentTask.getStart()
                                                                && (candidateDuration <= bestFloat || candidateDuration < bestLateDelta)) {
                                                            preferFlag = true;
                                                            useOther = true;
                                                        }
                                                    }

                                                    if (!useOther) {
                                                        // Choose based on least amount of lateness beyond float
                                                        if ((candidateLateDelta - bestFloat) < (bestLateDelta - candidateFloat)) {
                                                            preferFlag = true;
                                                        } else if ((candidateLateDelta - bestFloat) == (bestLateDelta - candidateFloat)) {
                                                            // If they're still in a tie then choose the one that starts earlier
                                                            if (candidateTask.getStart() < currentTask.getStart()) {
                                                                preferFlag = true;
                                                            } else if (candidateTask.getStart() == currentTask.getStart()) {
                                                                // If it's still a tie then choose the one that has the less float remaining
                                                                if (candidateFloat < bestFloat) {
                                                                    preferFlag = true;
                                                                } else if (candidateFloat == bestFloat
                                                                        && candidateTask.getFinish() < currentTask.getFinish()) {
                                                                    // If it's still a tie then choose the one that finishes earlier
                                                                    preferFlag = true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        preferFlag = true;
                                    }
                                }
                            }
                        } else {
                            preferFlag = true;
                        }

                        if (preferFlag && (candidateTask.ignoresLinks() || isReady(candidateTask))) {
                            currentTask = candidateTask;
                            bestTaskIter = iter2;
                            bestBlockedFlag = (candidateBlockedFlag) ? 1 : 0;
                            bestMode = candidateMode;
                            bestPriority = candidatePriority;
                            bestHasAssignments = candidateHasAssignments;
                        }
                    }

                    if ( bestTaskIter == null ) {
                        Verify.expect(false, "Successors in list with no found predecessors in Resource Leveling");
                        break;
                    }

                    // Take the chosen task out of the pending list.

                    bestTaskIter.current();
                    bestTaskIter.remove();

                    timeInfo.setTask(currentTask);

                    // See if any of the allocations need change

                    if (bestBlockedFlag == 0 && asgnMap.hasAssignments(currentTask)) {
                        if (preference.splitAssignments && !preference.keepSplits && currentTask.isSplittable()) {
                            levelAssignments();
                        } else {
                            levelGaps();
                        }
                        currentTask.getProject().reschedule();
                        asgnMap.clearSlots();
                    }

                    lockedTasks.append(currentTask);
                    asgnMap.addTask(currentTask);

                    currentTask.setProcessed(true);

                    timeInfo.clearTask();

                    timeInfo.computeRange();

                    if (currentTask.getFinish() > currentTime) {
                        currentTime = currentTask.getFinish();
                    }
                }

                if (pendingTasks.size() > 0) {
                    result = -1;
                }

                return (result == 0);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        public void levelGaps() {
            int splitFlag = (currentTask.isSplittable() && preference.splitAssignments) ? 1 : 0;

            boolean found = false;
            long firstGap = 0;
            boolean startedScan = true;
            long moveFrom = -1;

            timeInfo.begin();
            while (timeInfo.inRange() && !cancelled) {
                if (statusDialog != null && System.currentTimeMillis() - lastProgressTime > 1000) {
                    statusDialog.updateProgress(taskCount, (int)(taskCount-pendingTasks.size()-1), currentTask, timeInfo.getCursor(), currentTime);
                    lastProgressTime = System.currentTimeMillis();
                }

                if (timeInfo.isMoved()) {
                    boolean assignMoved;
                    do {
                        if (moveFrom < 0) {
                            // Shift the whole task
                            assignMoved = shiftTask(currentTask, timeInfo.getCursor());
                        } else {
                            Verify.expect(timeInfo.getCursor() > moveFrom, "Gap not moving forward in Resource Leveling");

                            // Move the work after the split point only
                            assignMoved = currentTask.moveWork(moveFrom, currentTask.getFinish(), timeInfo.getCursor());
                            if (assignMoved) {
                                if (startedScan) {
                                    firstGap = moveFrom;
                                }
                                moveFrom = timeInfo.getCursor();
                            }
                        }

                        if (!assignMoved) {
                            timeInfo.advance();
                        }
                    } while (!assignMoved && timeInfo.inRange());

                    currentTask.setLeveled(true);
                    currentTask.update();
                    currentTask.getProject().reschedule();

                    if (moveFrom < 0 && assignMoved) {
                        timeInfo.setCursor(currentTask.getStart());
                    }

                    asgnMap.clearSlots();

                    timeInfo.computeRange();
                } else {
                    Verify.check(startedScan && moveFrom < 0);
                    firstGap = timeInfo.getCursor();
                }

                startedScan = false;
                found = false;
                Assignment assignment = null;
                long capacityChange = -1;

                timeInfo.computeGap();
                while (timeInfo.hasGap()) {
                    AsgnUsage usage = new AsgnUsage();
                    ExtIterator iter = currentTask.assignmentIterator();
                    iter.reset();
                    while (iter.hasNext()) {
                        Assignment asgn = (Assignment) iter.next();
                        AsgnMapData asgnData = asgnMap.getData(asgn.getOwner());
                        if (asgnData == null || !asgnData.isLevelable()) {
                            continue;
                        }

                        boolean gapExists = false;
                        double capacity = asgnData.computeAmount(asgn, timeInfo.getGapStart(), timeInfo.getGapEnd(), usage);
                        boolean overCapacity = asgnData.overCapacity;
                        boolean fullyBlocked = asgnData.fullyBlocked;
                        if (capacity > 0.0 && overCapacity) {
                            if (fullyBlocked) {
                                capacityChange = nextCapacityChange(asgn.getResource(), timeInfo.getGapStart());
                                if (capacityChange > 0) {
                                    gapExists = true;
                                }
                            } else {
                                gapExists = true;
                            }
                        }

                        if (gapExists) {
                            found = true;
                            Verify.check(assignment == null);
                            assignment = asgn;
                            break;
                        }
                        usage.add(asgn.getOwner(), capacity);
                    }

                    if (found) {
                        break;
                    }
                    timeInfo.gapFound = true;
                    timeInfo.nextGap();
                }

                if (!found) {
                    break;
                }

                Verify.check(assignment != null);

                AsgnMapData asgnData = asgnMap.getData(assignment.getOwner());
                Verify.check(asgnData != null);
                asgnData.setCurrent(assignment);

                long skipTime = -1;
                long freeSlot = timeInfo.findFreeTime(timeInfo.getGapStart(), null);

                long lastFreeSlot = -1;
                long currentFreeSlot = -1;
                if (capacityChange > 0) {
                    currentFreeSlot = capacityChange;
                } else {
                    ScalarArrayList starts = new ScalarArrayList();

                    asgnData.fillSlots(freeSlot, starts);
                    if (!starts.isEmpty()) {
                        lastFreeSlot = starts.first();
                        Verify.check(lastFreeSlot > timeInfo.getGapStart());
                        while (!starts.isEmpty()) {
                            if (starts.first() > freeSlot) {
                                currentFreeSlot = starts.first();
                                break;
                            }
                            starts.removeFirst();
                        }
                    } else {
                        currentFreeSlot = timeInfo.getGapEnd();
                    }
                }

                if (freeSlot > timeInfo.getGapStart() && lastFreeSlot >= 0 && lastFreeSlot <= freeSlot &&
                    (currentFreeSlot < 0 || currentFreeSlot > timeInfo.getGapEnd())) {
                    skipTime = timeInfo.getGapEnd() - freeSlot;
                } else if (currentFreeSlot >= 0) {
                    skipTime = currentFreeSlot - freeSlot;
                }

                if (skipTime < 0) {
                    Verify.expect(skipTime == -1, "Negative skipTime computed in Resource Leveling");
                    break;
                }

                Verify.expect(skipTime > 0, "Zero skipTime computed in Resource Leveling");

                if (splitFlag != 0) {
                    if (freeSlot <= currentTask.getStart()) {
                        Verify.check(moveFrom < 0);
                    } else {
                        // Split and save start spot, for later position
                        moveFrom = freeSlot;
                        // If a split was possible force a scan for gaps, i.e. if it couldn't move now it might later.
                        if (timeInfo.gapFound) {
                            startedScan = true;
                        }

                        timeInfo.setCursor(moveFrom);
                    }
                }

                timeInfo.skipBy(skipTime);
                timeInfo.advance();
            }

            if (found) {
                if (moveFrom < 0) {
                    Verify.check(firstGap > 0);
                    shiftTask(currentTask, firstGap);
                } else {
                    currentTask.moveWork(moveFrom, currentTask.getFinish(), firstGap);
                }
                currentTask.setLeveled(false);
            }
        }

        public void levelAssignments() {
            Verify.check(currentTask.isSplittable() && preference.splitAssignments);

            boolean changed = false;
            int assignIx = 0;

            long taskStart = currentTask.getStart();
            long taskEnd = timeInfo.latestFinish;
            ExtIterator iter = currentTask.assignmentIterator();
            iter.reset();
            while (iter.hasNext() && !cancelled) {
                Assignment asgn = (Assignment) iter.next();

                if (statusDialog != null && System.currentTimeMillis() - lastProgressTime > 1000) {
                    long estimate = (long) ((double) assignIx / currentTask.getAssignmentCount() * (taskEnd - taskStart) + taskStart);
                    long alignedEstimate = timeInfo.alignPeriod(estimate, false);
                    statusDialog.updateProgress(taskCount, (int)(taskCount-pendingTasks.size()-1), currentTask, alignedEstimate, currentTime);
                    lastProgressTime = System.currentTimeMillis();
                }

                assignIx++;

                AsgnMapData asgnData = asgnMap.getData(asgn.getOwner());
                if (asgnData != null && asgnData.isLevelable()) {
                    boolean found = false;
                    long firstGap = 0;
                    boolean startedScan = true;
                    long moveFrom = -1;

                    timeInfo.begin();
                    while (timeInfo.inRange() && !cancelled) {
                        if (moveFrom >= 0) {
                            boolean assignMoved;
                            do {
                                Verify.expect(timeInfo.getCursor() > moveFrom, "Gap not moving forward in Resource Leveling");

                                assignMoved = currentTask.moveWork(asgn, moveFrom, currentTask.getFinish(), timeInfo.getCursor());
                                if (assignMoved) {
                                    if (startedScan) {
                                        firstGap = moveFrom;
                                    }
                                    moveFrom = timeInfo.getCursor();
                                }
                                if (!assignMoved) {
                                    timeInfo.advance();
                                }
                            } while (!assignMoved && timeInfo.inRange());

                            currentTask.setLeveled(true);
                            currentTask.update();
                            currentTask.getProject().reschedule();

                            asgnMap.clearSlots();

                            timeInfo.computeRange();
                        } else {
                            Verify.check(startedScan);
                            firstGap = timeInfo.getCursor();
                        }

                        startedScan = false;
                        found = false;
                        long capacityChange = -1;

                        timeInfo.computeGap();
                        while (timeInfo.hasGap()) {
                            double capacity = asgnData.computeAmountSimple(asgn, timeInfo.getGapStart(), timeInfo.getGapEnd());
                            boolean overCapacity = asgnData.overCapacity;
                            boolean fullyBlocked = asgnData.fullyBlocked;

                            if (capacity > 0.0 && overCapacity) {
                                if (fullyBlocked) {
                                    capacityChange = nextCapacityChange(asgn.getResource(), timeInfo.getGapStart());
                                    if (capacityChange > 0) {
                                        found = true;
                                    }
                                } else {
                                    found = true;
                                }
                            }

                            if (found) {
                                break;
                            }
                            timeInfo.gapFound = true;

                            timeInfo.nextGap();
                        }

                        if (!found) {
                            break;
                        }

                        long skipTime = -1;
                        long freeSlot = timeInfo.findFreeTime(timeInfo.getGapStart(), asgn);

                        long lastFreeSlot = -1;
                        long currentFreeSlot = -1;
                        if (capacityChange > 0) {
                            currentFreeSlot = capacityChange;
                        } else {
                            ScalarArrayList starts = new ScalarArrayList();

                            asgnData.fillSlots(freeSlot, starts);
                            if (!starts.isEmpty()) {
                                lastFreeSlot = starts.first();
                                Verify.check(lastFreeSlot > timeInfo.getGapStart());
                                while (!starts.isEmpty()) {
                                    if (starts.first() > freeSlot) {
                                        currentFreeSlot = starts.first();
                                        break;
                                    }
                                    starts.removeFirst();
                                }
                            } else {
                                currentFreeSlot = timeInfo.getGapEnd();
                            }
                        }

                        if (freeSlot > timeInfo.getGapStart() && lastFreeSlot >= 0 && lastFreeSlot <= freeSlot &&
                            (currentFreeSlot < 0 || currentFreeSlot > timeInfo.getGapEnd())) {
                            skipTime = timeInfo.getGapEnd() - freeSlot;
                        } else if (currentFreeSlot >= 0) {
                            skipTime = currentFreeSlot - freeSlot;
                        }

                        if (skipTime < 0) {
                            Verify.expect(skipTime == -1, "Negative skipTime computed in Resource Leveling");
                            break;
                        }

                        Verify.expect(skipTime > 0, "Zero skipTime computed in Resource Leveling");

                        if (freeSlot <= currentTask.getStart()) {
                            changed = true;
                        }
                        moveFrom = freeSlot;
                        if (timeInfo.gapFound) {
                            startedScan = true;
                        }
                        timeInfo.setCursor(moveFrom);
                        timeInfo.skipBy(skipTime);
                        timeInfo.advance();
                    }

                    if (found) {
                        currentTask.moveWork(asgn, moveFrom, currentTask.getFinish(), firstGap);
                        currentTask.setLeveled(false);
                    }
                }
            }

            if (changed) {
                // Estimate start spot on the calendar
                long newStart = timeInfo.findFreeTime(currentTask.getStart(), null);
                if (newStart > currentTask.getStart()) {
                    currentTask.moveWork(newStart, currentTask.getFinish(), currentTask.getStart());
                    shiftTask(currentTask, newStart);
                }
            }
        }

        private boolean shiftTask(Task task, long time) {
            boolean changed = false;

            if (task.isCalendarShifted()) {
                long base = task.getBaseDate();
                long current = task.getCalendar().workingTimeBetween(base, task.getStart());
                if (task.getCalendar().workingTimeBetween(base, time) != current) {
                    task.setStart(time, false);
                    changed = true;
                }
            } else if (task.isMovable()) {
                changed = task.moveStartTo(time);
            }

            return changed;
        }

        // Rethrows any throwable without wrapping it.
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    } // ResourceLevelForw

    class ResourceLevelRev extends ResourceLevelBase {
        private HashMap<Task, ArrayList<Task>> linkMap;
        private ArrayList<Task> linked = null;
        public TimeInfoRev timeInfo;
        public boolean hasReverseWork;

        public ResourceLevelRev() {
            super();
            linkMap = new HashMap<>();
            timeInfo = new TimeInfoRev();
            hasReverseWork = false;
        }

        @Override
        public boolean isForward() {
            return false;
        }

        @Override
        public TimeInfoBase getTimeInfo() {
            return timeInfo;
        }

        @Override
        public boolean prepare() {
            boolean confirmed = false;
            ExtIterator<Project> projectIterator2 = getProjects();
            for (projectIterator2.reset(); projectIterator2.hasNext(); ) {
                Project p = projectIterator2.next();
                if (p.honorsConstraints()) {
                    if (!confirmed) {
                        if (statusDialog != null && MessageDialog.showConfirm(statusDialog,
                                resourceBundle.getString("Some_project_s_have_the_Honor")) != 0) {
                            result = -10;
                            return false;
                        }

                        honorProjects = new LinkedNodeList<>();
                        confirmed = true;
                    }

                    honorProjects.add(p);
                    p.setHonorConstraints(false);
                }
            }

            // Pass 0) Find out if there's any ASAP and issue warning.

            int nTasks = 0;

            for (taskIterator.reset(); taskIterator.hasNext(); ){
                Task task = (Task) taskIterator.current();
                nTasks++;

                task.clearFlag(1);

                if (statusDialog == null || !task.isAsap() || task.isLocked() ||
                    task.hasChildren() || task.isOutOfScope()) {
                    // Continue on without interaction when there is no UI
                    // or the task is not ASAP, locked, a summary task or out of scope.
                    taskIterator.next();
                    continue;
                }

                if (MessageDialog.showConfirm(statusDialog, resourceBundle.getString("Tasks_marked_ASAP_exist_in")) != 0) {
                    result = -10;
                    return false;
                }

                break;
            }

            // Pass 1) Set level all tasks or selected tasks or leave the current selection.

            markTasks();
            markResources();

            // Pass 2) Reset leveling values of flagged tasks.

            if (preference.resetTaskFlags) {
                for (taskIterator.reset(); taskIterator.hasNext(); ) {
                    Task task = (Task) taskIterator.next();

                    if (task.hasFlag(1)) {
                        task.resetValue(9, 1);
                    }
                    task.update();
                }
            }

            // Pass 3) Remove delays and gaps.
            int proccount = 0;
            hasReverseWork = false;

            for (taskIterator.reset(); !cancelled && taskIterator.hasNext(); ) {
                Task task = (Task) taskIterator.current();

                task.setLeveled(false); // Turn off task levelled flag

                Verify.check(!task.getProject().isForwardScheduled(),
                        "Cannot use reverse leveling on a forward scheduled project");

                if (task.hasFinishConstraint() || task.hasDeadline()) {
                    hasReverseWork = true;
                }

                if (!task.isLocked()) {
                    // Switch ASAP tasks to ALAP, except summary and out-of-scope tasks.
                    if (task.isAsap() && !task.hasChildren() && !task.isOutOfScope()) {
                        task.makeAlap();
                        task.update();
                    }

                    if (task.hasFlag(1)) {
                        if (preference.clampStart) {
                            sandbox.getUpdateQueue().flush();
                            if (task.getFinishDelay() > 0) {
                                task.setFinishDelay(0);
                                task.update();
                            }
                            if (task.getStartDelay() > 0) {
                                if (task.getProject().getStatusDate() < 0) {
                                    task.setStartDelay(0);
                                    task.update();
                                } else if (task.getStart() > task.getProject().getStatusDate()) {
                                    task.moveStartTo(task.getProject().getStatusDate());
                                    task.update();
                                }
                            }
                        }

                        if (preference.alignToProject) {
                            task.alignTo(task.getProject().getStatusDate());
                            task.update();
                        }
                    }

                    // Data is stored after each processed task.
                    sandbox.getUpdateQueue().flush();

                    proccount++;

                    if (statusDialog != null) {
                        statusDialog.showMessage(nTasks, proccount, resourceBundle.getString("Removing_delays_and_gaps_"));
                    }
                }

                taskIterator.next();
            }

            if (cancelled) {
                result = -1;
                return false;
            }

            pendingTasks.clear();
            lockedTasks.clear();

            ArrayList<ExtListIterator> schedules = new ArrayList<>();
            for (projectIterator2.reset(); projectIterator2.hasNext() ; ) {
                Project project = (Project) projectIterator2.current();
                ExtListIterator iterator = project.taskListIterator();
                iterator.reset();
                schedules.add(iterator);

                projectIterator2.next();
            }

            timeInfo.resetLimits();

            CalendarData.clearCache();

            asgnMap.build();

            activeTasks.clear();

            int nextTaskId = 0;
            while (true) {
                boolean hasMore = false;

                for (int ix = 0; ix < schedules.size(); ix++) {
                    ExtListIterator iter = schedules.get(ix);
                    if (iter.hasNext()) {
                        Task t = (Task) iter.next();
                        activeTasks.add(t);
                        t.setProcessed(false);
                        if (t.isLocked()) {
                            // Completed tasks, locked
                            lockedTasks.append(t);
                            t.setProcessed(true);
                        } else if (t.getProject().isFrozen()) {
                            // Tasks of frozen projects stay where they are.
                            lockedTasks.append(t);
                            asgnMap.addTask(t);
                            t.setProcessed(true);
                        } else {
                            pendingTasks.append(t);
                        }
                        hasMore = true;
                    }
                }

                if (!hasMore) {
                    break;
                }
            }

            taskCount = pendingTasks.size();

            return (taskCount > 0);
        }

        @Override
        public void restoreProjects() {
            // Restore honored projects.
            if (honorProjects != null) {
                ExtIterator iter = honorProjects.extIterator();
                iter.reset();
                while (iter.hasNext()) {
                    Project project = (Project) iter.next();
                    project.setHonorConstraints(true);
                    project.recalculate();
                }
            }
        }

        /* Find successors & descendants of summary tasks for pending tasks. */
        @Override
        public void buildMaps() {
            linkMap.clear();
            successorMap.clear();

            for (taskIterator.reset(); taskIterator.hasNext(); ) {
                Task task = (Task) taskIterator.next();

                linked = new ArrayList<>();
                for (Task parent = task; parent != null; parent = (Task)parent.getParent()) {
                    ExtListIterator linkIter = parent.successorLinks();
                    linkIter.reset();
                    while (linkIter.hasNext()) {
                        Task succ = ((TaskLink) linkIter.next()).getSuccessor();
                        if (activeTasks.contains(succ)) {
                            linked.add(succ);
                        }

                        collectLinked(succ);
                    }
                }
                if (linked.size() > 0) {
                    linkMap.put(task, linked);
                }

                if (task.hasChildren() && asgnMap.hasAssignments(task)) {
                    ArrayList<Task> taskList = new ArrayList<>();
                    ExtIterator subtaskIter = task.descendantIterator(true);
                    subtaskIter.reset();
                    while (subtaskIter.hasNext()) {
                        Task subTask = (Task) subtaskIter.next();
                        if (subTask != task && activeTasks.contains(subTask)) {
                            taskList.add(subTask);
                        }
                    }
                    if (taskList.size() > 0) {
                        successorMap.put(task, taskList);
                    }
                }
            }
        }

        private void collectLinked(Task task) {
            if (task.hasChildren()) {
                ExtIterator subtaskIter = task.descendantIterator(true);
                subtaskIter.reset();
                while (subtaskIter.hasNext()) {
                    Task subTask = (Task) subtaskIter.next();
                    if (subTask != task && activeTasks.contains(subTask)) {
                        linked.add(subTask);
                    }
                }
            }
        }

        private boolean isReady(Task task) {
            ArrayList<Task> succList = linkMap.get(task);
            if (succList != null) {
                for (int ix = 0; ix < succList.size(); ix++) {
                    if (!succList.get(ix).isProcessed()) {
                        return false;
                    }
                }
            }

            ArrayList<Task> childList = successorMap.get(task);
            if (childList != null) {
                long highestFinish = -1;
                Task highestTask = null;
                for (int ix = 0; ix < childList.size(); ix++) {
                    Task subTask = childList.get(ix);
                    if (subTask.getFinish() > highestFinish) {
                        highestFinish = subTask.getFinish();
                        highestTask = subTask;
                    }
                }
                if (highestTask != null && !highestTask.isProcessed()) {
                    return false;
                }
            }

            return true;
        }

        public long findPrevCapacityChange(Resource resource, long finish) {
            long result = -1;

            if (resource != null) {
                double amount = 0;
                boolean insideFinish = false;
                long beforeDate = Long.MAX_VALUE;

                ExtListIterator capIter = resource.capacityIterator();
                for (capIter.resetToEnd(); capIter.hasPrevious(); ) {
                    DatedDoubleSlot slot = (DatedDoubleSlot) capIter.previous();

                    long date = slot.getStart();
                    double capacity = slot.getValue();

                    if (date < finish && !insideFinish) {
                        insideFinish = true;
                        amount = capacity;
                    } else if (insideFinish && capacity > amount) {
                        Verify.check(date < finish);
                        Verify.check(beforeDate < finish);

                        return beforeDate;
                    }

                    beforeDate = date;
                }
            }

            return result;
        }

        @Override
        public boolean levelTasks() {
            try {
                Verify.check(result == 0);

                currentTime = Long.MAX_VALUE;
                lastProgressTime = 0;

                timeInfo.computeRange();

                while (pendingTasks.size() > 0 && !cancelled) {
                    if (statusDialog != null && System.currentTimeMillis() - lastProgressTime > 100) {
                        statusDialog.updateProgress(taskCount, (int)(taskCount-pendingTasks.size()), null, -1, currentTime);
                        lastProgressTime = System.currentTimeMillis();
                    }

                    currentTask = null;
                    ExtListIterator bestTaskIter = null;
                    int bestBlockedFlag = 1;

                    int bestMode = 0;
                    int bestPriority = 0;
                    boolean bestHasAssignments = false;

                    ExtListIterator candidateIter = pendingTasks.extListIterator();
                    candidateIter.resetToEnd();
                    while (candidateIter.hasPrevious()) {
                        ExtListIterator iter2 = (ExtListIterator)candidateIter.clone();
                        Task candidateTask = (Task) candidateIter.previous();

                        boolean preferFlag = false;

                        boolean candidateBlockedFlag = (candidateTask.hasFinishConstraint() && !candidateTask.isSplittable()) ||
                            (!candidateTask.hasFinishConstraint() && !candidateTask.isMovable()) ||
                            !candidateTask.hasFlag(1) || candidateTask.getFinish() > candidateTask.getProject().getFinishLimit();
                        int candidateMode = candidateTask.getProject().getPriority();
                        int candidatePriority = candidateTask.getPriority();
                        boolean candidateHasAssignments = asgnMap.hasAssignments(candidateTask);
                        long candidateBound = getBound(candidateTask);

                        if (bestTaskIter != null) {
                            boolean bestBlocked = (currentTask.hasFinishConstraint() && !currentTask.isSplittable()) ||
                                (!currentTask.hasFinishConstraint() && !currentTask.isMovable()) ||
                                !currentTask.hasFlag(1) || currentTask.getFinish() > currentTask.getProject().getFinishLimit();

                            // Tasks that will not be moved are taken first
                            if (candidateBlockedFlag && !bestBlocked) {
                                preferFlag = true;
                            } else if (!candidateBlockedFlag && !bestBlocked) {
                                if (!candidateHasAssignments && bestHasAssignments) {
                                    // Tasks without assignments are taken first
                                    preferFlag = true;
                                } else if (!candidateHasAssignments && !bestHasAssignments) {
                                    // Neither task has assignments
                                    // Resort to late start
                                    if (candidateTask.getStart() > currentTask.getStart()) {
                                        preferFlag = true;
                                    }
                                } else if (candidateHasAssignments && bestHasAssignments) {
                                    // Both have assignments: lower mode/priority values are taken first
                                    if (candidateMode >= bestMode && (candidateMode != bestMode || candidatePriority >= bestPriority)) {
                                        if (candidateMode == bestMode && candidatePriority == bestPriority) {
                                            // Same priority and has assignments
                                            long candidateLateDelta = currentTask.getFinish() - candidateTask.getStart();
                                            long bestLateDelta = candidateTask.getFinish() - currentTask.getStart();
                                            long bestFloat = currentTask.getStart() - currentTask.getEarlyStart();
                                            long candidateFloat = candidateTask.getStart() - candidateTask.getEarlyStart();
                                            if (candidateLateDelta < 0) candidateLateDelta = 0;
                                            if (bestLateDelta < 0) bestLateDelta = 0;
                                            long bestBound = getBound(currentTask);

                                            if (bestLateDelta > candidateBound && candidateLateDelta <= bestBound) {
                                                preferFlag = true;
                                            } else if (candidateLateDelta <= bestBound || bestLateDelta > candidateBound) {
                                                if (bestLateDelta > candidateBound && candidateLateDelta > bestBound) {
                                                    // Both run past their bounds
                                                    if (bestLateDelta - candidateBound < candidateLateDelta - bestBound) {
                                                        preferFlag = true;
                                                    }
                                                } else if (candidateLateDelta <= bestFloat && bestLateDelta > candidateFloat) {
                                                    preferFlag = true;
                                                } else if (candidateLateDelta <= bestFloat || bestLateDelta > candidateFloat) {
                                                    if (candidateLateDelta <= bestFloat && bestLateDelta <= candidateFloat) {
                                                        // Both fit within their float
                                                        // Choose the one that leaves more float
                                                        if ((bestFloat - candidateLateDelta) > (candidateFloat - bestLateDelta)) {
                                                            preferFlag = true;
                                                        }
                                                    } else if ((candidateLateDelta - bestFloat) < (bestLateDelta - candidateFloat)) {
                                                        preferFlag = true;
                                                    } else if ((candidateLateDelta - bestFloat) == (bestLateDelta - candidateFloat)) {
                                                        // If they're still in a tie then choose the one that finishes later
                                                        if (candidateTask.getFinish() > currentTask.getFinish()) {
                                                            preferFlag = true;
                                                        } else if (candidateTask.getFinish() == currentTask.getFinish()) {
                                                            // If it's still a tie then choose the one that has the less float remaining
                                                            if (candidateFloat < bestFloat) {
                                                                preferFlag = true;
                                                            } else if (candidateFloat == bestFloat
                                                                    && candidateTask.getStart() > currentTask.getStart()) {
                                                                // If it's still a tie then choose the one that starts later
                                                                preferFlag = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        preferFlag = true;
                                    }
                                }
                            }
                        } else {
                            preferFlag = true;
                        }

                        if (preferFlag && isReady(candidateTask)) {
                            currentTask = candidateTask;
                            bestTaskIter = iter2;
                            bestBlockedFlag = (candidateBlockedFlag) ? 1 : 0;
                            bestMode = candidateMode;
                            bestPriority = candidatePriority;
                            bestHasAssignments = candidateHasAssignments;
                        }
                    }

                    if ( bestTaskIter == null ) {
                        Verify.expect(false, "Predecessors in list with no found successors in (reverse) Resource Leveling");
                        break;
                    }

                    // Take the chosen task out of the pending list.

                    bestTaskIter.previous();
                    bestTaskIter.remove();

                    timeInfo.setTask(currentTask);

                    // See if any of the allocations need change

                    if (bestBlockedFlag == 0 && asgnMap.hasAssignments(currentTask)) {
                        result += levelGapsReverse();
                        currentTask.getProject().reschedule();

                        asgnMap.clearSlots();
                    }

                    lockedTasks.prepend(currentTask);
                    asgnMap.addTask(currentTask);

                    currentTask.setProcessed(true);

                    timeInfo.clearTask();

                    timeInfo.computeRange();

                    if (currentTask.getFirstStart() < currentTime) {
                        currentTime = currentTask.getFirstStart();
                    }
                }

                if (pendingTasks.size() > 0) {
                    result = -1;
                }

                return (result == 0);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        public int levelGapsReverse() {
            int blocked = 0;
            boolean found = false;
            long targetFinish = -1;

            timeInfo.begin();
            while (timeInfo.inRange() && !cancelled) {
                if (statusDialog != null && System.currentTimeMillis() - lastProgressTime > 1000) {
                    statusDialog.updateProgress(taskCount, (int)(taskCount-pendingTasks.size()-1), currentTask, timeInfo.getCursor(), currentTime);
                    lastProgressTime = System.currentTimeMillis();
                }

                if (timeInfo.isMoved()) {
                    long lastFinish = currentTask.getFinish();
                    boolean moved;
                    do {
                        moved = shiftTask(currentTask, timeInfo.getCursor());
                        if (!moved) {
                            timeInfo.advance();
                        }
                    } while (!moved && timeInfo.inRange());

                    currentTask.setLeveled(true);
                    currentTask.update();
                    currentTask.getProject().reschedule();

                    if (lastFinish <= currentTask.getFinish()) {
                        // The finish could not be pulled back.
                        Verify.check(found);
                        blocked = 1;
                        break;
                    }

                    if (moved) {
                        timeInfo.setCursor(currentTask.getFinish());
                    }

                    asgnMap.clearSlots();

                    timeInfo.computeRange();
                } else {
                    targetFinish = timeInfo.getCursor();
                }

                found = false;
                Assignment assignment = null;
                long capacityChange = -1;

                timeInfo.computeGap();
                while (timeInfo.hasGap()) {
                    AsgnUsage usage = new AsgnUsage();
                    ExtIterator iter = currentTask.assignmentIterator();
                    iter.reset();
                    while (iter.hasNext()) {
                        Assignment asgn = (Assignment) iter.next();
                        AsgnMapData asgnData = asgnMap.getData(asgn.getOwner());
                        if (asgnData == null || !asgnData.isLevelable()) {
                            continue;
                        }

                        boolean gapExists = false;
                        double capacity = asgnData.computeAmount(asgn, timeInfo.getGapStart(), timeInfo.getGapEnd(), usage);
                        boolean overCapacity = asgnData.overCapacity;
                        boolean fullyBlocked = asgnData.fullyBlocked;
                        if (capacity > 0.0 && overCapacity) {
                            if (fullyBlocked) {
                                capacityChange = findPrevCapacityChange(asgn.getResource(), timeInfo.getGapEnd());
                                if (capacityChange > 0) {
                                    gapExists = true;
                                }
                            } else {
                                gapExists = true;
                            }
                        }

                        if (gapExists) {
                            found = true;
                            Verify.check(assignment == null);
                            assignment = asgn;
                            break;
                        }
                        usage.add(asgn.getOwner(), capacity);
                    }

                    if (found) {
                        break;
                    }
                    timeInfo.nextGap();
                }

                if (!found) {
                    break;
                }

                Verify.check(assignment != null);

                AsgnMapData asgnData = asgnMap.getData(assignment.getOwner());
                Verify.check(asgnData != null);
                asgnData.setCurrent(assignment);

                long skipTime = -1;
                long freeSlot = timeInfo.findFreeTime(timeInfo.getGapEnd(), null);
                long lastFreeSlot = -1;
                long currentFreeSlot = -1;

                if (capacityChange > 0) {
                    currentFreeSlot = capacityChange;
                } else {
                    ScalarArrayList starts = new ScalarArrayList();

                    asgnData.fillSlots(freeSlot, starts);
                    if (!starts.isEmpty()) {
                        lastFreeSlot = starts.last();
                        Verify.check(lastFreeSlot < timeInfo.getGapEnd());
                        while (!starts.isEmpty()) {
                            if (starts.last() < freeSlot) {
                                currentFreeSlot = starts.last();
                                break;
                            }
                            starts.removeLast();
                        }
                    } else {
                        currentFreeSlot = timeInfo.getGapStart();
                    }
                }

                if (freeSlot < timeInfo.getGapEnd() && lastFreeSlot >= 0 && lastFreeSlot >= freeSlot &&
                    (currentFreeSlot < 0 || currentFreeSlot < timeInfo.getGapStart())) {
                    skipTime = freeSlot - timeInfo.getGapStart();
                    Verify.check(skipTime > 0);
                } else if (currentFreeSlot >= 0) {
                    skipTime = freeSlot - currentFreeSlot;
                    Verify.check(skipTime > 0);
                }

                if (skipTime < 0) {
                    Verify.expect(skipTime == -1, "Negative skipTime computed in Resource Leveling");
                    break;
                }

                Verify.expect(skipTime > 0, "Zero skipTime computed in Resource Leveling");

                timeInfo.skipBy(skipTime);
                timeInfo.advance();
            }

            if (found) {
                Verify.check(targetFinish >= 0);
                shiftTask(currentTask, targetFinish);
                currentTask.setLeveled(false);
            }

            return blocked;
        }

        private boolean shiftTask(Task task, long time) {
            return task.moveFinishTo(time);
        }

        public final int maxDepth = 3;
        private int depth;

        private long getBound(Task task) {
            if (!hasReverseWork) {
                return Long.MAX_VALUE;
            }

            depth = maxDepth;
            long result = computeBound(task);
            Verify.check(result >= 0);
            Verify.check(depth == maxDepth);

            return result;
        }

        /*
          Bound allowed finish for a task based on start constraints
          or, following finish-to-start predecessors, up to maxDepth levels.
        */

        private long computeBound(Task task) {
            long constraint = -1;

            if (task.hasFinishConstraint()) {
                constraint = task.getFinishConstraint();
            }
            if (task.getResumeDate() > constraint) {
                constraint = task.getResumeDate();
            }
            if (task.getStartConstraint() > constraint) {
                constraint = task.getStartConstraint();
            }
            if (constraint >= 0) {
                Verify.check(task.getStart() >= constraint);

                return task.getCalendar().workingTimeBetween(constraint, task.getStart());
            }

            if (depth > 0) {
                long maxValue = Long.MAX_VALUE;
                ExtListIterator predIter = task.predecessorLinks();
                predIter.reset();
                while (predIter.hasNext()) {
                    TaskLink link = (TaskLink) predIter.next();

                    if (link.getLinkType() == 0) {
                        Task pred = link.getPredecessor();

                        long gap = task.getCalendar().workingTimeBetween(pred.getFinish(), task.getStart())
                                - (pred.getFinishDelay() + task.getStartDelay());
                        if (gap < 0) {
                            gap = 0;
                        }

                        depth--;
                        long predLateFinish = computeBound(pred);
                        depth++;
                        Verify.check(predLateFinish >= 0);

                        long predFinish = predLateFinish + gap;
                        if (predFinish < 0) {
                            // Numeric overflow
                            predFinish = Long.MAX_VALUE;
                        }
                        if (predFinish < maxValue) {
                            maxValue = predFinish;
                        }
                    }
                }

                return maxValue;
            }

            // hit max depth
            return Long.MAX_VALUE;
        }

        // Rethrows any throwable without wrapping it.
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
