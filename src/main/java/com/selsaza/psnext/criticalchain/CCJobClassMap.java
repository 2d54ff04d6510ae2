package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIterator;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.util.DefaultOutlineNode;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.Verify;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps each job class in use to its usage/availability data, and each resource of those classes
 * back to its class. Every job class data keeps a usageAvail vector indexed in step with all the
 * others, so one index names the same assignment list entry across all classes.
 */
public class CCJobClassMap {

	private Sandbox sandbox;

	/**
	 * Keyed by job class; filled by addClass, emptied by clear.
	 */
	private HashMap<JobClassification, CCJobClassMapData> jobClassData; // map every job class to its data

	/**
	 * A resource is mapped to the last class that listed it in addClass.
	 */
	private HashMap<Resource, JobClassification> resourceClassMap; // map all resources to the job
																	// classes they support

	public Iterator<Map.Entry<JobClassification, CCJobClassMapData>> iterator = null;

	/**
	 * Keyed by the phase task, or by the project when the task has no phase; clear() does not
	 * empty this cache.
	 */
	public HashMap<Object, CCPerfOrgProvider> perfOrgProviders; // cached perf org providers per project or phase

	/**
	 * Constructor.
	 * 
	 * @param sandbox passed in
	 */
	public CCJobClassMap(Sandbox sandbox) {
		this.sandbox = sandbox;
		jobClassData = new HashMap<JobClassification, CCJobClassMapData>();
		resourceClassMap = new HashMap<Resource, JobClassification>();
		perfOrgProviders = new HashMap<Object, CCPerfOrgProvider>();
	}

	/**
	 * Clear both data maps.
	 */
	public void clear() {
		jobClassData.clear();
		resourceClassMap.clear();
		built = false;
	}

	/**
	 * Adds a usage/available entry for the assignment list in every job class data, reusing a free
	 * (null) slot if there is one, and returns the index of that entry.
	 * 
	 * @param asgnData the assignment list
	 * @param parentIndex parent index
	 * @return the index
	 */
	public int addAssignmentUsage(AsgnListData asgnData, int parentIndex) {
		UsageAvailInfo parent = null;
		int index = -1;
		boolean direct = false;

		// firstData/nextData share the one iterator field, so nothing called inside this loop may
		// start another firstData walk.
		for (CCJobClassMapData classData = firstData(); classData != null; classData = nextData()) {
			if (index < 0) {
				// The free slot is chosen from the first class only; every other class must have
				// the same slot free, or the same size when appending, which the check below
				// enforces.
				index = classData.usageAvail.indexOf(null);
				if (index < 0) {
					index = classData.usageAvail.size();
					direct = true;
				}
			} else {
				Verify.check((!direct && classData.usageAvail.get(index) == null) || (direct && index == classData.usageAvail.size()),
						"Inconsistent entry use in Usage/Avail Vector.");
			}

			// A negative parentIndex means the new entry has no parent entry.
			if (parentIndex >= 0) {
				parent = classData.usageAvail.get(parentIndex);
			} else {
				parent = null;
			}

			UsageAvailInfo usageEntry = new UsageAvailInfo(classData, asgnData, parent);

			// Appending keeps the vectors the same length in every class; reusing a slot keeps the
			// index stable for callers that hold it.
			if (direct) {
				classData.usageAvail.add(usageEntry);
			} else {
				classData.usageAvail.set(index, usageEntry);
			}
		}

		// Stays -1 when the map holds no job class.
		return index;
	}

	/**
	 * Resets the usage of the entry at index in every job class data.
	 * 
	 * @param index int
	 */
	public void finalizeUsage(int index) {
		// A negative index, as returned by addAssignmentUsage on an empty map, is ignored here.
		if (index >= 0) {
			CCJobClassMapData classData = null;
			for (classData = firstData(); classData != null; classData = nextData()) {
				classData.usageAvail.get(index).resetUsage();
			}
		}
	}

	/**
	 * Initializes the availability information for an assignment/worker.
	 * 
	 * @param index the index
	 */
	public void resetUsage(int index) {
		// Unlike finalizeUsage, a negative index is not filtered out and would make get throw.
		CCJobClassMapData classData = null;
		for (classData = firstData(); classData != null; classData = nextData()) {
			classData.usageAvail.get(index).resetAvailability();
		}
	}

	/**
	 * Add usage for job class resource/class in range [start,end] to all child classes.
	 * 
	 * @param jobClass the job class
	 * @param index index into usage
	 * @param parentIndex index into assignment list
	 * @param start start date
	 * @param end end date
	 * @param isCalendarSlot is calendar applicable
	 * @param elapsed elapsed time
	 */
	public void addUsage(JobClassification jobClass, int index, int parentIndex, long start, long end, boolean isCalendarSlot, double elapsed) {
		// Recurses down the sub-class tree, so each class receives the usage once per path from
		// jobClass to it.
		CCJobClassMapData jobClassNode = getData(jobClass);
		Verify.check(jobClassNode != null);
		if (jobClassNode != null) {
			jobClassNode.addUsage(index, parentIndex, start, end, isCalendarSlot, elapsed);

			ExtListIterator iterator = jobClassNode.subClasses.nodeIterator();
			iterator.toFirst();
			while (iterator.hasNext()) {
				JobClassification subClass = (JobClassification) iterator.next();
				addUsage(subClass, index, parentIndex, start, end, isCalendarSlot, elapsed);
			}
		}
	}

	/**
	 * Adds a fixed usage assignment.
	 * 
	 * @param assignment an Assignment
	 * @param asgnListIndex int Index of the AsgnListData object entry in the list of Assignments
	 *        for the job class.
	 */
	public void addAssignment(Assignment assignment, int asgnListIndex) {
		// The owner decides the class: a resource is charged to its job classification, a job
		// class to itself; any other owner only trips the check.
		Object owner = assignment.getOwner();

		JobClassification classKey = null;
		if (owner instanceof Resource) {
			classKey = ((Resource) owner).getJobClassification();
		} else if (owner instanceof JobClassification) {
			classKey = (JobClassification) owner;
		}

		Verify.check(classKey != null);
		if (classKey != null) {
			// getData returns null for a class never added by addTask, which would throw here.
			getData(classKey).addAssignment(assignment, asgnListIndex);
		}
	}

	/**
	 * Returns true if the usage at both indexes still fits the availability of the assignment's
	 * job class and its parents. This method does not update the availability information.
	 * 
	 * @param assignment the assignment
	 * @param index index into usage
	 * @param parentIndex index into assignment list
	 * @return is available
	 */
	public boolean isAvailable(Assignment assignment, int index, int parentIndex) {
		// Stays false when the owner resolves to no job class.
		boolean isAvailable = false;

		Object owner = assignment.getOwner();
		JobClassification classKey = null;
		if (owner instanceof Resource) {
			classKey = ((Resource) owner).getJobClassification();
		} else if (owner instanceof JobClassification) {
			classKey = (JobClassification) owner;
		}

		Verify.check(classKey != null);
		if (classKey != null) {
			isAvailable = getData(classKey).isAvailable(index, parentIndex);
		}

		return isAvailable;
	}

	/**
	 * Test if usages are the same at this node and all its sub-classes.
	 * 
	 * @param classKey the class key
	 * @param index index into usage
	 * @param parentIndex index into assignment list
	 * @return true
	 */
	public boolean checkAvailable(JobClassification classKey, int index, int parentIndex) {
		// Stops at the first class in the subtree whose entries differ.
		CCJobClassMapData node = getData(classKey);
		Verify.check(node != null);
		if (node != null) {
			if (!node.isSameUsage(index, parentIndex))
				return false;

			ExtListIterator iterator = node.subClasses.nodeIterator();
			iterator.toFirst();
			while (iterator.hasNext()) {
				JobClassification subClass = (JobClassification) iterator.next();
				if (!checkAvailable(subClass, index, parentIndex))
					return false;
			}
		}
		return true;
	}

	/**
	 * Merges usage at this class and all its sub-classes.
	 * 
	 * @param classKey the class key
	 * @param index index into usage
	 * @param destIndex the index in for the destination
	 */
	public void mergeUsage(JobClassification classKey, int index, int destIndex) {
		CCJobClassMapData node = getData(classKey);
		Verify.check(node != null);
		if (node != null) {
			node.mergeUsage(index, destIndex);

			ExtListIterator iterator = node.subClasses.nodeIterator();
			iterator.toFirst();
			while (iterator.hasNext()) {
				JobClassification subClass = (JobClassification) iterator.next();
				mergeUsage(subClass, index, destIndex);
			}
		}
	}

	/**
	 * Applies subtractUsage at this class and all its sub-classes.
	 * 
	 * @param classKey the class key
	 * @param index index into usage
	 * @param destIndex the index in for the destination
	 */
	public void subtractUsage(JobClassification classKey, int index, int destIndex) {
		CCJobClassMapData node = getData(classKey);
		Verify.check(node != null);
		if (node != null) {
			node.subtractUsage(index, destIndex);

			ExtListIterator iterator = node.subClasses.nodeIterator();
			iterator.toFirst();
			while (iterator.hasNext()) {
				JobClassification subClass = (JobClassification) iterator.next();
				subtractUsage(subClass, index, destIndex);
			}
		}
	}

	/**
	 * Get number of hours by which usage exceeds availability for this resource at assignment index
	 * asgnListIndex.
	 * 
	 * @param obj the Resource or its JobClassification
	 * @param index resource index to check excess for
	 * @return double the number of hours by which the usage exceeds the availability for this
	 *         resource.
	 */
	public double getExcess(Object obj, int index) {
		// Stays 0 when obj is neither a resource nor a job class, or its class has no data.
		double excess = 0;

		// resolve resource/res class to job class, where job data is stored
		JobClassification classKey = null;
		if (obj instanceof Resource) {
			classKey = ((Resource) obj).getJobClassification();
		} else if (obj instanceof JobClassification) {
			classKey = (JobClassification) obj;
		}

		CCJobClassMapData node = getData(classKey);
		Verify.check(node != null);

		if (node != null) {
			excess = node.getExcess(obj, index);
		}

		return excess;
	}

	/**
	 * Recreate the data map from the tasks of all projects of the sandbox.
	 * 
	 * @param sandbox the sandbox
	 * @param scheduleDate for context
	 */
	public void rebuild(Sandbox sandbox, long scheduleDate) {
		// Clearing first drops classes whose assignments no longer exist.
		clear();
		builtForSnapshot = scheduleDate;
		built = true;

		ExtIterator projIterator = sandbox.getProjects(scheduleDate);
		projIterator.toFirst();

		while (projIterator.hasNext()) {
			Project proj = (Project) projIterator.next();
			TaskIterator iterator = CritChain.iterateTasks(proj);
			iterator.toFirst();
			while (iterator.hasNext()) {
				Task task = (Task) iterator.next();

				addTask(task);
			}
		}
	}

	/** The snapshot time the map was last rebuilt for (see rebuild). */
	private long builtForSnapshot;
	private boolean built;

	/**
	 * True when the map no longer matches the sandbox: it was never rebuilt (or was cleared since),
	 * or the sandbox moved on to another snapshot than the one it was rebuilt for.
	 */
	public boolean hasChanged() {
		return !built || builtForSnapshot != sandbox.snapshotTime;
	}

	/**
	 * Adds the job classes that own assignments of the task to the data map.
	 * 
	 * @param task the task
	 */
	public void addTask(Task task) {
		ExtIterator iterator = task.assignmentIterator();
		iterator.toFirst();
		while (iterator.hasNext()) {
			Assignment assignment = (Assignment) iterator.next();
			Object owner = assignment.getOwner();

			// Only assignments owned by a job class add entries; a resource owner alone adds
			// nothing here.
			if (owner instanceof JobClassification) {
				addClass((JobClassification) owner);
			}
		}
	}

	/**
	 * Recursive add(). If the job class is already in the map, return immediately. Else, build an
	 * entry for it in the data map, and include the resources it supports. Traverse down job class
	 * graph and build entries for sub-JobClassifications as well. Flag when it encounters a special
	 * (deleted) resource.
	 * 
	 * @param jobClass the job class
	 */
	private void addClass(JobClassification jobClass) {
		// The null test makes each class added once, which also stops the recursion on a class
		// reached twice.
		if (getData(jobClass) == null) {
			// first time it encounters this job class: build its data entry
			CCJobClassMapData data = new CCJobClassMapData(this, jobClass);
			// The entry is stored before the children are walked so a repeated visit returns at
			// once.
			jobClassData.put(jobClass, data);

			ExtListIterator iterator = sandbox.getResources(jobClass);
			iterator.toFirst();
			while (iterator.hasNext()) {
				Resource resource = (Resource) iterator.next();
				resourceClassMap.put(resource, jobClass);

				// check linked resource deleted flag
				data.hasSpecialResource |= resource.isDeleted();

				data.resources.addLast2(resource);
			}

			// recursively build the sub-classes and add their resources
			if (jobClass.hasChildren()) {
				ExtIterator resIter = jobClass.childIterator();
				resIter.toFirst();
				while (resIter.hasNext()) {
					JobClassification subClass = (JobClassification) resIter.next();
					// The child is listed under this class even when it already has its own entry.
					data.subClasses.addLast2(subClass);
					addClass(subClass);
				}
			}
		}
	}

	/**
	 * Provides project or outline perf org for get resource methods.
	 * 
	 * @param task the Task
	 * @return CCPerfOrgProvider the perf org provider
	 */
	public CCPerfOrgProvider getPerfOrgProvider(Task task) {
		Object node = null;
		Task phase = task.getPhase();
		if (phase != null) {
			node = phase;
		} else {
			node = task.getProject();
		}

		// One provider per phase or project, created on first use.
		CCPerfOrgProvider provider = perfOrgProviders.get(node);
		if (provider == null) {
			provider = new CCPerfOrgProvider(node);
			perfOrgProviders.put(node, provider);
		}
		return provider;
	}

	/**
	 * Checks to see if Resource is in performing orgs.
	 * 
	 * @param resource the resource
	 * @param task A task to pick the right project or phase perfOrg
	 * @return true if the resource is in the performing orgs
	 */
	public boolean canUseResource(Resource resource, Task task) {
		// Relies on the provider finding performing orgs for the node; a null result would throw
		// here.
		return getPerfOrgProvider(task).getPerformingOrgs().containsResource(resource);
	}

	/**
	 * Sets 'null' into the UsageAvail array at [index] in all job class data.
	 * 
	 * @param index the target array index
	 */
	public void removeUsage(int index) {
		// Leaves the slot null in every class, so addAssignmentUsage can reuse the same index
		// everywhere.
		for (Map.Entry<JobClassification, CCJobClassMapData> entry : jobClassData.entrySet()) {
			entry.getValue().clearUsage(index);
		}
	}

	/**
	 * Get CCJobClassMapData.
	 * 
	 * @param jobClass the job class
	 * @return CCJobClassMapData
	 */
	public CCJobClassMapData getData(JobClassification jobClass) {
		CCJobClassMapData data = null;
		// A null class gives null without touching the map.
		if (jobClass != null) {
			data = jobClassData.get(jobClass);
		}
		return data;
	}

	/**
	 * Test if map is empty.
	 * 
	 * @return true if it's empty.
	 */
	public boolean isEmpty() {
		return jobClassData.isEmpty();
	}

	/**
	 * Init iterator over CCJobClassMapData and return first value.
	 * 
	 * @return CCJobClassMapData the data
	 */
	public CCJobClassMapData firstData() {
		CCJobClassMapData data = null;
		// Restarts the shared iterator; any walk in progress through nextData is lost.
		iterator = jobClassData.entrySet().iterator();
		if (iterator.hasNext()) {
			data = iterator.next().getValue();
		}
		return data;
	}

	/**
	 * Get next CCJobClassMapData.
	 * 
	 * @return The next CCJobClassMapData object.
	 */
	public CCJobClassMapData nextData() {
		CCJobClassMapData data = null;
		// Must follow firstData, as iterator is null until then.
		if (iterator.hasNext()) {
			data = iterator.next().getValue();
		}
		return data;
	}

	/**
	 * Used to detect uniqueness of resources in perfOrg: getRepresentative(res1) returns the top job
	 * class if it's shared, otherwise itself. getRepresentative(res2) the same. If these are not the
	 * same object, they are unique resources/job classes in the perforg.
	 * 
	 * @param resOrClass possible job classification or resource object
	 * @return Object
	 */
	public Object getRepresentative(Object resOrClass) {
		// Null input, or a job class with no data, gives null.
		Object representative = null;

		if (resOrClass != null) {
			// returns top job class if resource is shared

			JobClassification classKey = null;
			if (resOrClass instanceof Resource) {
				// check if the class is the resource is part of the job tree.
				Resource res = (Resource) resOrClass;
				classKey = resourceClassMap.get(res);
				// A resource outside every added class represents only itself, so two such
				// resources compare unequal.
				if (classKey != null) {
					CCJobClassMapData classData = jobClassData.get(classKey);
					Verify.check(classData != null, "***Logic error, everything in resMap should be in jobClassMap");
					representative = classData.getTopClass();
				} else {
					// else return the resource itself
					representative = res;
				}
			} else if (resOrClass instanceof JobClassification) {
				classKey = (JobClassification) resOrClass;
				CCJobClassMapData classData = jobClassData.get(classKey);
				if (classData != null) {
					representative = classData.getTopClass();
				}
			}
		}

		return representative;
	}

	/**
	 * Nested class to get performing orgs automatically in the right hierarchy context.
	 */
	static class CCPerfOrgProvider {
		/**
		 * At most one of project and task is set; with neither, getPerformingOrgs returns null.
		 */
		private Project project = null;

		private Task task = null;

		/**
		 * @param obj a Project or Task object
		 */
		public CCPerfOrgProvider(Object obj) {
			if (obj instanceof Project) {
				this.project = (Project) obj;
			} else if (obj instanceof Task) {
				this.task = (Task) obj;
			}
		}

		/**
		 * Wrapper method to get perfOrg from Project or Task.
		 * 
		 * @return PerformingOrgs
		 */
		public PerformingOrgs getPerformingOrgs() {
			if (project != null) {
				return project.getPerformingOrgs();
			} else if (task != null) {
				return task.getPerformingOrgs();
			}

			return null;
		}
	}
}
